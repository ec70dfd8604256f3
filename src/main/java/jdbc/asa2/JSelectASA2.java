/*
 * Drives a timed read workload against an OpenEdge database over JDBC from one worker thread. The
 * run method reads its settings from argList and checks that the numeric range parses and that the
 * connection and table settings are present. It then opens a connection and prepares two
 * single-key queries. For each key from start to end inclusive it queries the parent table and
 * then the child table, discarding the rows, and reports progress every hundred statements.
 * Finally it commits when autocommit is off, closes the connection and reports the attempted and
 * actual statement counts and the elapsed milliseconds.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * Worker built on ThreadParent, which supplies threadID, argList and logMessage; each status
 * message is both printed to standard output and passed to logMessage.
 */
public class JSelectASA2 extends ThreadParent {

    static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    /**
     * SQL error codes compared with SQLException.getErrorCode() in the failure handler; a match
     * ends the whole JVM rather than just this thread.
     */
    public static int NETDAEMONERROR = -20212;
    public static int UNKNOWNERROR = -219901;
    public static int NETPACKETMISMATCH = -30008;
    public static int SERVERNOTRESPOND = -30033;
    public static int UNABLETOCONNECT = -30034;
    public static int NETWORKERROR = -20217;

    /**
     * Returns early on an unparsable range value, on a missing driver class or on an unexpected
     * exception, and an SQLException ends the run after logging, so each call makes at most one
     * pass over the range.
     */
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String table = null;
        String field = null;
        String subtable = null;
        String subfield = null;
        String startText = null;
        String endText = null;
        String autoCommitText = null;
        Connection con = null;
        ResultSet rs = null;
        int startNum = 0;
        int endNum = 0;
        boolean autoCommitFlag = false;
        String URL = "";
        // phase names the step in progress so the SQL failure messages can say where the exception
        // came from; parmTranslated plays the same role for number parsing.
        String phase = "";
        String parmTranslated = "";
        long startTimeMillis = 0;
        long endTimeMillis = 0;
        int totalSelectCount = 0;
        int parentSelectCount = 0;
        int childSelectCount = 0;

        // The connection settings are looked up under keys with a leading dollar sign, the
        // workload settings under plain keys.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        table = (String) argList.get("table");
        field = (String) argList.get("field");
        subtable = (String) argList.get("subtable");
        subfield = (String) argList.get("subfield");
        startText = (String) argList.get("start");
        endText = (String) argList.get("end");
        autoCommitText = (String) argList.get("autocommit");

        // Check values

        try {
            // parmTranslated is set before each parse so the handler can name the value that
            // failed; an absent start or end stays 0, so with neither given the loop runs once,
            // for key 0.
            parmTranslated = "start";
            if (startText != null) {
                startNum = Integer.parseInt(startText);
            }

            parmTranslated = "end";
            if (endText != null) {
                endNum = Integer.parseInt(endText);
            }
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID +
                               " unable to translate " + parmTranslated +
                               " value");
            logMessage("Unable to translate " +
                       parmTranslated + " value");
            return;
        }

        // The four connection settings must differ from the empty string and the four table
        // settings must be non-null; the else branch reports every test that failed.
        if ((!username.equals("")) &&
            (!dbname.equals("")) &&
            (!hostname.equals("")) &&
            (!service.equals("")) &&
            (table != null) &&
            (field != null) &&
            (subtable != null) &&
            (subfield != null)) {
            // Autocommit is switched on by the mere presence of the value, whatever its text, so
            // autocommit=false also turns it on.
            if (autoCommitText != null) {
                autoCommitFlag = true;
            }
            
            try {
                try {
                    Integer.parseInt(service);

                    // Numeric service is a port number

                    URL = "jdbc:datadirect:openedge://" +
                        hostname + ":" + service +
                        ";databaseName=" + dbname;
                } catch (NumberFormatException nfe) {

                    // Dynamic service name

                    URL = 
                        "jdbc:datadirect:openedge://" +
                        hostname + ":-1" +
                        ";databaseName=" + dbname +
                        ";serviceName=" + service;
                }
                
                phase = "creating connection";
                
                // Loads the driver class by name so DriverManager can find it; if the class is
                // absent, control goes to the ClassNotFoundException handler below.
                Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
                
                con = DriverManager.getConnection(URL,
                                                  username,
                                                  password);
                
                // With autocommit off, all the selects run in one transaction that ends with the
                // commit after the loop.
                con.setAutoCommit(autoCommitFlag);
                logMessage("Connected to database");
                
                phase = "preparing statements";
                
                // JDBC binds only values, not table or column names, so the names are joined into
                // the SQL text and only the key is a parameter; both statements are prepared once
                // and reused for every key.
                PreparedStatement pst = con.prepareStatement(
                        "select " + field + " from " + table +
                        " where " + field + "=?");

                PreparedStatement pst2 = con.prepareStatement(
                        "select " + subfield + " from " + subtable +
                        " where " + subfield + "=?");
                
                // The timer starts after connecting and preparing, so the elapsed time covers only
                // the statement loop and the commit.
                startTimeMillis = System.currentTimeMillis();

                phase = "selecting records";

                // Both bounds are inclusive; when end is below start the body never runs.
                for (int i=startNum; i<=endNum; i++) {
                    pst.setInt(1,i);
                    // The result set is closed without reading any rows, so a key with no matching
                    // row counts the same as one with a match.
                    rs = pst.executeQuery();
                    rs.close();

                    ++parentSelectCount;
                    ++totalSelectCount;

                    // totalSelectCount counts statements from both tables, so the report can fire
                    // after either query. Example: with start 1 and end 60, the hundredth
                    // statement is the child query for key 50, giving "50/50 selects of 60/60".
                    if ((totalSelectCount % 100) == 0) {
                        System.out.println("Thread " + threadID +
                                           " Performed " +
                                           parentSelectCount + "/" +
                                           childSelectCount + " selects of " +
                                           (endNum-startNum+1) + "/" +
                                           (endNum-startNum+1) +
                                           " from parent/child table");

                        logMessage("Performed " +
                                   parentSelectCount + "/" +
                                   childSelectCount + " selects of " +
                                   (endNum-startNum+1) + "/" +
                                   (endNum-startNum+1) +
                                   " from parent/child table");
                    }

                    pst2.setInt(1,i);
                    rs = pst2.executeQuery();
                    rs.close();

                    ++childSelectCount;
                    ++totalSelectCount;

                    if ((totalSelectCount % 100) == 0) {
                        System.out.println("Thread " + threadID +
                                           " Performed " +
                                           parentSelectCount + "/" +
                                           childSelectCount + " selects of " +
                                           (endNum-startNum+1) + "/" +
                                           (endNum-startNum+1) +
                                           " from parent/child table");

                        logMessage("Performed " +
                                   parentSelectCount + "/" +
                                   childSelectCount + " selects of " +
                                   (endNum-startNum+1) + "/" +
                                   (endNum-startNum+1) +
                                   " from parent/child table");
                    }
                }
                
                phase = "committing";
                
                // commit() runs only with autocommit off. It is inside the timed span, so the
                // elapsed time includes it.
                if (!autoCommitFlag) {
                    con.commit();
                }

                endTimeMillis = System.currentTimeMillis();

                phase = "closing connection";

                con.close();

                // The attempted figure is two statements per key in the range: for start 1 and end
                // 60 that is 120.
                System.out.println("Thread " + threadID +
                                   " Attempted to perform " +
                                   ((endNum-startNum+1)*2) + " selects, " +
                                   "actually performed " +
                                   totalSelectCount);

                logMessage("Attempted to perform " +
                           ((endNum-startNum+1)*2) + " selects, " +
                           "actually performed " +
                           totalSelectCount);

                System.out.println("Thread " + threadID +
                                   " Elapsed time: " +
                                   (endTimeMillis - startTimeMillis));

                logMessage("Elapsed time: " +
                           (endTimeMillis - startTimeMillis));
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID +
                                   " failed while " +
                                   phase + " - message: " + ex.getMessage());
                
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState:   " + ex.getSQLState());
                logMessage("Message:    " + ex.getMessage());
                logMessage("Error code: " + ex.getErrorCode());

                // On any of these six codes System.exit(0) stops the entire JVM, every worker
                // thread included, with a zero status; other codes only close the connection and
                // let this thread finish.
                if ((ex.getErrorCode() == NETDAEMONERROR) ||
                    (ex.getErrorCode() == UNKNOWNERROR) ||
                    (ex.getErrorCode() == NETPACKETMISMATCH) ||
                    (ex.getErrorCode() == SERVERNOTRESPOND) ||
                    (ex.getErrorCode() == UNABLETOCONNECT) ||
                    (ex.getErrorCode() == NETWORKERROR)) {
                    System.exit(0);
                }

                // con is still null when getConnection itself failed; an error while closing is
                // ignored because the run is already ending.
                if (con != null) {
                    try {
                        con.close();
                    } catch (SQLException se) {
                    }
                }
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
                return;
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
                return;
            }
        } else {
            // Each missing setting is appended by name, so one message lists all of them, for
            // example "JSelectASA2 - missing parameters: table subfield".
            String errorString = "JSelectASA2 - missing parameters:";

            if (username.equals("")) {
                errorString = errorString + " username";
            }

            if (dbname.equals("")) {
                errorString = errorString + " dbname";
            }
                
            if (hostname.equals("")) {
                errorString = errorString + " hostname";
            }
                
            if (service.equals("")) {
                errorString = errorString + " service";
            }
                
            if (table == null) {
                errorString = errorString + " table";
            }
                
            if (field == null) {
                errorString = errorString + " field";
            }
                
            if (subtable == null) {
                errorString = errorString + " subtable";
            }
                
            if (subfield == null) {
                errorString = errorString + " subfield";
            }

            System.out.println("Thread " + threadID + " " + errorString);

            logMessage(errorString);
        }
    }
}
