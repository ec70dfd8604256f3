package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This test will bind a datasource and attempt to roll back all XA transactions
 * on an existing resource manager being a named database: first every xid returned
 * by recovery, then the test xids 1 to 100, which are also forgotten.
 *
 * The database name is configured via the dbname parameter.
 *
 * The JDBC driver is selected by the dbtype parameter; username and password are
 * separate parameters. The host is the machine on which the database is running
 * and service is the service/port where the database is running.
 *
 * The spyon parameter is an optional parameter (default setting is OFF).
 * Any other spyon settings will not result in an error but the spy settings
 * will be ignored.
 *
 * This example builds an object of class JTAHelper to perform the core JTA
 * functions. This allows the test to focus on the relevant aspects.
 */

class XARollback implements JTAParent
{

	/**
	 * Rolls back in two passes: first every xid the resource manager reports as prepared, then
	 * test xids 1 to 100 built against dbname. Exit codes are 2 naming, 3 bad number, 4 illegal
	 * argument, 5 XA, 6 SQL.
	 */
	public static void main (String []argv)
	{
		XAConnection xaCon = null;
		XAResource   xaRes = null;
		Connection   con  = null;
		Statement stmt  = null;
		JTAHelper helper = new JTAHelper();
		XidImpl xid = null;

		String dbtype = null;
		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		boolean spyOn = false;
		int ret = 0;

		dbtype = System.getProperty("dbtype", "progress");
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "xxx");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");

		if ((!spyOnTxt.equalsIgnoreCase("yes")) && (!spyOnTxt.equalsIgnoreCase("no")) && (!spyOnTxt.equalsIgnoreCase("true")) && (!spyOnTxt.equalsIgnoreCase("false")))
		{
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}

		spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

		try
		{
			// bind the datasource
			helper.bindDataSource(dbtype, dbname, host, service, username, password);
			System.out.println("Bound DataSource");
		}
		catch (NamingException ne)
		{
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch (IllegalArgumentException iae)
		{
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT);
		}

		try
		{
			if (spyOn)
			{
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
			}
			xaCon = helper.getXAConnection(dbname);
			System.out.println("Opened XAConnection");
			xaRes = xaCon.getXAResource();
			System.out.println("Got XAResource object");

			// Passing both scan flags returns the whole recovery list in one call.
			Xid[] xids = xaRes.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
			for (int i=0; i<xids.length; i++)
			{
				System.out.println("Processing XA transaction " + (i+1) + " of " + xids.length);
				// The global transaction id is turned into a String with the platform default
				// charset, for display only.
				System.out.println("Xid guid: " + (new String(xids[i].getGlobalTransactionId())));

				// A failed rollback is reported but does not stop the remaining xids from being
				// processed.
				try
				{
					xaRes.rollback(xids[i]);
					System.out.println("Transaction " + (i+1) + " rolled back");
				}
				catch (XAException xe)
				{
					System.out.println("Transaction " + (i+1) + " failed rollback");
				}
			}

			// Each xid is tried with resume, then join, then forget; any XAException in a step is
			// ignored so the loop moves on to the next step or xid.
			for (int i=1; i<=100; i++)
			{
				xid = helper.getXid(i, dbname);
				// try resumes
				try
				{
					// The print runs only after start succeeds, so output appears just for xids
					// the resource manager accepted.
					xaRes.start(xid, XAResource.TMRESUME);
					System.out.println("Rolling back transaction (resume) " + (new String(xid.getGlobalTransactionId())));
					xaRes.end (xid, XAResource.TMSUCCESS);
					xaRes.prepare(xid);
					xaRes.rollback(xid);
				}
				catch (XAException xe)
				{
				}

				try
				{
					xaRes.start(xid, XAResource.TMJOIN);
					System.out.println("Rolling back transaction (join) " + (new String(xid.getGlobalTransactionId())));
					xaRes.end (xid, XAResource.TMSUCCESS);
					xaRes.prepare(xid);
					xaRes.rollback(xid);
				}
				catch (XAException xe)
				{
				}

				try
				{
					xaRes.forget(xid);
					System.out.println("Forgetting transaction " + (new String(xid.getGlobalTransactionId())));
				}
				catch (XAException xe)
				{
				}
			}

			xaCon.close();
			System.out.println("Closed XAConnection");
			helper.unbindSources(dbname);

		}
		catch (XAException xe)
		{
			System.out.println("XAException received");
			System.out.println("Error code: " + xe.errorCode);
			xe.printStackTrace();
			System.exit(XAEXCEPTION);
		}
		catch (NamingException ne)
		{
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			// Error code 4060 is reported as a login failure and the method then returns normally,
			// so the exit status is 0 in that case.
			if (ex.getErrorCode() == MSSQLLOGINFAILURE)
			{
				System.out.println("Login failure to database " + dbname);
			}
			else
			{
				System.out.println("SQL Exception received");
				System.out.println("SQLState:   " + ex.getSQLState());
				System.out.println("Message:    " + ex.getMessage());
				System.out.println("Error code: " + ex.getErrorCode());
				ex.printStackTrace();
				System.exit(SQLEXCEPTION);
			}
		}
	}
}
