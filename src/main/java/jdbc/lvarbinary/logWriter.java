/*
 * Writes timestamped lines to a log file through a PrintWriter over a FileOutputStream. Each
 * constructor opens the file at once, so logMessage works only between construction and close. If
 * the file cannot be opened, the JVM exits with status 0 after printing a message on standard
 * error.
 */
package jdbc.lvarbinary;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class logWriter
    {
    private String defaultLogFileName = "default_log.txt";
    private FileOutputStream fileOut;
    private PrintWriter      pw;

    public logWriter()
        {
        try
            {
            // FileOutputStream without an append flag truncates an existing file, so each run
            // starts a fresh log.
            fileOut = new FileOutputStream(defaultLogFileName);
            pw      = new PrintWriter(fileOut);
            }
        catch (FileNotFoundException f)
            {
            System.err.println("Unexpected log file creation error: " + f.getMessage());
            System.exit(0);
            }
        catch (IOException e)
            {
            System.err.println("Unexpected IO exception: " + e.getMessage());
            System.exit(0);
            }
        }

    public logWriter(String logFile)
        {
        try
            {
            fileOut = new FileOutputStream(logFile);
            pw      = new PrintWriter(fileOut);
            }
        catch (FileNotFoundException f)
            {
            System.err.println("Unexpected log file creation error: " + f.getMessage());
            System.exit(0);
            }
        catch (IOException e)
            {
            System.err.println("Unexpected IO exception: " + e.getMessage());
            System.exit(0);
            }
        }

    public logWriter(String logFile, boolean appFlag)
        {
        try
            {
            // When appFlag is true, new lines go after the existing content; when it is false, the
            // file is truncated as in the other constructors.
            fileOut = new FileOutputStream(logFile, appFlag);
            pw      = new PrintWriter(fileOut);
            }
        catch (FileNotFoundException f)
            {
            System.err.println("Unexpected log file creation error: " + f.getMessage());
            System.exit(0);
            }
        catch (IOException e)
            {
            System.err.println("Unexpected IO exception: " + e.getMessage());
            System.exit(0);
            }
        }

    private String logTime()
        {
        // The two trailing spaces in the pattern separate the timestamp from the message text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
        Calendar         cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
        }

    public void logMessage()
        {
        // Writes a line that holds only the timestamp.
        pw.println(logTime());        
        }

    public void logMessage(String message)
        {
        pw.println(logTime() + message);
        }

    public void close()
        {
        // The PrintWriter is built without autoflush, so lines reach the file only on close or
        // when its buffer fills. Callers close it before System.exit so the last lines are kept.
        pw.close();
        }
    }
