/*
 * Runs a two-thread concurrency test over JDBC, where each instance is one thread and all
 * instances share one static Rendezvous that paces their steps. run() walks every pairing of the
 * four isolation levels in isoLevel, from index 1 to 4, for threads 1 and 2, which gives 16 test
 * cases. For each case a thread reads its arguments, opens a connection with autocommit off and
 * sets its isolation level. It then runs a test sequence in which the threads take turns to
 * prepare, execute and commit one statement against a generated table name, with rendezvous calls
 * between the turns. Results, including the expected read-only failure message, go to logMessage,
 * and at the end temp.log is copied to the output file.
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

public class OnlineDropTableBasic extends ThreadParent
{

    // exit codes
    public static final int INVALID_ARGUMENT_EXCEPTION = 1;
    public static final int DATABASE_CONNECTION_EXCEPTION = 2;
    public static final int SQL_EXCEPTION = 3;
    public static final int UNKNOWN_EXCEPTION = 4;

    /**
     * Loaded with Class.forName in createConnection before DriverManager.getConnection is called.
     */
    public static String driverName ="com.ddtek.jdbc.openedge.OpenEdgeDriver";
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String driverClass = null;
    String url = null;
    /**
     * Statement type to run, passed as stmtText; the sequences feed it to QUERYTYPE.valueOf, so it
     * must name one of the enum constants, in any case.
     */
    String task = "";
    /**
     * Picks the table-name family used by getTablenames, for example type1tab or mttab.
     */
    String tabtype = "";
    String testSequence = "";
    /**
     * Turned into commitFlag by getAndValidateArguments; null is treated as "true".
     */
    String commitText = "false";
    ResultSet rs = null;
    Statement st  = null;
    boolean commitFlag = false;
    /**
     * Numeric suffix of the table name; run adds one after each isolation pair, so pair (1,1) uses
     * suffix 1, pair (1,2) uses 2, and pair (4,4) uses 16.
     */
    int tabCount = 1;
	String outFilename = "";
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	BufferedReader in = null;
    StringBuffer sb = new StringBuffer();
    String str = "";
    String SQLFILE = "";
    String phase="";
    /**
     * Static, so every instance shares the same meeting point; the constructor joins each thread
     * to it.
     */
    static Rendezvous syncPoint = new Rendezvous();

	public OnlineDropTableBasic()
	{
		syncPoint.join();
	}

	/**
	 * prepareStatement and executeStatement compare the trimmed exception message with the first
	 * entry, ignoring case and requiring the whole text to match, and log a match as expected
	 * rather than as a failure.
	 */
	private String[] expExceptions =
	{
	        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Statement not allowed in readonly isolation level (7671)",
	        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure to acquire exclusive schema lock for DDL operation. (7872)",
	        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting schema read lock. (12138)",
	        "[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting table lock on table"
	};

	/**
	 * Constant names must match the upper-cased Task text, because the sequences look them up with
	 * valueOf.
	 */
	public static enum QUERYTYPE
	{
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
	 * Index 0, TRANSACTION_NONE, is never set by run, whose loops start at 1;
	 * getTransactionIsolationLevel uses the array to map a level back to its name.
	 */
	public static final int[] isoLevel = {
            Connection.TRANSACTION_NONE,
            Connection.TRANSACTION_READ_UNCOMMITTED,
            Connection.TRANSACTION_READ_COMMITTED,
            Connection.TRANSACTION_REPEATABLE_READ,
            Connection.TRANSACTION_SERIALIZABLE
    };

    /**
     * Classifies SQL text by its leading keyword after trimming and lower-casing; "  Drop table t"
     * gives DROP, while text with no listed prefix gives null; a bare prefix test also maps
     * "selection" to SELECT.
     */
    public static QUERYTYPE queryType(String sqlQuery)
    {
        QUERYTYPE queryType = null;
        String tempStore = sqlQuery.trim().toLowerCase();

        if (tempStore.startsWith("select"))
            queryType = QUERYTYPE.SELECT;
        else if (tempStore.startsWith("insert"))
            queryType = QUERYTYPE.INSERT;
        else if (tempStore.startsWith("update"))
            queryType = QUERYTYPE.UPDATE;
        else if (tempStore.startsWith("delete"))
            queryType = QUERYTYPE.DELETE;
        else if (tempStore.startsWith("create"))
            queryType = QUERYTYPE.CREATE;
        else if (tempStore.startsWith("drop"))
            queryType = QUERYTYPE.DROP;
        else if (tempStore.startsWith("alter"))
            queryType = QUERYTYPE.ALTER;
        else if (tempStore.startsWith("grant"))
            queryType = QUERYTYPE.GRANT;

        return queryType;
    }

	public void getAndValidateArguments()
	{
        // Local variable that hides the phase field, so log lines written during argument reading
        // do not see it.
        String phase = "Get Arguments";

        dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
        username = (String) argList.get("username");
        password = (String) argList.get("password");
		commitText = (String) argList.get("commit");
		// getOrDefault turns a missing Task, Tabtype, sequenceType or outFile into "", and that
		// empty value fails the check below.
		task = (String) argList.getOrDefault("Task", "");
		tabtype = (String) argList.getOrDefault("Tabtype", "");
		testSequence = (String) argList.getOrDefault("sequenceType", "");
		outFilename = (String) argList.getOrDefault("outFile", "");

		// Any commit value other than a case-insensitive "true" clears the flag; a missing value
		// sets it, so "TRUE" and null both give true and "no" gives false.
		if (commitText != null && !commitText.equalsIgnoreCase("true"))
			commitFlag = false;
		else
			commitFlag = true;

		if (username == null)
			username = System.getProperty("user.name");

		if (hostname == null)
			hostname = "localhost";

		if (password == null)
			password = "";

		if (commitText == null)
			commitText = "true";

		// A missing sequenceType, Task, Tabtype or outFile was read as "" and so prints usage;
		// username and password are defaulted above.
		if (username.equals("") ||
				password.equals("") ||
				testSequence.equals("")||
				task.equals("") ||
				commitText.equals("") ||
				tabtype.equals("") ||
				outFilename.equals(""))
		{
			String errorString = "OnlineDropTable - missing parameters:";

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
			if (commitText.equals(""))
				errorString += "commitText";
			if (tabtype.equals(""))
				errorString += "tabtype";
			if (testSequence.equals(""))
				errorString += "sequenceType";
			if (outFilename.equals(""))
				errorString += "sequenceType";

			// Ends the whole process with exit code 1, not only this thread.
			logMessage("\n USAGE: "+ errorString);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
			syncPoint.leave();
		}
	}

	/**
	 * Maps RU, RC, RR and S, ignoring case, to the JDBC levels. Any other non-empty code, or an
	 * empty one, is logged and the thread leaves the rendezvous. A null argument throws inside the
	 * try and is logged by the catch.
	 */
	public void setTransactionIsolationLevel(String til)
	{
        phase = "Set Transaction Isolation Level";
        try
        {
	        if (til.equalsIgnoreCase("RU"))
        	{
	            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	        }
	        else if (til.equalsIgnoreCase("RC"))
	        {
	            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	        }
	        else if (til.equalsIgnoreCase("RR"))
	        {
	            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	        }
	        else if (til.equalsIgnoreCase("S"))
	        {
	            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	        }
	        else if (!til.equals(""))
	        {
	            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
	            logMessage("Invalid transaction isolation level specified: " + til);
	            syncPoint.leave();
	        }
		    else
		    {
		        logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		        logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		        syncPoint.leave();
		    }
        }
        catch(Exception ex)
        {
            logMessage("Error - Set Transaction Isolation Level :" + ex.getMessage());
        }
	}

	public String getTransactionIsolationLevel(Connection conn)
	{
	    String txIsolationLevel = "";
	    try
	    {
    	    // Each branch calls getTransactionIsolation again; the constants differ, so at most
    	    // one name is chosen, and an unknown level gives "".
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
	    catch (SQLException ex)
        {
            logMessage("Error - get Transaction Isolation Level :" + ex.getMessage());
        }
        
	    return txIsolationLevel;
	}

	/**
	 * The service must parse as an integer port. For example host localhost, service 20931 and
	 * dbname db1 give a URL ending "//localhost:20931;databaseName=db1". A non-numeric or null
	 * service throws NumberFormatException, and the method then returns the url field unchanged,
	 * which is null on the first call.
	 */
	public String getConnectionUrl(String hostname, String dbname, String service)
	{
	    phase = "Parse Connection URL";

        try
        {
            Integer.parseInt(service);
            url = "jdbc:datadirect:openedge://"+ hostname + ":" + service + ";databaseName=" +dbname;
        }
        catch(NumberFormatException nfe)
        {
            logMessage("SQL Exception received at " + phase + ":" + nfe.getMessage());
        }

        return url;
	}

	/**
	 * Connects with the username field rather than the misspelled parameter. It returns null when
	 * the driver class is missing, which is not logged, or when the connection fails, which is
	 * logged.
	 */
	public synchronized Connection createConnection(String url, String usernamwe, String password)
	{
        Connection conn = null;
        phase = "";

        try
        {
            Class.forName(driverName);
            phase = "Creating connection!!!";
            conn = DriverManager.getConnection(url, username, password);
            System.out.println("USER " + threadID + " Getting connection!!!");
        }
        catch(ClassNotFoundException ex)
        {
        }
        catch(SQLException ex)
        {
            logMessage("SQL Exception received at " + phase + ":" + ex.getMessage());
        }

        return conn;
	}

	/**
	 * A null connection raises a NullPointerException that is not caught here; it reaches run's
	 * catch, which takes the thread out of the rendezvous.
	 */
	public void setAutocommitOn(Connection conn, boolean flag)
	{
        try
        {
            if (flag)
        		conn.setAutoCommit(true);
        	else
        		conn.setAutoCommit(false);
        }
        catch (SQLException contex)
        {
        }
	}

	/**
	 * Builds the table name from tabtype and the given count, turns it into SQL text with
	 * getSQLQuery and prepares it. On a SQLException it returns null, and executeStatement then
	 * skips execution.
	 */
	public PreparedStatement prepareStatement(Connection conn, String queryType, int tabCount)
	{
	    PreparedStatement prstmt = null;
	    String querytext = "";
	    String tablename = "";

	    phase = "";

	    try
	    {
    	    phase = "PREPARE";
            // Get the table name based on the parameter table type
            tablename = getTablenames(tabtype, tabCount);
            querytext = getSQLQuery(tablename, queryType);
    	    prstmt = conn.prepareStatement(querytext);
	        if (prstmt == null)
	            logMessage("USER " + threadID.trim() + ": " + "PREPARE Statement Failed. Skip EXECUTION");
	        else
	            logMessage("USER " + threadID.trim() + ": " + phase + " DONE");
	    }
	    catch(SQLException ex)
	    {
	        if (ex.getMessage().trim().equalsIgnoreCase(expExceptions[0]))
            {
                logMessage("USER " + threadID.trim() + ": " + "Got Expected Message :" + expExceptions[0]);
            }
	        else
	        {
                logMessage("USER " + threadID.trim() + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage(" SQLState: " + ex.getSQLState());
                logMessage(" Error Code:   " + ex.getErrorCode());
	        }
	    }

	    return prstmt;
	}

	public int executeStatement(PreparedStatement prstmt, QUERYTYPE queryType)
	{
	    // Stays -1 for SELECT, which counts rows into rowCount instead; for every other type it
	    // holds the executeUpdate count.
	    int resultCount = -1;
	    int rowCount = 0;
	    phase = "";
	    String tablename = "";

        try
        {
            phase = "EXECUTE";
            logMessage("USER " + threadID.trim() + ": " +"At Phase: " + phase);
            System.out.println("Query Type :" + queryType.name());

            // A null statement means preparation failed in prepareStatement, so nothing runs.
            if (prstmt == null)
            {
                logMessage("USER " + threadID.trim() + ": " + "EXECUTION SKIPPED");
            }
            else
            {
                switch(queryType)
                {
                    case SELECT:
                        rs = prstmt.executeQuery();
                        while(rs.next())
                        {
                            rowCount++;
                        }
                        logMessage(new StringBuilder().append("USER ").append(threadID.trim()).append(": SELECT ").append("Returned Rows -").append(rowCount).toString());
                    break;

                    case INSERT:
                    case UPDATE:
                    case DELETE:
                    case CREATE:
                    case GRANT:
                    case ALTER:
                    case DROP:
                        resultCount = prstmt.executeUpdate();
                        // A count of 0 also occurs for UPDATE or DELETE on an empty table. In
                        // either case the table name is rebuilt from the fields tabtype and
                        // tabCount, which give the same name that was prepared, and its existence
                        // is checked.
                        if (resultCount == 0) // no rows affected, e.g. a DDL statement
                        {
                            tablename = getTablenames(tabtype, tabCount);
                            testTableDropped(prstmt.getConnection(), tablename);
                        }
                        logMessage("USER " + threadID.trim() + ": " +phase + " DONE");
                    break;

                    default:
                    break;
                }
            }
        }
        catch(SQLException ex)
        {
             if (ex.getMessage().trim().equalsIgnoreCase(expExceptions[0]))
            {
                logMessage("USER " + threadID.trim() + ": " + "Got Expected Message :" + expExceptions[0]);
            }
             else
             {
                logMessage("USER " + threadID.trim() + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage(" SQLState: " + ex.getSQLState());
                logMessage(" Error Code:   " + ex.getErrorCode());
             }
        }
        return resultCount;
	}

	// Checks the database metadata to see whether the table still exists

	private void testTableDropped(Connection conn, String tablename)
	{
	    try
	    {
	        // Searches any catalog and schema for the given name as a table-name pattern, limited
	        // to type TABLE. A row logs Exists and no row logs Dropped; SQL errors are dropped
	        // without a log entry.
	        DatabaseMetaData meta = conn.getMetaData();
	        ResultSet tables = meta.getTables(null, null, tablename, new String[] {"TABLE"});

	        if (tables.next())
                logMessage("USER " + threadID.trim() + ":" + "TABLE " + tablename + " Exists");
	        else
                logMessage("USER " + threadID.trim() + ":" + "TABLE " + tablename + " Dropped");
	    }
	    catch (SQLException ex)
	    {
	    }
	}

	/**
	 * True commits and false rolls back; both sequences pass true, so the rollback branch is
	 * reached only by other callers.
	 */
	public void commitTransaction(boolean commitFlag, Connection conn)
	{
	    String phase = "";
	    try
	    {
	        if(commitFlag)
            {
	            phase = "Commit Transaction";
	            conn.commit();
	            logMessage("USER " + threadID.trim() + " COMMITS");
	        }
	        else
	        {
                phase = "Rollback Transaction";
                conn.rollback();
                logMessage("USER " + threadID.trim() + " ROLLBACKS");
	        }
	    }
		catch(SQLException ex)
		{
		    logMessage(" USER " + threadID +" failed while " + phase + " - message: " + ex.getMessage());
            logMessage(" SQL Exception received while " + phase);
            logMessage(" SQLState: " + ex.getSQLState());
            logMessage(" Message:  " + ex.getMessage());
            logMessage(" Error Code:   " + ex.getErrorCode());
		}
	}

	/**
	 * Closes the statement before the connection, skipping any that is null or already closed; the
	 * local phase names the step that failed in the log.
	 */
	public void cleanupConnections(Connection conn, PreparedStatement prstmt)
	{
	    String phase = "";

	    try
		{
		    phase = "Close the Prepare Statement object";
		    logMessage("USER " + threadID.trim() + ": " + phase);
		    if (prstmt != null && !prstmt.isClosed())
		        prstmt.close();

		    phase = "Close the connection";
		    logMessage("USER " + threadID.trim() + ": " + phase);
		    if (conn != null && !conn.isClosed())
		        conn.close();
		}
		catch(SQLException ex)
		{
		    logMessage(" Thread " + threadID + " failed during " + phase + " - message: " + ex.getMessage());
			logMessage(" SQL Exception received while " + phase);
            logMessage(" SQLState: " + ex.getSQLState());
            logMessage(" Error Code:   " + ex.getErrorCode());
		}
		catch (Exception e)
		{
			logMessage(" Unexpected exception received at " + phase  + "\n" + e.getMessage());
		}
	}

	// Runs the test sequence named by the sequenceType argument

	public void runTestSequence(Connection conn, boolean commitFlag, String stmtText, int tableCount)
	{
	    // Names are trimmed and compared ignoring case; any other name runs nothing, so the thread
	    // makes no rendezvous calls in this step.
	    if(testSequence.trim().equalsIgnoreCase("TestSequence1"))
	    {
	        TestSequence1(conn, stmtText, tableCount);
	    }
	    else
	    if(testSequence.trim().equalsIgnoreCase("TestSequence2"))
	    {
	        TestSequence2(conn, stmtText, tableCount);
	    }
	}

	// Builds the SQL text for the given statement type and table

	private String getSQLQuery(String tablename, String sqlType)
	{
	    String querytext = "";

	    try
	    {
	        System.out.println("Tablename :" + tablename.trim().toUpperCase());
	        // Tables named DBAUSER1.MTTab get text only for INSERT, with the TENANT DEFAULT form,
	        // and DROP; every other type returns "". Other tables get fixed text, for example
	        // ("DBAUSER1.Tab3", "SELECT") gives "SELECT * FROM DBAUSER1.Tab3".
	        if (tablename.trim().toUpperCase().startsWith("DBAUSER1.MTTAB"))
            {
                if (sqlType.trim().toUpperCase().startsWith("INSERT"))
                    querytext = "INSERT INTO " +tablename.trim() + " TENANT DEFAULT VALUES(1,1)";
                if (sqlType.trim().toUpperCase().startsWith("DROP"))
                    querytext = "DROP TABLE " +tablename.trim();
            }
	        else
            {
                if (sqlType.trim().toUpperCase().startsWith("SELECT"))
                    querytext = "SELECT * FROM " +tablename.trim();
                else if (sqlType.trim().toUpperCase().startsWith("INSERT"))
                    querytext = "INSERT INTO " +tablename.trim() + " VALUES(1,1)";
                else if (sqlType.trim().toUpperCase().startsWith("UPDATE"))
                    querytext = "UPDATE " + tablename.trim()+ " SET C1=10";
                else if (sqlType.trim().toUpperCase().startsWith("DELETE"))
                    querytext = "DELETE FROM " +tablename.trim();
                else if (sqlType.trim().toUpperCase().startsWith("DROP"))
                    querytext = "DROP TABLE " +tablename.trim();
                else if (sqlType.trim().toUpperCase().startsWith("CREATE"))
                    querytext = "CREATE TABLE " +tablename.trim() + " (C1 int, C2 int) AREA \"TenantArea20\"";
            }
	        logMessage("USER " + threadID.trim() + ": " + "SQL Query: " + querytext);
	    }
	    catch (Exception ex)
	    {
	    }

        return querytext;
	}

	/**
	 * Appends the count to a fixed prefix: ("type2tab", 3) gives DBAUSER1.TabTyp23. The first two
	 * tests read the parameter and the later ones read the tabtype field; every call shown passes
	 * tabtype. An unknown type gives "", and a null type throws and is logged.
	 */
	private String getTablenames(String tableType, int tabCount)
	{
	    String tablename = "";

	    try
	    {
            if (tableType.equalsIgnoreCase("type1tab"))
            {
                tablename = "DBAUSER1.Tab" + tabCount;
            }
            else
            if (tableType.equalsIgnoreCase("type2tab"))
            {
                tablename = "DBAUSER1.TabTyp2" + tabCount;
            }
            else
            if (tabtype.equalsIgnoreCase("type1Idx"))
            {
                tablename = "DBAUSER1.TabTyp1Idx" + tabCount;
            }
            else
            if (tabtype.equalsIgnoreCase("pubSchema"))
            {
                tablename = "PUB.Tab" + tabCount;
            }
            else
            if (tabtype.equalsIgnoreCase("mttab"))
            {
                tablename = "DBAUSER1.MTTab" + tabCount;
            }
	    }
	    catch (Exception e)
	    {
			logMessage(" USER " + threadID +" failed while getTablenames()" + " - message: " + e.getMessage());
			logMessage(" Exception occured in " + phase );
	    }

	    return tablename;
	}

	private void writeToOutfile(String outputFile)
	{
	    FileWriter fileios = null;

	    try
        {
            // The output path is the outFile argument plus ".out"; temp.log is read line by line
            // and each line is written with "\n". IOExceptions are ignored.
            SQLFILE = outputFile + ".out";

            fileios =  new FileWriter(SQLFILE);

            in = new BufferedReader( new FileReader("temp.log"));

            while ((str = in.readLine()) != null)
            {
                fileios.write(str);
                fileios.write("\n");
            }

           in.close();
           fileios.close();
       	}
		catch(IOException e)
		{
		}
	}

// Each thread prepares and executes in turn, then each thread commits in turn
    public void TestSequence1(Connection conn, String stmtText, int tableCount)
	{
	    int getThread1Res = -1;
	    int getThread2Res = -1;

        PreparedStatement prstmt = null;

        // Sequence1

        if (Integer.parseInt(threadID.trim())  == 1)
        {
            logMessage(".....Run Test Sequence 1 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount);  // create the prepare stmt object for the threadID 1
            // valueOf throws IllegalArgumentException for a Task outside QUERYTYPE; run's catch
            // handles it.
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            System.out.println("Thread " + threadID.trim() + ": Updated count:" + getThread1Res);
        }
        
        // Both threads make all four rendezvous calls whatever their ID, which keeps their call
        // counts equal.
        syncPoint.rendezvous();
        
        if (Integer.parseInt(threadID.trim()) ==2)
        {
            prstmt = prepareStatement(conn, stmtText, tableCount);   // create the prepare stmt object for the threadID 2
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            System.out.println("Thread " + threadID.trim() + ": Updated count:" + getThread2Res);
        }
        
        syncPoint.rendezvous();
        
        // Thread 1 commits only after thread 2 has executed, and thread 2 commits after that.
        if (Integer.parseInt(threadID.trim())  == 1)
        {
            commitTransaction(true, conn);  // commit the Transaction for the threadID 1
        }
        
        syncPoint.rendezvous();
        
        if (Integer.parseInt(threadID.trim())  == 2)
        {
            commitTransaction(true, conn);  // commit the Transaction for the threadID 2
        }
        syncPoint.rendezvous();
    }

// Both threads prepare first, then each thread executes and commits in turn
    public void TestSequence2(Connection conn, String stmtText, int tableCount)
	{
        int getThread1Res = -1;
        int getThread2Res = -1;
        PreparedStatement prstmt = null;

        // Both statements are prepared before either executes, so thread 2's statement is prepared
        // before thread 1's change is committed and executed only after that commit.
        if (Integer.parseInt(threadID.trim())  == 1)
        {
            logMessage(".....Run Test Sequence 2 .....");
            prstmt = prepareStatement(conn, stmtText, tableCount); // create the prepare stmt object for the threadID 1
        }

        syncPoint.rendezvous();

        if (Integer.parseInt(threadID.trim())  == 2)
        {
            prstmt = prepareStatement(conn, stmtText, tableCount); // create the prepare stmt object for the threadID 2
        }

        syncPoint.rendezvous();

        if (Integer.parseInt(threadID.trim()) == 1)
        {
            // prstmt is a local variable, so each thread executes only the statement it prepared
            // itself.
            getThread1Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            System.out.println("Thread " + threadID.trim() + ": Updated count:" + getThread1Res);
            commitTransaction(true, conn);   // commit the Transaction for the threadID 1
        }

        syncPoint.rendezvous();

        if (Integer.parseInt(threadID.trim()) == 2)
        {
            getThread2Res = executeStatement(prstmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
            System.out.println("Thread " + threadID.trim() + ": Updated count:" + getThread2Res);
            commitTransaction(true, conn);   // commit the Transaction for the threadID 2
        }
        syncPoint.rendezvous();
	}

	@Override
	public void run()
	{
	    Connection con = null;
        PreparedStatement pst = null;
        boolean leftRendezvous = false;

		// i sets thread 1's level and j sets thread 2's, giving 16 pairs; leftRendezvous stops
		// both loops once this thread has failed.
		for (int i = 1; i < isoLevel.length && !leftRendezvous; i ++)     //outer loop for iterating TIL for thread 1
		{
		    for (int j = 1; j < isoLevel.length && !leftRendezvous; j ++) //inner loop for iterating TIL for thread 2
		    {
		        // Marks the start of each pair, so neither thread begins a case before the other
		        // has finished the previous one.
		        syncPoint.rendezvous();
		        con = null;
		        pst = null;

            	try
        	    {
            	    String phase = "At Run Phase";
            	    // Process the input arguments
            	    getAndValidateArguments();
            	    // Parse the connection url
            	    url = getConnectionUrl(hostname, dbname, service);
            	    // Create a new Connection for the thread
            	    con = createConnection(url, username, password);

                    // With autocommit off, each statement stays in an open transaction until
                    // commitTransaction, which is what lets the two threads' work overlap.
                    setAutocommitOn(con, false);

        	    	syncPoint.rendezvous();
                    // Thread 2 pauses with sleep(3000) after connecting, before the isolation
                    // levels are set.
                    if (Integer.parseInt(threadID.trim())  == 2)
                        sleep(3000);

    	    		if (Integer.parseInt(threadID.trim()) == 1)
    	    		{
        	    		logMessage("==========================================");
    	    		    logMessage("RUNNING TESTCASE " + i + "[" +j+ "]");
        	    		logMessage("==========================================");
        	    		// For example i = 2 sets READ_COMMITTED and logs it by name.
        	    		con.setTransactionIsolation(isoLevel[i]);
        	    		logMessage("USER " + threadID.trim() + ": " +getTransactionIsolationLevel(con));
    	    		}

    	    		syncPoint.rendezvous();

                    if (Integer.parseInt(threadID.trim())  == 2)
                    {
                        con.setTransactionIsolation(isoLevel[j]);
                        logMessage("USER " + threadID.trim() + ": " +getTransactionIsolationLevel(con));
                    }
                    syncPoint.rendezvous();

                    // task is the statement type text and tabCount is the table suffix for this
                    // pair.
                    runTestSequence(con, commitFlag, task, tabCount);

        	    }
        	    catch (InterruptedException iex)
        	    {
        	    }
        	    catch (Exception e)
        		{
                    // phase is the field, so the log shows the last step that a helper recorded.
                    logMessage("USER " + threadID +" failed while " + phase + " - message: " + e.getMessage());
                    logMessage("Exception occured in " + phase);
                    logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
                    // The exception skipped this thread's later rendezvous calls, so it leaves the
                    // rendezvous and runs no further pairs; the other thread goes on alone.
                    syncPoint.leave();
                    leftRendezvous = true;
        		}
        		finally
        		{
                    // Thread 1 closes first; a thread that has left the rendezvous closes without
                    // meeting the other.
                    if (Integer.parseInt(threadID.trim()) == 1)
                        cleanupConnections(con, pst);

                    if (!leftRendezvous)
                        syncPoint.rendezvous();

                    if (Integer.parseInt(threadID.trim()) == 2)
                        cleanupConnections(con, pst);
        		}

        	    // Runs after the finally block for every pair, including one that failed.
        	    tabCount++;   // increment to go for next table
            }	// j loop ends
        }		// i loop ends

		// Copies the contents of temp.log to the output file

		writeToOutfile(outFilename);
	} 			// run() ENDS
}
