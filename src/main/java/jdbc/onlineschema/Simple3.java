/*
 * Third participant: joins all three control points, passes each in order, and logs its select
 * only after point 2, then leaves all three.
 */
package jdbc.onlineschema;

public class Simple3 extends OnlineSQLParent {
	public Simple3() {
		controlPoint[0].join();
		controlPoint[1].join();
		controlPoint[2].join();
	}
	public void run() {
		controlPoint[0].rendezvous();
		controlPoint[1].rendezvous();
		controlPoint[2].rendezvous();
		logMessage("Third thread - select from table");
		controlPoint[0].leave();
		controlPoint[1].leave();
		controlPoint[2].leave();
	}
}
