/*
 * Splits the text of one column, taken row by row from a BufferedDataTable, into chunks at lines
 * containing matchString, builds each with MAEFileUtils.createAndAddBufferWithMatchStringReturn,
 * and serves them as an Iterator of strings. Each cell's toString() text is read through its own
 * BufferedReader. When a cell's lines run out, what was collected becomes a chunk and the next
 * row's cell is opened. The constructor prefetches the first chunk, and next() returns it,
 * prefetches the following one and reports progress to the optional exec.
 */
package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

public class  MatchStringRowIterator implements Iterator<String> {
	String matchString;
	BufferedDataTable dataTable = null;
	RowIterator rowIterator = null;
	/**
	 * Index of the cell read from each row.
	 */
	int columnNumber = 0;
	int numCT = 0;

	boolean waitToStart = false;
	boolean started = false;
	boolean waitToTotal = false;
	
	int totalLength = 0;
	int lineNumber = 0;
	/**
	 * Reader over the current row's cell text; it is replaced each time the iteration moves to
	 * another row.
	 */
	BufferedReader _br;
	String nextString = null; 
	int allCtsLength = 0;
	
	/**
	 * A delimiter line is kept here after a chunk is returned, so it becomes the first line of the
	 * next collection.
	 */
	String lastLine = null;
	Vector<String> allLines = new Vector<String>();
	public ExecutionContext exec = null;
	public long sizeBuffer = -1;
	public long totalLengthReadIn = 0;
	public long totalLengthReadInBeforeWaitToStart = 0;
	public boolean setProgressByTotalLigand = false;
	
	   /**
	    * Loops over rows until a chunk is built. It returns true with nextString set, or false
	    * with nextString null when rows run out or an IOException occurs.
	    */
	   private boolean getNextString() {
	       for (;;) {
	       try {
	   		// _br is null only on the first call, where the first row is opened; an empty table
	   		// ends at once.
	   		if (_br == null) {
	   	     			if (rowIterator.hasNext() == false) {
	                        nextString = null;
	                        return false;
	   	     		}

	                    _br = new BufferedReader(new StringReader(rowIterator.next().getCell(columnNumber).toString()));
	   	     	}
	   	             if (_br != null) {
                                    // A reader reporting not ready is replaced by the next row's
                                    // reader before any line is read.
                                    if (_br.ready() == false) {
                                        if (rowIterator.hasNext() == false) {
                                          nextString = null;
                                          return false;
                                        }

                                       _br = new BufferedReader(new StringReader(rowIterator.next().getCell(columnNumber).toString()));
                                     
                                    }
		    }


	              
	                boolean hasLastLine;
	   	     	if (lastLine == null) {
	                    hasLastLine = false;
	                }
	                else {
	                    hasLastLine = true;
	                }
	                while (hasLastLine || ((lastLine = _br.readLine()) != null)) 
	                {
	                        if (hasLastLine == false) {
                                                  lastLine = lastLine +'\n';
	                            }
	                       else {
	                            hasLastLine = false;
	                       }
	                // matchString must not be null: this class has no null branch, and
	                // String.indexOf throws NullPointerException on null.
	                if (lastLine.indexOf(matchString) >= 0 ) {	
	                	// now at the delimiter
	                    String tmpNextString = null;
	                    // There is no start or limit handling, so every non-null chunk is
	                    // returned.
	                    if (totalLength > 0) {
	                            tmpNextString = MAEFileUtils.createAndAddBufferWithMatchStringReturn(matchString, totalLength,allLines);
	                            if (tmpNextString != null) {
	                                numCT++;
	                            }
	    
	    
	                        if (tmpNextString != null) {
	    				allCtsLength++;
	    			}
	                    	
	    			allLines.clear();
	    			totalLength = 0;
	    			
	    			if (tmpNextString != null) {
	    				this.nextString = tmpNextString;
	    			return true;
	    			}
	      		}
	                }
	    		allLines.add(lastLine);
	    		totalLength += lastLine.length();
	    		lastLine = null;
	    		lineNumber++;
	                // After each collected line, a not-ready reader switches to the next row
	                // without building a chunk, so collection continues into that row's text.
	                if (_br.ready() == false) {
	                   if (rowIterator.hasNext() == false) {
	                     nextString = null;
	                     return false;
	                   }
	                   else {
	                     _br = new BufferedReader(new StringReader(rowIterator.next().getCell(columnNumber).toString()));
	                   }
	                 }
	              }
	           } catch (IOException ex) {
	                ex.printStackTrace();
	                nextString = null;
	                return false;
	           }



	    	// collect whatever remains after the last delimiter
	    	nextString = MAEFileUtils.createAndAddBufferWithMatchStringReturn(matchString, totalLength,allLines);
	    	// Lines left when a cell's text ends form that cell's last chunk.
	    	if (nextString != null) {
			numCT++;
			if (nextString != null) {
			    allCtsLength++;
			    allLines.clear();
			    return true;
			}
	    	}

	    allLines.clear();
	    totalLength = 0;
	    nextString = null;
	    // A cell that yields no chunk moves on to the next row by another pass of the loop.
	    if (rowIterator.hasNext() == true) {
	    	    // If no rows remain, the method falls through and returns false.
	    	    _br = new BufferedReader(new StringReader(rowIterator.next().getCell(columnNumber).toString()));
				continue;
	    }

	    return false;
	       }
	}
	


    /**
     *  Creates an iterator without a table.
     */
    MatchStringRowIterator() { }


	/**
	 * 
	 * @param mS =matchString
	 * @param dt = table whose rows are read
	 * @param colNum = column holding the text
	 */

	public MatchStringRowIterator(String mS, BufferedDataTable dt, int colNum)  {

                dataTable = dt;
                // The row iterator is created once; all chunks come from this single pass over the
                // table.
                rowIterator = dataTable.iterator();

         
		matchString = mS;
		columnNumber = colNum; 
		numCT = 0;
		
		waitToStart = false;
		started = true;
		waitToTotal = false;
		totalLength = 0;               // used in getNextString
		lineNumber = 0;
                // Prefetch so that hasNext can answer from nextString alone.
                getNextString();
	}
	
    /**
     * Implement interface Iterator. Returns false if no further string is
     * available.
     */
    public boolean hasNext() {

    		// No cancellation check is made here, so only exhaustion makes this false.
    		if (nextString != null) {
    			return true;
    		}
    		return false;
    	}

    public String next() {
	if (this.nextString == null) {
	    return null;
	}
  	String next = this.nextString;
    	    getNextString();
    	    
    	    if (exec != null) {
    	    	if (sizeBuffer > 0) {

		double perc = 0.0;
		totalLengthReadIn += next.length();
		// totalLengthReadInBeforeWaitToStart is never changed in this class, so unless a caller
		// sets it, this is returned characters over sizeBuffer.
		perc = ((double) (this.totalLengthReadIn - this.totalLengthReadInBeforeWaitToStart)) / ((double)(this.sizeBuffer - this.totalLengthReadInBeforeWaitToStart));
		exec.setProgress(perc);
		}
		else {
		   if (this.setProgressByTotalLigand == true) {
		   double perc = 0.0;
		   // Example: 5 rows with one chunk each; after the second next(), the prefetched third
		   // chunk makes allCtsLength 3, giving 0.6.
		   perc = (double) this.allCtsLength / (double)this.dataTable.getRowCount();
		  exec.setProgress(perc);
		  }
		 
		}
    	    	}
    	    
	    return next;
    }

    /**
     * Implement interface Iterator. As this class is read only, remove is not
     * provided.
     */
    public void remove() {}

}
