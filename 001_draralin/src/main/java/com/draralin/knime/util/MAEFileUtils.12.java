package com.draralin.knime.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Utility methods for managing external processes and their input streams: closing view streams,
 * waiting on job IDs, and pumping process output into views and the logger.
 */
public class MAEFileUtils {

	static Pattern p;
	
	/**
	 * Line separator used to split process output into lines
	 */
	public static String newline;
	
	/**
	 * Closes only the first numberOfClassViews, numberOfAddToViews and numberOfExecutables
	 * entries. Each paired array must be at least that long. A failed close is ignored, so the
	 * remaining streams still get closed.
	 */
	public void closeAllViewInputStreams(int numberOfClassViews, int numberOfAddToViews, int numberOfExecutables, InputStream[] viewFilesIS, InputStream[] viewFilesIS2, InputStream[] addToViewFilesIS, InputStream[] addToViewFilesIS2, InputStream[] execISout, InputStream[] execISerr){
		for(int i = 0; i < numberOfClassViews; i++){
			if(viewFilesIS[i] != null){try{viewFilesIS[i].close();}catch(Exception e){}} 
			if(viewFilesIS2[i] != null){try{viewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < numberOfAddToViews; i++){
			if(addToViewFilesIS[i] != null){try{addToViewFilesIS[i].close();}catch(Exception e){}}
			if(addToViewFilesIS2[i] != null){try{addToViewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < numberOfExecutables; i++){
			if(execISout[i] != null){try{execISout[i].close();}catch(Exception e){}}
			if(execISerr[i] != null){try{execISerr[i].close();}catch(Exception e){}}
		}
	}
	
	public static void waitForAllJobIds(Vector<String> allJobIdsToWaitFor, NodeLogger logger, ExecutionContext m_exec, File tmpDir){
		while(!allJobIdsToWaitFor.isEmpty()){
			Process p = null;
			try{
				// Ids are taken from the front of the vector until it is empty. Null or empty ids
				// are dropped. An IOException or InterruptedException is printed, and the loop
				// moves on to the next id.
				String jobID = allJobIdsToWaitFor.remove(0);
				if(jobID != null && jobID.length() > 0){
					String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, jobID);
					logger.info("cmdLine=" + cmdLine);
					
					p = MAEFileUtils.exec(cmdLine, null, tmpDir);
					// This uses logAndWaitForProcWithoutCancel, whereas waitForJobId uses
					// logAndWaitForProc.
					MAEFileUtils.logAndWaitForProcWithoutCancel(logger, p, m_exec);
				}
			}catch(IOException ioe){
				ioe.printStackTrace();
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}
	
	public static void waitForJobId(String jobID, NodeLogger logger, ExecutionContext m_exec, File tmpDir){
		Process p = null;
		try{
			// A null or empty jobID does nothing.
			if(jobID != null && jobID.length() > 0){
				String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, jobID);
				logger.info("cmdLine=" + cmdLine);
				
				p = MAEFileUtils.exec(cmdLine, null, tmpDir);
				logger.info("created jobID='" + jobID + "'");
				MAEFileUtils.logAndWaitForProc(logger, p, m_exec);
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}
	
	public static void waitForExecThreadAndUpdateViews(Process[] m_procArr, Thread execThread, boolean[] viewIsStream, int[] viewStream, InputStream[] viewFilesIS, InputStream[] viewFilesIS2, boolean[] viewTextIsHTML, int[] viewStreamFromExec, String[] beforeViewText, String[] afterViewText, Process[] procs, File[] addToViewFiles, InputStream[] addToViewFilesIS, InputStream[] addToViewFilesIS2, boolean[] addToViewIsStream, int[] addToViewStream, int[] addToViewStreamViewNumber, InputStream[] execISout, InputStream[] execISerr, boolean[] executableHasViewThatReadsFromStream, File[] viewFiles, int[] addToViewStreamFromExec, String[] viewText, NodeLogger logger, SchroNodeModel thisNodeModel, boolean[] m_stopThread, Thread[] m_thread, File tmpDir){
		
		boolean cont = true;
		byte[] b = null;
		
		// Polls once per pass until the work ends. exitValue() throws IllegalThreadStateException
		// while the process runs, which leaves cantGetExitValue true. With no process in
		// m_procArr[0], the loop instead ends once execThread is no longer alive.
		while(cont){
			boolean cantGetExitValue = true;
			try{
				if(m_procArr[0] != null){
					m_procArr[0].exitValue();
					cont = false;
					cantGetExitValue = false;
				}else if(execThread != null && !execThread.isAlive()){
					cont = false;
					cantGetExitValue = false;
				}
			}catch(IllegalThreadStateException ex){
			
			}
			
			// Streams are drained only while the work is still running. When the exit is seen,
			// this pass skips the reading below and goes straight to the cancel check.
			if(cantGetExitValue){				
				// Streams are opened lazily. A slot that is still null, for example because the
				// file does not exist yet or the process is missing, is retried on every pass.
				for(int i = 0; i < viewFilesIS.length; i++){
					if(viewFilesIS[i] == null){
						if(viewIsStream[i]){
							try{
								// viewStream codes: 0 reads stdout, 1 reads stderr, 2 reads both
								// into an HTML view, and 3 reads stdout followed by stderr. Any
								// other value leaves the slot null.
								if(viewStream[i] == 0){
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
								}else if(viewStream[i] == 1){
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
								}else if(viewStream[i] == 2){
									viewTextIsHTML[i] = true;
									viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
									viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
									beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
									afterViewText[i] = "</BODY></html>";
								}else if(viewStream[i] == 3){
									// SequenceInputStream yields stderr only after stdout reaches
									// end of stream, so this view shows all of stdout before any
									// stderr.
									viewFilesIS[i] = new BufferedInputStream(new java.io.SequenceInputStream(procs[viewStreamFromExec[i]].getInputStream(), procs[viewStreamFromExec[i]].getErrorStream()));
								}
							}catch(Exception e){
								
							}
						}else{
							try{
								viewFilesIS[i] = new FileInputStream(viewFiles[i]);
							}catch(IOException ioe){
								
							}
						}
					}
				}
				
				for(int i = 0; i < addToViewFilesIS.length; i++){
					if(addToViewFilesIS[i] == null){
						if(addToViewIsStream[i]){
							try{
								if(addToViewStream[i] == 0){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
								}else if(addToViewStream[i] == 1){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
								}else if(addToViewStream[i] == 2){
									addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
									addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
								}else if(addToViewStream[i] == 3){
									addToViewFilesIS[i] = new BufferedInputStream(new java.io.SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(), procs[addToViewStreamFromExec[i]].getErrorStream()));
								}
							}catch(Exception e){
							
							}
						}else{
							try{
								addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
							}catch(IOException ioe){
								
							}
						}
					}
				}
				
				// Executables whose output no view reads are drained here into the logger under
				// STDOUT/STDERR.
				for(int i = 0; i < executableHasViewThatReadsFromStream.length; i++){
					if(!executableHasViewThatReadsFromStream[i]){ //Since this one has no view that reads from the stream, we will grab the stream ourselves
						if(execISout[i] == null){try{execISout[i] = new BufferedInputStream(procs[i].getInputStream());}catch(Exception e){}}
						if(execISerr[i] == null){try{execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());}catch(Exception e){}}
					}
				}
				
				String str;
				boolean shouldNotify = false;
				
				for(int i = 0; i < viewFilesIS.length; i++){
					if(viewFilesIS[i] != null){
						if(viewStream[i] == 2){
							try{
								// The buffer is sized by available(), so this read takes only what
								// is already pending. With nothing pending it reads zero bytes and
								// sets no notify.
								b = new byte[viewFilesIS[i].available()];
								viewFilesIS[i].read(b);
								// In mode 2, stdout is escaped and shown in blue, and stderr is
								// escaped and shown in red.
								viewText[i] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								// A null slot is reopened by the opening loop on the next pass.
								viewFilesIS[i] = null;
							}
							try{
								b = new byte[viewFilesIS2[i].available()];
								viewFilesIS2[i].read(b);
								viewText[i] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
								
								// Every character of newline acts as a delimiter, so empty lines
								// are never logged.
								StringTokenizer st = new StringTokenizer((new String(b)), newline);
								while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								viewFilesIS2[i] = null;
							}
						}else{
							try{
								b = new byte[viewFilesIS[i].available()];
								viewFilesIS[i].read(b);
								viewText[i] += new String(b);
								if(viewStream[i] == 1){ //Write stderr out to the log as well
									StringTokenizer st = new StringTokenizer((new String(b)), newline);
									while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								}
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								viewFilesIS[i] = null;
							}
						}
					}
				}
				
				for(int i = 0; i < addToViewFilesIS.length; i++){
					if(addToViewFilesIS[i] != null){
						if(addToViewStream[i] == 2){
							try{
								b = new byte[addToViewFilesIS[i].available()];
								addToViewFilesIS[i].read(b);
								// addToViewStreamViewNumber maps each added stream to the index of
								// the view whose text it extends.
								viewText[addToViewStreamViewNumber[i]] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(Exception ioe){
								addToViewFilesIS[i] = null;
							}
							try{
								b = new byte[addToViewFilesIS2[i].available()];
								addToViewFilesIS2[i].read(b);
								viewText[addToViewStreamViewNumber[i]] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
								
								StringTokenizer st = new StringTokenizer((new String(b)), newline);
								while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								
								if(b.length > 0){ shouldNotify = true; }
							}catch(Exception ioe){
								addToViewFilesIS2[i] = null;
							}
						}else{
							try{
								b = new byte[addToViewFilesIS[i].available()];
								addToViewFilesIS[i].read(b);
								// Text is HTML-escaped only when the target view was put in HTML
								// mode, which is view mode 2.
								if(viewTextIsHTML[addToViewStreamViewNumber[i]]){
									str = new String(b);
									str = MAEFileUtils.prepareStringForHTML(str);
									viewText[addToViewStreamViewNumber[i]] += str;
								}else{
									viewText[addToViewStreamViewNumber[i]] += new String(b);
								}
								if(addToViewStream[i] == 1){ //Write stderr out to the log as well
									StringTokenizer st = new StringTokenizer((new String(b)), newline);
									while(st.hasMoreElements()) logger.info("STDERR: " + st.nextToken());
								}
								if(b.length > 0){ shouldNotify = true; }
							}catch(IOException ioe){
								addToViewFilesIS[i] = null;
							}
						}
					}
				}
				
				for(int i = 0; i < execISout.length; i++){
					if(execISout[i] != null){
						try{
							b = new byte[execISout[i].available()];
							execISout[i].read(b);
							StringTokenizer st = new StringTokenizer((new String(b)), newline);
							while(st.hasMoreElements()){
								str = st.nextToken();
								if(str != null && str.length() > 0) logger.info("STDOUT: " + str);
							}
						}catch(IOException ioe){}
					}
					if(execISerr[i] != null){
						try{
							b = new byte[execISerr[i].available()];
							execISerr[i].read(b);
							StringTokenizer st = new StringTokenizer((new String(b)), newline);
							while(st.hasMoreElements()){
								str = st.nextToken();
								if(str != null && str.length() > 0) logger.info("STDERR: " + str);
							}
						}catch(IOException ioe){}
					}
				}
				
				// Views are notified at most once per pass, and only if some stream delivered
				// bytes.
				if(shouldNotify) thisNodeModel.notifyViewsFromOutside();
				try{
					// A one-second pause between polls.
					m_thread[0].sleep(1000); //after all views are updated, we sleep and check again. this is just to prevent this while loop from spinning out of control and using the cpu into oblivion.
					if(m_stopThread[0]){
						cont = false;
						m_stopThread[0] = true;
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			boolean isCan = false;
			try{
				// The cancel check runs on every pass, including the pass that sees the exit.
				if(thisNodeModel.getExecutionContext() != null) thisNodeModel.getExecutionContext().checkCanceled(); //was the execution canceled
				if(thisNodeModel.isCanceled()) isCan = true; //did the user press the cancel button
			}catch(CanceledExecutionException cee){
				isCan = true;
			}
			if(isCan){
				cont = false;
				// On cancel, view text is wiped, the job is killed, every local process is
				// destroyed, and the model is marked canceled.
				for(int i = 0; i < viewText.length; i++){
					viewText[i] = "";
				}
				MAEFileUtils.killCurrentJobId(logger, thisNodeModel.getExecutionContext(), thisNodeModel.currentJobId, thisNodeModel.allJobIdsToWaitFor, tmpDir);
				for(int procNum = 0; procNum < procs.length; procNum++){
					if(procs[procNum] != null){
						procs[procNum].destroy();
					}
				}
				
				thisNodeModel.setIsRunning(false);
				thisNodeModel.setStatus("Canceled");
				thisNodeModel.setIsCanceled(true);
				thisNodeModel.notifyViewsFromOutside();
			}
		}
		
		m_thread = null;
		thisNodeModel.setExecutionContext(null);
		
		// Clears the shared slot, so later polling cannot pick up this finished process.
		m_procArr[0] = null;
	}
	


	/**
	 * Closes all input streams to the different external program views
	 * @param viewFilesIS The main streams of the views
	 * @param viewFilesIS2 The secondary streams whose associated views are in html mode and only reads in the stderr
	 * @param addToViewFilesIS The main streams that are added to views
	 * @param addToViewFilesIS2 The secondary streams that are added to views in html mode and only read in the stderr
	 * @param execISout The input streams that are attached to an external executable's output stream
	 * @param execISerr The input streams that are attached to an external executable's error stream
	 */
	public static void closeAllViewInputStreams(InputStream[] viewFilesIS, InputStream[] viewFilesIS2, InputStream addToViewFilesIS[], InputStream addToViewFilesIS2[], InputStream[] execISout, InputStream[] execISerr){
		// The loop bounds come from the first array of each pair, so viewFilesIS2,
		// addToViewFilesIS2 and execISerr must be at least as long as their partners.
		for(int i = 0; i < viewFilesIS.length; i++){
			if(viewFilesIS[i] != null){try{viewFilesIS[i].close();}catch(Exception e){}} 
			if(viewFilesIS2[i] != null){try{viewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < addToViewFilesIS.length; i++){
			if(addToViewFilesIS[i] != null){try{addToViewFilesIS[i].close();}catch(Exception e){}}
			if(addToViewFilesIS2[i] != null){try{addToViewFilesIS2[i].close();}catch(Exception e){}}
		}
		for(int i = 0; i < execISout.length; i++){
			if(execISout[i] != null){try{execISout[i].close();}catch(Exception e){}}
			if(execISerr[i] != null){try{execISerr[i].close();}catch(Exception e){}}
		}
	}

}
