/*
 * Creates a configurable number of tables in an OpenEdge database over JDBC and fills each one
 * with rows, reading every setting from system properties that fall back to the DEF constants.
 * main first parses the numeric settings, then takes one of two parallel paths chosen by
 * useKnownString. The "yes" path names tables from mytab137 upward and writes the fixed sentence
 * into every row; any other value names tables from mytab7 upward and writes 20-character strings
 * from makeRandomString. Both paths build the connection URL the same way, run with autocommit on,
 * tolerate a table that already exists, and end the JVM with status 0 on success or 1 on a driver
 * or SQL failure.
 */
package jdbc.aimgmt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/**
   This program connects to an OpenEdge database and creates
   and populates a number of tables.  Each table has an integer
   column, and a character string to be populated.

   The user names the database, host, and service
   through system properties.

*/
public class SimpleTransactions {
	
    /**
     * Loaded by name through Class.forName before any connection is opened; if the class is
     * absent, main prints a message and exits with status 1.
     */
    public static final String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static final String DEFDBNAME = "testdb";
    public static final String DEFHOST = "localhost";
    public static final String DEFSERVICE = "";
    /**
     * Evaluated once when the class loads, so the default login is the JVM's user.name at startup.
     */
    public static final String DEFUSERNAME = System.getProperty("user.name");
    public static final String DEFPASSWORD = "zzz";
    /**
     * These numeric defaults are strings because they serve both as property defaults and as the
     * fallback text re-parsed when a user value fails Integer.parseInt.
     */
    public static final String DEFNUMTABS = "10";
    public static final String DEFRECSPERTAB = "100";
    /**
     * Any nw not above zero, including this default, leaves the ";W=" option off the connection
     * URL.
     */
    public static final String DEFNW = "0";
    public static final String BASETABNAME = "mytab";
    /**
     * Compared with SQLException.getErrorCode() after a failed create table; only this exact code
     * is swallowed, so a rerun appends rows to tables that already exist.
     */
    public static final int TABEXISTS = -20041;
	
    /**
     * Holds 37 characters (a space, ten digits and 26 uppercase letters), and makeRandomString
     * picks among them by uniform index.
     */
    private static final String randomChars = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Default for the useKnownString property; only "yes", in any letter case, selects the
     * known-string path.
     */
    private static String USEKNOWNSTRING = "no";
    private static final String KNOWNSTRING =
		"The quick brown fox jumped over the lazy dog";
	/**
	 * One shared generator, created without a seed, so the random text differs from run to run.
	 */
	private static Random randomGen = new Random();
    /**
       Generates a string of random uppercase letters, digits and spaces

	   @param len the length of the required string
	   @return the generated string is returned

	*/
    private static String makeRandomString(int len) {
		String returnVal = "";
		int   stridx = 0;
		
		// Each pass appends exactly one character, so the result is len characters long; a len of
		// zero or below skips the loop and returns an empty string.
		for (int i=0; i<len; i++) {
			// nextInt(37) yields 0 to 36, covering every index of randomChars and never going past
			// the end.
			stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}

		return (returnVal);
	} 

    /**
	   This program will create a user-specified number of tables
	   on a single database server.

	   Command-line parameters and their defaults are:
	   <ul>
	   <li>dbname: default @link SimpleTransactions#DEFDBNAME
	   <li>host: default @link SimpleTransactions#DEFHOST
       <li>service: default @link SimpleTransactions#DEFSERVICE
	   <li>username: default @link SimpleTransactions#DEFUSERNAME
	   <li>password: default @link SimpleTransactions#DEFPASSWORD
	   <li>numtabs: default @link SimpleTransactions#DEFNUMTABS
	   <li>recspertab: default @link SimpleTransactions#DEFRECSPERTAB
	   <li>nw: default @link SimpleTransactions#DEFNW
	   <li>useKnownString: default no
	   </ul>

	   Tables are named @link SimpleTransactions#BASETABNAME , with a 
	   running number for each.  The table number starts at 7, or at 137
	   when the known string is used.
	   Each table will have two columns, v1 (integer) and v2 (character string).

	   The specified @link SimpleTransactions#KNOWNSTRING or a random character
	   string is written to each record in the table.
	   
       @param args the command line arguments are as described above
	   @see #makeRandomString

	*/
	public static void main(String[] args) {
		String     dbname = null;
		String     host = null;
        String     service = null;
		String     username = null;
		String     password = null;
		String     numTabsText = null;
		String     recsPerTabText = null;
        String     nwText = null;
        String     useKnownString = null;
		Connection con = null;
		Connection statCon = null;
		Statement  stmt = null;
		Statement  statStmt = null;
		PreparedStatement  pst = null;
		PreparedStatement  statPst = null;
		int                numTables = 0;
		int				   recsPerTable = 0;
		int				   nw = 0;
		String			   tableName = null;
		
        // Obtain user-specified parameters

		dbname = System.getProperty("dbname", DEFDBNAME);
		host = System.getProperty("host", DEFHOST);
        service = System.getProperty("service",
									 DEFSERVICE);
		username = System.getProperty("username", DEFUSERNAME);
		password = System.getProperty("password", DEFPASSWORD);
		numTabsText = System.getProperty("numtabs", DEFNUMTABS);
		recsPerTabText = System.getProperty("recspertab", DEFRECSPERTAB);
        nwText = System.getProperty("nw", DEFNW);
        useKnownString = System.getProperty("useKnownString", USEKNOWNSTRING);
		
        // Ensure that numtabs and recspertab are integer numbers
		
		try {
		       // An unparsable numtabs falls back to the default rather than exiting; a negative
		       // value parses and simply makes the table loops run zero times.
		       numTables = Integer.parseInt(numTabsText);
		} catch (NumberFormatException nfe){
			   System.out.println("Invalid value '" + numTabsText +
								  "' for numtabs");
               System.out.println("Assuming " + DEFNUMTABS);
               numTables = Integer.parseInt(DEFNUMTABS);
		       
		}

		try {
		       recsPerTable = Integer.parseInt(recsPerTabText);
		} catch (NumberFormatException nfe){
			   System.out.println("Invalid value '" + recsPerTabText +
								  "' for recspertab");
               System.out.println("Assuming " + DEFRECSPERTAB);
               recsPerTable = Integer.parseInt(DEFRECSPERTAB);
		       
		}

        try {
               // Unlike the two settings above, a failed parse here keeps nw at 0, so the W option
               // is dropped from the URL.
               nw = Integer.parseInt(nwText);
        } catch (NumberFormatException nfe){
               System.out.println("Invalid value '" + nwText +
                                  "' for nw");
               System.out.println("Parameter ignored");
        }    
		// If using known data strings, write the known string to each record

        if (useKnownString.equalsIgnoreCase("yes")) {
            try {
                Class.forName(DRIVER);
                try {
                    // The parsed value is discarded; the call only tests whether service is
                    // numeric. A number is used as the port, while anything else throws and drops
                    // into the catch, which puts port -1 in the URL and passes service as
                    // serviceName.
                    Integer.parseInt(service);
						if (nw > 0) {
							System.out.println("Connecting for known characters");
							statCon = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
                                                                  service +
																  ";databaseName=" + dbname +
																  ";W=" + nw, 
																  username, password);
						} else {
							statCon = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
																  service +
																  ";databaseName=" + dbname,
																  username, password);
						}
                } catch (NumberFormatException nfe) {
						if (nw > 0) {
							System.out.println("Connecting for known characters");
							statCon = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
																  "-1" +
																  ";databaseName=" + dbname +
																  ";serviceName=" + service +
																  ";W=" + nw, 
																  username, password);
						} else {
							statCon = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
																  "-1" +
																  ";databaseName=" + dbname +
																  ";serviceName=" + service,
																  username, password);
						}
                }
                // With autocommit on, each create table and each insert is committed as it runs,
                // so a failure part-way leaves earlier tables and rows in place.
                statCon.setAutoCommit(true);
                statStmt = statCon.createStatement();
                for (int i=0; i<numTables; i++) {
                    // With numtabs 3 the tables are mytab137, mytab138 and mytab139, while the
                    // storage area name still uses i+7, giving "Data Area 7" to "Data Area 9".
                    tableName = BASETABNAME + (i+137);
                    try {
                        statStmt.executeUpdate("create table " + tableName +
                                               " " +
                                               "(v1 int, v2 varchar(50)) " +
                                               "area "+
                                               "\"Data Area " + (i+7) + "\"");
                    } catch (SQLException se) {
                        // Any other SQL error is rethrown to the outer catch, which prints its
                        // details and exits with status 1.
                        if (se.getErrorCode() == TABEXISTS) {
                            // just ignore errors about the table existing
                        } else {
                            throw se;
                        }
                    }
                    // A fresh prepared statement is needed per table because the table name is
                    // concatenated into the SQL text; it is closed once that table's rows are
                    // written.
                    statPst = statCon.prepareStatement("insert into " + tableName + " values (?, ?)");
                    for (int j = 0; j<recsPerTable; j++) {
                        // v1 receives the table index i, not the row number, so every row in one
                        // table shares the same v1 (0 for the first table).
                        statPst.setInt(1, i);
                        statPst.setString(2, KNOWNSTRING);
                        statPst.executeUpdate();
                    }
                    statPst.close();
                }
                statStmt.close();
                statCon.close();
                System.out.println ("Tables created and known records written");
                // Ends the JVM here, so the random-string path in the else branch is never reached
                // after this one.
                System.exit(0);
            } catch (ClassNotFoundException cnfe) {
                System.out.println("Unable to instantiate JDBC driver");
                System.exit(1);
            } catch (SQLException ex) {
                System.out.println("SQL Exception received");
                System.out.println("SQLState:   " + ex.getSQLState());
                System.out.println("Message:    " + ex.getMessage());
                System.out.println("Error code: " + ex.getErrorCode());
                System.exit(1);
            }
        } else {

            // Mirrors the known-string path, except that tables are numbered from 7, the text
            // column is varchar(20), and each row gets fresh random text.
            try {
                Class.forName(DRIVER);

                try {
                    Integer.parseInt(service);
                    if (nw > 0) {
                        System.out.println("Connecting with crash parameter");
                        con = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
                                                          service +
                                                          ";databaseName=" + dbname +
                                                          ";W=" + nw, 
                                                          username, password);
                    } else {
                        con = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
                                                          service +
                                                          ";databaseName=" + dbname,
                                                          username, password);
                    }
                } catch (NumberFormatException nfe) {
                    if (nw > 0) {
                        System.out.println("Connecting with crash parameter");
                        con = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
                                                          "-1" +
                                                          ";databaseName=" + dbname +
                                                          ";serviceName=" + service +
                                                          ";W=" + nw, 
                                                          username, password);
                    } else {
                        con = DriverManager.getConnection("jdbc:datadirect:openedge://" + host + ":" +
                                                          "-1" +
                                                          ";databaseName=" + dbname +
                                                          ";serviceName=" + service,
                                                          username, password);
                    }
                }

                con.setAutoCommit(true);
                stmt = con.createStatement();
                for (int i=0; i<numTables; i++) {
                    // With numtabs 3 this creates mytab7, mytab8 and mytab9, each placed in the
                    // data area with the same number.
                    tableName = BASETABNAME + (i+7);
                    try {
                        stmt.executeUpdate("create table " + tableName +
                                           " " +
                                           "(v1 int, v2 varchar(20)) " +
                                           "area "+
                                           "\"Data Area " + (i+7) + "\"");
                    } catch (SQLException se) {
                        if (se.getErrorCode() == TABEXISTS) {
                            // just ignore errors about the table existing
                        } else {
                            throw se;
                        }
                    }
                    pst = con.prepareStatement("insert into " + tableName + " values (?, ?)");
                    for (int j = 0; j<recsPerTable; j++) {
                        pst.setInt(1, i);
                        // Twenty characters exactly fill the varchar(20) column declared for v2 on
                        // this path.
                        pst.setString(2, makeRandomString(20));
                        pst.executeUpdate();
                    }
                    pst.close();
                }
                stmt.close();
                con.close();
                System.out.println ("Tables created and records written");
                System.exit(0);
            } catch (ClassNotFoundException cnfe) {
                System.out.println("Unable to instantiate JDBC driver");
                System.exit(1);
            } catch (SQLException ex) {
                System.out.println("SQL Exception received");
                System.out.println("SQLState:   " + ex.getSQLState());
                System.out.println("Message:    " + ex.getMessage());
                System.out.println("Error code: " + ex.getErrorCode());
                System.exit(1);
            }
		}
	}
}
