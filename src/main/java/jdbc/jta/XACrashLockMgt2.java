/*
 * Runs one XA recovery scenario against a database where the first global transaction is expected
 * to have been left prepared by an earlier run before a crash. It reads connection and logging
 * settings from system properties, rebinds a DataSource through JTAHelper, and opens two
 * XAConnections. On the second connection it starts a new branch and tries to drop a table,
 * reporting any SQL error but carrying on. It then commits the first Xid on the first resource,
 * ends and prepares the second, and commits or rolls it back before closing everything. The
 * xact1Started and xact2Started flags tell the exception handlers which branches still need
 * rolling back, and each failure path exits with its own status code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class XACrashLockMgt2
{
  /**
   * Process exit statuses passed to System.exit by the failure paths below; a run that reaches the
   * end returns from main without calling exit.
   */
  public static final int TESTSUCCESS = 0 ;
  public static final int TESTFAILURE = 1 ;
  public static final int NAMINGEXCEPTION = 2 ;
  public static final int INVALIDVALUE = 3 ;
  public static final int ILLEGALARGUMENT = 4 ;
  public static final int XAEXCEPTION = 5 ;
  public static final int SQLEXCEPTION = 6 ;
  public static final int DRIVERNOTFOUND = 7 ;
  public static final int INTERNALERROR = 8 ;
  public static final int PRORECLOCK = -210015;
  public static final int PROTABLOCK = -210005;
  public static final int PROREADONLY = -20105;
  public static final int PROSCHLOCK = -210065;
  public static final int PROTABNOTFOUND = -20005;
  public static final int PROTABLEEXISTS = -20041;
 
  /**
   * Defaults for the system properties read at the start of main; each one can be overridden with
   * -D on the java command line.
   */
  public static final String DEFDBTYPE = "progress" ;
  public static final String DEFDBNAME = "testdb" ;
  public static final String DEFUSERNAME = "ccall" ;
  public static final String DEFHOST = "localhost" ;
  public static final String DEFSERVICE = "9999" ;
  public static final String DEFPASSWORD = "xxx" ;
  public static final String DEFLOGFILE = "spy.log" ;
  public static final String DEFSPYTXT = "false" ;
  public static final String DEFDEBUGLEVEL = "0" ;
  public static final String DEFSPYSWITCH = "false";

  public static void main ( String args[] )
  {
    XAConnection xaCon1 = null ;
    XAResource xaRes1 = null ;
    Connection con1 = null ;
    Statement stmt1 = null ;
    XAConnection xaCon2 = null ;
    XAResource xaRes2 = null ;
    Connection con2 = null ;
    Statement stmt2 = null ;
    ResultSet rs1 = null ;
    ResultSet rs2 = null ;
    ResultSetMetaData rsmd = null ;
    JTAHelper helper = new JTAHelper() ;
    XidImpl xid1 = null ;
    XidImpl xid2 = null ;
    LogWriter lw = null ;
    String dbtype = null ;
    String dbname = null ;
    String host = null ;
    String service = null ;
    String username = null ;
    String password = null ;
    String spyLogFile = null ;
    String spyOnTxt = null ;
    String debugLevelText = null ;
    String osusername = System.getProperty("user.name") ;
    int ncols = 0 ;
    boolean spyOn = false ;
    // Starts true because the first branch is assumed to exist already in prepared state from the
    // earlier run, so a failure before its commit sends the handlers to roll it back; it is
    // cleared only once that commit returns.
    boolean xact1Started = true ;
    boolean xact2Started = false ;
    int debugLevel = 0 ;
    int ret = 0 ;
    int recordCount = -1 ;

    /* Gather the db information */
    dbtype = System.getProperty ( "dbtype", DEFDBTYPE ) ;
    dbname = System.getProperty ( "dbname", DEFDBNAME ) ;
    host = System.getProperty ( "host", DEFHOST ) ;
    service = System.getProperty ( "service", DEFSERVICE ) ;
    username = System.getProperty ( "username", DEFUSERNAME ) ;
    password = System.getProperty ( "password", DEFPASSWORD ) ;
    spyLogFile = System.getProperty ( "spylogfile", DEFLOGFILE );
    spyOnTxt = System.getProperty ( "spyon", DEFSPYTXT );
    debugLevelText = System.getProperty ( "debuglevel", DEFDEBUGLEVEL );
	/* Determine whether we should enable JDBCSpy or not */
	if ( !spyOnTxt.equalsIgnoreCase("yes") && !spyOnTxt.equalsIgnoreCase("no") &&
	     !spyOnTxt.equalsIgnoreCase("true") && !spyOnTxt.equalsIgnoreCase("false") )
	{
	  // Reached for any value other than yes, no, true or false in any letter case, for example
	  // "on" or "1"; the run continues with spying off instead of stopping.
	  System.out.println ( "Invalid spy setting " + spyOnTxt );
	  System.out.println ( "Assuming false" ) ;
	  spyOnTxt = "false" ;
	}
	// Only yes or true switch spying on, so "NO" and "False" both give false.
	spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true") ;

	/* Evaluate the debug level to enable logging */
    try
    {
      // A non-numeric value, or one outside 0 to 5, becomes an IllegalArgumentException; this is
      // outside the DataSource try block, so it escapes main uncaught before the LogWriter exists
      // rather than exiting with ILLEGALARGUMENT.
      debugLevel = Integer.parseInt ( debugLevelText ) ;
      if ( debugLevel < 0 || debugLevel > 5 )
      {
        throw new IllegalArgumentException ( "JTAINVDBGLVL - Debug level must be between 0 and 5" ) ;
      }
    }
    catch ( NumberFormatException nfe )
    {
      throw new IllegalArgumentException ( "JTAINVDBGLVL - Debug level must be numeric" ) ;
    }
    // The LogWriter is built only after the level is validated and is handed to the helper before
    // any helper call is made.
    lw = new LogWriter ( debugLevel ) ;
    lw.logMessage ( "Starting XACrashLockMgt2 test" ) ;

    helper.setLogWriter ( lw ) ;

    try
    {
  	  /* Set up the DataSource for connections */

      try
      {
        lw.logMessage("Unbind datasource");
        System.out.println("Unbind datasource");
        // Any binding left under this database name by an earlier run is removed first; a
        // NamingException here exits at once with NAMINGEXCEPTION and no bind is attempted.
        helper.unbindSources(dbname) ;
      }
      catch ( NamingException ne )
      {
        lw.logMessage ( "Naming exception unbind DataSource" ) ;
        System.out.println ( "Naming exception unbind DataSource" ) ;
        System.exit ( NAMINGEXCEPTION ) ;
      }
      lw.logMessage("Binding datasource");
      // Failures from the bind map to distinct exit statuses: naming errors to NAMINGEXCEPTION,
      // bad numbers to INVALIDVALUE and other bad arguments to ILLEGALARGUMENT.
      helper.bindDataSource ( dbtype, dbname, host, service, username, password ) ;
      System.out.println ( "Bound DataSource" );
      lw.logMessage ( "Bound datasource" ) ;
    }
    catch ( NamingException ne )
    {
      lw.logMessage ( "Naming exception binding DataSource" ) ;
      System.out.println ( "Naming exception binding DataSource" ) ;
      System.exit ( NAMINGEXCEPTION ) ;
    }
    catch ( NumberFormatException nfe )
    {
      // NumberFormatException extends IllegalArgumentException, so this catch must stay ahead of
      // the next one or it would be unreachable and the class would not compile.
      lw.logMessage ( "Invalid numeric value supplied to DataSource" ) ;
      System.out.println ( "Invalid numeric value supplied to DataSource" ) ;
      System.exit ( INVALIDVALUE ) ;
    }
    catch ( IllegalArgumentException iae )
    {
      lw.logMessage ( "Illegal argument supplied to DataSource" ) ;
      System.out.println ( "Illegal argument supplied to DataSource" ) ;
      System.exit ( ILLEGALARGUMENT ) ;
    }
	/* Create two XAConnections */
    try
    {
      if ( spyOn )
      {
        lw.logMessage ( 3, "Setting JDBCSpy attributes on DataSource" ) ;
        // Spy attributes are set on the bound DataSource before either XAConnection is obtained.
        helper.setDataSourceSpyAttributes ( dbtype, dbname, spyLogFile, true, true ) ;
      }
      lw.logMessage ( 3, "Obtaining first XAConnection" ) ;
      xaCon1 = helper.getXAConnection ( dbname ) ;
      lw.logMessage ( 3, "Obtaining second XAConnection" ) ;
      xaCon2 = helper.getXAConnection ( dbname ) ;

      /* Get the XAResource from each of the connections */
      lw.logMessage ( 3, "Obtaining first XAResource" ) ;
      // The first XAConnection yields only an XAResource; no JDBC connection or new branch is
      // opened on it, because it is used only to finish the Xid prepared before the crash.
      xaRes1 = xaCon1.getXAResource ( ) ;
      lw.logMessage ( 3, "Obtaining second XAResource" ) ;
      xaRes2 = xaCon2.getXAResource ( ) ;

  	  /* Open a JDBC connection on the second XAConnection only */
      lw.logMessage ( 3, "Obtaining second Connection" ) ;
      con2 = xaCon2.getConnection ( ) ;
      lw.logMessage ( 3, "Setting AutoCommit to false on second connection" ) ;
      // Autocommit is turned off so the drop stays under the control of the XA branch started
      // below instead of being committed on its own.
      con2.setAutoCommit ( false ) ;
      lw.logMessage ( 3, "Creating second Statement" ) ;
      stmt2 = con2.createStatement ( ) ;
      lw.logMessage ( "Got 2 XAConnection, XAResource, Connection and Statement" ) ;
      System.out.println ( "Got 2 XAConnection, XAResource, Connection and Statement" ) ;

  	  /* Obtain unique Xids for each XA transaction */
      xid1 = helper.getXid ( 1, dbname ) ;
      lw.logMessage ( 3, "Got first Xid for test" ) ;
      xid2 = helper.getXid ( 2, dbname ) ;
      lw.logMessage ( 3, "Got second Xid for test" ) ;

	  /* Start an XA transaction on the second connection */
      xaRes2.start ( xid2, XAResource.TMNOFLAGS ) ;
      xact2Started = true ;
      System.out.println ( "Started second XA transaction" ) ;
      lw.logMessage ( 3, "Started second XA transaction" ) ;

      /* The first transaction was left prepared before the database crash;
         dropping the table in the second one must not be blocked by it */
      System.out.println ( "" ) ;
      System.out.println ( "XT1 was prepared before crash, but not commit" ) ;
      System.out.println ( "XT2 drop table, expect no error" ) ;
      System.out.println ( "because shared lock (S) and " ) ;
      System.out.println ( "other locks (IX, IS, SIX)" ) ;
      System.out.println ( "can be gone after db restart" ) ;
      System.out.println ( "while exclusive lock (X) will still there" ) ;
      lw.logMessage ( "XT1 was prepared before crash, but not commit" ) ;
      lw.logMessage ( "XT2 drop table, expect no error" ) ;
      try {
        // An SQLException from the drop is only printed and logged, so the test still goes on to
        // finish both transactions either way.
        stmt2.executeUpdate ( "drop table pub.Tdrop" ) ;
        System.out.println ( "table is dropped successfully" ) ;
        lw.logMessage( "table is dropped successfully" );
      }
      catch ( SQLException ex )
      {
        System.out.println ( "SQL Exception received" );
        System.out.println ( "SQLState:   " + ex.getSQLState() );
        System.out.println ( "Message:    " + ex.getMessage() );
        System.out.println ( "Error code: " + ex.getErrorCode() );

        lw.logMessage ( "SQL Exception received" );
        lw.logMessage ( "SQLState:   " + ex.getSQLState() );
        lw.logMessage ( "Message:    " + ex.getMessage() );
        lw.logMessage ( "Error code: " + ex.getErrorCode() );
      }

            lw.logMessage("XT1 commit");
            System.out.println("XT1 commit");
            // Commits the prepared first branch with onePhase false, the second phase of two-phase
            // commit, which applies only to a branch that is already prepared; the flag is cleared
            // so a later failure does not try to roll back a committed branch.
            xaRes1.commit ( xid1, false ) ;
            xact1Started = false ;

      xaRes2.end ( xid2, XAResource.TMSUCCESS ) ;
      // prepare reports XA_OK or XA_RDONLY; any result other than XA_OK, a read-only one included,
      // takes the rollback path here.
      ret = xaRes2.prepare( xid2 ) ;
      if ( ret != XAResource.XA_OK ) {
        System.out.println ( "Sth wrong !!!, rollback" ) ;
        lw.logMessage ( "Sth wrong !!!, rollback" ) ;
        xaRes2.rollback ( xid2 ) ;
      } else {
        System.out.println ( "XT2 commit" ) ;
        lw.logMessage( "XT2 commit" ) ;
        xaRes2.commit ( xid2, false ) ;
      }
      // Cleared after either outcome so the handlers never end or roll back a branch that is
      // already finished.
      xact2Started = false ;
	  /* Close the first XAConnection */
      xaCon1.close ( ) ;

	  /* Close the second XAConnection and JDBC connection */
      stmt2.close ( ) ;
      con2.close( ) ;
      xaCon2.close ( ) ;

	  /* Turn JDBCSpy logging off */
      if ( spyOn )
      {
        helper.spyOff ( con2 ) ;
      }
	/* Clean-up and unbind the test DataSource */
      helper.unbindSources(dbname);
      lw.logMessage ( "Test completed" );
    }
    catch ( XAException xe )
    {
      System.out.println ( "XAException received" ) ;
      lw.logMessage ( "XAException received" ) ;
      xe.printStackTrace ( ) ;
      // Because xact1Started begins true, a failure anywhere before the commit rolls back the
      // prepared first branch, which this process never started.
      if ( xaRes1 != null && xact1Started )
      {
        lw.logMessage ( "Rolling back first transaction" ) ;
        System.out.println ( "Rolling back first transaction" ) ;
        try
        {
          // The first branch was not started on this resource, so end may fail; rollback still runs.
          try { xaRes1.end ( xid1, XAResource.TMFAIL ) ; } catch ( XAException xe3 ) { }
          xaRes1.rollback ( xid1 ) ;
        }
        catch ( XAException xe2 )
        {
          lw.logMessage ( "Unable to complete first transaction rollback" ) ;
          System.out.println ( "Unable to complete first transaction rollback" ) ;
        }
      }
      // end with TMFAIL marks the branch as failed before rollback; unlike the first branch, an
      // exception from end here skips the rollback and only prints the failure message.
      if ( xaRes2 != null && xact2Started )
      {
        lw.logMessage ( "Rolling back second transaction" ) ;
        System.out.println ( "Rolling back second transaction" ) ;
        try
        {
          xaRes2.end ( xid2, XAResource.TMFAIL ) ;
          xaRes2.rollback ( xid2 ) ;
        }
        catch ( XAException xe2 )
        {
          lw.logMessage ( "Unable to complete second transaction rollback" ) ;
          System.out.println ( "Unable to complete second transaction rollback" ) ;
        }
      }
      // Exits with XAEXCEPTION once both rollback attempts have run, whatever their outcome.
      System.exit ( XAEXCEPTION );
    }
    catch ( NamingException ne )
    {
      // Raised by the XAConnection lookups or the final unbind; this path exits without touching
      // either branch.
      lw.logMessage ( "Naming exception looking up DataSource" ) ;
      System.out.println ( "Naming exception looking up DataSource" ) ;
      System.exit ( NAMINGEXCEPTION ) ;
    }
    catch ( SQLException ex )
    {
      System.out.println ( "SQL Exception received" );
      System.out.println ( "SQLState:   " + ex.getSQLState() );
      System.out.println ( "Message:    " + ex.getMessage() );
      System.out.println ( "Error code: " + ex.getErrorCode() );

      lw.logMessage ( "SQL Exception received" );
      lw.logMessage ( "SQLState:   " + ex.getSQLState() );
      lw.logMessage ( "Message:    " + ex.getMessage() );
      lw.logMessage ( "Error code: " + ex.getErrorCode() );
      // Same rollback sequence as the XAException handler, reached when a JDBC call outside the
      // guarded drop fails, for example creating the statement or closing the connection.
      if ( xaRes1 != null && xact1Started )
      {
        lw.logMessage ( "Rolling back first transaction" ) ;
        System.out.println ( "Rolling back first transaction" ) ;
        try
        {
          // The first branch was not started on this resource, so end may fail; rollback still runs.
          try { xaRes1.end ( xid1, XAResource.TMFAIL ) ; } catch ( XAException xe3 ) { }
          xaRes1.rollback ( xid1 ) ;
        }
        catch ( XAException xe2 )
        {
          lw.logMessage ( "Unable to complete first transaction rollback" ) ;
          System.out.println ( "Unable to complete first transaction rollback" ) ;
        }
      }
      if ( xaRes2 != null && xact2Started )
      {
        lw.logMessage ( "Rolling back second transaction" ) ;
        System.out.println ( "Rolling back second transaction" ) ;
        try
        {
          xaRes2.end ( xid2, XAResource.TMFAIL ) ;
          xaRes2.rollback ( xid2 ) ;
        }
        catch ( XAException xe2 )
        {
          lw.logMessage ( "Unable to complete second transaction rollback" ) ;
          System.out.println ( "Unable to complete second transaction rollback" ) ;
        }
      }
      System.exit ( SQLEXCEPTION );
    }
  }
}
