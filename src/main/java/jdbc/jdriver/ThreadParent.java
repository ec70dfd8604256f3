package jdbc.jdriver;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Base for the driver's thread types; subclasses set syncRequired and waitRequired in their
 * constructors to tell the caller how to schedule them.
 */
public class ThreadParent extends Thread implements Runnable {

    public Hashtable argList = null;			// Null until set by executing thread
    public boolean threadDebugFlag = false;
    public boolean threadPoolFlag = false;
    public String threadID = null;

    boolean syncRequired = false;		// False by default; derived classes
    // that require synchronization set it
    // to true in their constructors.

    boolean waitRequired = false;       // False by default; derived classes
    // that the main thread should wait for
    // set it to true in their constructors.

    // Log writer shared by all threads
    static PrintWriter logFileHandle = null;

    /**
     * SimpleDateFormat is not thread-safe, so each instance keeps its own; the trailing spaces
     * separate the time from the message.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
    Calendar cal;

    public String logTime() {
        cal=Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    public void logMessage(String message) {
        // logFileHandle is static and must be set before the first log call, or this throws
        // NullPointerException.
        logFileHandle.println(logTime() + "tid "+ threadID + message);
        logFileHandle.flush();
    }

    public synchronized void pause() {
        int sleepTime=0;
        try {
            // Random pause of 1 to 49 ms; zero is raised to 1 so the thread always actually
            // sleeps.
            sleepTime = (int) (Math.random() * 50.0);
            if (sleepTime==0) {
                sleepTime = 1;
            }
            sleep(sleepTime);
        }
        catch(InterruptedException e) {
        }

    }

}
