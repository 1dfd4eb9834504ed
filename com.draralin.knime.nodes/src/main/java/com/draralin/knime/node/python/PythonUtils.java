/*
 * Converts KNIME tables to and from a line-based XML text format read and written by external
 * scripts. writeTableToXML writes a column spec section and one line per row, moving surface cells
 * and multi-line text into temporary files that the row refers to by path. readDataSpecFromXML
 * parses the spec section into column spec creators plus the matching output types. readInOneRow
 * then parses each row line into cells, taking those types in column order. Cells of types outside
 * allowedDataTypes are written empty and, on reading, are copied back from the input table by row
 * key and column name.
 */
package com.draralin.knime.node.python;

import com.draralin.knime.type.alignment.AlignmentCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.fingerprint.FingerPrintCell;
import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.sequence.SequenceCell;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.type.surface.SurfaceValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.TypeObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.bio.types.PdbCell;
import org.knime.chem.types.Mol2Cell;
import org.knime.chem.types.MolCell;
import org.knime.chem.types.SdfCell;
import org.knime.chem.types.SmartsCell;
import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeLogger;

public class PythonUtils {

	// type names whose cell values are written to and read from the XML table files
	private static List<String> allowedDataTypes = Arrays.asList(
			new String[] { "Maestro", "Sequence",
					"Alignment", "Text", "Surface", "Sdf", "Mol2", "Smiles",
					"Pdb", "Integer", "Double", "String" });
	/**
	 * Maps a fully qualified value interface name, as written into the class attribute by
	 * writeTableToXML, to the cell type used when reading. A name not found here yields null, and
	 * readDataSpecFromXML then either takes the column type from the input spec or skips the
	 * column. Three different bit-vector names all map to the dense bit vector type.
	 */
	public static HashMap<String, DataType> valueToCell = new HashMap<String, DataType>();
	
	static {
		
		valueToCell.put("org.knime.core.data.IntValue", IntCell.TYPE);
		valueToCell.put("org.knime.core.data.DoubleValue", DoubleCell.TYPE);
		valueToCell.put("org.knime.core.data.StringValue",
				StringCell.TYPE);
		valueToCell.put("org.knime.bio.types.PdbValue", PdbCell.TYPE);
		valueToCell.put("org.knime.chem.types.SdfValue", SdfCell.TYPE);
		valueToCell.put("org.knime.chem.types.MolValue", MolCell.TYPE);
		valueToCell.put("org.knime.chem.types.Mol2Value", Mol2Cell.TYPE);
		valueToCell.put("org.knime.chem.types.SmilesValue", SmilesCell.TYPE);
		valueToCell.put("org.knime.chem.types.SmartsValue", SmartsCell.TYPE);
		valueToCell.put("com.draralin.knime.type.maestro.MaestroValue",
				MaestroCell.TYPE);
		valueToCell.put("com.draralin.knime.type.sequence.SequenceValue",
				SequenceCell.TYPE);
		valueToCell.put("com.draralin.knime.type.surface.SurfaceValue",
				SurfaceCell.TYPE);
		valueToCell.put("com.draralin.knime.type.alignment.AlignmentValue",
				AlignmentCell.TYPE);
		valueToCell.put("com.draralin.knime.type.glidegrid.GlideGridValue",
				GlideGridCell.TYPE);
		valueToCell.put(
				"com.draralin.knime.type.fingerprint.FingerPrintValue",
				FingerPrintCell.TYPE);
		valueToCell.put(
				"com.draralin.knime.type.canvasmatrix.CanvasMatrixValue",
				CanvasMatrixCell.TYPE);
		valueToCell
				.put("com.draralin.knime.type.textfile.TextFileValue",
						TextFileCell.TYPE);
		valueToCell.put("org.knime.base.data.bitvector.BitVectorValue",
				DenseBitVectorCell.TYPE);
		valueToCell.put("org.knime.core.data.vector.bitvector.DenseBitVectorCell",
				DenseBitVectorCell.TYPE);
		valueToCell.put("org.knime.core.data.vector.bitvector.BitVectorValue",
				DenseBitVectorCell.TYPE);
	}

	/**
	 * A null type, or a null TypeObject for it, gives a null type string that equals no entry, so
	 * the result is false.
	 */
	private static boolean isDataTypeSupported(DataType dType) {
		boolean allowed = false;
		TypeObject typeObj = dType == null ? null : TypeObject.get(dType);
		String dTypeStr = typeObj == null ? null : typeObj.getTypeStr();
		for (String allowedType : allowedDataTypes) {
			allowed = allowedType.equals(dTypeStr);
			if (allowed) {
				break;
			}
		}
		return allowed;
	}

	/**
	 * Passes null input spec, input table and output specs, so an empty cell of an unsupported
	 * type has no input table to be copied from.
	 */
	public static void readInOneRow(Vector<DataType> outDataTypes,
			String rowLine, RowKey[] rkARR, Vector allDataCells, NodeLogger logger) throws Exception {
		readInOneRow(null,null,null,outDataTypes,rowLine,rkARR,allDataCells,logger);
		}
	/**
	 * Parses one DataRow line, stores its key in rkARR[0] and appends one cell per entry of
	 * outDataTypes to allDataCells. allDataCells must be empty on entry, because its size is used
	 * as the outSpec index of the current column. Cells beyond the number of types are ignored,
	 * and a row with too few cells is padded at the end.
	 */
	public static void readInOneRow(
			DataTableSpec inSpec, BufferedDataTable bdt, 
			DataColumnSpec[] outSpec, 
			Vector<DataType> outDataTypes, String rowLine, 
						
						RowKey[] rkARR, Vector allDataCells, NodeLogger logger)
			throws Exception {
		Enumeration<DataType> outDataTypesEN = outDataTypes.elements();
		DataType outDT = outDataTypesEN.nextElement();
		// nextToken(delims) changes the tokenizer's delimiters for all later calls, so each call
		// below sets the set it needs. With only the quote as delimiter, the next two calls return
		// ' key=' and then the key text.
		StringTokenizer st = new StringTokenizer(rowLine.trim(), " <>");
		st.nextToken(); // <DataRow
		st.nextToken("\"");
		String keyStr = st.nextToken("\"");

		if (keyStr != null) {
			rkARR[0] = new RowKey(keyStr);
			// With the quote not a delimiter, this token is the closing quote of the key, which
			// stops at the following '>'.
			st.nextToken(" <>"); // >
		}

		try {

			while (outDT != null && st.hasMoreElements()) {
				st.nextToken(" <>"); // <DataCell
				// Splitting only on angle brackets keeps spaces inside the value. For <DataCell
				// isMissing="1"></DataCell> this returns ' isMissing="1"'; for
				// <DataCell>5</DataCell> it returns '5'; for an empty cell <DataCell></DataCell>
				// it returns '/DataCell'.
				String tok = st.nextToken("<>"); // isFile="1"

				String dataVal = null;
				byte[] dataByteArray = null;

				boolean isMissingCell = false;

				boolean isEmpty = false;
				boolean isSupported = true;

				if (tok.trim().startsWith("isFile")) {
					String isFileStr = getValueFromXMLAttribute(tok);
					// Value "1" means the next token is an absolute path written by
					// writeTableToXML; surface types are read as bytes, and all other types are
					// read as text.
					if (isFileStr.equals("1")) {
						String fileName = st.nextToken("<>");
						if (outDT.isCompatible(SurfaceValue.class)) {
							dataByteArray = MAEFileUtils
									.readBinaryFileIntoArray(new File(fileName));
						} else {
							dataVal = MAEFileUtils.readFileIntoString(new File(
									fileName));
						}
					} else {
						// Takes the inline value only up to the next space or bracket.
						dataVal = st.nextToken(" <>");
					}
				}

				else if (tok.trim().startsWith("isMissing")) {
					isMissingCell = true;
				}

				else {
					// tok is the cell content, or the closing tag of an empty cell
					dataVal = tok;
					if (dataVal.equals("/DataCell")) {
						// The supported check uses the output column type; an empty cell of a
						// supported type becomes a missing cell below.
						if (!isDataTypeSupported(outDT)) {
							isSupported = false;
						}
						isEmpty = true;
						dataVal = "";
					}
				}
				
				if (isMissingCell) {
					allDataCells.add(DataType.getMissingCell());
				} // isMissingCell
				else if (!isSupported) {
					// copy the DataCell from the input table
					int numAddedCells = allDataCells.size();
					// Relies on outSpec being parallel to outDataTypes, so the number of cells
					// added so far is the current column's index.
					DataColumnSpec colSpec = outSpec[numAddedCells];
					String colName= colSpec.getName();
					int inColIndex= inSpec.findColumnIndex(colName);
					DataRow dr=null;
					DataCell dc;
					// The input table is scanned from its first row for every such cell. If the
					// key is absent, a missing cell is added instead.
					CloseableRowIterator ri= bdt.iterator();
					boolean inputFound= false;
					while (ri.hasNext()) {
						dr= ri.next();
						if (dr.getKey().equals(rkARR[0])) {
							dc= dr.getCell(inColIndex);
							inputFound= true;
							allDataCells.add(dc);
							break;
						}
					}
					ri.close();
					if (!inputFound) {
						logger.debug("RowKey: '"+rkARR[0]+"' not found "+
								"in input table. So adding MissingCell"+
								" for "+
								"unsupported column: '"+colName+"'");
						allDataCells.add(DataType.getMissingCell());
					}
				} // not(isSupported)
				else {
					Object arg=null;
					if (isEmpty) {
						allDataCells.add(DataType.getMissingCell());
					} else {
						try {
							if (dataByteArray != null)
								allDataCells.add(MAEFileUtils
										.createInstanceWithType(outDT,
												dataByteArray));
							if (dataVal != null)
								allDataCells.add(MAEFileUtils
										.createInstanceWithType(outDT,
												dataVal));
						}

						catch (Exception ex) {
							// A value the type factory rejects is logged and replaced by a missing
							// cell, so one bad value does not abort the row.
							logger.warn("bad value in row="
									+ rkARR[0].toString()
									+ " output column type "
									+ outDT.toString());
							allDataCells.add(DataType.getMissingCell());
						}
					}
				} // isSupported
				// An empty cell's content token was already the closing tag, so the closing tag is
				// consumed only for the other forms.
				if (!isEmpty) {
					st.nextToken(" <>"); // </DataCell
				}

				if (outDataTypesEN.hasMoreElements()) {
					outDT = outDataTypesEN.nextElement();
				} else {
					// A null type stops the loop even if cells remain in the line.
					outDT = null;
				}
			}
		}
		catch (NoSuchElementException ne) {
			// just ignore
		}

		// pad the row with missing cells if fewer cells were read than there are columns
		while (allDataCells.size() < outDataTypes.size()) {
			logger.info("Found less number of DataCells in row than number of columns. "+
					 "So just appending MissingCells for the rest.");
			allDataCells.add(DataType.getMissingCell());
		}
	} // readInOneRow


	/**
	 * The file is added to allTempFiles before anything is written, so the caller can delete it
	 * even if writing fails.
	 */
	public static void writeTableToXML(BufferedDataTable bdt, String fileName,
			Vector allTempFiles, File tmpDirF, String fileNamePrefix) throws IOException {
		File f = new File(fileName);
		allTempFiles.add(f);
		FileWriter outFile = new FileWriter(f);
		try {
		DataTableSpec dts = bdt.getDataTableSpec();

		outFile.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		outFile.write("<DataTable>\n");

		outFile.write("\t<DataTableSpec>\n");
		for (int c = 0; c < dts.getNumColumns(); c++) {
			DataColumnSpec dcs = dts.getColumnSpec(c);
			DataType dt = dcs.getType();
			// The class attribute holds the preferred value class name, which readDataSpecFromXML
			// looks up in valueToCell.
			String className = dt.getPreferredValueClass().getName();
			outFile.write("\t\t<DataColumnSpec columnNumber=\"" + c
					+ "\" name=\"" + dcs.getName() + "\" class=\"" + className
					+ "\">");

			outFile.write("</DataColumnSpec>\n");
		}
		outFile.write("\t</DataTableSpec>\n");

		outFile.write("\t<Data>\n");

		RowIterator ri = bdt.iterator();
		while (ri.hasNext()) {
			DataRow dr = ri.next();
			outFile.write("\t\t<DataRow key=\"" + dr.getKey() + "\">");
			for (int i = 0; i < dr.getNumCells(); i++) {
				DataCell cell = dr.getCell(i);
				// Missing cells count as supported so they get the isMissing form. The empty form
				// would make the reader copy the cell from the input table.
				boolean isSupported = cell.isMissing() || isDataTypeSupported(cell.getType());
				if (!isSupported) {
					// Unsupported types are written as empty cells. The reader turns such cells
					// back into the input table's cell for the same row key and column name.
					outFile.write("<DataCell>" + "" + "</DataCell>");
				} else if (cell.isMissing()) {
					outFile.write("<DataCell isMissing=\"1\">" + "</DataCell>");
				} else {
					TypeObject typeObj = TypeObject.get(cell.getType());
					NodeUtils.TypeEnum typeEnum = typeObj.getTypeEnum();
					String ext = typeObj.getExt();

					// Content with a line break must leave the row line, because the reader
					// handles one row per line. Surface cells always go to a file when the type
					// has an extension. Other values are written inline.
					if (ext != null
							&& ((typeEnum.equals(NodeUtils.TypeEnum.SURFACE) || (cell
									.toString().indexOf("\n") >= 0)))) {

						File tmpF = File.createTempFile(
								fileNamePrefix+"_", ext, tmpDirF);
						allTempFiles.add(tmpF);
						FileWriter fw = new FileWriter(tmpF);
						try {
						if (typeEnum.equals(NodeUtils.TypeEnum.MAESTRO)
								|| typeEnum.equals(NodeUtils.TypeEnum.SEQUENCE)
								|| typeEnum.equals(NodeUtils.TypeEnum.ALIGNMENT)) {
							// For these three types the file starts with the shared header from
							// MAEFileUtils, followed by the cell text.
							fw.write(MAEFileUtils.maestroHeader + cell.toString());
						}

						else if (typeEnum.equals(NodeUtils.TypeEnum.SURFACE)) {
							((SurfaceValue) cell).write(tmpF);
						}

						else {
							fw.write(cell.toString());
						}

						} finally {
							fw.close();
						}
						// The absolute path keeps the reference valid whatever directory the
						// reader runs in.
						outFile.write("<DataCell isFile=\"1\">"
								+ tmpF.getAbsoluteFile().toString()
								+ "</DataCell>" );
					} else {
						// &, <, > and " are written as XML entities, so such text stays inside
						// its cell for an XML reader.
						outFile.write("<DataCell>" + cell.toString().replace("&", "&amp;")
								.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
								+ "</DataCell>");
					}
				}
			}
			outFile.write("</DataRow>\n");
		}

		outFile.write("\t</Data>\n");

		outFile.write("</DataTable>\n");
		} finally {
			outFile.close();
		}
	}

	public static Vector<DataType> readDataSpecFromXML(
			Vector<DataColumnSpecCreator> dataColumnSpecCreator, File outSpecFile, NodeLogger logger
			) throws IOException {
// With no input spec, columns whose class has no entry in valueToCell cannot take their type from
// the input and are skipped with a warning.
return readDataSpecFromXML(null,
			dataColumnSpecCreator, new BufferedReader(new FileReader(
					outSpecFile)), logger);
	}

	public static Vector<DataType> readDataSpecFromXML(DataTableSpec inSpec,
			Vector<DataColumnSpecCreator> dataColumnSpecCreator, File outSpecFile,
			NodeLogger logger
			) throws IOException {
		return readDataSpecFromXML(inSpec,
				dataColumnSpecCreator, new BufferedReader(new FileReader(
						outSpecFile)), logger);
	}
	
	/**
	 * Skips lines up to <DataTableSpec>, then reads one column per line until </DataTableSpec> or
	 * end of input. The reader is closed in all cases. A column is added to the creators and to
	 * the returned types together, so both stay parallel.
	 */
	public static Vector<DataType> readDataSpecFromXML(DataTableSpec inSpec,
			Vector<DataColumnSpecCreator> dataColumnSpecCreator, BufferedReader br,
			NodeLogger logger
			) throws IOException {

		Vector<DataType> ldt = new Vector<DataType>();
		try {

		boolean cont = true;
		while (cont) {
			String inline = br.readLine();
			if (inline != null) {
				if (inline.indexOf("<DataTableSpec>") >= 0) {
					cont = false;
				}
			} else {
				cont = false;
			}
		}
		cont = true;
		while (cont) {
			String inline = br.readLine();
			if (inline != null) {
				if (inline.indexOf("</DataTableSpec>") < 0) {
					StringTokenizer st = new StringTokenizer(inline.trim(),
							" >"); // <DataColumnSpec, attr="val",...
					st.nextToken(); // <DataColumnSpec

					String nameStr = null;
					String classStr = null;
					// After this, quote-delimited calls alternate between the text around the
					// attributes (' name=' and ' class=') and their values.
					st.nextToken(); // columnNumber="" is read but not used
					st.nextToken("\"");
					nameStr = st.nextToken("\""); // (name) x"

					st.nextToken("\"");
					classStr = st.nextToken("\""); // class="java.lang.String" >

					// The properties block, if any, must be on the same line as its column.
					DataType dt = valueToCell.get(classStr);
					int pl = -1;
					DataColumnProperties dcp = null;
					if ((pl = inline.indexOf("<Properties>")) >= 0) {
						// 12 is the length of "<Properties>", so pl points at the first property.
						pl += 12;
						int pl2 = inline.indexOf("</Properties>", pl);
						if (pl2 >= 0) {
							String propsString = inline.substring(pl, pl2);
							while (propsString.length() > 0) {
								String propName;
								String propString;
								int pl3 = propsString.indexOf("<Property");
								// 9 is the length of "<Property". The text up to '>' is an
								// attribute such as ' name="k"', whose value becomes the property
								// key.
								pl3 += 9;
								int pl4 = propsString.indexOf(">", pl3);
								propName = getValueFromXMLAttribute(propsString
										.substring(pl3, pl4));

								pl4++;
								int pl5 = propsString.indexOf("</Property>");
								propString = propsString.substring(pl4, pl5);
								// 11 is the length of "</Property>". The loop continues on the
								// text after it until nothing remains.
								pl5 += 11;
								propsString = propsString.substring(pl5);
								if (dcp == null) {
									dcp = new DataColumnProperties();
								}
								Map<String, String> newProp = new HashMap<String, String>();
								newProp.put(propName, propString);
								// Each property is merged into a new properties object, so a
								// repeated key keeps its last value.
								dcp = dcp.cloneAndOverwrite(newProp);
							}
						}
					}

					if (nameStr != null && dt != null) {
						DataColumnSpecCreator dcsp = null;

						dataColumnSpecCreator.add(dcsp = new DataColumnSpecCreator(
								nameStr, dt));
						if (dcp != null)
							dcsp.setProperties(dcp);
						ldt.add(dt);
					} // here we handle unsupported column types
					else if ((nameStr != null) && (!isDataTypeSupported(dt)) && inSpec != null
							&& inSpec.findColumnIndex(nameStr) >= 0) {
						int inIndex= inSpec.findColumnIndex(nameStr);
						DataColumnSpec inDCS= inSpec.getColumnSpec(inIndex);
						dt = inDCS.getType();
						dataColumnSpecCreator.add(new DataColumnSpecCreator(
								nameStr, dt));
						ldt.add(dt);
					} else {
						logger.warn("WARNING: column read in has bad type: name="
									+ nameStr + " class=" + classStr);
					}
				} else {
					cont = false;
				}
			} else {
				cont = false;
			}
		}
		} finally {
			br.close();
		}

		return ldt;
	}

	/**
	 * Returns the text after the first '=', with enclosing quotes removed only when both are
	 * present. Example: ' isFile="1"' gives 1. A string without '=' is returned unchanged.
	 */
	private static String getValueFromXMLAttribute(String attrStr) {

		String valStr = attrStr;
		if (valStr.indexOf("=") >= 0) {
			valStr = valStr.substring(valStr.indexOf("=") + 1);
			if (valStr.endsWith("\"") && valStr.startsWith("\"")) {
				valStr = valStr.substring(1, valStr.length() - 1);
			}
		}
		return valStr;
	}



}
