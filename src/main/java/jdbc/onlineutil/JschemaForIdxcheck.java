/*
 * Creates a test schema and fills it with random rows over one JDBC connection per thread, taking
 * its settings from the inherited argList map. run parses and defaults the parameters, connects
 * with autocommit off, then calls doCreate to execute the DDL in a .sql file named after the
 * table, and doInsert to load that table. Between those two calls, the first thread of this class
 * to arrive writes a file named flagidx, guarded by the static idxflag and idxSync pair. It then
 * repeats create and insert for PUB.ignore from ignore.sql on the same connection with the same
 * random generator.
 */
package jdbc.onlineutil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

public class JschemaForIdxcheck extends ThreadParent {

  /* Create tables and indexes by running the statements read
   * from the file <sfile>.sql. Each statement ends with ';'
   * and may span several lines.
   */

  public void doCreate(Connection con, Statement stmt,String sfile, String phase)
      throws SQLException, Exception {

    String stmtText = "";
    String str ="";
    String subSQL = "";

    phase = "create statement for table and index";
    stmt = con.createStatement();
    String SQL_FILE = sfile + ".sql";
    // The path is resolved against the working directory. A missing file throws
    // FileNotFoundException, which reaches the generic Exception catch in run rather than its
    // SQLException catch.
    BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));

    while ((str = in.readLine())!= null ) {
      subSQL = str.trim();
      // A ';' inside a line does not split it, so two statements on one line are sent together as
      // one text. A blank line adds only a space.
      if(subSQL.endsWith(";")) {
        subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
        stmtText=stmtText +subSQL;
        logMessage(stmtText);
        phase = "execute update for creating table/index";
        stmt.executeUpdate(stmtText);
        stmtText="";
      }
      else stmtText=stmtText+subSQL+" ";
    }
    stmt.close();
  }

  /**
   * All nrec rows go through one prepared statement and end with a single commit or rollback, so
   * with autocommit off they form one transaction. Columns 1 and 12 both get the loop counter,
   * running 1 to nrec. The other twelve values come from randGen in a fixed call order, and the
   * pst argument is replaced by the statement prepared here.
   */
  public void doInsert(Connection con, PreparedStatement pst, String tbl,int nrec,
      boolean commitFlag,RandomGenerator randGen,String phase)
      throws SQLException, Exception {

    /* insert nrec records of random data into the specified
     * table, which has a fixed schema of 14 columns
     */

    String insertText = "insert into "+tbl+" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    logMessage(insertText);
    phase = "creating prepare statement for insert";
    pst = con.prepareStatement(insertText);

    // With nrec 0 the loop body never runs, but the commit or rollback below still happens.
    for (int i = 1; i <= nrec; i++) {
      phase = "Set type";
      pst.setInt(1, i);
      pst.setLong(2, randGen.getBigint());
      pst.setString(3, randGen.getVariableString(50, true, 0));
      pst.setString(4, randGen.getFixedString(40, true, 5));
      pst.setString(5, randGen.getFixedString(50, true, 0));
      pst.setBigDecimal(6, randGen.getBigDecimal(2));
      pst.setDate(7, randGen.getDate());
      pst.setTimestamp(8, randGen.getTimestamp());
      pst.setBoolean(9, randGen.getBoolean());
      pst.setString(10, randGen.getFixedString(50, true, 0));
      pst.setString(11, randGen.getFixedString(50, true, 0));
      pst.setInt(12, i);
      pst.setLong(13, randGen.getBigint());
      pst.setString(14, randGen.getFixedString(50, true, 0));

      phase = "Execute Update For Insert";
      pst.executeUpdate();

      // Progress is logged at 100, 200, 300 and so on; a final partial hundred is not logged.
      if (i % 100 == 0)
        logMessage("inserting " + Integer.toString(i) + " records");

    } // end of insertion

    // With commitFlag false, every row inserted above is rolled back.
    if (commitFlag) {
      phase = "Commit the work";
      con.commit();
      logMessage("Done and commit");
    } else {
      phase = "Rollback the work";
      con.rollback();
      logMessage("Done and rollback");
    }
    pst.close();
  }

  /**
   * Both fields are static, so every thread of this class shares them. idxflag records that
   * flagidx has been written, and idxSync is the lock that makes the check and the set one step.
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
    String seedText = null;
    String nrecText = null;

    String til = null;
    String commitText = null;
    String lenText = null;
    Connection con = null;
    PreparedStatement pst = null;
    Statement stmt = null;
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    int len = 0;

    /* used for insert */
    int seed = 0 ;
    int nrec = 0;

    final int defaultLen = 20;

    boolean commitFlag = false;

    String phase = "";
    String parmTranslated = "";

    PrintWriter fHandle =  null;
    RandomGenerator randGen=null;

    // Retrieve database username / password / service from parameters

    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    driverClass = (String) argList.get("driver");
    url = (String) argList.get("url");
    table = (String) argList.get("table");
    seedText = (String) argList.get("seed");
    nrecText = (String) argList.get("nrec");
    lenText = (String) argList.get("len");

    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");

    // parmTranslated names the value being parsed, so the catch can say which one failed. For
    // example, nrec=abc reports "number of record inserted".
    try {
      parmTranslated = "len";
      if (lenText != null)
        len = Integer.parseInt(lenText);

      parmTranslated = "seed";
      if(seedText != null)
        seed = Integer.parseInt(seedText);

      parmTranslated = "number of record inserted";
      if(nrecText != null)
        nrec = Integer.parseInt(nrecText);
    } catch (NumberFormatException e) {
      System.out.println(
          "Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      return;
    }

    // Any commit value at all turns committing on; only an absent key leaves it off.
    if (commitText != null)
      commitFlag = true;

    // A missing or empty TIL means READ UNCOMMITTED.
    if (til == null)
      til = "";
    // The codes RU, RC, RR and S match case-insensitively. Any other non-empty value ends the
    // thread before it connects.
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
      return;
    } else {
      System.out.println("Transaction isolation level not specified - "
          + "using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }

    // Username, dbname, hostname and service are compared with the empty string, while driver, url
    // and table only need to be present. Password is not checked.
    if (!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") &&
        driverClass != null && url != null && table != null ) {

      // Only exactly 0 gets the default, so a negative len stays as given. Seed and nrec also
      // replace negative values.
      if (len == 0) {
        logMessage("String length not specified - assuming "+defaultLen+" bytes");
        len = defaultLen;
      }
      if (seed <= 0) {
        logMessage("seed for random is not specified, assuming 1");
        seed = 1;
      }
      if (nrec <= 0) {
        logMessage("number of records inserted, assuming 10000");
        nrec = 10000;
      }
      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     "+ hostname);
      logMessage("Service:  "+ service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("table: "+ table);
      logMessage("String length: " + len);
      logMessage("Commit: "+ commitFlag);
      // These two log the raw parameter text, so a defaulted seed or nrec shows as null.
      logMessage("Random seed: "+ seedText);
      logMessage("Number of records inserted: "+ nrecText);

      try {
        Class.forName(driverClass);
        phase = "creating connection";
        con = DriverManager.getConnection(url, username, password);

        logMessage("IS CONNECTED");

        // Set transaction isolation for this connection and turn autocommit off

        con.setTransactionIsolation(isolationLevel);
        con.setAutoCommit(false);
        // The level is read back from the connection, so the log reports what the driver applied,
        // which JDBC lets differ from the requested level.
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
        // One generator serves both inserts, so the second table continues the random sequence
        // where the first left off.
        randGen= new RandomGenerator(seed);

        // create first table
        String sqlfile = table.substring
          (table.indexOf(".")+1);
        logMessage(" call doCreate to create table/index from "+sqlfile);
        doCreate(con, stmt,sqlfile, phase);

        // create flag file for idxcheckonline
        // signal the idxrun only once, from the first thread here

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
              System.exit(1);
            } catch (IOException e) {
              System.err.println("Unexpected I/O exception: " + e.getMessage());
              System.exit(1);
            }
            fHandle.println("Ready for idxcheck online");
            fHandle.flush();
            fHandle.close();
          }
          logMessage("leaves synchronized");
        }

        logMessage("call doInsert to insert into new table");
        doInsert(con, pst, table, nrec, commitFlag,randGen,phase);

        // create second table
        String ignoretable = "PUB.ignore";
        String ignorefile = "ignore";
        logMessage("call doCreate to create table/index from "+ignorefile);
        doCreate(con, stmt,ignorefile, phase);

        logMessage("call doInsert to insert into new table");
        doInsert(con, pst, ignoretable, nrec, commitFlag,randGen,phase);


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
      // This runs whether or not the work above succeeded. If the connection was never made, con
      // is null and the resulting exception is handled by the generic catch.
      try {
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

    } else {
      // Each missing setting is appended to the message; for example, no url and no table gives
      // "JschemaForIdxcheck - missing parameters: url table".
      String errorString="JschemaForIdxcheck - missing parameters:";
      if (username.equals(""))
        errorString=errorString+" username";
      if (dbname.equals(""))
        errorString=errorString+" dbname";
      if (hostname.equals(""))
        errorString=errorString+" hostname";
      if (service.equals(""))
        errorString=errorString+" service";
      if (driverClass == null)
        errorString=errorString+" driver";
      if (url == null)
        errorString=errorString+" url";
      if (table == null)
        errorString=errorString+" table";
      System.out.println(errorString);
      logMessage(errorString);
    }

  }
}
