/*
 * Second participant: joins control points 0 and 1, logs its add-column stage between passing
 * them, then leaves both.
 */
package jdbc.onlineschema;

public class Simple2 extends OnlineSQLParent {
	public Simple2() {
		controlPoint[0].join();
		controlPoint[1].join();
	}
	public void run() {
		controlPoint[0].rendezvous();
		logMessage("Second thread - add column");
		controlPoint[1].rendezvous();
		controlPoint[0].leave();
		controlPoint[1].leave();
	}
}
