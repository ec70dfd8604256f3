/*
 * Runs one worker thread of a multi-threaded JDBC test, picked by the "task" argument. DoUpdate
 * performs a long insert into two uid-suffixed tables, with a commit and a rendezvous partway
 * through. DoCrasher1 to DoCrasher6 instead create a crasher table, define encryption policies,
 * insert rows and end with an uncommitted bulk insert. Both kinds meet on the static syncPoint1,
 * shared by every instance, so the updater's first pause and the crasher's start line up. run
 * parses arguments, sleeps, joins syncPoint1, connects with autocommit off, dispatches on the
 * task, closes the connection and finally leaves a sync point chosen by task name.
 */
package jdbc.crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Extends ThreadParent, which supplies argList, threadID and logMessage used throughout; run is
 * the thread's entry point.
 */
public class BlkWriteCrash extends ThreadParent {

  /**
   * Shared by all threads of this class: the updater and crasher each rendezvous on it, sleep,
   * join it again and later leave it.
   */
  static Rendezvous syncPoint1 = new Rendezvous();
  /**
   * Never rendezvoused or joined here; it is only left at the end of run for tasks other than
   * "update".
   */
  static Rendezvous syncPoint2 = new Rendezvous();

  /**
   * Logs msg when it is non-null, then pauses five seconds. An interrupt is logged and swallowed,
   * so the caller carries on early instead of failing.
   */
  private final void do_sleep(String msg) {

    try {
      if (msg != null) 
          logMessage( msg );
      Thread.sleep (5000, 0);
    }
    catch (InterruptedException x) {
      logMessage( " Error: interrupted while sleeping");
    }
  }

  /**
   * Inserts keys n_rows_exist through n_rows_exist + n_rows_ins - 1 into tbl1_name, and the same
   * rows into tbl2_name when it is given. Returns 1 only if preparing fails; after the loop it
   * returns 0 whether or not an insert error stopped it early.
   */
  private int do_sql_updates(
                Connection con,
                String tbl1_name,
                String tbl2_name,    // table name for second table to update, if != null
                boolean do_rendezvous,
                int n_intvl,         // number of intervals to insert data, with rendezvous between
                int n_rows_ins,      // total number of rows to insert
                int n_rows_exist )   // number of existing rows in table
  {

    String insert_part1 = "";
    String insert_part2 = "";
    String insertText1    = "";
    String insertText2    = "";
    String phase = "";
    PreparedStatement pst1 = null;
    PreparedStatement pst2 = null;

    int i = 0;
    // Half-open key range [begin, end); for example n_rows_exist 1001 and n_rows_ins 2002 give
    // keys 1001 through 3002.
    final int begin = n_rows_exist;
    final int end   = begin + n_rows_ins;

    if (n_intvl == 0)
       logMessage("No Insert rendezvous every <n> rows.");
    else {
       // The +1 shifts the interval size: 30123 rows with n_intvl 2 gives 30124 / 2 = 15062. The
       // zero check above avoids dividing by zero.
       int delta = (end - begin + 1) / n_intvl;
       logMessage("Insert rendezvous every " + Integer.toString(delta) + " rows.");
    }

    phase = "creating insert statement";
    insert_part1  = "insert into ";

    // Each row binds the key, f1 as key + 100, a date string converted by to_date, and an f3 text
    // built from the key with to_char.
    insert_part2  = " (k1, f1, f2, f3) " +
                    "values (?, ?, to_date(?), " +
                    " ( 'record # ' ||  to_char(?) ||  " +
                    " ': abcdefghijklmnopqrstuvwxyz' ) )  ";

    insertText1   = insert_part1 + tbl1_name + insert_part2;
    // pst2 stays null when there is no second table, and that null is what skips the second insert
    // inside the loop.
    if (tbl2_name != null)
       insertText2   = insert_part1 + tbl2_name + insert_part2;

    try {
        pst1 = con.prepareStatement(insertText1);
        if (tbl2_name != null)
           pst2 = con.prepareStatement(insertText2);

    } catch (SQLException ex) {
           System.out.println("Prepare failed");
           logMessage("SQL Exception received while " + phase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());
           return 1;
    }

    boolean exception_occurred = false;
    phase = "executing insert statement";

    // Each row has its own try. Any exception logs the key and breaks out of the loop, so later
    // rows are never attempted, while rows committed earlier stay committed.
    for (i = begin; i < end; i++) {
     try {
       Integer obj   = new Integer(i);
       final int i100  = i + 100;
       final String july4 = "04-JUL-2009";

       // NOTE: before we try to insert any data for each row, we check if we must
       //        commit and wait for the Updater.

       for (int j = 0; j < n_intvl; j++) {
           // Pause points are absolute keys, not offsets from begin. For the updater (begin 0, end
           // 30123, two intervals) they are 15062 and 30124. Only 15062 is reached, so keys 0 to
           // 15061 are committed before key 15062 is inserted.
           int pause = (((end - begin + 1) / n_intvl) * (j+1));
           if (i == pause) {
               logMessage("Inserted " + Integer.toString(i) + " records; committing.");
               con.commit();
               // Only the first pause, and only when do_rendezvous is true, syncs with the
               // crasher. It rendezvouses, sleeps, then rejoins, the same order that do_crasher
               // follows at its start.
               if (j == 0 && do_rendezvous == true) {
                  logMessage("Rendezvous at syncPoint1");

                  syncPoint1.rendezvous();

                  logMessage("syncPoint1.rendezvous occurred");

                  String mrj = "rejoin sleep";
                  do_sleep( mrj );

                  syncPoint1.join();
                  logMessage("Re-joined syncPoint1");

               }
           }
       }

       pst1.setInt(1,i);
       pst1.setInt(2,i100);
       pst1.setString(3,july4);
       pst1.setInt(4,i);
       pst1.executeUpdate();

       if (pst2 != null) {
          pst2.setInt(1,i);
          pst2.setInt(2,i100);
          pst2.setString(3,july4);
          pst2.setInt(4,i);
          pst2.executeUpdate();
          
       }
       // After the last key, and only when intervals are used, the thread rendezvouses once more;
       // the final commit follows only after that call returns. Crasher calls pass n_intvl 0, so
       // no commit happens inside this method for them.
       if ( i == end - 1 && n_intvl > 0) {
           logMessage("Inserted " + Integer.toString(i) + " records.");

           logMessage("Rendezvous at syncPoint1");

           syncPoint1.rendezvous();

           logMessage("syncPoint1.rendezvous occurred");

           // When we return from the rendezvous, do a final commit.

           logMessage("Committed.");
           con.commit();
       }

     } catch (SQLException ex) {
        logMessage("Got error: " + ex.getErrorCode() + " at i = " + Integer.toString(i));
        System.out.println("Thread " + this.threadID  +
                           " failed while " +
                           phase + " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
        exception_occurred = true;
        break;
     } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
        exception_occurred = true;
        break;
     }
    }

    logMessage("Inserted total of " + Integer.toString(i) + " records.");

    // Only the rendezvous caller leaves syncPoint1 here. do_crasher passes false, so its inner
    // inserts never leave, and it leaves on its own instead.
    if (do_rendezvous == true)
        syncPoint1.leave();
    
    return 0;
  }



   // --------------------------------------------------------------------------------
   // do_update_actions - perform the series of steps that the Updater thread will
   //                     wait on in essentially the middle of the Insert.
   // --------------------------------------------------------------------------------

   private int do_update_actions( Connection con, int uid) {

       // Updater body: builds the two table names from uid, which run requires to be non-zero for
       // DoUpdate. It then inserts 30123 rows from key 0 into both tables in two intervals, with
       // rendezvous enabled.
       int rc = 0;
 
       String utable = "pub.blktest_t" + uid;
       String etable = "pub.blktest_enct"  + uid;

       logMessage("Updater will update tables " + utable + ", " + etable + ".");

       // get a rendezvous with inserter while insert is running

       rc = do_sql_updates(con, utable, etable, true, 2, 30123, 0);

       return(rc);
   }

   /**
    * Selects which commit points and extra steps do_crasher takes. cr_null is declared, but run
    * never dispatches it.
    */
   private enum Crash_Type {
      cr_null,
      cr_ddl_nocommit,
      cr_commit_pre_encrypt,
      cr_commit_post_encrypt,
      cr_commit_post_encrypt_wr,
      cr_commit_new2pol_encrypt,
      cr_commit_new2pol_encrypt_wr
   };

   // --------------------------------------------------------------------------------
   // do_crasher - if it's a crash, it may or may not be within a txn
   // --------------------------------------------------------------------------------

   private int do_crasher (Connection con, Crash_Type crt ) {

    // Crasher body: syncs with the updater, then creates, grants and indexes the crasher table and
    // runs the scenario steps picked by crt. It finishes with a 30123-row insert that is never
    // committed here, and returns 1 only if the setup statements fail.
    String createTblText = "";
    String createIdxText = "";
    String alterTblText = "";
    String alterIdxText = "";
    String alterTbl2Text = "";
    String alterIdx2Text = "";
    String grantTblText  = "";
    String phase = "";
    String phase_var1 = "";

    Statement st = null;

    int rc = 0;
    int nrows_done = 0;

    // get a rendezvous with updater while he does his thing

    logMessage("Rendezvous at syncPoint1");
    // Meets the updater at its first mid-insert pause, sleeps, then rejoins syncPoint1 before
    // touching the database.
    syncPoint1.rendezvous();

    logMessage("syncPoint1.rendezvous occurred");

    String mrj = "rejoin sleep";
    do_sleep( mrj );

    syncPoint1.join();
    logMessage("Re-joined syncPoint1");

    // create crasher table

    String ctable =  "pub.blktest_enctcrasher";
    String cidx =  "blktest_enctcrasher_x1";

    // k1 gets a unique index below, so every insert batch must start at a fresh key; nrows_done
    // carries the next free key from batch to batch.
    createTblText = "create table " + ctable + " ( " +
                    " k1  integer,      " +
                    " f1  integer,      " +
                    " f2  date,         " +
                    " f3  varchar(128) )" +
                    " area \"32 RPB Area\" " ;

    createIdxText = "create unique index " + cidx + 
                    " on " + ctable + " (k1) " +
                    " area \"Index Area\" ";
 
    // First policy is AES; the DES3 texts below are applied on top of it only in the new2pol
    // cases.
    alterTblText = "alter table  " + ctable + " set encrypt with 'AES_CBC_192' ";
    alterIdxText = "alter table  " + ctable + 
                     " alter index " + cidx + " set encrypt with 'AES_CBC_192' ";

    alterTbl2Text    = "alter table  " + ctable + " set encrypt with 'DES3_CBC_168' ";
    alterIdx2Text = "alter table  " + ctable + 
                     " alter index " + cidx + " set encrypt with 'DES3_CBC_168' ";

    grantTblText  = "grant all privileges on " + ctable + " to public";

    phase = "creating crasher table, index statements";

    try {
        st = con.createStatement();
        st.executeUpdate(createTblText);
        st.executeUpdate(grantTblText);

        st.executeUpdate(createIdxText);

        // Every crash type except cr_ddl_nocommit (and the unused cr_null) first inserts keys 0 to
        // 1000, before any policy exists.
        if ( crt == Crash_Type.cr_commit_pre_encrypt ||
             crt == Crash_Type.cr_commit_post_encrypt ||
             crt == Crash_Type.cr_commit_post_encrypt_wr ||
             crt == Crash_Type.cr_commit_new2pol_encrypt ||
             crt == Crash_Type.cr_commit_new2pol_encrypt_wr  ) {
            int nrows_to_ins = 1001;  // insert 1K rows before the encrypt policy

            rc = do_sql_updates(con, ctable, null, false, 0, nrows_to_ins, nrows_done);	

            phase_var1 = "Inserted 1K rows. ";
            nrows_done = nrows_to_ins;  // this covers 1001
        }

        // Commits the table, index, grant and 1001 rows, leaving the ALTER statements and the
        // later bulk insert uncommitted.
        if ( crt == Crash_Type.cr_commit_pre_encrypt ) {
            phase_var1 = phase_var1 + "Commited before defining encrypt policy";
            con.commit();
        } 

        st.executeUpdate(alterTblText);
        st.executeUpdate(alterIdxText);

        if ( crt == Crash_Type.cr_commit_post_encrypt ) { 
            phase_var1 = phase_var1 + "Commited immediately after defining encrypt policy";
            con.commit();
        }
        // In these cases the 2002 rows (keys 1001 to 3002) are written after the first policy has
        // been defined.
        if ( crt == Crash_Type.cr_commit_post_encrypt_wr  ||
             crt == Crash_Type.cr_commit_new2pol_encrypt ||
             crt == Crash_Type.cr_commit_new2pol_encrypt_wr ) {
            int nrows_to_ins2 = 2002;

            rc = do_sql_updates(con, ctable, null, false, 0, nrows_to_ins2, nrows_done);	

            phase_var1 = phase_var1 + "Inserted 2K rows. ";
            nrows_done += nrows_to_ins2;
        }

        if (crt == Crash_Type.cr_commit_new2pol_encrypt ||
            crt == Crash_Type.cr_commit_new2pol_encrypt_wr) {

            st.executeUpdate(alterTbl2Text);
            st.executeUpdate(alterIdx2Text);

            phase_var1 = phase_var1 + "Added new encryption policies. ";
        }

        // Worked case for cr_commit_new2pol_encrypt_wr: 1001 + 2002 + 2707 rows put nrows_done at
        // 5710. This batch covers keys 3003 to 5709, and the final bulk insert covers keys 5710 to
        // 35832.
        if ( crt == Crash_Type.cr_commit_new2pol_encrypt_wr) { 

            int nrows_to_ins3 = 2707;

            rc = do_sql_updates(con, ctable, null, false, 0, nrows_to_ins3, nrows_done);

            phase_var1 = phase_var1 + "Inserted 2.7K rows. ";
            nrows_done += nrows_to_ins3;
        }
        if ( crt == Crash_Type.cr_commit_post_encrypt_wr || 
             crt == Crash_Type.cr_commit_new2pol_encrypt || 
             crt == Crash_Type.cr_commit_new2pol_encrypt_wr ) {
            phase_var1 = phase_var1 + "Commited.";
            con.commit();
        }
        // This method issues no commit at all for cr_ddl_nocommit; only the label records it.
        if ( crt == Crash_Type.cr_ddl_nocommit ) {
            phase_var1 = phase_var1 + "Not Commited.";
        }

    } catch (SQLException ex) {
           System.out.println("Execute DDL failed");
           logMessage("SQL Exception received while " + phase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());
           // The failure path leaves syncPoint1 before returning 1, just as the normal path does
           // at the end.
           syncPoint1.leave();
           return 1;
    }
    logMessage("Created crasher table, index, defined encryption policy - " + phase_var1);

    // add more rows to table

    int nrows_large_update1 = 30123;	

    // Runs after whichever commit the scenario made, so these rows belong to an open transaction
    // when the connection is closed in run.
    rc = do_sql_updates(con, ctable, null, false, 0, nrows_large_update1, nrows_done);	

    // ------------------------------------------------------------------------------------------
    // NOTE: we will not commit, so the next con->close or db-crash should cause total rollback.
    // ------------------------------------------------------------------------------------------

    // leave the rendezvous with updater at end of crasher

    syncPoint1.leave();

    return 0;
  }



  /**
   * Whole thread lifecycle: validate arguments, connect, run one task, close, then leave a sync
   * point. Some early validation failures return without leaving any sync point.
   */
  @Override
  public void run() {
     
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String url = null;
    String til = null;
    String task = "";
    String col = "";
    String coltype = "";
    String beginText = null;
    String endText = null;
    String uidText = null;
    Connection con = null;
    ResultSet rs = null;
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    String insertText    = "";
    String updateText    = "";
    String deleteText    = "";
    String phase = "";
    String parmTranslated = "";

    int divident = 0;
    int defaultLen = 20;

    int begin = 0;
    int end = 0;
    String nbw_text = "";
    int nbase_writes = 0;

    int uid = 0;

    // Arguments come from argList under these keys; the connection parameters and task are
    // compared with equals below, so they must be present and non-null.
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    til = (String)argList.get("TIL");
    task = (String)argList.get("task");
    nbw_text = (String)argList.get("NbaseWrites");
    uidText = (String)argList.get("uid");

    // parmTranslated names the value being parsed, so the error message can say which one was not
    // a number. A bad value ends the thread before any connection is made.
    try {
       parmTranslated = "NbaseWrites";
       if (nbw_text != null)
           nbase_writes = Integer.parseInt(nbw_text);

       parmTranslated = "uid";
       if (uidText != null)
           uid = Integer.parseInt(uidText);

    } catch (NumberFormatException e) {
       System.out.println("Thread " + threadID  +
                          " unable to translate " +
                          parmTranslated + " value");
       logMessage("Unable to translate " + parmTranslated + " value");
       return;
    }
    
    // A missing or empty TIL entry falls through to the READ UNCOMMITTED default.
    if (til == null)
        til = "";
    if (til.equalsIgnoreCase("RU"))
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
        isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
        isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else if (!til.equals("")) {
        System.out.println("Thread " + threadID  + 
                    "Invalid transaction isolation level " +
                    "specified: " + til);
        logMessage("Invalid transaction isolation level " +
                    "specified: " + til);
        syncPoint1.leave();
        return;
    }
    else {
        System.out.println("Transaction isolation level not " +
                    "specified - using READ UNCOMMITTED");
        logMessage("Transaction isolation level not " +
                    "specified - using READ UNCOMMITTED");
    }
    // NbaseWrites of zero counts as missing, and DoUpdate also needs a non-zero uid; any failed
    // check ends the thread before connecting.
    if (username.equals("") || dbname.equals("") ||
        hostname.equals("") || service.equals("") || task.equals("") ||
        nbase_writes == 0 ||
        (uid == 0 && task.equals("DoUpdate")) ) {
        String errorString = "BlkWriteCrash - missing parameters:";
        if (username.equals("")) errorString += " username";
        if (dbname.equals("")) errorString += " dbname";
        if (hostname.equals("")) errorString += " hostname";
        if (service.equals("")) errorString += " service";
        if (task.equals("")) errorString += " task";
        if (nbase_writes == 0) errorString += "NbaseWrites";
        System.out.println(errorString);
        logMessage(errorString);
        return;
    }
    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("task:     " + task);
    logMessage("nbase_writes: " + nbase_writes);
    if (task.equals("DoUpdate")) {
        logMessage("uid:      " + uid);
    }

    String msleep = "Sleep 5 seconds to make sure all threads are joined";
    // The five-second pause comes before the join, giving the other threads time to start first.
    do_sleep( msleep );

    try {
        String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        String URLBASE = "jdbc:datadirect:openedge://";

        logMessage("syncPoint1.join");
        // Joins before connecting, so the later rendezvous calls in the updater and crasher have
        // this thread counted.
        syncPoint1.join();

        url = URLBASE + hostname + ":" + service + ";databaseName=" + dbname;

        // crasher tasks add a write count (W=) to the connection URL

        int nwrites = 0;

        // Only crasher tasks get a W value: the base from this table plus NbaseWrites. For
        // example, DoCrasher2 with NbaseWrites 100 gives 2600 and appends ";W=2600" to the URL.
        // DoUpdate keeps nwrites at 0, so its URL has no W.
        if (task.equalsIgnoreCase("DoCrasher1")) {
          nwrites = 2000; 
        } else if (task.equalsIgnoreCase("DoCrasher2")) {
          nwrites = 2500; 
        } else if (task.equalsIgnoreCase("DoCrasher3")) {
          nwrites = 2600; 
        } else if (task.equalsIgnoreCase("DoCrasher4")) {
          nwrites = 2800; 
        } else if (task.equalsIgnoreCase("DoCrasher5")) {
          nwrites = 2800; 
        } else if (task.equalsIgnoreCase("DoCrasher6")) {
          nwrites = 3000; 
        }
        if (nwrites > 0) {
          nwrites += nbase_writes;
          url += ";W=" + nwrites;
        }

        logMessage("connecting to URL: " + url);

        // Loads the driver class; a missing driver is reported by the ClassNotFoundException
        // handler below.
        Class.forName(DRIVER);

        phase = "creating connection";
        con = DriverManager.getConnection(url, username, password);

        logMessage("Got connection");

        con.setTransactionIsolation(isolationLevel);
        // With autocommit off, every insert and statement stays in the open transaction until an
        // explicit commit in the helpers.
        con.setAutoCommit(false);

        // Logs the level the connection reports back, rather than the one requested above.
        int currentTIL = con.getTransactionIsolation();
        switch (currentTIL) {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                logMessage("Transaction isolation set to " +
                             "TRANSACTION_READ_UNCOMMITTED");
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                logMessage("Transaction isolation set to " +
                            "TRANSACTION_READ_COMMITTED");
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                logMessage("Transaction isolation set to " +
                            "TRANSACTION_REPEATABLE_READ");
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                logMessage("Transaction isolation set to " +
                            "TRANSACTION_SERIALIZABLE");
                break;
            default: 
                logMessage("Transaction isolation set to nothing");
                break;
            }

        // Only the updater's return code is checked; do_crasher results are discarded.
        if (task.equalsIgnoreCase("DoUpdate")) {
            int rc = do_update_actions(con, uid);
            if (rc != 0) {
                System.out.println("******* Thread " +    
                                        this.threadID + " error " + rc);
            }

        }
        else if (task.equalsIgnoreCase("DoCrasher1")) {
            do_crasher(con, Crash_Type.cr_ddl_nocommit );
        } 
        else if (task.equalsIgnoreCase("DoCrasher2")) {
            do_crasher(con, Crash_Type.cr_commit_pre_encrypt );
        } 
        else if (task.equalsIgnoreCase("DoCrasher3")) {
            do_crasher(con, Crash_Type.cr_commit_post_encrypt );
        } 
        else if (task.equalsIgnoreCase("DoCrasher4")) {
            do_crasher(con, Crash_Type.cr_commit_post_encrypt_wr );
        } 
        else if (task.equalsIgnoreCase("DoCrasher5")) {
            do_crasher(con, Crash_Type.cr_commit_new2pol_encrypt );
        } 
        else if (task.equalsIgnoreCase("DoCrasher6")) {
            do_crasher(con, Crash_Type.cr_commit_new2pol_encrypt_wr );
        } 
        else {
            System.out.println("Thread " + this.threadID +
                               ": bad option " + task );
        }

     } catch (SQLException ex) {
        System.out.println("Thread " + this.threadID  +
                           " failed while " +
                           phase + " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
     } catch (ClassNotFoundException fex) {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
     } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
     }
     try{
        phase = "Close the connection";
        // Runs whatever the main block did. If getConnection failed, con is still null, and the
        // resulting exception lands in the generic handler below.
        con.close();

     } catch (SQLException ex) {
        System.out.println("Thread " + this.threadID  + 
                           " failed while " +
                           phase + " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
     } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
     }

     // Tasks are matched against "insert" and "update" here, not the dispatched names, so DoUpdate
     // and every DoCrasher task take the last branch and leave only syncPoint2.
     if (task.equalsIgnoreCase("insert")) {
        syncPoint1.leave();
        syncPoint2.leave();
     }
     else if (task.equalsIgnoreCase("update"))
        syncPoint1.leave();
     else
        syncPoint2.leave();
     return;
  }
   
}
