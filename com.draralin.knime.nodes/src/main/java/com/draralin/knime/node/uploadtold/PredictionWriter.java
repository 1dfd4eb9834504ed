/*
 * Writes a JSON array that describes the columns of a KNIME table spec as upload predictions, one
 * object per column with key, display name, type, precision and units. The table spec comes in at
 * construction. setCorpIdColumn and setEntryType are optional and take effect only if called
 * before write(), since write reads them as it walks the columns. A static map turns each column
 * type into a prediction type string, and a ligand column is followed by an extra protein entry
 * when the entry type has a target.
 */
package com.draralin.knime.node.uploadtold;

import com.draralin.knime.type.hypothesis.HypothesisCell;
import com.draralin.knime.type.maestro.MaestroCell;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONWriter;
import org.knime.base.data.xml.SvgCellFactory;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;
import org.knime.core.node.NodeLogger;
import org.knime.filehandling.core.data.location.cell.SimpleFSLocationCellFactory;

public class PredictionWriter {

	public static NodeLogger LOGGER = NodeLogger.getLogger(PredictionWriter.class);
	
	public static final String KEY = "key";
	public static final String DISPLAY_NAME = "display_name";
	public static final String TYPE = "type";
	public static final String UNITS = "units";
	public static final String PRECISION = "precision";
	public static final int DEFAULT_DECIMALS = 2;
	
	public static final String REAL_TYPE = "REAL";
	public static final String LIGAND_TYPE = "LIGAND";
	public static final String PROTEIN_TYPE = "PROTEIN";
	public static final String PROTEIN_COLUMN_NAME = "protein";
	/**
	 * Lookup is by exact DataType equality, so any column type absent from the map yields null and
	 * that column is skipped.
	 */
	public static final Map<DataType, String> DATATYPE_TO_PREDICTIONTYPE = new HashMap<DataType, String>();
	static {
		DATATYPE_TO_PREDICTIONTYPE.put(MaestroCell.TYPE, LIGAND_TYPE);
		DATATYPE_TO_PREDICTIONTYPE.put(StringCell.TYPE, "STRING");
		DATATYPE_TO_PREDICTIONTYPE.put(IntCell.TYPE, "INTEGER");
		DATATYPE_TO_PREDICTIONTYPE.put(DoubleCell.TYPE, REAL_TYPE);
		DATATYPE_TO_PREDICTIONTYPE.put(PNGImageCellFactory.TYPE, "IMAGE");
		DATATYPE_TO_PREDICTIONTYPE.put(SvgCellFactory.TYPE, "IMAGE");
		DATATYPE_TO_PREDICTIONTYPE.put(HypothesisCell.TYPE, PROTEIN_TYPE);
		DATATYPE_TO_PREDICTIONTYPE.put(SimpleFSLocationCellFactory.TYPE, "ATTACHMENT");
	}
	
	private DataTableSpec m_tableSpecs = null;
	private String m_corpIdColumn = null;
	private EntryType m_entryType = null;
	
	public PredictionWriter(DataTableSpec dts)
	{
	    m_tableSpecs = dts;
	}
	
	public void setCorpIdColumn(String corpIdColumn)
	{
	    m_corpIdColumn = corpIdColumn;
	}
	
	public void setEntryType(EntryType entryType)
	{
	    m_entryType = entryType;
	}
	
	/**
	 * A JSONException is logged and rethrown as an IOException, so the caller can tell a failed
	 * write from a successful one.
	 */
	public void write(File predFile) throws IOException
	{
		// The writer is opened before the try, so the finally block closes it after both success
		// and a JSON failure.
		FileWriter predFileWriter = new FileWriter(predFile);
		JSONWriter predJsonWriter = new JSONWriter(predFileWriter);
		try
		{
			predJsonWriter.array();
			// Columns are visited in spec order. Example: columns id (the corporate ID), mol
			// (Maestro) and score (double), with entry type Docked poses, give three objects: mol
			// as LIGAND, then protein as PROTEIN, then score as REAL; id is dropped.
			m_tableSpecs.forEach( (DataColumnSpec dcs) -> {
				String name = dcs.getName();
				String type = DATATYPE_TO_PREDICTIONTYPE.get(dcs.getType());
				if (m_corpIdColumn != null && name.equals(m_corpIdColumn))
				{
				    // The corporate ID column is not written as a prediction
				    return;
				}
				if (type == null)
				{
					// Columns of unsupported types are skipped
					return;
				}
				appendPrediction(predJsonWriter, name, name, type, "");
                // The protein entry directly follows the ligand entry, and a null entry type
                // counts as having no target.
                if (type.equals(LIGAND_TYPE) && m_entryType != null && m_entryType.hasTarget())
                {
                    appendPrediction(predJsonWriter, PROTEIN_COLUMN_NAME, PROTEIN_COLUMN_NAME, PROTEIN_TYPE, "");
                }
			});
			
			predJsonWriter.endArray();
		}
		catch (JSONException je)
		{
			// Only JSON errors raised by array() and endArray() reach here, because
			// appendPrediction catches its own.
			LOGGER.error(je.getMessage());
			throw new IOException(je);
		}
		finally
		{
			predFileWriter.close();
		}
	}
	
	/**
     * Append a prediction entry to the writer.
     * 
     * @param predJsonWriter The JSONWriter object to append to.
     * @param key The key of the prediction.
     * @param displayName Name of the attribute in LiveDesign.
     * @param type Type of the attribute.
     * @param units Units of the attribute.
     */
    private void appendPrediction(JSONWriter predJsonWriter, String key, String displayName, String type, String units) 
    {
        try 
        {
            predJsonWriter.object();
            predJsonWriter.key(KEY);
            predJsonWriter.value(key);
            predJsonWriter.key(DISPLAY_NAME);
            predJsonWriter.value(displayName);
            predJsonWriter.key(TYPE);
            predJsonWriter.value(type);
            predJsonWriter.key(PRECISION);
            // Only REAL columns get two decimals and every other type gets 0, e.g. score is
            // written as
            // {"key":"score","display_name":"score","type":"REAL","precision":2,"units":""}.
            int decimals = REAL_TYPE.equals(type) ? DEFAULT_DECIMALS : 0;
            predJsonWriter.value(decimals);
            predJsonWriter.key(UNITS);
            predJsonWriter.value(units);
            predJsonWriter.endObject();
        } catch (JSONException jsonEx) {
            LOGGER.error(jsonEx.getMessage());
        }
    }
}
