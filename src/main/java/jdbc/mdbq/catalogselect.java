/*
 * Runs one worker thread of a multi-thread JDBC test that reads the same table through two
 * catalogs attached to a single connection. Each instance joins the shared static syncPoint when
 * it is built. run reads its settings from argList and opens a connection with the requested
 * isolation level and autocommit off. It attaches the catalogs between two meetings with the other
 * threads at syncPoint. The first thread past the second meeting writes a flag file, and then each
 * thread runs two keyed selects in a loop. The early returns and the end of run each call
 * syncPoint.leave.
 */
package jdbc.mdbq;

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

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class catalogselect extends ThreadParent {
	
    // These are static since all threads must be using the same object for the rendezvous method to work.
    static Rendezvous syncPoint = new Rendezvous( );
    /**
     * Set by the first thread to enter the block synchronized on ccSync, so only that thread
     * writes the flag file. It is read and written only while that monitor is held.
     */
    static boolean ccflag = false;
    /**
     * Lock for the ccflag test; because it is static, all instances lock the same monitor.
     */
    static Integer ccSync = new Integer(0);


    /**
     * Registers with the shared sync point before run starts; run later calls leave on it.
     */
    public catalogselect() {
		// Join the sync list
	syncPoint.join( );
    }

    /**
     * til, username, dbname, host, service, task, table, cdb1, cdb2 and catalog2 must be non-null
     * in argList, because they are compared with equals. A null driver or url is reported as
     * missing instead.
     */
    @Override
    public void run() {
	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;
	String driverClass = null;
	String url = null;
	String til = null;
	String commitText = null;
	String table = "";
	String task = "";
	String sfield = "";
	String cdb1 = "";
	String cdb2 = "";
	String catalog1 = "";
	String catalog2 = "";

	Connection con = null;
	ResultSet rs1 = null;
	ResultSet rs2 = null;
	ResultSetMetaData rsmd = null;
	Statement st = null;
	PreparedStatement pst1 = null;
	PreparedStatement pst2 = null;
	// Stays READ UNCOMMITTED when TIL is empty; the chain below overwrites it for RU, RC, RR or S
	// in any letter case.
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; // default
	boolean commitFlag = false;
	String phase = "";
	PrintWriter fHandle = null;
	PrintWriter foutHandle = null;
	// Key bound into both selects each round; it counts up from 1 and wraps in the loop below.
	int count=0;
       	int TotCol = 0;
	String conStr1 = "";
	String conStr2 = "";
	String stmtText1 = "";
	String stmtText2 = "";

	// Connection settings are read under keys starting with $, the others without.
	username  = (String)argList.get("$username");
	password  = (String)argList.get("$password");
	dbname    = (String)argList.get("$dbname");
	hostname  = (String)argList.get("$host");
	service   = (String)argList.get("$service");
	driverClass = (String)argList.get("driver");
	url = (String)argList.get( "url" );
	til = (String)argList.get( "TIL" );
	commitText = (String)argList.get( "commit" );
	table = (String)argList.get("table");
	task  = (String)argList.get("task");
	sfield = (String)argList.get( "sfield" );
	cdb1 = (String)argList.get( "cdb1" );
	cdb2 = (String)argList.get( "cdb2" );
	catalog1 = (String)argList.get( "catalog1" );
	catalog2 = (String)argList.get( "catalog2" );
			
	// Any value for commit, even an empty string, turns commitFlag on.
	if( commitText != null ){
	    commitFlag = true;
	}
	
	// Set the transaction isolation level
	if( til.equalsIgnoreCase("RU") ){
	    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	}
	else if( til.equalsIgnoreCase( "RC" ) ){
	    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	}
	else if( til.equalsIgnoreCase( "RR" ) ){
	    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	}
	else if( til.equalsIgnoreCase( "S") ){
	    isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	}
	else if( !til.equals("") ){
	    // An unknown level ends the thread before connecting, so it leaves the sync point before
	    // returning and never reaches a rendezvous.
	    System.out.println( "Thread " + threadID + "Invalid transaction isolation level specified: " + til);
	    logMessage( "Invalid transaction isolation level specified: " + til);
	    syncPoint.leave( );
	    return;	
	}
	else {
	    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
	    logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}  
		
	// check that the required parameters are specified
	if( !username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") && !task.equals("") && !table.equals("") && !cdb1.equals("") && !cdb2.equals("") && !catalog2.equals("") && driverClass != null && url != null){

	    // catalog1 and sfield are not part of the check above. An empty catalog1 means no first
	    // catalog is attached and the first query uses the bare table name.
	    logMessage("Database: " + dbname );
	    logMessage("Host:     " + hostname );
	    logMessage("Service:  " + service );
	    logMessage("Driver class: " + driverClass );
	    logMessage("URL: " + url);
	    logMessage("username: " + username );
	    logMessage("password: ********" );
	    logMessage("Commit: " + commitFlag );
	    logMessage("table: " + table);
	    logMessage("task: " + task);
	    logMessage("search field: " + sfield);
	    
	    try {
		//register JDBC driver class
		Class.forName ( driverClass );
		
		phase = "creating connection!!!";
		con = DriverManager.getConnection( url, username, password );
   		// Isolation is set before autocommit is switched off and before any statement runs. The
   		// switch below logs the level the driver reports back, which can differ from the one
   		// requested.
   		con.setTransactionIsolation( isolationLevel );
		con.setAutoCommit( false );
		
		int currentTIL = con.getTransactionIsolation();
		switch( currentTIL ){
		case 	Connection.TRANSACTION_READ_UNCOMMITTED:
		    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
		    break;
		    
		case	Connection.TRANSACTION_READ_COMMITTED:
		    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
		    break;
		    
		case	Connection.TRANSACTION_REPEATABLE_READ:
		    logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
		    break;
		    
		case	Connection.TRANSACTION_SERIALIZABLE:
		    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
		    break;
		    
		default:
		    logMessage("Transaction isolation set to nothing");
		}

		// Builds the attach command, e.g. cdb2 "db2" and catalog2 "c2" give connect 'db2' as
		// catalog c2.
		if( !catalog1.equals("") ){
		    conStr1 = "connect '" + cdb1 + "' as catalog " + catalog1;
		}
		conStr2 = "connect '" + cdb2 + "' as catalog " + catalog2;

		// With catalog1 "c1", table "t" and sfield "id", the first query is select * from c1.t
		// where id=?. sfield is spliced in as text; only the key value is bound.
		if( !catalog1.equals("") ){
		    stmtText1 = "select * from " + catalog1 + "." + table + " where " + sfield + "=?";
		}

		else {
		    stmtText1 = "select * from " + table + " where " + sfield + "=?";
		}
		stmtText2 = "select * from " + catalog2 + "." + table + " where " + sfield + "=?";

		phase = "creating statement";		
		st = con.createStatement();

		// First meeting point, reached once the connection and statement exist and before any
		// catalog is attached.
		syncPoint.rendezvous( );

		if( !catalog1.equals("") ){
		    logMessage(conStr1);	
		    phase = "executeUpdate " + conStr1;
		    st.executeUpdate(conStr1);
		}
		logMessage(conStr2);
		phase = "executeUpdate " + conStr2;
		st.executeUpdate(conStr2);
		
		// Second meeting point, reached only if this thread's catalog commands succeeded.
		syncPoint.rendezvous( );
		/* Here is the real work begins */
		/* Flag threadID to signal crash start */
		synchronized( ccSync ){
		    logMessage("Thread "+ threadID + " enters synchronized");
		    if( !ccflag ){ /* The first thread who enters here only */
			ccflag = true;
			/* the signal will be a file named flagfile created in the working directory */
			logMessage( " Flag a file to signal crash" );
			// The flag file goes to the working directory and replaces any existing one. A failure
			// to create it ends the whole JVM, not just this thread.
			try {
			    FileOutputStream f = new FileOutputStream( "flagfile" ); 
			    fHandle = new PrintWriter(f);
			}
			catch (FileNotFoundException fi) {
			    System.err.println("Unexpected out file create error: " + fi.getMessage());
			    System.exit(1);
			}			
			catch (IOException e) {
			    System.err.println("Unexpected I/O exception: " + e.getMessage());
			    System.exit(1);
			}	
		    
			fHandle.println( "can crash now!" );
			fHandle.flush( );
			fHandle.close( );
			
		    }			
		}
		
		// Both selects are prepared once and reused every round; only the bound key changes.
		phase = "prepare 1st statement";
		pst1 = con.prepareStatement( stmtText1 );
		logMessage( stmtText1 );

		phase = "prepare 2nd statement";
		pst2 = con.prepareStatement( stmtText2 );
		logMessage( stmtText2 );

		if( task.equals( "limit") ){
		    try {
			// The limit task writes rows to thread<id>.out with threadID trimmed, e.g.
			// thread3.out; other tasks fetch rows without writing them.
			FileOutputStream fout = new FileOutputStream( "thread"+threadID.trim()+".out" ); 
			foutHandle = new PrintWriter(fout);
		    }
		    catch (FileNotFoundException fi) {
			System.err.println("Unexpected out file create error: " + fi.getMessage());
			System.exit(1);
		    }
		    catch (IOException e) {
			System.err.println("Unexpected I/O exception: " + e.getMessage());
			System.exit(1);
		    }
		}

		while( true ){ // runs until stopped; the limit task stops after 10 rounds
		    // The same key goes into both queries in one round, so both catalogs are read for key
		    // 1, then key 2, and so on.
		    count++;

		    phase = "pst1 setInt";
		    pst1.setInt( 1, count );
		    phase = "pst1 executeQuery";
		    rs1 = pst1.executeQuery( );
		    rsmd = rs1.getMetaData( );
		    TotCol = rsmd.getColumnCount( );
			
		    phase = "start fetch on rs1";
		    // Rows are fetched in full even when not written, so each round reads every matching
		    // row from both catalogs.
		    while( rs1.next( ) ){
			if( task.equals("limit") ){
			    // Each row becomes one line of tab-separated column values, flushed at once; a SQL
			    // NULL prints as null.
			    for (int j=1; j <= TotCol; j++ ){
				foutHandle.print( rs1.getString( j ) + "\t" );
			    }
			    foutHandle.println( );
			    foutHandle.flush( );
			}			
		    }
			
		    // Closed every round before pst2 runs and before pst1 runs again.
		    rs1.close();
			
		    phase = "pst2 setInt";
		    pst2.setInt( 1, count );
		    phase = "pst2 executeQuery";
		    rs2 = pst2.executeQuery( );
		    rsmd = rs2.getMetaData( );
		    TotCol = rsmd.getColumnCount( );
			
		    phase = "start fetch from rs2";
		    while( rs2.next( ) ){
			if( task.equals("limit") ){
			    for (int j=1; j <= TotCol; j++ ){
				foutHandle.print( rs2.getString( j ) + "\t" );
			    }
			    foutHandle.println( );
			    foutHandle.flush( );
			}			
		    }
			
		    rs2.close();
			
		    // Without limit, keys cycle 1 to 10000: after the round with key 10000, count becomes
		    // 0 and the next round binds 1. With limit, the loop stops after the round with key
		    // 10, i.e. ten rounds.
		    if( count == 10000 ){
			count = 0;
		    }
		    else
			if( count == 10 && task.equals("limit") ){
			    break;
			}
		} /* end while true */
		
	    } /* End try portion */ 
	    catch (SQLException ex) {
		// Catch any SQL Exceptions that occur
		
		//display system-level message
		System.out.println("Failed while " + phase + " - message " + ex.getMessage( ) );
		// phase names the step that failed, so the log shows how far this thread got.
		logMessage( "SQL Exception received while " + phase );
		logMessage("SQLState: " + ex.getSQLState() );
		logMessage("Message:  " + ex.getMessage() );
		logMessage("Error Code:   " + ex.getErrorCode());
		
	    } catch( ClassNotFoundException fex ){
		System.out.println( "Unable to instantiate JDBC driver" );
		logMessage( "Unable to instantiate JDBC driver" );
	    }
	    catch( Exception e ){
		System.out.println( "Unexpected exception received in " + phase );
		logMessage( "Unexpected exception received" );
		e.printStackTrace( );
	    }
	    
	    try{
		phase = "Leave synchronize ..." ;
		// Reached after the loop ends or an exception is caught. The sync point is left before
		// closing, and the closes run in order: statement, both prepared statements, connection. A
		// failing close skips the ones after it.
		syncPoint.leave( );
		
		phase = "close the statement";
		st.close();
		
		phase = "close the 1st prepare statement";
		pst1.close();
		phase = "close the 2nd prepare statement";
		pst2.close();
		
		phase = "close the connection";
		con.close( );
		
		
	    } catch (SQLException ex) {
		//display system-level message
		System.out.println("Failed while " + phase + " - message: " + ex.getMessage( ) );
		logMessage( "SQL Exception received in " + phase );
		logMessage("SQLState: " + ex.getSQLState() );
		logMessage("Message:  " + ex.getMessage() );
		logMessage("Error Code:   " + ex.getErrorCode());
	    } catch (Exception e) {
		System.out.println("Unexpected exception received in " + phase);
		logMessage( "Unexpected exception received" );
		e.printStackTrace( );
	    }       
	    
	} // if statement to check for parameters
	else {
	    // Builds one message naming each empty setting and each absent driver or url; catalog1 and
	    // sfield are not checked.
	    String errorString = "catalogselect - missing parameters:";

	    if( username.equals("") ){
		errorString += " username";
	    }
	    
	    if( dbname.equals("") ){
		errorString += " dbname";
	    }
	    
	    if( hostname.equals("") ){
		errorString += " hostname";
	    }
	    
	    if( service.equals("") ){
		errorString += " service";
	    }
	    
	    if( table.equals("") ){
		errorString += " table";
	    }
	    
	    if( table.equals("") ){
		errorString += " table";
	    }
	    if( task.equals( "" ) ){
		errorString += " task";
	    }
	    if( cdb1.equals( "" ) ){
		errorString += " cdb1";
	    }
	    if( cdb2.equals( "" ) ){
		errorString += " cdb2";
	    }
	    if( catalog2.equals( "" ) ){
		errorString += " catalog2";
	    }
	    if( driverClass == null){
		errorString += " driver";
	    }
	    if( url == null){
		errorString += " url";
	    }

	    System.out.println( errorString );
	    logMessage( errorString );
	    // This thread never reaches a rendezvous, so it leaves the sync point before ending.
	    syncPoint.leave( );
	}
    }
}
