package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.knime.core.node.NodeLogger;

/**
 * Utility class to manage python service and setup necessary context for
 * python related command execution.
 * 
 *
 */

public class PythonService {


    public static NodeLogger logger = NodeLogger.getLogger(PythonService.class);

    /* Host on which the python server is running */
    private static final String localHost = "localhost";
    /**
     * Volatile because port and process are read by the request, heartbeat and status threads
     * while startService writes them.
     */
    private static volatile int port = 0;
    private static volatile Process serverProcess = null;
    private static boolean isInitialized = false;

    private static Thread serviceWaitThread = null;
    private static Thread heartBeatThread = null;

    private static BufferedInputStream serviceOutBuffer;
    private static BufferedInputStream serviceErrBuffer;

    /* Location where the scripts lives */
    public static File location = null;
    public static String MMLIBS_LICENSE_ERROR = "";

    /* Python service related parameters */
    public static final String SERVICE_SCRIPT = "service.py";

    //Heart beat interval in seconds between the heartbeat messages. Set to 120
    @SuppressWarnings("unused")
    private static final int HEARTBEAT_INTERVAL = 120;

    /* Timeout in seconds: will attempt for 60*2 = 120 */
    private static final int READ_STATUSFILE_ATTEMPTS = 60;
    private static final int READ_STATUSFILE_INTERVAL = 2;
    private static final String MMLIBS_FEATURE = "mmlibs";

    private static void init() {
        if (isInitialized) {
            return;
        }
        logger.info("Initializing python service.");
        serverProcess = null;
        // Without a Draralin installation init leaves the flag false, so a later start tries
        // again.
        if (!SchrodFileUtils.checkDraralin()) {
            isInitialized = false;
            return;
        }

        // load python scripts to scripts dir
        MAEFileUtils.loadFileToScriptTempIfNotExists(SERVICE_SCRIPT, logger);
        // set location of python scripts, and make it as the script copies would
        location = new File(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS"));
        location.mkdirs();
        logger.debug("Python service location:'" + location + "'");

        /* Copy over render2D.py to be used for 2D GOE renderings */
        MAEFileUtils.loadFileToScriptTempIfNotExists("render2d.py", logger);

        // Set last so that an early return above leaves the service uninitialized.
        isInitialized = true;
    }

    public static boolean initialized() {
        if (!isInitialized) {
            logger.warn("PythonService is not initilized");
        }
        return isInitialized;
    }

    private static void _start() {
        try {
            // In batch mode the caller blocks until the port is read, up to 120 seconds; otherwise
            // this returns at once and the service comes up in the background.
            if (GlobalUtils.isBatchMode()) {
                logger.debug("Starting python service in main thread");
                startService();
            } else {
                logger.debug("Starting python service in separate thread");
                startServiceThread();
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } catch (InterruptedException itex) {
            itex.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Initialize the python service.
     */
    //Starts the service in the main thread in batch mode, otherwise in a separate thread.
    //No matter how, will always setup the variables.
    public static void start() throws IOException, InterruptedException {
        init();
        _start();
    }

    /**
     * Start python service in a thread
     */
    private static void startServiceThread() {
        new Thread(() -> {
            try {
                startService();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        }).start();
        
    }

    private static void startServiceStdouterrThread() {
        // Only one output thread is kept alive across restarts.
        if (serviceWaitThread != null && serviceWaitThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        serviceWaitThread = new Thread(() -> {
            //Non-blocking loop that periodically logs the process output
            try {
                while(true) {
                    // Output is drained every 2 seconds; this loop ends only on interrupt.
                    Thread.sleep(2000);
                    MAEFileUtils.logAvailableDataFromStream(serviceOutBuffer, "STDOUT: ", logger, NodeLogger.LEVEL.INFO);
                    MAEFileUtils.logAvailableDataFromStream(serviceErrBuffer, "STDERR: ", logger, NodeLogger.LEVEL.WARN);
                }
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        });
        logger.info("Starting service wait thread...");
        serviceWaitThread.start();
    }

    /**
     * Spawn a thread to send heartbeat commands periodically.
     */
    private static void startHeartbeatThread() {
        // Only one heartbeat thread is kept alive across restarts.
        if (heartBeatThread != null && heartBeatThread.getState() != Thread.State.TERMINATED) {
            return;
        }

        heartBeatThread = new Thread(() -> {
            while (true) {
                // sendRequest restarts the service when it is down, so each heartbeat also brings
                // a dead service back.
                sendRequest("HEARTBEAT");
                try {
                    // stop() interrupts this thread to end the heartbeats; startService starts a
                    // new one.
                    Thread.sleep(HEARTBEAT_INTERVAL * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        logger.info("Starting heartbeat thread...");
        heartBeatThread.start();
    }

    /**
     * @return The list of env variables to set while spawning the python process.
     */
    private static List<String> getRequiredEnvironment() {
        List<String> envList = new ArrayList<>();

        String env = "";
        if (MAEFileUtils.isWindows) {
            Optional<String> libDir = SchrodFileUtils.getProductExecDir("canvas");
            // The Canvas directory is appended to the inherited path, Path on Windows and
            // LD_LIBRARY_PATH on Linux, so the Python process can load its libraries.
            env = libDir.map((dir) -> String.format("Path=%s;%s", System.getenv("PATH"), dir)).orElse("");
        } else if (MAEFileUtils.isLinux) {
            Optional<String> libDir = SchrodFileUtils.getProductLibDir("canvas");
            env = libDir.map((dir) -> System.getenv("LD_LIBRARY_PATH") == null
                                      ? "LD_LIBRARY_PATH=" + dir
                                      : String.format("LD_LIBRARY_PATH=%s:%s",
                                                    System.getenv("LD_LIBRARY_PATH"), dir)).orElse("");
        }

        // The list is empty when the product directory is not found or the OS is neither Windows
        // nor Linux.
        if (! env.isEmpty()) {
            envList.add(env);
        }

        return envList;
    }

    /**
     * Start the python service.
     * 
     * 1. Create a temporary status file.
     * 2. Execute the command to start the service script.
     * 3. Read the status file that returns the port on which the service is
     * started and connected to
     * 4. Start heartbeat thread to send periodic heart beat commands.
     * 5. The service is killed if the port could not be read.
     * 
     * @throws IOException
     * @throws InterruptedException
     */
    private static synchronized void startService()
            throws IOException, InterruptedException {

        logger.debug("Entering synchronized startSrvice() method");
        // startService is synchronized and can be reached from start and from sendRequest at once;
        // this check stops a caller that waited on the lock from spawning a second process.
        if (checkServerStatus()) {
            return;
        }

        logger.info("Starting the Python service...");

        if (!initialized()) {
            logger.warn("Failed to start python service.");
            return;
        }

        if (! MAEFileUtils.checkLicense(MMLIBS_FEATURE,logger)) {
            // Kept public so callers can show why the service did not start; it is cleared once a
            // license check succeeds.
            MMLIBS_LICENSE_ERROR = MAEFileUtils.LICENSE_ERROR_MESSAGE;
            logger.warn("MMLIBS license could not be checked out and hence"
                    + " could not start python service.");
            return;
        } else {
            MMLIBS_LICENSE_ERROR = "";
        }

        PythonUtils.resetLicense();

        /*
         * Start the python server by invoking service.py in a process.
         */
        port = 0;
        File statusFile
                = new File(location,
                        "tcpServer_" + MAEFileUtils.randomAsciiString(5)
                                + ".status");
        // Random suffixes keep each start's status and log files apart; the status file is removed
        // at JVM exit.
        statusFile.deleteOnExit();


        /* Keep the service logs if temp files are not to be deleted */
        File logFile = new File(location, "tcpServer_"+MAEFileUtils.randomAsciiString(5) + ".log");
        String command = String.format("%s %s %s",MAEFileUtils.prepareScriptCmd(SERVICE_SCRIPT), statusFile.getAbsolutePath(), logFile.getAbsolutePath());
        if (!DraralinUIPlugin.deleteTempFiles()) {
            command += " -keeplogs";
        }
        serverProcess =  MAEFileUtils.exec(command, getRequiredEnvironment().toArray(new String[0]), location);

        /*
         * Read the status file to get the port number and set the same to
         * port for further communication.
         */
        if (serverProcess != null) {

            // The streams are static and replaced on every restart, so an output thread still
            // running from an earlier start logs the new process's output.
            serviceOutBuffer = new BufferedInputStream(serverProcess.getInputStream());
            serviceErrBuffer = new BufferedInputStream(serverProcess.getErrorStream());
            startServiceStdouterrThread();
            logger.info(String.format(
                    "Reading the server status file '%s' to get the port number",
                    statusFile.getAbsolutePath()));

            /* Start reading the status file to get the port number */
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < READ_STATUSFILE_ATTEMPTS; i++) {
                // A missing or empty file means the service has not written it yet; with 60
                // attempts at 2 seconds each, the wait lasts at most 120 seconds.
                if (!statusFile.exists() || statusFile.length() <= 0) {
                    logger.debug("Waiting for " + READ_STATUSFILE_INTERVAL
                            + " secs to read the server status file");
                    Thread.sleep(READ_STATUSFILE_INTERVAL * 1000L);
                    continue;
                }
                BufferedReader br = new BufferedReader(
                        new FileReader(statusFile));
                // The port is the text after the first colon on the first line, e.g. "port:50007"
                // gives 50007.
                try {
                    port = Integer.parseInt(br.readLine().split(":")[1]);
                } catch (RuntimeException rex) {
                    // The file is not complete yet; wait and read it again.
                    port = 0;
                    Thread.sleep(READ_STATUSFILE_INTERVAL * 1000L);
                    continue;
                } finally {
                    br.close();
                }
                logger.info("Python service started at port: " + port);
                break;
            }
            logger.info("Total waiting time to read the status file:"
                    + MAEFileUtils.getElapsedTime(startTime));

            if (port > 0) {
                // These steps need a reachable service, so they run only after a valid port is
                // known.
                startHeartbeatThread();
                PythonUtils.checkoutLicense();
                PythonUtils.startJobserver();
                JobHostManager.populateDraralinHosts();

                // cache the value
                PythonUtils.getAppdataReleaseDir();
                PythonUtils.getMmshareExecDir();
                PythonUtils.getReleaseName();
            } else {
                logger.info("Could not read server status file " +
                        statusFile.getAbsolutePath() + " in "
                        + (READ_STATUSFILE_ATTEMPTS * READ_STATUSFILE_INTERVAL)
                        + " secs");
                // No port was read within the wait, so the process is ended and port stays 0.
                killService();
            }

        } else {
            logger.fatal(
                    "Could not start the python program: " + SERVICE_SCRIPT);
        }

    }

    private static void killService() {
        if (serverProcess != null && serverProcess.isAlive()) {
            logger.info("Killing python service ");
            serverProcess.destroyForcibly();
        }
    }

    /**
     * @param request
     *            the request string to be sent to the server to process.
     * @return the response from the server for the request
     */
    public static String sendRequest(String request) {
        return sendRequest(request, true, true);
    }

    public static String sendRequest(String request,
            boolean logRequest, boolean logResponse) {
        if (logRequest) {
            logger.debug("Request::" + request);
        }

        if (!initialized()) {
            logger.warn("Could not send any request.");
            // An empty response stands for every failure, the same as a server that answers with
            // nothing.
            return "";
        }

        if (logRequest) {
            logger.debug(String.format("Request '%s' about to check server status.", request));
        } else {
            logger.debug("Request about to check server status.");
        }

        // The service is started lazily here; this blocks the calling thread until the status file
        // is read or the wait runs out.
        if (!checkServerStatus()) {
            try {
                startService();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String response = "";
        Socket clientSocket = null;
        /* Try connecting to the python server */
        try {
            // If the start failed, port is still 0 and the connect fails, so the caller gets "".
            clientSocket = new Socket(localHost, port);
        } catch (IOException ioex) {
            logger.warn("Could not connect to server at port :" + port + " " + ioex);
            if (logRequest) {
                logger.warn("Request '" + request + "' failed");
            } else {
                logger.warn("Request failed");
            }
            return "";
        }

        /* Send the request to the python server and get the response */

        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(clientSocket.getInputStream()));
            PrintWriter sendCmd = new PrintWriter(
                    clientSocket.getOutputStream(), true);
            // println appends the newline that ends the request, and the writer's autoflush sends
            // it at once.
            sendCmd.println(request);

            char[] buff = new char[1024];
            int charsRead;
            // The server ends its answer by closing the connection, so each request uses a new
            // socket.
            while ((charsRead = br.read(buff)) > 0) {
                response += new String(buff, 0, charsRead);
                Arrays.fill(buff, '\0');
            }
            /* To handle trailing '\n' */
            response = response.trim();
            br.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
            response = "";
        }

        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (logResponse) {
            logger.debug("Response::" + response);
        }
        return response;
    }

    /**
     * @return true if the server is already running and false if not.
     * If "exitValue()" returns a value, then it means that the
     * process already exited.
     */
    public static boolean checkServerStatus() {
        try {
            int exitVal = -1;
            if (serverProcess != null) {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so the running case is reached only through the catch below; a normal return
                // means the process has already exited.
                exitVal = serverProcess.exitValue();
                logger.info("Python service has exited. Exit state:" + exitVal);
            } else {
                logger.info("Python service has not started");
            }
            return false;
        } catch (IllegalThreadStateException itex) {
            // A live process counts as running only once the status file has given a port; while
            // startService is still polling, port is 0 and callers see it as not running.
            if (port > 0) {
                logger.debug("Python service is running");
                return true;
            } else {
                logger.info("Python service doesn't have a valid port.");
                return false;
            }
        }
    }

    /**
     * Send shutdown command to python server.
     */
    public static void stop() {
        // SHUTDOWN is sent only when the service is running, since sendRequest would otherwise
        // start it first. The heartbeat is stopped first, or its next request starts it again.
        if (heartBeatThread != null) {
            heartBeatThread.interrupt();
        }
        if (checkServerStatus()) {
            sendRequest("SHUTDOWN");
        }
    }
}
