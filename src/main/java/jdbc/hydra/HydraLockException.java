/*
 * Checked exception declared by the DBRendezvous methods, with an optional message.
 */
package jdbc.hydra;

public class HydraLockException extends java.lang.Exception {
	public HydraLockException() {
		super();
	}

	public HydraLockException(String s) {
		super(s);
	}
}
