/*
 * Runs a two-session isolation test through XA. It first checks the system properties, creates an
 * mssql database if that dbtype is chosen, binds a datasource and seeds mytab with one row, then
 * opens two XAConnections on that datasource. For each outer level in TILs, the first branch
 * selects or updates the seeded row and keeps that work open. Meanwhile the second branch runs a
 * select, insert, update and delete at every level in TILs, each in a short branch that is ended,
 * prepared and rolled back. Outcomes and displayLocks listings go to the console and the
 * LogWriter, and the flags xactStarted and xact2Started tell the catch handlers which branches to
 * fail and roll back before the process exits with a JTAParent code.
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
 * Demonstrates JTA features for XA transactions.
 *
 * This particular test demonstrates a scenario where a DataSource
 * is locked at one TIL+operation combination in an XA transaction and
 * queried/updated in another XA transaction at all other TIL+operation
 * combinations.
 *
 * Supported values are:
 * <UL>
 * <LI>The Progress DataServer
 * <LI>Microsoft SQL Server
 * </UL>
 */

class XAIsolation implements JTAParent
{
    /**
     * Default for the operation property. main treats any value equal to it as "no operation
     * given", which covers both an absent property and one set to this same text.
     */
    public static final String DEFOPERATION = "";
    
    /**
     * Ten blanks used by displayLocks to pad every column. Each value is padded and then cut to
     * exactly ten characters, so the columns line up under the header.
     */
    public static final String TENSPACES = "          ";
    
    /**
     * Isolation levels to try, strictest first. main walks this array once for the outer branch
     * and again, nested, for the inner branch. That gives up to 4 x 4 pairings, and each pairing
     * runs four inner probes.
     */
    public static final int [] TILs = {Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_READ_UNCOMMITTED};
    
    /**
     * Return text representation of supplied transaction isolation level
     *
     * @return text representation of supplied TIL
     */
    public static String TILText(int TIL)
    {
        // Returned for any value none of the cases match, such as Connection.TRANSACTION_NONE, so
        // the printed output always shows a word and never a raw number.
        String tilTranslated = "undefined";
        
        // Only the four standard JDBC levels are mapped. Each case ends with break, so a match
        // sets exactly one label and leaves the default untouched otherwise.
        switch (TIL)
        {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                tilTranslated = "Read Uncommitted";
                break;
            
            case Connection.TRANSACTION_READ_COMMITTED:
                tilTranslated = "Read Committed";
                break;
            
            case Connection.TRANSACTION_SERIALIZABLE:
                tilTranslated = "Serializable";
                break;
            
            case Connection.TRANSACTION_REPEATABLE_READ:
                tilTranslated = "Repeatable Read";
                break;
        }
        
        return tilTranslated;
        
    }
    
    
    /**
     * Displays locks held in database
     */
    public static void displayLocks(Hashtable tableList, Statement stmt, LogWriter lw, boolean commitFlag) throws SQLException
    {
        // Result of the lock query. It is read to the end and closed before the method returns, so
        // no cursor is left open on the caller's Statement.
        ResultSet rs = null;
        
        // Text forms of each lock row's columns. They are overwritten on every pass of the loop
        // before being padded and logged.
        String lockFlags = null;
        String lockType = null;
        String lockRecidStr = null;
        String lockTableStr = null;
        
        // Numeric record id and table number as read from the row. They are turned into padded
        // text below and, for the table, into a name through tableList.
        int lockRecid = 0;
        int lockTable = 0;
        
        // Reads pub."_Lock" rows whose "_Lock-Usr" is above zero. The query runs on whatever
        // Statement the caller passes, so it runs on that Statement's connection and inside
        // whatever transaction or branch is active there.
        rs = stmt.executeQuery("select \"_Lock-Flags\", \"_Lock-Recid\", \"_Lock-Table\", \"_Lock-Type\" from pub.\"_Lock\" where \"_Lock-Usr\" > 0");
        
        // The header and dash rows use ten-character columns separated by two blanks, the same
        // layout the row formatting below produces.
        lw.logMessage("Locks in database:");
        lw.logMessage("Lock Flags  Lock Recid  Lock Table  Lock Type");
        lw.logMessage("----------  ----------  ----------  ---------");
        
        // Produces one log line per lock row. When the query returns no rows, only the three
        // header lines are logged.
        while(rs.next())
        {
            // Columns are read by position, in the order of the select list: flags, record id,
            // table number, type.
            lockFlags = rs.getString(1);
            lockRecid = rs.getInt(2);
            lockTable = rs.getInt(3);
            lockType = rs.getString(4);
            
            // A lock type of "1" is shown as TAB. Any other value is printed as the database
            // returned it, padded like the other columns.
            if(lockType.equals("1"))
                                                                                                                                                                       lockType = "TAB";
                                                                                                                                                                   
                                                                                                                                                                   // Left-justifies to ten characters. For example, "S"
                                                                                                                                                                   // becomes "S" followed by nine blanks, and a value
                                                                                                                                                                   // longer than ten is cut to its first ten characters
                                                                                                                                                                   // by the substring below.
                                                                                                                                                                   lockFlags = lockFlags + TENSPACES;
                                                                                                                                                               lockFlags = lockFlags.substring(0,10);
                                                                                                                                                           
                                                                                                                                                           // Right-justifies the record id: ten blanks are put
                                                                                                                                                           // in front and only the last ten characters are
                                                                                                                                                           // kept. For example, 42 gives a 12-character string,
                                                                                                                                                           // and substring(2, 12) leaves eight blanks then 42.
                                                                                                                                                           // An id wider than ten digits loses its leading
                                                                                                                                                           // digits.
                                                                                                                                                           lockRecidStr = TENSPACES + lockRecid;
                                                                                                                                                       lockRecidStr = lockRecidStr.substring(lockRecidStr.length() - 10, lockRecidStr.length());
                                                                                                                                                   
                                                                                                                                                   // Turns the table number into the name loaded from
                                                                                                                                                   // "_File" in main. A number with no entry in the map
                                                                                                                                                   // makes get return null, which string concatenation
                                                                                                                                                   // prints as the text "null".
                                                                                                                                                   lockTableStr = tableList.get(new Integer(lockTable)) + TENSPACES;
                                                                                                                                               lockTableStr = lockTableStr.substring(0,10);
                                                                                                                                           
                                                                                                                                           // The type column is padded and cut exactly like the
                                                                                                                                           // flags column.
                                                                                                                                           lockType = lockType + TENSPACES;
                                                                                                                                       lockType = lockType.substring(0,10);
                                                                                                                                   
                                                                                                                                   // Joins the four ten-character fields with two
                                                                                                                                   // blanks each, lining them up under the dashed
                                                                                                                                   // header.
                                                                                                                                   lw.logMessage(lockFlags + "  " + lockRecidStr + "  " + lockTableStr + "  " + lockType);
                                                                                                                               }
                                                                                                                           
                                                                                                                           // Closed before the optional commit and before the
                                                                                                                           // caller runs anything else on the same Statement.
                                                                                                                           rs.close();
                                                                                                                       
                                                                                                                       // Every call in main passes false, so the lock query
                                                                                                                       // stays part of the work already active on that
                                                                                                                       // connection and does not end it. true would commit
                                                                                                                       // through the Statement's own connection.
                                                                                                                       if(commitFlag)
                                                                                                                           stmt.getConnection().commit();
                                                                                                                   }
                                                                                                               
                                                                                                               
                                                                                                               /**
                                                                                                                  * Pull everything together and demonstrate whatever we're supposed to demonstrate
                                                                                                                  */
                                                                                                                 public static void main(String[] args)
                                                                                                                 {
                                                                                                                     //
                                                                                                                     // All the vars we will need :)
                                                                                                                     //
                                                                                                                     XAConnection xaCon = null;
                                                                                                                     // A second XAConnection gives the inner branch its
                                                                                                                     // own session, so its probes contend with the outer
                                                                                                                     // branch's work instead of joining it.
                                                                                                                     XAConnection xaCon2 = null;
                                                                                                                     // xaRes drives the outer branch and xaRes2 the inner
                                                                                                                     // probes. Each XAResource controls branches only on
                                                                                                                     // the XAConnection it came from.
                                                                                                                     XAResource xaRes = null;
                                                                                                                     XAResource xaRes2 = null;
                                                                                                                     // con is reused: first for mssql database setup,
                                                                                                                     // then for table setup, then as the XA-backed
                                                                                                                     // connection of the outer branch, and finally for
                                                                                                                     // the database drop.
                                                                                                                     Connection con = null;
                                                                                                                     Connection con2 = null;
                                                                                                                     // stmt and stmt2 carry the test operations. The lock
                                                                                                                     // statements are kept separate because running
                                                                                                                     // another query on stmt would close the open result
                                                                                                                     // set rs under JDBC's
                                                                                                                     // one-open-ResultSet-per-Statement rule, and the
                                                                                                                     // select operation keeps rs open through the whole
                                                                                                                     // inner loop.
                                                                                                                     Statement stmt = null;
                                                                                                                     Statement stmt2 = null;
                                                                                                                     // lockStmt is used only by displayLocks for the
                                                                                                                     // outer branch, and lockStmt2 only for the inner
                                                                                                                     // probes.
                                                                                                                     Statement lockStmt = null;
                                                                                                                     Statement lockStmt2 = null;
                                                                                                                     // rs holds the outer select result and stays open
                                                                                                                     // until the end of each outer round. It is also used
                                                                                                                     // briefly while building tableList.
                                                                                                                     ResultSet rs = null;
                                                                                                                     // rs2 holds the inner select result and is closed
                                                                                                                     // within each select probe.
                                                                                                                     ResultSet rs2 = null;
                                                                                                                     // Supplies plain and XA connections, datasource
                                                                                                                     // binding, Xids and spy settings. After setLogWriter
                                                                                                                     // below it logs through the same writer as main.
                                                                                                                     JTAHelper helper = new JTAHelper();
                                                                                                                     // The two Xids name the outer and inner branches.
                                                                                                                     // Each is reused for every round because every
                                                                                                                     // branch is completed before start is called with
                                                                                                                     // its Xid again.
                                                                                                                     XidImpl xid = null;
                                                                                                                     XidImpl xid2 = null;
                                                                                                                     // The writer is created only after the properties
                                                                                                                     // are validated, so a validation failure is reported
                                                                                                                     // only through the exception it throws.
                                                                                                                     LogWriter lw = null;
                                                                                                                     
                                                                                                                     // Hashtable which maps Progress _File-Number values to corresponding
                                                                                                                     // table names
                                                                                                                     Hashtable tableList = new Hashtable();
                                                                                                                     
                                                                                                                     // Connection variables
                                                                                                                     String dbtype = null;
                                                                                                                     // dbname serves as the mssql database name, the
                                                                                                                     // datasource binding name and the lookup name for
                                                                                                                     // getXAConnection, so one value has to work for all
                                                                                                                     // three.
                                                                                                                     String dbname = null;
                                                                                                                     String host = null;
                                                                                                                     String service = null;
                                                                                                                     String userid = null;
                                                                                                                     String password = null;
                                                                                                                     // Read only when spy is on. It is then passed to
                                                                                                                     // setDataSourceSpyAttributes together with the
                                                                                                                     // dbtype and dbname.
                                                                                                                     String spyLogFile = null;
                                                                                                                     String spyOnTxt = null;
                                                                                                                     String debugLevelText = null;
                                                                                                                     // operationText must end up as select or update in
                                                                                                                     // any case, otherwise main throws before it connects
                                                                                                                     // to anything.
                                                                                                                     String operationText = null;
                                                                                                                     
                                                                                                                     // Derived from spyOnTxt after the check below, so
                                                                                                                     // only the four recognized words ever reach it.
                                                                                                                     boolean spyOn = false;
                                                                                                                     // These flags record that a branch has been started
                                                                                                                     // and not yet completed. The catch handlers at the
                                                                                                                     // end read them to decide whether to call end with
                                                                                                                     // TMFAIL and then rollback.
                                                                                                                     boolean xactStarted = false;
                                                                                                                     boolean xact2Started = false;
                                                                                                                     // Set only when this run created the mssql database.
                                                                                                                     // This limits the final drop to a database made
                                                                                                                     // here, so an existing database is left in place.
                                                                                                                     boolean dbCreated = false;
                                                                                                                     
                                                                                                                     // Misc vars
                                                                                                                     int debugLevel = 0;
                                                                                                                     
                                                                                                                     // Holds the vote returned by each prepare. It is
                                                                                                                     // compared first with XA_RDONLY and then with XA_OK
                                                                                                                     // to choose how the branch is completed.
                                                                                                                     int ret = 0;
                                                                                                                     
                                                                                                                     // Row count from the latest executeUpdate. It is
                                                                                                                     // logged after the outer update and after each inner
                                                                                                                     // insert, update or delete that succeeds.
                                                                                                                     int recCount = 0;
                                                                                                                     
                                                                                                                     // Read system property values (if present)
                                                                                                                     dbtype = System.getProperty("dbtype", "progress");
                                                                                                                     // Every setting comes from a -D system property with
                                                                                                                     // a default. dbtype selects the database-specific
                                                                                                                     // steps below: creating and dropping a database,
                                                                                                                     // skipping read-uncommitted outer updates, and which
                                                                                                                     // error codes count as lock conflicts.
                                                                                                                     dbname = System.getProperty("dbname", "testdb");
                                                                                                                     host = System.getProperty("host", "dbhost.example");
                                                                                                                     service = System.getProperty("service", "1433");
                                                                                                                 
                                                                                                                 // The credentials are used for the plain setup
                                                                                                                 // connections and for binding the datasource.
                                                                                                                 userid = System.getProperty("username", "sa");
                                                                                                             password = System.getProperty("password", "changeme");
                                                                                                         spyLogFile = System.getProperty("spylogfile", "spy.log");
                                                                                                     // spyon is text checked against a fixed set of words
                                                                                                     // below instead of being parsed as a boolean.
                                                                                                     spyOnTxt = System.getProperty("spyon", "false");
                                                                                                 debugLevelText = System.getProperty("debuglevel", "0");
                                                                                             // operation has no usable default. Left unset, it
                                                                                             // equals DEFOPERATION and the check below throws
                                                                                             // JTANOOPER.
                                                                                             operationText = System.getProperty("operation", DEFOPERATION);
                                                                                             
                                                                                             // yes, no, true and false are accepted in any case.
                                                                                             // For example, "on" prints a warning and is replaced
                                                                                             // by "false", so a bad value turns spy off instead
                                                                                             // of stopping the run.
                                                                                             if(spyOnTxt.equalsIgnoreCase("yes") ||
                                                                                                spyOnTxt.equalsIgnoreCase("no") ||
                                                                                                spyOnTxt.equalsIgnoreCase("true") ||
                                                                                                spyOnTxt.equalsIgnoreCase("false"))
                                                                                             {
                                                                                                 // Do nothing
                                                                                             }
                                                                                             else
                                                                                             {
                                                                                                 // The warning goes only to the console, because the
                                                                                                 // LogWriter does not exist yet.
                                                                                                 System.out.println("Invalid spy setting " + spyOnTxt);
                                                                                                 System.out.println("Assuming false");
                                                                                                 
                                                                                                 // Rewriting the text to false lets the single test
                                                                                                 // below decide spyOn for both valid and replaced
                                                                                                 // values.
                                                                                                 spyOnTxt = "false";
                                                                                         }
                                                                                         
                                                                                         // yes and true turn spy on. no and false, and any
                                                                                         // replaced value, leave it off.
                                                                                         spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));
                                                                                         
                                                                                         // Ensure debug level is valid
                                                                                         try
                                                                                         {
                                                                                         // For example, "3" parses to 3 and passes the range
                                                                                         // check. "abc" throws NumberFormatException, which
                                                                                         // the catch below turns into the numeric-message
                                                                                         // IllegalArgumentException.
                                                                                         debugLevel = Integer.parseInt(debugLevelText);
                                                                                         
                                                                                         // The accepted range is 0 through 5 inclusive. The
                                                                                         // catch below handles only NumberFormatException, so
                                                                                         // this IllegalArgumentException is not caught and
                                                                                         // leaves main directly.
                                                                                         if(!(debugLevel >= 0 && debugLevel <= 5))
                                                                                             {
                                                                                             // Thrown for values such as 6 or -1, before any
                                                                                             // connection is opened.
                                                                                             throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
                                                                                         }
                                                                                     }
                                                                                     catch(NumberFormatException nfe)
                                                                                     {
                                                                                         // Reached only for non-numeric text. Because
                                                                                         // NumberFormatException is itself an
                                                                                         // IllegalArgumentException, the caller sees the same
                                                                                         // exception type for both debug-level errors.
                                                                                         throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
                                                                                     }
                                                                                     
                                                                                     // The comparison is case-insensitive, so "SELECT" or
                                                                                     // "Update" pass. Any other text throws JTAINVOPER,
                                                                                     // and a value equal to DEFOPERATION throws
                                                                                     // JTANOOPER.
                                                                                     if(!operationText.equalsIgnoreCase(DEFOPERATION))
                                                                                     {
                                                                                         // Only these two operations have an outer step
                                                                                         // below. The inner probes always run all four
                                                                                         // statements, whatever the operation.
                                                                                         if(!(operationText.equalsIgnoreCase("select") || operationText.equalsIgnoreCase("update")))
                                                                                         {
                                                                                             throw new IllegalArgumentException("JTAINVOPER - Invalid operation specified");
                                                                                         }
                                                                                     }
                                                                                     else
                                                                                     {
                                                                                         // Thrown when the property was left unset, so a run
                                                                                         // never starts without an outer operation.
                                                                                         throw new IllegalArgumentException("JTANOOPER - Operation not specified");
                                                                                     }
                                                                                     
                                                                                     
                                                                                     // Create log writer
                                                                                     lw = new LogWriter(debugLevel);
                                                                                     
                                                                                     // This is the first logged line, because the writer
                                                                                     // exists only from here on.
                                                                                     lw.logMessage("Starting XAIsolation test");
                                                                                     
                                                                                     // Shares the writer with the helper so the helper's
                                                                                     // messages go to the same log at the same debug
                                                                                     // level.
                                                                                     helper.setLogWriter(lw);
                                                                                     
                                                                                     // Create database, if applicable
                                                                                     if(dbtype.equalsIgnoreCase("mssql"))
                                                                                     {
                                                                                         // For mssql, the database is created first through a
                                                                                         // server-level connection whose database argument is
                                                                                         // blank. For other dbtypes, the database named by
                                                                                         // dbname is expected to exist already.
                                                                                         try
                                                                                         {
                                                                                     lw.logMessage("Connecting to MSSql instance");
                                                                                     // getConnection declares ClassNotFoundException,
                                                                                     // which is why that exception is caught separately
                                                                                     // below.
                                                                                     con = helper.getConnection(dbtype, "", host, service, userid, password);
                                                                                     
                                                                                     lw.logMessage(3, "Creating statement");
                                                                                     stmt = con.createStatement();
                                                                                     
                                                                                     // Create the database
                                                                                     lw.logMessage(3, "Creating database");
                                                                                     // dbname is put into the DDL as written, so it has
                                                                                     // to be a name the server accepts as an identifier.
                                                                                     stmt.executeUpdate("create database " + dbname);
                                                                                     lw.logMessage("Database created");
                                                                                     
                                                                                     // The setup connection is closed before binding, and
                                                                                     // con and stmt are reassigned below.
                                                                                     stmt.close();
                                                                                     con.close();
                                                                                     
                                                                                     lw.logMessage("Closed statement and connection");
                                                                                     
                                                                                     // Set only after the create succeeds. On the
                                                                                     // already-exists path this line is skipped, so that
                                                                                     // database is not dropped at the end.
                                                                                     dbCreated = true;
                                                                                 }
                                                                                 catch (SQLException ex)
                                                                                 {
                                                                                     // MSSQL error 1801 is db already exists, give it a whirl
                                                                                     if(ex.getErrorCode() != MSSQLDBEXISTS)
                                                                                     {
                                                                                 // Any other SQL failure during creation is printed
                                                                                 // and then logged, and the process ends with the
                                                                                 // SQLEXCEPTION code from JTAParent.
                                                                                 System.out.println("SQL Exception received");
                                                                                 System.out.println("SQLState:   " + ex.getSQLState());
                                                                                 System.out.println("Message:    " + ex.getMessage());
                                                                                 System.out.println("Error code: " + ex.getErrorCode());
                                                                                 
                                                                                 // The same four details are written to both console
                                                                                 // and log so a run can be diagnosed from either.
                                                                                 lw.logMessage("SQL Exception received");
                                                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                                                                 
                                                                                     // The process ends here, so the datasource is never
                                                                                     // bound for this run.
                                                                                     System.exit(SQLEXCEPTION);
                                                                                     }
                                                                                 }
                                                                                 catch (java.lang.ClassNotFoundException cnfe)
                                                                                 {
                                                                                 // Raised when getConnection cannot load the JDBC
                                                                                 // driver class. There is nothing to continue with,
                                                                                 // so the run ends with DRIVERNOTFOUND.
                                                                                 lw.logMessage("Unable to instantiate JDBC driver class");
                                                                                 System.out.println("Unable to instantiate JDBC driver class");
                                                                                 
                                                                                     // Each kind of failure ends the process with its own
                                                                                     // JTAParent code, so a calling script can tell them
                                                                                     // apart.
                                                                                     System.exit(DRIVERNOTFOUND);
                                                                                     }
                                                                                 }
                                                                                 
                                                                                 // Bind a datasource
                                                                                 try
                                                                                 {
                                                                                 // Binding has to happen before
                                                                                 // getXAConnection(dbname), which looks the
                                                                                 // datasource up under the same dbname.
                                                                                 lw.logMessage("Binding datasource");
                                                                                 // All connection settings go to the binding, so the
                                                                                 // XAConnections below need only the name.
                                                                                 helper.bindDataSource(dbtype, dbname, host, service, userid, password);
                                                                                 // Printed after the bind returns, so it appears only
                                                                                 // when none of the handlers below ran.
                                                                                 System.out.println("Bound DataSource");
                                                                                 lw.logMessage("Bound datasource");
                                                                             }
                                                                             catch (NamingException ne)
                                                                             {
                                                                                 lw.logMessage("Naming exception binding DataSource");
                                                                                 System.out.println("Naming exception binding DataSource");
                                                                                 
                                                                                 // A NamingException here means the datasource could
                                                                                 // not be bound under dbname. Nothing else has been
                                                                                 // opened yet, so the run just ends.
                                                                                 System.exit(NAMINGEXCEPTION);
                                                                             }
                                                                             catch (java.lang.NumberFormatException nfe)
                                                                             {
                                                                                 // Raised by the binding when a value it treats as a
                                                                                 // number does not parse. The run ends with
                                                                                 // INVALIDVALUE.
                                                                                 lw.logMessage("Invalid numeric value supplied to DataSource");
                                                                                 System.out.println("Invalid numeric value supplied to DataSource");
                                                                                 
                                                                                 System.exit(INVALIDVALUE);
                                                                             }
                                                                             catch (java.lang.IllegalArgumentException iae)
                                                                             {
                                                                                 // NumberFormatException is a subclass of
                                                                                 // IllegalArgumentException and is caught by the
                                                                                 // earlier handler first, so this handler receives
                                                                                 // only the other IllegalArgumentException cases.
                                                                                 lw.logMessage("Illegal argument supplied to DataSource");
                                                                                 System.out.println("Illegal argument supplied to DataSource");
                                                                                 
                                                                                 // Ends with ILLEGALARGUMENT. As with the other setup
                                                                                 // failures, an mssql database already created is not
                                                                                 // dropped on this path.
                                                                                 System.exit(ILLEGALARGUMENT);
                                                                             }
                                                                             
                                                                             // Create our table and insert a record
                                                                             try
                                                                             {
                                                                             // Setup uses a plain, non-XA connection to the test
                                                                             // database, so the table and row exist and are
                                                                             // committed before either XA branch starts.
                                                                             con = helper.getConnection(dbtype, dbname, host, service, userid, password);
                                                                             
                                                                             lw.logMessage(3, "Creating statement");
                                                                             stmt = con.createStatement();
                                                                             
                                                                             // mytab gets one row with f1=1. The outer operation
                                                                             // and every inner probe either target this row or,
                                                                             // for the insert, add a row with f1=2 beside it.
                                                                             stmt.executeUpdate("create table mytab(f1 integer)");
                                                                             stmt.executeUpdate("insert into mytab values (1)");
                                                                             
                                                                             // Reported before the table-name map is built, so a
                                                                             // failure in the "_File" query still shows that the
                                                                             // table was created.
                                                                             System.out.println("Created table and inserted record");
                                                                             lw.logMessage(3, "Created table and inserted record");
                                                                             
                                                                             // Create a Hashtable which will be used by
                                                                             //   displayLocks() to map _File-Number values to table names
                                                                                 rs = stmt.executeQuery("select \"_File-Number\", \"_File-Name\" from pub.\"_File\"");
                                                                             
                                                                                 // Stores each "_File-Number" as an Integer key with
                                                                                 // "_File-Name" as the value. displayLocks uses this
                                                                                 // map to print table names in place of numbers.
                                                                                 while(rs.next())
                                                                                     tableList.put(new Integer(rs.getInt(1)), rs.getString(2));
                                                                                 
                                                                                 // Closed before the commit and before the Statement
                                                                                 // is closed.
                                                                                 rs.close();
                                                                                 
                                                                                 // The map is filled once here and only read
                                                                                 // afterwards, during every displayLocks call in the
                                                                                 // loops.
                                                                                 lw.logMessage(3, "Created Hashtable of database tables");
                                                                             
                                                                             // The commit is issued explicitly before the
                                                                             // connection is closed, so the new table and row are
                                                                             // not left pending when the XA sessions open.
                                                                             con.commit();
                                                                             stmt.close();
                                                                             // Closing here leaves con free to be reassigned to
                                                                             // the first XAConnection's connection below.
                                                                             con.close();
                                                                             
                                                                             lw.logMessage(3, "Closed statement and connection");
                                                                         }
                                                                         catch (SQLException ex)
                                                                         {
                                                                     // A setup failure is printed and logged with its
                                                                     // SQLState, message and code, and then the run ends.
                                                                     System.out.println("SQL Exception received");
                                                                     System.out.println("SQLState:   " + ex.getSQLState());
                                                                     System.out.println("Message:    " + ex.getMessage());
                                                                     System.out.println("Error code: " + ex.getErrorCode());
                                                                     
                                                                     lw.logMessage("SQL Exception received");
                                                                     lw.logMessage("SQLState:   " + ex.getSQLState());
                                                                     lw.logMessage("Message:    " + ex.getMessage());
                                                                     lw.logMessage("Error code: " + ex.getErrorCode());
                                                                     
                                                                         // Ends with SQLEXCEPTION. A database created for
                                                                         // mssql earlier is not dropped on this path.
                                                                         System.exit(SQLEXCEPTION);
                                                                         }
                                                                     catch (java.lang.ClassNotFoundException cnfe)
                                                                     {
                                                                         // Same driver-loading failure as during database
                                                                         // creation, with the same exit code.
                                                                         lw.logMessage("Unable to instantiate JDBC driver class");
                                                                         System.out.println("Unable to instantiate JDBC driver class");
                                                                         
                                                                             System.exit(DRIVERNOTFOUND);
                                                                         }
                                                                     
                                                                     // Get the XAConnection that will enlist in the transaction
                                                                     try
                                                                     {
                                                                     // Use JDBCSpy instrumented connections?
                                                                     if(spyOn)
                                                                     {
                                                                         // Spy attributes are set on the bound datasource
                                                                         // before the XAConnections are taken from it below.
                                                                         lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                                                                         
                                                                         // The spy log file comes from the spylogfile
                                                                         // property, and both flags are passed as true.
                                                                         helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
                                                                     }
                                                                     
                                                                     lw.logMessage(3, "Obtaining XAConnection");
                                                                     // Both XAConnections come from the datasource bound
                                                                     // under dbname, giving two independent sessions on
                                                                     // one database.
                                                                     xaCon = helper.getXAConnection(dbname);
                                                                     
                                                                     lw.logMessage(3, "Obtaining second XAConnection");
                                                                     // The second XAConnection supplies the inner
                                                                     // branch's resource, connection and statements.
                                                                     xaCon2 = helper.getXAConnection(dbname);
                                                                     
                                                                     lw.logMessage(3, "Obtaining XAResource");
                                                                     // Work done through con is attributed to whatever
                                                                     // branch is active on xaRes at that moment.
                                                                     xaRes = xaCon.getXAResource();
                                                                     
                                                                     lw.logMessage(3, "Obtaining second XAResource");
                                                                     // Work done through con2 is attributed to whatever
                                                                     // branch is active on xaRes2 at that moment.
                                                                     xaRes2 = xaCon2.getXAResource();
                                                                     
                                                                     lw.logMessage(3, "Obtaining Connection");
                                                                     // The logical connection from the first XAConnection
                                                                     // carries the outer operation and the outer lock
                                                                     // listing.
                                                                     con = xaCon.getConnection();
                                                                     
                                                                     lw.logMessage(3, "Obtaining second Connection");
                                                                     // The logical connection from the second
                                                                     // XAConnection carries every inner probe and its
                                                                     // lock listing.
                                                                     con2 = xaCon2.getConnection();
                                                                     
                                                                     lw.logMessage(3, "Set autocommit=false on first Connection");
                                                                     // With autocommit off, statements do not commit on
                                                                     // their own. Transaction boundaries come only from
                                                                     // the XA start, end, prepare and rollback calls
                                                                     // below.
                                                                     con.setAutoCommit(false);
                                                                     
                                                                     lw.logMessage(3, "Set autocommit=false on second Connection");
                                                                     // The same setting on the inner session, so a
                                                                     // successful probe is undone by its rollback instead
                                                                     // of being committed at once.
                                                                     con2.setAutoCommit(false);
                                                                     
                                                                     lw.logMessage(3, "Creating first Statement");
                                                                     // Carries the outer select or update. It stays open
                                                                     // across both loops and is closed only after all
                                                                     // outer rounds.
                                                                     stmt = con.createStatement();
                                                                     
                                                                     lw.logMessage(3, "Creating first lock Statement");
                                                                     // Created on con, so the outer lock listing runs in
                                                                     // the outer session while its branch is active.
                                                                     lockStmt = con.createStatement();
                                                                     
                                                                     lw.logMessage(3, "Creating second Statement");
                                                                     // Carries the four inner probes, each run inside a
                                                                     // fresh branch on xaRes2.
                                                                     stmt2 = con2.createStatement();
                                                                     
                                                                     lw.logMessage(3, "Creating second lock Statement");
                                                                     // Created on con2, so each inner listing runs inside
                                                                     // the current inner branch, after that branch's
                                                                     // probe statement has executed.
                                                                     lockStmt2 = con2.createStatement();
                                                                     
                                                                     lw.logMessage("Got XAConnections, XAResources, Connections and Statements");
                                                                     System.out.println("Got XAConnections, XAResources, Connections and Statements");
                                                                     
                                                                     // Create our Xids
                                                                     xid = helper.getXid(1, dbname);
                                                                     // The second Xid uses number 2, which keeps the
                                                                     // inner branch apart from the outer branch built
                                                                     // with number 1.
                                                                     xid2 = helper.getXid(2, dbname);
                                                                     // From here on, any XAException or SQLException that
                                                                     // escapes is handled by the handlers at the end of
                                                                     // main, which use the started flags.
                                                                     lw.logMessage(3, "Got Xids for test");
                                                                     
                                                                     //-----------------------
                                                                     // Now that we have everything we need from the database, start some transactions
                                                                     //-----------------------
                                                                     
                                                                     for(int i=0; i<TILs.length; i++)
                                                                     {
                                                                         // Updates against a Progress database are not run at Read Uncommitted
                                                                         if(dbtype.equalsIgnoreCase("progress") && operationText.equalsIgnoreCase("update") &&
                                                                            TILs[i] == Connection.TRANSACTION_READ_UNCOMMITTED)
                                                                             continue;
                                                                         
                                                                         // The level is set before start, while no branch is
                                                                         // active on con, because the previous outer branch
                                                                         // was completed at the end of the last round.
                                                                         con.setTransactionIsolation(TILs[i]);
                                                                         
                                                                         // The label comes from getTransactionIsolation, so
                                                                         // it shows the level the connection reports rather
                                                                         // than the requested value.
                                                                         System.out.println("Executing outer transaction at " + TILText(con.getTransactionIsolation()) + " isolation level");
                                                                         lw.logMessage("Executing outer transaction at " + TILText(con.getTransactionIsolation()) + " isolation level");
                                                                         
                                                                         // Start the XA transaction
                                                                         xaRes.start(xid, XAResource.TMNOFLAGS);
                                                                         // Set right after start, so the handlers roll the
                                                                         // outer branch back if anything later in this round
                                                                         // throws.
                                                                         xactStarted = true;
                                                                         lw.logMessage(3, "Started outer XA transaction");
                                                                         
                                                                         // For select, the row is read and rs is left open
                                                                         // and positioned on it until after every inner
                                                                         // probe, so the outer read is still in progress
                                                                         // while the inner branch works.
                                                                         if(operationText.equalsIgnoreCase("select"))
                                                                         {
                                                                             // Runs on stmt, not lockStmt, so the displayLocks
                                                                             // call below does not close this result set.
                                                                             rs = stmt.executeQuery("select * from mytab where f1=1");
                                                                     // next() is called so the row is actually fetched.
                                                                     // Its return value is not used.
                                                                     rs.next();
                                                                 }
                                                                 
                                                                 // For update, f1 changes from 1 to 2 inside the
                                                                 // outer branch. The branch is completed without
                                                                 // commit at the end of the round, so the next outer
                                                                 // level again finds f1=1.
                                                                 if(operationText.equalsIgnoreCase("update"))
                                                                 {
                                                                     // recCount is normally 1 here, because the seeded
                                                                     // row is the only one with f1=1 when the round
                                                                     // starts.
                                                                     recCount = stmt.executeUpdate("update mytab set f1=2 where f1=1");
                                                                     lw.logMessage("Record count: " + recCount);
                                                                 }
                                                                 
                                                                 // Show our locks
                                                                 displayLocks(tableList, lockStmt, lw, false);
                                                                 
                                                                 // The inner loop runs all four levels, including
                                                                 // read uncommitted, even in rounds where the outer
                                                                 // update ran. The skip above applies only to the
                                                                 // outer level.
                                                                 for(int j=0; j<TILs.length; j++)
                                                                 {
                                                                     // Set before each inner start, while no branch is
                                                                     // active on con2, because the previous probe's
                                                                     // branch has already been completed.
                                                                     con2.setTransactionIsolation(TILs[j]);
                                                                     
                                                                     // Inner results are indented on the console under
                                                                     // their outer level. The log gets the same text
                                                                     // without the indent.
                                                                     System.out.println("    Executing inner transaction at " + TILText(con2.getTransactionIsolation()) + " isolation level");
                                                                     lw.logMessage("Executing inner transaction at " + TILText(con2.getTransactionIsolation()) + " isolation level");
                                                                     
                                                                     // Start the XA transaction
                                                                     xaRes2.start(xid2, XAResource.TMNOFLAGS);
                                                                     // Set after start so the handlers know an inner
                                                                     // branch needs failing and rollback if the probe
                                                                     // throws an error that is not accepted.
                                                                     xact2Started = true;
                                                                     lw.logMessage(3, "Started inner XA transaction");
                                                                     
                                                                     //-----------------
                                                                     // Perform a select
                                                                     //-----------------
                                                                     
                                                                     try
                                                                     {
                                                                     // rs2 is cleared before each attempt. It is assigned
                                                                     // only when the query returns without throwing.
                                                                     rs2 = null;
                                                                     // Reads the seeded row through the inner session.
                                                                     // Whether this returns or raises an error depends on
                                                                     // the two isolation levels and the outer operation.
                                                                     rs2 = stmt2.executeQuery("select * from mytab where f1=1");
                                                                     
                                                                     // Fetches the row. The result is not checked, so a
                                                                     // query that finds no row still counts as a
                                                                     // successful select.
                                                                     rs2.next();
                                                                     
                                                                     // The lock listing runs on lockStmt2 while rs2 is
                                                                     // still open, so it shows the locks present while
                                                                     // the inner read is in progress.
                                                                     displayLocks(tableList, lockStmt2, lw, false);
                                                                     
                                                                     // Closed before the branch is ended below.
                                                                     rs2.close();
                                                                     
                                                                     // Printed only when the query, the fetch and the
                                                                     // lock listing all finish without an exception.
                                                                     System.out.println("    Select succeeded");
                                                                     lw.logMessage("Select succeeded");
                                                                 }
                                                                 catch(SQLException ex)
                                                                 {
                                                                     // Select failed due to row being locked
                                                                     if((ex.getSQLState().equals("HYT00") ||
                                                                         (ex.getSQLState().equals("HY008") && dbtype.equalsIgnoreCase("mssql")) ||
                                                                         ((ex.getErrorCode() == PRORECLOCK ||
                                                                           ex.getErrorCode() == PROTABLOCK) &&
                                                                          dbtype.equalsIgnoreCase("progress"))))
                                                                     {
                                                                         // A select failure is counted as expected when the
                                                                         // SQLState is HYT00, when it is HY008 on mssql, or
                                                                         // when the error code is PRORECLOCK or PROTABLOCK on
                                                                         // progress. The console shows only "failed", and the
                                                                         // details go to the log.
                                                                         System.out.println("    Select failed");
                                                                 
                                                                 // After an accepted failure the code continues to
                                                                 // end and prepare the same branch, so a blocked
                                                                 // probe is completed like a successful one.
                                                                 lw.logMessage("Select failed");
                                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                                             }
                                                             else
                                                             {
                                                                 // Any other SQL error is rethrown to main's outer
                                                                 // SQLException handler. That handler fails and rolls
                                                                 // back both started branches, then exits.
                                                                 throw ex;
                                                             }
                                                         }
                                                         
                                                         // End the transaction and roll it back
                                                         xaRes2.end(xid2, XAResource.TMSUCCESS);
                                                         // end with TMSUCCESS detaches the branch from con2.
                                                         // Under XA, prepare and rollback act on a branch
                                                         // that has been ended.
                                                         lw.logMessage(3, "Called XAResource2.end()");
                                                         
                                                         // The vote decides the completion path below. An
                                                         // XAException thrown by prepare goes instead to the
                                                         // XAException handler at the end of main.
                                                         ret = xaRes2.prepare(xid2);
                                                         lw.logMessage(3, "Called XAResource2.prepare()");
                                                         
                                                         // prepare is called only to check and log its
                                                         // result. The inner branch is rolled back, or is
                                                         // already completed by a read-only prepare, so no
                                                         // probe ever changes the data seen by later probes.
                                                         if(ret == XAResource.XA_RDONLY)
                                                         {
                                                             // A read-only vote means the branch changed nothing
                                                             // and is already finished, so no rollback is called
                                                             // and xid2 can be started again.
                                                             lw.logMessage("XAResource2.prepare() returned read-only, inner transaction completed");
                                                             xact2Started = false;
                                                         }
                                                         else if(ret != XAResource.XA_OK)
                                                         {
                                                             // Any vote other than XA_RDONLY or XA_OK is reported
                                                             // on both console and log before the branch is
                                                             // rolled back.
                                                             lw.logMessage("XAResource2.prepare() failed with ret code " + ret);
                                                             lw.logMessage("Inner transaction being rolled back");
                                                             
                                                             System.out.println("XAResource2.prepare() failed with ret code " + ret);
                                                             System.out.println("Inner transaction being rolled back");
                                                             
                                                             // Rolling back finishes the branch, so the start
                                                             // below can reuse xid2.
                                                             xaRes2.rollback(xid2);
                                                             
                                                             System.out.println("Inner transaction rolled back");
                                                             lw.logMessage(3, "Inner transaction rolled back");
                                                         }
                                                         else
                                                         {
                                                             // An XA_OK vote is logged without printing, since it
                                                             // is the usual outcome for a probe that changed
                                                             // data.
                                                             lw.logMessage("XAResource2.prepare() succeeded");
                                                             
                                                             // Even after an OK vote the prepared work is
                                                             // discarded. commit is never called anywhere in the
                                                             // loop.
                                                             xaRes2.rollback(xid2);
                                                             
                                                             lw.logMessage("Inner transaction rolled back");
                                                             xact2Started = false;
                                                         }
                                                         
                                                         
                                                         // Start it again
                                                         xaRes2.start(xid2, XAResource.TMNOFLAGS);
                                                         // Restarting with the same xid2 begins a fresh
                                                         // branch for the insert probe, which works because
                                                         // the select's branch was completed above.
                                                         xact2Started = true;
                                                         lw.logMessage(3, "Started inner XA transaction");
                                                         
                                                         //-----------------
                                                         // Perform an Insert
                                                         //-----------------
                                                         
                                                         try
                                                         {
                                                         // Inserts a second row with f1=2 instead of touching
                                                         // the seeded row, so this probe shows whether the
                                                         // outer branch blocks new rows in the same table.
                                                         recCount = stmt2.executeUpdate("insert into mytab values (2)");
                                                         
                                                         // The listing is taken while the uncommitted insert
                                                         // is still pending in the inner branch.
                                                         displayLocks(tableList, lockStmt2, lw, false);
                                                         
                                                         System.out.println("    Insert succeeded");
                                                         lw.logMessage("Insert succeeded");
                                                         
                                                         // recCount is 1 when the insert goes through.
                                                         lw.logMessage("Record count: " + recCount);
                                                     }
                                                     catch(SQLException ex)
                                                     {
                                                         // Insert failed due to row being locked
                                                         if((ex.getSQLState().equals("HYT00") ||
                                                             (ex.getSQLState().equals("HY008") && dbtype.equalsIgnoreCase("mssql")) ||
                                                             ((ex.getErrorCode() == PRORECLOCK ||
                                                               ex.getErrorCode() == PROTABLOCK ||
                                                               ex.getErrorCode() == PROREADONLY) &&
                                                              dbtype.equalsIgnoreCase("progress"))))
                                                         {
                                                             // Uses the same accepted errors as the select probe
                                                             // plus PROREADONLY on progress. PROREADONLY is
                                                             // accepted for insert, update and delete but not for
                                                             // select.
                                                             System.out.println("    Insert failed");
                                                 
                                                 lw.logMessage("Insert failed");
                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                             }
                                             else
                                             {
                                                 // Any other error leaves the probe loop through the
                                                 // outer SQLException handler.
                                                 throw ex;
                                             }
                                         }
                                         
                                         // End the transaction and roll it back
                                         xaRes2.end(xid2, XAResource.TMSUCCESS);
                                         // The insert branch is ended in the same way as the
                                         // select branch, whether the insert succeeded or hit an
                                         // accepted error.
                                         lw.logMessage(3, "Called XAResource2.end()");
                                         
                                         // The three outcomes below mirror those after the select.
                                         // Each one completes the branch before xid2 is started
                                         // again.
                                         ret = xaRes2.prepare(xid2);
                                         lw.logMessage(3, "Called XAResource2.prepare()");
                                         
                                         // A read-only vote completes the branch with nothing to
                                         // undo.
                                         if(ret == XAResource.XA_RDONLY)
                                         {
                                             lw.logMessage("XAResource2.prepare() returned read-only, inner transaction completed");
                                             xact2Started = false;
                                         }
                                         else if(ret != XAResource.XA_OK)
                                         {
                                             // An unexpected vote is printed as well as logged,
                                             // then rolled back.
                                             lw.logMessage("XAResource2.prepare() failed with ret code " + ret);
                                             lw.logMessage("Inner transaction being rolled back");
                                             
                                             System.out.println("XAResource2.prepare() failed with ret code " + ret);
                                             System.out.println("Inner transaction being rolled back");
                                             
                                             // This rollback completes the branch. xact2Started is
                                             // not cleared on this path, unlike the other two.
                                             xaRes2.rollback(xid2);
                                             
                                             System.out.println("Inner transaction rolled back");
                                             lw.logMessage(3, "Inner transaction rolled back");
                                         }
                                         else
                                         {
                                             // After an OK vote the inserted row is discarded, so
                                             // the table again holds only the seeded row when the
                                             // next probe starts.
                                             lw.logMessage("XAResource2.prepare() succeeded");
                                             
                                             xaRes2.rollback(xid2);
                                             
                                             lw.logMessage("Inner transaction rolled back");
                                             // Cleared only after the rollback returns, so a
                                             // failed rollback leaves the handlers responsible for
                                             // this branch.
                                             xact2Started = false;
                                         }
                                         
                                         
                                         // Start it again
                                         xaRes2.start(xid2, XAResource.TMNOFLAGS);
                                         // Starts a fresh branch for the update probe at the same
                                         // inner level.
                                         xact2Started = true;
                                         lw.logMessage(3, "Started inner XA transaction");
                                         
                                         //-----------------
                                         // Perform an Update
                                         //-----------------
                                         
                                         try
                                         {
                                         // Targets the same row the outer branch read or updated.
                                         // recCount counts the rows that matched f1=1 as this
                                         // branch saw them, and a count of 0 raises no error and
                                         // still counts as a successful update.
                                         recCount = stmt2.executeUpdate("update mytab set f1=2 where f1=1");
                                         
                                         // Listing taken with the inner update still uncommitted.
                                         displayLocks(tableList, lockStmt2, lw, false);
                                         
                                         System.out.println("    Update succeeded");
                                         lw.logMessage("Update succeeded");
                                         // The count is logged only on success. Failed updates log
                                         // the SQL error details instead.
                                         lw.logMessage("Record count: " + recCount);
                                     }
                                     catch(SQLException ex)
                                     {
                                         // Update failed due to row being locked
                                         if((ex.getSQLState().equals("HYT00") ||
                                             (ex.getSQLState().equals("HY008") && dbtype.equalsIgnoreCase("mssql")) ||
                                             ((ex.getErrorCode() == PRORECLOCK ||
                                               ex.getErrorCode() == PROTABLOCK ||
                                               ex.getErrorCode() == PROREADONLY) &&
                                              dbtype.equalsIgnoreCase("progress"))))
                                         {
                                             // An update failure is accepted under the same rules
                                             // as an insert failure.
                                             System.out.println("    Update failed");
                                                                 
                                                                 lw.logMessage("Update failed");
                                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                                             }
                                                             else
                                                             {
                                                                 // The rethrown error ends the probe loop and is
                                                                 // handled by main's SQLException handler.
                                                                 throw ex;
                                                             }
                                                         }
                                                         
                                                         // End the transaction and roll it back
                                                         xaRes2.end(xid2, XAResource.TMSUCCESS);
                                                         // The branch is ended with TMSUCCESS even after an
                                                         // accepted failure, so prepare can still be called
                                                         // on it.
                                                         lw.logMessage(3, "Called XAResource2.end()");
                                                         
                                                         // The vote is handled by the same three-way choice
                                                         // as the other probes.
                                                         ret = xaRes2.prepare(xid2);
                                                         lw.logMessage(3, "Called XAResource2.prepare()");
                                                         
                                                         // Read-only: the update changed no rows in this
                                                         // branch, and no rollback is needed.
                                                         if(ret == XAResource.XA_RDONLY)
                                                         {
                                                             lw.logMessage("XAResource2.prepare() returned read-only, inner transaction completed");
                                                             xact2Started = false;
                                                         }
                                                         else if(ret != XAResource.XA_OK)
                                                         {
                                                             // An unexpected vote is reported and the branch is
                                                             // rolled back.
                                                             lw.logMessage("XAResource2.prepare() failed with ret code " + ret);
                                                             lw.logMessage("Inner transaction being rolled back");
                                                             
                                                             System.out.println("XAResource2.prepare() failed with ret code " + ret);
                                                             System.out.println("Inner transaction being rolled back");
                                                             
                                                             xaRes2.rollback(xid2);
                                                             
                                                             System.out.println("Inner transaction rolled back");
                                                             lw.logMessage(3, "Inner transaction rolled back");
                                                         }
                                                         else
                                                         {
                                                             // OK vote: any change to f1 is rolled back below, so
                                                             // the seeded row keeps f1=1 for the next probe.
                                                             lw.logMessage("XAResource2.prepare() succeeded");
                                                             
                                                             xaRes2.rollback(xid2);
                                                             
                                                             lw.logMessage("Inner transaction rolled back");
                                                             // With this cleared, a failure before the next start
                                                             // leaves only the outer branch for the handlers to
                                                             // roll back.
                                                             xact2Started = false;
                                                         }
                                                         
                                                         
                                                         // Start it again
                                                         xaRes2.start(xid2, XAResource.TMNOFLAGS);
                                                         // Starts a fresh branch for the delete probe, the
                                                         // last one at this inner level.
                                                         xact2Started = true;
                                                         lw.logMessage(3, "Started inner XA transaction");
                                                         
                                                         //-----------------
                                                         // Perform a Delete
                                                         //-----------------
                                                         
                                                         try
                                                         {
                                                         // Deletes the seeded row only within this branch.
                                                         // The rollback below restores it, so the next inner
                                                         // level's probes again find f1=1.
                                                         recCount = stmt2.executeUpdate("delete from mytab where f1=1");
                                                         
                                                         // Listing taken while the delete is pending and not
                                                         // yet rolled back.
                                                         displayLocks(tableList, lockStmt2, lw, false);
                                                         
                                                         System.out.println("    Delete succeeded");
                                                         lw.logMessage("Delete succeeded");
                                                         // recCount is 1 when the seeded row was visible and
                                                         // deleted, and 0 when no row matched.
                                                         lw.logMessage("Record count: " + recCount);
                                                     }
                                                     catch(SQLException ex)
                                                     {
                                                         // Delete failed due to row being locked
                                                         if((ex.getSQLState().equals("HYT00") ||
                                                             (ex.getSQLState().equals("HY008") && dbtype.equalsIgnoreCase("mssql")) ||
                                                             ((ex.getErrorCode() == PRORECLOCK ||
                                                               ex.getErrorCode() == PROTABLOCK ||
                                                               ex.getErrorCode() == PROREADONLY) &&
                                                              dbtype.equalsIgnoreCase("progress"))))
                                                         {
                                                             // A delete failure is accepted under the same rules
                                                             // as an insert or update failure.
                                                             System.out.println("    Delete failed");
                                                 
                                                 lw.logMessage("Delete failed");
                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                             }
                                             else
                                             {
                                                 // Any other delete error is rethrown to the outer
                                                 // SQLException handler.
                                                 throw ex;
                                             }
                                         }
                                         
                                         // End the transaction and roll it back
                                         xaRes2.end(xid2, XAResource.TMSUCCESS);
                                         // Ends the last inner branch of this level before its
                                         // vote.
                                         lw.logMessage(3, "Called XAResource2.end()");
                                         
                                         // The vote is handled as for the other probes. After it,
                                         // the next inner level or the end of the outer round
                                         // follows.
                                         ret = xaRes2.prepare(xid2);
                                         lw.logMessage(3, "Called XAResource2.prepare()");
                                         
                                         // Read-only: nothing was deleted in this branch.
                                         if(ret == XAResource.XA_RDONLY)
                                         {
                                             lw.logMessage("XAResource2.prepare() returned read-only, inner transaction completed");
                                             xact2Started = false;
                                         }
                                         else if(ret != XAResource.XA_OK)
                                         {
                                             // An unexpected vote is printed and logged, and the
                                             // branch is rolled back.
                                             lw.logMessage("XAResource2.prepare() failed with ret code " + ret);
                                             lw.logMessage("Inner transaction being rolled back");
                                             
                                             System.out.println("XAResource2.prepare() failed with ret code " + ret);
                                             System.out.println("Inner transaction being rolled back");
                                             
                                             xaRes2.rollback(xid2);
                                             
                                             System.out.println("Inner transaction rolled back");
                                             lw.logMessage(3, "Inner transaction rolled back");
                                         }
                                         else
                                         {
                                             // OK vote: the delete is undone by the rollback
                                             // below.
                                             lw.logMessage("XAResource2.prepare() succeeded");
                                             
                                             xaRes2.rollback(xid2);
                                             
                                             lw.logMessage("Inner transaction rolled back");
                                             // Cleared after the last probe of this level, so the
                                             // next inner level starts with no inner branch
                                             // active.
                                             xact2Started = false;
                                         }
                                     }
                                     
                                     // Close the result set
                                     if(operationText.equalsIgnoreCase("select"))
                                         rs.close();
                                     
                                     // The outer branch is ended only after rs, when present, has
                                     // been closed and after all four inner levels have run their
                                     // four probes.
                                     xaRes.end(xid, XAResource.TMSUCCESS);
                                     lw.logMessage(3, "Called XAResource.end()");
                                     
                                     // Check the return value of prepare(); the transaction is rolled back, or is already
                                     // completed by a read-only prepare
                                     ret = xaRes.prepare(xid);
                                     // A select-only outer branch may vote XA_RDONLY and finish
                                     // with no rollback. An outer update that votes XA_OK is
                                     // rolled back, returning f1 to 1.
                                     lw.logMessage(3, "Called XAResource.prepare()");
                                     
                                     // The same three-way handling as the inner branches, applied
                                     // to xid.
                                     if(ret == XAResource.XA_RDONLY)
                                     {
                                         // Read-only: the outer branch is finished, and the next
                                         // round can start xid again.
                                         lw.logMessage("XAResource.prepare() returned read-only, outer transaction completed");
                                         xactStarted = false;
                                     }
                                     else if(ret != XAResource.XA_OK)
                                     {
                                         // An unexpected vote is reported on both console and log
                                         // before the rollback.
                                         lw.logMessage("XAResource.prepare() failed with ret code " + ret);
                                         lw.logMessage("Outer transaction being rolled back");
                                         
                                         System.out.println("XAResource.prepare() failed with ret code " + ret);
                                         System.out.println("Outer transaction being rolled back");
                                         
                                         // Completes the outer branch. xactStarted is not cleared
                                         // on this path.
                                         xaRes.rollback(xid);
                                         
                                         System.out.println("Outer transaction rolled back");
                                         lw.logMessage(3, "Outer transaction rolled back");
                                     }
                                     else
                                     {
                                         // An OK vote is expected when the outer update changed
                                         // the row.
                                         lw.logMessage("XAResource.prepare() succeeded");
                                         
                                         xaRes.rollback(xid);
                                         
                                         lw.logMessage("Outer transaction rolled back");
                                         // Cleared after the rollback, so the next outer round
                                         // starts with no outer branch active.
                                         xactStarted = false;
                                     }
                                 } // Repeating outer loop over isolation levels
                             
                             // Close statements
                             stmt.close();
                             // After all outer levels, the statements are closed first, then the
                             // logical connections, then the XAConnections.
                             stmt2.close();
                             
                             // Closing the logical connections ends the sessions used by both
                             // branches.
                             con.close();
                             con2.close();
                             
                             // The XAConnections are closed last, after everything obtained from
                             // them.
                             xaCon.close();
                             xaCon2.close();
                             
                             // Logged only after all six closes return.
                             lw.logMessage(3, "Closed statements, connections and XAConnections");
                             
                             // Switch spy off
                             if(spyOn)
                                 helper.spyOff(con);
                             
                             // Clean up
                             helper.unbindSources(dbname);
                             
                             // Drop database, if applicable
                             if(dbtype.equalsIgnoreCase("mssql") && dbCreated)
                             {
                                 // Only an mssql database made by this run is dropped. The drop
                                 // goes through a fresh server-level connection with a blank
                                 // database argument, as at creation.
                                 try
                                 {
                     lw.logMessage("Connecting to MSSql instance");
                     // con is reassigned again here, this time to a server-level connection.
                     con = helper.getConnection(dbtype, "", host, service, userid, password);
                     
                     lw.logMessage(3, "Creating statement");
                     stmt = con.createStatement();
                     
                     // Drop the database
                     lw.logMessage(3, "Dropping database");
                     // dbname is put into the DDL as written, matching the create statement
                     // earlier.
                     stmt.executeUpdate("drop database " + dbname);
                     
                     // The server-level connection is closed before the final log line.
                     stmt.close();
                     con.close();
                     
                     lw.logMessage("Closed statement and connection");
                 }
                 catch (SQLException ex)
                 {
                     // A drop failure is printed, then logged. The details go through logMessage
                     // with level 5 instead of the single-argument form used by the other
                     // handlers.
                     System.out.println("SQL Exception received");
                     System.out.println("SQLState:   " + ex.getSQLState());
                     System.out.println("Message:    " + ex.getMessage());
                     System.out.println("Error code: " + ex.getErrorCode());
                     
                     lw.logMessage("SQL Exception received");
                     // Only this handler passes 5 for the detail lines. The console lines above
                     // are printed regardless.
                     lw.logMessage(5, "SQLState:   " + ex.getSQLState());
                     lw.logMessage(5, "Message:    " + ex.getMessage());
                     lw.logMessage(5, "Error code: " + ex.getErrorCode());
                     
                     // Ends with SQLEXCEPTION even though the test itself has finished by now.
                     System.exit(SQLEXCEPTION);
                 }
                 catch (java.lang.ClassNotFoundException cnfe)
                 {
                 }
                 }
                 
                 // Reached only when every outer and inner round, the cleanup and any drop have
                 // finished without an exception escaping.
                 lw.logMessage("Test completed");
                 }
                 catch (XAException xe)
                 {
                     // Any XAException from a start, end, prepare or rollback inside the main
                     // block lands here.
                     System.out.println("XAException received");
                     lw.logMessage("XAException received");
                     // The stack trace is printed before cleanup, so it survives even if the
                     // rollback below fails.
                     xe.printStackTrace();
                     
                     // Each branch is cleaned up only when its resource exists and its flag shows
                     // it was started and not yet completed.
                     if (xaRes != null)
                     {
                     // xactStarted is true from the outer start until that branch is completed at
                     // the end of its round.
                     if(xactStarted)
                     {
                     lw.logMessage("Rolling back transaction");
                     System.out.println("Rolling back transaction");
                     
                     try
                                         {
                                         // TMFAIL marks the branch as failed as it is ended, and
                                         // rollback then discards its work. If the branch had
                                         // already been ended, as when prepare threw, end can
                                         // itself throw and the rollback is then skipped.
                                         xaRes.end(xid, XAResource.TMFAIL);
                                         xaRes.rollback(xid);
                                     }
                                     catch(XAException xe2)
                                     {
                                         // A failed rollback is reported, and cleanup continues
                                         // with the second branch.
                                         lw.logMessage("Unable to complete transaction rollback");
                                         System.out.println("Unable to complete transaction rollback");
                                     }
                                 }
                                 }
                                 
                                 // The inner branch is handled separately, so a failure on one
                                 // resource does not stop the attempt on the other.
                                 if (xaRes2 != null)
                                 {
                                     // xact2Started is true between each inner start and that
                                     // branch's completion.
                                     if(xact2Started)
                                     {
                                 lw.logMessage("Rolling back second transaction");
                                 System.out.println("Rolling back second transaction");
                                 
                                 try
                                                     {
                                                     // The same TMFAIL end and rollback sequence, applied
                                                     // to xid2 on xaRes2.
                                                     xaRes2.end(xid2, XAResource.TMFAIL);
                                                     xaRes2.rollback(xid2);
                                                 }
                                                 catch(XAException xe2)
                                                 {
                                                     // The failure is reported and the handler goes on to
                                                     // exit.
                                                     lw.logMessage("Unable to complete second transaction rollback");
                                                     System.out.println("Unable to complete second transaction rollback");
                                                 }
                                             }
                                             }
                                             
                                             // Exits after both cleanup attempts, whether or not
                                             // they succeeded.
                                             System.exit(XAEXCEPTION);
                                             }
                                             catch (NamingException ne)
                                             {
                                                 // A NamingException from one of the helper calls in
                                                 // the main block ends the run with NAMINGEXCEPTION.
                                                 lw.logMessage("Naming exception looking up DataSource");
                                                 System.out.println("Naming exception looking up DataSource");
                                                 
                                                 System.exit(NAMINGEXCEPTION);
                                             }
                                             catch (SQLException ex)
                                             {
                                                 // Catches SQL errors from the main block, including
                                                 // lock-probe errors that were not accepted and were
                                                 // rethrown. The details are reported before any
                                                 // cleanup.
                                                 System.out.println("SQL Exception received");
                                                 System.out.println("SQLState:   " + ex.getSQLState());
                                                 System.out.println("Message:    " + ex.getMessage());
                                                 System.out.println("Error code: " + ex.getErrorCode());
                                                 
                                                 // The same details go to the log, using the
                                                 // single-argument form.
                                                 lw.logMessage("SQL Exception received");
                                                 lw.logMessage("SQLState:   " + ex.getSQLState());
                                                 lw.logMessage("Message:    " + ex.getMessage());
                                                 lw.logMessage("Error code: " + ex.getErrorCode());
                                                 
                                                 // Cleanup mirrors the XAException handler: each
                                                 // started branch on an existing resource is ended
                                                 // with TMFAIL and rolled back.
                                                 if (xaRes != null)
                                                 {
                                                 // When a probe's SQL error arrives, both the outer
                                                 // and inner branches are normally still active, so
                                                 // both flags are set.
                                                 if(xactStarted)
                                                 {
                                                 lw.logMessage("Rolling back transaction");
                                                 System.out.println("Rolling back transaction");
                                                 
                                                 try
                                 {
                                                                                     // The outer branch is ended with TMFAIL and then
                                                                                     // rolled back. An XAException from either call is
                                                                                     // caught just below.
                                                                                     xaRes.end(xid, XAResource.TMFAIL);
                                                                                     xaRes.rollback(xid);
                                                                                 }
                                                                                 catch(XAException xe2)
                                                                                 {
                                                                                     // A failed outer rollback is reported, and cleanup
                                                                                     // still tries the inner branch.
                                                                                     System.out.println("Unable to complete transaction rollback");
                                                                                     lw.logMessage("Unable to complete transaction rollback");
                                                                                 }
                                                                             }
                                                                             }
                                                                             
                                                                             // Handles the inner branch independently of whether
                                                                             // the outer rollback worked.
                                                                             if (xaRes2 != null)
                                                                             {
                                                                                 if(xact2Started)
                                                                                 {
                                                                             // The messages are reported on both console and log,
                                                                             // as in the XAException handler.
                                                                             lw.logMessage("Rolling back second transaction");
                                                                             System.out.println("Rolling back second transaction");
                                                                             
                                                                             try
                                                                                                 {
                                                                                                 // The same end and rollback pair for the inner
                                                                                                 // branch, applied to xid2.
                                                                                                 xaRes2.end(xid2, XAResource.TMFAIL);
                                                                                                 xaRes2.rollback(xid2);
                                                                                             }
                                                                                             catch(XAException xe2)
                                                                                             {
                                                                                                 System.out.println("Unable to complete second transaction rollback");
                                                                                                 lw.logMessage("Unable to complete second transaction rollback");
                                                                                             }
                                                                                         }
                                                                                         }
                                                                                         
                                                                                         // Exits with SQLEXCEPTION after the cleanup
                                                                                         // attempts, whatever their outcome.
                                                                                         System.exit(SQLEXCEPTION);
                                                                                         }
                                                                                         
                                                                                         }
                                                                                         
                                                                                         }  // class XAIsolation
