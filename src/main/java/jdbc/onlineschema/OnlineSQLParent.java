package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Parent class containing common definitions and routines used by Online Schema Change tests
 */
public class OnlineSQLParent extends ThreadParent
{

// Exception and error codes
	public static final int CONSTRFAIL = -20116;
    public static final int TOOFEWVALS = -20018;
    public static final int TOOMANYVALS = -20017;
    public static final int NULLVALNOTNULL = -20016;

// Test status codes
	public static final int TESTSUCCESS = 0;
	public static final int TESTFAILURE = 1;
	public static final int NAMINGEXCEPTION = 2;
	public static final int INVALIDVALUE = 3;
	public static final int ILLEGALARGUMENT = 4;
	public static final int XAEXCEPTION = 5;
	public static final int SQLEXCEPTION = 6;
	public static final int DRIVERNOTFOUND = 7;
	public static final int INTERNALERROR = 8;

// Defines the number of control points used
	private static final int NUMCTLPOINTS = 10;

// Defines the number of sync variables used
	private static final int NUMSYNCVARS = 10;
	
	/**
	 * Static and shared by all instances; filled once by the first constructor.
	 */
	protected static Rendezvous controlPoint[] = 		// Array of general control points
											new Rendezvous[NUMCTLPOINTS];
	protected static Integer syncVar[] = 				// Array of general purpose synchronization variables
											new Integer[NUMSYNCVARS];	
	/**
	 * Lock object for the one-time setup; the constructorInitDone flag is only read and written
	 * inside it.
	 */
	private static final Integer constructorSync = new Integer(0);
	private static boolean constructorInitDone = false;

	public OnlineSQLParent()
	{
		synchronized(constructorSync)
		{
			if (!constructorInitDone)
			{
				// Each Rendezvous is built here without joining it, so threads must join the
				// points they use.
				for (int i = 0; i < NUMCTLPOINTS; i++)
				{
					controlPoint[i] = new Rendezvous();
				}
				for (int i = 0; i < NUMSYNCVARS; i++)
				{
					syncVar[i] = new Integer(0);
				}
				constructorInitDone = true;
			}
		}
	}

	/**
	 * Returns the server number of this connection by joining the connect table to the caller's
	 * own connection row; -1 if there is no row or the query fails.
	 */
	public int getServerNumber(Connection con)
	{
		ResultSet rs = null;
		Statement st = null;
		int serverNum = -1;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery("select \"_Connect-Server\" from pub.\"_Connect\" c, pub.\"_MyConnection\" m where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");
			if (rs.next())
			{
				serverNum = rs.getInt(1);
			}
			rs.close();
			st.close();
		}
		catch (SQLException se)
		{
		}
		return serverNum;
	}
}
