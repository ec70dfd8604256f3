/*
 * Checks how the database handles more concurrent XA branches than a configured limit. It opens
 * maxxids plus extraxids XAConnections, each with its own Connection, XAResource, Statement and
 * Xid, kept in parallel arrays under one index. It creates a table through the first connection,
 * then starts one branch and inserts one row per index. A second pass ends, prepares and commits
 * each branch; in both passes an XAException at an index below maxxids aborts the run, while one
 * at or above it is ignored. The xactStarted array tells the XAException handler which branches to
 * roll back, and failures exit with status codes declared in JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA Test to validate the handling of the maxxids value.  The
 * maximum number of transactions is exceeded by extraxids and
 * XAExceptions on the extra transactions are ignored.
 */


class XACreateMoreXactsThanMaxxids implements JTAParent
{
  /**
   * Default limits given as text: with 100 and 1 the run opens 101 connections, and only a failure
   * at index 100 is tolerated.
   */
  public static final String DEFMAXXIDS = "100" ;
  public static final String DEFEXTRAXIDS = "1" ;

  public static void main (String[] args)
  {
    JTAHelper helper = new JTAHelper ( ) ;
    LogWriter lw = null ;
    String dbname = null ;
    String host = null ;
    String service = null ;
    String username = null ;
    String password = null ;
    String spyLogFile = null ;
    String spyOnTxt = null ;
    String debugLevelText = null ;
    String maxxidsText = null ;
    String extraxidsText = null ;
    boolean spyOn = false ;
    boolean dbCreated = false ;
    int maxxids = 0 ;
    int extraxids = 0 ;
    int ret = 0 ;
    int debugLevel = 0 ;

    /* Gather the db information */
    dbname = System.getProperty ( "dbname", "testdb" ) ;
    host = System.getProperty ( "host", "xadbserver.example" ) ;
    service = System.getProperty ( "service", "1433" ) ;
    username = System.getProperty ( "username", "sa" ) ;
    password = System.getProperty ( "password", "password_placeholder" ) ;
    spyLogFile = System.getProperty ( "spylogfile", "spy.log" );
    spyOnTxt = System.getProperty ( "spyon", "false" );
    debugLevelText = System.getProperty ( "debuglevel", "0" );
    maxxidsText = System.getProperty ( "maxxids", DEFMAXXIDS );
    extraxidsText = System.getProperty ( "extraxids", DEFEXTRAXIDS );

	/* Determine whether we should enable JDBCSpy or not */
	if ( !spyOnTxt.equalsIgnoreCase("yes") && !spyOnTxt.equalsIgnoreCase("no") &&
	     !spyOnTxt.equalsIgnoreCase("true") && !spyOnTxt.equalsIgnoreCase("false") )
	{
	  System.out.println ( "Invalid spy setting " + spyOnTxt );
	  System.out.println ( "Assuming false" ) ;
	  spyOnTxt = "false" ;
	}
	spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true") ;

	/* Evaluate the debug level to enable logging */
    try
    {
      // An invalid level ends main with an uncaught IllegalArgumentException before any connection
      // is opened.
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

	/* Evaluate the maxxids value */
    try
    {
      maxxids = Integer.parseInt ( maxxidsText ) ;
      // Zero passes this check because only negatives are rejected; for example, maxxids 0 with
      // extraxids 1 makes every XAException ignored.
      if ( maxxids < 0 )
      {
        throw new IllegalArgumentException ( "JTAINVDBGLVL - Maxxids must be greater than 0" ) ;
      }
    }
    catch ( NumberFormatException nfe )
    {
      throw new IllegalArgumentException ( "JTAINVDBGLVL - Maxxids must be numeric" ) ;
    }

	/* Evaluate the extraxids value */
    try
    {
      // With extraxids 0 the run creates exactly maxxids branches, so no XAException is tolerated.
      extraxids = Integer.parseInt ( extraxidsText ) ;
      if ( extraxids < 0 )
      {
        throw new IllegalArgumentException ( "JTAINVDBGLVL - Extraxids must be greater than 0" ) ;
      }
    }
    catch ( NumberFormatException nfe )
    {
      throw new IllegalArgumentException ( "JTAINVDBGLVL - Extraxids must be numeric" ) ;
    }

    // All six arrays share one length, and index i in each belongs to the same connection; at
    // least one entry is needed because the table is created through element 0.
    XAConnection xaCon[] = new XAConnection[maxxids+extraxids];
    XAResource   xaRes[] = new XAResource[maxxids+extraxids];
    Connection   con[]   = new Connection[maxxids+extraxids];
    Statement    stmt[]  = new Statement[maxxids+extraxids];
    Xid          xids[]  = new Xid[maxxids+extraxids];
    boolean      xactStarted[]  = new boolean[maxxids+extraxids] ;
	for (int i=0; i < maxxids+extraxids; i++) xactStarted[i] = false;

    lw = new LogWriter ( debugLevel ) ;
    lw.logMessage ( "Starting XACreateMoreXactsThanMaxxids test" ) ;

    helper.setLogWriter ( lw ) ;

    try
    {
  	  /* Set up the DataSource for connections */
      lw.logMessage ( "Binding DataSource" ) ;
      // The database type is fixed here rather than read from a property.
      helper.bindDataSource ( "progress", dbname, host, service, username, password ) ;
      System.out.println ( "Bound DataSource" );
      lw.logMessage ( "Bound DataSource" ) ;

    }
    catch ( NamingException ne )
    {
      lw.logMessage ( "Naming exception binding DataSource" ) ;
      System.out.println ( "Naming exception binding DataSource" ) ;
      System.exit ( NAMINGEXCEPTION ) ;
    }
    catch ( NumberFormatException nfe )
    {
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

	/* Create the XAConnections */
    try
    {
      if ( spyOn )
      {
        lw.logMessage ( 3, "Setting JDBCSpy attributes on DataSource" ) ;
        helper.setDataSourceSpyAttributes ( "progress", dbname, spyLogFile, true, true ) ;
      }
      System.out.println ( "Opening XAConnections and obtaining XA objects" ) ;
      lw.logMessage ( "Opening XAConnections and obtaining XA objects" ) ;

      for (int i=0; i < maxxids+extraxids; i++) {

        lw.logMessage ( "Opening XAConnection " + i ) ;
        // All connections are opened before any branch starts, so an SQLException or
        // NamingException while opening them ends the run with nothing to roll back.
        xaCon[i] = helper.getXAConnection ( dbname ) ;
        lw.logMessage ( "Opened XAConnection " + i ) ;

  	  /* Open a JDBC connection on the XAConnection */
        lw.logMessage ( "Obtaining Connection " + i + " from XAConnection " + i ) ;
        con[i] = xaCon[i].getConnection();
        lw.logMessage ( "Obtained Connection " + i ) ;

        /* Get the XAResource from each of the connections */
        lw.logMessage ( "Obtaining XAResource " + i + " from XAConnection" ) ;
        xaRes[i] = xaCon[i].getXAResource();
        lw.logMessage ( "Obtained XAResource " + i ) ;

        lw.logMessage ( "Creating Statement " + i + " from Connection" ) ;
        stmt[i] = con[i].createStatement();
        lw.logMessage ( "Created Statement" ) ;

		lw.logMessage ( "Obtaining Xid " + i ) ;
		// Xid numbers start at 1, so index i uses number i+1; for example, index 0 gets Xid 1 and
		// index 100 gets Xid 101.
		xids[i] = helper.getXid ( i+1, dbname ) ;
      lw.logMessage ( "Obtained Xid" ) ;
	  }

      // The table is created and committed on connection 0 before any branch starts, so every
      // insert below targets an existing table; if the table already exists, the SQLException
      // handler ends the run.
      stmt[0].executeUpdate ( "create table mytab (v1 int)" ) ;
      con[0].commit();

      System.out.println ( "Opened XAConnections and obtained XA objects" ) ;
      lw.logMessage ( "Opened XAConnections and obtained XA objects" ) ;

	  /* Insert records and start transactions */
      System.out.println ( "Initiating XA transactions" ) ;
      lw.logMessage ( "Initiating XA transactions" ) ;
      
      for (int i=0; i < maxxids+extraxids; i++) {
        try {
          lw.logMessage ( "Starting XA transaction " + i ) ;
          // A start beyond the database limit is expected to throw; xactStarted is set only after
          // start returns, so a refused branch is never rolled back later.
          xaRes[i].start ( xids[i], XAResource.TMNOFLAGS ) ;
          xactStarted[i] = true ;
          lw.logMessage ( "Started XA transaction" ) ;

          lw.logMessage ( "Inserting record " + i ) ;
          // Only XAException is caught for each index; an SQLException from the insert leaves the
          // loop and reaches the outer handler, which exits without rolling back any started
          // branch.
          stmt[i].executeUpdate ( "insert into mytab values ("+i+")" ) ;
          lw.logMessage ( "Inserted record" ) ;
        }
        catch (XAException xae) {
          //  Ignore XAExceptions after maxxids successful.
          if (i < maxxids) throw xae;}
      }

      System.out.println ( "Initiated XA transactions" ) ;
      lw.logMessage ( "Initiated XA transactions" ) ;

	  /* End, prepare and commit the transactions */
      System.out.println ( "Ending, preparing and committing XA transactions" ) ;
      lw.logMessage ( "Ending, preparing and committing XA transactions" ) ;

      for (int i=0; i < maxxids+extraxids; i++) {
        try {
          lw.logMessage ( "Ending XA transaction " + i ) ;
          // For an index whose start was refused, end is expected to throw and that index is
          // skipped; below maxxids, any failure in end, prepare or commit is rethrown and aborts
          // the run.
          xaRes[i].end ( xids[i], XAResource.TMSUCCESS ) ;
          lw.logMessage ( "Ended XA transaction" ) ;
          lw.logMessage ( "Preparing XA transaction " + i ) ;
          // The return value of prepare is not checked, so commit follows whatever prepare
          // reports.
          xaRes[i].prepare ( xids[i] ) ;
          lw.logMessage ( "Prepared XA transaction" ) ;
          lw.logMessage ( "Committing XA transaction " + i ) ;
          xaRes[i].commit ( xids[i], false ) ;
          // Cleared only after commit returns, so a failure at end or prepare still leaves the
          // branch marked for rollback.
          xactStarted[i] = false ;
          lw.logMessage ( "Committed XA transaction" ) ;
        }
        catch (XAException xae) {
          //  Ignore XAExceptions after maxxids commits are successful.
          if (i < maxxids) throw xae;}
      }


      System.out.println ( "XA transactions prepared and committed" ) ;
      lw.logMessage ( "XA transactions prepared and committed" ) ;

	  /* Cleanup */
      System.out.println ( "Closing XAConnections" ) ;
      lw.logMessage ( "Closing XAConnections" ) ;

      for (int i=0; i < maxxids+extraxids; i++) {
        // Closes every XAConnection, including those whose branch was refused or ignored.
        xaCon[i].close();
      }

      lw.logMessage ( "Closed XAConnections" ) ;
      System.out.println ( "Closed XAConnections" ) ;

	  /* Unbind the DataSource */
      helper.unbindSources(dbname) ;

    }
    catch ( XAException xe )
    {
      System.out.println ( "XAException received" ) ;
      lw.logMessage ( "XAException received" ) ;
      xe.printStackTrace ( ) ;

      for (int i=0; i < maxxids+extraxids; i++) {
        // Only branches still marked started are rolled back; if end with TMFAIL throws, rollback
        // is skipped for that index and the loop moves on to the next one.
        if ( xaRes[i] != null && xactStarted[i]) {
          lw.logMessage ( "Rolling back transaction " + i ) ;
          System.out.println ( "Rolling back transaction " + i ) ;
          try
          {
            xaRes[i].end ( xids[i], XAResource.TMFAIL ) ;
            xaRes[i].rollback ( xids[i] ) ;
          }
          catch ( XAException xe2 )
          {
            lw.logMessage ( "Unable to complete transaction " + i + " rollback" ) ;
            System.out.println ( "Unable to complete transaction " + i + " rollback");
          }
        }
      }


      System.exit ( XAEXCEPTION );
    }
    catch ( NamingException ne )
    {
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
      // Unlike the XAException handler, this path exits without rolling back any branch that is
      // still started.
      System.exit ( SQLEXCEPTION );
    }
  }
}
