/*
 * Runs as one worker thread that reads its settings from argList and takes a connection from a
 * pooled data source found by a JNDI lookup. It then prints the server number that the connection
 * reports and runs a fixed query, printing every row with tabs between the columns. The "TIL"
 * argument sets the isolation level and auto-commit is off. The work ends with a commit when a
 * "commit" argument is present and with a rollback otherwise. Progress and errors go both to
 * standard output and to logMessage from ThreadParent.
 */
package jdbc.mdbq;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

public class SimplePC extends ThreadParent {
	/**
	 * Static, so every SimplePC thread in the JVM sees the same value; the first run that finds it
	 * at 0 stores its own server number, and later runs only print it beside their own.
	 */
	static int savesqlsrvid = 0;

	/**
	 * Reads the first column of the first row of a system-table join that matches the connect
	 * table's user column to the current connection's user id; the caller's connection stays open.
	 */
	public int getServerNumber(Connection con) {
		ResultSet rsc = null;
		Statement st = null;
		// Returned unchanged both when no row comes back and when any SQLException is thrown, so
		// callers see -1 for either case.
		int serverNum = -1;
		try {
			st = con.createStatement();
			rsc = st.executeQuery(
					"select \"_Connect-Server\" from pub.\"_Connect\" c, pub.\"_MyConnection\" m where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");

			if (rsc.next()) {
				serverNum = rsc.getInt(1);
			}

			rsc.close();

			st.close();
			return serverNum;
		} catch (SQLException se) {
			return serverNum;
		}
	}

	public void run() {
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String til = null;
		String commitText = null;

		Connection con = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		PreparedStatement pst = null;
		// Kept when TIL is "RU" or absent.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		String phase = "";
		String parmTranslated = "";
		int columnTotal = 0;
		int j = 0;
		int sqlsrvid = 0;

		username = (String) (argList.get("$username"));
		password = (String) (argList.get("$password"));
		dbname = (String) (argList.get("$dbname"));
		hostname = (String) (argList.get("$host"));
		service = (String) (argList.get("$service"));
		til = (String) (argList.get("TIL"));
		commitText = (String) (argList.get("commit"));

		// Any value, even an empty one, turns commit on; only a missing argument leads to
		// rollback.
		if (commitText != null) {
			commitFlag = true;
		}

		// A missing "TIL" argument is treated as an empty one: READ UNCOMMITTED.
		if (til == null) {
			til = "";
		}
		// Codes are matched ignoring case, so "rc" gives READ COMMITTED; an unknown non-empty code
		// ends the thread before any connection is made.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else if (!til.equals("")) {
			System.out.println("Thread " + threadID
					+ "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		} else { // if til is empty, use the read uncommitted iso
			System.out
					.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// All four settings must be non-empty; the password is neither checked here nor logged.
		if (!(username.equals("")) && !(dbname.equals(""))
				&& !(hostname.equals("")) && !(service.equals(""))) {
			// print out the parameters
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Commit: " + commitFlag);

			try {
				try {
					System.out
							.println("Get connection using CP datasource");
					Hashtable env = new Hashtable(11);
					env.put("java.naming.factory.initial",
							"com.sun.jndi.fscontext.RefFSContextFactory");
					// "file:." resolves the lookup against bindings stored under the process
					// working directory.
					env.put("java.naming.provider.url", "file:.");
					DirContext ctx = new InitialDirContext(env);
					PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx
							.lookup("cpxxx");
					con = cpds.getConnection();
					sqlsrvid = getServerNumber(con);
					System.out.println("savesqlsrvid: "
							+ Integer.toString(savesqlsrvid));
					System.out.println("sqlsrvid: "
							+ Integer.toString(sqlsrvid));
					// Example: the first thread sees 0 and stores its id, say 3; later threads
					// print 3 next to their own id.
					if (savesqlsrvid == 0) {
						savesqlsrvid = sqlsrvid;
					}

				} catch (NamingException ne) {
					System.out
							.println("Naming exception binding DataSource");
					// A naming failure stops the whole JVM with status 2, not just this thread.
					System.exit(2);
				}

				// The level is set, then read back, so the log shows the level the driver actually
				// holds, which may differ from the one requested.
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(false);
				int currentTIL = con.getTransactionIsolation();
				switch (currentTIL) {
				case Connection.TRANSACTION_NONE:
					logMessage("Transaction isolation set to nothing");
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					break;
				default:
					logMessage("Transaction isolation set to nothing");
					;
				}
				// phase names the current step so the catch below can report where the failure
				// happened.
				phase = "creating prepare statement ";
				pst = con
						.prepareStatement("select * from abc.pub.foo where fooid <= 10");
				phase = "executeQuery ";
				rs = pst.executeQuery();
				rsmd = rs.getMetaData();
				columnTotal = rsmd.getColumnCount();
				while (rs.next()) {
					// JDBC columns are 1-based, so j runs from 1 to columnTotal inclusive.
					for (j = 1; j <= columnTotal; j++) {
						System.out.print(rs.getString(j) + "\t");

					}
					System.out.println();
				}

			} // end of TRY block
			catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while "
						+ phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			} // end of CATCH block

			// Runs whether or not the first block failed, so the transaction is always ended; an
			// exception here skips the closes that follow it.
			try {
				if (commitFlag == true) {
					phase = "Commit the work";
					con.commit();
				} else {
					phase = "Rollback the work";
					con.rollback();
				}
				phase = "Close the prepare statement";
				rs.close();
				pst.close();
				con.close();

			}

			catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while "
						+ phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			} // end of CATCH block

		}
		else { // we must be missing something
			// Names each empty setting, e.g. an empty host and service give "SimplePC - missing
			// parameters: hostname service".
			String errorString = "SimplePC - missing parameters:";
			if (username.equals("")) {
				errorString += " username";
			}

			if (dbname.equals("")) {
				errorString += " dbname";
			}

			if (hostname.equals("")) {
				errorString += " hostname";
			}

			if (service.equals("")) {
				errorString += " service";
			}

			System.out.println(errorString);
			logMessage(errorString);
		} // end of else block
	} // end of run method
} // end of SimplePC class
