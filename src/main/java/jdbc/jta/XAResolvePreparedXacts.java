/*
 * Checks how many locks the configured database user holds after a transaction was ended in a
 * chosen mode, then resolves the branch if it is still prepared. Settings come from system
 * properties and are validated first. Bad end-mode or spy values fall back to defaults with a
 * message, while a bad debug level or lock count throws. A datasource is then bound through
 * JTAHelper, and the XAConnection it yields serves both the lock-table query and the final
 * XAResource.commit of the Xid built from index 0, the database and the user. Each failure class
 * ends the JVM with its own exit code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The XAResolvePreparedXacts class is a simple XAResource test that
 * does the following:<br>
 * - Counts the locks held by the current user<br>
 * - Compares that count with the count expected for the transaction end mode<br>
 * - Commits the prepared transaction when the end mode is "prepare"
 */ 

class XAResolvePreparedXacts implements JTAParent
{

  /**
   * Default for the numlocks property; the parsed value must be positive and is the user lock
   * count expected when the end mode is prepare.
   */
  public static final String DEFNUMLOCKS = "100";  // Default # of locks to acquire
  /**
   * Default end mode, also substituted when the endmode property matches none of xactEndModes.
   */
  public static final String DEFJTATRANSMODE = "prepare"; // Default transaction ending mode


  public static void main(String args[])
  {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null; 
    Statement stmt = null;
    ResultSet rs = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    LogWriter lw = null;

    // Parameters passed in
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    String numLocksText = null;
    String xactEndMode = null;
    boolean spyOn = false;
    boolean xactModeOk = false;

    String lockOwner = null;

    // Replaced by username before use, so lock owners are matched against the database user name
    // given in the properties.
    String realUser = System.getProperty("user.name");

    int debugLevel = 0;
    int numLocks = 0;
    int userLockCount = 0;
    int lockCount = 0;

    int ret = 0;

    // Accepted end modes, compared case-insensitively; only "prepare" expects held locks and
    // triggers the commit below.
    String xactEndModes[] = {"prepare","success","fail","suspend","noend"}; 

    // ok, let's get started
    // obtain all parameters
    
    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host","dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    realUser = username;
    password = System.getProperty("password","changeme");
    spyLogFile = System.getProperty("spylogfile","spy.log");
    spyOnTxt = System.getProperty("spyon","false");
    debugLevelText = System.getProperty("debuglevel","0");
    numLocksText = System.getProperty("numlocks", DEFNUMLOCKS);
    xactEndMode = System.getProperty("endmode", DEFJTATRANSMODE);

    xactModeOk = false;

    // Linear search that stops at the first case-insensitive match, so "PREPARE" and "prepare" are
    // both accepted.
    for (int i=0 ; i < xactEndModes.length ; ++i)
    {
      if (xactEndMode.equalsIgnoreCase(xactEndModes[i]))
      {
        xactModeOk = true;
        break;
      }
    }

    if (!xactModeOk) 
    {
      System.out.println("Invalid transaction end mode: " + xactEndMode);
      System.out.println("Assuming " + DEFJTATRANSMODE);
      xactEndMode = DEFJTATRANSMODE;
    }

    // Any value other than yes/no/true/false falls back to false with a message, so "on" disables
    // spying.
    if (!(spyOnTxt.equalsIgnoreCase("yes") ||
          spyOnTxt.equalsIgnoreCase("no") ||
          spyOnTxt.equalsIgnoreCase("true") ||
          spyOnTxt.equalsIgnoreCase("false"))) {
        
    System.out.println("Invalid spy setting " + spyOnTxt);
    System.out.println("Assuming false");
    spyOnTxt = "false";
    }
  
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

  // Both a non-numeric value and one outside 0..5 end in an IllegalArgumentException thrown out of
  // main, before the LogWriter exists.
  try
  {
    debugLevel = Integer.parseInt(debugLevelText); 
    if (debugLevel < 0 || debugLevel > 5)
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
  } 
  catch (NumberFormatException nfe)
  {
    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
  }

  // "0" and "-3" are rejected by the range check, and "abc" is rejected as a NumberFormatException
  // rewritten to IllegalArgumentException.
  try
  {
    numLocks = Integer.parseInt(numLocksText);
    if (numLocks <=0 )
      throw new IllegalArgumentException("JTAINVNUMLCK - Numlocks must be greater than 0");
  }
  catch (NumberFormatException nfe)
  {
    throw new IllegalArgumentException("JTAINVNUMLCK - Numlocks must be numeric");
  }

  // The LogWriter is handed to the helper before any helper call.
  lw = new LogWriter(debugLevel);
  lw.logMessage("Starting XAResolvePreparedXacts test");
  helper.setLogWriter(lw);

  try
  {
    lw.logMessage("Binding datasource");
    // The NumberFormatException catch has to precede the IllegalArgumentException catch, because
    // the first is a subclass of the second and Java rejects the reverse order.
    helper.bindDataSource("progress",dbname,host,service,username,password);
    System.out.println("Bound DataSource");
    lw.logMessage("Bound datasource");
   
  }
  catch (NamingException ne) 
  { 
    lw.logMessage("Naming exception binding DataSource");
    System.out.println("Naming exception binding DataSource");
    System.exit(NAMINGEXCEPTION);
  }
  catch (NumberFormatException nfe) 
  { 
    lw.logMessage("Invalid numeric value supplied to DataSource");
    System.out.println("Invalid numeric value supplied to DataSource");
    System.exit(INVALIDVALUE);
  }
  catch (IllegalArgumentException iae)
  {
    lw.logMessage("Illegal argument supplied to DataSource");
    System.out.println("Illegal argument supplied to DataSource");
    System.exit(ILLEGALARGUMENT);
  }

  try
  {

    // Spy attributes are set on the bound datasource before getXAConnection is called.
    if (spyOn)
    {
        lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes("progress",dbname, spyLogFile, true, true); 
    }

    lw.logMessage("Obtaining XAConnection");
    xaCon = helper.getXAConnection(dbname);

    lw.logMessage("Obtaining XAResource");
    xaRes = xaCon.getXAResource();

    lw.logMessage("Obtaining Connection");
    con = xaCon.getConnection(); 
    lw.logMessage("Setting Transaction Isolation and AutoCommit");
    // Read committed with auto-commit off, so the lock query runs inside a transaction on this
    // connection.
    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); 
    con.setAutoCommit(false);

    lw.logMessage(3,"Creating Statement");
    stmt = con.createStatement();

    // Create Xid for XA transaction
    xid = helper.getXid(0,dbname, username); 
    lw.logMessage(3,"Got Xid for test");

      // Scans every lock row; only those whose name equals the database user name are counted,
      // and null names are skipped before the comparison.
      rs = stmt.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\"");
    while (rs.next()) 
    {
      lockOwner = rs.getString(1);
      if (! rs.wasNull())
	if (lockOwner.equalsIgnoreCase(realUser))
	  ++userLockCount;
      // Counts every row whatever its owner, so rows owned by sa, SA, null and bob leave lockCount
      // 4 and userLockCount 2 for user sa.
      ++lockCount;
    }

    rs.close();

    // A prepared transaction should still hold all its locks; every other end mode should hold none
    if ((xactEndMode.equalsIgnoreCase("prepare") && userLockCount == numLocks) ||
	( xactEndMode.equalsIgnoreCase("fail") && userLockCount == 0) ||
	( xactEndMode.equalsIgnoreCase("noend") && userLockCount == 0) ||
	( xactEndMode.equalsIgnoreCase("suspend") && userLockCount == 0) ||
	( xactEndMode.equalsIgnoreCase("success") && userLockCount == 0) )
    {
      lw.logMessage("Test succeeded - user lock count matches expected lock count");
      System.out.println("Test succeeded - user lock count matches expected lock count");}
    else
    {
      // The expected count in the message mirrors the check above: numLocks for prepare, 0 for
      // every other mode.
      lw.logMessage("Test failed - user lock count (" + userLockCount + ") " +
		    "does not match expected lock count (" + (xactEndMode.equalsIgnoreCase("prepare") ? numLocks : 0) + ")");
      System.out.println("Test failed - user lock count (" + userLockCount + ") " +
		    "does not match expected lock count (" + (xactEndMode.equalsIgnoreCase("prepare") ? numLocks : 0) + ")");
    }


    if (xactEndMode.equalsIgnoreCase("prepare"))
    {
      // onePhase is false because this is the second phase for a branch already prepared; an
      // XAER_NOTA error here is treated as success by the handler below.
      xaRes.commit(xid,false);
      lw.logMessage("Committed prepared transaction");
    }

    
    // Statement, connection and XAConnection are closed in that order.
    stmt.close();
    con.close();
    xaCon.close(); 
    lw.logMessage("Closed statement, connection and XAConnection");

    if (spyOn) helper.spyOff(con);
    // Reached only on the normal path, because every handler below calls System.exit.
    helper.unbindSources(dbname);
   
  }
  catch (XAException xe) 
  { 
    // XAER_NOTA means the resource manager does not know the Xid; it exits with TESTSUCCESS, and
    // any other XA error code prints a stack trace and exits with XAEXCEPTION.
    if (xe.errorCode != XAException.XAER_NOTA)
    {
    System.out.println("XAException received");
    lw.logMessage("XAException received");
    xe.printStackTrace();
    System.exit(XAEXCEPTION);
    }
    else
      System.exit(TESTSUCCESS);
  } 
  catch (NamingException ne) 
  { 
    lw.logMessage("Naming exception looking up DataSource");
    System.out.println("Naming exception looking up DataSource");
    System.exit(NAMINGEXCEPTION);
  } 
  catch (SQLException ex)
  {
    // Messages containing crash, reset, socket or Internal error are only logged, not printed;
    // every SQLException still exits with SQLEXCEPTION.
    if ((ex.getMessage().indexOf("crash")==-1) && (ex.getMessage().indexOf("reset")==-1) 
            && (ex.getMessage().indexOf("socket")==-1) && (ex.getMessage().indexOf("Internal error")==-1)) {
        System.out.println("SQL Exception received"); 
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
    }
        lw.logMessage("SQL Exception received");
        lw.logMessage("SQLState:   " + ex.getSQLState());
        lw.logMessage("Message:    " + ex.getMessage());
        lw.logMessage("Error code: " + ex.getErrorCode());
        System.exit(SQLEXCEPTION);
  }

 }
}
