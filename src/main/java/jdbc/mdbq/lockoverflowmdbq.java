/*
 * Runs as a worker thread that opens one JDBC connection, attaches two auxiliary databases to it
 * as named catalogs, then scans the same table in each catalog. run reads its settings from
 * argList, maps the TIL code to an isolation level, checks that the required parameters are
 * non-empty, and opens the connection with auto-commit off. Both catalogs are attached before
 * either select runs, because each select names its table through a catalog prefix. doSelect
 * prepares, executes and drains one select at a time. commitFlag is only logged, and no commit
 * call is made before the statement and connection are closed.
 */
package jdbc.mdbq;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

public class lockoverflowmdbq extends ThreadParent
  {
    /**
     * Prepares its own statement for selectStr, so the pst argument is replaced at once and the
     * caller's variable is left as it was. sphase records the current step so a failure message
     * names where it stopped. Any exception is logged and not rethrown, so run goes on to the next
     * select.
     */
    private void doSelect(PreparedStatement pst, Connection con, String selectStr)
    {
      ResultSet srs = null;
      ResultSetMetaData rsmd = null;
      int TotCol = 0;
      String sphase = "";
      
      // Fetch result set:
      try {
            sphase = "prepare statement in doSelect";
            pst=con.prepareStatement(selectStr);
            sphase = "execute statement in doSelect";
            srs = pst.executeQuery();
            rsmd = srs.getMetaData();
            TotCol = rsmd.getColumnCount();

            sphase = "fetch the result set";
          
            // Rows are advanced past without reading any column, so the driver still has to fetch
            // the whole result set; a 1000-row table costs 1000 next() calls.
            while (srs.next())
            {
            }
            sphase = "close result set";
            srs.close();
            sphase = "close the prepare statement";
            pst.close();
          }
          catch (SQLException ex){
            System.out.println("Failed while " + sphase + " - message " + ex.getMessage());
            logMessage("SQL Exception received while " + sphase );
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
          }
          catch (Exception e) {
            System.out.println("Unexpected exception received in " + sphase);
            logMessage("Unexpected exception received");
            e.printStackTrace();
          }
          
    }

    /**
     * The isolation code is checked before the parameters, so an invalid TIL returns before any
     * connection is attempted. After that, run either does the connect-and-select work or reports
     * every missing parameter.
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
      String til = null;
      String commitText = null;
      String table = "";
      String cdb1 = "";
      String cdb2 = "";
      String catalog1 = "";
      String catalog2 = "";
      Connection con = null;
      ResultSet rs = null;
      Statement st = null;
      PreparedStatement pst = null;
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String phase = "";
      String parmTranslated = "";
      BufferedReader in = null;

      /* Connection information */
      username = (String) argList.get("$username");
      // Connection keys carry a leading $ while the instance options below use plain keys, and
      // each value is cast to String, so argList must hold strings under these keys.
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      driverClass = (String) argList.get("driver");
      url = (String) argList.get("url");

      /* Instance specific options */
      til = (String) argList.get("TIL");
      commitText = (String) argList.get("commit");
      table = (String) argList.get("table");
      cdb1 = (String) argList.get("cdb1");
      cdb2 = (String) argList.get("cdb2");
      catalog1 = (String) argList.get("catalog1");
      catalog2 = (String) argList.get("catalog2");
      
      // Any commit value sets commitFlag, even an empty one, and the flag is only logged.
      if (commitText != null)
      {
        commitFlag = true;
      }
      
      // A missing or empty til falls through to the READ UNCOMMITTED default, while any other
      // unknown code stops the thread.
      if (til == null)
      {
        til = "";
      }
      // Matching ignores case, so "rr" and "RR" both give REPEATABLE_READ.
      if (til.equalsIgnoreCase("RU"))
      {
        isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
      }
      else if (til.equalsIgnoreCase("RC"))
      {
        isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
      }
      else if(til.equalsIgnoreCase("RR"))
      {
        isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
      }
      else if (til.equalsIgnoreCase("S"))
      {
        isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
      }
      else if (!til.equals(""))
      {
        System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
        logMessage("Invalid transaction isolation level specified: " + til);
        return;
      }
      else
      {
        System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
        logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
      }
      // The string parameters are compared with equals, so each one must be present in argList;
      // driverClass is checked for null instead, and url is not checked at all.
      if (   (!username.equals("")) && (!dbname.equals("")) && (!hostname.equals("")) 
          && (!service.equals(""))
          && (!table.equals(""))
          && (!cdb1.equals(""))              
          && (!cdb2.equals(""))
          && (!catalog1.equals("")) 
          && (!catalog2.equals("")) 
          && (driverClass != null))
      {
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("username: " + username);
        logMessage("password: ********");
        logMessage("Commit: "   + commitFlag);
        logMessage("table: "    + table);
        

        try {
            // load driver
            Class.forName(driverClass);
            // phase is set only after the driver class loads, because a load failure has its own
            // ClassNotFoundException catch with a fixed message.
            phase = "creating connection!!!";

            con = DriverManager.getConnection(url, username, password);
            
            // Isolation is set before auto-commit is turned off and is then read back, so the log
            // shows the level the driver accepted rather than the one requested.
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);
            int currentTIL = con.getTransactionIsolation();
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
              // Covers TRANSACTION_NONE and any driver-specific value.
              default:
                logMessage("Transaction isolation set to nothing");
            }
           
            //Connect and Select statements for data
            String conStr1 = "connect '" + cdb1 + "'" + " as catalog " + catalog1;
            // With cdb2 "db2", catalog2 "c2" and table "t", this gives connect 'db2' as catalog
            // c2, and the select below gives select * from c2.t.
            String conStr2 = "connect '" + cdb2 + "'" + " as catalog " + catalog2;
            String stmtText1 = "select * from " + catalog1 + "." + table;
            String stmtText2 = "select * from " + catalog2 + "." + table;
            // Array order fixes the scan order: catalog1's table first, then catalog2's.
            String[] STexts = { stmtText1, stmtText2 };
                    
            phase = "creating statement";
            st = con.createStatement();
            
            // Connect to catalog1:
            logMessage(conStr1);
            phase = "executeUpdate " + conStr1;
            // The connect text goes through executeUpdate on a plain Statement; an exception here
            // skips the second connect and both selects.
            st.executeUpdate(conStr1);
            
            // Connect to catalog2:
            logMessage(conStr2);
            phase = "executeUpdate " + conStr2;
            st.executeUpdate(conStr2);
          
            
            // doSelect catches its own errors, so a failed select on the first catalog still lets
            // the second run.
            for(int i=0;i<STexts.length;i++)
            {
                phase = "Execute prepare statement " + STexts[i];
                doSelect(pst, con, STexts[i]);
            }
           
          }catch (SQLException ex){
            System.out.println("Failed while " + phase + " - message " + ex.getMessage());
            logMessage("SQL Exception received while " + phase );
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
          }
          catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
          }
          catch (Exception e) {
            System.out.println("Unexpected exception received in " + phase);
            logMessage("Unexpected exception received");
            e.printStackTrace();
          }
          
        // Runs after either outcome of the block above, closing the statement before the
        // connection.
        try {
            phase = "close the statement";
            st.close();
            phase = "close the connection";
            con.close();
          }catch (SQLException ex){
            System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase );
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
          }
          catch (Exception e) {
            System.out.println("Unexpected exception received in " + phase);
            logMessage("Unexpected exception received");
            e.printStackTrace();
          }

      } else {
        // Names each blank parameter in turn; for example, an empty table and cdb2 give
        // "lockoverflowmdbq - missing parameters: table cdb2".
        String errorString = "lockoverflowmdbq - missing parameters:";
        if (username.equals("")) errorString += " username";
        if (dbname.equals(""))   errorString += " dbname";
        if (hostname.equals("")) errorString += " hostname";
        if (service.equals(""))  errorString += " service";
        if (table.equals(""))    errorString += " table";
        if (cdb1.equals(""))    errorString += " cdb1";
        if (cdb2.equals(""))    errorString += " cdb2";
        if (catalog1.equals(""))    errorString += " catalog1";
        if (catalog2.equals(""))    errorString += " catalog2";
        if (driverClass == null) errorString += " driver";
        System.out.println(errorString);
        logMessage(errorString);        
      }
    }
      
  }
