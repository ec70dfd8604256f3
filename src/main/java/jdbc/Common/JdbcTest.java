/*
 * Base class for the console JDBC tests. setup reads the test name, user, password, driver and
 * either a URL or a database name plus port from system properties, builds the URL if needed, and
 * opens the shared connection con; the subclass's run uses con, and cleanup closes it. It also
 * offers catalog lookups for tables and columns, result-set dumping, and printers for case
 * banners, verdicts and exceptions, all on standard output.
 */
package jdbc.Common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class JdbcTest
  
{

    protected String testName;
    protected String dbName;
    protected String port;
    protected String host;
    protected String user;
    protected String passwd;
    protected String driver;
    protected String urlPrefix;
    protected String url;

    protected Connection    con = null;



    /**
     * host always stays localhost, and password and driver keep these values unless the matching
     * properties are set. The user default never survives setup, because getInputArgs either
     * replaces it or throws.
     */
    public JdbcTest() {
      testName    = null;
      dbName = null;
      port = null;
      host = "localhost";
      user = System.getProperty("user.name");
      passwd = "xxx";
      driver = "com.progress.sql.jdbc.JdbcProgressDriver";
      urlPrefix = "jdbc:jdbcprogress:T:";
      url = null;
   }


    /**
     * A URL given as a property is used as is; otherwise one is built from host, port and database
     * name. Subclasses must call this before touching con, and a failed connection surfaces here
     * as an exception rather than a null con.
     */
    public void setup() throws Exception {
	// get the url and connection
	getInputArgs ();
	if (url == null) {
	    // build the url
	    url = makeDBUrl(); 
	}
	// connect to url
	con = getDBConnection(url);
	if (con == null)
	    throw new Exception("Can't connect to " + url);
    }



    public abstract void run();



    /**
     * Close failures are printed, not thrown, so cleanup finishes even if closing fails.
     */
    public void cleanup() throws Exception {
	if (con != null) try {
	    con.close();
	}
	catch (SQLException e) {
	    System.out.println("Can't close connection");
	    dumpSQLEx(e);
	}
    }



    /**
     * Prints each remaining row as space-separated column text and closes rs; unlike
     * resultSetContains it never stops early.
     */
    public void dumpResultSet(ResultSet rs) {
	try {
	    ResultSetMetaData rsmd = rs.getMetaData();
	    int cols = rsmd.getColumnCount();
	    while (rs.next()) {
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i <= cols; i++) {
		    buf.append(rs.getString(i));
		    if (i < cols)
			buf.append(" ");
		}
		System.out.println(buf.toString());
	    }
	    rs.close();
	}
	catch (SQLException se) {
	    dumpSQLEx(se);
	    se.printStackTrace();
	}
    }



    public String getPropertyValue(String key) {
	return System.getProperty(key);
    }



    public boolean findColumn(String tableName, String columnName) {
	return findColumn(con, tableName, columnName);
    }



    /**
     * Queries the system column catalog with the table and column bound as parameters. It returns
     * true only if the first returned name equals columnName ignoring case; query errors are
     * printed and give false.
     */
    public boolean findColumn(Connection c, String tableName, String columnName) {
        boolean ret = false;
        StringBuffer sb = new StringBuffer(150);

	sb.append("select col from sysprogress.syscolumns where tbl = ?");
	sb.append(" and col = ?");

	try {
	    PreparedStatement stmt = c.prepareStatement(sb.toString());
	    stmt.setString(1, tableName);
	    stmt.setString(2, columnName);
	    ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String cname = rs.getString(1);
                System.out.println("findColumn result set: " + cname);

		// should be true all the time
                if (columnName.equalsIgnoreCase(cname))
		    ret = true;
		else
		    ret = false;
	    } else
                ret = false;
	} 
	catch ( SQLException sqle ) {
	    dumpSQLEx(sqle);
	}
	catch (Exception e) {
	    dumpEx(e);
	}
        if (ret)
	    System.out.println("Found column " + columnName + " in " + tableName);
	else
	    System.out.println("No column " + columnName + " in " + tableName);
	return ret;
    }



    public boolean findTable(String tableName) {
	return findTable(con, tableName);
    }



    /**
     * Same lookup as findColumn against the table catalog: only the first row is examined, it is
     * compared ignoring case, and errors yield false.
     */
    public boolean findTable(Connection c, String tableName) {
        boolean ret = false;
        StringBuffer sb = new StringBuffer(100);

	sb.append("select tbl from sysprogress.systables where tbl = ?");

	try {
	    PreparedStatement stmt = c.prepareStatement(sb.toString());
	    stmt.setString(1, tableName);
	    ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String tname = rs.getString(1);
                System.out.println("findTable result set: " + tname);

		// should be true all the time
                if (tableName.equalsIgnoreCase(tname)) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
	} 
	catch ( SQLException sqle ) {
	    dumpSQLEx(sqle);
	}
	catch (Exception e) {
	    dumpEx(e);
	}
        if (ret)
	   System.out.println("Found table " + tableName);
	else
	   System.out.println("No such table " + tableName);
	return ret;
    }



    /**
     * testName is null until setup has run, so banners printed earlier show null.
     */
    public void start(int testCaseNum) {
	StringBuffer sb = new StringBuffer(100);
	sb.append("##### Starting testcase");
	sb.append(testCaseNum);
	sb.append(" for ");
	sb.append(testName);
	sb.append(" #####");
	System.out.println("");
	System.out.println(sb.toString());
	System.out.println("");
    }



    public void finish(int testCaseNum) {
	StringBuffer sb = new StringBuffer(100);
	sb.append("##### Finished testcase");
	sb.append(testCaseNum);
	sb.append(" for ");
	sb.append(testName);
	sb.append(" #####");
	System.out.println("");
	System.out.println(sb.toString());
	System.out.println("");
    }



    public void pass(int testCaseNum) {
	System.out.println("**** Test case #" + testCaseNum + " PASSED ****");
    }



    public void fail(int testCaseNum) {
	System.out.println("**** Test case #" + testCaseNum + " FAILED ****");
    }



	public void dumpSQLEx(SQLException e) {
		System.out.println("SQLException: ");
		System.out.println("\tSQLState: " + e.getSQLState());
		System.out.println("\tSQLErrorCode: " + e.getErrorCode());
		System.out.println("\tMessage: " + e.getMessage());
		System.out.println("");
		e.printStackTrace();
   	}



	public void dumpEx(Exception e) {
		System.out.println(e.toString());
		e.printStackTrace();
	}



	/**
	 * Joins prefix, host, port and database name with colons; for example, host localhost, port
	 * 5000 and database test give the prefix followed by localhost:5000:test. setup calls this
	 * only after getInputArgs has made sure dbName and port are set.
	 */
	protected String makeDBUrl() {
		// assumes driver and connection parameters are well formed

		int len = urlPrefix.length() + host.length() + dbName.length() + 10;

		StringBuffer sb = new StringBuffer(len);
		sb.append(urlPrefix);
		sb.append(host);
		sb.append(':');
		sb.append(port);
		sb.append(':');
		sb.append(dbName);

		return sb.toString();
	}



	/**
	 * Loads the driver class by name so it registers with DriverManager, connects with the stored
	 * user and password, and turns auto commit on. A connect failure or missing driver class is
	 * printed and returns null, which setup turns into an exception.
	 */
	protected Connection getDBConnection(String url) {
		System.out.println("Attempting to connect to " + url);
		try {
		    // Load the driver
		    Class.forName(driver);

		    // Connect to the database
		    Connection c1 = DriverManager.getConnection(url, user, passwd);

		    // always start with auto commit on
		    c1.setAutoCommit(true);

            // print driver info
            DatabaseMetaData mb = c1.getMetaData();
            System.out.println("Driver Version #: " + mb.getDriverVersion());

		    System.out.println("Connected, auto commit on, to database: " + url);
		    return c1;

		} catch (SQLException sql) {
	    	System.out.println("Can't connect to " + url);
			dumpSQLEx(sql);
			return null;

		} catch (ClassNotFoundException e) {
			dumpEx(e);
			return null;
		}
	}



    /**
     * Lookup order is lowercase first for testname, user, passwd and driver, and uppercase first
     * for URL, DBNAME and PORT. testname and user are required; without a URL, both a database
     * name and a port are required; passwd and driver replace the defaults only when present.
     */
    private void getInputArgs () throws Exception {
	// testcase name : testname or TESTNAME
	testName = System.getProperty("testname");
	if (testName == null)
	    testName = System.getProperty("TESTNAME");
	    // Runs whether or not the first lookup succeeded, so it throws only when both spellings
	    // are missing.
	    if (testName == null)
	        throw new Exception("You must specify a testname");

	// must specify user : user or USER
	user = System.getProperty("user");
	if (user == null){
        user = System.getProperty("USER");

	    if (user == null)
	        throw new Exception("You must specify a user");
	}
	String pw = null;

	// always use the url if it is specified : url or URL
        url = System.getProperty("URL");
        if (url == null){
            url = System.getProperty("url");
	}

	if (url == null) {
            // need db name and port : dbname and port or DBNAME and PORT
            dbName = System.getProperty("DBNAME");
	    if (dbName == null)
                dbName = System.getProperty("dbname");

            port = System.getProperty("PORT");
            if (port == null){
                port = System.getProperty("port");
            }
            if ( dbName == null || port == null ) {
		throw new Exception("If you don't specify a url you must specify the database name AND port/svcname");
	    }
	}

	pw = System.getProperty("passwd");
	if (pw == null){
        pw = System.getProperty("PASSWD");
	}
	if (pw != null){
	    passwd = pw;
	}
	// Can specify driver as property:
	String dv = System.getProperty("driver");
	if (dv == null){
        dv = System.getProperty("DRIVER");
	}
	if (dv != null){
	    driver = dv;
	}

   }

	
    
}
