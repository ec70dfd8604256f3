/*
 * Runs as one worker thread that reads connection parameters and ten database/catalog name pairs
 * from argList, opens one JDBC connection and attaches the ten databases to it as catalogs. It
 * then cross-joins a branchcode table from every catalog, writes the statement and each result row
 * to a file for this thread, detaches the catalogs and closes everything. Threads are not
 * coordinated with each other: each step follows the previous one directly, with no rendezvous,
 * join or leave calls. The catalog fields are filled by run() before either helper reads them.
 */
package jdbc.mdbq;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

//  This thread connects into ten catalogs, runs a select across all of them
//  and writes the rows to its own output file.
public class stressmdbq2 extends ThreadParent {

   /**
    * Database names to attach, set by run() from the argList keys cdb1 to cdb10; each goes inside
    * single quotes in its connect statement.
    */
   String cdb1 = "";
   String cdb2 = "";
   String cdb3 = "";
   String cdb4 = "";
   String cdb5 = "";
   String cdb6 = "";
   String cdb7 = "";
   String cdb8 = "";
   String cdb9 = "";
   String cdb10= "";

   /**
    * Catalog names paired with cdb1 to cdb10; the same catalogN is used in the connect, in the
    * disconnect and as the prefix of the Nth table in the select.
    */
   String catalog1 = "";
   String catalog2 = "";
   String catalog3 = "";
   String catalog4 = "";
   String catalog5 = "";
   String catalog6 = "";
   String catalog7 = "";
   String catalog8 = "";
   String catalog9 = "";
   String catalog10= "";

/**
 * Issues ten connect statements back to back in order 1 to 10. For example, cdb3 "/db/three" and
 * catalog3 "c3" give connect '/db/three' as catalog c3. The first SQLException ends the method
 * with the earlier catalogs still attached.
 */
public void multi_connect_catalog( Statement st) throws SQLException, Exception {

   logMessage("Prepare to connect into 1st catalog");
   st.executeUpdate("connect '" + cdb1 + "' as catalog " + catalog1 );
   logMessage("Prepare to connect into 2nd catalog");
   st.executeUpdate("connect '" + cdb2 + "' as catalog " + catalog2 );
   logMessage("Prepare to connect into 3rd catalog");
   st.executeUpdate("connect '" + cdb3 + "' as catalog " + catalog3 );
   logMessage("Prepare to connect into 4th catalog");
   st.executeUpdate("connect '" + cdb4 + "' as catalog " + catalog4 );
   logMessage("Prepare to connect into 5th catalog");
   st.executeUpdate("connect '" + cdb5 + "' as catalog " + catalog5 );
   logMessage("Prepare to connect into 6th catalog");
   st.executeUpdate("connect '" + cdb6 + "' as catalog " + catalog6 );
   logMessage("Prepare to connect into 7th catalog");
   st.executeUpdate("connect '" + cdb7 + "' as catalog " + catalog7 );
   logMessage("Prepare to connect into 8th catalog");
   st.executeUpdate("connect '" + cdb8 + "' as catalog " + catalog8 );
   logMessage("Prepare to connect into 9th catalog");
   st.executeUpdate("connect '" + cdb9 + "' as catalog " + catalog9 );
   logMessage("Prepare to connect into 10th catalog");
   st.executeUpdate("connect '" + cdb10 + "' as catalog " + catalog10 );
}// end of multi_connect_catalog

/**
 * Detaches catalogs 1 to 10 in order. run() reaches it only after the query ran and its result set
 * was closed, so a failure earlier in run() skips it.
 */
public void multi_disconnect_catalog( Statement st) throws SQLException, Exception {

   logMessage("Prepare to disconnect from 1st catalog");
   st.executeUpdate("disconnect catalog " + catalog1 );
   logMessage("Prepare to disconnect from 2nd catalog");
   st.executeUpdate("disconnect catalog " + catalog2 );
   logMessage("Prepare to disconnect from 3rd catalog");
   st.executeUpdate("disconnect catalog " + catalog3 );
   logMessage("Prepare to disconnect from 4th catalog");
   st.executeUpdate("disconnect catalog " + catalog4 );
   logMessage("Prepare to disconnect from 5th catalog");
   st.executeUpdate("disconnect catalog " + catalog5 );
   logMessage("Prepare to disconnect from 6th catalog");
   st.executeUpdate("disconnect catalog " + catalog6 );
   logMessage("Prepare to disconnect from 7th catalog");
   st.executeUpdate("disconnect catalog " + catalog7 );
   logMessage("Prepare to disconnect from 8th catalog");
   st.executeUpdate("disconnect catalog " + catalog8 );
   logMessage("Prepare to disconnect from 9th catalog");
   st.executeUpdate("disconnect catalog " + catalog9 );
   logMessage("Prepare to disconnect from 10th catalog");
   st.executeUpdate("disconnect catalog " + catalog10 );
}// end of multi_disconnect_catalog



   @Override
   public void run() {

      // Declare nouns, parameters and attributes
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String til = null;
      String commitText = null;
      Connection con = null;
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      Statement st = null;
      PreparedStatement pst = null;
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      int columnTotal = 0;
      String phase = "";          // used for better info in error messages
      String selectStr = "";      // SQL Select string
      PrintWriter fHandle = null;

      // get the parameters
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      til = (String) argList.get("TIL");
      commitText = (String) argList.get("commit");

      // These fields must be set before multi_connect_catalog, the select text and
      // multi_disconnect_catalog use them.
      cdb1 = (String) argList.get("cdb1");
      cdb2 = (String) argList.get("cdb2");
      cdb3 = (String) argList.get("cdb3");
      cdb4 = (String) argList.get("cdb4");
      cdb5 = (String) argList.get("cdb5");
      cdb6 = (String) argList.get("cdb6");
      cdb7 = (String) argList.get("cdb7");
      cdb8 = (String) argList.get("cdb8");
      cdb9 = (String) argList.get("cdb9");
      cdb10= (String) argList.get("cdb10");

      catalog1 = (String) argList.get("catalog1");
      catalog2 = (String) argList.get("catalog2");
      catalog3 = (String) argList.get("catalog3");
      catalog4 = (String) argList.get("catalog4");
      catalog5 = (String) argList.get("catalog5");
      catalog6 = (String) argList.get("catalog6");
      catalog7 = (String) argList.get("catalog7");
      catalog8 = (String) argList.get("catalog8");
      catalog9 = (String) argList.get("catalog9");
      catalog10= (String) argList.get("catalog10");


      // the commit flag is only reported in the log
      if (commitText != null)
         commitFlag = true;
      // set the transaction isolation level
      if (til == null)
         til = "";
      // Codes are compared without regard to case. An unknown non-empty code returns from run()
      // without connecting, and an absent or empty code keeps READ UNCOMMITTED.
      if (til.equalsIgnoreCase("RU")) {
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      } else if (til.equalsIgnoreCase("RC")) {
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      } else if (til.equalsIgnoreCase("RR")) {
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      } else if (til.equalsIgnoreCase("S")) {
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      } else  // Check if TIL is populated
		  if (!til.equals("")) {
		     System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
		     logMessage("Invalid transaction isolation level specified: " + til);
		     // Nothing has been opened yet, so returning here needs no cleanup.
		     return;
		  } else {
		     System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
		     logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		     // Continues with the default READ UNCOMMITTED level set above.
		  }// end of check til

      // check to see if the username, dbname, hostname and service were specified
      if (!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("")) {
         // execute the test
         driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
         url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
         logMessage("Database: " + dbname);
         logMessage("Host:     " + hostname);
         logMessage("Service:  " + service);
         logMessage("Driver class: " + driverClass);
         logMessage("URL: " + url);
         logMessage("username: " + username);
         logMessage("password: ********");
         logMessage("Commit: " + commitFlag);

         // A failure at any step inside this try skips all later steps, including the disconnects,
         // and continues to the cleanup block below.
         try {
            // Create the driver class and get the connection
            Class.forName(driverClass);

            phase = "creating connection!!!";

            con = DriverManager.getConnection(url, username, password);
            // The level is set before autocommit is turned off and before the statement is
            // created. The switch below reports the level the connection returns, not the one
            // requested.
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);

            // Check the transaction isolation level
            int currentTIL = con.getTransactionIsolation();
            // JDBC defines these values as 1 READ_UNCOMMITTED, 2 READ_COMMITTED, 4 REPEATABLE_READ
            // and 8 SERIALIZABLE; any other value goes to the default branch.
            switch  (currentTIL) {
               case (1)  :	{
                                logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                                break;
                            }
               case (2)  :	{
                                logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                                break;
                            }
               case (4)  :	{
                                logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                                break;
                            }
               case (8)  :	{
                                logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                                break;
                            }
               default:     {
                                logMessage("Transaction isolation set to nothing");
                                break;
                            }
            }
            // Now after the transaction isolation level has been set, create the statement
            phase = "create statement";
            st = con.createStatement();

            phase = "connect into catalogs";
            multi_connect_catalog( st);

            logMessage("Select some table");


            // No join condition is given, so the ten tables are cross-joined: 2 rows per table
            // yields 2^10 = 1024 result rows. The catalog names appear unquoted, so they must be
            // plain identifiers.
            selectStr =
               "select AB1.code, AB2.code, AB3.code, AB4.code, AB5.code, AB6.code, AB7.code, AB8.code, AB9.code, AB10.code " +
               "from " + catalog1 + ".pub.branchcode AB1, " +
                         catalog2 + ".pub.branchcode AB2, " +
                         catalog3 + ".pub.branchcode AB3, " +
                         catalog4 + ".pub.branchcode AB4, " +
                         catalog5 + ".pub.branchcode AB5, " +
                         catalog6 + ".pub.branchcode AB6, " +
                         catalog7 + ".pub.branchcode AB7, " +
                         catalog8 + ".pub.branchcode AB8, " +
                         catalog9 + ".pub.branchcode AB9, " +
                         catalog10 + ".pub.branchcode AB10 ";


           // The trimmed thread id names the file, so "12 " gives thread12.out. An open failure
           // ends the whole JVM with status 1.
           try {
              // create the output file
              FileOutputStream f = new FileOutputStream("thread" + threadID.trim() + ".out");
              // create a print stream to the output file
              fHandle = new PrintWriter(f);
           } catch (FileNotFoundException fi) {
              System.err.println("Unexpected out file create error: " + fi.getMessage());
              System.exit(1);
           } catch (IOException e) {
              System.err.println("Unexpected I/O exception: " + e.getMessage());
              System.exit(1);
            }  // end open output file try

           // write out the SQL Statement to the output file
           fHandle.println(selectStr);

           // The statement reaches the file before it is executed.
           fHandle.flush();

           phase = "create prepare statement";
           // Here the query follows the connects directly; this class has no synchronization step
           // between them.
           pst = con.prepareStatement(selectStr);

           phase = "execute prepare statement";
           rs = pst.executeQuery();

           // get the result set meta data
           rsmd = rs.getMetaData();
           columnTotal = rsmd.getColumnCount();

           // fetch the result
           phase =  "fetch the result";
           // Each row is printed as tab-terminated column values, with NULL shown as "null",
           // followed by a newline. Flushing per row keeps the rows already written if the fetch
           // fails partway.
           while (rs.next()) {
              for (int i = 1; i <= columnTotal; i++) {
                 fHandle.print(rs.getString(i) + "\t");
              } // end of for

              fHandle.println();
              fHandle.flush();

           }  // end while rs.next()

           phase =  "close the result";
           // Closing the result set comes before the catalogs are detached.
           rs.close();

           phase = "disconnect catalogs";
           // Runs only when the query and fetch succeeded.
           multi_disconnect_catalog( st);

           fHandle.close();

      } catch (SQLException ex) {
           System.out.println("Failed while " + phase + " - message " + ex.getMessage());
           logMessage("SQL Exception received while " + phase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());


      } catch (java.lang.ClassNotFoundException fex) {
           System.out.println("Unable to instantiate JDBC driver");
           logMessage("Unable to instantiate JDBC driver");
      } catch (Exception e) {
           System.out.println("Unexpected exception received in " + phase);
           logMessage("Unexpected exception received");
           e.printStackTrace();
      }  // end of try generating the select statement

      // Reached after success and after a caught failure alike. The statement is closed before the
      // connection.
      try {

             phase = "close the statement";
             st.close();

             phase = "close the prepare statement";
             // Skipped when the failure came before the statement was prepared.
             if (pst != null)
                pst.close();

             phase = "close the connection";
             con.close();

      } catch (SQLException ex) {
             System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
             logMessage("SQL Exception received in " + phase);
             logMessage("SQLState: " + ex.getSQLState());
             logMessage("Message:  " + ex.getMessage());
             logMessage("Error Code:   " + ex.getErrorCode());
      } catch (Exception e) {
            System.out.println("Unexpected exception received in " + phase);
            logMessage("Unexpected exception received");
            e.printStackTrace();
      }  // end of try to close the statement and connection

      } else { // end of check for username, dbname, hostname and service
         // send out message 'missing parameters'
         String errorString = "stressmdbq2 - missing parameters:";

         // Each empty value adds its name, so an empty username alone gives "stressmdbq2 - missing
         // parameters: username".
         if (username.equals(""))
            errorString += " username";
         if (dbname.equals(""))
            errorString += " dbname";
         if (hostname.equals(""))
            errorString += " hostname";
         if (service.equals(""))
            errorString += " service";

         System.out.println(errorString);
         logMessage(errorString);

      }
   }  // end of run()
}  // end of stressmdbq2
