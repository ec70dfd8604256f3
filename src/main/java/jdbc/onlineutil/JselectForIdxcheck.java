/*
 * Runs a select loop against a table over one JDBC connection per thread. Each thread builds a
 * select whose where clause comes from the usefields type string, prepares it, and waits at the
 * static Rendezvous; then the first thread of this class writes flagidx. Afterwards the thread
 * queries record ids one at a time, wrapping around the table's row count, and commits or rolls
 * back on every hundredth id. The loop runs until a file named endflagfile appears or an error
 * sets stopflag. The constructor joins the rendezvous, and run calls leave on its exit paths.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Random;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JselectForIdxcheck extends ThreadParent {

  /**
   * This field is static, so all threads of this class share one Rendezvous. Each instance joins
   * it in the constructor. run calls leave on its two early returns, before both System.exit
   * calls, and at the end of both branches of the parameter check.
   */
  static Rendezvous syncPoint = new Rendezvous();

  public JselectForIdxcheck() {
    syncPoint.join();
  }

  /**
   * Each of the len characters is drawn with randomGen from the 62 letters and digits, so len 3
   * gives something like "aZ7". A len of 0 or less returns the empty string.
   */
  private String makeRandomString(int len) {
    String randomChars="abcdefghijklmnopqrstuvwxyz0123456789" +
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal="";

    for (int i=0;i<len;i++) {
      int stridx=randomGen.nextInt(randomChars.length());
      returnVal=returnVal+randomChars.charAt(stridx);
    }
    return returnVal;

  }
  /**
   * This Random is per instance and unseeded, so its sequence differs from run to run.
   */
  private Random randomGen = new Random();

  /**
   * This pair is separate from the same-named fields in JschemaForIdxcheck, so one thread of each
   * class can write flagidx.
   */
  static boolean idxflag = false;
  static Integer idxSync = new Integer(0);

  public void run() {
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String driverClass = null;
    String url = null;

    String table = null;
    String usefields = null;
    String sorder = null;
    // Holds one Character per used field, in column order. Its size is the number of placeholders,
    // and each entry decides how that placeholder is bound.
    Vector fieldtypes = new Vector();

    String til = null;
    String commitText = null;
    String lenText = null;
    Connection con = null;
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    PreparedStatement pst = null;
    Statement st = null;
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    int len = 0;
    final int defaultLen = 20;

    boolean stopflag = false;
    boolean commitFlag = false;
    String stmtText = "";
    String selectText = "";

    String phase = "";
    String parmTranslated = "";

    int i = 0;
    int cTotal = 0;
    int retry = 0;

    int recid =1;
    int totalRec = 0;
    int columnTotal = 0;

    int errorcode = 0;

    // The path is relative to the working directory; the file's existence is the normal way to end
    // the select loop.
    File fexist  = new File("endflagfile");
    PrintWriter fHandle = null;

    // Retrieve database username / password / service from parameters

    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    driverClass = (String) argList.get("driver");
    url = (String) argList.get("url");
    table = (String) argList.get("table");
    usefields = (String) argList.get("usefields");
    sorder = (String) argList.get("sorder");
    lenText = (String) argList.get("len");

    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");

    // Only len is numeric here. A bad value leaves the rendezvous before returning, so the other
    // threads are not left counting this one.
    try {
      parmTranslated = "len";
      if (lenText != null)
        len = Integer.parseInt(lenText);
    } catch (NumberFormatException e) {
      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate "+ parmTranslated +" value");
      syncPoint.leave();
      return;
    }

    if (commitText != null)
      commitFlag = true;

    // Later, anything other than asc, compared case-insensitively, gives descending order.
    if(sorder == null || sorder.equals(""))
      sorder="asc";

    // As in the schema thread, a missing or empty TIL means READ UNCOMMITTED.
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
      System.out.println("Thread "+threadID+"Invalid transaction isolation level "+"specified: "+til);
      logMessage("Invalid transaction isolation level specified: "+til);
      syncPoint.leave();
      return;
    } else {
      System.out.println("Transaction isolation level not specified - "+"using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }

    // Unlike the schema thread, usefields is also required, because the select cannot be built
    // without it.
    if (!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") &&
        driverClass != null && url != null && table!= null && usefields!= null) {

      if (len == 0) {
        logMessage("String length not specified - assuming "+defaultLen+" bytes");
        len = defaultLen;
      }

      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     "+ hostname);
      logMessage("Service:  "+ service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Primary table: "+ table);
      logMessage("usefields: "+ usefields);
      logMessage("String length: " + len);
      logMessage("Commit: "+ commitFlag);
      logMessage("Select Order: "+ sorder);

      try {
        Class.forName(driverClass);
        phase = "creating connection";
        con = DriverManager.getConnection(url, username, password);
        logMessage("IS CONNECTED");

        // Set transaction isolation for this connection and turn autocommit off
        con.setTransactionIsolation(isolationLevel);
        con.setAutoCommit(false);
        int currentTIL = con.getTransactionIsolation();
        switch(currentTIL) {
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
        default:
          logMessage("Transaction isolation set to nothing") ;
          break;
        }

        /* count the records of the primary table */

        st = con.createStatement();
        // totalRec sets the range of record ids. If the query returns no row, it stays 0.
        rs  = st.executeQuery("select count(*) from "+table);
        if(rs.next()) {
          totalRec= rs.getInt(1);
        }
        rs.close();
        st.close();

        logMessage("Total rec id: "+Integer.toString(totalRec));

        /* make select sql on fields with fixed field names field1,
         * field2 ...; a field marked 'n' in usefields is skipped
         */

        stmtText= "select * from "+table;
        // Position k maps to column field(k+1). For example, usefields "innc" gives "select * from
        // T where field1=? and field4=?" with fieldtypes [i, c]; all 'n' gives no where clause.
        for(int k = 0; k < usefields.length(); k++ ) {
          if( usefields.charAt(k) != 'n') {
            // The first used field adds " where " and each later one adds " and ", so an all-'n'
            // string leaves the select without a where clause.
            if( fieldtypes.isEmpty() )
              stmtText = stmtText+" where field"+Integer.toString(k+1)+"=?";
            else
              stmtText = stmtText+" and field"+Integer.toString(k+1)+"=?";
            fieldtypes.add(new Character(usefields.charAt(k)));
          }
        }

        logMessage(stmtText);
        phase = "creating prepare statement";
        pst = con.prepareStatement(stmtText);

        // must wait here until the other threads reach it
        logMessage("Rendezvous here");
        // The select is prepared before this wait, so an error while preparing goes straight to
        // the outer catch without reaching the rendezvous.
        syncPoint.rendezvous();

        // This runs after the rendezvous, and only the first thread of this class to enter writes
        // flagidx; the others see idxflag set and skip it.
        synchronized(idxSync) {
          logMessage("enters synchronized");
          if(!idxflag) {
            logMessage("signal idxcheck to run");
            idxflag = true;
            try {
              FileOutputStream f = new FileOutputStream("flagidx");
              fHandle = new PrintWriter(f);
            } catch (FileNotFoundException fi) {
              System.err.println("Unexpected out file create error: " + fi.getMessage());
              syncPoint.leave();
              System.exit(1);
            } catch (IOException e) {
              System.err.println("Unexpected I/O exception: " + e.getMessage());
              syncPoint.leave();
              System.exit(1);
            }
            fHandle.println("Ready for idxcheck online");
            fHandle.flush();
            fHandle.close();
          }
          logMessage("leaves synchronized");
        }

        /* select records by record id, wrapping around the total,
         * until the end flag file appears or an error stops the loop
         */

        if (sorder.equalsIgnoreCase("asc"))
          recid = 1;
        else
          recid = totalRec;

        // Ascending starts at id 1 and descending at totalRec. The end file is checked before each
        // query, so if it already exists, no select runs.
        while(!fexist.exists() && !stopflag) {
          try {
            // 'i' binds recid, 'l' binds recid*2, 'b' binds false, 'c' binds "xxx" plus recid, 'd'
            // binds recid as a decimal, and 'D' and 'T' bind fixed values; any other letter binds
            // nothing. With "innc" and recid 7, the parameters are 7 and "xxx7".
            for(int k = 0; k< fieldtypes.size(); k++) {
              char ftype = ((Character)fieldtypes.get(k)).charValue();

              switch (ftype) {
              case 'i':
                pst.setInt(k+1,recid);
                break;
              case 'l':
                pst.setInt(k+1,recid*2);
                break;
              case 'b':
                pst.setBoolean(k+1,false);
                break;
              case 'c':
                pst.setString(k+1,"xxx"+Integer.toString(recid));
                break;
              case 'd':
                pst.setBigDecimal(k+1, new BigDecimal(Integer.toString(recid)));
                break;
              case 'D':
                // Only the value parsed on the next line reaches the statement; the same holds for
                // the timestamp below.
                Date date_setty = new Date(980366400000L);
                date_setty = Date.valueOf("2003-10-10");
                pst.setDate(k+1,date_setty);
                break;
              case 'T':
                Timestamp timestamp_setty = new Timestamp(25035912512350392L);
                timestamp_setty = Timestamp.valueOf("2005-06-13 16:43:53.000");
                pst.setTimestamp(k+1,timestamp_setty);
                break;
              }
            }

            phase = "Execute prepare statement";

            rs = pst.executeQuery();
            rsmd = rs.getMetaData();

            /* number of fields in the table */

            cTotal =  rsmd.getColumnCount();

            // Every column of every row is read as a string, so the whole result is fetched and
            // converted; the values themselves are discarded.
            while(rs.next()) {
              for(int r =1; r<= cTotal; r++) {
                rs.getString(r);
              }
            }

            // This uses the id just queried, before it advances, so the transaction ends after ids
            // 100, 200 and so on, by commit or by rollback as set.
            if ((recid % 100) == 0) {
              if (commitFlag) {
                phase = "Commit the work";
                con.commit();
              } else {
                phase = "Rollback the work";
                con.rollback();
              }
            }
            rs.close();

            // With totalRec 250, ascending goes 249, 250, then 250%250+1 = 1. A count of 0 makes
            // the modulo throw ArithmeticException, which the generic catch turns into a stop.
            // Descending goes 3, 2, 1, 0, then back to totalRec, so id 0 is queried once per lap.
            if (sorder.equalsIgnoreCase("asc"))
              recid = recid%totalRec+1;
            else {
              if(recid <= 0)
                recid = totalRec;
              else recid -- ;
            }

            // Only a success clears the count, so five failures in a row on the same id are needed
            // to stop the thread.
            retry  = 0;
            // log the select progress every 1000 rows
            if( recid %1000 == 0 )
              logMessage("done selecting at row: "+Integer.toString(recid));
          } catch (SQLException ex) {
            // Only these two error codes are retried, and the log calls them lock failures. recid
            // is not advanced, so the same id is queried again. The fifth failure in a row sets
            // stopflag, and any other SQL error stops the loop at once.
            errorcode = ex.getErrorCode();
            if ((errorcode == -210015)||
                (errorcode== -210005)){
              retry++;
              logMessage("Can't get lock, try: "+Integer.toString(retry));
              if(retry ==5) {
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + errorcode);
                stopflag = true;
                logMessage("give up after try 5 times to get the locks, "+
                "should investigate if you set the sql time out big, this mean the client wait"+
                " so long to get the lock, why the lock never release???");
              }
            } else {
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState: " + ex.getSQLState());
              logMessage("Message:  " + ex.getMessage());
              logMessage("Error Code:   " + errorcode);
              stopflag = true;
            }
          } catch (Exception e) {
            // Any non-SQL failure inside the loop, including the zero-count modulo, ends the loop
            // after one log line.
            logMessage("Unexpected exception when"+phase);
            stopflag = true;
          }
        } // end while loop
      } catch (SQLException ex) {
        System.out.println(
            "Thread " + threadID + " failed while " + phase + " - message: "
                    + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());

      } catch (java.lang.ClassNotFoundException fex) {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

      // pst is closed before con. If pst is null because the connection or prepare failed, or if
      // its close throws, con.close is skipped.
      try {
        phase = "Close the statement";
        pst.close();
        phase = "Close the connection";
        con.close();
      } catch (SQLException ex) {
        System.out.println(
            "Thread " + threadID + " failed while " + phase + " - message: "
                + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }
      // The rendezvous is left only after the connection work and cleanup are done.
      syncPoint.leave();
    } else {
      // Each missing setting is appended in turn; for example, a missing table and usefields gives
      // "JselectForIdxcheck - missing parameters: table usefields".
      String errorString="JselectForIdxcheck - missing parameters:";
      if (username.equals(""))
        errorString=errorString+" username";
      if (dbname.equals(""))
        errorString=errorString+" dbname";
      if (hostname.equals(""))
        errorString=errorString+" hostname";
      if (service.equals(""))
        errorString=errorString+" service";
      if (table == null)
        errorString=errorString+" table";
      if (usefields == null)
        errorString=errorString+" usefields";
      if (driverClass == null)
        errorString=errorString+" driver";
      if (url == null)
        errorString=errorString+" url";
      System.out.println(errorString);
      logMessage(errorString);
      syncPoint.leave();
    }
  }
}
