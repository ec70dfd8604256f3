/*
 * Runs one worker thread of a lock-conflict test over a JDBC connection whose URL run builds from
 * host, service and dbname. Each instance joins the shared static syncPoint when built. After
 * connecting with autocommit off, run acts by task. select attaches two catalogs and, after
 * meeting the other threads, copies both catalog tables to a per-thread file through doSelect.
 * dselect and dupdate read or update the bare table and keep that transaction open across a
 * meeting point. The thread then meets the others once more, commits or rolls back, leaves
 * syncPoint and closes.
 */
package jdbc.mdbq;

import java.io.BufferedReader;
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

public class lockconflictmdbq extends ThreadParent {
	
    // These are static since all threads must be using the same object for the rendezvous method to work.
    static Rendezvous syncPoint = new Rendezvous( );

    /**
     * Registers with the shared sync point on construction; run calls leave before it finishes.
     */
    public lockconflictmdbq() {
	// Join the sync list
	syncPoint.join( );
    }

    /**
     * Writes selectStr to fHandle, prepares and runs it on con, then writes each row as
     * tab-separated column values on its own line, flushing after each. The statement it prepares
     * is assigned to the local pst parameter only, so the caller's variable is unchanged. Errors
     * are logged and swallowed, so the caller goes on to its next query.
     */
    private void doSelect( PreparedStatement pst, Connection con, String selectStr, PrintWriter fHandle ){
	
	ResultSet srs = null;
	ResultSetMetaData rsmd = null;
	int TotCol = 0;
	// Names the current step for this method's own error log.
	String sphase = "";

	try {
	    fHandle.println( selectStr );
	    fHandle.flush( );
	    sphase = "prepare statement in doSelect";
	    pst = con.prepareStatement( selectStr );
	    sphase = "execute statement in doSelect";
	    srs = pst.executeQuery( );
	    rsmd = srs.getMetaData( );
	    TotCol = rsmd.getColumnCount( );
	    while( srs.next( ) ){
		
		for( int j = 1; j <= TotCol; j++ ){
		    fHandle.print( srs.getString( j ) + "\t" );				
		}
		fHandle.println( );
		fHandle.flush( );
	    }
	    // Reached and closed only when every row was read without error.
	    srs.close( );
	    pst.close( );
	} 
	catch( SQLException ex ){
	    System.out.println( "Failed while " + sphase + " - message " + ex.getMessage( ) );
	    logMessage( "SQL Exception received while " + sphase );
	    logMessage("SQLState: " + ex.getSQLState() );
	    logMessage("Message:  " + ex.getMessage() );
	    logMessage("Error Code:   " + ex.getErrorCode());	    
	}			
	catch( Exception e ){
	    System.out.println( "Unexpected exception received in " + sphase );
	    logMessage( "Unexpected exception received" );
	    e.printStackTrace( );
	}
    }
    /**
     * til, username, dbname, host, service, task, table, cdb1, cdb2 and catalog1 and catalog2 must
     * be non-null in argList, since they are compared with equals. No url is read; it is built
     * below.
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
	String task = "";
	String table = "";
	String cdb1 = "";
	String cdb2 = "";
	String catalog1 = "";
	String catalog2 = "";

	Connection con = null;
	ResultSet rs = null;
	Statement st = null;
	PreparedStatement pst = null;
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; // default
	boolean commitFlag = false;
	String phase = "";
	String parmTranslated = "";
	BufferedReader in = null;
	PrintWriter fHandle = null;

	// Keys here carry no $ prefix.
	username  = (String)argList.get("username");
	password  = (String)argList.get("password");
	dbname    = (String)argList.get("dbname");
	hostname  = (String)argList.get("host");
	service   = (String)argList.get("service");
	driverClass = (String)argList.get("driver");
	til = (String)argList.get( "TIL" );
	commitText = (String)argList.get( "commit" );
	task  = (String)argList.get("task");
	table  = (String)argList.get("table");
	cdb1  = (String)argList.get("cdb1");
	cdb2  = (String)argList.get("cdb2");
	catalog1 = (String)argList.get("catalog1");
	catalog2 = (String)argList.get("catalog2");
			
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
	    // Unknown level: the thread leaves the sync point and returns before any connection is
	    // opened.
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
	if( !username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") && !task.equals("") && !table.equals("") && !cdb1.equals("") && !cdb2.equals("") && !catalog1.equals("") && !catalog2.equals("") && driverClass != null){
	    // E.g. host "h", service "5000" and dbname "d" give the fixed prefix followed by
	    // h:5000;databaseName=d.
	    url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
	    logMessage("Database: " + dbname );
	    logMessage("Host:     " + hostname );
	    logMessage("Service:  " + service );
	    logMessage("Driver class: " + driverClass );
	    logMessage("URL: " + url);
	    logMessage("username: " + username );
	    logMessage("password: ********" );
	    logMessage("Commit: " + commitFlag );
	    logMessage("task: " + task);
	    logMessage("table: " + table);
	    
	    try {
		//register JDBC driver class
		Class.forName ( driverClass );
		
		phase = "creating connection!!!";
		con = DriverManager.getConnection( url, username, password );
   		// Isolation is set before autocommit is turned off; the switch below logs the level the
   		// driver reports back.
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

		if( task.equalsIgnoreCase( "select" ) ){
		    try {
			// Output goes to thread<id>.out in the working directory, e.g. thread3.out. A failure
			// to create it exits the JVM.
			FileOutputStream f = new FileOutputStream( "thread"+threadID.trim()+".out" ); 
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
		    String conStr1 = "connect '" + cdb1 + "' as catalog " + catalog1;
		    String conStr2 = "connect '" + cdb2 + "' as catalog " + catalog2;
		    String stmtText1 = "select * from " + catalog1 + "." + table;
		    String stmtText2 = "select * from " + catalog2 + "." + table;
		    // The queries run in this order after the meeting point: the catalog1 table first,
		    // then the catalog2 table.
		    String[] STexts = {stmtText1, stmtText2}; 

		    phase = "creating statement";		
		    st = con.createStatement();   
		    
		    logMessage(conStr1);
		    fHandle.println( conStr1 );
		    phase = "executeUpdate " + conStr1;
		    st.executeUpdate(conStr1);
		    
		    logMessage(conStr2);
		    fHandle.println( conStr2 );
		    phase = "executeUpdate " + conStr2;
		    st.executeUpdate(conStr2);
		    fHandle.flush( );
		    
		    logMessage( "Wait here until the tables are locked" );
		    fHandle.println( "Wait here until the table are locked" );
		    syncPoint.rendezvous( );
		    
		    
		    // doSelect handles its own errors, so a failure on the first catalog still lets the
		    // second query run.
		    for( int i = 0; i < STexts.length; i++ ){
			phase = "Execute prepare statement " + STexts[i];
			doSelect( pst, con, STexts[i], fHandle );
		    }
		    phase = "close the file handle";
		    // Closed once both queries are written; an exception before this line leaves it open.
		    fHandle.close( );
		}
		else if( task.equals( "dselect" ) ){		    
		    // table carries no catalog prefix here.
		    String stmtText = "select * from " + table;
		    logMessage( stmtText );
		    
		    phase = "Prepare statement for direct select";
		    pst = con.prepareStatement( stmtText );
		    phase = "Execute direct select";
		    // The result set is left open and the transaction is not ended, so whatever locks the
		    // read holds stay in place through the meeting point.
		    rs = pst.executeQuery( );
		    logMessage( "direct select done, but not end transaction" );
		    logMessage( "Let other clients try to select the same table" );
		    syncPoint.rendezvous( );
		}
		else if( task.equals( "dupdate" ) ){
		    // Sets name in every row of table. With autocommit off, the change stays uncommitted
		    // until the end step below.
		    String stmtText = "update " + table + " set name='just update'";
		    logMessage( stmtText );
		    
		    phase = "Prepare statement for direct update";
		    pst = con.prepareStatement( stmtText );
		    phase = "Execute direct update";
		    pst.executeUpdate( );
		    logMessage( "direct update done, but not end transaction" );
		    logMessage( "Let other clients try to select the same table" );
		    syncPoint.rendezvous( );
		}
			
	    } /* End try portion */ 
	    catch (SQLException ex) {
		// Catch any SQL Exceptions that occur
		
		//display system-level message
		System.out.println("Failed while " + phase + " - message " + ex.getMessage( ) );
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
	    
	    // Runs after the task finishes or after an exception is caught, so a failed thread still
	    // takes part in the final meeting point.
	    try{
		// Wait for the other threads before ending the transaction
		syncPoint.rendezvous( );
		// A present commit setting commits and an absent one rolls back. Either way the
		// transaction held open by dselect or dupdate ends here.
		if( commitFlag ){
		    logMessage("commit the work");
		    phase = "Commit the work";
		    con.commit( );
		}
		else {
		    logMessage("rollback the work");
		    phase = "Rollback the work";
		    con.rollback( );
		}
		
		phase = "Leave synchronize ..." ;
		syncPoint.leave( );
		// The select task used st; the direct tasks close the pst they prepared.
		if( task.equals( "select" ) ){
		    phase = "close the statement";
		    st.close();
		}
		else {
		    phase = "close the prepare statement";
		    pst.close();
		}
		
		phase = "close the connection";
		con.close( );
		

	    } catch (SQLException ex) {
		//display system-level message
		System.out.println("Failed while " + phase + " - message: " + ex.getMessage( ) );
		logMessage( "SQL Exception received while " + phase );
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
	    // Builds one message naming each empty setting and an absent driver.
	    String errorString = "lockconflictmdbq - missing parameters:";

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
	    
	    if( task.equals("") ){
		errorString += " task";
	    }
	    
	    if( table.equals( "" ) ){
		errorString += " table";
	    }
	    if( cdb1.equals( "" ) ){
		errorString += " cdb1";
	    }
	    if( cdb2.equals( "" ) ){
		errorString += " cdb2";
	    }
	    if( catalog1.equals( "" ) ){
		errorString += " catalog1";
	    }
	    if( catalog2.equals( "" ) ){
		errorString += " catalog2";
	    }
	    if( driverClass == null){
		errorString += " driver";
	    }
	    System.out.println( errorString );
	    logMessage( errorString );
	    // This thread never reaches a rendezvous, so it leaves the sync point before ending.
	    syncPoint.leave( );
	}
    }
}
