package com.draralin.knime.type.canvasmodelnew;

import com.draralin.knime.type.BinaryArrayCell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * DataCell for a CANVAS Model These columns will contain the serialized CANVAS in a binary format which the CANVAS java
 * application will recognize as a .canvas file. Certain CANVAS KNIME nodes will receive these models as input and do
 * various actions with them.
 *
 */
public class CanvasModelCell extends BlobDataCell implements CanvasModelValue, StringValue, BinaryArrayCell {
    /**
     * Serializer. This is required for java serialization.
     */
    public static class CanvasModelSerializer implements DataCellSerializer<CanvasModelCell> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void serialize(final CanvasModelCell cell, final DataCellDataOutput output) throws IOException {
            // The write order is bytes, name, type, variable count and names, then factor count.
            // It must match deserialize exactly.
            final byte[] data = cell.getByteArray();
            output.writeInt(data.length);
            for (int i = 0; i < data.length; i++) {
                output.writeByte(data[i]);
            }

            // writeUTF limits each string to 65535 bytes in modified UTF-8.
            output.writeUTF(cell.getModelName());
            output.writeUTF(cell.getModelType());

            String[] x_vars = cell.getXVariables();
            // A null variable array is written as count 0. Deserialize turns count 0 back into
            // null, so an empty array also reads back as null.
            int numx_vars = x_vars == null ? 0 : x_vars.length;
            output.writeInt(numx_vars);
            for (int i = 0; i < numx_vars; i++) {
                output.writeUTF(x_vars[i]);
            }

            output.writeInt(cell.getNumFactors());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CanvasModelCell deserialize(final DataCellDataInput input) throws IOException {
            final int length = input.readInt();
            // A negative length from corrupt input throws NegativeArraySizeException.
            final byte[] data = new byte[length];

            for (int i = 0; i < length; i++) {
                data[i] = input.readByte();
            }

            String name = input.readUTF();
            String type = input.readUTF();
            final int numx_vars = input.readInt();
            String[] x_vars = numx_vars > 0 ? new String[numx_vars] : null;
            for (int i = 0; i < numx_vars; i++) {
                x_vars[i] = input.readUTF();
            }
            final int num_factors = input.readInt();

            return new CanvasModelCell(data, name, type, x_vars, num_factors);
        }
    } // end Serializer

    /**
     * The data type of this cell.
     */
    public static final DataType TYPE = DataType.getType(CanvasModelCell.class);

    private static final long serialVersionUID = 1219382173L;

    private final byte[] m_byteArray;
    private String m_modelName = "";
    private String m_modelType = "";
    private String[] m_x_variables;
    /**
     * The default of 1 never survives construction, because every constructor sets the given count
     * or 0.
     */
    private int m_numberFactors = 1;

    /**
     * Creates a new instance.
     *
     *
     * @param byteArray the byte array to create the model with
     * @param name The name of the model.
     * @param type The type of model.
     * @param vars The variables represented in the model.
     * @param factors The number of factors for the model.
     */
    public CanvasModelCell(final byte[] byteArray, final String name, final String type, final String[] vars, final int factors) {
        if (byteArray == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }
        m_byteArray = byteArray;
        m_modelName = name;
        m_x_variables = vars;
        m_numberFactors = factors;
        m_modelType = type;
    }

    // Creates a model with no factors and no variables.
    public CanvasModelCell(final byte[] byteArray, final String name, final String type) {
        if (byteArray == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }
        m_byteArray = byteArray;
        m_modelName = name;
        m_modelType = type;
        m_x_variables = null;
        m_numberFactors = 0;        
    }

    /**
     * Creates a new instance.
     *
     * @param byteArray the byte array to create the model with
     * @param name The name of the model.
     * @param type The type of model.
     * @param canvas_uid_file The file that contains variable details of the model.
     * @throws IOException if there is a problem reading the variable file.
     */
    public CanvasModelCell(final byte[] byteArray, final String name, final String type, final String canvas_uid_file)
            throws IOException {
        if (byteArray == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }

        m_byteArray = byteArray;
        m_modelName = name;
        m_modelType = type;
        m_numberFactors = 0;
        m_x_variables = null;

        // If the uid file does not exist, the model keeps no factor count or
        // variable names.
        File uid_file = new File(canvas_uid_file);
        // A missing file is not an error. The factor count stays 0 and the variables stay null.
        if (uid_file.exists()) {
            // Expected layout: line 1 is ignored. Line 2 holds the factor count as its third
            // whitespace-separated token. Line 3 starts with the variable count. After that comes
            // one line per variable, with the name as its first comma-separated field.
            try (BufferedReader uid_br = new BufferedReader(new FileReader(uid_file))) {
            // Skip the first line.
            uid_br.readLine();
            // If the file has too few lines, readLine returns null and StringTokenizer throws
            // NullPointerException. Too few tokens throw NoSuchElementException, and a non-numeric
            // count throws NumberFormatException.
            String factor_line = uid_br.readLine();
            StringTokenizer st = new StringTokenizer(factor_line);
            st.nextToken();
            st.nextToken();
            // For example, the line "x y 3" gives 3 factors.
            m_numberFactors = Integer.parseInt(st.nextToken());
            String var_line = uid_br.readLine();
            st = new StringTokenizer(var_line);
            // For example, "2" followed by the lines "a,0.5" and "b,1.2" gives the variables a and
            // b.
            int numXVariables = Integer.parseInt(st.nextToken());
            Vector<String> x_vars = new Vector<String>();
            for (int r = 0; r < numXVariables; r++) {
                String line = uid_br.readLine();
                st = new StringTokenizer(line, ",");
                String x_var = st.nextToken();
                x_vars.add(x_var);
            }

            m_x_variables = new String[numXVariables];
            x_vars.toArray(m_x_variables);

            }
        }
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        // The cast assumes dc is a CanvasModelValue. Name, type, variables and factor count are
        // ignored, so cells with the same bytes are equal.
        return Arrays.equals(m_byteArray, ((CanvasModelValue)dc).getByteArray());
    }

    @Override
    public int hashCode() {
        // Uses the same array as equalsDataCell, so equal cells get equal hash codes.
        return Arrays.hashCode(m_byteArray);
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringValue() {
        // Decodes the raw model bytes with the platform default charset.
        return new String(m_byteArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModelName() {
        return m_modelName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModelType() {
        return m_modelType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getXVariables() {
        // Returns the internal array, which may be null.
        return m_x_variables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumFactors() {
        return m_numberFactors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteArray() {
        // Returns the internal array itself, so a caller that changes it changes this cell.
        return m_byteArray;
    }

}
