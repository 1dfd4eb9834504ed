/*
 * Splits text read line by line from a BufferedReader at lines containing matchString, hands each
 * collected run of lines to MAEFileUtils.createAndAddBufferWithMatchStringIncludeAtEnd, and serves
 * the resulting strings as an Iterator. The constructor sets the start and limit flags from its
 * arguments and prefetches the first chunk. Each next() returns the held chunk, prefetches the
 * following one through getNextString, then reports progress to the optional ExecutionContext.
 * startLigand and totalLigand let a caller skip leading chunks and stop after a count. exec,
 * sizeBuffer and setProgressByTotalLigand are public fields set after construction, so the
 * constructor's prefetch runs without a cancellation check.
 */
package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.knime.core.node.ExecutionContext;

public class  MatchStringAtEndFileIterator implements Iterator<String> {
	String matchString;
	boolean importAllStructures;
	boolean importToEnd;
	/**
	 * When importAllStructures is false, this is the 1-based position of the first chunk handed
	 * out; earlier chunks are still read and built, then discarded.
	 */
	int startLigand;
	/**
	 * With waitToTotal set, reading stops once this many chunks have been handed out.
	 */
	int totalLigand;
	/**
	 * Counts every non-null chunk the helper built, including those skipped before startLigand,
	 * while allCtsLength counts only kept chunks.
	 */
	int numCT = 0;

    /**
     * _numDone and _numTotal place this reader inside a larger job: progress is mapped into the
     * slice from _numDone/_numTotal to (_numDone+1)/_numTotal.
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
	/**
	 * Holds the prefetched chunk; null means the iteration is over, and both hasNext and next
	 * decide from it.
	 */
	String nextString = null; 
	int allCtsLength = 0;
	
	/**
	 * A delimiter line stays here when a chunk is returned, so the next call reprocesses it with
	 * totalLength 0 and it becomes the first line of the following collection.
	 */
	String lastLine = null;
	boolean blankString = true;
	Vector<String> allLines = new Vector<String>();
	public ExecutionContext exec = null;
	public long sizeBuffer = -1;
	public long totalLengthReadIn = 0;
	/**
	 * Character length of chunks skipped before startLigand; progress subtracts it from both the
	 * amount read and sizeBuffer so skipped input does not count.
	 */
	public long totalLengthReadInBeforeWaitToStart = 0;
	public boolean setProgressByTotalLigand = false;
	
	   /**
	    * Reads until a delimiter line closes a non-empty collection whose chunk is kept, stores it
	    * in nextString and returns true. It returns false on cancellation, on a nulled reader, on
	    * an IOException, or at end of input with nothing left to hand out.
	    */
	   private boolean getNextString() {
           try {
	       if (exec != null) {
	   		boolean isCan = false;
	   		try {
	   			exec.checkCanceled();
	   		} catch(Exception cee) {
	   			// Any exception from checkCanceled counts as cancellation, and nextString is left
	   			// unchanged, which is why hasNext repeats the check.
	   			isCan = true;
	   		}
	   		if (isCan == true) {
	   			return false;
	   		}
	   	     	}
	   	     	// _br is set to null once the totalLigand limit is reached, so every later call
	   	     	// ends here.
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
	                blankString = true;
	                // The short-circuit skips readLine while a carried-over lastLine is pending;
	                // readLine strips the terminator, so only fresh lines get '\n' appended.
	                while (hasLastLine || ((lastLine = _br.readLine()) != null)) {
	                        if (hasLastLine == false) {
                                lastLine = lastLine + '\n';
	                            }
	                       else {
	                            hasLastLine = false;
	                       }
                        
                		// A "$$$$" line counts as content only when lines are already collected,
                		// so a lone "$$$$" line followed by whitespace lines at the end of input
                		// leaves blankString true, and no final chunk is built.
                		if (blankString == true) {
                	            if (lastLine.trim().equals("") == false) {
                                    if (lastLine.trim().equals("$$$$") == false) {
                                        blankString = false;
                                    }
                                    else {
                                        if (allLines.size() != 0) {
                                            blankString = false;
                                         }
                                     }
                                 }
                        }
	                if (matchString == null) {
	                	// without a delimiter every line is collected
	                } else if (lastLine.indexOf(matchString) >= 0) {
	                	
	                	// now at the delimiter

	                    String tmpNextString = null;

	                    // A delimiter seen with nothing collected, as with the carried-over
	                    // delimiter line, builds no chunk; the line is just added to the
	                    // collection below.
	                    if (totalLength > 0) {
	                            tmpNextString = MAEFileUtils.createAndAddBufferWithMatchStringIncludeAtEnd(matchString, totalLength,allLines);

	    
	    
	                        if (tmpNextString != null) {
	                            numCT++;
			                // With startLigand 3, chunks 1 and 2 take the else branch and are
			                // dropped, with their lengths added to the skipped total; chunk 3
			                // clears waitToStart and is kept.
			                if (waitToStart == true) {
								if (numCT >= startLigand) {
									waitToStart = false;
									started = true;
									
									if (importToEnd == true) {
										waitToTotal = false;
									} else {
										// No chunk has been kept yet, so allCtsLength is 0 and
										// this sets waitToTotal whenever totalLigand is positive.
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
	                    	
	    			if (waitToTotal == true) {
	    				// For totalLigand 2, the second kept chunk raises allCtsLength to 2 and
	    				// _br is nulled; that chunk is still returned, and the next call returns
	    				// false at the null-reader check.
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
	    		// Every line, including a delimiter line that produced nothing, joins the current
	    		// collection, and totalLength keeps its running character count for the helper.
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


           // Only blank content was seen since this call began, so nothing is built from the
           // leftover lines.
           if (blankString == true) {
               allLines.clear();
               totalLength = 0;
               nextString = null;
               return false;
              }

	    // at the end
	    	nextString = MAEFileUtils.createAndAddBufferWithMatchStringIncludeAtEnd(matchString, totalLength,allLines);
	    	// The final chunk passes the same start and limit tests, but reaching the limit here
	    	// drops it instead of nulling the reader. The next call finds the reader at its end
	    	// with blankString true and returns false.
	    	if (nextString != null) {
			numCT++;
			if (waitToStart == true) {
				if (numCT < startLigand) {
			nextString = null;
				}
			}
	    			if (waitToTotal == true) {
	    				if (totalLigand <= allCtsLength)
	    				{
	    			nextString = null;
	    				}
	    			}
				if (nextString != null) {
				    allCtsLength++;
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
    MatchStringAtEndFileIterator() { }


	/**
	 * 
	 * @param mS =matchString
	 * @param br
	 * @param iAS = importAllStructures
	 * @param iTE = importToEnd
	 * @param sL = startLigand
	 * @param tL = totalLigand
	 */
	public MatchStringAtEndFileIterator(String mS, BufferedReader br, boolean iAS, boolean iTE,int sL, int tL)  {
		// Without a ByteCountingStream, byte-based progress falls back to the character length of
		// the returned chunks.
		this(mS, null,  br,  iAS,  iTE, sL,  tL);
	}
	
    public MatchStringAtEndFileIterator(String mS, ByteCountingStream bcs, BufferedReader br, boolean iAS, boolean iTE,
                                        int sL, int tL) {
        // Defaults make this reader the whole job: part 0 of 1.
        this(mS, bcs, br, iAS, iTE, sL, tL, 0, 1);
    }

	public MatchStringAtEndFileIterator(String mS, ByteCountingStream bcs, BufferedReader br, boolean iAS, boolean iTE,
                                        int sL, int tL, int nD, int nT) {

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
		// With importAllStructures, everything is read. Otherwise, startLigand above 1 waits for
		// that chunk, and startLigand 1 without importToEnd applies the totalLigand limit from the
		// first chunk. importToEnd never lets the limit be set.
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
                   // Prefetch so that hasNext can answer from nextString alone.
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
	// Returns null instead of throwing when exhausted.
	if (this.nextString == null) {
	    return null;
	}
  	String next = this.nextString;
    	    // Prefetching before the progress update means the counts below already include the
    	    // chunk just read ahead.
    	    getNextString();
    	    
    	    if (exec != null) {
    	    	if (sizeBuffer > 0) {

		double perc = 0.0;
		totalLengthReadIn += next.length();
		if (this._bcs != null) {
		   // Example: sizeBuffer 1000, 200 skipped and 600 bytes read give (600-200)/(1000-200) =
		   // 0.5.
		   perc = ((double) (this._bcs.bytesRead() - this.totalLengthReadInBeforeWaitToStart)) / ((double)(this.sizeBuffer - this.totalLengthReadInBeforeWaitToStart));
                } else {
                   perc = ((double) (this.totalLengthReadIn - this.totalLengthReadInBeforeWaitToStart)) / ((double)(this.sizeBuffer - this.totalLengthReadInBeforeWaitToStart));

	        }

		// Example: _numDone 1, _numTotal 4 and perc 0.5 give 0.25 + 0.125 = 0.375.
		perc = ((double)this._numDone / (double)this._numTotal) + (perc / ((double) this._numTotal));


		exec.setProgress(perc);
		}
		else {
		   if (this.setProgressByTotalLigand == true) {
		   double perc = 0.0;
		   if (this._bcs != null) {
		      // the chunk count is used here too, as bytes cannot be compared with the number of ligands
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

}
