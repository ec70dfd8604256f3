/*
 * Runs one stress worker thread that inserts, updates or deletes a range of rows, keyed by an
 * integer id, in a named table over JDBC, using settings taken from the inherited argument map.
 * run parses and checks those settings, opens a connection with autocommit off and the requested
 * isolation level, prepares one statement for the task, and hands connection and statement to
 * doInsert, doUpdate or doDelete. Those three share one loop: bind values for each id from start
 * to end, execute, end the transaction at every endtran-th id, retry on two error codes, and stop
 * on any other failure or once a file named endflagfile exists in the working directory.
 * Afterwards run commits any open work if committing was requested, then closes statement and
 * connection. signalidxcheck separately writes a one-line marker file named flagidx.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * run relies on argList, threadID and logMessage from ThreadParent; the connection is a local of
 * run, so each instance works on its own connection.
 */
public class JstressForIdxcheck extends ThreadParent
{
    static boolean idxflag = false;
    static Integer idxSync = new Integer(0);
    /**
     * f and fHandle are static, so every instance shares them, and each call of signalidxcheck
     * replaces both.
     */
    static FileOutputStream f = null;
    static PrintWriter fHandle = null;

    /**
     * Creates or truncates flagidx in the current working directory and leaves it holding one
     * line; if the file cannot be opened, the whole JVM exits with status 1, not just this thread.
     */
    private void signalidxcheck(){
      try{
         f = new FileOutputStream("flagidx");
         fHandle = new PrintWriter (f);
     }catch (FileNotFoundException fi){
         System.err.println("Unexpected out file create error: " + fi.getMessage());
         System.exit(1);
     }catch (IOException e){
         System.err.println("Unexpected I/O exception: " + e.getMessage());
         System.exit(1);
     }
     fHandle.println("Ready for idxcheck online");
     fHandle.flush();
     fHandle.close();
    }
    /**
     * Inserts one row per id from start to end inclusive, binding the id to both the first and
     * third placeholders (Field1 and Field12 in run's statement) and a generated string to the
     * second (Field3).
     */
    public void doInsert(Connection con, PreparedStatement pst,
                       int start, int end, boolean commitFlag,int endtran,
                       RandomGenerator randGen,int biglen)
    {
        // Checked before every attempt, retries included, so creating endflagfile stops the loop
        // before the next execute; only the file's existence matters, its content is never read.
        File fexist =new File("endflagfile");
        String subphase = "";
        int serrorcode = 0;
        int retry = 0;
        boolean stopflag = false;
        // recid advances only after a successful execute or after giving up on a record; on any
        // other failure it stays put and stopflag ends the loop.
        int recid = start;
        while ((recid <= end) && (!stopflag) && (!fexist.exists()))
        {


                try
                {
                    // subphase names the current step for the error logs; if the execute itself
                    // fails it still reads Execute Update, and if commit or rollback fails it
                    // names that call.
                    subphase = "Set type";
                    pst.setInt(1, recid);
                    // A retry draws a new string here, so the value stored for a record can differ
                    // from the one its failed attempt used.
                    pst.setString(2, randGen.getFixedString(1, true, 0));


                    pst.setInt(3, recid);



                    subphase = "Execute Update";
                    pst.executeUpdate();
                    // Commit or rollback happens only on records whose id is a multiple of
                    // endtran, so work on records after the last multiple up to end stays open
                    // until run commits it after the loop when commit is requested. For start=1,
                    // end=250, endtran=100 the loop ends the transaction at 100 and 200 only.
                    if (recid % endtran == 0)
                     {
                    if (commitFlag)
                    {
                        subphase = "Commit the work";
                        con.commit();
                    }
                    else
                    {
                        subphase = "Rollback the work";
                        con.rollback();
                    }
                   }
                    // Clearing the count on success means the limit applies to consecutive
                    // failures on a record, not to the whole range.
                    retry=0;
                    // Progress is logged every 100 ids whatever endtran is; for start=1, end=250
                    // that logs at 100 and 200 only.
                    if (recid % 100 ==0 ) {logMessage("done insert at recid: "+Integer.toString(recid));}
                    recid++;
              }
              catch (SQLException ex)
              {serrorcode=ex.getErrorCode();
               // lock errors: retry the same record, skip it after 6 failures
               if ((serrorcode==-210015) || (serrorcode==-210005)) {
                  // recid is left unchanged, so the next pass of the while loop binds and executes
                  // the same id again, after a fresh endflagfile check.
                  retry ++;
                  logMessage("can't get lock, try: "+Integer.toString(retry) +" at recid "+Integer.toString(recid));
                  // On the sixth consecutive failure the record is skipped: recid moves on without
                  // its row ever having executed.
                  if (retry>= 6){
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode );
                recid++;
                logMessage("give up after try 5 times to get the locks, "
                          +"should investigate if you set the sql time out big, this mean the client wait so long to get the lock, why the lock never release???");
                  }
                  }else{
                // Any other SQL error, including one from commit or rollback, ends the loop at
                // this record; rows already executed since the last boundary stay open on the
                // connection for run to handle.
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode);
                stopflag = true;
               }
              }
             catch (Exception e)
              {
                // Non-SQL exceptions also stop the loop, for example an ArithmeticException from
                // recid % endtran if endtran were 0; run prevents that by defaulting endtran to
                // 100.
                logMessage("Unexpected exception when"+ subphase);
                stopflag = true;
              }
        }
    }

  /**
   * Rewrites the row whose field1 equals each id from start to end: placeholders 1 to 12 get
   * generated values in the SET order of run's update statement, and placeholder 13 gets the id
   * for the WHERE clause. biglen, the len value from run, is passed as the first argument of
   * getFixedString for placeholders 4, 9 and 10. Transactions end on the same endtran boundary as
   * in doInsert.
   */
  public void doUpdate(Connection con, PreparedStatement pst,
                      int start, int end, boolean commitFlag,int endtran,
                      RandomGenerator randGen,int biglen)
    {
        File fexist =new File("endflagfile");
        String subphase = "";
        int retry = 0;
        int serrorcode = 0;
        boolean stopflag = false;

        int recid = start;

        while ((recid <= end) && (!stopflag) && (!fexist.exists()))
        {

                try
                {
                    subphase = "Set type";
                    // Every attempt, a retry included, draws a whole new set of twelve values from
                    // the generator.
                    pst.setLong(1, randGen.getBigint());
                    pst.setString(2, randGen.getVariableString(50, true, 0));
                    pst.setString(3, randGen.getFixedString(40, true, 5));
                    pst.setString(4, randGen.getFixedString(biglen, true, 0));
                    pst.setBigDecimal(5, randGen.getBigDecimal(2));

                    pst.setDate(6, randGen.getDate());
                    pst.setTimestamp(7, randGen.getTimestamp());
                    pst.setBoolean(8, randGen.getBoolean());
                    pst.setString(9, randGen.getFixedString(biglen, true, 0));
                    pst.setString(10, randGen.getFixedString(biglen, true, 0));

                    pst.setLong(11, randGen.getBigint());
                    pst.setString(12, randGen.getFixedString(50, true, 0));
                    // The return value of executeUpdate is ignored, so an id with no matching row
                    // completes without error and still counts for the endtran boundary and the
                    // progress log.
                    pst.setInt(13, recid);



                    subphase = "Execute Update";
                    pst.executeUpdate();
                     if (recid % endtran == 0)
                     {
                    if (commitFlag)
                    {
                        subphase = "Commit the work";
                        con.commit();
                    }
                    else
                    {
                        subphase = "Rollback the work";
                        con.rollback();
                    }
                   }
                    retry=0;
                if (recid % 100 ==0 ) {logMessage("done update at recid: "+Integer.toString(recid));}
                recid++;

                }
                catch (SQLException ex)
               {
               serrorcode=ex.getErrorCode();
               // lock errors: retry the same record, skip it after 6 failures
               if ((serrorcode==-210015) || (serrorcode==-210005)) {
                  retry ++;
                  logMessage("can't get lock, try: "+Integer.toString(retry) +" at recid "+Integer.toString(recid));
                  // Same skip rule as in doInsert: after six consecutive lock errors the id is
                  // left unchanged in the table and the loop moves on.
                  if (retry>= 6){
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode );
                recid++;
                logMessage("give up after try 5 times to get the locks, "
                          +"should investigate if you set the sql time out big, this mean the client wait so long to get the lock, why the lock never release???");
                  }
                  }else{
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode);
                stopflag = true;
               }
                }
                catch (Exception e)
                {
                    logMessage("Unexpected exception when"+ subphase);
                    stopflag = true;
                }
        }
    }

  /**
   * Deletes the row whose field1 equals each id from start to end, with the same boundary, retry
   * and stop rules as doInsert; ids with no row give an update count of 0 and are treated like any
   * other.
   */
  public void doDelete(Connection con, PreparedStatement pst,
                      int start, int end, boolean commitFlag,int endtran,
                      RandomGenerator randGen)
    {
        // Same stop signal as the other loops: the existence of endflagfile is tested before each
        // attempt.
        File fexist =new File("endflagfile");
        String subphase = "";
        int serrorcode = 0;
        int retry = 0;
        boolean stopflag = false;
        int recid = start;
        while ((recid <= end) && (!stopflag) && (!fexist.exists()))
        {

                try
                {

                    subphase = "Set type";
                    pst.setInt(1, recid);

                    subphase = "Execute Update";
                    pst.executeUpdate();
                    if (recid % endtran == 0)
                     {
                    if (commitFlag)
                    {
                        subphase = "Commit the work";
                        con.commit();
                    }
                    else
                    {
                        subphase = "Rollback the work";
                        con.rollback();
                    }
                   }
                    retry=0;
                   if (recid % 100 ==0 ) {logMessage("done delete at recid: "+Integer.toString(recid));}
                   recid++;
               }
                catch (SQLException ex)
              {
               serrorcode=ex.getErrorCode();
               // lock errors: retry the same record, skip it after 6 failures
               if ((serrorcode==-210015) || (serrorcode==-210005)) {
                  retry ++;
                  logMessage("can't get lock, try: "+Integer.toString(retry) +" at recid "+Integer.toString(recid));
                  if (retry>= 6){
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode );
                recid++;
                logMessage("give up after try 5 times to get the locks, "
                          +"should investigate if you set the sql time out big, this mean the client wait so long to get the lock, why the lock never release???");
                  }
                  }else{
                logMessage("SQL Exception received while "+ subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode);
                stopflag = true;
               }
              }
             catch (Exception e)
              {
                logMessage("Unexpected exception when"+ subphase);
                stopflag = true;
              }
        }
    }

    /**
     * Reads every setting as a string, leaving numeric ones at 0 when absent, validates them,
     * connects, runs the chosen task over start to end, commits the remainder if requested, and
     * then tries to close. Returns without connecting when a number cannot be parsed or the
     * isolation code is unknown.
     */
    public void run()
    {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;

        String table = null;
        String seedText = null;
        String task = null;
        String startText = null;
        String endText = null;
        String endtranText = null;
        String til = null;
        String commitText = null;
        String lenText = null;

        RandomGenerator randGen = null;
        Connection con = null;
        PreparedStatement pst = null;

        // Kept when TIL is absent or empty; otherwise replaced below by the matching level.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

        int len = 0;
        int defaultLen = 50;

        int seed = 0;
        int start = 0;
        int end = 0;
        int endtran = 0;

        boolean commitFlag = false;

        String stmtText = "";
        String phase = "";
        String parmTranslated = "";

        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        driverClass = (String)argList.get("driver");
        url = (String)argList.get("url");


        table = (String)argList.get("table");
        seedText = (String)argList.get("seed");
        task = (String)argList.get("task");
        startText = (String)argList.get("start");
        endText = (String)argList.get("end");
        endtranText = (String)argList.get("endtran");
        lenText = (String)argList.get("len");
        til = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");

        try
        {
            // parmTranslated is set before each parse so the catch can name the setting that
            // failed; for example end=abc is reported as end record.
            parmTranslated = "len";
            if (lenText != null)
                len = (Integer.parseInt(lenText));
            parmTranslated = "seed";
            if (seedText != null)
                seed = (Integer.parseInt(seedText));
            parmTranslated = "start record";
            if (startText != null)
                start = (Integer.parseInt(startText));
            parmTranslated = "end record";
            if (endText != null)
                end = (Integer.parseInt(endText));
             parmTranslated = "signal record";
            parmTranslated = "end transaction at";
            if (endtranText != null)
                endtran= (Integer.parseInt(endtranText));
        } catch (NumberFormatException e) {
            System.out.println("Thread "+threadID+" unable to translate "+parmTranslated+" value");
            logMessage("Unable to translate "+parmTranslated+" value");
            return;
        }

       // Only the presence of commit matters: any value, even false, turns committing on, and
       // without it every endtran boundary rolls back instead.
       if (commitText != null)
            commitFlag = true;

        // A missing TIL entry or an empty string falls through to the default of READ UNCOMMITTED.
        if (til == null)
            til = "";
        // Codes are compared ignoring case, so rc and RC both give READ COMMITTED.
        if (til.equalsIgnoreCase("RU"))
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC"))
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else if (til.equalsIgnoreCase("RR"))
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else if (til.equalsIgnoreCase("S"))
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else if (!(til.equals("")))
        {
            // Any other non-empty code ends this thread here, before a connection is opened.
            System.out.println("Thread "+threadID+
               "Invalid transaction isolation level " +
               "specified: " + til);
            logMessage("Invalid transaction isolation level specified: "+til);
            return;
        } else {
           System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
           logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }

        // hostname, service and dbname must be non-empty and are logged, but only url, username
        // and password reach DriverManager.getConnection below.
        if ((!username.equals("")) && (!dbname.equals("")) &&
            (!hostname.equals("")) && (!service.equals("")) &&
            driverClass != null && url != null &&
            table != null && task != null)
        {
            // Only an exact 0, which also covers a missing len, is replaced by 50; any other value
            // is used as given.
            if (len == 0)
            {
                logMessage("String length not specified - assuming 50 bytes");
                len = defaultLen;
            }

            // A missing, zero or negative endtran becomes 100, which keeps recid % endtran in the
            // worker loops from dividing by zero.
            if (endtran <= 0 )
            {
                logMessage("end transaction not specified - assuming 100 executes");
                endtran =100;
            }

            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Primary table: " + table);
            logMessage("task: " + task);
            logMessage("seed: " + Integer.toString(seed));
            logMessage("start rec: " + Integer.toString(start));
            logMessage("end rec: " + Integer.toString(end));
            logMessage("end tran at every: " + Integer.toString(endtran));
            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);

            try
            {


                // Loading the class by name lets DriverManager find the driver; an unknown name
                // goes to the ClassNotFoundException handler below.
                Class.forName(driverClass);
                phase = "creating connection";
                con = DriverManager.getConnection(url, username, password);
                logMessage("IS CONNECTED");
                con.setTransactionIsolation(isolationLevel);
                // With autocommit off, transactions end only at the commit or rollback calls in
                // the worker loops and the final commit below.
                con.setAutoCommit(false);
                // The level is read back, not assumed, so the log shows what the connection
                // reports after the request.
                int currentTIL = con.getTransactionIsolation();

                switch (currentTIL)
                {
                  case Connection.TRANSACTION_READ_UNCOMMITTED :
                      logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                      break;
                  case Connection.TRANSACTION_READ_COMMITTED :
                      logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                      break;
                  case Connection.TRANSACTION_REPEATABLE_READ :
                      logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                      break;
                  case Connection.TRANSACTION_SERIALIZABLE :
                      logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                      break;
                  default :
                      logMessage("Transaction isolation set to nothing");
                      break;
                }

              // One generator per run, built from seed, which is 0 when no seed was given.
              randGen = new RandomGenerator(seed);

              // The table name is joined into the SQL text while values go through placeholders;
              // any task other than insert or update, ignoring case, produces a delete.
              if (task.equalsIgnoreCase("insert"))
                  stmtText = "insert into "+table+" (Field1, Field3, Field12) values (?,?,?)";
              else if (task.equalsIgnoreCase("update"))
                  stmtText = "update "+table+" set "+
                            "field2 = ?, field3 = ?, field4 = ?, "+
                            "field5 = ?, field6 = ?, field7 = ?, "+
                            "field8 = ?, field9 = ?, field10 = ?, "+
                            "field11 = ?, field13 = ?, field14 = ? "+
                            "where field1 = ?";
             else
                  stmtText = "delete from "+table+" where field1 = ?";

              logMessage(stmtText);

              phase = "creating prepare statement";
              pst = con.prepareStatement(stmtText);

              // Dispatch repeats the tests used to build stmtText, so the loop always matches the
              // placeholders of the prepared statement.
              if (task.equalsIgnoreCase("insert"))
                    doInsert(con, pst, start, end, commitFlag,endtran, randGen,len);
               else
               if (task.equalsIgnoreCase("update"))
                  doUpdate(con, pst, start, end, commitFlag,endtran,randGen,len);
                else
                  doDelete(con, pst, start, end, commitFlag,endtran,randGen);

              // Commits what the loop left open: with start=1, end=250, endtran=100 that is ids
              // 201 to 250, plus any rows executed before a loop stopped early. Without commit
              // nothing is committed here.
              if (commitFlag)
              {
                  phase = "committing the remaining work";
                  con.commit();
              }

            }
            catch (SQLException ex)
            {
            // Errors from connecting, preparing the statement or the final commit arrive here,
            // since the worker loops handle their own; phase names the failing step.
            System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());

                logMessage("SQL Exception received while "+ phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode() );
            }
            catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
            catch(Exception e) {
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace();
           }

            // Closing runs in its own try after either success or failure above, statement first
            // and then connection, with phase naming which close failed.
            try{
              phase = "Close the statement";
              pst.close();
              phase = "Close the connection";
              con.close();
            }
            catch (SQLException ex)
            {
            System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());

                logMessage("SQL Exception received while "+ phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode() );
            }
            catch(Exception e) {
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace();
           }
            logMessage("disconnect");

        }
        else
        {
            // Collects every missing requirement into one message, naming empty username, dbname,
            // hostname or service and null table, task, driver or url, then returns without
            // connecting.
            String errorString = "JstressForIdxcheck - missing parameters:";
            if (username.equals("")) errorString += " username";
            if (dbname.equals("")) errorString += " dbname";
            if (hostname.equals("")) errorString += " hostname";
            if (service.equals("")) errorString += " service";

            if (table == null) errorString += " table";
            if (task == null) errorString += " task";

            if (driverClass == null) errorString += " driver";
            if (url == null) errorString += " url";
            System.out.println(errorString);
            logMessage(errorString);
     }
    }
}
