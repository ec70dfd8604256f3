/*
 * Drives a crash test over XA. Through an XA connection it recreates two tables, then opens a
 * global transaction that inserts into pub.mytab, ends and prepares that transaction, and closes
 * the XA connection without committing or rolling back the branch. A second, ordinary connection
 * in autocommit mode then inserts up to a million rows into pub.mytab2, and the run expects the
 * database to go down during that loop. If the loop finishes, the test counts as failed, and each
 * error path exits with its own status constant. Settings come from system properties, and
 * JTAHelper supplies the data source binding, the connections and the Xid.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Only main is declared here; the exit codes and PROTABNOTFOUND are used unqualified and resolve
 * through JTAParent.
 */
class XATableLock implements JTAParent 
{ 
	public static void main(String args[])
	{   
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		Statement stmt = null;

		Connection con2 = null;
		PreparedStatement pst2 = null;

		JTAHelper helper = new JTAHelper();
		XidImpl xid = null;
		LogWriter lw = null;

		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		String encr = null;
	    String createTableText = null;

		boolean spyOn = false;
		boolean xactStarted = false;

		int debugLevel = 0;
		int ret = 0;
		int recCount = 0;

		// Retrieve input parameters.
		dbname = System.getProperty("dbname","testdb");
		host = System.getProperty("host","dbhost.example");
		service = System.getProperty("service","1433");
		username = System.getProperty("username","sa");
		password = System.getProperty("password","changeme");

        spyLogFile = System.getProperty("spylogfile", "spy.log");

		spyOnTxt = System.getProperty("spyon", "false");

		debugLevelText = System.getProperty("debuglevel", "0");
		encr = System.getProperty("encr","false");

		// Accepts yes, no, true or false in any case. Any other value is reported and replaced by
		// false, so spyOn below is true only for yes or true.
		if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no") ||
			spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false"))
		{
		}
		else
		{
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}

		spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");

		try
		{
			debugLevel = Integer.parseInt(debugLevelText);

			// This throw happens inside the try, but only NumberFormatException is caught, so an
			// out-of-range level such as 7 escapes main with this message before any LogWriter
			// exists.
			if (debugLevel < 0 || debugLevel > 5)
			{
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}

		// Initialize the LogWriter at the indicated logging level.
		lw = new LogWriter(debugLevel);

		lw.logMessage("Starting XATableLock test");
		lw.logMessage("Is encryption on - " + encr);

		helper.setLogWriter(lw);

		// Each of the three binding failures exits at once with its own status, so the steps below
		// run only after a successful bind.
		try
		{
			lw.logMessage("Binding datasource");
			helper.bindDataSource("progress",dbname,host,service,
					 username, password);
			lw.logMessage("Bound datasource");
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (NumberFormatException nfe)
		{
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch (IllegalArgumentException iae)
		{
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT);
		}

		try
		{
			if (spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes("progress",dbname,
						spyLogFile, true, true);
			}

			lw.logMessage(3, "Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);
			lw.logMessage(3, "Obtaining XAResource");
			xaRes = xaCon.getXAResource();
			lw.logMessage(3, "Obtaining Connection");
			con = xaCon.getConnection();

			lw.logMessage(3, "Setting Transaction Isolation");
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			
			lw.logMessage(3, "Setting AutoCommit");
			// With autocommit off, the drops, the creates and the seed row below share one local
			// transaction, which the commit after the second create ends.
			con.setAutoCommit(false);
			lw.logMessage(3, "Creating Statement");
			stmt = con.createStatement();

			try
			{
				// Dropping first lets a rerun start from fresh tables. Only the table-not-found
				// error code is ignored; any other SQLException is rethrown to the outer handler,
				// which exits with SQLEXCEPTION.
				stmt.executeUpdate("drop table pub.mytab");
			}
			catch (SQLException e) 
			{
        		if (e.getErrorCode() != PROTABNOTFOUND) 
				{
					throw e;
				}
			}
			
			try
			{
				stmt.executeUpdate("drop table pub.mytab2");
			}
			catch (SQLException e) 
			{
        		if (e.getErrorCode() != PROTABNOTFOUND) 
				{
					throw e;
				}
			}

			createTableText = "create table pub.mytab(f1 integer) area \"DataArea1\"";
			lw.logMessage(createTableText);
		
			// Only yes, in any case, adds the encryption clause. True or the default false leaves
			// the table plain, unlike the spyon check, which also accepts true.
			if (encr.equalsIgnoreCase("yes")) {
				createTableText += " encrypt with 'AES_CBC_192'";
				lw.logMessage(createTableText);
		    }
			stmt.executeUpdate(createTableText);

			// Seeds pub.mytab with row 0 in the local transaction, before any XA branch exists.
			stmt.executeUpdate("insert into pub.mytab values (0)");

			createTableText = "create table pub.mytab2(f1 integer, f2 integer) area \"DataArea1\"";
			lw.logMessage(createTableText);
		
			if (encr.equalsIgnoreCase("yes")) {
				createTableText += " encrypt with 'AES_CBC_192'";
				lw.logMessage(createTableText);
		    }
			stmt.executeUpdate(createTableText);
			
			// Commits the drops, the creates and row 0, so no local work is pending on con when
			// the XA branch starts.
			con.commit();
			
			lw.logMessage(3, "Created table");
			lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
			lw.logMessage("Connecting to database using ordinary connection");
			// Opens a separate connection with the same settings plus an extra option string.
			// Autocommit makes each insert into pub.mytab2 commit on its own, independent of the
			// XA branch.
			con2 = helper.getConnection("progress",dbname,host,service,
				username,password,";W=200");
			con2.setAutoCommit(true);
			lw.logMessage(3, "Creating Prepared Statement");
			pst2 = con2.prepareStatement("insert into pub.mytab2 values (?, ?)");

			// Obtain an Xid for the XA transaction
            xid = helper.getXid(1, dbname);
        	lw.logMessage(3, "Got Xid for test");


			// The branch covers only the insert of row 1. start associates con's work with xid,
			// end with TMSUCCESS detaches it, and prepare moves it into the prepared state.
			xaRes.start(xid, XAResource.TMNOFLAGS);
			xactStarted = true;
			lw.logMessage(3, "Started XA transaction");
		
			stmt.executeUpdate("insert into pub.mytab values (1)");
			lw.logMessage(3, "Inserted record to lock table");
						
			xaRes.end(xid, XAResource.TMSUCCESS);
			lw.logMessage(3, "Called XAResource.end()");

			ret = xaRes.prepare(xid);
			lw.logMessage(3, "Called XAResource.prepare()");
			
			System.out.println("Prepared XA transaction to lock schema");
			// These objects are closed after prepare with neither commit nor rollback, so the
			// prepared branch stays unresolved while the loop below runs.
			stmt.close();
			con.close();
			xaCon.close();
			lw.logMessage(3, "Closed statement, connection and XAConnection");
			
			
			lw.logMessage("Crashing database");
			System.out.println("Crashing database");
			
			// Rows are (i, i) for i from 0 to 999999. A failure of any insert jumps to the
			// SQLException handler and exits with SQLEXCEPTION, so only a loop that runs to the
			// end reaches the TESTFAILURE exit.
			for (int i=0; i < 1000000; i++)
			{
				pst2.setInt(1,i);
				pst2.setInt(2,i);
				pst2.executeUpdate();
				recCount++;
				
				// Logs progress at 1000, 2000 and so on, up to 1000000.
				if ((recCount % 1000) == 0)
				{
					lw.logMessage("Wrote " + recCount + " records");
				}
			}
			
			pst2.close();
			con2.close();
			lw.logMessage("Test failed - database did not crash");
			System.out.println("Test failed - database did not crash");
			
			if (spyOn)
			{
				helper.spyOff(con);
			}
			
			helper.unbindSources(dbname);
			System.exit(TESTFAILURE);
		}
		catch (ClassNotFoundException cnfe)
		{
			lw.logMessage("Unable to instantiate JDBC driver class");
			System.out.println("Unable to instantiate JDBC driver class");
			System.exit(DRIVERNOTFOUND);
		}
		catch (XAException xe)
		{
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();

			// If there is a connection and if a transaction has been started,
			// roll back the transaction.
			if (xaRes != null && xactStarted)
			{
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");

				try
				{
					// This path runs only when xactStarted is set, that is after start succeeded.
					// TMFAIL ends the association before the rollback.
					xaRes.end(xid, XAResource.TMFAIL);
					xaRes.rollback(xid);
				}
				catch (XAException xe2)
				{
					lw.logMessage("Unable to complete transaction rollback");
					System.out.println("Unable to complete transaction rollback");
				}
			}
			
			System.exit(XAEXCEPTION);
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			// Display information relating to the SQLException
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " + ex.getSQLState());
			lw.logMessage("Message:    " + ex.getMessage());
			lw.logMessage("Error code: " + ex.getErrorCode());
			System.exit(SQLEXCEPTION);
		} 
	}
}
