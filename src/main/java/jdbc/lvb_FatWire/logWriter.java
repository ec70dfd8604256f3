/*
 * Writes timestamped text lines to a log file through a PrintWriter wrapped around a
 * FileOutputStream, which every constructor opens. The no-argument and one-argument forms truncate
 * the file, and the third appends when its flag is true. Each logMessage call prefixes the current
 * local time, and close must be called so that buffered lines reach the file.
 */
package jdbc.lvb_FatWire;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class logWriter {
    /**
     * Resolved against the process working directory.
     */
    private String defaultLogFileName = "default_log.txt";
    private FileOutputStream fileOut; 
    private PrintWriter pw;

    public logWriter () {
    	try { 
    	fileOut = new FileOutputStream(defaultLogFileName);
    
    	pw = new PrintWriter(fileOut);
    	} catch (FileNotFoundException f) {
    	System.err.println ("Unexpected log file creation error: " + f.getMessage());
    	// If the file cannot be opened, the process ends instead of continuing with pw left null.
    	System.exit(0);
    	} catch (IOException e) {
    		System.err.println ("Unexpected IO exception: " + e.getMessage());
    		System.exit(0);
    	}
    }

    public logWriter (String logFile) {
    	try {
    	fileOut = new FileOutputStream(logFile);
        pw = new PrintWriter(fileOut);
    	} catch (FileNotFoundException f) {
    	System.err.println ("Unexpected log file creation error: " + f.getMessage());
    	System.exit(0);
    	} catch (IOException e) {
    		System.err.println ("Unexpected IO exception: " + e.getMessage());
    		System.exit(0);
    	}
    }

    public logWriter (String logFile, boolean appFlag) {
    	try {
    	fileOut = new FileOutputStream(logFile, appFlag);
        pw = new PrintWriter(fileOut);
    	} catch (FileNotFoundException f) {
    		System.err.println ("Unexpected log file creation error: " + f.getMessage());
    		System.exit(0);
    	} catch (IOException e) {
			System.err.println ("Unexpected IO exception: " + e.getMessage());
			System.exit(0);
		}
    }

   private String logTime () {
    SimpleDateFormat sdf;
	String format;
	
	// The pattern ends in two spaces, which separate the timestamp from the message text.
	sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
	
	Calendar cal = Calendar.getInstance( );
	format = sdf.format(cal.getTime());
	
	return (format);
}

    public void logMessage () {	
        // Writes a line holding only the timestamp.
        pw.println(logTime());
    }

    public void logMessage (String message) {
    	pw.println(logTime() + message);
    }

    public void close () {
    	pw.close();
    }
}
