/*
 * Splits text read line by line from a BufferedReader at lines containing matchString, builds each
 * chunk with MAEFileUtils.createAndAddBufferWithMatchStringReturn, and serves the chunks as an
 * Iterator of strings. The constructor prefetches the first chunk. Each next() returns it,
 * prefetches the next through getNextString and reports progress to the optional ExecutionContext.
 * startLigand and totalLigand skip leading chunks and cap how many are returned. closeStreams
 * releases the reader and the counting stream when the caller is done.
 */
package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.knime.core.node.ExecutionContext;

public class  MatchStringFileIterator implements Iterator<String> {
	String matchString;
	boolean importAllStructures;
	boolean importToEnd;
	int startLigand;
	/**
	 * Caps the number of returned chunks while waitToTotal is set.
	 */
	int totalLigand;
	/**
	 * Counts every non-null chunk built, including skipped ones; allCtsLength counts returned
	 * ones.
	 */
	int numCT = 0;

    /**
     * Progress is scaled into the slice _numDone/_numTotal to (_numDone+1)/_numTotal of a larger
     * job.
     */
    int _numDone = 0;
    int _numTotal = 1;
	boolean waitToStart = false;
	boolean started = false;
	boolean waitToTotal = false;
	
	int totalLength = 0;
	int lineNumber = 0;
    ByteCountingStream _bcs = null;
	BufferedReader _br;
	String nextString = null; 
	int allCtsLength = 0;
	
	/**
	 * A delimiter line is kept here after a chunk is returned and becomes the first line of the
	 * next collection on the following call.
	 */
	String lastLine = null;
	Vector<String> allLines = new Vector<String>();
	public ExecutionContext exec = null;
	public long sizeBuffer = -1;
	public long totalLengthReadIn = 0;
	public long totalLengthReadInBeforeWaitToStart = 0;
	public boolean setProgressByTotalLigand = false;
	
	   /**
	    * Works like the end-delimited iterator but has no blank-line check, so any lines left at
	    * end of input go to the helper. It declares IOException yet catches it itself; the
	    * declaration forces callers to handle it.
	    */
	   private boolean getNextString() throws IOException {
           try {
	       if (exec != null) {
	   		boolean isCan = false;
	   		try {
	   			exec.checkCanceled();
	   		} catch(Exception cee) {
	   			// Any exception from checkCanceled means cancellation; nextString is not cleared,
	   			// so hasNext checks again.
	   			isCan = true;
	   		}
	   		if (isCan == true) {
	   			return false;
	   		}
	   	     	}
	   	     	// A null reader means the totalLigand limit ended reading.
	   	     	if (_br == null) {
                           nextString = null;
                           return false;
                   	}

                    boolean hasLastLine;
                    if (lastLine == null) {
	                    hasLastLine = false;
	                }
	            else {
	                    hasLastLine = true;
	                }
	                // The pending lastLine is used before any new line is read; fresh lines get
	                // back the '\n' that readLine removed.
	                while (hasLastLine || ((lastLine = _br.readLine()) != null)) {
	                        if (hasLastLine == false) {
                                lastLine = lastLine + '\n';
	                            }
	                       else {
	                            hasLastLine = false;
	                       }
	                if (matchString == null) {
	                	// without a delimiter every line is collected
	                } else if (lastLine.indexOf(matchString) >= 0) {
	                	
	                	// now at the delimiter

	                    String tmpNextString = null;

	                    // A delimiter with nothing collected builds nothing and is added to the
	                    // collection.
	                    if (totalLength > 0) {
	                            tmpNextString = MAEFileUtils.createAndAddBufferWithMatchStringReturn(matchString, totalLength,allLines);

	    
	    
	                        if (tmpNextString != null) {
	                            numCT++;
			                // With startLigand 2, chunk 1 is dropped and its length is added to
			                // the skipped total, while chunk 2 starts output.
			                if (waitToStart == true) {
								if (numCT >= startLigand) {
									waitToStart = false;
									started = true;
									
									if (importToEnd == true) {
										waitToTotal = false;
									} else {
										// Nothing has been returned yet, so allCtsLength is 0 and
										// a positive totalLigand turns the limit on.
										if (totalLigand > allCtsLength) {
											waitToTotal = true;
										} else {
											waitToTotal = false;
										}
									}
                                                                } else {
                                                                        totalLengthReadInBeforeWaitToStart += tmpNextString.length();
                                                                        tmpNextString = null;
	                                                        }
                                                        }
	    
		    		}
	    
	                        if (tmpNextString != null) {
	    				allCtsLength++;
	    			}
	                    	
	    			// For totalLigand 3, the third returned chunk nulls _br; that chunk still goes
	    			// out, and the next call returns false.
	    			if (waitToTotal == true) {
	    				if (totalLigand <= allCtsLength)
	    				{
	    					started = false;
	    					_br = null;
	    				}
	    			}

	    			allLines.clear();
	    			totalLength = 0;
	    			
	    			if (tmpNextString != null) {
	    				this.nextString = tmpNextString;
	    			    return true;
	    			}
	      		}
	                }
	    		// The line joins the collection, and totalLength keeps the character total passed
	    		// to the helper.
	    		allLines.add(lastLine);
	    		totalLength += lastLine.length();
	    		lastLine = null;
	    		lineNumber++;
                        }
           } catch (IOException ex) {
                ex.printStackTrace();
                nextString = null;
                return false;
           }


	    // at the end
	    	nextString = MAEFileUtils.createAndAddBufferWithMatchStringReturn(matchString, totalLength,allLines);
	    	// Here allCtsLength is raised before the limit test, hence < rather than <=. For
	    	// example, with totalLigand 3 and allCtsLength moving from 2 to 3, the chunk is kept.
	    	// The count also rises for a chunk the start test has just dropped.
	    	if (nextString != null) {
			numCT++;
			if (waitToStart == true) {
				if (numCT < startLigand) {
			nextString = null;
				}
			}
	    			allCtsLength++;
	    			if (waitToTotal == true) {
	    				if (totalLigand < allCtsLength)
	    				{
	    			nextString = null;
	    				}
	    			}
				if (nextString != null) {
				    allLines.clear();
				    return true;
				}
	    	}

	    allLines.clear();
	    totalLength = 0;
	    nextString = null;
	    return false;
	}
	


    /**
     *  Creates an iterator without a reader.
     */
    MatchStringFileIterator() { }


	/**
	 * 
	 * @param mS =matchString
	 * @param br
	 * @param iAS = importAllStructures
	 * @param iTE = importToEnd
	 * @param sL = startLigand
	 * @param tL = totalLigand
	 * @throws Exception
	 */
	public MatchStringFileIterator(String mS, BufferedReader br, boolean iAS, boolean iTE,int sL, int tL) throws Exception {
		// Without a counting stream, progress uses the characters of the returned chunks.
		this(mS, null,  br,  iAS,  iTE, sL,  tL);
	}
	
    public MatchStringFileIterator(String mS, ByteCountingStream bcs, BufferedReader br, boolean iAS, boolean iTE,
                                        int sL, int tL) throws Exception {
        // The defaults make this reader the whole job: part 0 of 1.
        this(mS, bcs, br, iAS, iTE, sL, tL, 0, 1);
    }

	public MatchStringFileIterator(String mS, ByteCountingStream bcs, BufferedReader br, boolean iAS, boolean iTE,
                                        int sL, int tL, int nD, int nT) throws IOException {

        _br = br;
        _bcs = bcs;
		
        _numDone = nD;
        _numTotal = nT;

		matchString = mS;
		importAllStructures = iAS;
		importToEnd = iTE;
		startLigand = sL;
		totalLigand = tL;
		numCT = 0;

		waitToStart = false;
		started = false;
		waitToTotal = false;
		// importAllStructures reads everything. Otherwise startLigand above 1 waits for that
		// chunk, and startLigand 1 without importToEnd limits output to totalLigand; importToEnd
		// keeps the limit off.
		if (importAllStructures == false) {
			if (startLigand > 1) {
				waitToStart = true;
			}
		}
		if (importAllStructures == true) {
			started = true;
		} else {
			if (startLigand == 1) {
				started = true;
			}
		}

		if (importAllStructures == false) {
			if (importToEnd == false) {
				if (startLigand == 1) {
					waitToTotal = true;
				}
			}
		}
		totalLength = 0;               // used in getNextString
		lineNumber = 0;
                   // The prefetch runs before exec can be set, so it is not checked for
                   // cancellation.
                   getNextString();
	}
	
    /**
     * Implement interface Iterator. Returns false if execution was canceled
     * or no further string is available.
     */
    public boolean hasNext() {

    		if (exec != null) {
    			boolean isCan = false;
    			try {
    				exec.checkCanceled();
    			} catch(Exception cee) {
    				isCan = true;
    			}
			if (isCan == true) {
				return false;
			}
		}
    		
    		if (nextString != null) {
    			return true;
    		}
    		return false;
    	}

    public String next() {
	// Returns null rather than throwing once exhausted.
	if (this.nextString == null) {
	    return null;
	}
  	String next = this.nextString;
    	   // The call must be wrapped because getNextString declares IOException; if one escapes,
    	   // the chunk already taken is dropped and null is returned.
    	   try {
    	    getNextString();
	   } catch(Exception ex) {
	    return null;
	    }
    	    
    	    if (exec != null) {
    	    	if (sizeBuffer > 0) {

		double perc = 0.0;
		totalLengthReadIn += next.length();
		if (this._bcs != null) {
		   // Example: sizeBuffer 2000, 500 skipped and 1250 bytes read give 750/1500 = 0.5.
		   perc = ((double) (this._bcs.bytesRead() - this.totalLengthReadInBeforeWaitToStart)) / ((double)(this.sizeBuffer - this.totalLengthReadInBeforeWaitToStart));
                } else {
                   perc = ((double) (this.totalLengthReadIn - this.totalLengthReadInBeforeWaitToStart)) / ((double)(this.sizeBuffer - this.totalLengthReadInBeforeWaitToStart));

	        }

		// Example: part 2 of 4 at 0.5 gives 0.5 + 0.125 = 0.625.
		perc = ((double)this._numDone / (double)this._numTotal) + (perc / ((double) this._numTotal));


		exec.setProgress(perc);
		}
		else {
		   if (this.setProgressByTotalLigand == true) {
		   double perc = 0.0;
		   if (this._bcs != null) {
		      // without a size buffer there is no byte total, so the chunk count is used
		      perc = (double) this.allCtsLength / (double)this.totalLigand;
	           } else {
		      perc = (double) this.allCtsLength / (double)this.totalLigand;
		   } 
		   perc = ((double)this._numDone / (double)this._numTotal) + (perc / ((double) this._numTotal));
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
    
    /**
     * Closes the reader, then the counting stream; an IOException from the first close skips the
     * second. Once the limit has nulled _br, only _bcs is closed here.
     */
    public void closeStreams() {
        try {
            if (_br != null) {
                _br.close();
            }
            
            if (_bcs != null) {
                _bcs.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
