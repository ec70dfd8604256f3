/*
 * Runs as one worker thread of a multi-threaded database test. Each thread inserts, updates and
 * deletes its own random rows in every table named idxtable plus one or two characters, and one
 * thread finally checks that the tables' audit_trail companions hold the number of rows all
 * threads expected. Construction joins a class-wide rendezvous. run then parses parameters,
 * connects, prepares four statements per table, runs the row loop with retries on lock and cursor
 * errors, waits at the rendezvous, and counts audit rows under a lock. State shared by all threads
 * lives in static fields, and early exits call syncPoint.leave() before returning.
 */
package jdbc.complexsp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class ComplexSPDriver13Thread extends ThreadParent {
    
    final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    /**
     * randomString draws from these 26 lowercase letters.
     */
    final static String CHARS = "abcdefghijklmnopqrstuvwxyz";
    final static String BASETABNAME = "pub.idxtable";
    final static int MAXINTVALUE = 1000000000;
    final static int MAXYEARS = 25;
    /**
     * 365 days in seconds; each date is a random whole number of years below MAXYEARS plus a
     * random second within a year.
     */
    final static int SECONDSPERYEAR = 31536000;
    /**
     * Number of digits trimDigits keeps after the decimal point.
     */
    final static int PRECISION = 3;
    
    /**
     * The retry loops in run treat these two error codes and SQLSTATE 24000 (invalid cursor state)
     * as transient; any other SQLException is rethrown.
     */
    public final static int TABLOCKFAIL = -210005;
    public final static int RECNOLOCK = -210015;
    public final static String INVCURSTATE = "24000";
    
    /**
     * Static, so all instances share these fields. syncVar guards auditCount, and cntSyncVar
     * guards recordsCounted and auditCountAllTables. new Integer gives two distinct objects, so
     * the two locks never coincide.
     */
    static Rendezvous syncPoint = new Rendezvous();
    final static Integer syncVar = new Integer(0);
    final static Integer cntSyncVar = new Integer(0);
    /**
     * Expected audit rows summed across all threads.
     */
    static int auditCount = 0;
    static int auditCountAllTables = 0;
    static boolean recordsCounted = false;
    
    /**
     * Each instance joins the shared rendezvous here; run calls syncPoint.leave() on its paths out
     * to balance it.
     */
    public ComplexSPDriver13Thread() {
        
        syncPoint.join();
        
    }
    
    /**
     * The generator is seeded from the clock, not from randseed, so two calls in the same
     * millisecond return the same string.
     */
    private String randomString(int len) {
        
        String returnVal = "";
        Random randGen = new Random(System.currentTimeMillis());
        int randIdx = 0;
        
        for (int i = 0; i < len; i++) {
            randIdx = randGen.nextInt(CHARS.length());
            returnVal += CHARS.substring(randIdx,randIdx+1);
        }
        
        return returnVal;
        
    }
    
    /**
     * Truncates to at most PRECISION digits after the point by cutting the decimal string, without
     * rounding. For "0.123456", 8 - 1 = 7 exceeds 4, so substring(0, 5) gives 0.123; "0.25" and
     * values with no point come back unchanged.
     */
    private BigDecimal trimDigits(BigDecimal value) {
        
        String decString = value.toString();
        
        if (decString.indexOf(".") >= 0) {
            if ((decString.length() - decString.indexOf(".")) > (PRECISION+1)) {
                return new BigDecimal(decString.substring(0, decString.indexOf(".") + (PRECISION + 1)));
            }
            else {
                return value;
            }
        }
        else {
            return value;
        }
        
    }
    
    public void run() {
        
        // General fields
        
        String numValsText = null;
        String randSeedText = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String username = null;
        String password = null;
        Random randGen = null;
        String parmTranslated = null;
        
        // Internal control fields
        
        boolean opSucceeded = false;
        long yearTime = 0;
        String URL = null;
        
        int numVals = 0;
        int randSeed = 0;
        int numTables = 0;
        int rowCount = 0;
        
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        
        // Fields representing one row of the idxTable.

        Integer newv1 = null;
        String newv2 = null;
        BigDecimal newv3 = null;
        java.sql.Date newv4 = null;
        Boolean newv5 = null;
        String newv5str = null;
        BigDecimal newv6 = null;
        java.sql.Timestamp newv7 = null;
        Integer v1 = null;
        String v2 = null;
        BigDecimal v3 = null;
        java.sql.Date v4 = null;
        Boolean v5 = null;
        String v5str = null;
        BigDecimal v6 = null;
        String v6str = null;
        java.sql.Timestamp v7 = null;
        
        PreparedStatement insPstArray[] = null;
        PreparedStatement updPstArray[] = null;
        PreparedStatement delPstArray[] = null;
        PreparedStatement selPstArray[] = null;
        
        // Retrieve the passed-in parameters
        
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        numValsText = (String) argList.get("numvals");
        randSeedText = (String) argList.get("randseed");
        
        
        // Process non-string parameters
        
        try {
            // parmTranslated names the parameter being parsed so the error message says which one
            // failed. A missing numvals leaves 0 rows to process, and a missing randseed seeds the
            // generator with 0.
            parmTranslated = "numvals";
            if (numValsText != null) {
                numVals = Integer.parseInt(numValsText);
            }
            parmTranslated = "randseed";
            if (randSeedText != null) {
                randSeed = Integer.parseInt(randSeedText);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            // A parse failure ends the thread before connecting, leaving the rendezvous joined in
            // the constructor.
            syncPoint.leave();
            return;
        }
        
        // Initialize local variables
        
        randGen = new Random(randSeed);
        
        // randGen is seeded from randseed, so threads given the same seed draw the same v1 to v7
        // sequence. v8 holds threadID, which keeps their rows apart in the WHERE clauses.
        try {
            
            // A numeric service is a port number, anything else a service name
            
            try {
                Integer.parseInt(service);
                URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
            }
            catch (NumberFormatException nfe) {
                // A non-numeric service is passed as serviceName, with port -1 on $host.
                URL = "jdbc:datadirect:openedge://" + hostname + ":-1" + ";databaseName=" + dbname + 
                ";serviceName=" + service;
            }
            
            // Load the driver
            
            Class.forName(driver);
            
            // Connect to the database
            
            con = DriverManager.getConnection(URL, username, password);
            // With auto-commit on, each statement commits on its own, and a failed one has nothing
            // to roll back; the rollbacks below run only with auto-commit off.
            con.setAutoCommit(true);
            
            // Create a statement for use in finding out how many tables we have
            
            st = con.createStatement();
            
            // Find out how many tables we have
            
            rs = st.executeQuery("select count(*) from sysprogress.systables where tbl like 'idxtable_' or tbl like 'idxtable__'");
            // In LIKE an underscore matches exactly one character, so the patterns match names
            // such as idxtable1 or idxtable12. The count sizes the four statement arrays.
            rs.next();
            numTables = rs.getInt(1);
            rs.close();
            
            // Set up our prepared statement arrays
            
            selPstArray = new PreparedStatement[numTables];
            insPstArray = new PreparedStatement[numTables];
            updPstArray = new PreparedStatement[numTables];
            delPstArray = new PreparedStatement[numTables];
            
            // Retrieve our tables, add prep statements to the arrays
            
            rs = st.executeQuery("select tbl from sysprogress.systables where tbl like 'idxtable_' or tbl like 'idxtable__'");
            // Index i of every array refers to the same table, the i-th name from this query; its
            // select counts rows in that table's _audit_trail companion.
            for (int i = 0; i < numTables; i++) {
                rs.next();
                selPstArray[i] = con.prepareStatement("select count(*) from pub." + rs.getString(1) + "_audit_trail");
                insPstArray[i] = con.prepareStatement("insert into pub." + rs.getString(1) + "(v1, v2, v3, v4, v5, v6, v7, v8) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?)");
                // The update matches the whole old row, v1 to v7 plus v8 as the owning thread, and
                // rewrites only v1 to v7. v8 is unchanged, so the delete can still match on
                // threadID.
                updPstArray[i] = con.prepareStatement("update pub." + rs.getString(1) + " set v1=?, v2=?, v3=?, v4=?, v5=?, v6=?, v7=?" +
                " where v1=? and v2=? and v3=? and v4=? and v5=?" +
                " and v6=? and v7=? and v8=?");
                delPstArray[i] = con.prepareStatement("delete from pub." + rs.getString(1) + 
                " where v1=? and v2=? and v3=? and v4=? and v5=?" +
                " and v6=? and v7=? and v8=?");
            }
            
            rs.close();
            
            
            for (int i = 0; i < numVals; i++) {
                
                // Calculate the values to insert into the idxTable
                
                v1 = new Integer(randGen.nextInt());
                v2 = randomString(20);
                v3 = trimDigits(new BigDecimal(randGen.nextDouble()));
                // nextInt(25) * 31536000 is at most 756,864,000 and fits in an int before the
                // multiply by 1000L widens it to long. Adding up to 31,535,999,000 ms gives a time
                // within 25 years of 365 days after the epoch.
                yearTime = randGen.nextInt(MAXYEARS) * SECONDSPERYEAR * 1000L +
                randGen.nextInt(SECONDSPERYEAR) * 1000L;
                v4 = new java.sql.Date(yearTime);
                v5 = new Boolean(randGen.nextBoolean());
                v6 = trimDigits(new BigDecimal(randGen.nextDouble()));
                yearTime = randGen.nextInt(MAXYEARS) * SECONDSPERYEAR * 1000L +
                randGen.nextInt(SECONDSPERYEAR) * 1000L;
                v7 = new java.sql.Timestamp(yearTime);
                
                // Insert, update and delete the record in each table
                
                for (int j = 0; j < numTables; j++) {
                    
                    // On a transient error the loop rolls back when auto-commit is off and repeats
                    // the insert with the same values. opSucceeded is set as soon as executeUpdate
                    // returns, so a wrong row count is not retried.
                    opSucceeded = false;
                    while (opSucceeded == false) {
                        try {
                            insPstArray[j].clearParameters();
                            insPstArray[j].setInt(1, v1);
                            insPstArray[j].setString(2, v2);
                            insPstArray[j].setBigDecimal(3, v3);
                            insPstArray[j].setDate(4, v4);
                            insPstArray[j].setBoolean(5, v5);
                            insPstArray[j].setBigDecimal(6, v6);
                            insPstArray[j].setTimestamp(7, v7);
                            insPstArray[j].setString(8, threadID);
                            rowCount = insPstArray[j].executeUpdate();
                            opSucceeded = true;
                            // A count other than 1 ends the thread before the rendezvous; it leaves
                            // the rendezvous so the other threads do not wait for it.
                            if (rowCount != 1) {
                                logMessage("Incorrect row count returned on insert into table pub.idxtable" + (j+1) + ": " + rowCount);
                                if (!con.getAutoCommit()) con.rollback();
                                syncPoint.leave();
                                return;
                            }
                        }
                        catch (SQLException ex) {
                            if ((ex.getErrorCode() == TABLOCKFAIL) || (ex.getErrorCode() == RECNOLOCK) ||
                            (ex.getSQLState().equals(INVCURSTATE))) {
                                logMessage("Insert failed");
                                if (!con.getAutoCommit()) con.rollback();
                            }
                            else {
                                if (!con.getAutoCommit()) con.rollback();
                                throw ex;
                            }
                        }
                    } // end while
                    
                    // Replacement values come from the same seeded generator, drawn after the
                    // row's insert values.
                    newv1 = new Integer(randGen.nextInt());
                    newv2 = randomString(20);
                    newv3 = trimDigits(new BigDecimal(randGen.nextDouble()));
                    yearTime = randGen.nextInt(MAXYEARS) * SECONDSPERYEAR * 1000L +
                    randGen.nextInt(SECONDSPERYEAR) * 1000L;
                    newv4 = new java.sql.Date(yearTime);
                    newv5 = new Boolean(randGen.nextBoolean());
                    newv6 = trimDigits(new BigDecimal(randGen.nextDouble()));
                    yearTime = randGen.nextInt(MAXYEARS) * SECONDSPERYEAR * 1000L +
                    randGen.nextInt(SECONDSPERYEAR) * 1000L;
                    newv7 = new java.sql.Timestamp(yearTime);
                    
                    opSucceeded = false;
                    while (opSucceeded == false) {
                        try {
                            updPstArray[j].clearParameters();
                            updPstArray[j].setInt(1, newv1);
                            updPstArray[j].setString(2, newv2);
                            updPstArray[j].setBigDecimal(3, newv3);
                            updPstArray[j].setDate(4, newv4);
                            updPstArray[j].setBoolean(5, newv5);
                            updPstArray[j].setBigDecimal(6, newv6);
                            updPstArray[j].setTimestamp(7, newv7);
                            // Parameters 8 to 15 are the inserted row's values, so only the row
                            // just inserted is updated.
                            updPstArray[j].setInt(8, v1);
                            updPstArray[j].setString(9, v2);
                            updPstArray[j].setBigDecimal(10, v3);
                            updPstArray[j].setDate(11, v4);
                            updPstArray[j].setBoolean(12, v5);
                            updPstArray[j].setBigDecimal(13, v6);
                            updPstArray[j].setTimestamp(14, v7);
                            updPstArray[j].setString(15, threadID);
                            rowCount = updPstArray[j].executeUpdate();
                            opSucceeded = true;
                            if (rowCount != 1) {
                                logMessage("Incorrect row count returned on update on table pub.idxtable" + (j+1) + ": " +
                                rowCount);
                                if (!con.getAutoCommit()) con.rollback();
                                syncPoint.leave();
                                return;
                            }
                        }
                        catch (SQLException ex) {
                            if ((ex.getErrorCode() == TABLOCKFAIL) || (ex.getErrorCode() == RECNOLOCK) ||
                            (ex.getSQLState().equals(INVCURSTATE))) {
                                logMessage("Update failed");
                                if (!con.getAutoCommit()) con.rollback();
                            }
                            else {
                                if (!con.getAutoCommit()) con.rollback();
                                throw ex;
                            }
                        }
                    }
                    
                    // Delete our record
                    
                    opSucceeded = false;
                    // The delete must follow a successful update, because it matches on newv1 to
                    // newv7 and threadID.
                    while (opSucceeded == false) {
                        try {
                            delPstArray[j].clearParameters();
                            delPstArray[j].setInt(1, newv1);
                            delPstArray[j].setString(2, newv2);
                            delPstArray[j].setBigDecimal(3, newv3);
                            delPstArray[j].setDate(4, newv4);
                            delPstArray[j].setBoolean(5, newv5);
                            delPstArray[j].setBigDecimal(6, newv6);
                            delPstArray[j].setTimestamp(7, newv7);
                            delPstArray[j].setString(8, threadID);
                            rowCount = delPstArray[j].executeUpdate();
                            opSucceeded = true;
                            if (rowCount != 1) {
                                logMessage("Incorrect row count returned on delete from table pub.idxtable" + (j+1) + ": " +
                                rowCount);
                                if (!con.getAutoCommit()) con.rollback();
                                syncPoint.leave();
                                return;
                            }
                        }
                        catch (SQLException ex) {
                            if ((ex.getErrorCode() == TABLOCKFAIL) || (ex.getErrorCode() == RECNOLOCK) ||
                            (ex.getSQLState().equals(INVCURSTATE))) {
                                logMessage("Delete failed");
                                if (!con.getAutoCommit()) con.rollback();
                            }
                            else {
                                if (!con.getAutoCommit()) con.rollback();
                                throw ex;
                            }
                        }
                    }
                    
                    // Count the audit trail entries expected for this table
                    
                    synchronized (syncVar) {
                        // The increment is done under syncVar because the counter is shared. 4 is
                        // added per table per row; for example, 10 rows over 3 tables in 2 threads
                        // give 240 expected audit rows.
                        auditCount += 4;
                    }
                } // for (int j = 0; j < numTables; j++)
                
                // Logs progress every tenth row: i = 9 logs "Processed 10 records".
                if ((i + 1) % 10 == 0) {
                    logMessage("Processed " + (i+1) + " records of " + numVals);
                }
                
            } // for (int i = 0; i < numVals; i++) {
            
            
            // Wait for all of the threads
            
            syncPoint.rendezvous();
            
            // This runs after the rendezvous call because the comparison uses auditCount summed
            // over all threads. recordsCounted is read and set under cntSyncVar, so only the first
            // thread to enter counts and compares; later threads just log that they arrived.
            synchronized (cntSyncVar) {
                logMessage("Reached record count logic");
                if (!recordsCounted) {
                    logMessage("Counting records");
                    for (int k = 0; k < numTables; k++) {
                        rs = selPstArray[k].executeQuery();
                        rs.next();
                        logMessage("Table " + k + " records " + rs.getInt(1));
                        // Each table's audit row count is added to the total compared with
                        // auditCount.
                        auditCountAllTables += rs.getInt(1);
                        rs.close();
                    }
                    recordsCounted = true;
                    logMessage("Total records: " + auditCountAllTables);
                    // A mismatch is only logged; the thread still closes its statements and
                    // returns normally.
                    if (auditCountAllTables == auditCount) {
                        logMessage("Audit table counts are correct");
                    }
                    else {
                        logMessage("Audit table counts are incorrect");
                    }
                }
            }
            
            // Done with everything, leave the syncpoint
            
            syncPoint.leave();
            
            // Close everything
            
            for (int j = 0; j < numTables; j++) {
                selPstArray[j].close();
                insPstArray[j].close();
                updPstArray[j].close();
                delPstArray[j].close();
            }
            
            // Statements are closed after leaving the rendezvous. Commit is attempted only with
            // auto-commit off, since JDBC commit throws otherwise.
            if (!con.getAutoCommit()) {
                con.commit();
            }
            con.close();
            
            return;
            
        }
        catch (SQLException ex) {
            
            // A non-transient SQLException from setup or the retry loops ends the thread here
            // after logging its state, message and code, and the thread leaves the rendezvous.
            logMessage("SQLException received");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            syncPoint.leave();
            return;
            
        }
        
        catch (ClassNotFoundException fex) {
            
            logMessage("Unable to instantiate JDBC driver");
            syncPoint.leave();
            return;
            
        }
        
        catch (Exception e) {
            
            // Any other exception is logged without detail and also leaves the rendezvous.
            logMessage("Unexpected exception received");
            syncPoint.leave();
            return;
            
        }
        
    }
    
}
