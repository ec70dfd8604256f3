/*
 * Runs a fixed read-and-modify sequence against one table on a thread and writes each result set
 * to a file named from threadID. run reads and checks its arguments, opens that file, and connects
 * with auto-commit off. It then alternates changes with a full select ordered by id: an initial
 * read, inserts of ids 1 to 10, an update of ids 1 to 5, and a delete of every row, with
 * printResult dumping the table after each step. The transaction is then committed if a commit
 * argument was given and rolled back otherwise, and the statement and connection are closed.
 */
package jdbc.thread;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JQuery extends ThreadParent {
    private Random     randomGen = new Random();

    /**
     * synchronized on this instance, so two calls on the same object cannot interleave their
     * output. It writes either an empty-set line or a header plus one space-separated line per
     * row, with a null column printed as null, then flushes and closes the result set. SQL errors
     * are logged and swallowed, so the caller carries on.
     */
    private synchronized void printResult(ResultSet rs, PrintWriter fHandle) 
	throws Exception
    {
	try {
	    // The first next() both tests for an empty set and moves to row one, which is why the loop
	    // below is a do-while.
	    if (!rs.next()) {
		fHandle.println("The resultSet is empty");   
	    } else {
	      ResultSetMetaData rsmd = rs.getMetaData();
	      int columnTotal = rsmd.getColumnCount();
	      
	      fHandle.println("The resultset : ");
	      
	      do {
		for(int i = 1; i <= columnTotal; i++) {
		  fHandle.print(rs.getString(i) + " ");
		}
		fHandle.println();
	      } while (rs.next());
	    }
	    
	    fHandle.flush();   
	    // The set is closed here, so each later dump needs a fresh query.
	    rs.close();
	} catch (SQLException ex) {
	    logMessage("SQLState: " + ex.getSQLState());
	    logMessage("Message:  " + ex.getMessage());
	    logMessage("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
	    System.out.println("Unexpected exception received");
	    logMessage("Unexpected exception received");
	    e.printStackTrace();
	}
    }


    /**
     * This function returns a string containing len random characters
     * in it.
     */

    private String makeRandomString(int len) {
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        
        // Draws len indexes in [0, 62), so len 3 gives a three-character string.
        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }
        
        return returnVal;
    }


    public void run()
    {
        //
        // Higher order stuff
        //
        String username  = null;
        String password  = null;
        String hostname  = null;
        String service   = null;
        String dbname    = null;
        String driverClass = null;
	String url       = null;
        String table     = null;
        String field     = null;
        String til       = null;
        String commitText = null;
        String lenText = null;

        //
        // JDBC objects
        //
        Connection         con  = null;
        ResultSet          rs   = null;
        Statement          st  = null;
        PreparedStatement  pst  = null;

        //
        // Statement stuff
        //
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int defaultLen = 20;
        boolean commitFlag = false;
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";

	// Declared outside the try so the SQLException handler can report i-1 as the count of inserts
	// that ran.
	int i = 0;

	//
	// Output file stuff
	//
	PrintWriter fHandle = null;

        // Keys starting with $ carry the account and server identity; the rest select the driver
        // and the target.
        username    = (String)argList.get("$username");
        password    = (String)argList.get("$password");
        dbname      = (String)argList.get("$dbname");
        hostname    = (String)argList.get("$host");
        service     = (String)argList.get("$service");
        driverClass   = (String)argList.get("driver");
        url         = (String)argList.get("url");
        table       = (String)argList.get("table");
        field       = (String)argList.get("field");
        til         = (String)argList.get("TIL");
        commitText  = (String)argList.get("commit");
        lenText     = (String)argList.get("len");

        //
        // Validate and translate the parms that should be int's
        //
        try {
            // On a parse failure, parmTranslated names the value in the message.
            parmTranslated = "len";
            if (lenText != null) len = Integer.parseInt(lenText);
        }
        catch(NumberFormatException e) {
            System.out.println("Thread " + threadID + 
                           " unable to translate " +
                           parmTranslated +
                           " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Any commit value at all turns commit on; only its absence means roll back.
        if (commitText != null) commitFlag = true;

        //
        // Validate the transaction isolation level and translate it
        // to the JDBC value
        //
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else if (til.equals("")) {
            System.out.println("Transaction isolation level " + 
                               "not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level " + 
                               "not specified - using READ UNCOMMITTED");
        } else {
            System.out.println("Thread " + threadID +
                               "Invalid transaction isolation " +
                               "level specified: " + til 
                               );
            logMessage("Invalid transaction isolation level specified: " +
                               til);
            return;
        }

        // Only the connection identity, driver, url, table and field are required here; if one is
        // missing, control drops to the report at the end.
        if (! (username.equals("")  ||
               dbname.equals("")    ||
               hostname.equals("")  ||
               service.equals("") ||
               driverClass == null    ||
               url == null ||
               table == null ||
               field == null)) {
            if (len == 0) {
                logMessage("String length not specified - assuming " + defaultLen + " bytes");
                len = defaultLen;
            }

            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Primary table: " + table);
            logMessage("Primary search field: " + field);
            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);

	    //
	    // Create the output file
	    //
	    try {
			// The name uses the trimmed threadID, so an ID of " 3" writes thread3.out; if the file
			// cannot be created, System.exit(1) stops the whole JVM, not just this thread.
			FileOutputStream f = new FileOutputStream("thread" + threadID.trim() + ".out");
			fHandle = new PrintWriter(f);
	    } catch (FileNotFoundException fi) {
			System.err.println("Unexpected out file create error: " +
					   fi.getMessage());
			System.exit(1);
	    } catch (IOException e) {
			System.err.println("Unexpected I/O exception: " +
					   e.getMessage());
			System.exit(1);
	    }

            //
            // Get to the JDBC driver and database
            //
            try {
		Class.forName(driverClass);
                phase = "creating connection";
                con = DriverManager.getConnection(url, username, password);
                con.setTransactionIsolation(isolationLevel);
		// With auto-commit off, all the steps below form one transaction that ends with the commit
		// or rollback.
		con.setAutoCommit(false);

                // The level is read back because a driver may apply a different one than
                // requested; the switch only logs it.
                int currentTIL = con.getTransactionIsolation();
                switch (currentTIL) {
                        case Connection.TRANSACTION_READ_UNCOMMITTED:
                        logMessage("Transaction isolation set to " + 
                                           "TRANSACTION_READ_UNCOMMITTED");
                        break;
                        case Connection.TRANSACTION_READ_COMMITTED:
                        logMessage("Transaction isolation set to " + 
                                           "TRANSACTION_READ_COMMITTED");
                        break;
                        case Connection.TRANSACTION_REPEATABLE_READ:
                        logMessage("Transaction isolation set to " + 
                                           "TRANSACTION_REPEATABLE_READ");
                        break;
                        case Connection.TRANSACTION_SERIALIZABLE:
                        logMessage("Transaction isolation set to " + 
                                           "TRANSACTION_SERIALIZABLE");
                        break;
                        default:
                        logMessage("Transaction isolation set to nothing");
                }

                phase = "creating select statement";
		// One Statement serves all four selects; each new executeQuery on it replaces the previous
		// result set.
		st = con.createStatement();
                // Ordering by id makes the four dumps comparable; the table needs an id column.
                stmtText = "select * from " + table + " order by id";
                phase = "Execute 1st select statement";
		rs = st.executeQuery(stmtText);
		printResult(rs, fHandle);

                phase = "creating prepare statement";
                // VALUES without a column list takes two placeholders: an integer and a text
                // value.
                pst = con.prepareStatement("insert into " + table + " values " +
                                           "(?, ?)");

		// Inserts ids 1 to 10 with names "test 1" to "test 10", each by its own executeUpdate
		// inside the open transaction.
		for (i = 1; i <= 10; i++) {
			pst.setInt(1, i);
			pst.setString(2, "test "+i);
			pst.executeUpdate();
		}

		phase = "Execute 2nd select statement";
		rs = st.executeQuery(stmtText);
		printResult(rs, fHandle);
	
		pst.close();
		// Sets the Name column of ids 1 to 5 to one constant text.
		pst = con.prepareStatement("update " + table + " set Name='replace no values' " + "where id between 1 and 5");

		pst.executeUpdate();
		phase = "Execute 3rd select statement";
		rs = st.executeQuery(stmtText);
		printResult(rs, fHandle);

		pst.close();
		// Deletes every row, including rows present before this run, so the fourth dump normally
		// prints the empty-set line.
		pst = con.prepareStatement("delete from " + table );
		pst.executeUpdate();
	
		phase = "Execute 4th select statement";
		rs = st.executeQuery(stmtText);
		printResult(rs, fHandle);

		// Without commit, the rollback undoes the inserts, the update and the delete together.
		phase = commitFlag ? "committing" : "rolling back";
		if (commitFlag) con.commit(); else con.rollback();
		// The file is closed only on this path that ran to the end.
		fHandle.println("Done!!!");
		fHandle.close();



            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + 
                                   " failed while " +
                                   phase + " - message: " +
                                   ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
		logMessage("Total number records inserted:   " + Integer.toString(i-1) );
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            try {
                // Statement first, then connection; phase records which close failed.
                phase = "Close the statement";
                st.close();
                phase = "Close the connection";
                con.close();
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + 
                                   " failed while " +
                                   phase + " - message: " +
                                   ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (java.lang.Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            return;
        }

        //
        // Display missing variables
        //
        String errorString = "JQuery - missing parameters:";
        if (username.equals(""))  errorString += " username";
        if (dbname.equals(""))    errorString += " dbname";
        if (hostname.equals(""))  errorString += " hostname";
        if (service.equals("")) errorString += " service";
        if (table == null) errorString += " table";
        if (field == null) errorString += " field";
        if (driverClass == null)   errorString += " driver";
        if (url == null) errorString += " url";
        System.out.println(errorString);
        logMessage(errorString);

        return;
    }
}
