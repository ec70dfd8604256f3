/*
 * Wraps one named java.util.logging logger that writes through OEFormatter to a file and, when
 * logonconsole was given, to the console. Nothing is written until setLog sets the level. Most
 * helpers log at FINE, logInfo at FINER and logDetails at FINEST, so FINE shows headers and
 * results while FINEST shows everything.
 */
package jdbc.openedge.common;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Logging {

	final static Logger oelogger = Logger.getLogger("oelog");
	private static FileHandler fh = null;
	private static Handler ch = new ConsoleHandler();

	/*
	 * Overloaded method for configuring settings for logging
	 */
	public static void setLog(Level level) {
		Logging.setLog(level, HelperUtil.getLogFileName());
	}

	/**
	 * Each call adds a new file handler and, if enabled, the same console handler again, so a
	 * second call doubles the output. A failure such as an unwritable file is printed, and the
	 * logger is left without that handler.
	 */
	public static void setLog(Level level, String logFile) {
		try {
			fh = new FileHandler(logFile);
			fh.setFormatter(new OEFormatter());
			ch.setFormatter(new OEFormatter());
			ch.setLevel(level);
			oelogger.addHandler(fh);
			if (HelperUtil.logOnConsole)
				oelogger.addHandler(ch);
			oelogger.setLevel(level);
			LogManager lm = LogManager.getLogManager();
			lm.addLogger(oelogger);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logException(Exception e) {
		// Logger.throwing logs at FINER, so the logger and the console handler are lowered to
		// FINER for this one record and then restored. The exception therefore appears even at
		// FINE.
		Level curLevel = oelogger.getLevel();
		Level chLevel = ch.getLevel();
		ch.setLevel(Level.FINER);
		oelogger.setLevel(Level.FINER);
		oelogger.throwing("OEClass", "OEException", e);
		oelogger.setLevel(curLevel);
		ch.setLevel(chLevel);
	}

	public static void logHeader(String headerMsg) {
		oelogger.fine(headerMsg);
	}

	public static void logTail(String footerMsg) {
		oelogger.fine(footerMsg);
	}

	public static void logResult(HelperUtil.TESTRESULT result) {
		oelogger.fine(result.toString());
	}

	public static void log(String message) {
		oelogger.fine(message);
	}

	public static void logInfo(String message) {
		oelogger.finer(message);
	}

	public static void logDetails(String message) {
		oelogger.finest(message);
	}

	public static void logError(String message) {
		oelogger.fine("ERROR:" + message);
	}

	public static void logError(Object expected, Object actual) {
		logError("", expected, actual);
	}

	public static void logError(String message, Object expected, Object actual) {
		oelogger.fine("ERROR:Result Mismatch " + message);
		oelogger.fine("Expected:" + expected);
		oelogger.fine("Actual  :" + actual);
	}

	public static void printInnerLine() {
		oelogger.fine("--------------------------------------------------------------------------------------------------------------");
	}

	public static void printLine() {
		oelogger.fine("##############################################################################################################");
	}

	public static void printSeparator() {
		oelogger.fine("==============================================================================================================");
	}
}
