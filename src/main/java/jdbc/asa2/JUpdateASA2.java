/*
 * Drives a timed update workload against an OpenEdge database over JDBC from one worker thread.
 * run reads its settings, fills in a default string length, opens a connection and prepares one
 * update for a parent table and one for a child table, each setting a column on the row chosen by
 * key. For each key from start to end inclusive it updates the parent row and then the child row,
 * each with a fresh random string from makeRandomString, and reports progress every hundred
 * statements. Afterwards it commits when autocommit is off, closes the connection and reports the
 * counts and elapsed milliseconds.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Worker built on ThreadParent, which supplies threadID, argList and logMessage; its Random
 * belongs to the instance, so each worker draws its own sequence.
 */
public class JUpdateASA2 extends ThreadParent {

    static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    /**
     * Error codes compared with SQLException.getErrorCode() in the failure handler; a match ends
     * the whole JVM.
     */
    public static int NETDAEMONERROR = -20212;
    public static int UNKNOWNERROR = -219901;
    public static int NETPACKETMISMATCH = -30008;
    public static int SERVERNOTRESPOND = -30033;
    public static int UNABLETOCONNECT = -30034;
    public static int NETWORKERROR = -20217;

    /**
     * Used by every makeRandomString call on this instance; created without an explicit seed.
     */
    private Random randomGen = new Random();

    /**
     * Builds a string of len characters, each picked uniformly from the 62 letters and digits
     * below; a len of 0 or less gives an empty string. Example: len 3 might give "q7B".
     */
    private String makeRandomString(int len) {
        String randomChars =
            "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        String returnVal = "";

        for (int i=0; i<len; i++) {
            // Choose random position in string

            int stridx = randomGen.nextInt(randomChars.length());

            // Append

            returnVal += randomChars.charAt(stridx);
        }

        return returnVal;
    }

    /**
     * Unparsable numbers, a missing driver class or an unexpected exception end the thread early,
     * and an SQLException ends the run after logging.
     */
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String table = null;
        String field = null;
        String upfield1 = null;
        String subtable = null;
        String subfield = null;
        String upfield2 = null;
        String startText = null;
        String endText = null;
        String lenText = null;
        String autoCommitText = null;
        Connection con = null;
        int startNum = 0;
        int endNum = 0;
        int len = 0;
        // The string length used when len is absent or zero.
        int defaultLen = 20;
        long startTimeMillis = 0;
        long endTimeMillis = 0;
        boolean autoCommitFlag = false;
        String URL = "";
        String phase = "";
        String parmTranslated = "";
        int totalUpdateCount = 0;
        int parentUpdateCount = 0;
        int childUpdateCount = 0;

        // Connection settings use keys with a leading dollar sign; workload settings use plain
        // keys.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        table = (String) argList.get("table");
        field = (String) argList.get("field");
        upfield1 = (String) argList.get("upfield1");
        subtable = (String) argList.get("subtable");
        subfield = (String) argList.get("subfield");
        upfield2 = (String) argList.get("upfield2");
        startText = (String) argList.get("start");
        endText = (String) argList.get("end");
        lenText = (String) argList.get("len");
        autoCommitText = (String) argList.get("autocommit");

        // Check values

        try {
            // parmTranslated names the value being parsed so the handler can report which one
            // failed; an absent value stays 0.
            parmTranslated = "start";
            if (startText != null) {
                startNum = Integer.parseInt(startText);
            }

            parmTranslated = "end";
            if (endText != null) {
                endNum = Integer.parseInt(endText);
            }

            parmTranslated = "len";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            }
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID +
                               " unable to translate " + parmTranslated +
                               " value");
            logMessage("Unable to translate " +
                       parmTranslated + " value");
            return;
        }

        // The four connection settings must be non-empty and the six table and column settings
        // non-null; the else branch names each one that failed.
        if ( (!username.equals("")) &&
             (!dbname.equals("")) &&
             (!hostname.equals("")) &&
             (!service.equals("")) &&
             (table != null) &&
             (field != null) &&
             (upfield1 != null) &&
             (subtable != null) &&
             (subfield != null) &&
             (upfield2 != null) ) {

            // String length defaults

            if (len == 0) {
                // An absent len and an explicit len of 0 both arrive here and become 20; a
                // negative len is kept and yields empty strings.
                System.out.println("String length not specified - " +
                                   "assuming 20 bytes");

                logMessage("String length not specified - " +
                           "assuming 20 bytes");

                len = defaultLen;
            }

            // Create autocommit flag

            if (autoCommitText != null) {
                // Any autocommit value, whatever its text, turns autocommit on.
                autoCommitFlag = true;
            }

            try {
                try {
                    // A service that parses as an integer is used as the port; otherwise the URL
                    // uses port -1 plus a serviceName property. The parsed number itself is
                    // discarded.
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
                
                // Loads the driver class by name; if it is absent, control goes to the
                // ClassNotFoundException handler.
                Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
                
                con = DriverManager.getConnection(URL,
                                                  username,
                                                  password);
                
                // With autocommit off, the whole loop is one transaction, committed after the
                // loop.
                con.setAutoCommit(autoCommitFlag);

                logMessage("Connected to database");
                
                phase = "preparing statements";
                
                // Parameter 1 is the new value of upfield1 and parameter 2 the key matched against
                // field. Names are joined into the SQL because JDBC binds only values. Example:
                // table cust, upfield1 name and field id give "update cust set name= ? where id=
                // ?".
                PreparedStatement pst = con.prepareStatement(
                        "update " + table + " set " + upfield1 +
                        "= ? where " + field + "= ?");

                PreparedStatement pst2 = con.prepareStatement(
                        "update " + subtable + " set " + upfield2 +
                        "= ? where " + subfield + "= ?");
                
                // The timer starts after connecting and preparing, so only the updates and the
                // commit are timed.
                startTimeMillis = System.currentTimeMillis();

                phase = "updating records";

                // Both bounds are inclusive; when end is below start the body never runs.
                for (int i=startNum; i<=endNum; i++) {
                    // Each statement gets a new random string, so there are two per key. The row
                    // count from executeUpdate is not checked, so a key with no matching row still
                    // counts as performed.
                    pst.setString(1, makeRandomString(len));
                    pst.setInt(2,i);
                    pst.executeUpdate();

                    ++parentUpdateCount;
                    ++totalUpdateCount;

                    // The count spans both tables, so the report can fire after either update.
                    // Example: for keys 1 to 60 the hundredth statement is the child update for
                    // key 50, printing "50/50 updates of 60/60".
                    if ((totalUpdateCount % 100) == 0) {
                        System.out.println("Thread " + threadID +
                                           " Performed " +
                                           parentUpdateCount + "/" +
                                           childUpdateCount + " updates of " +
                                           (endNum-startNum+1) + "/" +
                                           (endNum-startNum+1) +
                                           " from parent/child table");

                        logMessage("Performed " +
                                   parentUpdateCount + "/" +
                                   childUpdateCount + " updates of " +
                                   (endNum-startNum+1) + "/" +
                                   (endNum-startNum+1) +
                                   " from parent/child table");
                    }

                    pst2.setString(1, makeRandomString(len));
                    pst2.setInt(2,i);
                    pst2.executeUpdate();

                    ++childUpdateCount;
                    ++totalUpdateCount;

                    if ((totalUpdateCount % 100) == 0) {
                        System.out.println("Thread " + threadID +
                                           " Performed " +
                                           parentUpdateCount + "/" +
                                           childUpdateCount + " updates of " +
                                           (endNum-startNum+1) + "/" +
                                           (endNum-startNum+1) +
                                           " from parent/child table");

                        logMessage("Performed " +
                                   parentUpdateCount + "/" +
                                   childUpdateCount + " updates of " +
                                   (endNum-startNum+1) + "/" +
                                   (endNum-startNum+1) +
                                   " from parent/child table");
                    }
                }
                
                phase = "committing";
                
                // Commit runs only with autocommit off and lies inside the timed span, so the
                // elapsed time includes it.
                if (!autoCommitFlag) {
                    con.commit();
                }

                endTimeMillis = System.currentTimeMillis();

                phase = "closing connection";

                con.close();

                // The attempted figure is two updates per key: for keys 1 to 60 that is 120.
                System.out.println("Thread " + threadID +
                                   " Attempted to perform " +
                                   ((endNum-startNum+1)*2) +
                                   " updates, " +
                                   "actually performed " +
                                   totalUpdateCount);
                
                logMessage("Attempted to perform " +
                           ((endNum-startNum+1)*2) +
                           " updates, " +
                           "actually performed " +
                           totalUpdateCount);
                
                System.out.println("Thread " + threadID +
                                   " Elapsed time: " +
                                   (endTimeMillis - startTimeMillis));
                
                logMessage("Elapsed time: " +
                           (endTimeMillis - startTimeMillis));
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID +
                                   " failed while " + phase +
                                   " - message: " + ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState:   " + ex.getSQLState());
                logMessage("Message:    " + ex.getMessage());
                logMessage("Error code: " + ex.getErrorCode());

                // On any of these codes System.exit(0) ends the entire JVM with a zero status,
                // stopping every worker; other codes only close the connection.
                if ((ex.getErrorCode() == NETDAEMONERROR) ||
                    (ex.getErrorCode() == UNKNOWNERROR) ||
                    (ex.getErrorCode() == NETPACKETMISMATCH) ||
                    (ex.getErrorCode() == SERVERNOTRESPOND) ||
                    (ex.getErrorCode() == UNABLETOCONNECT) ||
                    (ex.getErrorCode() == NETWORKERROR)) {
                    System.exit(0);
                }

                // con is still null when getConnection failed; an error while closing is ignored
                // because the run is already ending.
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
            // Each missing setting is appended by name, so one message lists all of them.
            String errorString = "JUpdateASA2 - missing parameters:";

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
                
            if (upfield1 == null) {
                errorString = errorString + " upfield1";
            }
                
            if (subtable == null) {
                errorString = errorString + " subtable";
            }
                
            if (subfield == null) {
                errorString = errorString + " subfield";
            }
                
            if (upfield2 == null) {
                errorString = errorString + " upfield2";
            }
                
            System.out.println(errorString);

            logMessage(errorString);
        }
    }
}
