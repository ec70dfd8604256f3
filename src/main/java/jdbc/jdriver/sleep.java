/*
 * Pauses its own thread for the number of milliseconds given by the "time" argument, logging
 * before and after. waitRequired is set, so the main thread is expected to wait for this command.
 */
package jdbc.jdriver;

import java.io.PrintWriter;
import java.util.Hashtable;

public class sleep extends ThreadParent {

    public sleep() {
        syncRequired = false;
        waitRequired = true;
    }

    /**
     * logFileHandle is static, so this assignment replaces the log writer used by every thread.
     */
    public sleep (Hashtable argList, PrintWriter logFileHandle, boolean threadDebugFlag, boolean threadPoolFlag, 
                String threadID) {
        this.argList=argList;
        this.logFileHandle=logFileHandle;
        this.threadDebugFlag = threadDebugFlag;
        this.threadPoolFlag = threadPoolFlag;
        this.threadID = threadID;
        syncRequired = false;
        waitRequired = true;
    }

    public void run() {
        String timeString = (String)argList.get("time");
        long  sleepTime = 0L;
        long  startTime = 0L;
        long  endTime = 0L;

        // A missing or non-numeric time makes parseInt throw NumberFormatException, which is
        // reported. Zero or a negative time skips the loop, because an elapsed time of 0 is not
        // below it.
        try {
            sleepTime = Integer.parseInt(timeString);
            startTime = System.currentTimeMillis();
            endTime = System.currentTimeMillis();
            logMessage ("Sleeping for " + sleepTime + " milliseconds...");
            // Wall-clock time is rechecked after each sleep, so an interrupted sleep starts again;
            // sleep is static and suspends the current thread.
            while (((endTime-startTime) < sleepTime)) {
                try {
                    this.sleep(sleepTime);
                }
                catch (InterruptedException ex) {
                }
                endTime = System.currentTimeMillis();
            }
            logMessage("Waking from sleep");
        }
        catch (NumberFormatException e) {
            logMessage("Invalid sleep time specified: "+ timeString);
            System.out.println("Invalid sleep time specified: "+ timeString);
            return;
        }
    }
}
