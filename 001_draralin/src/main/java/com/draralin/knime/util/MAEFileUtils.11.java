package com.draralin.knime.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Static helpers for running external processes: they log the processes' stdout and stderr to a
 * NodeLogger, wait for them to exit, pick a job ID out of stdout, and move process or file output
 * into view text.
 */
public class MAEFileUtils {


  public static boolean isWindows;
  public static String newline;
  /**
   * Written by the polling thread of logAndWaitForProc and reset to -1 at the start of each call.
   * The field is shared by every call, since it is static.
   */
  static int exitVal;
  /**
   * Logs the process's stdout as info and its stderr as warnings while it runs, and returns once
   * it has exited. Before each call returns there is a fixed two-second delay, even if the process
   * has already ended.
   */
  public static void logAndWaitForProc(final NodeLogger logger, final Process proc, final ExecutionContext exec,
      final boolean withoutCancel) throws InterruptedException
  {
    // Check if there is some output or error, report before exit

    final NodeLogger flogger = logger;
    final Process fproc = proc;
    final NonBlockingBufferedReader procIS = new NonBlockingBufferedReader(new InputStreamReader(proc.getInputStream()));
    final NonBlockingBufferedReader procES = new NonBlockingBufferedReader(new InputStreamReader(proc.getErrorStream()));
    final ExecutionContext fexec = exec;
    final boolean fwithoutCancel = withoutCancel;

    // Stays -1 until the polling thread sees the process exit.
    exitVal=-1;
    final Thread thread = new Thread() {
      @Override
      public void run() {
        boolean cont = true;
        while(cont) {
          try {
            // Polls every 10 ms. exitValue() throws IllegalThreadStateException while the process
            // runs, so the loop keeps going until it stops throwing.
            sleep(10);
            exitVal = fproc.exitValue();
            cont = false;
          } catch(IllegalThreadStateException | InterruptedException e1) {
          }
          try {
            // At most one line per stream is taken each round. A null result means no complete
            // line was available.
            String line = procIS.readLineDoNotBlock();
            if(line != null) {
              flogger.info("STDOUT: " + line);
            }
          } catch(IOException e1) {
          }
          try {
            String line = procES.readLineDoNotBlock();
            if(line != null) {
              flogger.warn("STDERR: " + line);
            }
          } catch(IOException e1) {
          }

          // check if the execution was canceled
          if(!fwithoutCancel) {
            // Cancelling ends only this polling loop. The process keeps running, and the calling
            // thread still blocks in waitFor().
            boolean isCan = false;
            try {
              if(fexec != null) {
                fexec.checkCanceled();
              }
            } catch(CanceledExecutionException cee) {
              isCan = true;
            }
            if(isCan) {
              // user canceled (pressed cancel)
              cont = false;
            }
          } // if (!fwithoutCancel) {
        }
      }
    };

    thread.start();

    Thread.currentThread();
    Thread.sleep(2000);
    proc.waitFor();

    // show the output and error that is still left to read
    try {
      // Drains what the poller left behind. ready() guards each readLine() so that it cannot
      // block.
      while(procIS != null && procIS.ready()) {
        logger.info("STDOUT: " + procIS.readLine());
      }
    } catch(final IOException ex2) {
    }
    try {
      while(procES != null && procES.ready()) {
        logger.warn("STDERR: " + procES.readLine());
      }
    } catch(final IOException ex2) {
    }

    try {
      procIS.close();
      procES.close();
    } catch(Exception e) {
    }

  }


  /**
   * Waits until procs[proc] exits with code 0. On a nonzero exit, the polling thread logs the
   * buffered output and clears the slot. It then calls execThread.run() on its own thread, which
   * blocks that thread until run() returns. The main thread waits for the slot to hold a process
   * again, then waits on that process.
   */
  public static void logAndWaitForProcIfNonZeroReRunThread(final NodeLogger logger, final Process[] procs, final int proc,
      final ExecutionContext exec, final boolean withoutCancel, final Thread execThread) throws InterruptedException
  {
    // Check if there is some output or error, report before exit

    final NodeLogger flogger = logger;
    final Process[] fprocs = procs;
    final int fproc = proc;
    final NonBlockingBufferedReader[] procBuffers = new NonBlockingBufferedReader[2];
    procBuffers[0] = new NonBlockingBufferedReader(new InputStreamReader(procs[proc].getInputStream()));
    procBuffers[1] = new NonBlockingBufferedReader(new InputStreamReader(procs[proc].getErrorStream()));
    final ExecutionContext fexec = exec;
    final Thread fexecThread = execThread;
    final boolean fwithoutCancel = withoutCancel;

    // This is a one-element array so that the anonymous thread can write to it.
    final int[] exVal = { -1 };

    final Thread thread = new Thread() {
      @Override
      public void run() {
        boolean cont = true;
        while(cont) {
          // A null slot means a re-run is in progress. On Windows this loop only sleeps and never
          // reads or logs.
          if(fprocs[fproc] == null || isWindows) {
            try {
              Thread.currentThread();
              Thread.sleep(10);
            } catch(InterruptedException e1) {
            }
            continue;
          }
          // After a re-run the readers were nulled, so they are rebuilt here on the streams of the
          // new process.
          if(procBuffers[0] == null)
            procBuffers[0] = new NonBlockingBufferedReader(new InputStreamReader(fprocs[fproc].getInputStream()));
          if(procBuffers[1] == null)
            procBuffers[1] = new NonBlockingBufferedReader(new InputStreamReader(fprocs[fproc].getErrorStream()));
          try {
            exVal[0] = fprocs[fproc].exitValue();
            if(exVal[0] != 0) {
              flogger.debug("return value exVal[0]=" + exVal[0] + " need to re-run thread");
              try {
                while(procBuffers[0] != null && procBuffers[0].ready()) {
                  flogger.info("STDOUT: " + procBuffers[0].readLine());
                }
              } catch(IOException e1) {
              }
              try {
                while(procBuffers[1] != null && procBuffers[1].ready()) {
                  flogger.warn("STDERR: " + procBuffers[1].readLine());
                }
              } catch(IOException e1) {
              }

              procBuffers[0] = null;
              procBuffers[1] = null;
              fprocs[fproc] = null;
              // This is run(), not start(): the re-run happens on this polling thread.
              fexecThread.run();

              // Loops back to pick up the process that run() put in the slot.
              continue;
            }

            cont = false;
          } catch(IllegalThreadStateException e1) {

          }
          try {
            String line = procBuffers[0].readLineDoNotBlock();
            if(line != null) {
              flogger.info("STDOUT: " + line);
            }
          } catch(IOException e1) {
          }
          try {
            String line = procBuffers[1].readLineDoNotBlock();
            if(line != null) {
              flogger.warn("STDERR: " + line);
            }
          } catch(IOException e1) {
          }

          // check if the execution was canceled
          if(!fwithoutCancel) {
            boolean isCan = false;
            try {
              if(fexec != null) {
                fexec.checkCanceled();
              }
            } catch(CanceledExecutionException cee) {
              isCan = true;
            }
            if(isCan) {
              // user canceled (pressed cancel)
              cont = false;
            }
          } // if (!fwithoutCancel) {
        }
      }
    };

    thread.start();

    Process prc = procs[proc];
    prc.waitFor();
    int prcExitValue = prc.exitValue();
    while(prcExitValue != 0) {
      // The slot is null while the polling thread is re-running, so this waits in 10 ms steps for
      // a replacement.
      while(procs[proc] == null) {
        Thread.currentThread();
        Thread.sleep(10);
      }

      prc = procs[proc];
      prc.waitFor();
      prcExitValue = prc.exitValue();
    }
    // show the output and error that is still left to read
    try {
      // The readers may be null here if the polling thread cleared them.
      while(procBuffers[0] != null && procBuffers[0].ready()) {
        logger.info("STDOUT: " + procBuffers[0].readLine());
      }
    } catch(final IOException ex2) {
    }
    try {
      while(procBuffers[1] != null && procBuffers[1].ready()) {
        logger.warn("STDERR: " + procBuffers[1].readLine());
      }
    } catch(final IOException ex2) {
    }

    try {
      procBuffers[0].close();
      procBuffers[1].close();
    } catch(Exception e) {
    }

  }

  /**
   * Returns the token that follows a case-insensitive "JobId:" on stdout, and stops reading at
   * that point. Returns null if the process ends and stdout yields nothing more without such a
   * token. Stderr lines are logged as warnings without a prefix.
   */
  public static String logAndGetJobIDFromStdOutFromProc(final NodeLogger logger, final Process proc, final ExecutionContext exec)
      throws InterruptedException, IOException
  {
    final NonBlockingBufferedReader br_proc = new NonBlockingBufferedReader(new InputStreamReader(proc.getInputStream()));
    final NonBlockingBufferedReader errorStream = new NonBlockingBufferedReader(new InputStreamReader(proc.getErrorStream()));

    String errorLine = "";
    String currentJobId = null;
    boolean cont = true;
    boolean procFinished = false;
    while(cont) {
      errorLine = errorStream.readLineDoNotBlock();
      if(errorLine != null) {
        logger.warn(errorLine);
      }

      String currentJobIdLine = null;
      // The precedence is (!isWindows && ready()) || isWindows. On Windows the read is tried
      // without checking ready() first.
      if(!isWindows && br_proc.ready() || isWindows) {
        currentJobIdLine = br_proc.readLineDoNotBlock();
      }
      // The loop ends only after a null read in a round after the exit was seen. That extra round
      // catches lines written just before the exit.
      if(procFinished == true && currentJobIdLine == null) {// check that after proc is finished there is nothing more to read
        cont = false;
      }
      if(currentJobIdLine == null) {
        Thread.currentThread();
        Thread.sleep(100);
        try {
          // Works as a probe: it throws while the process is still running.
          proc.exitValue();// Make sure proc is finished
          procFinished = true;
        } catch(final Exception e) {
        }

      } else {
        boolean hasJobID = false;
        final StringTokenizer currentJobIdST = new StringTokenizer(currentJobIdLine);
        while(currentJobIdST.hasMoreTokens() && !hasJobID) {
          final String temp = currentJobIdST.nextToken();
          if(temp.equalsIgnoreCase("JobId:")) {
            currentJobId = currentJobIdST.nextToken();
            logger.info("Created job: currentJobId='" + currentJobId + "'");
            cont = false;
            hasJobID = true;
          }
        } // while (currentJobIdST.hasMoreTokens() && !hasJobID) {
        // Non-empty lines without a job ID are logged as ordinary stdout.
        if(!hasJobID && currentJobIdLine != null && currentJobIdLine.length() > 0) {
          logger.info("STDOUT: " + currentJobIdLine);
        }

      } // if (currentJobIdLine == null) {
    } // while (cont) {

    br_proc.close();
    errorStream.close();

    return currentJobId;
  }


  /**
   * Returns "<script command> <jobID>" for waitforjobid.py, after loading the script.
   */
  public static String getWaitForJobIDCmdLine(final NodeLogger logger, final String jobID) {
    final String waitforjobidScript = "waitforjobid.py";
    loadFileToScriptTempIfNotExists(waitforjobidScript, logger);
    return String.format("%s %s", prepareScriptCmd(waitforjobidScript), jobID);

  }

  @Deprecated
  public static void killCurrentJobId(NodeLogger logger, ExecutionContext exec, String currentJobId, final Vector<String> allJobIdsToWaitFor, final File tmpDir)
  {
    // kill currentJobId

    SJob.kill(currentJobId);
    SJob.kill(allJobIdsToWaitFor);

  }



  /** Reads the available output of process procNum into its views and add-to views, logs the
   * executables' stdout and stderr and closes the read streams. Returns whether any view text changed. */
  public static boolean clearProc(InputStream[] viewFilesIS,
      InputStream[] viewFilesIS2,
      int[] viewStreamFromExec,
      int[] addToViewStreamFromExec,
      int[] viewStream,
      String[] viewText,
      int[] addToViewStream,
      int[] addToViewStreamViewNumber,
      InputStream[] addToViewFilesIS,
      InputStream[] addToViewFilesIS2,
      boolean[] viewTextIsHTML,
      InputStream[] execISout,
      InputStream[] execISerr,
      NodeLogger logger,
      int procNum)
  {

    final int numberOfExecutables = execISout.length;
    final int numberOfViews = viewStreamFromExec.length;
    final int numberOfAddToViews = addToViewStreamFromExec.length;

    boolean shouldNotify = false;

    // Only entries fed by process procNum and still holding an open stream are read.
    for(int i = 0 ; i < numberOfViews ; i++) {
      if(viewFilesIS[i] == null || viewStreamFromExec[i] != procNum) {
        continue;
      }
      InputStream vFIS = viewFilesIS[i];
      InputStream vFIS2 = viewFilesIS2[i];

      // The slots are cleared before reading, so each stream is consumed once. reloadProc reopens
      // only slots that are null.
      viewFilesIS[i] = null;
      viewFilesIS2[i] = null;

      // Stream modes: 0 is stdout, 1 is stderr, 2 is stdout and stderr as HTML (stdout in blue,
      // stderr in red), and 3 is stdout followed by stderr in one stream.
      if(viewStream[i] == 2) { // both stderr and stdout
        try {
          // Only the bytes that available() reports right now are taken. Anything arriving later
          // is lost when the stream is closed below. Bytes are decoded with the platform default
          // charset.
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          viewText[i] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }
        try {
          final byte[] b = new byte[vFIS2.available()];
          vFIS2.read(b);
          viewText[i] += "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
          // write stderr to log as warnings
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }
      } else { // stderr or stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          // Single-stream view text is appended unescaped. Only add-to views escape it, and only
          // when the target view is HTML.
          viewText[i] += new String(b);
          // Only mode 1 is logged. Modes 0 and 3 go to the view only.
          if(viewStream[i] == 1) {
            // write stderr to log as warnings
            final StringTokenizer st = new StringTokenizer(new String(b), newline);
            while(st.hasMoreElements()) {
              final String logStr = st.nextToken();
              if(logStr != null && logStr.length() > 0) {
                logger.warn("STDERR: " + logStr);
              }
            }
          } // if (viewStream[i] == 1) {

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }

      } // if(viewStream[i] == 2) {

      try {
        vFIS.close();
      } catch(final Exception e) {
      }
      try {
        // vFIS2 is null except in mode 2. The NullPointerException that close() then raises is
        // swallowed.
        vFIS2.close();
      } catch(final Exception e) {
      }

    } // for (int i=0; i < numberOfViews; i++) {


    // add to views added too
    for(int i = 0 ; i < numberOfAddToViews ; i++) {
      if(addToViewFilesIS[i] == null || addToViewStreamFromExec[i] != procNum) {
        continue;
      }
      final InputStream vFIS = addToViewFilesIS[i];
      final InputStream vFIS2 = addToViewFilesIS2[i];

      addToViewFilesIS[i] = null;
      addToViewFilesIS2[i] = null;

      if(addToViewStream[i] == 2) { // both stderr and stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          // addToViewStreamViewNumber[i] is the index of the view whose text this add-to entry
          // extends.
          viewText[addToViewStreamViewNumber[i]] += "<font color=blue>" + prepareStringForHTML(new String(b)) + "</font>";
          shouldNotify = true;
        } catch(final Exception e) {
        }
        try {
          final byte[] b = new byte[vFIS2.available()];
          vFIS2.read(b);
          viewText[addToViewStreamViewNumber[i]] +=
              "<font color=red>" + prepareStringForHTML(new String(b)) + "</font>";
          // write stderr to log as warnings
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }

          shouldNotify = true;
        } catch(final Exception e) {
        }
      } else { // stderr or stdout
        try {
          final byte[] b = new byte[vFIS.available()];
          vFIS.read(b);
          if(viewTextIsHTML[addToViewStreamViewNumber[i]])
          {
            String str = new String(b);
            str = prepareStringForHTML(str);
            viewText[addToViewStreamViewNumber[i]] += str;
          } else {
            viewText[addToViewStreamViewNumber[i]] += new String(b);
          }

          if(addToViewStream[i] == 1) {
            // write stderr to log as warnings
            final StringTokenizer st = new StringTokenizer(new String(b), newline);
            while(st.hasMoreElements()) {
              final String logStr = st.nextToken();
              if(logStr != null && logStr.length() > 0) {
                logger.warn("STDERR: " + logStr);
              }
            }
          } // if (addToViewStream[i] == 1) {

          shouldNotify = true;
        } catch(final IOException ex2) {
          ex2.printStackTrace();
        }

      } // if(addToViewStream[i] == 2) {

      try {
        vFIS.close();
      } catch(final Exception e) {
      }
      try {
        vFIS2.close();
      } catch(final Exception e) {
      }

    } // for (int i=0; i < numberOfAddToViews; i++) {

    // write stdout and stderr to log
    for(int i = 0 ; i < numberOfExecutables ; i++) {
      // Logs each executable's available stdout line by line, then closes the stream.
      if(execISout[i] != null) {
        try {
          final byte[] b = new byte[execISout[i].available()];
          execISout[i].read(b);
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.info("STDOUT: " + logStr);
            }
          }
        } catch(final IOException ex2) {
        }
        try {
          execISout[i].close();
        } catch(final Exception e) {
        }

      }

      if(execISerr[i] != null) {
        try {
          final byte[] b = new byte[execISerr[i].available()];
          execISerr[i].read(b);
          final StringTokenizer st = new StringTokenizer(new String(b), newline);
          while(st.hasMoreElements()) {
            final String logStr = st.nextToken();
            if(logStr != null && logStr.length() > 0) {
              logger.warn("STDERR: " + logStr);
            }
          }
        } catch(final IOException ex2) {
        }
        try {
          execISerr[i].close();
        } catch(final Exception e) {
        }

      } // if(execISerr[i] != null) {

    } // for (int i=0; i < numberOfExecutables; i++) {

    // True whenever a matching view stream was read without an exception, even if it supplied zero
    // bytes.
    return shouldNotify;

  }

  /**
   * Opens streams for the views, add-to views and executables of process procNum whose slots are
   * null. Stream views read from the process, and the others from their files. Slots that are
   * already open are left alone.
   */
  public static void reloadProc(InputStream[] viewFilesIS,
      InputStream[] viewFilesIS2,
      int[] viewStreamFromExec,
      int[] addToViewStreamFromExec,
      int[] viewStream,
      int[] addToViewStream,
      InputStream[] addToViewFilesIS,
      InputStream[] addToViewFilesIS2,
      boolean[] viewTextIsHTML,
      boolean[] viewIsStream,
      boolean[] addToViewIsStream,
      String[] beforeViewText,
      String[] afterViewText,
      File[] viewFiles,
      File[] addToViewFiles,
      boolean[] executableHasViewThatReadsFromStream,
      InputStream[] execISout,
      InputStream[] execISerr,
      Process[] procs,
      int procNum)
  {
    final int numberOfExecutables = execISout.length;
    final int numberOfViews = viewStreamFromExec.length;
    final int numberOfAddToViews = addToViewStreamFromExec.length;

    // set streams for views that are not set yet
    for(int i = 0 ; i < numberOfViews ; i++) {
      if(viewFilesIS[i] != null || viewStreamFromExec[i] != procNum) {
        continue;
      }

      if(viewIsStream[i]) {
        try {
          if(viewStream[i] == 0) // stdout
          {
            // procs is indexed by viewStreamFromExec[i], which equals procNum here.
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
          } else if(viewStream[i] == 1) // stderr
          {
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
          } else if(viewStream[i] == 2) // both, shown as HTML
          {
            // Mode 2 renders as HTML, so the view gets a monospace HTML wrapper.
            viewTextIsHTML[i] = true;
            viewFilesIS[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getInputStream());
            viewFilesIS2[i] = new BufferedInputStream(procs[viewStreamFromExec[i]].getErrorStream());
            beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
            afterViewText[i] = "</BODY></html>";
          } else if(viewStream[i] == 3) // both, stdout followed by stderr
          {
            // SequenceInputStream yields stderr only after stdout reaches end of stream, so stderr
            // is not seen until the process closes stdout.
            viewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[viewStreamFromExec[i]].getInputStream(),
                procs[viewStreamFromExec[i]].getErrorStream()));
          }

        } catch(final Exception e) {
        }
      } else // is a file
      {
        try {
          // If the file is missing, the slot stays null and the open is tried again on the next
          // call.
          viewFilesIS[i] = new FileInputStream(viewFiles[i]);
        } catch(final IOException ex2) {
        }
      } // if (viewIsStream[i]) {
    } // for (int i=0; i < numberOfViews; i++) {

    // set streams for addToViews if they are not set yet
    for(int i = 0 ; i < numberOfAddToViews ; i++) {
      if(addToViewFilesIS[i] != null || addToViewStreamFromExec[i] != procNum) {
        continue;
      }

      if(addToViewIsStream[i]) {

        try {
          if(addToViewStream[i] == 0) // stdout
          {
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
          } else if(addToViewStream[i] == 1) // stderr
          {
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
          } else if(addToViewStream[i] == 2) // both, shown as HTML
          {
            viewTextIsHTML[i] = true;
            addToViewFilesIS[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getInputStream());
            addToViewFilesIS2[i] = new BufferedInputStream(procs[addToViewStreamFromExec[i]].getErrorStream());
            beforeViewText[i] = "<html><BODY STYLE=\"font-family: courier\">";
            afterViewText[i] = "</BODY></html>";
          } else if(addToViewStream[i] == 3) // both, stdout followed by stderr
          {
            addToViewFilesIS[i] = new BufferedInputStream(new SequenceInputStream(procs[addToViewStreamFromExec[i]].getInputStream(),
                procs[addToViewStreamFromExec[i]].getErrorStream()));
          }

        } catch(final Exception e) {
        }
      } else // is a file
      {
        try {
          addToViewFilesIS[i] = new FileInputStream(addToViewFiles[i]);
        } catch(final IOException ex2) {
        }
      } // if (addToViewIsStream[i]) {
    } // for (int i=0; i < numberOfAddToViews; i++) {

    // set streams for executables that don't read from stream that are not set yet
    for(int i = 0 ; i < numberOfExecutables ; i++) {
      // Executables flagged as having a stream-reading view get no log streams here, leaving their
      // process streams to the views.
      if(executableHasViewThatReadsFromStream[i]) {
        continue;
      }
      if(execISout[i] == null) {
        try {
          execISout[i] = new BufferedInputStream(procs[i].getInputStream());
        } catch(final Exception e) {
        }
      }
      if(execISerr[i] == null) {
        try {
          execISerr[i] = new BufferedInputStream(procs[i].getErrorStream());
        } catch(final Exception e) {
        }
      }
    } // for (int i=0; i < numberOfExecutables; i++) {

  }

}
