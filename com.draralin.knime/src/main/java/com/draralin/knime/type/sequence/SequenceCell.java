/*
 * Holds a protein sequence string as a table cell. The constructor rejects null, stores the
 * string, then passes the cell to MAEFileUtils.computeMaestroValueInfo, which fills the mutable
 * sequence-info fields through the setters. Equality and hashing use only the string. The
 * serializer writes just that string, so a deserialized cell rebuilds its info by running the
 * constructor again.
 */
package com.draralin.knime.type.sequence;

import com.draralin.knime.util.MAEFileUtils;

import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * 
 * {@link DataCell} implementation of {@link SequenceValue}
 *
 */
public class SequenceCell extends BlobDataCell implements SequenceValue, StringValue {
    
    
    /** Sequence info, filled in by MAEFileUtils.computeMaestroValueInfo */
    private int m_number_of_seq = -1;
    /**
     * Starts empty rather than null.
     */
    private String m_seqName = "";
    /**
     * Backs getSequenceLength and setSequenceLength, and stays -1 until something sets it.
     */
    private int m_number_of_sequences = -1;
    /**
     * Read by isSeqInfoSet and changed only through setSeqInfoSet.
     */
    private boolean seq_info_set = false;

    @Override
    public int getNumberOfSeq() {
        return m_number_of_seq;
    }

    @Override
    public String getSeqName() {
        return m_seqName;
    }

    @Override
    public int getSequenceLength() {
        return m_number_of_sequences;
    }

    @Override
    public void setNumberOfSeq(int numOfSeq) {
        this.m_number_of_seq = numOfSeq;
    }

    @Override
    public void setSeqName(String seqName) {
        this.m_seqName = seqName;
    }

    @Override
    public void setSequenceLength(int seqLen) {
        this.m_number_of_sequences = seqLen;
    }

    @Override
    public boolean isSeqInfoSet() {
        return seq_info_set;
    }

    @Override
    public void setSeqInfoSet(boolean seqInfoSet) {
        this.seq_info_set = seqInfoSet;
    }


    
    /** Convenience access member. */
    public static final DataType TYPE = DataType.getType(SequenceCell.class);
    
    /**
     * Serial version UID because {@link SequenceCell} implements
     * {@link java.io.Serializable} through {@link DataCell}.
     */
    private static final long serialVersionUID = 5932391385L;
      
    /**
     * Final, unlike the info fields above, which callers can change after construction.
     */
    private final String m_seqString;
    

    /** Serializer. */
    public static class SequenceSerializer implements DataCellSerializer<SequenceCell> {

        @Override
        public void serialize(final SequenceCell cell, final DataCellDataOutput output)
            throws IOException {
            // writeUTF stores modified UTF-8 with a two-byte length, so a sequence whose encoding
            // exceeds 65535 bytes fails with an exception here.
            output.writeUTF(cell.getStringValue());
        }

        @Override
        public SequenceCell deserialize(final DataCellDataInput input) throws IOException {
            String sCell = input.readUTF();
            // Goes through the public constructor, so the sequence info is computed again from the
            // string.
            return new SequenceCell(sCell);
        } 
    }
    
    /**
     * 
     * @param seqString String that represents sequence 
     */
    public SequenceCell(final String seqString) {
        if (seqString == null) {
            throw new NullPointerException("String value can't be null.");
        }
        // Assigned before the call below, so the cell passed to it already returns the sequence
        // from getStringValue.
        m_seqString = seqString;
        MAEFileUtils.computeMaestroValueInfo(this);
                
        
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        // Compares only the sequence strings and ignores the info fields, which keeps equality
        // consistent with hashCode.
        return m_seqString.equals(((SequenceCell)dc).m_seqString);
    }
    
    @Override
    public int hashCode() {
        return m_seqString.hashCode();
    }
    
    @Override
    public String toString() {
        return getStringValue();
    }    
    
    @Override
    public String getStringValue() {
        return m_seqString;
    }
    
}
