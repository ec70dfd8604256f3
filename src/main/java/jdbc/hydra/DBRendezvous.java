/*
 * Makes several database connections wait for each other, using one counter row per rendezvous
 * number in pub.rendezvous (membercnt, arrivecnt, proceedcnt) and one row per member in
 * pub.rendezvousmembers. The constructor or setConnection prepares every statement and reads this
 * connection's user ID, which must happen before any other call. createRendezvousPoint makes sure
 * the counter row exists, join and leave change the membership, and rendezvous runs a four-phase
 * barrier that polls the counters until all members line up. The prepared statements are instance
 * fields shared by every call, and each call clears its parameters after use.
 */
package jdbc.hydra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database-backed rendezvous points that let several connections wait for each other.
 */
public class DBRendezvous {
	/**
	 * Helper through which every query and update in this class is run, and which counts the rows
	 * of each polled result.
	 */
	private Common myCommon = new Common();
	
	private Connection con = null;
		
	// SQL and PreparedStatement definitions here
	private PreparedStatement newRendezvousPst = null;
	private PreparedStatement rendezvousExistsPst = null;
	private PreparedStatement membercntIncPst = null;
	private PreparedStatement membercntDecPst = null;
	private PreparedStatement rendezvousInsertPst = null;
	private PreparedStatement rendezvousDeletePst = null;
	
	private PreparedStatement incArriveCountPst = null;
	private PreparedStatement decArriveCountPst = null;
	private PreparedStatement checkArriveCountPst = null;
	private PreparedStatement checkArriveZeroCountPst = null;
	private PreparedStatement incProceedCountPst = null;
	private PreparedStatement decProceedCountPst = null;
	private PreparedStatement checkProceedCountPst = null;
	private PreparedStatement checkProceedZeroCountPst = null;
	
	// Class member variables
	int myUserID = 0;

/**
 * Builds every prepared statement for the given connection and overwrites the old fields, so
 * statements always belong to the connection most recently passed in. The user ID query reads its
 * first row without checking the result of rs.next(), so it is expected to return a row.
 */
private void makePreparedStatements(Connection con)
		throws SQLException
{
	Statement st = null;
	ResultSet rs = null;
	
	st = con.createStatement();
	
 	// Create prepared statements here
 	newRendezvousPst = con.prepareStatement(
 			"insert into pub.rendezvous values (?, 0, 0, 0)");
	rendezvousExistsPst = con.prepareStatement(
	"select * from pub.rendezvous where rdnum = ?");
	membercntIncPst = con.prepareStatement(
	"update pub.rendezvous set membercnt=membercnt+1 where rdnum = ?");
	membercntDecPst = con.prepareStatement(
	"update pub.rendezvous set membercnt=membercnt-1 where rdnum = ?");
	rendezvousInsertPst = con.prepareStatement(
	"insert into pub.rendezvousmembers values (?, ?)");
	rendezvousDeletePst = con.prepareStatement(
	"delete from pub.rendezvousmembers where rdnum = ? and userid = ?");
	incArriveCountPst = con.prepareStatement(
	"update pub.rendezvous set arrivecnt=arrivecnt+1 where rdnum = ?");
	decArriveCountPst = con.prepareStatement(
	"update pub.rendezvous set arrivecnt=arrivecnt-1 where rdnum = ?");
	// Returns a row only when every joined member has arrived; rendezvous polls this until one
	// appears.
	checkArriveCountPst = con.prepareStatement(
	"select * from pub.rendezvous where rdnum = ? and arrivecnt = membercnt");
	// Returns a row only once every caller has taken its arrival back out, meaning the arrive
	// counter is reset.
	checkArriveZeroCountPst = con.prepareStatement(
	"select * from pub.rendezvous where rdnum = ? and arrivecnt = 0");
	incProceedCountPst = con.prepareStatement(
	"update pub.rendezvous set proceedcnt=proceedcnt+1 where rdnum = ?");
	decProceedCountPst = con.prepareStatement(
	"update pub.rendezvous set proceedcnt=proceedcnt-1 where rdnum = ?");
	checkProceedCountPst = con.prepareStatement(
	"select * from pub.rendezvous where rdnum = ? and proceedcnt = membercnt");
	checkProceedZeroCountPst = con.prepareStatement(
	"select * from pub.rendezvous where rdnum = ? and proceedcnt = 0");
	
	// Get our local userID
	rs = st.executeQuery("select \"_MyConn-UserID\" from pub.\"_MyConnection\"");
	rs.next();
	// This ID is the userid that join writes to pub.rendezvousmembers and that leave deletes.
	myUserID = rs.getInt(1);
	rs.close();
	
	st.close();
	rs = null;
	st = null;
}

public DBRendezvous(Connection con)
		throws SQLException
{
	super();
	this.con = con;
	// Statements are prepared at once, so the connection must be open; any SQLException from
	// preparing or from the user ID query comes out of the constructor.
	makePreparedStatements(con);
}

public void setConnection(Connection con)
		throws SQLException
{
	this.con = con;
	// Re-prepares every statement and re-reads myUserID, because both are tied to the connection
	// they came from.
	makePreparedStatements(con);
}

public boolean createRendezvousPoint(int rendezvousNumber)
		throws SQLException, HydraLockException
{
	int recordsInserted = 0;
	int resultSetSize = 0;
	ResultSet rs = null;
	
	// See if the rendezvous point already exists
	rendezvousExistsPst.setInt(1, rendezvousNumber);
	// One matching row means the point already exists, and the method returns true without
	// inserting.
	rs = myCommon.tryExecuteQuery(rendezvousExistsPst);
	
	resultSetSize = myCommon.getRowCount(rs);
	rs.close();
	rendezvousExistsPst.clearParameters();
	rs = null;
	
	if (resultSetSize == 1)
		return true;
	
	try
	{
		newRendezvousPst.setInt(1, rendezvousNumber);
	
		// The new row starts with all three counters at zero.
		recordsInserted = myCommon.tryExecuteUpdate(newRendezvousPst);
	
		newRendezvousPst.clearParameters();
	
		if (recordsInserted != 1)
			return false;
			
		return true;
	}
	catch (SQLException se)
	{
		// An insert that fails with error code Settings.CONSTRFAIL is still reported as a created
		// point; any other SQL error propagates to the caller.
		if (se.getErrorCode() == Settings.CONSTRFAIL)
			return true;
		else	
			throw se;
	}
}

/**
 * Increments membercnt first: an update count of 1 proves the rendezvous row exists, so an unknown
 * number returns false and no membership row is inserted.
 */
public boolean join(int rendezvousNumber)
		throws SQLException, HydraLockException
{
	int recordsInserted = 0;
	
	// Increment membercnt
	membercntIncPst.setInt(1, rendezvousNumber);
	recordsInserted = myCommon.tryExecuteUpdate(membercntIncPst);
	membercntIncPst.clearParameters();
	
	if (recordsInserted == 1)
		{ // Insert self into rendezvousmembers
		rendezvousInsertPst.setInt(1, rendezvousNumber);
		rendezvousInsertPst.setInt(2, myUserID);
		
		recordsInserted = myCommon.tryExecuteUpdate(rendezvousInsertPst);
		rendezvousInsertPst.clearParameters();
	
		if (recordsInserted == 1)
			return true;
		else
			return false;	
		}
	else	
		return false;
}

/**
 * Works in the reverse order from join: the membership row is deleted first, so a caller that
 * never joined deletes nothing and leaves membercnt untouched.
 */
public boolean leave(int rendezvousNumber)
		throws SQLException, HydraLockException
{
	int recordsDeleted = 0;
	
	// Delete self from rendezvousmembers
	rendezvousDeletePst.setInt(1, rendezvousNumber);
	rendezvousDeletePst.setInt(2, myUserID);
	
	recordsDeleted = myCommon.tryExecuteUpdate(rendezvousDeletePst);
	rendezvousDeletePst.clearParameters();
	
	if (recordsDeleted == 1)
		{ // Decrement membercnt
		membercntDecPst.setInt(1, rendezvousNumber);
		recordsDeleted = myCommon.tryExecuteUpdate(membercntDecPst);
		membercntDecPst.clearParameters();
		
		if (recordsDeleted == 1)
			return true;
		else
			return false;	
		}
	else	
		return false;
}

/**
 * Barrier in four phases, each waiting on the counters. With membercnt 3, each caller raises
 * arrivecnt and waits for 3, then raises proceedcnt and waits for 3, then lowers arrivecnt and
 * waits for 0, then lowers proceedcnt and waits for 0. The proceed phase keeps anyone from
 * lowering arrivecnt until every caller has seen it reach membercnt. The zero phases leave both
 * counters at 0 before anyone returns, so the next call on the same number starts clean. The
 * method returns false if any counter update touches no row.
 */
public boolean rendezvous(int rendezvousNumber)
		throws SQLException, HydraLockException
{
	int updateCount = 0;			
	int resultSetSize = 0;
	ResultSet rs = null;
	
	// Increment arrivecnt
	incArriveCountPst.setInt(1, rendezvousNumber);
	updateCount = myCommon.tryExecuteUpdate(incArriveCountPst);
	incArriveCountPst.clearParameters();
	// No row updated means the rendezvous number has no row, so the method returns before it
	// starts waiting.
	if (updateCount != 1)
		return false;
		
	// Loop until arrivecnt = membercnt
	checkArriveCountPst.setInt(1, rendezvousNumber);

	// Polls with no delay and no timeout; the loop ends only when a row comes back or an exception
	// is thrown.
	while (resultSetSize == 0)
		{
		rs = myCommon.tryExecuteQuery(checkArriveCountPst);
		resultSetSize = myCommon.getRowCount(rs);
		rs.close();
		rs = null;
		}
	checkArriveCountPst.clearParameters();
	// Reset so that the next polling loop runs at least once.
	resultSetSize = 0;
	
	// Increment proceedcnt
	incProceedCountPst.setInt(1, rendezvousNumber);
	updateCount = myCommon.tryExecuteUpdate(incProceedCountPst);
	incProceedCountPst.clearParameters();
	if (updateCount != 1)
		return false;
		
	// Loop until proceedcnt = membercnt
	checkProceedCountPst.setInt(1, rendezvousNumber);

	while (resultSetSize == 0)
		{
		rs = myCommon.tryExecuteQuery(checkProceedCountPst);
		resultSetSize = myCommon.getRowCount(rs);
		rs.close();
		rs = null;
		}
	checkProceedCountPst.clearParameters();
	resultSetSize = 0;
	
	// Decrement arrivecnt
	decArriveCountPst.setInt(1, rendezvousNumber);
	updateCount = myCommon.tryExecuteUpdate(decArriveCountPst);
	decArriveCountPst.clearParameters();
	if (updateCount != 1)
		return false;
		
	// Loop until arrivecnt = 0
	checkArriveZeroCountPst.setInt(1, rendezvousNumber);

	while (resultSetSize == 0)
		{
		rs = myCommon.tryExecuteQuery(checkArriveZeroCountPst);
		resultSetSize = myCommon.getRowCount(rs);
		rs.close();
		rs = null;
		}
	checkArriveZeroCountPst.clearParameters();
	resultSetSize = 0;
	
	// Decrement proceedcnt
	decProceedCountPst.setInt(1, rendezvousNumber);
	updateCount = myCommon.tryExecuteUpdate(decProceedCountPst);
	decProceedCountPst.clearParameters();
	if (updateCount != 1)
		return false;
		
	// Loop until proceedcnt = 0
	checkProceedZeroCountPst.setInt(1, rendezvousNumber);

	while (resultSetSize == 0)
		{
		rs = myCommon.tryExecuteQuery(checkProceedZeroCountPst);
		resultSetSize = myCommon.getRowCount(rs);
		rs.close();
		rs = null;
		}
	checkProceedZeroCountPst.clearParameters();
	resultSetSize = 0;
	
	// All done
	return true;
}
}
