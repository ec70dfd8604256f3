/*
 * Runs one client thread of a test in which a view is dropped while other threads are part way
 * through selecting from it or inserting into it. Each instance joins the shared static syncPoint
 * when it is constructed. run() reads its settings from argList, connects with autocommit off, and
 * takes one of three paths chosen by task: select, insert, or any other value, which drops the
 * view named by table. The select and insert paths each call syncPoint.rendezvous() twice at the
 * midpoint of their key range, and the drop path calls it once before the drop and once after its
 * commit or rollback. Between the drop and its commit or rollback, check_VST prints the table name
 * and the non-shared locks.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * The select, insert and drop roles are separate instances of this class, and they share only the
 * static syncPoint.
 */
public class DropViewOnline extends ThreadParent
{

    /**
     * Joining at construction registers the thread with syncPoint before run() starts, so the
     * rendezvous calls in run() count this thread; run() calls leave() on its early returns, on a
     * missing parameter and after its closes succeed.
     */
    public DropViewOnline()
    {
        DropViewOnline.syncPoint.join();
    }

    // prints the table name and the non-shared locks for each file number read from <task>.vst
    private synchronized void check_VST(Statement st, String fileNumber , String task,   BufferedReader in)
    {
        // Both fileNumber and in are reassigned inside this method, so the values the caller
        // passes for them are replaced: each line of <task>.vst becomes fileNumber in turn.
        try{

            ResultSet           rs1         = null;
            ResultSet           rs2         = null;
            String              selectText1 = "";
            String              selectText2 = "";
            String              SQLVST      = task + ".vst";
            PrintWriter         fHandle     = null;
            
            //File out stream to the file
            try
            {
                // debugout is opened without append, so each call starts it empty; a failure here
                // ends the whole JVM with status 1, not just this thread.
                FileOutputStream f = new FileOutputStream("debugout");
                fHandle = new PrintWriter(f);
            }
            catch (FileNotFoundException fi)
            {
                System.err.println("Unexpected out file create error: " + fi.getMessage());
                System.exit(1);
            }
            catch (IOException e)
            {
                System.err.println("Unexpected I/O exception: " + e.getMessage());
                System.exit(1);
            }
            
            in = new BufferedReader( new FileReader( SQLVST ) );
             
            // There is one pass per line of the .vst file, and each line is pasted as-is into both
            // queries, so a line must be a bare file number such as 42; an empty file leaves
            // debugout empty.
            while (( fileNumber = in.readLine()) != null)
            {
                // Looks up the table name for the file number in the _file system table; the name
                // goes to both stdout and debugout.
                selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + fileNumber;
                rs1         = st.executeQuery( selectText1 ); 

                while ( rs1.next() )
                {
                    System.out.println(rs1.getString(1));
                    fHandle.println(rs1.getString(1));
                    fHandle.flush();
                }
                rs1.close();


                // Lists locks on the same table whose flags are not 'S'; stdout gets only type and
                // flags, while debugout also gets the lock user as the first column.
                selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + fileNumber;
                rs2         = st.executeQuery( selectText2 );

                while(rs2.next())
                {
                    System.out.println(rs2.getString(2) + "\t" + rs2.getString(3));
                    fHandle.println(rs2.getString(1) + "\t" + rs2.getString(2) + "\t" + rs2.getString(3));
                    fHandle.flush();
                }
                rs2.close();
            }
            // fHandle and in are closed only when every line was handled without error; an
            // exception jumps past both closes to the handlers below.
            fHandle.close();
            in.close();

        } 
        catch(SQLException ex)
        {
            // SQL errors are logged but not rethrown, so the caller goes on to commit or roll back
            // the drop either way.
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch(Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }



    @Override
    public void run()
    {
        String  username    = null;
        String  password    = null;
        String  hostname    = null;
        String  service     = null;
        String  dbname      = null;
        String  driverClass = null;
        String  url         = null;
        String  til         = null;
        String  commitText  = null;
        String  beginText   = null;
        String  endText     = null;
        String  task        = "";
        String  table       = "";
        String  sfield      = "";
        int     begin       = 0;
        int     end         = 0;
        int     count       = 1;
        int     mid         = 1;
        Connection con               = null;
        ResultSet  srs               = null;
        Statement st                 = null;
        PreparedStatement pst        = null;
        int     isolationLevel       = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag           = false;

        String  stmtText             = "";
        String phase                 = "";
        String parmTranslated        = "";
        
        BufferedReader in          = null;
        String fileNumber           = "";
        String SQLFILE              = "";

        // Connection settings come from $-prefixed keys and the rest from plain keys; task and
        // table default to empty so the parameter check can reject them, while other absent keys
        // stay null.
        username    = (String) argList.get("$username");
        password    = (String) argList.get("$password");
        dbname      = (String) argList.get("$dbname");
        hostname    = (String) argList.get("$host");
        service     = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url         = (String) argList.get("url");
        til         = (String) argList.get("TIL");
        commitText  = (String) argList.get("commit");
        beginText   = (String) argList.get("begin");
        endText     = (String) argList.get("end");
        task        = (String) argList.getOrDefault("task", "");
        table       = (String) argList.getOrDefault("table", "");
        sfield      = (String) argList.get("sfield");



        //convert required numeric values into integers

        try
        {
            // parmTranslated names the value being parsed, so the message says which one failed,
            // e.g. begin="1x" logs 'Unable to translate begin value'; an absent begin or end stays
            // 0.
            parmTranslated = "begin";
            if(beginText != null)
            {
                begin   = Integer.parseInt(beginText);
            }
            
            parmTranslated = "end";
            if(endText != null)
            {            
                end     = Integer.parseInt(endText);
            }
        }
        catch(NumberFormatException e)
        {
                System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
                logMessage("Unable to translate " +  parmTranslated + " value");
                // Every early return calls leave() so that syncPoint stops counting this thread.
                DropViewOnline.syncPoint.leave();
                return;
        }

        // Presence alone sets commitFlag: any value, even "false", makes the drop commit, and only
        // an absent key makes it roll back.
        if (commitText != null)
        {
            commitFlag = true;
        }

        // The codes are RU, RC, RR and S, matched without regard to case.
        if (til == null) til = "";
        if(til.equalsIgnoreCase("RU"))
        {
            isolationLevel  = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if(til.equalsIgnoreCase("RC"))
        {
            isolationLevel  = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if(til.equalsIgnoreCase("RR"))
        {
            isolationLevel  = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if(til.equalsIgnoreCase("S"))
        {
            isolationLevel  = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if(!til.equals(""))
        {
            // An unrecognised code ends the thread before any connection is made.
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);

            DropViewOnline.syncPoint.leave();
            return;
        }
        else
        {
            // An empty or absent TIL keeps the READ UNCOMMITTED default set at declaration.
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }


        /* Check the command line parameters */

        if(!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") && !task.equals("") && !table.equals("") && driverClass != null && url != null)
        { 

            logMessage("Database: "     + dbname);
            logMessage("Host:     "     + hostname);
            logMessage("Service:  "     + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: "          + url);
            logMessage("username: "     + username);
            // The password is never written to the log, only a mask.
            logMessage("password: ********");
            logMessage("Commit: "       + commitFlag);
            logMessage("begin: "        + beginText);
            logMessage("end: "          + endText);
            logMessage("task: "         + task);
            logMessage("table: "        + table);

            try
            {   
                // Loading the class lets DriverManager find the driver; a class that cannot be
                // loaded lands in the ClassNotFoundException handler.
                Class.forName(driverClass);
                phase = "creating connection!!!";
                con = DriverManager.getConnection(url, username, password);


                //Set Transaction Isolation level
                con.setTransactionIsolation(isolationLevel);

                //Set AutoCommit mode to FALSE commit and rollback are done explicitly
                con.setAutoCommit(false);

                // Reads the level back from the connection instead of assuming the requested one
                // was applied, and logs what the connection reports.
                int currentTIL  = con.getTransactionIsolation();

                switch (currentTIL)
                {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                default:
                    logMessage("Transaction isolation set to nothing");
                    break;
                }

                
                // task picks the role: select and insert are compared without case, and any other
                // value takes the drop path.
                if(task.equalsIgnoreCase("select"))
                {

                    PrintWriter           fHandle       = null;
                    //File out stream to the file
                    try
                    {
                        // Each select thread writes its rows to its own thread<id>.out file, named
                        // from threadID with surrounding spaces trimmed.
                        FileOutputStream f = new FileOutputStream("thread" + threadID.trim() + ".out");
                        fHandle = new PrintWriter(f);
                    }
                    catch (FileNotFoundException fi)
                    {
                        System.err.println("Unexpected out file create error: " + fi.getMessage());
                        System.exit(1);
                    }
                    catch (IOException e)
                    {
                        System.err.println("Unexpected I/O exception: " + e.getMessage());
                        System.exit(1);
                    }

                    // The single parameter is bound to each key from begin to end in turn and
                    // compared with the sfield column.
                    stmtText    = "SELECT * FROM "+ table + " WHERE " + sfield +"=?";
                    logMessage(stmtText);
                    phase       = "Prepare Statement for Select";
                    pst         = con.prepareStatement(stmtText); //Prepare a simple SQL statement

                    // mid is the 1-based iteration at which the pause happens: begin=1, end=10
                    // gives (10-1)/2+1 = 5, so the pause follows the fifth key; begin equal to end
                    // gives mid=1, pausing after the only key.
                    mid         = (end - begin)/2 + 1;


                    // The range is inclusive; if end is below begin, the loop reads no rows and
                    // makes no rendezvous calls.
                    for ( int i = begin; i <= end; i++ )
                    {
                        phase = "Set value for prepare parameter";
                        pst.setInt(1, i);

                        //execute the select
                        phase = "Execute the select";
                        // Each key reuses the same prepared statement; every returned row is
                        // written as tab-separated column values, one line per row, and flushed at
                        // once.
                        srs = pst.executeQuery();
                        ResultSetMetaData rsmd    = srs.getMetaData();
                        int               TotCol  = rsmd.getColumnCount();

                        //fetch cursor
                        phase = "Fetch the cursor";
                        while(srs.next())
                        {
                            for(int j = 1; j <= TotCol; j++)
                            {
                                fHandle.print(srs.getString(j) + "\t");
                            }
                            fHandle.println();
                            fHandle.flush();
                        }

                        srs.close();

                        // count, not i, is compared with mid, because count numbers iterations
                        // from 1 while i starts at begin.
                        if ( count == mid )
                        {
                            logMessage("Mid value: " + Integer.toString(mid));
                            
                            logMessage("Let drop view online occur");
                            
                            // This is the first of two calls; the drop thread makes its first call
                            // before its DROP VIEW and its second after its commit or rollback.
                            DropViewOnline.syncPoint.rendezvous();

                            logMessage("Wait here until drop view done");
                            
                            DropViewOnline.syncPoint.rendezvous();

                            logMessage("Continue to select");

                            phase       = "close prepare statement after schema change";
                            // The statement prepared before the schema change is closed and
                            // prepared again from the same text, so the remaining keys use a
                            // statement prepared after the drop step; a failure here is reported
                            // with this phase.
                            pst.close();
                            phase       = "re-prepare Statement for Select";
                            pst         = con.prepareStatement(stmtText);
                        }

                        count++;
                    }
                }  
                else if(task.equalsIgnoreCase("insert"))
                {

                    // Each key fills five columns: three integers set to the key and two strings
                    // set to "Test" plus the key, e.g. key 7 gives 7, 7, 7, 'Test7', 'Test7'.
                    stmtText    = "INSERT into "+ table + " values (?,?,?,?,?)";
                    logMessage(stmtText);

                    phase       = "Prepare Statement for Insert";
                    pst         = con.prepareStatement(stmtText); //Prepare a simple SQL statement
                    mid         = (end - begin)/2 + 1;

                    for ( int i = begin; i <= end; i++ ) 
                    {
                        pst.setInt( 1, i);
                        pst.setInt( 2, i);
                        pst.setInt( 3, i);
                        pst.setString(4, "Test" + Integer.toString(i));
                        pst.setString(5, "Test" + Integer.toString(i));

                        phase = "Execute the insertion";
                        pst.executeUpdate();

                        // The midpoint rule is the same as on the select path; after the second
                        // call the rows inserted so far are committed, and rows inserted after mid
                        // get no commit from this code.
                        if ( count == mid )
                        {
                            logMessage("Mid value: " + Integer.toString(mid));
                            
                            logMessage("Let drop view online occur");
                            
                            DropViewOnline.syncPoint.rendezvous();

                            logMessage("Wait here until revoke commit");
                            
                            DropViewOnline.syncPoint.rendezvous();

                            logMessage("Continue to insert");

                            con.commit();
                        }

                        count++;
                    }
                } 
                else
                {
                    // table names the view that this path drops.
                    stmtText    = "DROP VIEW "+ table;
                    logMessage("Wait till other clients have some operation");
                    System.out.println("Wait till other clients have some operation");
                    // This call pairs with the first midpoint call of the select and insert
                    // threads.
                    DropViewOnline.syncPoint.rendezvous();

                    logMessage("Other clients are in the middle of select");
                    System.out.println("Other clients are in the middle of select");

                    logMessage("Drop the view");
                    logMessage(stmtText);
                    System.out.println(stmtText);

                    phase = "Prepare statement for drop view";
                    pst = con.prepareStatement(stmtText);

                    phase = "Execute the drop view";
                    // The drop runs with executeUpdate on a prepared statement, and the
                    // transaction stays open because autocommit is off.
                    pst.executeUpdate();
                    
                    // check_VST runs while the drop is still uncommitted, so the locks it prints
                    // are those held during the open schema change.
                    st      = con.createStatement();
                    check_VST(st, fileNumber, task, in);

                    // commitFlag decides whether the drop is kept or undone.
                    if(commitFlag)
                    {
                        logMessage("Drop view commit");
                        System.out.println("Drop view commit");
                        phase = "Commit the work";
                        con.commit();
                    }
                    else
                    {
                        logMessage("Drop view rollback");
                        System.out.println("Drop view rollback");
                        phase = "Rollback the work";
                        con.rollback();
                    }

                    // This second call matches the other threads' second midpoint call; it comes
                    // after the commit or rollback, so the drop's outcome is final by then.
                    DropViewOnline.syncPoint.rendezvous();

                    logMessage("Continue to exit");
                    st.close();
                }
            }
            catch(SQLException ex)
            {
                // phase holds the last step that started, so the message names where the failure
                // came from.
                System.out.println("Failed while " + phase + " - message " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
                // count is one past the last completed iteration, so --count logs completed keys:
                // a failure during the third key logs 2, and the drop path never changes count, so
                // it logs 0.
                logMessage("Total select " + Integer.toString(--count));
            }
            catch(ClassNotFoundException fex)
            {
                // After this, the close block below still runs, with pst and con null.
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
            catch(Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();

                logMessage("Total select " + Integer.toString(--count));
            }

            //closing Prepared Statements and Connection

            try
            {
                phase       = "Close the prepare statement";
                // If an error came before prepareStatement, pst is null. It is then not closed,
                // and neither is a connection that was never made.
                if (pst != null) pst.close();
                phase       = "Close the connection";
                if (con != null) con.close();
                // leave() runs only when both closes succeed.
                DropViewOnline.syncPoint.leave();
            }
            catch(SQLException ex)
            {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());   
            }
            catch(Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();          
            }
        }else
        {
            // Every empty or absent required setting is named in one message, e.g. missing task
            // and url give 'DropViewOnline - missing parameters: task url'.
            String errorString = "DropViewOnline - missing parameters:";

            if(username.equals(""))
            {
                errorString += " username";
            }
            
            if(dbname.equals(""))
            {
                 errorString += " dbname";
            }
             if(hostname.equals(""))
            {
                 errorString += " hostname";
            }
             if(service.equals(""))
            {
                 errorString += " service";
            }
             if(task.equals(""))
            {
                 errorString += " task";
            }
             if(table.equals(""))
            {
                 errorString += " table";
            }
             if(driverClass == null)
            {
                errorString += " driver";
            }
             if(url == null)
            {
                 errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            // leave() is called here too, since this thread makes no connection and no rendezvous
            // call.
            DropViewOnline.syncPoint.leave();
        }

        return;
    }//End of Run()

    // synchronization point defined between online threads to insure the view is
    // dropped at a certain point of other threads operations

    static Rendezvous syncPoint = new Rendezvous();
}
