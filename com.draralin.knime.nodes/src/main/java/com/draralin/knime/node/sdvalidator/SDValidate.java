/*
 * Splits an SD file into records and sorts them into two output files, depending on whether each
 * record passes a structural check of the V2000 molfile layout. main reads records that end at a
 * "$$$$" line and hands each one to validate_SD. A record goes to <base>_good.sdf when the result
 * is null and to <base>_bad.sdf otherwise, and in both cases the delimiter is written back after
 * it. main then prints timing and a count. validate_SD walks a record through its header, counts
 * line, atom block, bond block, property lines up to "M  END" and optional data items, and returns
 * null or a message for the first failing line.
 */
package com.draralin.knime.node.sdvalidator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

public class SDValidate {

	public static void main(String[] args) throws IOException 
	{
		// The input path comes from the first argument; the reader is opened before the extension
		// check, so a missing file fails with an exception first.
		String filename = args[0];
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		
		int index = -1;
		
		// The name is searched case-insensitively for ".sdf" first, then ".sd", and index marks
		// where the match starts; for "mols.SDF" index is 4, so the base name is "mols" and the
		// outputs are mols_good.sdf and mols_bad.sdf.
		if ((index = filename.toLowerCase().indexOf(".sdf")) < 0
			&& (index = filename.toLowerCase().indexOf(".sd")) < 0)
		{
			System.out.println("Input file does not have the correct extension: sd/SD or sdf/SDF");
			System.exit(0);
		}
		
		String f_name = filename.substring(0,index);

		PrintWriter writer_good = new PrintWriter(new FileWriter(f_name + "_good.sdf"));
		PrintWriter writer_bad = new PrintWriter(new FileWriter(f_name + "_bad.sdf"));		
		
		boolean end = false;
		
		int molsProcessed = 0;
		
		long start = System.currentTimeMillis();
		
        StringBuffer mol = new StringBuffer(1000);

        while (!end) 
		{
        	// One buffer is reused for every record and cleared at the start of each pass.
        	mol.delete(0,mol.length());
        	
        	String line = reader.readLine();
    		
    		// The end flag is set as soon as ready() reports no more buffered input; the inner
    		// loop then stops without appending the line just read, and the outer loop treats this
    		// as the last record.
    		if (!reader.ready())
    			end = true;
			
			// Lines are collected up to but not including the "$$$$" delimiter, so validate_SD
			// never sees it and each record it gets ends where readLine returns null.
			while (!line.equals("$$$$") && !end)
			{
				mol.append(line + "\n");
				line = reader.readLine();
				if (!reader.ready())
					end = true;
			}

			// A null result means the record is valid; a returned message only decides which file
			// the record goes to and is not printed.
			if (validate_SD(mol.toString()) == null)
			{
				
				writer_good.print(mol);
				writer_good.println("$$$$");
				
				molsProcessed++;
			}
			else
			{
				writer_bad.print(mol);
				writer_bad.println("$$$$");
				
				molsProcessed++;
			}
			
			line = "";			
		}
			
		reader.close();
		writer_good.close();
		writer_bad.close();
		
		long stop = System.currentTimeMillis();
		long elapsedMillis = stop - start;
		
		double elapsedSeconds = elapsedMillis / 1000.0;
		
		System.out.println("elapsed milliseconds:" + elapsedMillis);
		System.out.println("elapsed      seconds:" + elapsedSeconds);
		System.out.println("molecules processed: " + molsProcessed);

		// Dividing by a double zero yields Infinity or NaN instead of throwing, so the explicit
		// elapsedMillis check is what raises the exception; for example, 500 records in 2500 ms
		// give 500 / 2.5 = 200 per second.
		double molsPerSec = molsProcessed / elapsedSeconds;
		
		try
		{
			if (elapsedMillis == 0) throw new ArithmeticException("/ by zero");
			System.out.println("molecules processed /sec : " + (int)(molsPerSec));
		}
		catch (ArithmeticException e)
		{
			System.out.println("unable to calc molecules processed / second");
		}
	}
	
	/**
	 * Returns null for an acceptable record and otherwise a message for the first problem found,
	 * with line_count holding the 1-based number of the line being checked. readLine on the
	 * StringReader returns null at the end of the text, and the null checks turn that into
	 * missing-line or end-of-molecule messages.
	 */
	public static String validate_SD(String sd_string) 
	{
		String name ="", line, vers, num_prop;
		int line_count = 1;
		int atoms = 0;
		int bonds = 0;
        BufferedReader read = new BufferedReader(new StringReader(sd_string));
        line = ""; 
        
        try { line = read.readLine(); } 
		catch (IOException e) 
		{
        	return "Missing line at " + line_count + " expected molecule name";
		}
        
		
		if (line == null) { return "Missing line at " + line_count + " expected molecule name"; }
		name = line.trim();
        if (name.equals("$MDL") || name.equals("$$$$") || 
        	name.equals("$RXN") || name.equals("$RDFILE") ) 
        {	
        	return  "Cannot use " + name + " as molecule name.";
        }
		line_count++;
		
		// The second and third header lines are read without any check on their content, so
		// line_count is 4 when the counts line is examined.
		try { line = read.readLine(); line_count++;} 
		catch (IOException e) { return "Missing line at " + line_count;}
		
		
		try { line = read.readLine(); line_count++;} 
		catch (IOException e) 
		{
            return "Missing line at" + line_count;
        }
		
		//now we have the counts to test
		try { line = read.readLine(); } 
		catch (IOException e) 
		{
        	return "Missing line at " + line_count + " expected counts line";
		}

		if (line == null || line.equals(""))
		{
			   return "Expected counts line at " + line_count;
		}
        		
		// The counts line uses fixed columns: the atom count is in characters 0-2 and the bond
		// count in 3-5, and each is trimmed before parsing.
		try { atoms = Integer.parseInt(line.substring(0, 3).trim()); }
		catch (NumberFormatException e) 
		{
			return "Error reading number of atoms in counts line";
		}
		catch (StringIndexOutOfBoundsException e)
		{
			return "Expected line too short at " + line_count + " expected counts line";
		}

		try { bonds = Integer.parseInt(line.substring(3, 6).trim()); }
		catch (NumberFormatException e) 
		{
			return "Error reading number of bonds in counts line";
		}
		catch (StringIndexOutOfBoundsException e)
		{
			return "Expected line too short at " + line_count + " expected counts line";				
		}

		// A zero count of atoms or of bonds rejects the record, so a single atom with no bonds
		// counts as empty here.
		if ( atoms == 0 || bonds == 0 ) { return "Empty molecule";}
		
		
		// The version is everything from character 33 on, trimmed, and it must be exactly V2000;
		// after that, characters 30-32 must read 999.
		try {vers = line.substring(33).trim();}
		catch (StringIndexOutOfBoundsException e)
		{
			return "Expected line too short at " + line_count + " expected counts line";				
		}

		if (!vers.equals("V2000")) { return "Version is not V2000"; }

		
		try {num_prop = line.substring(30, 33);}
		catch (StringIndexOutOfBoundsException e)
		{
			return "Expected line too short at " + line_count + " expected counts line";
		}

		if (!num_prop.equals("999")) {return "Number of property lines should be set to 999";}
		
		line_count++;
		
		// Each atom line needs three 10-character coordinate fields at characters 0-9, 10-19 and
		// 20-29; parseDouble ignores surrounding spaces, so "    1.2345" passes, and the rest of
		// the atom line is not checked.
		for (int i = 0; i < atoms; i++)
		{

			try {line = read.readLine(); } 
			catch (IOException e) 
			{
 	        	return "Missing line at " + line_count + " expected atom block " + "line";
			}
			
			
		    if (line == null) { return "Missing line at " + line_count + " expected atom block " + "line"; }
		    try { Double.parseDouble(line.substring(0,10));	}
		    catch (NumberFormatException e) 
		    { 
		    	return "Error reading x coordinates at " + line_count;
			}
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected atom block " + "line";
		    }

		    try { Double.parseDouble(line.substring(10,20)); } 
		    catch (NumberFormatException e) 
		    {
		    	return "Error reading y coordinates at " + line_count;
		    }		    
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected atom block " + "line";				
		    }
		    
		    try { Double.parseDouble(line.substring(20,30)); } 
		    catch (NumberFormatException e) 
		    {	
		    	return "Error reading z coordinates at " + line_count;
		    }    		
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected atom block " + "line";
		    }
		    
		    line_count++;
		}
		
		int atom1, atom2, bondtype, bondstereo;

		// Each bond line holds four 3-character fields: first atom, second atom, bond type and
		// stereo, at characters 0-2, 3-5, 6-8 and 9-11.
		for (int i = 0; i < bonds; i++)
	    {
			try {line = read.readLine();} 
			catch (IOException e) 
			{
	        	return "Missing line at " + line_count + " expected bond block line";
			}
		    if (line == null) { return "Missing line at " + line_count + " expected bond block line"; }
		    
		    atom1 = 0; atom2 = 0; bondtype = 0; bondstereo = 0;
		    
		    try { atom1 = Integer.parseInt(line.substring(0,3).trim()); } 
		    catch (NumberFormatException e) 
		    { 
		    	return "Error reading atom1 in bond block at line " + line_count;
		    }
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected bond block line";
		    }

		    // An atom number may not exceed the atom count from the counts line; with 5 atoms, a
		    // reference to atom 6 is rejected.
		    if (atom1 > atoms) 
		    {	
		    	return "Bond block: Atom number \"" + atom1 + "\" is invalid at line " + line_count;
		    }
		    
		    try { atom2 = Integer.parseInt(line.substring(3,6).trim()); } 
		    catch (NumberFormatException e) 
		    { 
		    	return "Error reading atom2 in bond block at line " + line_count;
		    }
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected bond block line";				
		    }
		    
		    if (atom2 > atoms) 
		    { 
		    	return "Bond block: Atom number \"" + atom2 + "\" is invalid at line " + line_count; 
		    }    
		    
		    try { bondtype = Integer.parseInt(line.substring(6,9).trim()); } 
		    catch (NumberFormatException e) 
		    {
		    	return "Error reading bond type in bond block at line " + line_count;
		    }
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected bond block line";		    	
		    }

		    // The bond type must lie in 1 to 8, and the stereo value checked below must be 0, 1,
		    // 3, 4 or 6.
		    if (bondtype < 1 || bondtype > 8) 
		    {
		    	return "Invalid bond type at line " + line_count;
		    }

		    try { bondstereo = Integer.parseInt(line.substring(9,12).trim()); }
		    catch (NumberFormatException e) 
		    { 
		    	return "Error reading bond stereo at line " + line_count;
		    } 		    
		    catch (StringIndexOutOfBoundsException e)
		    {
		    	return "Expected line too short at " + line_count + " expected bond block line";
		    }

		    if (bondstereo != 0 && bondstereo != 1 && bondstereo != 3 && bondstereo != 4 && bondstereo != 6) 
		    {
		    	return "Bond block: bond stereo \"" + bondstereo + "\" is invalid at line " + line_count;
		    }
		    
		    
		    line_count++;
		}
		
		// Lines up to "M  END" are checked by prefix. "M  " and "V  " lines are skipped, while "A
		// " and "G  " lines consume one extra line that must be non-empty. Anything else,
		// including a blank line, rejects the record.
		try { line = read.readLine(); } 
		catch (IOException e) 
		{
			return "Missing line at " + line_count + " expected \"M END\""; 
		}
		
		
		while(line == null || !(line.startsWith("M  END"))) 
		{
			if (line == null || line.startsWith("$$$$")) { return "Unexpected end of molecule at line " + line_count + " expected \"M END\""; }		
			if (line.startsWith("A  ") || line.startsWith("G  ")) 
			{
				line_count++;
				try { line = read.readLine(); } 
				catch (IOException e) { return "Missing line at" + line_count; }
				if (line == null || line.equals("")) { return "Expected data missing at line " + line_count;}
				if (line.startsWith("$$$$")) { return "Expected data line at " + line_count; }
			}
			else if (line.startsWith("M  ") || line.startsWith("V  ")) 
			{
				//ignore
			}
			else
			{ 
				return "Unexpected line at " + line_count;
			}
			
			line_count++;
			
			try { line = read.readLine(); } 
			catch (IOException e) { return "Missing line at " + line_count + " expected \"M END \""; } 
		}
		
		line_count++;
		
		try { line = read.readLine(); } 
		catch (IOException e) 
		{
			return "Missing line at " + line_count + " expected \"$$$$\" delimiter";
		}
		
		// A record that ends right after M  END is valid, which is the usual case for records from
		// main because it strips the delimiter.
		if (line == null || line.startsWith("$$$$")) { return null; }
		
		// Each data item is a header starting with ">", then one non-empty value line, then
		// exactly one blank line. A header needs " DT", or a "<" with a ">" somewhere after it, so
		// "> <MW>" passes and "> MW" does not. A value spread over two lines fails because the
		// second line is not blank.
		do 
		{
			if (line == null) { return "Missing delimiter at end of line"; }
			if (!line.startsWith(">")) { return "Property header expected at " + line_count; } 
			if (!line.contains(" DT")) 
			{
				if (!line.contains("<")) { return "Property header not specified in correct format at " + line_count; }
				int start = line.indexOf("<");
				if (!line.substring(start).contains(">")) { return "Property header not specified in correct format at " + line_count; }
			}
			
			line_count++;
			try { line = read.readLine(); } 
			catch (IOException e) {	return "Missing line at " + line_count + " expected data value"; }
			
			if (line == null || line.equals("")) 
			{ 
				return "Expected data value at line " + line_count; 
			}	
			
			line_count++;
			try { line = read.readLine(); } 
			catch (IOException e) {	return "Missing line at " + line_count + " expected empty " + "line"; }
			
			if (line == null || !line.equals("")) { return "Expected blank line at line " + line_count; }  //there should be a blank line inbetween different data
			line_count++;
			
			try { line = read.readLine(); } 
			catch (IOException e) 
			{
				return "Missing line at " + line_count + " expected \"$$$$\" delimiter";
			}
		}
		
		while (line != null && !line.startsWith("$$$$"));
		
		// Reached when the item loop stops at the end of the text or at a delimiter line.
		return null;
	} //end of method
}
