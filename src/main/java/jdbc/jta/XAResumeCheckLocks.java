/*
 * Runs a command-line test that resumes an XA transaction branch on a new XAConnection, inserts a
 * row inside it, prints the database's in-use lock records, then ends and prepares the branch and
 * commits or rolls it back. Settings come from system properties; invalid spy, isolation and
 * commit choices fall back to defaults with a message, while a bad debug level aborts. JTAHelper
 * binds the DataSource, supplies the XAConnection and the Xid, and removes the binding at the end.
 * Each failure maps to an exit code constant inherited from JTAParent, and XA or SQL failures
 * after the resume first end the branch with TMFAIL and roll it back.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Resumes an ended transaction and checks _Lock records.
 */

public class XAResumeCheckLocks implements JTAParent{

  /**
   * Used when the til property is absent; accepted values are RC, RR and S, compared
   * case-insensitively.
   */
  public static final String DEFAULTISOLATION = "RC";
  /**
   * Used when the finalanswer property is absent; only commit or rollback are accepted.
   */
  public static final String DEFFINALANSWER = "commit";
  /**
   * Padding source for the fixed 10-character columns of the lock report: a value is joined with
   * these spaces, then cut back to 10 characters.
   */
  public static final String TENSPACES = "          ";
 

  /**
   * Takes no command-line arguments; everything is read from system properties.
   */
  public static void main(String args[]){

    XAConnection xaCon = null;
    Connection con = null;
    XAResource xaRes = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
                                                                
    LogWriter lw = null;
    // Maps each Integer file number to its file name, filled once before the XA branch is resumed
    // and read when lock rows are printed.
    Hashtable tableList = new Hashtable();
    
    String dbtype = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    String TIL = null;
    String finalAnswer = null;

    boolean spyOn = false;
    // Set once the branch is resumed and cleared after the final commit or rollback; the catch
    // blocks use it to decide whether a TMFAIL end and rollback are needed.
    boolean xactStarted = false;
    
    int debugLevel = 0;
    int ret = 0;
    int recordCount = -1;
    int currentTIL = 0;
    
    String lockFlags = null;
    String lockRecidStr = null;
    String lockTableStr = null;
    String lockType = null;
    int lockRecid = 0;
    int lockTable = 0;

    // Obtain the JDBC parameters

    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "changeme");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");

    TIL = System.getProperty("til",DEFAULTISOLATION);
    finalAnswer = System.getProperty("finalanswer",DEFFINALANSWER);

    // Validate the spy setting
    
    if (!(spyOnTxt.equalsIgnoreCase("yes") || 
        spyOnTxt.equalsIgnoreCase("no") ||
        spyOnTxt.equalsIgnoreCase("true") ||
        spyOnTxt.equalsIgnoreCase("false"))) {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    
    // Only yes or true, in any case, turn spy on; the fallback above guarantees the text is one of
    // the four accepted words here.
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));
    
    // Validate the debug level 

    try{
      // A non-numeric or out-of-range level throws IllegalArgumentException, which nothing in main
      // catches, so the program stops before the logger exists.
      debugLevel = Integer.parseInt(debugLevelText);

      if ((debugLevel < 0) || (debugLevel > 5)){
        throw new IllegalArgumentException (
          "JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    }

    catch (NumberFormatException nfe){
      throw new IllegalArgumentException (
        "JTAINVDBGLVL - Debug level must be numeric");
    }
    
    // An unrecognised level is reported and replaced by RC instead of stopping the run.
    if (!(TIL.equalsIgnoreCase("RC") || 
        TIL.equalsIgnoreCase("RR") ||
        TIL.equalsIgnoreCase("S"))) {
      System.out.println("Invalid isolation level " + TIL);
      System.out.println("Assuming RC");
      TIL = "RC";
    }

    if (!(finalAnswer.equalsIgnoreCase("commit") || 
        finalAnswer.equalsIgnoreCase("rollback"))) {
      System.out.println("Invalid commit/rollback choice " + finalAnswer);
      System.out.println("Assuming commit");
      finalAnswer = "commit";
    }
    
    // The logger is created only after the debug level is validated, since it is built from that
    // level.
    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XAResourceSuspendResume test");
    
    // Set up the helper using the logger
    
    helper.setLogWriter(lw);
    
    // Bind the data source

    try{    
      lw.logMessage("Binding datasource");
      // Binding failures end the program at once with a distinct exit code, so none of the later
      // connection steps run without a bound DataSource.
      helper.bindDataSource(dbtype, dbname, host, service, username, password); 
      System.out.println("Bound DataSource");
      lw.logMessage("Bound datasource");
    }
    
    catch (NamingException ne){
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);      
    }
    
    catch (NumberFormatException nfe){
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);      
    }
    
    catch (IllegalArgumentException iae){
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);      
    }

    // Turn on spy attributes if necessary

    try {

      if (spyOn){
        lw.logMessage("Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
      }
      
      // Obtain the Connection and XAResource
    
      lw.logMessage("Obtaining XAConnection");
      xaCon = helper.getXAConnection(dbname);

      lw.logMessage("Obtaining XAResource");
      // The XAResource and the Connection come from the same XAConnection, so statements run on
      // con join the XA branch while it is associated.
      xaRes = xaCon.getXAResource();
      
      lw.logMessage("Obtaining Connection");
      con = xaCon.getConnection();
    
      lw.logMessage("Setting AutoCommit to false");
      // With auto-commit off, the catalog query below opens a local transaction that must be
      // committed explicitly.
      con.setAutoCommit(false);
    
      lw.logMessage("Creating Statement");
      // The result sets are read forward only; the scroll and update settings are not otherwise
      // used.
      stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    
      lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
      System.out.println("Got XAConnection, XAResource, Connection and Statement");
    
      // Create a Hashtable of the tables in the database so we can resolve the
      // file numbers into file names later.
      
      rs = stmt.executeQuery("select \"_File-Number\", \"_File-Name\" from pub.\"_File\"");

      // Column 1 is the file number and column 2 the file name; a duplicate number would overwrite
      // the earlier name.
      while( rs.next() ){
          tableList.put(new Integer(rs.getInt(1)), rs.getString(2));
      }
      rs.close();
      // Commits the local transaction of the catalog query so no local work is open when the XA
      // branch is resumed.
      con.commit();
      
      System.out.println("Created Hashtable of tables in database");
      lw.logMessage("Created Hashtable of tables in database");    

      // Set isolation level
      
      if (TIL.equalsIgnoreCase("RC")) {
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        System.out.println("Set isolation level to Read Committed");
        lw.logMessage("Set isolation level to Read Committed");    
      }
      
      if (TIL.equalsIgnoreCase("RR")) {
        con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        System.out.println("Set isolation level to Repeatable Read");
        lw.logMessage("Set isolation level to Repeatable Read");    
      }
      
      if (TIL.equalsIgnoreCase("S")) {
        con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        System.out.println("Set isolation level to Serializable");
        lw.logMessage("Set isolation level to Serializable");    
      }
      
      // Reads back the level the driver actually applied, which is reported even if it differs
      // from the requested one.
      currentTIL = con.getTransactionIsolation();
      
      switch (currentTIL) {

         case Connection.TRANSACTION_READ_UNCOMMITTED: 
            System.out.println("Isolation level: Read Uncommitted");
            lw.logMessage("Isolation level: Read Uncommitted");
            break;
            
         case Connection.TRANSACTION_READ_COMMITTED: 
            System.out.println("Isolation level: Read Committed");
            lw.logMessage("Isolation level: Read Committed");
            break;
            
         case Connection.TRANSACTION_REPEATABLE_READ: 
            System.out.println("Isolation level: Repeatable Read");
            lw.logMessage("Isolation level: Repeatable Read");
            break;
            
         case Connection.TRANSACTION_SERIALIZABLE: 
            System.out.println("Isolation level: Serializable");
            lw.logMessage("Isolation level: Serializable");
            break;
            
         // Covers any value outside the four standard levels, such as TRANSACTION_NONE.
         default:
            System.out.println("Isolation level: UNKNOWN");
            lw.logMessage("Isolation level: UNKNOWN");
            break;
      
      }

      // Get the XID for this test
      
      xid = helper.getXid(1,dbname);
      lw.logMessage("Got Xid for test");
      
      // Resume the transaction
      
      xaRes.start(xid, XAResource.TMRESUME);
      xactStarted = true;
      System.out.println("Resumed XA transaction");
      lw.logMessage("Resumed XA transaction");
      
      // Insert a record into the table and check the locks
      
      stmt.executeUpdate("insert into mytab values (2)");
      System.out.println("Inserted record");
      lw.logMessage("Inserted record");
      
      // The _Lock-Usr filter keeps only lock entries held by a user.
      rs = stmt.executeQuery("select \"_Lock-Flags\", \"_Lock-Recid\", \"_Lock-Table\", \"_Lock-Type\" from pub.\"_Lock\" where \"_Lock-Usr\" > 0");
        
      System.out.println("Locks in database:");
      System.out.println("Lock Flags  Lock Recid  Lock Table  Lock Type");
      System.out.println("----------  ----------  ----------  ---------");
      lw.logMessage("Locks in database:");
      lw.logMessage("Lock Flags  Lock Recid  Lock Table  Lock Type");
      lw.logMessage("----------  ----------  ----------  ---------");
      
      while( rs.next() ){
     
        lockFlags = rs.getString(1);
        lockRecid = rs.getInt(2);
        lockTable = rs.getInt(3);
        lockType  = rs.getString(4);
        
        // Only lock type "1" is renamed to TAB; any other value is printed as returned.
        if (lockType.equals("1")) {
          lockType = "TAB";
        }
        
        // Left-aligned: "X" becomes "X" plus ten spaces, then is cut to "X" followed by nine
        // spaces; values longer than 10 are truncated.
        lockFlags = lockFlags + TENSPACES;
        lockFlags = lockFlags.substring(0,10);
        // Right-aligned: recid 42 gives twelve characters, and keeping the last 10 leaves eight
        // spaces then "42".
        lockRecidStr = TENSPACES + lockRecid;
        lockRecidStr = lockRecidStr.substring(lockRecidStr.length() - 10,lockRecidStr.length());                
        // A table number missing from tableList looks up null, which string concatenation prints
        // as "null".
        lockTableStr = tableList.get(new Integer(lockTable)) + TENSPACES;
        lockTableStr = lockTableStr.substring(0,10);
        lockType = lockType + TENSPACES;
        lockType = lockType.substring(0,10);
        
        System.out.println(lockFlags + "  " + lockRecidStr + "  " + lockTableStr + "  " + lockType );
        lw.logMessage(lockFlags + "  " + lockRecidStr + "  " + lockTableStr + "  " + lockType );
      
      }
      rs.close();

      // End the transaction
      
      xaRes.end(xid, XAResource.TMSUCCESS);
      System.out.println("Ended transaction");
      lw.logMessage(3,"Ended transaction");

      // Prepare the transaction
      
      ret = xaRes.prepare(xid);
      System.out.println("Prepared transaction");
      lw.logMessage(3,"Prepared transaction");
      
      // If it didn't prepare then roll it back
      
      if (ret != XAResource.XA_OK){
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");
        xaRes.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage(3,"Transaction rolled back");
      }
      
      // If it prepared, then the finalanswer property tells its final destination
      
      else {
               
        lw.logMessage("XAResource.prepare() succeeded");
        
        if (finalAnswer.equalsIgnoreCase("commit")){
          // Passing false selects two-phase commit, which matches the prepare already done.
          xaRes.commit(xid, false);
          System.out.println("Transaction committed");
          lw.logMessage("Transaction committed");
          xactStarted = false;
        }
      
        else {
          xaRes.rollback(xid);
          System.out.println("Transaction rolled back");
          lw.logMessage("Transaction rolled back");
          xactStarted = false;
        }
      
      }

      // Close the statement, connection and XAConnection

      stmt.close();
      con.close();
      xaCon.close();
      lw.logMessage("Closed statement, connection and XAConnection");

      // Turn off spy if necessary
      
      if (spyOn) {
        helper.spyOff(con);
      }

      // Unbind JNDI object

      helper.unbindSources(dbname);

    }
  
  catch ( XAException xe ){
    System.out.println("XAException received");
    lw.logMessage("XAException received");
    xe.printStackTrace();
    if( xaRes != null && xactStarted ) {
        lw.logMessage("Rolling back transaction");
        System.out.println("Rolling back transaction");
        try{
            xaRes.end(xid, XAResource.TMFAIL);
            xaRes.rollback(xid);
        }
        catch (XAException xe2){
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
        }
    }
    System.exit(XAEXCEPTION);
  }
  
  catch (NamingException ne){
    lw.logMessage("Naming exception looking up DataSource");
    System.out.println("Naming exception looking up DataSource");
    System.exit(NAMINGEXCEPTION);      
  }
  
  catch (SQLException ex) {
    System.out.println("SQL Exception received");
    System.out.println("SQLState:   " + ex.getSQLState());
    System.out.println("Message:    " + ex.getMessage());
    System.out.println("Error code: " + ex.getErrorCode());
    lw.logMessage("SQL Exception received");
    lw.logMessage("SQLState:   " + ex.getSQLState());
    lw.logMessage("Message:    " + ex.getMessage());
    lw.logMessage("Error code: " + ex.getErrorCode());
    if( xaRes != null && xactStarted) {
      lw.logMessage("Rolling back transaction");
      System.out.println("Rolling back transaction");
      try{
        xaRes.end(xid, XAResource.TMFAIL);
        xaRes.rollback(xid);
      }
      catch (XAException xe2){
        System.out.println("Unable to complete transaction rollback");
        lw.logMessage("Unable to complete transaction rollback");
      }
    }
    System.exit(SQLEXCEPTION);
  }

  }
}
