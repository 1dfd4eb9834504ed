/*
 * Command-line check for MAEFileUtils.propLister: it reads the file named by the first argument,
 * passes an optional integer index (default 0), and prints the number of properties returned
 * followed by one per line.
 */
package com.draralin.knime.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class PropListerTest {
	
	public static void main(String args[]) {
	System.out.println("args.length=" + args.length + " args=" + Arrays.asList(args).toString());
	
	if (!(args.length == 1 || args.length == 2)) {
		System.out.println("USAGE: PropListerTest <input-file>");
		return;
	}
	
	Vector<String> props = null;
	
	int which = 0;
	try {
		if (args.length > 1) {
			// A non-numeric index throws NumberFormatException, which is caught below, printed,
			// and ends the run.
			which = Integer.valueOf(args[1]);
		}
		props = MAEFileUtils.propLister(new FileInputStream(new File(args[0])), which);
	} catch (Exception ex) {
		ex.printStackTrace();
		return;
	}
	System.out.println("props: size=" + props.size());
	for (Enumeration en = props.elements(); en.hasMoreElements(); ) {
		System.out.println("  " + en.nextElement());
	}

	}
	

}
