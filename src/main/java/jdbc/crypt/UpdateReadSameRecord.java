/*
 * Runs a two-connection locking check against the Customer table, taking its settings from the
 * inherited argList and writing progress through the inherited logMessage. Connection 1 updates
 * customer 12 and leaves the transaction open. After a file named flagfile appears, connection 2
 * selects the same row, and the log expects that select to fail. Any rows that do come back are
 * written to UpdateReadSameRecord.out. Both transactions are then rolled back, the connections are
 * closed, and a SQLDoneFile marker is written.
 */
package jdbc.crypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

   public class UpdateReadSameRecord extends ThreadParent {

	public UpdateReadSameRecord() {}

	public void run() {
		String			username = null;
		String			password = null;
		String			hostname = null;
		String			service = null;
		String			dbname = null;
				
		String			driverClass = null;
		String			url = null;
		String			table = null;
		Connection		con1 = null;
		Connection		con2 = null;

		ResultSet		rs = null;
		ResultSetMetaData	rsmd = null;
		int 			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		int				columnTotal = 0;
		boolean			commitFlag = false;
		String			stmtText = "";
		String			phase = "";
		
		PrintWriter             fFileHandle = null;
		PrintWriter	fHandle = null;
		
		
		// Database, host and service come from keys with a leading $, while driver, url, table and
		// credentials come from plain keys.
		dbname   = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service  = (String) argList.get("$service");
		
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		username = (String) argList.get("username");
		password = (String) argList.get("password");
		
		// The username and the $ keys count as missing when empty, while driver, url and table
		// count as missing when null. If anything is missing, no connection is made and no done
		// file is written.
		if (username.equals("") 
			|| dbname.equals("") 
			|| hostname.equals("") 
			|| service.equals("") 
			|| driverClass == null 
			|| url == null
			|| table == null) {
		
			// Each absent item adds its name, so a missing dbname and url give "Missing
			// parameters: dbname url".
			String errorString = "Missing parameters:";
			if (username.equals(""))
				errorString = errorString + " username";
			if (dbname.equals(""))
				errorString = errorString + " dbname";
			if (hostname.equals(""))
				errorString = errorString + " hostname";
			if (service.equals(""))
				errorString = errorString + " service";
			if (table == null)
				errorString = errorString + " table";
			if (driverClass == null)
				errorString = errorString + " driver";
			if (url == null)
				errorString = errorString + " url";
				
			System.out.println(errorString);
			logMessage(errorString);
		} else {
		
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("Primary table: " + table);
			logMessage("Commit: " + commitFlag);
			
			try {
				//
				// Register the driver
				//
				logMessage("Instantiating the driver");
				// Loading the class lets the driver register itself with DriverManager. If the
				// class is not found, control goes to the ClassNotFoundException handler below.
				Class.forName(driverClass);

				// The phase string records the current step so that the SQLException handlers can
				// report where the failure happened.
				phase = "creating connections";

				//
				//  Create the two database connections
				//
				logMessage("READY TO CONNECT");
				logMessage("Creating database connection 1");
				con1 = DriverManager.getConnection(url, username, password);
				logMessage("WAS CONNECTED");
				
				// With autocommit off, the update from connection 1 stays uncommitted, and its row
				// lock is held until the rollback in the cleanup block.
				con1.setTransactionIsolation(isolationLevel);
				con1.setAutoCommit(false);
				
				logMessage("Creating database connection 2");
				con2 = DriverManager.getConnection(url, username, password);
				logMessage("WAS CONNECTED");

				con2.setTransactionIsolation(isolationLevel);
				con2.setAutoCommit(false);

                                try {
                                    // If the output file cannot be created, System.exit stops the
                                    // whole JVM with status 1, not just this thread.
                                    FileOutputStream f = new FileOutputStream("UpdateReadSameRecord.out");
                                    fHandle = new PrintWriter(f);

                                } catch (FileNotFoundException fi) {
                                    System.err.println ( "Unexpected out file create error: " + fi.getMessage() );
                                    System.exit(1);
                                }


				//
				//  Create the statement for the first Cust table
				//
				phase = "creating statement 1";
				logMessage("creating statement 1");
				Statement st1 = con1.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				
				//
				//  Execute a sql update statement
				//
				phase = "executing update query from connection 1";
				logMessage("Executing update from connection 1 on table Customer where CustNum = 12");
				logMessage("Update PUB.Customer set CreditLimit = 10000 where CustNum = 12");
				
				// The update is not committed, so customer 12 stays changed only inside connection
				// 1's open transaction while connection 2 reads.
				st1.executeUpdate("Update PUB.Customer set CreditLimit = 10000 where CustNum = 12");
				
                                //
                                //  Busy-wait until the flag file appears
                                //
                                File flagF = new File("flagfile");
                                // The empty loop body polls the file system with no delay or
                                // timeout until flagfile exists in the working directory. Until
                                // then the thread never reaches the select.
                                while ( !flagF.exists ())
                                {
                                }

                                //
                                //  Create the statement for the second Cust table
                                //
                                phase = "creating statement 2";
                                logMessage("creating statement 2");
                                Statement st2 = con2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                                //
                                //  Execute a sql select statement
                                //
                                phase = "executing select query from connection 2";
                                logMessage("Executing select from connection 2 on table Customer where CustNum = 12");
								logMessage("Customer record where CustNum = 12 is locked - select query should fail...");

                                // This inner try lets a failing select be logged as the expected
                                // result. Execution then continues to the rollback instead of
                                // reaching the outer handler.
                                try {
                                   stmtText = "Select * from PUB.Customer where CustNum = 12";
                                   logMessage(stmtText);
                                   phase = "executing select query";
                                   rs = st2.executeQuery(stmtText);
                                   rsmd = rs.getMetaData();
                                   columnTotal = rsmd.getColumnCount();
                                   // Each row becomes one line of tab-terminated column strings;
                                   // for example, a three-column row prints value, tab, value,
                                   // tab, value, tab, then a newline. Each line is flushed as it
                                   // is written.
                                   while (rs.next()) {
                                       for (int j = 1; j <= columnTotal; j++) {
                                           fHandle.print (rs.getString(j) + "\t");
                                       }
                                       fHandle.println ();
                                       fHandle.flush();
                                   }
                                   rs.close();
                                } catch (java.sql.SQLException ex) {
                                   logMessage("Select query failed");
                                   System.out.println("SQL Error code: " + ex.getErrorCode());
                                   logMessage("SQLState:   " + ex.getSQLState());
                                   logMessage("Message:    " + ex.getMessage());
                                   logMessage("Error code: " + ex.getErrorCode());
                                }

			} catch (java.sql.SQLException ex) {
				System.out.println("Thread failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} 
			catch (ClassNotFoundException fex)
            {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
			catch (Exception e)
			{
				// Other exceptions are logged without their message, and cleanup still runs
				// afterwards.
				logMessage("Unexpected exception received");
			}	


			// This block runs whether or not the steps above succeeded. The rollback on connection
			// 1 discards the CreditLimit change and releases its lock before the connections are
			// closed.
			try {
				phase = "Rolling back transactions";
				logMessage("Rolling back transactions");
				con1.rollback();
				con2.rollback();
				phase = "Close the statement";
				phase = "Close the connections";
				con1.close();
				con2.close();
			} catch (java.sql.SQLException ex) {
				System.out.println("Thread failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch (Exception e)
			{
				logMessage("Unexpected exception received here");
				logMessage("Message:  " + e.getMessage());
				e.printStackTrace();
			}
			logMessage("disconnect");

                        // The marker file holds a fixed sentence and is flushed so that its text
                        // reaches disk. A missing-file error and any other error are each reported
                        // only on standard error.
                        try
                        {
                                FileOutputStream fFile = new FileOutputStream("SQLDoneFile");
                                fFileHandle = new PrintWriter(fFile);
                                fFileHandle.print ("UpdateReadSameRecord is done.");
                                fFileHandle.flush();
                        } catch (FileNotFoundException fi) {
                                System.err.println ( "Unexpected out file create error: " + fi.getMessage() );
                        } catch (Exception fe) {
                                System.err.println ( "Unexpected file error." );
                        }
		}
    }
}
