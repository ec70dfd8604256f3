/*
 * Runs an external command named by the "cmd" argument and relays its output. run starts the
 * process, logs each standard-output line and echoes it unless "silent" is present. It then
 * reports the collected standard-error lines with an "Error: " prefix and, when "logtime" is
 * present, the elapsed milliseconds. Spawn and read failures are logged instead of thrown. Both
 * ThreadParent flags stay false, so this command needs no synchronization and is not waited on.
 */
package jdbc.jdriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;

public class sh extends ThreadParent {

    /**
     * Kept per instance rather than as locals; responseLine holds the line currently being
     * reported.
     */
    BufferedReader myMessageReader=null;
    BufferedReader myErrorReader=null;
    String responseLine="";


    public sh() {
        syncRequired = false;
        waitRequired = false;
    }

    /**
     * logFileHandle is static, so this assignment replaces the log writer used by every thread.
     */
    public sh (Hashtable argList, PrintWriter logFileHandle, boolean threadDebugFlag, boolean threadPoolFlag, 
               String threadID) {
        this.argList=argList;
        this.logFileHandle=logFileHandle;
        this.threadDebugFlag = threadDebugFlag;
        this.threadPoolFlag = threadPoolFlag;
        this.threadID = threadID;
        syncRequired = false;
        waitRequired = false;
    }

    public void run() {
        String myCommand = (String)argList.get("cmd");
        String mySilence = (String)argList.get("silent");
        String logTimeText = (String)argList.get("logtime");
        long startTimeMillis=0L;
        long endTimeMillis=0L;
        boolean silent = false;
        boolean logtime = false;

        // Only presence matters: silent or logtime set to any value, even "false", turns the
        // option on.
        if (mySilence != null) {
            silent = true;
        }
        if (logTimeText != null) {
            logtime = true;
        }

        // A missing command is only reported, and the thread then ends normally.
        if (myCommand == null) {
            System.out.println ("No command specified to sh thread");
            logMessage ("No command specified to sh thread");
        }

        else {
            // Execute the command
            try {
                //
                // Save the start time if we need it for timing
                //
                startTimeMillis=System.currentTimeMillis();

                Runtime rt = Runtime.getRuntime();

                // Runtime.exec(String) splits the command at whitespace and starts the program
                // directly, so shell syntax such as pipes or redirection reaches it as plain
                // arguments.
                Process process = rt.exec(myCommand);

                //
                // For commands that generate output, need to
                // get the external program's output and send
                // it back to the main JDriver output file
                //

                try {
                    myMessageReader = new BufferedReader(
                                                         new InputStreamReader(process.getInputStream()));
                    // Standard error is drained on a separate thread while standard output is read;
                    // its lines are reported after the output.
                    myErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    // Reading standard error alongside standard output keeps the child from
                    // blocking on a full error pipe, which would otherwise keep standard output
                    // from ever ending.
                    ErrorDrainer errorDrainer = new ErrorDrainer(myErrorReader);
                    errorDrainer.start();
                    // readLine returns null once the child closes standard output.
                    while((responseLine=myMessageReader.readLine()) != null) {
                        logMessage(responseLine);
                        if (!silent) {
                            System.out.println(responseLine);
                        }
                    }
                    //
                    // Read any errors from the attempted command
                    //
                    try {
                        // Joining lets the drainer finish before its lines are read. An interrupt
                        // is re-flagged on this thread, and the collected lines are still
                        // reported.
                        errorDrainer.join();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Error lines are printed even in silent mode.
                    for (int i = 0; i < errorDrainer.lines.size(); i++) {
                        responseLine = "Error: " + errorDrainer.lines.elementAt(i);
                        logMessage(responseLine);
                        System.out.println(responseLine);
                    }
                    // A read failure recorded by the drainer is raised only after its lines have
                    // been reported.
                    if (errorDrainer.failure != null) {
                        throw errorDrainer.failure;
                    }
                }
                catch (IOException e) {
                    // A read failure is only logged, so the process is still destroyed and the
                    // timing is still reported.
                    logMessage("Command \"" + myCommand + "\" failed " +
                               "due to an I/O exception while reading "  +"command output");
                    logMessage("Error: " + e.getMessage());
                }

                // Destroy the subprocess
                process.destroy();

                //
                // Issue statistics if needed
                //
                endTimeMillis=System.currentTimeMillis();

                // Elapsed time runs from before exec to after destroy, so it includes reading all
                // output; a start of 1000 and an end of 1350 give "Elapsed time: 350".
                if (logtime) {
                    if (!silent) {
                        System.out.println("Elapsed time: " + (endTimeMillis-startTimeMillis));
                    }
                    logMessage("Elapsed time: " + (endTimeMillis-startTimeMillis));
                }
            }
            catch (IOException e) {
                // A spawn failure, such as a program that cannot be found, skips all output
                // handling and timing.
                logMessage ("Command \"" + myCommand + "\" failed " +
                            "due to an I/O exception when spawning subprocess");
                logMessage ("Error: " + e.getMessage());
            }
        }
    }
}
