/*
 * Writes timestamped lines to a file through an auto-flushing PrintWriter, optionally filtered by
 * a verbosity threshold fixed at construction. Each constructor opens its file at once and ends
 * the whole process with INTERNALERROR if it cannot. close releases the file after the last
 * message.
 */
package jdbc.jta;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter implements JTAParent {

  /**
   * The pattern ends in two spaces, which separate the timestamp from the message text.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
  private String defaultLogFileName = "debug.log";
  private FileOutputStream fileOut = null;
  private PrintWriter pw = null;
  private int debugLevel = 0;

  // Writes to the default log file name with the given debug level.
  public LogWriter(int debugLevel) {
    this.debugLevel = debugLevel;
    try {
      // Without an append flag, an existing debug.log in the working directory is truncated.
      fileOut = new FileOutputStream(defaultLogFileName);
      // Auto-flush makes each println reach the file at once, so lines logged just before a
      // System.exit are kept.
      pw = new PrintWriter(fileOut, true);
    } catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(INTERNALERROR);
    } catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(INTERNALERROR);
    }
  }

  // Constructors to override default file name and debug level.
  public LogWriter(String logFile, int debugLevel) {
    this.debugLevel = debugLevel;
    try {
      fileOut = new FileOutputStream(logFile);
      pw = new PrintWriter(fileOut, true);
    } catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(INTERNALERROR);
    } catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(INTERNALERROR);
    }
  }

  public LogWriter(String logFile, boolean appFlag, int debugLevel) {
    this.debugLevel = debugLevel;
    try {
      // appFlag true adds to an existing file; false truncates it, like the other constructors.
      fileOut = new FileOutputStream(logFile, appFlag);
      pw = new PrintWriter(fileOut, true);
    } catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(INTERNALERROR);
    } catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(INTERNALERROR);
    }
  }

  private String logTime() {

    Calendar cal = Calendar.getInstance();
    return sdf.format(cal.getTime());
  }

  public void logMessage(String message) {
    // Written whatever the configured debug level is.
    pw.println(logTime() + message);
  }

  public void logMessage(int debugLevel, String message) {
    // The parameter shadows the field. A message is written only when its level is at or below the
    // configured one: with level 3, logMessage(3, ..) is written and logMessage(5, ..) is dropped.
    if (debugLevel <= this.debugLevel) {
      pw.println(logTime() + message);
    }
  }

  public void close() {
    pw.close();
  }

}
