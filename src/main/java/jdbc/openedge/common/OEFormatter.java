/*
 * Formats each log record as its message plus the platform line separator, with no level or time.
 * A record carrying an exception is printed instead as that exception's message and stack frames
 * between dashed lines, without its cause.
 */
package jdbc.openedge.common;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class OEFormatter extends Formatter {
	@Override
	public String format(LogRecord rec) {
		StringBuffer strBuf = new StringBuffer(5000);
		String newline = HelperUtil.newLine();
		if (rec.getThrown() != null) {
			strBuf.append("----------------------------------------------------------------------------------------------------");
			strBuf.append(newline);
			strBuf.append(rec.getThrown().getMessage());
			strBuf.append(newline);
			StackTraceElement[] excLines = rec.getThrown().getStackTrace();
			for (int count = 0; count < excLines.length; count++) {
				strBuf.append(excLines[count].toString());
				strBuf.append(newline);
			}
			strBuf.append("----------------------------------------------------------------------------------------------------");
			strBuf.append(newline);
		} else {
			strBuf.append(formatMessage(rec));
			strBuf.append(newline);
		}
		return strBuf.toString();
	}
}
