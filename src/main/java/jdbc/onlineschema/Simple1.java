package jdbc.onlineschema;

public class Simple1 extends OnlineSQLParent {
	public Simple1() {
		// Joins all three points, because this thread takes part in every stage of the sequence.
		controlPoint[0].join();
		controlPoint[1].join();
		controlPoint[2].join();
	}
	public void run() {
		logMessage("First thread - select from table");
		// Passes the points in order 0, 1, 2, the same order as the other participants.
		controlPoint[0].rendezvous();
		controlPoint[1].rendezvous();
		// The commit stage sits between points 1 and 2, so the third thread's select follows it.
		logMessage("First thread - commit and select from table again");
		controlPoint[2].rendezvous();
		controlPoint[0].leave();
		controlPoint[1].leave();
		controlPoint[2].leave();
	}
}
