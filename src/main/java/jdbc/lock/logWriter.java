/*
 * Writes timestamped text lines to a file, one instance per log file. A constructor opens the
 * file, logMessage prefixes each line with the local date and time, and close() flushes and
 * releases it; output is buffered, so lines may not reach the file until close(). If the file
 * cannot be opened, the constructor prints the reason to standard error and exits the process with
 * status 0.
 */
package jdbc.lock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class logWriter {

  /**
   * Only the no-argument constructor uses this name, resolved against the working directory.
   */
  private String defaultLogFileName = "default_log.txt";

  private FileOutputStream fileOut;
  private PrintWriter pw;

  public logWriter() {
    try {
      // Opening replaces any existing file of that name.
      fileOut = new FileOutputStream(defaultLogFileName);
      pw = new PrintWriter(fileOut);
    }
    catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(0);
    }
    catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(0);
    }
  }

  /**
   *
   * @param logFile String
   */
  public logWriter(String logFile) {
    try {
      fileOut = new FileOutputStream(logFile);
      pw = new PrintWriter(fileOut);
    }
    catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(0);
    }
    catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(0);
    }
  }

  /**
   *
   * @param logFile String
   * @param appFlag boolean
   */
  public logWriter(String logFile, boolean appFlag) {
    try {
      // With appFlag true, lines are added to an existing file; false truncates it as the other
      // constructors do.
      fileOut = new FileOutputStream(logFile, appFlag);
      pw = new PrintWriter(fileOut);
    }
    catch (FileNotFoundException f) {
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(0);
    }
    catch (IOException e) {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(0);
    }
  }

  private String logTime() {
    // The pattern ends in two spaces, so a message appended to it is separated from the time.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
    Calendar cal = Calendar.getInstance();
    return sdf.format(cal.getTime());
  }

  public void logMessage() {
    // Writes a line holding only the timestamp, which callers use as a separator.
    pw.println(logTime());
  }

  /**
   *
   * @param message String
   */
  public void logMessage(String message) {
    pw.println(logTime() + message);
  }

  public void close() {
    // Flushes buffered lines and closes the file; later logMessage calls do not throw, and their
    // text is lost.
    pw.close();
  }

}
