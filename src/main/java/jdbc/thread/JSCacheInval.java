/*
 * Coordinates several threads through static flags and a shared Rendezvous, recording in a
 * per-thread output file whether the database reports query plans as reused across a schema
 * change. Every thread reads and validates its settings, opens a connection with autocommit off
 * and the chosen isolation level, then branches on its trimmed threadID. Threads 1 and 2 run
 * numbered single-column selects, each on its own Statement, and after each one query
 * pub._Sql_Qplan to log Reused or Not Reused; every other thread performs the DDL. fillupflag and
 * schemaflag are polled every 50 ms to hand control back and forth, and every failure path still
 * sets one of them so the partner can stop waiting.
 */
package jdbc.thread;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

//
// JSCacheInval:
//
//   Threads 1 and 2 fill the statement cache and record for each select
//   whether its query plan was reused.  Any other thread waits until the
//   cache is filled, then creates the TestInval table to change the schema.
//   Threads 1 and 2 then run their selects again against the invalidated
//   cache, after which the other thread drops the TestInval table.
//
public class JSCacheInval extends ThreadParent { 

    private Random    randomGen = new Random();

    // Synchronization point
    static Rendezvous syncPoint=new Rendezvous();
    /**
     * Set by threads 1 and 2 once a round of selects is committed, and cleared by the schema
     * thread after it creates TestInval. The schema thread waits for it both before connecting and
     * before dropping the table.
     */
    static boolean fillupflag=false;
    /**
     * Set by the schema thread once the CREATE TABLE is committed; threads 1 and 2 wait on it
     * before their second round.
     */
    static boolean schemaflag=false;
    /**
     * fillupSync and schemaSync serve only as locks around writes to the two flags.
     */
    static Integer fillupSync=new Integer(0);
    static Integer schemaSync=new Integer(0);

    private synchronized void printResult(ResultSet rs, PrintWriter fHandle) throws Exception {
       int          columnTotal; 
       ResultSetMetaData rsmd;
       int i;
  
       try {
          if (rs.next() == false) {
             fHandle.println("The resultSet is empty");
          }
   
          else {
             rsmd = rs.getMetaData();
             columnTotal = rsmd.getColumnCount();     
             for (;;) {
                for (i = 1; i <= columnTotal; i++) {
                   if (rsmd.getColumnType(i) == Types.FLOAT) {
                      String s = rs.getString(i);
                      BigDecimal bd = new BigDecimal(s);
                      fHandle.print(bd.toString()+" ");
                   }
                   else 
                      fHandle.print(rs.getString(i)+" ");
                }
                fHandle.println();
                if (rs.next() == false) break;
             }
          }
          fHandle.flush();
       } catch (SQLException ex) {
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }

    /**
     * Create a random string of the given length
     */
    private String makeRandomString(int len) { 
        String randomChars = "abcdefghijklmnopqrstuvwxyz"+
                             "0123456789"+
                             "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int stridx=0;
        String returnVal = "";
        
        for (int i = 0; i < len; i++) {
            stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        }
 
        return returnVal;
    }


    @Override
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String driverClass = null;
        String url = null;
        String dbname = null;

        String table = null;
        String id = null;
        String til = null;

        String commitText = null;
        String lenText = null;

        Connection con = null;
        ResultSet  rs = null;
        ResultSet  queryplan_rs=null;

        Statement st_plan=null;
        Statement st_ddl=null;
        Statement st[]=new Statement[120];
        PreparedStatement pst[]=new PreparedStatement[120];
        long start_exe, end_exe;

        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; 
        int len = 0;
        int defaultLen = 20;
        boolean commitFlag = false;
        String stmtText = "";
        String queryplan = "";
        String phase = "";
        String parmTranslated = "";
        int   i=0;
        PrintWriter fHandle=null;


       // Threads 1 and 2 join the rendezvous at once. Any other thread polls every 50 ms until
       // fillupflag shows the cache has been filled, so it opens its connection only after round
       // one. Ids are trimmed before comparison, so " 1" also counts as thread 1.
       if (threadID.trim().equals("1") || threadID.trim().equals("2")) {
          syncPoint.join();
       } else {
          while (fillupflag == false) {
           try {
             Thread.sleep(50);
           } catch (InterruptedException ex) {
           }
          }
       }

       // Check the variables
       username = (String)argList.get("$username");
       password = (String)argList.get("$password");
       dbname = (String)argList.get("$dbname");
       hostname = (String)argList.get("$host");
       service = (String)argList.get("$service");
       driverClass = (String)argList.get("driver");
       url = (String)argList.get("url");
       table = (String)argList.get("table");
       id = (String)argList.get("id");
       til = (String)argList.get("TIL");

       commitText  = (String)argList.get("commit");
       lenText     = (String)argList.get("len");

       // translate values to integers
       try {
          parmTranslated = "len";
          if (lenText != null) len = (Integer.parseInt(lenText));
       } catch (NumberFormatException e) {
          System.out.println("Thread " + threadID + " unable to translate " +
                             parmTranslated + " value");
          logMessage("Unable to translate " + parmTranslated + " value");
          if (!threadID.trim().equals("1")) syncPoint.leave();
          return;
       }

       if (commitText  != null) commitFlag = true;

       // VALIDATE ARGUMENTS
       if (til == null) til = "";
       if (til.equalsIgnoreCase("RU")) {
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       } else if (til.equalsIgnoreCase("RC")) {
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
       } else if (til.equalsIgnoreCase("RR")) {
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
       } else if (til.equalsIgnoreCase("S")) {
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
       } else if (!til.equals("")){
          System.out.println("Thread "+threadID+
                             "Invalid transaction isolation level "+
                             "specified: "+ til);
          logMessage("Invalid transaction isolation level specified: "+ til);
          if (!threadID.trim().equals("1")) syncPoint.leave();
          return;       
       } else {
          System.out.println("Transaction isolation level not specified - using" +
			" READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified - using" +
		     " READ UNCOMMITTED");
       }

       // String settings from $-keys are checked against the empty string and the rest against
       // null. Each missing name is appended, e.g. no table and no url give "JSCacheInval -
       // missing parameters: table url".
       if (username.equals("") ||
           dbname.equals("")   ||
           hostname.equals("") ||
           service.equals("")  ||
           (driverClass == null) ||
           (url == null)          ||
           (table == null)      || 
           (id == null))  {

           String errorString = "JSCacheInval - missing parameters:";
           if (username.equals("")) errorString = errorString + " username";
	   if (dbname.equals(""))   errorString = errorString + " dbname";
           if (hostname.equals("")) errorString = errorString + " hostname";
           if (service.equals(""))  errorString = errorString + " service";
           if (table == null)     errorString = errorString + " table";
	   if (id == null)        errorString = errorString + " id";
           if (driverClass == null) errorString = errorString + " driver";
           if (url == null)         errorString = errorString + " url";

           System.out.println(errorString);
           logMessage(errorString);
           if (!threadID.trim().equals("1")) syncPoint.leave();       
           return;
       }
	  
       // A len of 0, absent or explicit, becomes 20; len is only logged below.
       if (len == 0) {
           logMessage("String length not specified - assuming "+defaultLen+" bytes");
           len = defaultLen;
       }

       logMessage("Username: "   + username);
       logMessage("Database: "   + dbname);
       logMessage("Host:     "   + hostname);
       logMessage("Service:  "   + service);
       logMessage("Driver class: "  + driverClass);
       logMessage("URL: "            + url);
       logMessage("Primary table: "  + table);
       logMessage("Primary search id: "+ id);
       logMessage("String length: "  + len);
       logMessage("Commit: "       + commitFlag);


       // Open the out file
       try {
         // Each thread writes its own file named from the trimmed id, e.g. thread 2 writes
         // thread2.out. A failure to create it ends the whole JVM with status 1.
         FileOutputStream f=new FileOutputStream("thread"+threadID.trim()+".out");
          fHandle=new PrintWriter(f);
       } catch (FileNotFoundException fi) {
         System.err.println("Unexpected out file create error: " + fi.getMessage());
         if (!threadID.trim().equals("1")) syncPoint.leave();
         System.exit(1);
       } catch(IOException e) {
         System.err.println("Unexpected I/O exception: " + e.getMessage());
         if (!threadID.trim().equals("1")) syncPoint.leave();
         System.exit(1);
       } 


       try {
          Class.forName(driverClass);
             phase = "creating connection";
             con = DriverManager.getConnection(url,username,password); 
             // With autocommit off, each round and each DDL statement takes effect only at the
             // explicit commit calls below. The switch logs the level the connection reports after
             // the set.
             con.setTransactionIsolation(isolationLevel);
             con.setAutoCommit(false);
             // confirm transaction isolation level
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

             if (threadID.trim().equals("1") || threadID.trim().equals("2")) {
                 // Fill the statement cache

                 for (i=0; i<120; i++) {
                    phase = "create 120 statements";
                    st[i] = con.createStatement();
                 }

                 phase = "create a query plan statement";
                 st_plan = con.createStatement();

                 // Returns a row only when the plan with the highest _Pnumber among those with
                 // _Ptype above 0 has a description containing Stolen; any row found is logged as
                 // Reused.
                 queryplan = "select \"_Pnumber\", substring(\"_Description\",1,80) from pub.\"_Sql_Qplan\" "+
                             "where \"_Pnumber\" = ( select max(\"_Pnumber\") from pub.\"_Sql_Qplan\" "+
                                                    "where \"_Ptype\" > 0 ) "+
                             "and \"_Description\" like '%Stolen%'";
                 System.out.println(queryplan);

    
                 fHandle.println("==========================================");
                 fHandle.println(" 1ST ROUND: BEFORE SCHEMA CHANGED         ");
                 fHandle.println(" SELECT 1st 99 STATEMENTS\t\t       ");
                 fHandle.println("==========================================");

                 // Round one uses the first 99 statements, e.g. i = 0 with table T and id 7 runs
                 // "select COL1 from T where COLID = 7". id is spliced in unquoted.
                 for (i=0; i<99; i++) {
                  phase = "round 1: prepare and execute statement "+Integer.toString(i);
                  stmtText = "select COL"+Integer.toString(i+1)+" from "+table+" where COLID = "+ id;
                  fHandle.print(Integer.toString(i+1)+". "+stmtText+"   ");

                  rs = st[i].executeQuery(stmtText); 
                  while(rs.next()) {
                     // A value that parses as a number is reprinted through BigDecimal.toString,
                     // while text that does not parse is printed as is.
                     String s = rs.getString(1);
                     try {
                         BigDecimal bd = new BigDecimal(s);
                         s = bd.toString();
                     } catch (NumberFormatException nfe) {
                     }
                     fHandle.print(s);
                  }
                  rs.close();

                  // The plan query runs on the separate st_plan statement right after each select,
                  // and its verdict ends the same output line.
                  queryplan_rs = st_plan.executeQuery(queryplan);
                  if (queryplan_rs.next()) {
                     fHandle.println(" --- Reused");
                  } else {
                     fHandle.println(" --- Not Reused");
                  }
                  queryplan_rs.close();
                  fHandle.flush();

               }
               // After round one, threads 1 and 2 meet here before committing and raising
               // fillupflag, which releases the other thread to create TestInval.
               syncPoint.rendezvous();

               fHandle.println("Finish filling up cache, wait for the schema changed");
               System.out.println("Finish filling up cache, wait for the schema changed");
               logMessage("Finish filling up cache, wait for the schema changed");
               con.commit();
               synchronized (fillupSync) { 
                  fillupflag = true;
               } 

               // Round two must not start until the schema thread has committed the new table.
               while (schemaflag == false) {
                     try {
                         Thread.sleep(50);
                     } catch (InterruptedException ex) {
                        /* ignore */
                     }               
               }
                 
               System.out.println("schemaflag is on, do some query to invalidate");
               logMessage("schemaflag is on, do some query to invalidate");

               fHandle.println("==========================================");
               fHandle.println(" 2ND ROUND                                ");
               fHandle.println(" SELECT 120 STATEMENTS, THE CACHE IS INVALIDATED");
               fHandle.println(" BECAUSE OF SCHEMA CHANGE");
               fHandle.println(" EVERYTHING IS NOT REUSED                 ");
               fHandle.println("==========================================");
 
               // Round two reruns the same texts on all 120 statements; the last 21 run for the
               // first time.
               for (i=0; i<120; i++) {
                     phase = "round 2: prepare and execute statement "+Integer.toString(i);
                     stmtText = "select COL"+Integer.toString(i+1)+" from "+table+" where COLID = "+ id;
                     fHandle.print(Integer.toString(i+1)+". "+stmtText+"   ");

                     rs = st[i].executeQuery(stmtText); 
                     while(rs.next()) {
                        String s = rs.getString(1);
                        try {
                           BigDecimal bd = new BigDecimal(s);
                           s = bd.toString();
                        } catch (NumberFormatException nfe) {
                        }
                        fHandle.print(s);
                     }
                     rs.close();
                     queryplan_rs = st_plan.executeQuery(queryplan);
                     if (queryplan_rs.next()) {
                        fHandle.println(" --- Reused");
                     } else {
                        fHandle.println(" --- Not Reused");
                     }
                     queryplan_rs.close();
                     fHandle.flush();
               }
               // After round two the threads meet again, commit, and raise fillupflag, which lets
               // the schema thread drop TestInval.
               syncPoint.rendezvous();

               fHandle.println("Finish filling up cache again");
               System.out.println("Finish filling up cache again");
               con.commit(); 
               synchronized (fillupSync) { 
                  fillupflag = true;
               } 

           } else {
                 // The schema thread creates TestInval and commits before raising schemaflag, so
                 // threads 1 and 2 resume only after the table exists. It then lowers fillupflag,
                 // still true from round one, and waits for it to rise again before dropping the
                 // table.
                 System.out.println("fillupflag is on, now change the schema");
                 logMessage("fillupflag is on, now change the schema");

                 fHandle.println("Create TestInval table"); 
                 fHandle.flush();

                 phase = "create connection for thread "+threadID;
                 st_ddl = con.createStatement(); 

                 phase = "create table TestInval for thread "+threadID;

                 int x = st_ddl.executeUpdate("CREATE TABLE TestInval(F1 int)");
                 con.commit(); 

                 synchronized (schemaSync) {
                    schemaflag = true;
                 }   
                 synchronized (fillupSync) {
                    fillupflag = false;
                 }

                 System.out.println(threadID +" turns schemaflag on and fillupflag off ");
                 logMessage(threadID +" turns schemaflag on and fillupflag off");

                 while (fillupflag == false) {
                     try {
                         Thread.sleep(50);
                     } catch (InterruptedException ex) {
                        // ignore
                     }               
                 }

                 // The drop is committed so the schema is back to its starting state when the
                 // thread ends.
                 x = st_ddl.executeUpdate("DROP TABLE TestInval");
                 con.commit();
              }

              fHandle.println("Done!!!");
              fHandle.close();
       
       } catch (SQLException ex) {
          System.out.println ("Thread " + threadID + " failed while " + phase + 
                              " - message: " + ex.getMessage());	
          logMessage("SQL Exception received while "+ phase);	
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
          // On any failure the thread still raises its partner's flag: the schema thread raises
          // schemaflag, and threads 1 and 2 raise fillupflag, so a thread polling in the loops
          // above stops waiting.
          if (!threadID.trim().equals("1") && !threadID.trim().equals("2")) {
              synchronized (schemaSync) {
                 schemaflag = true;
              }
          } else {
              synchronized (fillupSync) {
                 fillupflag = true;
              }
          } 
          fHandle.close();
       } catch (ClassNotFoundException fex) {
          System.out.println("Unable to instantiate JDBC driver");
          logMessage("Unable to instantiate JDBC driver");
          if (!threadID.trim().equals("1") && !threadID.trim().equals("2")) {
              synchronized (schemaSync) {
                 schemaflag = true;
              }
          } else {
              synchronized (fillupSync) {
                 fillupflag = true;
              }
          } 
          fHandle.close();
       } catch (Exception e) {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace();
          if (!threadID.trim().equals("1") && !threadID.trim().equals("2")) {
              synchronized (schemaSync) {
                 schemaflag = true;
              }
          } else {
              synchronized (fillupSync) {
                 fillupflag = true;
              }
          } 
          fHandle.close();
       }

       try {
          // Cleanup: the schema thread closes its DDL statement, while threads 1 and 2 meet once
          // more, leave the rendezvous and close all 120 statements; the connection is closed
          // last.
          if (!threadID.trim().equals("1") && !threadID.trim().equals("2")) {
                 phase = "thread 3 : close statement";
                 st_ddl.close();
          } else {
              syncPoint.rendezvous();
              syncPoint.leave();
              for (i=0; i<120; i++) {
				 phase = "Close the statement "+Integer.toString(i);
                 st[i].close();
              }
          }
          phase = "Close the connection";
          con.close();
       } catch (SQLException ex) {
          System.out.println ("Thread " + threadID + " failed while " + phase + 
                              " - message: " + ex.getMessage());	
          logMessage("SQL Exception received while "+ phase);	
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
       } catch (Exception e) {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace();
       }
    }

}
