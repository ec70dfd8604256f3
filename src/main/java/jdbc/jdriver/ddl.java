/*
 * Loads DDL from a text file and runs it over JDBC. run first reads the "$"-prefixed connection
 * settings, the file name and the batch options from argList. It then parses the file into
 * statements ending in a semicolon, dropping comment lines and statements starting with select or
 * commit. Next it opens a connection with autocommit off and sends the statements one at a time,
 * in fixed-size batches, or as one batch, followed by a single commit. Missing or unreadable input
 * ends the whole JVM, while SQL failures are logged and processing goes on.
 */
package jdbc.jdriver;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ddl extends ThreadParent {

    /**
     * Flags this loader as needing synchronization and as not waited on by the main thread.
     */
    public ddl() {
        syncRequired = true;
        waitRequired = false;
    }

    /**
     * Copies the caller's settings into the inherited fields. logFileHandle is static, so
     * assigning it here changes the log writer for every thread.
     */
    public ddl (Hashtable argList, PrintWriter logFileHandle, boolean threadDebugFlag, boolean threadPoolFlag, 
                String threadID) {
        this.argList=argList;
        this.logFileHandle=logFileHandle;
        this.threadDebugFlag = threadDebugFlag;
        this.threadPoolFlag = threadPoolFlag;
        this.threadID = threadID;
        syncRequired = true;
        waitRequired = false;
    }

    public void run() {
        Vector queryVector = new Vector();
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String inputFile = null;
        int batchCount = 10;
        int addCount = 0;
        String batchStr = null;
        String noBatch = null;
        String phase = "";
        String argname = null;
	String argvalue = null;

        // Absent keys leave these null, and a null host, service or database name then appears as
        // "null" inside the connection URL.
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        
        inputFile = (String)argList.get("file");
        batchStr = (String)argList.get("batch");
        noBatch = (String)argList.get("nobatch");
 

        // A parsable batch value sets the group size, an unparsable one falls back to 10, and any
        // nobatch entry overrides both with -1. For example, batch=5 sends five statements per
        // executeBatch and batch=0 sends them all as one batch. A negative value other than -1
        // matches none of the three execution branches below, so no statement is sent.
        if (batchStr != null) {
            try {
                batchCount = Integer.parseInt(batchStr);
            }
            catch (Exception e) {
                logMessage("Invalid value for batch parameter");
                batchCount = 10;
            }
        }
        else {
            batchCount = 10;
        }
        if (noBatch != null) {
            batchCount = -1;
        }

        if (threadDebugFlag) {
            logMessage ("Username:   " + username);
            // The password is masked rather than written to the log.
            logMessage ("Password:   ********");
            logMessage ("DB name:    " + dbname);
            logMessage ("Host:       " + hostname);
            logMessage ("Service:    " + service);
            logMessage ("Input:      " + inputFile);
            logMessage ("Batch size: " + batchCount);
        }

        // Print start message
        System.out.println("Invoking DDL loader - automatic synchronization point...");
        logMessage("Invoking DDL loader - automatic synchronization point...");

        // Error check of required arguments
        if (inputFile == null) {
            logMessage("No DDL input file specified");
            System.out.println ("No DDL input file specified");
            // System.exit stops the whole JVM, not only this thread.
            System.exit(1);
        }

        // Read the file into a vector as query strings
        try {
            BufferedReader inReader = new BufferedReader (new FileReader(inputFile));
            String queryString = "";
            String currentString;
            // Lines accumulate into queryString until the trimmed text ends with a semicolon; a
            // semicolon elsewhere in a line does not end a statement.
            while ((currentString = inReader.readLine()) != null) {
                // Make sure it's not a null (zero-length) string
                if (currentString.length() > 0) {
                    // Skip lines starting with control characters
                    byte tb[] = currentString.getBytes();
                    // A leading tab is treated as a space by overwriting the first byte, so
                    // indented lines pass the control-character test below instead of being
                    // dropped.
                    if (tb[0] == '\t') {
                        currentString.replace('\t',' ');
                        tb[0] = ' ';
                    }
                    // Any other line starting with a control character is dropped.
                    if (tb[0] < ' ') {
                        // Skip the query processing below - nothing to add
                    }
                    // Skip comment lines
                    else if (tb[0] == '#') {
                        // Skip
                    }
                    else {
                        // We've got a valid query string - now test the end of line character
                        if (queryString.length() > 0) {
                            // Lines are trimmed and joined with one space, so "CREATE TABLE t ("
                            // followed by "  a INT);" becomes "CREATE TABLE t ( a INT);".
                            queryString += " " + currentString.trim();
                        }
                        else {
                            queryString += currentString.trim();
                        }

                        // Next statement ends in a semi-colon
                        if ( queryString.endsWith(";") ) {
                            // Create a string tokenizer
                            StringTokenizer tokens = new StringTokenizer(queryString);
                            // See if the first word is "select" or "commit" -
                            // if so, then discard this query
                            // Get the DDL statement
                            String ddlKeyword = tokens.nextToken();
                            // Only the first whitespace-separated word is checked, ignoring case.
                            // "commit;" covers a bare commit with no space before the semicolon.
                            if (ddlKeyword.equalsIgnoreCase("select") ||
                                ddlKeyword.equalsIgnoreCase("commit") ||
                                ddlKeyword.equalsIgnoreCase("commit;")) { 
                                // Not a DDL statement
                                logMessage("Discarded query: " + queryString);
                            }
                            else {
                                // The trailing semicolon is cut off before storing, so "DROP TABLE
                                // t;" is kept as "DROP TABLE t"; because the text ends with ';',
                                // lastIndexOf finds that final one.
                                queryVector.add(queryString.substring(0,queryString.lastIndexOf((int)';')));
                            }
                            // Reset the query string
                            queryString = "";
                        }
                    }
                }

            }
            // Text left without a closing semicolon is logged and not run.
            if (queryString.length() > 0) {
                logMessage("Unterminated query at end of file - query ignored");
            }
            inReader.close();
        }
        catch (FileNotFoundException fnx) {
            logMessage("File " + inputFile + " not found");
            System.out.println("File " + inputFile + " not found");
            System.exit(1);
        }
        catch (SecurityException sxc) {
            logMessage("Unable to access file " + inputFile);
            System.out.println("Unable to access file " + inputFile);
            System.exit(1);
        }
        catch (IOException iox) {
            logMessage("Unable to access file " + inputFile);
            System.out.println("Unable to access file " + inputFile);
            iox.printStackTrace();
            System.exit(1);
        }

        try {
            String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
            String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

            // Loading the driver class by name registers it with DriverManager before
            // getConnection is called.
            Class.forName(driver);
            Connection con = DriverManager.getConnection(URL, username, password);
            // With autocommit off, nothing is committed until the single commit after all
            // statements, and that commit also covers statements that follow a logged failure.
            con.setAutoCommit ( false );
            Statement stmt = con.createStatement();


            // Debug mode logs every parsed statement before any is run.
            if (threadDebugFlag) {
                // Dump the entire vector
                Enumeration queryEnum = queryVector.elements();
                while (queryEnum.hasMoreElements()) {
                    logMessage("Query: " + queryEnum.nextElement());
                }
                logMessage("\n");
            }

            // Standard DDL       
            if (batchCount == -1) {
                // One executeUpdate per statement; a failure is logged with the statement text and
                // the loop moves on to the next statement.
                Enumeration queryEnum = queryVector.elements();

                while (queryEnum.hasMoreElements()) {
                    String currentQuery = queryEnum.nextElement().toString();
                    try {
                        stmt.executeUpdate(currentQuery);
                    }
                    catch(SQLException ex){
                        logMessage("SQL Exception caught");
                        logMessage("Statement: " + currentQuery);
                        logMessage("SQLState:   "+ ex.getSQLState());
                        logMessage("Message:    "+ ex.getMessage());
                        logMessage("Error code: "+ ex.getErrorCode());
                    }
                }

            }

            // Batch processing
            if (batchCount > 0) {
                // addCount counts statements in the current batch, which runs when the count
                // reaches batchCount; after the last statement, any remainder runs and the loop
                // breaks. With 25 statements and batch 10, batches of 10, 10 and 5 are sent. With
                // exactly 20, the second batch resets addCount to 0, so the remainder step is
                // skipped and the loop ends on its own condition.
                Enumeration queryEnum = queryVector.elements();

                while (queryEnum.hasMoreElements()) {
                    try {
                        // Add a statement to the batch; execute once we have enough
                        if (queryEnum.hasMoreElements()) {
                            String currentQuery = queryEnum.nextElement().toString();
                            stmt.addBatch(currentQuery);
                            if ( (++addCount) == batchCount) {
                                // Execute the batch and reset the counter
                                stmt.executeBatch();
                                addCount = 0;
                            }
                        }
                        // Finalize any remaining statements in the batch
                        if (!(queryEnum.hasMoreElements()) && (addCount > 0)) {
                            stmt.executeBatch();
                            break;
                        }

                    }
                    catch (SQLException ex) {
                        logMessage("SQL Exception caught in batch execution");
                        // The count restarts so that, after a failed batch, the next batch is
                        // measured from zero.
                        addCount = 0;
                        logMessage("SQLState:   "+ ex.getSQLState());
                        logMessage("Message:    "+ ex.getMessage());
                        logMessage("Error code: "+ ex.getErrorCode());
                    }
                }

            }

            // Batch single execution.
            if (batchCount == 0) {

                // All statements go into one batch, so a failure is logged once, without any
                // statement text.
                try {
                    // Add the entire set to one batch and execute it.
                    Enumeration queryEnum = queryVector.elements();
                    while (queryEnum.hasMoreElements()) {
                        String currentQuery = queryEnum.nextElement().toString();
                        stmt.addBatch(currentQuery);
                    }
                    stmt.executeBatch();
                }
                catch(SQLException ex){
                    logMessage("SQL Exception caught in execution of DDL file");
                    logMessage("SQLState:   "+ ex.getSQLState());
                    logMessage("Message:    "+ ex.getMessage());
                    logMessage("Error code: "+ ex.getErrorCode());
                }
            }

            // Behavior that is the same for all three batch options
            // Print the closing message
            System.out.println("DDL processing complete");
            logMessage("DDL processing complete");
            // The commit runs in every mode, after any logged statement failures.
            con.commit();
            con.close();
        }
        catch(SQLException ex){
            // Connection, statement creation, commit and close failures land here; any other
            // exception, such as a missing driver class, is printed by the catch below.
            logMessage ( "SQL Exception caught:");
            logMessage("SQLState:   "+ ex.getSQLState());
            logMessage("Message:    "+ ex.getMessage());
            logMessage("Error code: "+ ex.getErrorCode());
        }
        catch( Exception excp ){
            excp.printStackTrace();
        }
    }
}
