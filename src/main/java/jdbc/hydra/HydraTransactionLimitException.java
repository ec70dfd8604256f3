/*
 * Checked exception holding only an optional message.
 */
package jdbc.hydra;

public class HydraTransactionLimitException extends java.lang.Exception {
	public HydraTransactionLimitException() {
		super();
	}

	public HydraTransactionLimitException(String s) {
		super(s);
	}
}
