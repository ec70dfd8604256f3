/*
 * Runs a fixed list of database utility commands, each while a table drop is pending and
 * uncommitted on a JDBC connection. For each command it fills placeholders from system-property
 * values, drops the drop table, starts the utility as a subprocess and waits 30 seconds. It then
 * rolls the drop back and copies the process's standard output and drained standard error into
 * that command's log file. One connection is shared across iterations and is reopened at the top
 * of the loop after a step has closed it. Outcomes map to exit codes: 1 for missing parameters, 2
 * for an SQLException, 3 for a missing driver class and 4 for any other exception.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ErrorDrainer;

public class SQLDropWithUtils {

    /**
     * Loaded with Class.forName before any connection is opened; if the class is missing, the run
     * ends with exit code 3.
     */
    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static String spyDriver = "com.merant.jdbcspy.SpyDriver";

    // For each database utility command: drops a table without committing,
    // runs the utility while the drop is pending, rolls the drop back and
    // writes the utility output to the matching log file.
    public static void main(String args[]) {

        Connection dropTableConn = null;
        Statement dropSt = null;

        // Commands run in array order, and index i pairs with outFileList[i] as its log file.
        // Upper-case TDB, TAB, IDX, AREA and BDF are placeholders replaced below. Entries
        // containing run_ are run as given, and all others get the dbutil path prefixed.
        String cmdList[] = new String[] {"run_idxact","TDB -C idxmove TAB.IDX AREA","TDB -C tablemove TAB AREA","TDB -C idxcheck table TAB -cpinternal UTF-8", "TDB -C idxcheck table TAB -cpinternal UTF-8 -NL", "TDB -C idxcompact TAB.IDX -pfactor 75", "run_idxfix", "run_idxfixnl", "TDB -C dbanalys -cpinternal UTF-8", "TDB -C ixanalys -cpinternal UTF-8", "TDB -C tabanalys -cpinternal UTF-8", "TDB -C chanalys -cpinternal UTF-8", "TDB -C dump TAB .", "TDB -C load BDF.bd build indexes", "TDB -C epolicy manage table encrypt TAB -Cipher 1", "TDB -C epolicy manage table update TAB", "TDB -C epolicy manage table cipher TAB -Cipher 0", "TDB -C epolicy manage table update TAB"};
        String outFileList[] = new String[] {"idxactivate.utlog","idxmove.utlog","tablemove.utlog","idxcheck.utlog", "idxcheck_nl.utlog", "idxcompact.utlog","idxfix.utlog","idxfix_nl.utlog","dbanalys.utlog","ixanalys.utlog","tabanalys.utlog","chanalys.utlog","dump.utlog","load.utlog","encrypt.utlog","encupdate.utlog","enccipher.utlog","encdecrypt.utlog","dbtool.utlog"};
        
        
        // These are typical values used when running openedge server
        String hostname = "localhost";
        // Every value comes from a system property. dbname, user, pass, dropTable, utilTable,
        // utilIndex and utilArea have defaults, so with user.name set only service and dbutil can
        // be missing.
        String dbname = System.getProperty("dbname", "testdb");
        String service = System.getProperty("service");
        String username = System.getProperty("user", System.getProperty("user.name"));
        String password = System.getProperty("pass", "zzz");
        String dropTable = System.getProperty("dropTable", "notpub.poline");
        String utilTable = System.getProperty("utilTable", "notpub.customer");
        String utilIndex = System.getProperty("utilIndex", "name");
        String utilArea =  System.getProperty("utilArea", "RandomArea");
        String dbutil = System.getProperty("dbutil");
        String URL = null;
        String phase = null;
        String errorString = null;
        String utilCommandLine = null;
        // This is the dump file base name used for the BDF placeholder: notpub.customer becomes
        // notpub_customer, so the load command names notpub_customer.bd.
        String binDmpFile = utilTable.replace('.', '_');
        boolean dropTableConnClosed = true;
        // This is always true here, so every URL carries spy attributes that send the driver's
        // trace to spy.log.
        boolean jdbcSpyOn = true;
        Runtime rt = Runtime.getRuntime();
        PrintWriter out = null;
        BufferedReader myMessageReader = null;
        BufferedReader myErrorReader = null;
        String responseLine = "";

        phase = "verifying parameters";
        errorString = "Missing parameters:";
        // Collects the name of each null parameter so one message lists them all, for example
        // Missing parameters: service dbutil, before exiting with status 1.
        if ((dbname == null) || (service == null) || (username == null) || 
            (password == null) || (dropTable == null) || (utilTable == null) ||
            (utilIndex == null) || (dbutil == null)) {

            if (dbname == null)
                errorString = errorString + " dbname";
            if (service == null)
                errorString = errorString + " service";
            if (username == null)
                errorString = errorString + " user";
            if (password == null)
                errorString = errorString + " pass";
            if (dropTable == null)
                errorString = errorString + " dropTable";
            if (utilTable == null)
                errorString = errorString + " utilTable";
            if (utilIndex == null)
                errorString = errorString + " utilIndex";
            if (dbutil == null)
                errorString = errorString + " dbutil";
                
            System.out.println(errorString);
            System.exit(1);
        }

        phase = "getting connection";
        System.out.println("Getting connection");
        try {
            Class.forName(driver);
            try {
                // A numeric service is taken as the port, so 5000 gives localhost:5000. Any other
                // value makes parseInt throw, and the URL then uses port -1 plus a serviceName
                // attribute.
                Integer.parseInt(service); // is this numeric?
                URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
                    ";databaseName=" + dbname;
            } catch (NumberFormatException nfe) {
                URL = "jdbc:datadirect:openedge://" + hostname + ":" +
                    (-1) + ";databaseName=" + dbname + ";serviceName=" + service;
            }

            if (jdbcSpyOn == true) {
                URL = URL + ";SpyAttributes=(log=(file)spy.log" +
                       ";logTName=yes;timestamp=yes)";
            }

            dropTableConn = DriverManager.getConnection(URL, username,
                password);
            // Tracks whether dropTableConn is open, so the loop knows when to reconnect and the
            // end of main knows whether to close it.
            dropTableConnClosed = false;

            // Autocommit is turned off before a commit, so each drop below stays pending until
            // the rollback.
            dropTableConn.setAutoCommit(false);
            dropTableConn.commit();
            dropSt = dropTableConn.createStatement();
        
	    System.out.println("Executing utility commands");
            for (int i = 0; i < cmdList.length; i++) {
                // Reopens the connection with the same URL and credentials after an earlier
                // iteration closed it, so the next drop starts in a fresh transaction.
                if (dropTableConnClosed) {
                    dropTableConn = DriverManager.getConnection(URL, username,
                        password);
                    dropTableConnClosed = false;
                    dropTableConn.setAutoCommit(false);
                    dropTableConn.commit();
                    dropSt = dropTableConn.createStatement();
                }
    
                utilCommandLine = cmdList[i];
                // Before the load command, every row of utilTable is deleted and committed on its
                // own, so the rollback that follows the drop does not undo the delete.
                if (utilCommandLine.equalsIgnoreCase("TDB -C load BDF.bd build indexes")) {
                    dropSt.executeUpdate("delete from " + utilTable);
                    dropTableConn.commit();
                }

                phase = "dropping table";

                System.out.println("Dropping table and pausing");
                // Runs inside the open transaction and is not committed, so the drop stays pending
                // while the utility runs and is undone by the rollback below.
                dropSt.executeUpdate("drop table " + dropTable);
                if (utilCommandLine.indexOf("run_") == -1)
                    System.out.println("Command: _dbutil " + utilCommandLine);
                else
                    System.out.println("Command: " + utilCommandLine);
                System.out.println("Output: " + outFileList[i]);
                // replaceAll treats each placeholder as a case-sensitive regex, so lower-case
                // words such as table or idxmove are untouched. With the defaults, TDB -C idxmove
                // TAB.IDX AREA becomes testdb -C idxmove notpub.customer.name RandomArea.
                utilCommandLine = utilCommandLine.replaceAll("TDB", dbname);
                utilCommandLine = utilCommandLine.replaceAll("TAB", utilTable);
                utilCommandLine = utilCommandLine.replaceAll("IDX", utilIndex);
                utilCommandLine = utilCommandLine.replaceAll("AREA", utilArea);
                utilCommandLine = utilCommandLine.replaceAll("BDF", binDmpFile);

                // Non-run_ commands get the dbutil value and a space in front, for example the
                // dbutil path followed by testdb -C dbanalys -cpinternal UTF-8.
                if (utilCommandLine.indexOf("run_") == -1)
                    utilCommandLine = dbutil + " " + utilCommandLine;
    
                System.out.println("%%% Actual command: " + utilCommandLine);
                // Runtime.exec splits the line on whitespace and returns without waiting, so the
                // utility runs while the drop is still pending.
                Process process = rt.exec(utilCommandLine);

                try {
                    // Gives the utility 30 seconds against the table while the drop is
                    // uncommitted; an interrupt only ends the wait early.
                    Thread.sleep(30000);
                } catch (InterruptedException ie) {}

                phase = "rolling back drop table";
                System.out.println("Rolling back table drop");
                // Undoes the drop so dropTable exists again before the next iteration drops it.
                dropTableConn.rollback();

                // The connection is closed only after run_idxact, and the flag makes the next
                // iteration reopen it.
                if (utilCommandLine.equalsIgnoreCase("run_idxact")) {
                    dropTableConn.close();
                    dropTableConnClosed = true;
                }
                try {
                    out = new PrintWriter(new BufferedWriter
                        (new FileWriter(outFileList[i])));
                    myMessageReader = new BufferedReader(new InputStreamReader
                        (process.getInputStream()));
                    // Standard error is drained on a separate thread while standard output is
                    // read; its lines are written after the output.
                    myErrorReader = new BufferedReader(new InputStreamReader
                        (process.getErrorStream()));
                    ErrorDrainer errorDrainer = new ErrorDrainer(myErrorReader);
                    errorDrainer.start();
                    // Reads standard output until the process closes it, which normally happens
                    // when the utility exits, so the loop blocks until then.
                    while ((responseLine = myMessageReader.readLine()) != null) {
                        out.println(responseLine);
                    }
                    try {
                        // Waits for the drainer so its collected lines are complete before they
                        // are appended; an interrupt only restores the thread's interrupt flag.
                        errorDrainer.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Standard error lines go after all output lines, each prefixed with Error:.
                    for (int j = 0; j < errorDrainer.lines.size(); j++) {
                        responseLine = "Error: " + errorDrainer.lines.elementAt(j);
                        out.println(responseLine);
                    }
                    // A failure the drainer thread recorded is rethrown here, which skips the
                    // flush, close and destroy below.
                    if (errorDrainer.failure != null) {
                        throw errorDrainer.failure;
                    }
                    out.flush();
                    out.close();
                    process.destroy();
                    myMessageReader = null;
                    myErrorReader = null;
                } catch (IOException e) {
                    // An I/O failure while reading the streams or writing the log is reported, and
                    // the loop moves on to the next command.
                    System.out.println("Command " + "\"" + utilCommandLine + 
                        "\"" + " failed " +
                        "due to an I/O exception when spawning subprocess");
                    System.out.println("Error: " + e.getMessage());
                }
            }
            System.out.println("Closing connection");
            // Closes the connection only when the flag says it is still open.
            if (dropTableConnClosed == false){
                dropTableConn.close();
                dropTableConnClosed = true;
            }

        } catch(SQLException ex){
            System.out.println("Program failed while " + phase);
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());

            // Closes the connection with errors ignored before exiting with status 2, so the SQL
            // failure details printed above are what the run reports.
            if (dropTableConn != null) {
                try {
                    dropTableConn.close();
                } catch (SQLException se) {
                }
            }
            System.exit(2);

        } catch (ClassNotFoundException fex){
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(3);

        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            e.printStackTrace();
            System.exit(4);
        }
    }
}
