package jdbc.crypt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

// Start a set of threads, each executing an identical parameterized
// transaction:
//     Connect 
//     Set transaction isolation level
//     Wait at rendezvous to do schema change
//         Encrypt the thread's table - optionally signal a kill
//     Commit or roll back
//     Disconnect
public class multicryptalter extends ThreadParent
{
    // static variable to synchronize on rendezvous
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Shared monitor object for updating nchange. Integer(0) is boxed with new, so every thread
     * locks the same instance.
     */
    static Integer changeSync = new Integer(0);

    // hit count to kill
    static  int nchange =0;

    // register this thread with the rendezvous
    public multicryptalter()
    {
        // Each instance is registered at construction; run must call leave on every path or the
        // other threads stay waiting.
        syncPoint.join();
    }

	public void doSchemaChange( Connection con,boolean killFlag )
    {
		PreparedStatement pst = null;
		String subphase = "";
		String SQLStmt = "";

        try {
			// encrypt this thread's table

			SQLStmt = "alter table pub.T" + threadID.trim() + " set encrypt with 'AES_CBC_128'";
			logMessage(SQLStmt);
			pst = con.prepareStatement(SQLStmt);
			subphase = "executeUpdate";
			pst.executeUpdate();
			pst.close();

			// Counts completed ALTERs across threads under changeSync, so exactly one thread sees
			// nchange equal 6.
			synchronized(changeSync) {
				nchange++;
				logMessage("nchange = " + Integer.toString(nchange));

				// The sixth thread to finish its change writes a signal
				// file so the client can be killed, then blocks.
				if ( nchange == 6 ) {
					logMessage("If killFlag is true, signal here. Otherwise, continue");
					if ( killFlag ) {
						logMessage("KILL SIGNAL at nchange = " + Integer.toString(nchange));

						/* create a file as Signal */
						try {
							String sigfil = "killsignal";
							FileOutputStream fn = new FileOutputStream(sigfil);
							PrintWriter getHandle = new PrintWriter( fn );

							getHandle.println("kill the client now");
							getHandle.flush();
							getHandle.close();

						} catch (FileNotFoundException fi) {
							System.err.println("Unexpected out file create error: "+fi.getMessage());
							System.exit(1);
						}
						try {
							/* sleep long enough to be killed */
							Thread.sleep(1000*1000*1000,0);
						} catch (InterruptedException x) {
							logMessage(" Error: interrupted while sleeping");                
						}
					}
					logMessage("Continue...");
				}
			}
        } //endtry
		catch(SQLException ex)
		{
			logMessage("Got SQLException in doSchemaChange");
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());

			System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
			System.out.println(ex.getErrorCode());
		}
		catch(Exception e)
   		{
			logMessage("doSchemaChange, Unexpected exception when" + subphase);
			System.out.println("doSchemaChange, Unexpected exception when" + subphase);
			e.printStackTrace();
   		}
    }	// end doSchemaChange() 

    // override inherited run method
    @Override
    public void run()
    {
        // parameters for database connection
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;

        // isolation level for transaction
        String til = null;

        // commit and kill flags
        String commitText = null;
        String killText = null;
        boolean commitFlag = false;
        boolean killFlag = false;

        Connection con = null;

	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

        // message
        String errorString = "";
        
        // save the phase of the transaction being attempted
        String phase = "";
        String parmTranslated = "";
        
        // Values are read from argList. commit and kill act as flags only when present; their
        // values are ignored.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        killText = (String) argList.get("kill");

	// Sleep a little to give transactions time to get started
        try
        {
            // A fixed 10-second pause before connecting, as the comment above states.
            Thread.sleep(10000,0);
        }                
        catch (InterruptedException x)
        {
            logMessage(" Error: interrupted while sleeping");                
        }

        
        // calculate commit and kill settings from parms
        if (commitText != null)
            commitFlag = true;
        if (killText != null)
            killFlag = true;

        // A missing or empty TIL keeps READ UNCOMMITTED.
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
        else {
		if (til.equals("")) {
            	System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            	logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}
		else {
            	System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                               "specified: " + til);
            	logMessage("Invalid transaction isolation level " +
                           "specified: " + til);
                // Leaves the rendezvous before returning so the other threads are not left waiting
                // for this one.
                syncPoint.leave();
                return;
		}
	}

       	// username, dbname, hostname and service must be present; a null value for them throws
       	// instead of being reported as missing.
       	if (username.equals("") || dbname.equals("") ||
       	    hostname.equals("") || service.equals("") ||
       	    driverClass == null || url == null)
       	{
            errorString = "sqlencryptverify1 - missing parameters:";
            if (username.equals(""))
            	errorString = errorString + " username";
            if (dbname.equals(""))
            	errorString = errorString + " dbname";
            if (hostname.equals(""))
            	errorString = errorString + " hostname";
            if (service.equals(""))
            	errorString = errorString + " service";
            if (driverClass ==null)
            	errorString = errorString + " driver";
            if (url == null)
            	errorString = errorString + " url";

            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
        }
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Commit: " + commitFlag);
        logMessage("Kill flag: " + killFlag);

        try
        {
            // load the driver
            Class.forName(driverClass);
            phase = "creating connection";
            con = DriverManager.getConnection(url,username,password);
			logMessage("IS CONNECTED");

	    // set transaction isolation level
	    con.setTransactionIsolation(isolationLevel);
	    // ensure autocommit is off
	    con.setAutoCommit(false);

	    // Reads the level back because the driver may apply a different level from the one
	    // requested.
	    int currentTIL = con.getTransactionIsolation();
	    switch (currentTIL) {
		case Connection.TRANSACTION_READ_UNCOMMITTED:
	        	logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
			logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
			break;
		default:
			logMessage("Transaction isolation set to nothing");
	    }     
			
	    // wait for other threads to start transaction

	    logMessage("Wait at rendezvous to do schema change");

	    // Call rendezvous so all the threads will do schema change all at once.
	    syncPoint.rendezvous();

	    // Call schema change
	    doSchemaChange(con,killFlag);

		// commit or roll back transaction
		if (commitFlag)
		{
    		    logMessage("Commit the schema change");
		    con.commit();
		}
		else
		{
		    logMessage("Rollback the schema change");
		    con.rollback();
		}
        }
        catch(SQLException ex)
        {
            // Use SQLException detail attributes to determine cause of error
            System.out.println("Thread " + threadID + " failed while " + phase +
                               " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
	}
        catch(ClassNotFoundException fex)
        {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        }

        catch(Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
        // Close happens after either outcome, and a failure to close is only logged, so leave
        // below is still reached.
        try
        {
	    phase = "Close the connection";
	    if (con != null)
	        con.close();
        }
        catch(SQLException ex)
        {
            // Use SQLException detail attributes to determine cause of error
            System.out.println("Thread " + threadID + " failed while " + phase +
                               " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch(Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
       
        // leave the rendezvous point
        syncPoint.leave();
        logMessage("leave syncPoint and disconnect");

    }
}
