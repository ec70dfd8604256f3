/*
 * Runs a two-user concurrency test of schema changes over JDBC. Two instances of this class, told
 * apart by threadID 1 and 2, each open a connection with autocommit off. Both run the same
 * statement on per-case tables, interleaving prepare, execute and commit or rollback steps in a
 * fixed order. The static syncPoint orders those steps, so every path through a test sequence must
 * make the same rendezvous calls in both threads. run makes two passes, one for each TxTYPE choice
 * of which user commits, and runTests tries every pair of isolation levels from read uncommitted
 * to serializable in each pass. Driver errors listed in expExceptions are logged as expected
 * outcomes and other errors in detail; at the end, temp.log is copied to the output file.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Each instance acts as one user. threadID, argList, logMessage and sleep are inherited from
 * ThreadParent. threadID must parse as an int once trimmed, because every user-specific branch
 * compares it with 1 or 2; any other ID takes none of those steps but still makes every rendezvous
 * call.
 */
public class OnlineSchemaChange extends ThreadParent
{
    /**
     * Process exit codes. In this class only INVALID_ARGUMENT_EXCEPTION is passed to System.exit,
     * from getAndValidateArguments.
     */
    public static final int INVALID_ARGUMENT_EXCEPTION = 1;
    public static final int DATABASE_CONNECTION_EXCEPTION = 2;
    public static final int SQL_EXCEPTION = 3;
    public static final int UNKNOWN_EXCEPTION = 4;
    /**
     * Driver class that createConnection loads by name before it opens each connection.
     */
    public static String driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    String username             = null;
    String password             = null;
    String hostname             = null;
    String service              = null;
    String dbname               = null;
    String driverClass          = null;
    String url                  = null;
    String task                 = "";
    String tabtype              = "";
    String testSequence         = "";
    String commitText           = "false";
    /**
     * Holds the result set of the most recent SELECT run by executeStatement, and keeps it after
     * that method returns.
     */
    ResultSet rs                = null;
    Statement st                = null;
    String outFilename          = "";
    int isolationLevel          = Connection.TRANSACTION_READ_UNCOMMITTED;  //default to 1

    BufferedReader in           = null;
    StringBuffer sb             = new StringBuffer();
    String str                  = "";
    /**
     * Path of the output copy, built by writeToOutfile as the outFile argument plus ".out".
     */
    String SQLFILE              = "";
    /**
     * Step name set by the helpers, such as "PREPARE" or "EXECUTE". The catch in runTests logs
     * this field, so its message names the last helper step that was reached.
     */
    String phase                = "";
    String task1                = "";
    String task2                = "";
    /**
     * Suffix for table names. runTests raises it by one after every test case and run never resets
     * it, so the first pass uses 1 to 16 and the second pass uses 17 to 32.
     */
    int tabCount                = 1;

    /**
     * Shared by all instances. The instance initializer below joins each newly built instance, so
     * every constructed worker counts as a participant in the rendezvous.
     */
    static Rendezvous syncPoint = new Rendezvous();
    {        syncPoint.join();    }
    // Set when a failed test case made this worker leave syncPoint for good.
    boolean leftRendezvous = false;

    /**
     * Driver messages treated as expected outcomes of running DDL and DML concurrently. Outside
     * read uncommitted, verifyErrorMessage matches them as prefixes, so the fourth entry, which
     * ends before a table name, matches a table-lock failure on any table.
     */
    private String[] expExceptions = {
        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Statement not allowed "
        + "in readonly isolation level (7671)",
        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure to acquire "
        + "exclusive schema lock for DDL operation. (7872)",
        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting "
        + "schema read lock. (12138)",
        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting "
        + "table lock on table",
        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Table/View/Synonym "
        + "not found (7519)"
    };

    /**
     * Index 0, TRANSACTION_NONE, is never applied, because both loops in runTests start at index
     * 1. Indexes 1 to 4 run from read uncommitted up to serializable.
     */
    public static final int[] isoLevel = {
        Connection.TRANSACTION_NONE,
        Connection.TRANSACTION_READ_UNCOMMITTED,
        Connection.TRANSACTION_READ_COMMITTED,
        Connection.TRANSACTION_REPEATABLE_READ,
        Connection.TRANSACTION_SERIALIZABLE
    };

    /**
     * The task argument is turned into one of these values with valueOf on its trimmed, uppercased
     * text. The task must therefore be exactly one of these names, such as "drop" or "Select"; any
     * other text throws IllegalArgumentException, and runTests catches it.
     */
    public enum QUERYTYPE {
        INSERT,
        SELECT,
        UPDATE,
        DELETE,
        CREATE,
        ALTER,
        DROP,
        GRANT
    }

    /**
     * Names the user that commits in setTransactionCommit; the other user rolls back.
     */
    public enum TxTYPE {
        COMMIT_USER1,
        COMMIT_USER2
    }

public static boolean[] commitOption = { true, false };

    /**
     * Classifies a statement by its first keyword after trimming and lowercasing, for example "
     * DROP TABLE t" gives DROP. The match is by prefix only, and text that starts with none of the
     * keywords gives null. The sequences use it only to decide whether to run the dropped-table
     * check.
     */
    public static QUERYTYPE queryType(String sqlQuery)
    {
        QUERYTYPE queryType = null;

        String tempStore = sqlQuery.trim().toLowerCase();

        if (tempStore.startsWith("select"))
        {
            queryType = QUERYTYPE.SELECT;
        }
        else if (tempStore.startsWith("insert"))
        {
            queryType = QUERYTYPE.INSERT;
        }
        else if (tempStore.startsWith("update"))
        {
            queryType = QUERYTYPE.UPDATE;
        }
        else if (tempStore.startsWith("delete"))
        {
            queryType = QUERYTYPE.DELETE;
        }
        else if (tempStore.startsWith("create"))
        {
            queryType = QUERYTYPE.CREATE;
        }
        else if (tempStore.startsWith("drop"))
        {
            queryType = QUERYTYPE.DROP;
        }
        else if (tempStore.startsWith("alter"))
        {
            queryType = QUERYTYPE.ALTER;
        }
        else if (tempStore.startsWith("grant"))
        {
            queryType = QUERYTYPE.GRANT;
        }

        return queryType;
    }

    /**
     * Reads the run parameters from argList. Missing username and hostname fall back to the OS
     * user and "localhost", and a missing password becomes "", which then counts as missing below.
     * testSequence, task, outFilename and tabtype are read as "" when absent, so they count as
     * missing too.
     */
    public void getAndValidateArguments()
    {

        // This local shadows the phase field, so argument reading never changes the phase that
        // runTests reports.
        String phase     = "Get Arguments";

        // The three $-keys are read with get and stay null when absent. The other keys default to
        // "" through getOrDefault.
        dbname       = (String) argList.get("$dbname");
        hostname     = (String) argList.get("$host");
        service      = (String) argList.get("$service");
        username     = (String) argList.get("username");
        password     = (String) argList.get("password");
        outFilename  = (String) argList.getOrDefault("outFile", "");
        task         = (String) argList.getOrDefault("Task", "");
        tabtype      = (String) argList.getOrDefault("Tabtype", "");
        testSequence = (String) argList.getOrDefault("sequenceType", "");

        if (username == null)
        {
            username = System.getProperty("user.name");
        }

        if (hostname == null)
        {
            hostname = "localhost";
        }

        if (password == null)
        {
            password = "";
        }

    	   // check for all the mandatory arguments
        if ( username.equals("")
                || password.equals("")
                || testSequence.equals("")
                || task.equals("")
                || outFilename.equals("")
                || tabtype.equals("")
           )
        {
            // missing arguments
            String errorString =  "OnlineDropTable - missing parameters:";

            if (username.equals(""))
                errorString += " username";

            if (password.equals(""))
                errorString += " dbname";

            if (hostname.equals(""))
                errorString += "localhost";

            if (service.equals(""))
                errorString += " service";

            if (task.equals(""))
                errorString += "Task";

            if (outFilename.equals(""))
                errorString += "outFile";

            if (tabtype.equals(""))
                errorString += "tabtype";

            if (testSequence.equals(""))
                errorString += "sequenceType";


            // The usage line is logged first. System.exit then ends the whole JVM, including the
            // other user's thread, with code 1.
            logMessage("\n USAGE: " + errorString);
            System.exit(INVALID_ARGUMENT_EXCEPTION);
            syncPoint.leave();

        } // if any arguments is missing
    }


    /**
     * An empty or unknown code leaves isolationLevel unchanged, which starts at read uncommitted.
     * Both of those paths also leave syncPoint, so later rendezvous calls no longer wait for this
     * thread.
     */
    public void setTransactionIsolationLevel(String til)
    {
        // Sets the shared phase field, so an exception caught in runTests after this call can
        // report this phase.
        phase = "Set Transaction Isolation Level";
        try {
          // Codes are matched ignoring case: RU, RC, RR and S. For example "rr" sets repeatable
          // read and returns without touching syncPoint.
          if (til.equalsIgnoreCase("RU"))  {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            return;
          } 
          else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            return;
          } 
          else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
            return;
          }
          else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
            return;
           }

          else if (!til.equals("") ) {
           logMessage("Invalid transaction isolation level specified: " + til);
           syncPoint.leave();
           return;  
        }
        else {
          logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
          syncPoint.leave();
          return ;
        }

        }
        catch(Exception ex) {
         // A null til throws NullPointerException at the first equalsIgnoreCase. It is caught and
         // logged here, isolationLevel is left unchanged, and syncPoint is not left.
         logMessage("Error - Set Transaction Isolation Level :" + ex.getMessage());
        }

    }

    /**
     * Turns the connection's numeric level into its constant name by comparing it with each
     * isoLevel entry. At most one test matches because the five constants differ. A level not in
     * the table, or an SQLException, gives "".
     */
    public String getTransactionIsolationLevel(Connection conn)
    {
      String txIsolationLevel = "";
      try {
      if (conn.getTransactionIsolation() == isoLevel[0])
        txIsolationLevel = "TRANSACTION_NONE";
      if (conn.getTransactionIsolation() == isoLevel[1]) 
        txIsolationLevel = "TRANSACTION_READ_UNCOMMITTED";
      if (conn.getTransactionIsolation() == isoLevel[2]) 
        txIsolationLevel = "TRANSACTION_READ_COMMITTED";
      if (conn.getTransactionIsolation() == isoLevel[3]) 
        txIsolationLevel = "TRANSACTION_REPEATABLE_READ";
      if (conn.getTransactionIsolation() == isoLevel[4]) 
        txIsolationLevel = "TRANSACTION_SERIALIZABLE";
      }
      catch (SQLException ex) {
        logMessage("Error - get Transaction Isolation Level :" + ex.getMessage());
      }
     return txIsolationLevel;
       
    }

    public String getConnectionUrl(String hostname, String dbname, String service)
    {
        phase = "Parse Connection URL";
        // parseInt throws NumberFormatException for a null or non-numeric service. url is then not
        // rebuilt, so it keeps its earlier value, or null on the first call, and createConnection
        // is given that value.
        try {
            // validates that the service is a port number
            Integer.parseInt(service);
            url = "jdbc:datadirect:openedge://" + hostname +":"+service+
              ";databaseName=" + dbname;
        } catch (NumberFormatException nfe) {
            logMessage("SQL Exception received at " + phase + ":" + nfe.getMessage() );
        }
        return url;
    }

    // Function to create a connection to the database
    public synchronized Connection createConnection(String url, String usernamwe,String password)
    {
        phase = "";
        Connection conn = null;
        try
        {
            // Loading the driver class lets DriverManager find the driver. A
            // ClassNotFoundException is ignored, and the attempt to connect is skipped, so conn
            // stays null.
            Class.forName(driverName);
            phase = "Creating connection!!!";
            // The login comes from the username field, not from the usernamwe parameter; runTests
            // passes that same field, so both hold one value. On SQLException null is returned,
            // and runTests then throws when it sets the isolation level, which makes the thread
            // leave the rendezvous.
            conn = DriverManager.getConnection(url, username, password);
        }
        catch (ClassNotFoundException ex)
        { }
        catch (SQLException ex)
        {
            logMessage("SQL Exception received at " + phase + ":" + ex.getMessage() );
        }
        return conn;
    }

    // Function to set the Auto Commit to ON or OFF
    public void setAutocommitOn(Connection conn, boolean flag)
    {

        // Autocommit off keeps each user's statement in an open transaction until
        // setTransactionCommit ends it. The sequences need this so the work stays uncommitted
        // across their rendezvous points. An SQLException here is ignored.
        try
        {
            if (flag)
            {
                conn.setAutoCommit(true);
            }
            else
            {
                conn.setAutoCommit(false);
            }
        }
        catch (SQLException ex)
        {
        }
    }

    // Function to prepare the query
    public PreparedStatement prepareStatement(Connection conn, String queryType, int tabCount)
    {
        PreparedStatement prstmt = null;
        String querytext = "";
        String tablename = "";
        int currentTxIsoLevel = -1;

        phase = "";
        try {

            phase = "PREPARE";
            logMessage("USER " + threadID.trim() + ": At " + phase + " Phase");

            // getTablenames reads the tabtype field and threadID, so both users may get the same
            // table or separate ones for the same tabCount.
            tablename = getTablenames(tabtype, tabCount);

            querytext = getSQLQuery(tablename, queryType);

            // The isolation level is read before the prepare, so a failed prepare can still be
            // classified. If something throws before this line, the value stays -1, and
            // verifyErrorMessage then uses its prefix branch.
            currentTxIsoLevel = conn.getTransactionIsolation();
            prstmt = conn.prepareStatement(querytext);
            if (prstmt == null) {
              logMessage("USER " + threadID.trim() + ": PREPARE Statement Failed. Skip EXECUTION");
            }
            else {
                logMessage("USER " + threadID.trim() + ": " + phase + ": DONE");
            }
        } catch (SQLException ex)  {

            // An expected error gets one line from verifyErrorMessage, and any other error gets
            // the full detail. Either way prstmt stays null, so executeStatement only logs that
            // execution was skipped.
            if (!verifyErrorMessage(currentTxIsoLevel, ex.getMessage())) {
              logMessage("Thread " +threadID+ " failed while " +phase+ " - message: "+ ex.getMessage());
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState: " + ex.getSQLState());
              logMessage("Error Code:   " + ex.getErrorCode());
            }

        }
        return prstmt;
    }

    // Function to execute the prepared the query
    public int executeStatement(PreparedStatement prstmt, QUERYTYPE queryType)
    {

        // Stays -1 for a SELECT, a skipped statement or a failure, so the return value reports
        // only update counts.
        int resultCount = -1;
        int currentTxIsoLevel = -1;
        int rowCount=0;
        phase = "";
        String tablename = "";
        try {

            phase = "EXECUTE";
            logMessage("USER " + threadID.trim() + ": At " + phase + " Phase ");

            if (prstmt == null)  {
             logMessage("USER " + threadID.trim() + ": PREPARE FAILED. EXECUTION SKIPPED");
            } else
            {

              // Read before executing so that an error raised by the execution can be classified
              // against the connection's level.
              currentTxIsoLevel = prstmt.getConnection().getTransactionIsolation();
              switch (queryType) {

                case SELECT:
                    // Rows are counted by stepping through the result set; a table with three rows
                    // logs 3.
                    rs = prstmt.executeQuery();
                    while (rs.next())
                      rowCount++;

                    logMessage("USER " + threadID.trim() + ": "+"SELECT" + " RETURNED ROWS :- " + rowCount);
                    break;

                case INSERT:
                case UPDATE:
                case DELETE:
                case CREATE:
                case GRANT:
                case ALTER:
                case DROP:
                    // executeUpdate returns 0 for DDL such as CREATE or DROP, and for DML that
                    // touched no rows. In those cases the table's existence is checked and logged.
                    resultCount = prstmt.executeUpdate();
                    if (resultCount == 0) {
                      tablename = getTablenames(tabtype, tabCount);
                      testTableDropped(prstmt.getConnection(), tablename);
                    }
                    logMessage("USER " + threadID.trim() + ": " + phase + " DONE");
                    break;
                default:
                  break;

               }  // switch (queryType)
            }     // else

        } catch (SQLException ex) {

          if (prstmt != null) {

            // Errors go through the same expected-versus-unexpected classification as in
            // prepareStatement.
            if (!verifyErrorMessage(currentTxIsoLevel, ex.getMessage())) {
              logMessage("Thread " +threadID+ " failed while " +phase+ " - message: "+ ex.getMessage());
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState: " + ex.getSQLState());
              logMessage("Error Code:   " + ex.getErrorCode());
            }
           }

         }


    return resultCount;
    }


    /**
     * Function used to commit or rollback the transaction
     * @param commitType
     * @param conn
     *
     */
    private void setTransactionCommit(TxTYPE commitType, Connection conn)
    {
       // With COMMIT_USER1, user 1 commits and user 2 rolls back; COMMIT_USER2 reverses this. A
       // thread whose ID is neither 1 nor 2 does neither.
       if (commitType == TxTYPE.COMMIT_USER1) {
        if (Integer.parseInt(threadID.trim()) == 1)    
            commitTransaction(true, conn); 
        if (Integer.parseInt(threadID.trim()) == 2)    
            commitTransaction(false, conn); 
       }
       else if (commitType == TxTYPE.COMMIT_USER2) {
        if (Integer.parseInt(threadID.trim()) == 1)    
            commitTransaction(false, conn); 
        if (Integer.parseInt(threadID.trim()) == 2)    
            commitTransaction(true, conn); 
       }

    }

    // Function to commit or roll back a transaction explicitly
    public void commitTransaction(boolean commitFlag, Connection conn){

        // This local shadows the phase field, so a commit failure names its own step without
        // changing what runTests reports.
        String phase = "";

        try {
            if(commitFlag){
                phase = "Commit Transaction";
                conn.commit();
                logMessage("USER " + threadID.trim() +": COMMITS" );
            } else if(!commitFlag){
                phase = "Rollback Transaction";
                conn.rollback();
                logMessage("USER " + threadID.trim() +": ROLLBACKS" );
            }
        }

        catch (SQLException ex){
            logMessage("Thread " +threadID+ " failed while " +phase+ " - message: "+ ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());

        }

    }

    // Function which closes all the opened connections
    public void cleanupConnections(Connection conn, PreparedStatement prstmt)
    {
        String phase = "";

        // The statement is closed before its connection. phase is updated between the two closes
        // so a failure message names the close that failed, and the isClosed checks skip objects
        // that are already closed.
        phase = "Cleanup: Close the Prepare Statement object";
        try {
            if (prstmt != null && !prstmt.isClosed()) {
                prstmt.close();
            }

            phase = "Cleanup: Close the connection";

            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
            logMessage("USER " + threadID.trim() + ": Cleanup Done !!...");

        } catch (SQLException ex) {
            logMessage("USER " +threadID+ " failed during "+ phase + " - message: "+ ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Error Code:   " + ex.getErrorCode());

        } catch (Exception e ) {
            logMessage("Unexpected exception received at "+ phase + "\n" + e.getMessage());
        }
    }

    private boolean verifyErrorMessage(int txIsolationlevel, String actualExMessage)
    {

        boolean ifexpectedError = false;

        try {

        for (String expectedMessage: expExceptions) {

         // Under read uncommitted only the exact readonly-isolation message, ignoring case, counts
         // as expected, and each pass of the loop repeats that same test. A lock failure at this
         // level is therefore logged with full detail.
         if (txIsolationlevel == Connection.TRANSACTION_READ_UNCOMMITTED) {
          if (actualExMessage.trim().equalsIgnoreCase(expExceptions[0])) {
            logMessage("USER " + threadID.trim() + ": Got Expected Error: " +
                       expExceptions[0]);
            ifexpectedError = true;
            return ifexpectedError;
          }
         }     // txIsolation
         else {
            // At every other level any listed message counts as a prefix, so "Failure getting
            // table lock on table TABA3 ..." matches the fourth entry.
            if (actualExMessage.trim().startsWith(expectedMessage)) {
            logMessage("USER " + threadID.trim() + ": Got Expected Error: " +
                       actualExMessage);
            ifexpectedError = true;
            return ifexpectedError;
           }
         }     // else

        } //for

        } catch (Exception ex) {
         // A null message throws at trim and lands here, and false is returned, so the caller logs
         // the error in full.
         logMessage("Thread " +threadID+ " failed while " +phase+ " - message: "+ ex.getMessage());
        }

        return ifexpectedError;
    }

    private void testTableDropped(Connection conn, String tablename)
    {

        try {

         DatabaseMetaData meta = conn.getMetaData();
         // The null catalog and schema match any catalog and schema. tablename is used as a name
         // pattern, and only objects of type TABLE are listed.
         ResultSet tables = meta.getTables(null, null, tablename, new String[] { "TABLE"});

         // At least one row means the table exists. An SQLException is ignored and nothing is
         // logged.
         if(tables.next() ){
          logMessage("USER " + threadID.trim() + ": TABLE " + tablename + " Exists");
         } else {
          logMessage("USER " + threadID.trim() + ": TABLE " + tablename + " Dropped");
         }

        } catch (SQLException ex) { }

    }

// method used for verification
private void TestVerification(TxTYPE commitVal, Connection conn,
                              String tableType, int tableCount)
{

     // check whether the table used by this thread still exists
      testTableDropped(conn, getTablenames(tableType, tableCount));
}

// Function used to copy the log to the output file
    private void writeToOutfile(String outputFile)
    {
        FileWriter fileios = null;

        try {
                // For example an outFile of "run1" writes to "run1.out". The source is always
                // temp.log in the working directory.
                SQLFILE = outputFile + ".out";
                fileios =   new FileWriter(SQLFILE);
                in = new BufferedReader(new FileReader("temp.log"));
                // The file is copied line by line, with "\n" written after each line, so the copy
                // always ends with a newline. An IOException is ignored.
                while ((str = in.readLine()) != null) {
                        fileios.write(str);
                        fileios.write("\n");            // write a new line
                }

            in.close();
            fileios.close();

        }catch(IOException e)
        {

        }
    }

    // Function used to prepare the query
    private String getSQLQuery(String tablename, String sqlType)
    {

        String querytext = "";

        try
        {
            // The keyword is matched by prefix after trimming and uppercasing, and every statement
            // targets schema DBAUSER1. For example "delete" with table TabB4 gives "DELETE FROM
            // DBAUSER1.TabB4 WHERE C2=1". Keywords without a branch here, such as ALTER or GRANT,
            // leave the text as "".
            if (sqlType.trim().toUpperCase().startsWith("SELECT")) {
                querytext = "SELECT * FROM DBAUSER1." + tablename.trim();
            }
            else if (sqlType.trim().toUpperCase().startsWith("INSERT")) {
                querytext = "INSERT INTO DBAUSER1." + tablename.trim() + " VALUES(5,5)";
            }
            else if (sqlType.trim().toUpperCase().startsWith("UPDATE")) {
                querytext = "UPDATE DBAUSER1." + tablename.trim() + " SET C2=10 WHERE C2=2";
            }
            else if (sqlType.trim().toUpperCase().startsWith("DELETE")) {
                querytext = "DELETE FROM DBAUSER1." + tablename.trim() + " WHERE C2=1";
            }
            else if (sqlType.trim().toUpperCase().startsWith("DROP")) {
                querytext = "DROP TABLE DBAUSER1." + tablename.trim();
            }
            else if (sqlType.trim().toUpperCase().startsWith("CREATE")) {
                // The created table has two int columns, C1 and C2, and is placed in the storage
                // area named in quotes.
                querytext = "CREATE TABLE DBAUSER1." + tablename.trim() + " (C1 int, C2 int) AREA \"TenantArea20\"";
            }

            logMessage("USER " + threadID.trim() + ": SQL Query- " + querytext);

        } catch(Exception ex) { }

        return querytext;

    }

    private String getTablenames(String tableType, int tabCount)
    {

        String tablename  = "";

        try
        {

         // With "different", user 1 gets TabA plus the count and user 2 gets TabB plus the count,
         // so tabCount 3 gives TabA3 and TabB3. With "same", both users get Tab3. Any other value
         // gives "".
         if (tabtype.equalsIgnoreCase("different")) {
          if(Integer.parseInt(threadID.trim()) == 1) {
            tablename = "TabA" + tabCount;
                  } else if (Integer.parseInt(threadID.trim()) == 2 ) {
            tablename = "TabB" + tabCount;
              }
         }     // if ("different")
         else if (tableType.equalsIgnoreCase("same")) {
            tablename = "Tab" + tabCount;
         }    // if ("same")

        } catch (Exception e) {
           logMessage("Thread " +threadID+ " failed while getTablenames()" +
                      " - message: "+ e.getMessage());
           logMessage("Exception occured in " + phase );
           logMessage("Unexpected exception received in "+ phase + "\n" + e.getMessage());
        }

        return tablename;

    }

    // Function used to run the test sequence
    public void runTestSequence(Connection conn, TxTYPE commitVal, String stmtText,
                                int tableCount)
    {
        // The sequence name is matched ignoring case and surrounding spaces. An unknown name runs
        // nothing and makes no rendezvous calls in this method.
        if (testSequence.trim().equalsIgnoreCase("TestSequence1"))
        {
            TestSequence1(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence2"))
        {
            TestSequence2(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence3"))
        {
            TestSequence3(conn, commitVal, stmtText, tableCount );
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence4"))
        {
            TestSequence4(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence5"))
        {
            TestSequence5(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence6"))
        {
            TestSequence6(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence7"))
        {
            TestSequence7(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence8"))
        {
            TestSequence8(conn, commitVal, stmtText, tableCount);
        }
        else if (testSequence.trim().equalsIgnoreCase("TestSequence9"))
        {
            TestSequence9(conn, commitVal, stmtText, tableCount);
        }
    } // end of RunTestSequence

    // Function used to run the test sequence 1
    private void TestSequence1(Connection conn, TxTYPE commitVal, String stmtText,
                               int tableCount)
    {

        // Order: user 1 prepares, executes and ends its transaction; then user 2 does the same.
        // Each step is separated by rendezvous calls.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        // In User 1
        if (Integer.parseInt(threadID.trim()) == 1){
            logMessage(".....Run Test Sequence 1 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
            // valueOf throws IllegalArgumentException unless the task is exactly a QUERYTYPE name.
            // That exception ends this case through the catch in runTests.
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        // Every rendezvous call in the sequences sits outside the per-user branches, so both
        // threads make the same number of calls whatever their ID.
        syncPoint.rendezvous();
        // In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        // The check runs only for a DROP, and only after both transactions have ended. Each user
        // checks its own table name.
        if (queryType(stmtText) == QUERYTYPE.DROP)
            TestVerification(commitVal,conn,tabtype,tableCount);

        syncPoint.rendezvous();

    }

// Test Sequence 2
private void TestSequence2(Connection conn, TxTYPE commitVal, String stmtText,
                           int tableCount)
{
        // Order: user 1 prepares and executes; user 2 prepares; user 1 ends its transaction; then
        // user 2 executes and ends its own.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        // In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage(".....Run Test Sequence 2 .....");
            prstmt = prepareStatement(conn,  stmtText, tableCount);
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
              TestVerification(commitVal,conn, tabtype, tableCount);
        syncPoint.rendezvous();
    }

// Function used to run the Test sequence 3
    public void TestSequence3(Connection conn,  TxTYPE commitVal, String stmtText,
      int tableCount)
    {
        // Order: user 1 prepares and executes; user 2 prepares and executes while user 1's
        // transaction is still open; user 1 ends its transaction; then user 2 ends its own.
        int getThread1Res = -1;
        int getThread2Res = -1;

        PreparedStatement prstmt = null;

        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1){
            logMessage(".....Run Test Sequence 3 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1){
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
          TestVerification(commitVal, conn, tabtype, tableCount);
  
      syncPoint.rendezvous();
    } // TestSequence3

// Function used to run get the Test sequence 4
    public void TestSequence4(Connection conn, TxTYPE commitVal, String stmtText,
                              int tableCount)
    {
        // Order: user 1 prepares and executes; user 2 prepares, executes and ends its transaction;
        // user 1 ends its own last.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        //In USER 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage(".....Run Test Sequence 4 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In USER 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //Users 1
        if (Integer.parseInt(threadID.trim()) == 1)
            setTransactionCommit(commitVal, conn);

        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
            TestVerification(commitVal, conn, tabtype, tableCount);

        syncPoint.rendezvous();
    }  // end of TestSequence4

    // Function used to run the Test sequence 5    
    public void TestSequence5(Connection conn, TxTYPE commitVal, String stmtText,
                              int tableCount)
    {
        // Order: both users prepare in turn before either executes; then user 1 executes and ends
        // its transaction; then user 2 executes and ends its own.
        int getThread1Res = -1;
        int getThread2Res = -1;

        PreparedStatement prstmt = null;

        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage(".....Run Test Sequence 5 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
            TestVerification(commitVal,conn, tabtype, tableCount);
        syncPoint.rendezvous();
    } // end of TestSequence5

        // Function used to run the Test sequence 6    
    public void TestSequence6(Connection conn, TxTYPE commitVal, String stmtText, int tableCount)
    {

        // Order: both users prepare in turn; both execute in turn; user 1 ends its transaction;
        // then user 2 ends its own. Each of these six steps is separated by a rendezvous call.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1){
            logMessage(".....Run Test Sequence 6 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
            }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 1
        if(Integer.parseInt(threadID.trim()) == 1)
            setTransactionCommit(commitVal, conn);

        syncPoint.rendezvous();
        //In User 2
        if(Integer.parseInt(threadID.trim()) == 2)
            setTransactionCommit(commitVal, conn);

        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
            TestVerification(commitVal,conn, tabtype, tableCount);

        syncPoint.rendezvous();
     } // end of TestSequence6

      // Function used to run the Test sequence 7
     public void TestSequence7(Connection conn, TxTYPE commitVal, String stmtText, int tableCount)
    {
        // Order: both users prepare in turn; user 1 executes; user 2 executes and ends its
        // transaction; user 1 ends its own last.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage(".....Run Test Sequence 7 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
              prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //In User 1
        if( Integer.parseInt(threadID.trim()) == 1)
            setTransactionCommit(commitVal, conn);

        syncPoint.rendezvous();
        if (queryType(stmtText) == QUERYTYPE.DROP)
          TestVerification(commitVal,conn, tabtype, tableCount);
        syncPoint.rendezvous();
    }  // end of TestSequence7

     // Function used to run the Test sequence 8
    public void TestSequence8(Connection conn,  TxTYPE commitVal, String stmtText, int tableCount)
    {

        // Order: user 1 prepares; user 2 prepares, executes and ends its transaction; then user 1
        // executes its earlier prepared statement and ends its own.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        //In User 1 
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage(".....Run Test Sequence 8 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
        //In User 1
        if(Integer.parseInt(threadID.trim()) == 1) {
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();
                
        if (queryType(stmtText) == QUERYTYPE.DROP)
         TestVerification(commitVal, conn, tabtype, tableCount);
        syncPoint.rendezvous();
    }  // end of TestSequence8

    // Function used to run the Test sequence 9
    public void TestSequence9(Connection conn, TxTYPE commitVal, String stmtText, int tableCount)
    {
        // Order: user 1 prepares; user 2 prepares and executes; user 1 executes; user 2 ends its
        // transaction; then user 1 ends its own.
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        //In User 1
        if (Integer.parseInt(threadID.trim()) == 1) {
            logMessage("......Run Test Sequence 9 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);
        }
        syncPoint.rendezvous();
        //In User 2
        if (Integer.parseInt(threadID.trim()) == 2) {
            prstmt = prepareStatement(conn, stmtText, tableCount);
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();
         //In User 1
        if(Integer.parseInt(threadID.trim()) == 1) {
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
        }
        syncPoint.rendezvous();

        //In User 2
        if(Integer.parseInt(threadID.trim()) == 2)
            setTransactionCommit(commitVal, conn);

        syncPoint.rendezvous();
        if (Integer.parseInt(threadID.trim()) == 1) {
            setTransactionCommit(commitVal, conn);
        }
        syncPoint.rendezvous();

        if (queryType(stmtText) == QUERYTYPE.DROP)
            TestVerification(commitVal,conn, tabtype, tableCount);
        syncPoint.rendezvous();
    } // end of TestSequence9

    // Function used to run the tests
    public void runTests(TxTYPE commitOption)
    {
      // The loops try every pair of isolation levels 1 to 4, user 1 taking level i and user 2
      // level j. That makes 16 cases per commit option, and a thread that has left the rendezvous
      // stops before its next case.
      for (int i =1; i<isoLevel.length && !leftRendezvous; i++) {
        for (int j =1; j<isoLevel.length && !leftRendezvous; j++) {

        // Both users meet here so each case starts together.
        syncPoint.rendezvous();

        Connection  con     = null;
        PreparedStatement pst = null;

       if (Integer.parseInt(threadID.trim()) == 1) {
         logMessage("===============================================");
         // For example i 2 and j 3 log case 2[3], with user 1 at read committed and user 2 at
         // repeatable read.
         logMessage("====RUNNING TESTCASE " + i + "[" + j + "]======");
         logMessage("===============================================");
        }
       try {
           String phase = "At Run Phase" ;

           // The arguments are read again for every case. A missing mandatory argument ends the
           // process here.
           getAndValidateArguments();

           syncPoint.rendezvous();
           // User 2 waits sleep(3000) before it builds its connection, after the rendezvous just
           // above.
           if (Integer.parseInt(threadID.trim()) == 2)
            sleep(3000);
           
           url = getConnectionUrl(hostname, dbname, service);
           con = createConnection(url, username, password);

          if (Integer.parseInt(threadID.trim()) == 1) {
            task1 = task;
            con.setTransactionIsolation(isoLevel[i]);
            logMessage("USER " + threadID.trim() + ": " + getTransactionIsolationLevel(con)); 
          }
          else if (Integer.parseInt(threadID.trim()) == 2) {
            task2 = task;
            // The level is set before autocommit is turned off and before any statement is
            // prepared, so it applies to the whole test sequence.
            con.setTransactionIsolation(isoLevel[j]);
            logMessage("USER " + threadID.trim() + ": " + getTransactionIsolationLevel(con));
          }


           setAutocommitOn(con, false);

           // Both connections are set up before either user starts the sequence.
           syncPoint.rendezvous();
           
           runTestSequence(con, commitOption, task, tabCount);

        } catch (InterruptedException iex) {
        } catch (Exception e) {
           // phase here is the field, not the local declared in the try, so the message names the
           // last helper step reached, such as "EXECUTE".
           logMessage("Thread " +threadID+ " failed while " + phase + " - message: "+ e.getMessage());
           logMessage("Exception occured in " + phase );
           logMessage("Unexpected exception received in "+ phase + "\n" + e.getMessage());
           // The exception skipped this thread's later rendezvous calls, so it leaves the
           // rendezvous and runs no further cases; the other thread goes on alone.
           syncPoint.leave();
           leftRendezvous = true;
        } finally {

          // Connections close one user at a time, with a barrier between, so user 2's close
          // happens only after user 1's. A thread that has left the rendezvous closes without
          // meeting the other.
          if (Integer.parseInt(threadID.trim()) == 1)
            cleanupConnections(con,pst);           
           
           if (!leftRendezvous)
             syncPoint.rendezvous();
       
          if (Integer.parseInt(threadID.trim()) == 2)
            cleanupConnections(con,pst);           
        }
        // The count rises by one even when the case failed, so each case uses fresh table names.
        tabCount++;
       }    // for (j)
    }    // for (i)
      }

    @Override
    public void run()
    {

     // values() gives COMMIT_USER1 and then COMMIT_USER2, so the pass where user 1 commits runs
     // first.
     for (TxTYPE commitOption : TxTYPE.values()) {
      if (Integer.parseInt(threadID.trim()) == 1) {
        logMessage("\n");
        logMessage("==========TESTS: " + commitOption.name() + "=================");
        logMessage("\n");
      }
        runTests(commitOption);
        // This call ends each pass at a shared point, so both users start the next pass together.
        if (!leftRendezvous)
          syncPoint.rendezvous();
      }
      logMessage("ALL TESTS DONE !!");
      // The log copy is made only after both passes have ended for this thread.
      writeToOutfile(outFilename);

   }

}
