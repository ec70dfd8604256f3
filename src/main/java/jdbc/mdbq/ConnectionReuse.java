/*
 * Checks that a connection taken from a connection pool still works with catalogs: a select
 * through a catalog is tried before the catalog is attached and again after. The pooled data
 * source is looked up by name through a file-system JNDI context in the current directory, and
 * getServerNumber asks the database which server handles this connection. The static savesqlsrvid
 * keeps the first server number seen in this JVM, so later runs print "Reuse connection ..." when
 * both the saved and current numbers are 1. Results go to standard output, and the run ends by
 * closing the connection handle without a commit or rollback.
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

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

public class ConnectionReuse extends ThreadParent {
     /**
      * Static, so the value is shared by every instance and set by whichever run first finds it at
      * zero.
      */
     static int savesqlsrvid = 0;
     
     /**
      * Returns the server number from the first row of the lookup, -1 when the query returns no
      * rows, and -1 when any SQLException is thrown.
      */
     public int getServerNumber(Connection con) {
     	ResultSet rsc = null;
        Statement st = null;
        int serverNum = -1;
        
        try {
    	 st = con.createStatement();
    	 // Joins the connection table to the caller's own connection row on user id, so the answer
    	 // concerns this connection's user.
    	 rsc = st.executeQuery("select \"_Connect-Server\" from pub.\"_Connect\" c, pub.\"_MyConnection\" m where c.\"_Connect-Usr\" = m.\"_MyConn-UserId\"");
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

	@Override
	public void run() {
		String	username = null;
		String	password = null;
		String	hostname = null;
		String	service  = null;
		String	dbname	 = null;

		String	til	 = null;
		String	commitText = null;
		String	db 	 = "";
		String	catalog = "";
		String	table	 = "";
		String	sfield	 = "";

		Connection con  = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		PreparedStatement pst = null;

		int	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;

		String phase = "";

		String parmTranslated = "";
        int     columnTotal = 0;
        int j = 0;
        int sqlsrvid = 0;
        String selectStr = "";
        String connectStr = "";
        
		// Unlike the $-prefixed keys, username and password are read under plain keys; all values
		// are null when the key is absent.
		dbname 	 = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		til 	 = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");
        db    = (String)argList.get("db");
        catalog    = (String)argList.get("catalog");
        table  = (String)argList.get("table");
        sfield = (String)argList.get("sfield");
        username = (String)argList.get("username");
        password = (String)argList.get("password");

		// Any non-null "commit" value sets commitFlag; the rest of this run never reads it.
		if (commitText != null)
			commitFlag = true;

		// A missing or empty til logs the default and carries on.
		if (til == null)
			til = "";
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (!til.equals("")) {
			System.out.println ("Thread "+threadID+"Invalid transaction isolation level specified: "+til);
			logMessage ("Invalid transaction isolation level specified: "+til);
			// Unlike ConnectCatalog, there is no rendezvous to leave, so an invalid level simply
			// ends the thread.
			return;
		} else {
			System.out.println ("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// catalog is not among the required values; driver and url are not read here because the
		// connection comes from the data source.
		if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
		    db.equals("") || table.equals("") || sfield.equals("")) {

			String errorString = "ConnectionReuse - missing parameters:";

			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (db.equals(""))
				errorString += " db";
			if (table.equals(""))
				errorString += " table";
			if (sfield.equals(""))
				errorString += " sfield";

			System.out.println (errorString);
			logMessage (errorString);
			
			return;
		}
        
		logMessage ("Username: " + username);
		logMessage ("Database: " + dbname);
		logMessage ("Host:     " + hostname);
		logMessage ("Service:  " + service);
		logMessage ("Commit: " + commitFlag);
        logMessage ("auxiliary db: " + db);
        logMessage ("catalog: " + catalog);
        logMessage ("table: " + table);
        logMessage ("sfield: " + sfield);

		/* Main JDBC processing section */
		try {
 
            try {
            System.out.println("Get connection using CP datasource");
            // The JNDI environment uses a file-system context rooted at "file:.", so the data
            // source named "cpxxx" must already be bound in the working directory.
            Hashtable env = new Hashtable(11);
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, "file:.");
            DirContext ctx = new InitialDirContext(env);

            PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup("cpxxx");
            con  = cpds.getConnection(username,password);
            // Example: the first run gets server 1, so savesqlsrvid becomes 1; a later run that
            // also gets 1 prints the reuse message. If the first result is -1, the saved value
            // becomes -1 and is never replaced.
            sqlsrvid = getServerNumber(con); 
            System.out.println("savesqlsrvid: " + Integer.toString(savesqlsrvid));
			System.out.println("sqlsrvid: " + Integer.toString(sqlsrvid));
			if (savesqlsrvid == 0) savesqlsrvid = sqlsrvid;	
		    if (savesqlsrvid == 1 && sqlsrvid == 1)
			    System.out.println("Reuse connection ...");

           } catch(NamingException ne) {
            System.out.println("Naming exception binding DataSource");
            // A lookup failure exits the JVM with status 2 instead of going to the SQL handlers.
            System.exit(2);
            }
         
            // Level and auto-commit are set on the handle taken from the pool, after the server
            // check.
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit( false );

            int currentTIL = con.getTransactionIsolation();
            switch (currentTIL) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;

                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;

                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;

                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;

                default:
                    logMessage ("Transaction isolation set to nothing");
                    break;
            }

        	// Example: catalog "cat", table "t", sfield "id" give: select * from cat.t where id <=
        	// ? and connect 'x' as catalog cat.
        	selectStr = "select * from " + catalog + "." + table + " where " + sfield + " <= ?"; 
            connectStr = "connect '" + db + "' as catalog " + catalog; 
            
            /* pst should fail */
            try {
            // This first select runs before the catalog is attached; its own catch logs the error
            // so the run goes on to attach the catalog.
            System.out.println ("Select from a catalog, should fail!!!");
            logMessage ("Select from a catalog, should fail!!!");
            System.out.println (selectStr);
            phase = "1st creating prepare statement ";
            pst = con.prepareStatement(selectStr);
            phase = "1st setInt";
            // Both selects bind 20, returning rows whose sfield is 20 or less.
            pst.setInt(1, 20);

            phase = "1st executeQuery";
            rs = pst.executeQuery ();
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next ()) {
				for (j=1; j<=columnTotal; j++) {
					System.out.print(rs.getString(j)+"\t");
				}
				System.out.println();
			}
            rs.close();
            pst.close();  
            } catch (SQLException ex) {
		    System.out.println ("Thread "+threadID+" failed while " + phase + " - message: " + ex.getMessage ());
		    logMessage ("SQL Exception received while " + phase);
		    logMessage ("SQLState: " + ex.getSQLState ());
		    logMessage ("Message:  " + ex.getMessage ());
		    logMessage ("Error Code:   " + ex.getErrorCode ());
	    	} catch (Exception e) {
            System.out.println ("Unexpected exception received");
            logMessage ("Unexpected exception received");
            e.printStackTrace();
			}
			
			/* Connect to catalog */
			System.out.println ("Connect to a catalog");
			logMessage ("Connect to a catalog");
			System.out.println (connectStr);
            phase = "Create prepare statement to connect catalog";
            // The connect is sent through a prepared statement and executeUpdate, not a plain
            // Statement.
            pst = con.prepareStatement(connectStr);
    		phase = "executeUpdate to connect catalog"; 
            pst.executeUpdate();
            pst.close();
            
			
            System.out.println ("Select from a catalog after connect catalog");
            logMessage ("Select from a catalog after connect catalog");
            System.out.println (selectStr);
            phase = "2nd creating prepare statement ";
            // Same select as the first try, now after the connect; here a failure goes to the
            // outer handler and skips the rest of the work.
            pst = con.prepareStatement(selectStr);
            phase = "2nd setInt";
            pst.setInt(1, 20);

            phase = "2nd executeQuery";
            rs = pst.executeQuery ();
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next ()) {
				for (j=1; j<=columnTotal; j++) {
					System.out.print(rs.getString(j)+"\t");
				}
				System.out.println();
			}
            rs.close();
            pst.close();

			} catch (SQLException ex) {
				System.out.println ("Thread "+threadID+" failed while " + phase + " - message: " + ex.getMessage ());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState ());
				logMessage ("Message:  " + ex.getMessage ());
				logMessage ("Error Code:   " + ex.getErrorCode ());
			} catch (Exception e) {
				System.out.println ("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}

	    try {
					phase = "Close the prepare statement";

				phase = "Close the connection";
				System.out.println ("Close connection handle");
				// Only the connection is closed; the statements were closed after each use, and no
				// commit or rollback is made first.
				con.close();
			} catch (SQLException ex) {
				System.out.println ("Thread "+threadID+" failed while " + phase + " - message: " + ex.getMessage ());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState ());
				logMessage ("Message:  " + ex.getMessage ());
				logMessage ("Error Code:   " + ex.getErrorCode ());
			} catch (Exception e) {
				System.out.println ("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
		return;
	}

}
