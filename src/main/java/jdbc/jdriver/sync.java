/*
 * Marks a synchronization point. The class sets syncRequired, and its run only prints and logs a
 * message.
 */
package jdbc.jdriver;

import java.io.PrintWriter;
import java.util.Hashtable;

public class sync extends ThreadParent {

    public sync() {
        syncRequired = true;
        waitRequired = false;
    }

    public sync (Hashtable argList, PrintWriter logFileHandle, boolean threadDebugFlag, boolean threadPoolFlag, 
                 String threadID) {
        // logFileHandle is static, so this assignment replaces the log writer used by every
        // thread.
        this.argList=argList;
        this.logFileHandle=logFileHandle;
        this.threadDebugFlag = threadDebugFlag;
        this.threadPoolFlag = threadPoolFlag;
        this.threadID = threadID;

        syncRequired = true;
        waitRequired = false;
    }

    public void run() {
        System.out.println("Synchronization point...");
        logMessage("Synchronization point...");
    }
}
