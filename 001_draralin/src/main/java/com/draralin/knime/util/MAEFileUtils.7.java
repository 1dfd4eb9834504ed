package com.draralin.knime.util;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

/**
 * Utility class for MAE file
 */
public class MAEFileUtils {

	/**
	 * These arrays are indexed by the lookup number (0 or 1) chosen in propLister. They are keyed
	 * by table name, except refColumnName, which is keyed by type name.
	 */
	static HashMap<String, String>[] creationLookup;
	static HashMap<String, String>[] typeLookup;
	static HashMap<String, Integer>[] whichOutputLookup;
	static HashMap<String, String>[] refColumnName;
	static HashMap<String, String>[] uniqueColumnName;
	/**
	 * pattern is used for the removal while p is used for the test, so both must describe the same
	 * expression.
	 */
	static String pattern;
	static Pattern p;
	static Random rand;

	
	/**
	 * Reads MAE files and returns properties encountered when we scan the file
	 * 
	 * @return Vector of properties which one encounters while reading file, or null if reading fails
	 */

	@SuppressWarnings("resource")
	public static Vector<String> propLister(Iterator inputs, int which) {
		
		HashSet<String> propertiesUNIQUE = new HashSet<String>();
		Vector<String> propertiesOrdered = new Vector<String>();

		int propertiesFromOutputNumber = 0;
		
		// Holds the state of one open table; an instance is pushed on readInTypeMAEStack when the
		// table opens and removed when it closes.
		class ReadInTypeMAE {
			
			int outputNumber;
			
			String typeName;
			
			String createTableMapping;
			
			Vector<String> columnNames = new Vector<String>();		// fieldnames : Title etc
			
			int colPlace = -1; // -1 means a new row has to be created before the next value is set;
							   // otherwise it is the current index into colNumberArray

			Vector<Integer> colNumberList = new Vector<Integer>();
			Object[] colNameArray;
			Object[] colNumberArray;

			TreeMap<Integer, Object> currColumnData = null;
			TreeMap<Integer, TreeMap<Integer, Object>> columnData = new TreeMap<Integer, TreeMap<Integer, Object>>();  // rows keyed by unique id; each row maps column offsets to values
			
			Integer currUniqueVal = null;
			Integer parentReadInTypeMAEuniqueVal = null;

		}


		// Keep track of stack of the different types as one gets into and out of each type 

		ReadInTypeMAE currentReadInTypeMAE = null;
		Vector<ReadInTypeMAE> readInTypeMAEStack = new Vector<ReadInTypeMAE>();

		
		int whichLookup = 0;
		
		// which 1 and 2 both read with lookup 1 and collect from output 1. Any other value behaves
		// like 0.
		if(which == 0){
			whichLookup = 0;
		}
		if(which == 1){
			whichLookup = 1;
			propertiesFromOutputNumber = 1;
		}
		if(which == 2){
			whichLookup = 1;
			propertiesFromOutputNumber = 1;
		}

		//
		// Start by reading file
		//

		
		long totalAllocTime = 0;
		long totalTokenTime = 0;
		long totalSettingTime = 0;
		
		
		StringTokenizer st;
		int len; 
		String firstTok; 
		int uids[] = new int[3];  // one unique id counter per output
		Vector[] allColumns   = { new Vector(), new Vector(), new Vector()};
		HashMap[] allColumnsThatExist = { new HashMap(), new HashMap(), new HashMap()};
		
		int place;
		
		String line = null;
		
		String fieldName;
		String tmpStr;
		
		String createTableMapping;

		
		boolean insideDummyParens = false;
		boolean insideTableParens = false;
		boolean insideTableParensGetFieldNames = false;
		boolean insideTableParensGetFieldValues = false;
		boolean hasMore = false;
		boolean nextRow = false;

		
		hasMore = inputs.hasNext();
		nextRow = true;

		int idx; // Where are we currently?
		
		BufferedReader cellReader = null;
		
		// Parser state and the table stack carry over from one input to the next; a new input only
		// replaces the reader.
		while(hasMore){
			
			if(nextRow){
				
				Object inputObj =  inputs.next();
				
				if (inputObj instanceof String) {
										
					cellReader = new BufferedReader(new StringReader(inputObj.toString()+ '\n'));
				}
				 else if (inputObj instanceof InputStream) {
										
					cellReader = new BufferedReader(new InputStreamReader((InputStream)inputObj));
					
				}
					
				nextRow = false;
			}
				
			
			try{
				// A read error makes the whole method return null, and properties already found
				// are discarded.
				line = cellReader.readLine();
			}
			catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			
			
			while((line != null)){
				
				line += '\n';
				

				// Strip '#' comments, but not a '#' inside double quotes
				
				if((line.indexOf("\"") >= 0) && (line.trim().indexOf("#") > 0)){
					// Reached only when the line holds a double quote and a '#' somewhere after
					// its first non-blank character.
					int sidx;
					int eidx;

					// move sidx to the last double quote on the line
					
					for(sidx = line.indexOf("\""); sidx >= 0; sidx = eidx + sidx + 1){
						
						eidx = -1;
						if((eidx = line.substring((sidx+1)).indexOf("\"")) < 0){
							 break;
						}
					}
					
					// a '#' after the last double quote starts a comment
					
					int hidx;
					
					
					// sidx ends on the last double quote of the line, so a '#' before it, inside
					// or between quoted values, is kept as data.
					if((hidx = line.substring((sidx+1)).indexOf("#")) >= 0)
					{
						line = line.substring(0, (sidx+hidx));  
					}
					

				}
				else{
					// Here a '#' inside the first non-blank token never starts a comment; len
					// counts the leading delimiters plus that token, so the search begins just
					// after it.
					st = new StringTokenizer(line, " \n\r", true);
					firstTok = "";
					len = 0;
					while(st.hasMoreElements()){
						firstTok = (String)st.nextToken();
						len += firstTok.length();
						if(firstTok.trim().length() > 0)
							break;
					}
					idx = line.indexOf("#", len);
				
					if(idx >= 0){
						line = line.substring(0, idx);
					}

				}
				
				
				// Lines left empty after comment removal are skipped.
				if(line.trim().length() == 0){
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;
				}
			
			
				// search for some token within parentheses, or the end of parentheses
				
				
				if(insideDummyParens){  // If inside dummy parentheses then ignore any line information
					
					
					// Skipping ends at the first line containing '}'; everything before it,
					// including any '{', is ignored.
					if((idx = line.indexOf("}")) >= 0){
						insideDummyParens = false;
					}
					
					// continue onto next iteration of while loop
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;
				}
				
				
				
				// if currently not inside any parentheses 
				
				if((insideDummyParens == false) && (insideTableParens == false)){
				
					if((idx = line.indexOf("{")) >= 0){
					
						// Attempt to guess the type of output before proceeding 
						
						line = line.substring(0, idx).trim();
						
						// A '{' with no name in front of it opens a block that is skipped as a
						// whole.
						if(line.length() == 0){
							
							insideDummyParens = true;
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							
							continue;

						}
						
						
						
						// look up the table type
						
						createTableMapping = creationLookup[whichLookup].get(line);
						
						
						// Unknown table: skip it up to its closing brace
						
						if(createTableMapping == null){
							
							// A name missing from creationLookup marks a table that is not read.
							insideDummyParens = true;
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							
							continue;

						}

						
						insideTableParens = true;
						insideTableParensGetFieldNames = true;
						
						currentReadInTypeMAE = new ReadInTypeMAE();
					
						
						currentReadInTypeMAE.typeName = typeLookup[whichLookup].get(line);
						currentReadInTypeMAE.outputNumber = whichOutputLookup[whichLookup].get(line);
						currentReadInTypeMAE.createTableMapping = createTableMapping;
						
						// handle reference columns
						
						
						String colName = null;
					
					
						
						// Registering the reference column here gives it a fixed index in this
						// output's column list before any field of the table.
						if((colName = refColumnName[whichLookup].get(currentReadInTypeMAE.typeName)) != null){


							HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
							Integer colPlace =  null;
						
						
							
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									
									
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
					
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
						
					
							}
					
						// handle unique columns
						
							if((colName = uniqueColumnName[whichLookup].get(line)) != null){

								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
							
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									
									
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
						
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
							
							
								}
								
								readInTypeMAEStack.add(currentReadInTypeMAE); // stack tracks the nesting of the tables
							
						}
					else{  // skip over this line, it is outside of any table
						
						
					}
					
					// continue onto next iteration of while loop
					
					try{
						line = cellReader.readLine();
					}
					catch(Exception ex){
						ex.printStackTrace();
						return null;
					}
					
					continue;

				}
				else if(insideTableParens){  // truly inside table parentheses 
					
					
					
					if(insideTableParensGetFieldNames){ // get all field names before you get all the field values !!!
					
					
						if((idx = line.indexOf(":::")) >= 0){
							
							if(insideTableParensGetFieldValues == false){
							
								insideTableParensGetFieldNames = false; 
								insideTableParensGetFieldValues = true;
							
								// colNumberArray[i] holds this output's column index for
								// columnNames[i]. A name already seen in another table of the same
								// output reuses its index.
								currentReadInTypeMAE.colNameArray = new Object[currentReadInTypeMAE.columnNames.size()];
							
								place= 0;
								Enumeration fieldNames = currentReadInTypeMAE.columnNames.elements();
			
							
								while (fieldNames.hasMoreElements()) {
									
									String origColName =  (String)fieldNames.nextElement();
									
									
									// Properties are collected only from tables of the selected
									// output. They are deduplicated by the raw name, before
									// unescaping and pattern removal, and kept in first-seen
									// order.
									if((currentReadInTypeMAE.outputNumber == propertiesFromOutputNumber) && !propertiesUNIQUE.contains(origColName)){
										propertiesOrdered.add(origColName);
										propertiesUNIQUE.add(origColName);
									}
									
									String colName = origColName.replace("\\_", "_");
									
									
									Matcher m = p.matcher(colName); 
									
									// Removing matches can join the remaining text into a new
									// match, so the removal repeats until p finds nothing.
									while(m.find()){
										colName = colName.replaceAll(pattern, "");
										m = p.matcher(colName); 
									}
									
						
									HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
									Integer colPlace =  null;
									
									
									
									if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
							
										Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];

										colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
										allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
										currAllColumns.add(colName);
										
									}
									else{
										colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
									}
							
								
									currentReadInTypeMAE.colNumberList.add(colPlace);
							
									place++;
								}
							
								currentReadInTypeMAE.colNumberArray = currentReadInTypeMAE.colNumberList.toArray();
						
								// continue onto next iteration of while loop
						
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;
							}
							
							
							
						}
						else{
							
							
							if((idx = line.indexOf("}")) >= 0){  // end of tables with no value fields
								
								insideTableParensGetFieldValues = false;
								insideTableParensGetFieldNames = false;
								insideTableParens = false;
								
								readInTypeMAEStack.remove(currentReadInTypeMAE);
								  
								if(readInTypeMAEStack.isEmpty() == true){  // i.e. it is zero
									
									currentReadInTypeMAE = null;
								}
								else{
									currentReadInTypeMAE = (ReadInTypeMAE)(readInTypeMAEStack.lastElement());
								}
								
								// continue onto next iteration of while loop
								
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;

							}
							
							
							fieldName = line.trim();
							currentReadInTypeMAE.columnNames.add(fieldName);
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;
						}
					
					}
					else if(insideTableParensGetFieldValues){  // now get field values !!!
					
						
							
						line = line.trim();
								
							
						// Inside values, a '[' opens a subtable named by the text before it.
						// Unknown names are skipped the same way as unknown top-level blocks.
						if((idx = line.indexOf("[")) >= 0){
							
							// start of a sub table
							
							line = line.substring(0, idx).trim(); 
								
							
							createTableMapping = creationLookup[whichLookup].get(line);
							
							
							// Unknown table: skip it up to its closing brace
							
							if(createTableMapping == null){
								
								insideDummyParens = true;
								
								// continue onto next iteration of while loop
								
								try{
									line = cellReader.readLine();
								}
								catch(Exception ex){
									ex.printStackTrace();
									return null;
								}
								continue;

							}

							
							insideTableParens = true;
							insideTableParensGetFieldNames = true;
							insideTableParensGetFieldValues = false;
								
							
							// Save info necessary to build mapping from sub data table 
							// back to superordinate table 
							
							Integer parentReadInTypeMAEuniqueVal = currentReadInTypeMAE.currUniqueVal;
							
				
							currentReadInTypeMAE = new ReadInTypeMAE();

							currentReadInTypeMAE.typeName = typeLookup[whichLookup].get(line);
							currentReadInTypeMAE.outputNumber = whichOutputLookup[whichLookup].get(line);
							currentReadInTypeMAE.createTableMapping = createTableMapping;
							currentReadInTypeMAE.parentReadInTypeMAEuniqueVal = parentReadInTypeMAEuniqueVal;

	
						
							String colName = null;
						
							if((colName = refColumnName[whichLookup].get(currentReadInTypeMAE.typeName)) != null){  // if this thing is a reference table
								
								// For a subtable the reference and unique column names are placed
								// in front of the field names, so the first values of each row
								// fill them before the listed fields.
								currentReadInTypeMAE.columnNames.add(colName);


								
								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
								
								
								
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];
									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
								
								
								
							}
							
							if((colName = uniqueColumnName[whichLookup].get(line)) != null){  // any fields that are connected to the root name
								
								currentReadInTypeMAE.columnNames.add(colName);


								
								HashMap<String, Integer> currAllColumnsThatExist = (HashMap<String, Integer>)allColumnsThatExist[currentReadInTypeMAE.outputNumber];
								Integer colPlace =  null;
								
								
								
								if( (colPlace =  currAllColumnsThatExist.get(colName)) == null){
									
									Vector<String> currAllColumns = (Vector<String>)allColumns[currentReadInTypeMAE.outputNumber];
									colPlace = new Integer(currAllColumns.size());  // guaranteed to start at 0 and go up by 1
									allColumnsThatExist[currentReadInTypeMAE.outputNumber].put(colName, colPlace);
									currAllColumns.add(colName);
								}
								else{
									colPlace = (Integer)allColumnsThatExist[currentReadInTypeMAE.outputNumber].get(colName);
								}
								
								
								
							}
						
								readInTypeMAEStack.add(currentReadInTypeMAE); // stack tracks the nesting of the tables 
							
							

						
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;

							
						}
						else if((idx = line.indexOf(":::")) >= 0){
							
							// new row is going to be read in !!!
							
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}
							continue;

							
						}
						else if((idx = line.indexOf("}")) >= 0){
							
							// end of the current table
							
							readInTypeMAEStack.remove(currentReadInTypeMAE);
							  
							// The parser leaves table mode only when the outermost table closes.
							// Closing a subtable hands control back to its parent, which stays in
							// its values section.
							if(readInTypeMAEStack.isEmpty() == true){
								currentReadInTypeMAE = null;
								insideTableParensGetFieldValues = false;
								insideTableParensGetFieldNames = false;
								insideTableParens = false;
							}
							else{
								currentReadInTypeMAE = (ReadInTypeMAE)(readInTypeMAEStack.lastElement());
							}
							
							
							// continue onto next iteration of while loop
							
							try{
								line = cellReader.readLine();
							}
							catch(Exception ex){
								ex.printStackTrace();
								return null;
							}

							continue;
						}
								
						// any other line holds field values, potentially multiple of them
							
						StringTokenizer valueTokens = new StringTokenizer(line, " ", false);
						
						try{
							while(valueTokens.hasMoreElements()){
								
								
								long startTokenTime = System.currentTimeMillis();
								tmpStr = valueTokens.nextToken(" "); 
							
								// A quoted value with spaces arrives split over several tokens.
								// For "abc def" the first token is "\"abc"; with no closing quote
								// in it, nextToken("\"") returns " def" because the tokenizer
								// still stands on the space, giving "abc def". The following
								// nextToken(" ") then consumes the closing quote. An empty ""
								// yields an empty value.
								if(tmpStr.startsWith("\"")){
								
									// check to see if this is a double quoted string
								
									tmpStr = tmpStr.substring(1);
									if(tmpStr.length() > 0){
										place = tmpStr.indexOf("\"");
										if(place >= 0){
											tmpStr = tmpStr.substring(0, place);
										}
										else{
											tmpStr += valueTokens.nextToken("\"");  // what is between the double quotes
											// following is to get rid of the space
											valueTokens.nextToken(" ");
										}
									}
									else{
										tmpStr += valueTokens.nextToken("\"");  // what is between the double quotes
										// following is to get rid of the space
										valueTokens.nextToken(" ");
									}
								}
								else{
									if(tmpStr.trim().length() == 0){
										continue;
									}
								}
								
								totalTokenTime += (System.currentTimeMillis() - startTokenTime);
								
								
								boolean setCol = true;
								
								// A colPlace below 0 means the previous row is full, so this value
								// opens a new row. uids start at 0 and are pre-incremented, so ids
								// begin at 1 and keep counting across all tables and inputs of the
								// same output.
								if(currentReadInTypeMAE.colPlace < 0){  //  Only run this when the col place gets reset to -1
									
									long startCreationTime = System.currentTimeMillis();
									
									currentReadInTypeMAE.currUniqueVal = new Integer(++uids[currentReadInTypeMAE.outputNumber]);
									
									currentReadInTypeMAE.columnData.put(currentReadInTypeMAE.currUniqueVal,  currentReadInTypeMAE.currColumnData = new TreeMap<Integer, Object>());  
									
									
									totalAllocTime += (System.currentTimeMillis() - startCreationTime);
									
									
									currentReadInTypeMAE.colPlace++;
									
									
									// In a block with a reference column, the first value of a new
									// row is stored under colNumberArray[0] and then again under
									// colNumberArray[1] by the generic store below, so one value
									// fills two columns.
									if(refColumnName[whichLookup].get(currentReadInTypeMAE.typeName) != null){ // if this is a block with a reference column  
										
										
										// the first value goes into the reference column, column 0 links the row to its parent
										
										Integer colOffset = (Integer)currentReadInTypeMAE.colNumberArray[currentReadInTypeMAE.colPlace++];
										
										currentReadInTypeMAE.currColumnData.put(colOffset,  (String)tmpStr.trim());

										if(currentReadInTypeMAE.parentReadInTypeMAEuniqueVal != null){
											
											currentReadInTypeMAE.currColumnData.put(new Integer(0),  (String)currentReadInTypeMAE.parentReadInTypeMAEuniqueVal.toString());
											
										}
										else{  // no parent row: use the row's own unique id 
											currentReadInTypeMAE.currColumnData.put(new Integer(0),  (String)currentReadInTypeMAE.currUniqueVal.toString());
										}
										
									}
									
								}
								
								
								if(setCol){
									
									long startSettingTime = System.currentTimeMillis();
									
									Integer colOffset = (Integer)currentReadInTypeMAE.colNumberArray[currentReadInTypeMAE.colPlace++];

									if((currentReadInTypeMAE != null) && (currentReadInTypeMAE.currColumnData != null) && (colOffset != null) ) {
										// Values are stored trimmed, so spaces just inside quotes
										// are dropped.
										currentReadInTypeMAE.currColumnData.put(colOffset,  (String)tmpStr.trim());
									} else {
										// This generally shouldn't happen, but might suggest an invalid MAE file
										System.out.println("WARNING: currentReadInTypeMAE.typeName=" + currentReadInTypeMAE.typeName + " colOffset=" + colOffset + " tmpStr=" + tmpStr);
									}
									
									totalSettingTime += (System.currentTimeMillis() - startSettingTime);
									
								}
									
								// Once every column is filled the row is closed. A row takes
								// colNameArray.length values, which may be spread over several
								// lines.
								if(currentReadInTypeMAE.colPlace >= currentReadInTypeMAE.colNameArray.length){
									currentReadInTypeMAE.colPlace = -1;
								}
								
							} // end of valueTokens.hasMoreElements()
						}
						catch(Exception ex){
							System.out.println("str=" + line);
							ex.printStackTrace();
						}
						
						// continue onto next iteration of while loop
						
						try{
							line = cellReader.readLine();
						}
						catch(Exception ex){
							ex.printStackTrace();
							return null;
						}
						continue;
						
					} // inside space block getting field values 
				}// Table parens case
				
			} // line == null
			
			// current input is exhausted, go on with the next one
			
			nextRow = true;
			hasMore = inputs.hasNext();
		}// while has more
		
		try{
			cellReader.close();
		}
		catch(Exception ex){
			
		}
		
		return(propertiesOrdered);
		
	}

	/**
	 * Returns a random string of length
	 * 
	 * @param length
	 * @return
	 */
	public static String randomAsciiString(int length) {
		// Each character is drawn uniformly from the 26 lowercase letters. A length of 0 or less
		// gives an empty string.
		String alphabets = "abcdefghijklmnopqrstuvwxyz";
		String randStr = "";

		for (int i = 0; i < length; i++) {
			randStr = randStr + alphabets.charAt(rand.nextInt(alphabets.length()));
		}
		return randStr;
	}

	/**
	 * Replaces the title (first line) of an SDF record.
	 */
	public static String setTitleForSdf(String sdfString, String moleculeTitle) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(sdfString));
		// The new title always becomes the first line. Every copied line gets "\n", so the result
		// always ends with a newline, and an empty record becomes just the title line.
		sb.append(moleculeTitle + "\n");
		try {
			br.readLine();  // skip the old title
			boolean cont = true;
			while (cont) {
				String str = br.readLine();
				if (str != null) {
					sb.append(str + "\n");
					continue;
				}
				cont = false;
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Replaces the title (line after @<TRIPOS>MOLECULE) of a MOL2 record.
	 */
	public static String setTitleForMol2(String mol2String, String moleculeTitle) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(mol2String));
		try {
			String line;
			// The record must contain a line that, after trimming and upper-casing, starts with
			// "@<TRIPOS>MOLECULE". Without one, readLine returns null and line.trim() throws a
			// NullPointerException, which is not caught here.
			for (line = br.readLine(); !line.trim().toUpperCase().startsWith("@<TRIPOS>MOLECULE"); line = br.readLine()) {
				sb.append(line + "\n");
			}
			sb.append(line + "\n");
			sb.append(moleculeTitle + "\n");
			// The line right after the marker is taken as the old title and dropped.
			br.readLine();  // skip the old title
			boolean cont = true;
			while (cont) {
				String str = br.readLine();
				if (str != null) {
					sb.append(str + "\n");
					continue;
				}
				cont = false;
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Delegates to SchrodFileUtils.stringToURL.
	 */
	@Deprecated
	public static URL textToURL(String sUrl) throws MalformedURLException {
		return SchrodFileUtils.stringToURL(sUrl);
	}

	@Deprecated
	public static boolean isURLExist(URL url) {
		return SchrodFileUtils.urlExists(url);
	}

	@Deprecated
	public static boolean isURLExist(String sUrl) {
		return SchrodFileUtils.urlExists(sUrl);
	}

	/**
	 * Same as checkFromHostString with returnNumJobs set to true.
	 */
	public static String checkFromHostString(String hostString, NodeLogger logger) throws InvalidSettingsException {
		return checkFromHostString(hostString, logger, true);
	}

}
