/*
 * Runs as a worker thread that reads its settings from the inherited argList, connects through a
 * pooled data source, and runs the same parameterized select twice: once before and once after a
 * driver-specific "connect ... as catalog" statement. The TIL code picks the JDBC isolation level
 * and the required arguments are checked before any connection is made. The data source is looked
 * up by cpdsname in a file-system JNDI context rooted at the working directory. Each result row is
 * printed tab-separated. The phase string records the current step so each catch block can report
 * where a failure happened. The connection is closed last.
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

public class pcconmdbq1 extends ThreadParent {

	/**
	 * Static, so one value is shared by every instance of this class and every thread running one.
	 */
	static int savesqlsrvid = 0;

    /**
     * Finds which server process serves this session by joining the _Connect table to
     * _MyConnection on the user id and reading _Connect-Server from the first matching row.
     * Returns -1 when no row matches or when any SQLException occurs.
     */
    public int getServerNumber(Connection con) {

        ResultSet rsc = null;
        Statement st = null;
        int serverNum = -1;

        // get what server process this connection rides on
        try {
            st = con.createStatement();
            rsc = st.executeQuery(
                    "select \"_Connect-Server\" from "
                            + "pub.\"_Connect\" c, pub.\"_MyConnection\" m "
                            + "where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");

            if (rsc.next()) {
                serverNum = rsc.getInt(1);
            }
            rsc.close();
            st.close();
            return (serverNum);
        } catch (SQLException se) {
            return (serverNum);
        }

    }

	public void run() {
		String username = null; String password = null; String cpdsname = ""; String til = null;
		String commitText = null; String cdb = ""; String catalog="";
		String table = ""; String sfield = ""; 
		Connection con = null;
		ResultSet rs = null; ResultSetMetaData rsmd = null;
		PreparedStatement pst = null;
		// Used as is when TIL is absent or empty, because only the four recognised codes replace
		// it.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; boolean commitFlag = false;
		String phase = ""; String parmTranslated = "";
		int columnTotal = 0, j = 0;
		int sqlsrvid = 0;
		String selectStr = "";
		String connectStr = "";

		//should retrieve the TIL value here
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		cdb = (String)argList.get("cdb");
		catalog = (String)argList.get("catalog");
		table = (String)argList.get("table");
		sfield = (String)argList.get("sfield");
		username = (String)argList.get("username");
		password = (String)argList.get("password");
		cpdsname = (String)argList.get("cpdsname");

		// Any non-null value sets the flag, even an empty string; the flag is only logged.
		if (commitText != null)
			commitFlag = true;

		//determine the appropriate TIL and log it
		//can only be RU, RC, RR or S
		if (til == null)
			til = "";
		// The codes are matched without regard to case, so "rc" and "RC" both give
		// TRANSACTION_READ_COMMITTED.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else if (til.equals("")) {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");	
		} else {
				// Any other code, such as "X", ends the thread here before any parameter check or
				// connection.
				System.out.println("Thread " + threadID + 
				 "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				return;
		}

		// username, cdb, cpdsname, table and sfield must be non-empty; catalog and password are
		// not checked. An empty catalog still goes into both SQL strings, giving "select * from
		// .t".
		if (!username.equals("") && !cdb.equals("") && !cpdsname.equals("") && !table.equals("") && !sfield.equals("")) {
			logMessage("Username: " + username);
			logMessage("Commit: " + commitFlag);
			logMessage("auxiliary db: " + cdb);
			logMessage("catalog: " + catalog);
			logMessage("table: " + table);
			logMessage("sfield: " + sfield);
			logMessage("cpdsname: " + cpdsname);
		}
		else {
			// Each empty argument is appended in turn; with table and sfield empty the message is
			// "pcconmdbq1 - missing parameters: table sfield".
			String errorString = "pcconmdbq1 - missing parameters:";
			if (username.equals(""))
				errorString = errorString + " username";
			if (cdb.equals(""))
				errorString = errorString + " cdb";
			if (table.equals(""))
				errorString = errorString + " table";
			if (sfield.equals(""))
				errorString = errorString + " sfield";
			if (cpdsname.equals(""))
				errorString = errorString + " cpdsname";
			
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}

        try {
            try {
			System.out.println("Get connection using CP datasource");		

	                //getting dataSource
	                Hashtable env = new Hashtable(11);
			// A file-system JNDI provider with "file:." resolves cpdsname against bindings stored
			// in the current working directory. This is the same context removedsn unbinds from.
			env.put("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");
			env.put("java.naming.provider.url", "file:.");
			DirContext ctx = new InitialDirContext(env);
			PooledConnectionDataSource cpds = (PooledConnectionDataSource)ctx.lookup(cpdsname);

			//use factory method to get a Connection
			con = cpds.getConnection(username, password); 
			// The number is only printed; -1 shows that the lookup query failed or matched
			// nothing.
			sqlsrvid = getServerNumber(con);
			System.out.println("sqlsrvid: " + Integer.toString(sqlsrvid));

            } catch (NamingException ne) {
                System.out.println("Naming exception binding DataSource");
                // System.exit stops the whole JVM with status 2, ending every thread, not only
                // this one.
                System.exit(2);
            }

			//set TIL for the current connection once and once only
			con.setTransactionIsolation(isolationLevel);
			con.setAutoCommit(false);

			// Reads back the level the driver actually applied, which is logged rather than the
			// requested one; any value outside the four levels, such as TRANSACTION_NONE, falls to
			// the default branch.
			int currentTIL = con.getTransactionIsolation();
			switch (currentTIL) {
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					break;
				default:
					logMessage("Transaction isolation set to nothing");		
					break;
			}

			

			// Names are concatenated into the SQL and only the bound value is a parameter. With
			// catalog "c1", table "t" and sfield "id" this gives "select * from c1.t where id <=
			// ?".
			selectStr = "select * from " 
							+ catalog + "."
							+ table
							+ " where " 
							+ sfield 
							+ " <= ?";

			// With cdb "aux" and catalog "c1" this gives "connect 'aux' as catalog c1".
			connectStr = "connect '" + cdb + "' as catalog " + catalog;
			//DataDirect Connect for JDBC specific

			// select from the catalog once before connecting it and once after
			try{
				System.out.println("Select from a catalog");
				logMessage("Select from a catalog");
				System.out.println(selectStr);

				phase = "1st creating prepare statement ";
				pst = con.prepareStatement(selectStr);

				phase = "1st setInt";

				// Binds 20, so only rows whose sfield is at most 20 are returned.
				pst.setInt(1, 20);

				phase = "1st executeQuery";
				// Errors from this first select are caught just below and only logged, so the
				// connect step still runs afterwards.
				rs = pst.executeQuery();

				rsmd = rs.getMetaData();
				columnTotal = rsmd.getColumnCount();
						
				while (rs.next()) {
					for (j = 1; j <= columnTotal; j ++)
						System.out.print(rs.getString(j) + "\t");
							
					System.out.println();
				}

				rs.close();
				pst.close();
			}
			catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase
				 + " - message - " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}

			//DataDirect Connect for JDBC specific only
			// connect the auxiliary database as a catalog, then run the select again
				System.out.println("Connect to a catalog");
				logMessage("Connect to a catalog");
				System.out.println(connectStr);
				phase = "Create prepare statement to connect catalog";
				// Sent with executeUpdate because the statement returns no result set.
				pst = con.prepareStatement(connectStr);
				phase = "executeUpdate to connect catalog";
				pst.executeUpdate();
				pst.close();

				System.out.println("Select from a catalog after connect catalog");
				logMessage("Select from a catalog after connect catalog");
				System.out.println(selectStr);

				phase = "2nd creating prepare statement ";
				// Reuses the pst variable after the connect statement has been closed. The same
				// select now runs with the catalog connected.
				pst = con.prepareStatement(selectStr);

				phase = "2nd setInt";

				pst.setInt(1, 20);

				phase = "2nd executeQuery";
				rs = pst.executeQuery();

				rsmd = rs.getMetaData();
				columnTotal = rsmd.getColumnCount();
						
				while (rs.next()) {
					for (j = 1; j <= columnTotal; j ++)
						System.out.print(rs.getString(j) + "\t");
							
					System.out.println();
				}

				rs.close();
				pst.close();

        } 
        catch (SQLException ex) {
			// Catches failures from the setup, the connect step or the second select; it skips the
			// rest of those steps but still lets the close below run.
			System.out.println("Thread " + threadID + " failed while " + phase
			 + " - message - " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
        }
		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		
		try {
			phase = "Close the prepare statement";

			// Overwrites the previous phase at once, so any failure here is reported as closing
			// the connection.
			phase = "Close the connection";
			System.out.println("Close connection handle");
			con.close();
			
		} 
        catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed while " + phase
			 + " - message - " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

	} //end run method
} //end pcconmdbq1 class
