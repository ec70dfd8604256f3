package jdbc.perf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This Java class is used to get an update intensive run of the
 * target JDBC application.
 *
 */
public class JUpdatePerf {
  //------------------------------------------------------------------------
  //  JDBC driver name
  //------------------------------------------------------------------------
  private static final String driver =
     "com.ddtek.jdbc.openedge.OpenEdgeDriver";

  /**
   * main driver function that performs the necessary parameter
   * inspection, runs the update benchmark, then delivers
   * the results to stdout
   */
  public static void main(String[] args) {
    
    //----------------------------------------------------------------------
    //  the following are connection properties that are straight forward
    //----------------------------------------------------------------------
    String username    = System.getProperty("user.name");
    // Only the user name comes from the environment; the password is always empty and there is no
    // way to set it.
    String password    = "";
    // The host is always localhost; service goes after the colon in the URL, so it acts as the
    // port.
    String hostname    = "localhost";
    String service     = null;
    String URL         = null;
    String dbname      = null;
    String table       = null;
    String taskDescr   = null;
    String numPassText = null;
    String numUpsInPassTxt = null;

    //----------------------------------------------------------------------
    //  other variables
    //----------------------------------------------------------------------
    Connection con         = null;
    PreparedStatement pst  = null;
    Statement st           = null;
    ResultSet rs           = null;
    int count              = 0;
    int numPasses          = 1;
    int numUpsInPass       = 1;
    String phase           = "";
    String parmTranslated  = "";
    String errorString     = "";

    //----------------------------------------------------------------------
    //  variables to support timing benchmarks
    //----------------------------------------------------------------------
    long startTimeMillis   = 0;
    long endTimeMillis     = 0;
    long elapsedTimeInMillis = 0;

    //------------------------------------------------------------------------
    //  Extract parameters
    //------------------------------------------------------------------------
    if ((args.length != 5) && (args.length != 6)) {
      //--------------------------------------------------------------------
      //  poll the properties if the command line was not used
      //--------------------------------------------------------------------
      dbname      = System.getProperty("dbname");
      service     = System.getProperty("service");
      table       = System.getProperty("table");
      numPassText = System.getProperty("numpasses");
      numUpsInPassTxt = System.getProperty("numupdates");
      taskDescr   = System.getProperty("taskdescr");
    } else {
      //--------------------------------------------------------------------
      //  translate arguments to system variables
      //--------------------------------------------------------------------
      dbname          = args[0];
      service         = args[1];
      table           = args[2];
      numPassText     = args[3];
      numUpsInPassTxt = args[4];
      if (args.length == 6)
        taskDescr   = args[5];
    }

    //----------------------------------------------------------------------
    //  check the level of parameters
    //----------------------------------------------------------------------
    errorString = "Missing parameters:";
    // Every absent required value is listed on one line before exit 1. taskDescr is optional and
    // only controls whether results are printed.
    if ((dbname          == null) || 
        (service         == null) || 
        (table           == null) ||
        (numPassText     == null) ||
        (numUpsInPassTxt == null) ) {

      if (dbname          == null)
        errorString = errorString + " dbname";

      if (service         == null)
        errorString = errorString + " service";

      if (table           == null)
        errorString = errorString + " table";

      if (numPassText     == null)
        errorString = errorString + " numpasses";

      if (numUpsInPassTxt == null)
        errorString = errorString + " numupdates";

      System.out.println(errorString);
      System.exit(1);
    }

    //----------------------------------------------------------------------
    //  convert the parameters that are numeric
    //----------------------------------------------------------------------
    try {
      // parmTranslated is set before each parse so the catch can name the value that failed. A
      // zero or negative count is accepted and makes the timed loop run zero times.
      parmTranslated = "number-passes";
      if (numPassText != null)
        numPasses = Integer.parseInt(numPassText);

      parmTranslated = "number-updates-in-pass";
      if (numUpsInPassTxt != null)
        numUpsInPass = Integer.parseInt(numUpsInPassTxt);
    } catch (NumberFormatException e) {
      System.out.println("Unable to translate " + parmTranslated + " value");
      System.exit(2);
    }

    //-----------------------------------------------------------------------
    //  here comes the meat - execute the benchmark task with the assumption
    //  that the test table is in place and loaded with only required records
    //-----------------------------------------------------------------------
    try {
      //----------------------------------------------------------------------
      //  generate JDBC URL
      //----------------------------------------------------------------------
      URL = "jdbc:datadirect:openedge://"+
             hostname + ":"+
             service +
             ";databaseName="+dbname;

      //----------------------------------------------------------------------
      //  Instantiate the JDBC driver
      //----------------------------------------------------------------------
      phase = "instantiating driver";
      // Loading the class registers the driver with DriverManager. A missing driver class ends in
      // exit 4.
      Class.forName ( "com.ddtek.jdbc.openedge.OpenEdgeDriver" ); 

      //----------------------------------------------------------------------
      //  establish the Progress connection, turn autocommit off, and
      //  obtain a statement object for the initial insert
      //----------------------------------------------------------------------
      phase = "creating first connection";
      con = DriverManager.getConnection(URL, username, password);
      con.setAutoCommit(false);
      phase = "creating insert statement";
      st = con.createStatement();

      //----------------------------------------------------------------------
      //  establish a new record using a transaction so that it can be
      //  updated the required number of times in the new connection
      //----------------------------------------------------------------------
      phase = "executing first insert";
      // The seed row is inserted and committed on a connection that is then closed, so the insert
      // and its connection setup fall outside the timed section. The second connection sees the
      // committed row.
      st.executeUpdate("insert into "+table+" values " +
                     "(12341234, 'FirstRandom', 'FirstRandom', 12341234, 12341234.56, SYSDATE)");
      st.close();
      con.commit();

      con.close();
      phase = "creating second connection";
      con = DriverManager.getConnection(URL, username, password);
      // With autocommit off, the updates are not committed one by one; they are committed only
      // once per pass, below.
      con.setAutoCommit(false);
      phase = "preparing statement";
      pst = con.prepareStatement("update "+table+" set firstname = ? where firstname = ?");
      
      //----------------------------------------------------------------------
      //  run through the passes of transactions for this particular table
      //----------------------------------------------------------------------
      startTimeMillis = System.currentTimeMillis();
      phase = "updating records";
      for (int i=0;i<numPasses;i++) {
        
        for (int j=0;j<numUpsInPass;j++) {

          //--------------------------------------------------------------------
          //  in the loop, execute the prepared statement in a loop to do 
          //  multiple updates
          //--------------------------------------------------------------------
          phase = "moving to secondrandom";
          // The two updates flip the row to 'SecondRandom' and back, so each inner iteration
          // leaves it as 'FirstRandom' and the next WHERE matches again. Swapping the pair would
          // match nothing on the first iteration.
          pst.setString (1, "SecondRandom");
          pst.setString (2, "FirstRandom");
          count = pst.executeUpdate();
          // Each update must touch exactly one row. Extra rows with the same name, for example
          // ones left by a run that stopped before cleanup, would inflate the work and end the run
          // with exit 6.
          if (1 != count) {
            System.out.println("Invalid record update count: "+ count);
            System.exit(6);
          }

          phase = "moving to firstrandom";
          pst.setString (1, "FirstRandom");
          pst.setString (2, "SecondRandom");
          count = pst.executeUpdate();
          if (1 != count) {
            System.out.println("Invalid record update count: "+ count);
            System.exit(6);
          }

          }
          
        // One commit per pass, so numUpsInPass*2 updates share each transaction.
        con.commit();
      }
      endTimeMillis = System.currentTimeMillis();
      elapsedTimeInMillis = endTimeMillis-startTimeMillis;

      //----------------------------------------------------------------------
      //  wrap up the test by deleting all the update rows from
      //  the test table
      //----------------------------------------------------------------------
      phase = "creating delete statement";
      st = con.createStatement();
      phase = "deleting update record";
      // Both names are deleted, so the row is removed whichever value it ended on, along with any
      // leftovers.
      st.executeUpdate("delete from "+table+" where firstname = 'FirstRandom' "+
                       "or firstname = 'SecondRandom'");
      st.close();
      con.commit();


      //----------------------------------------------------------------------
      //  close the connection; on the way out the door, show the elapsed
      //  time and the update rate of this benchmark
      //----------------------------------------------------------------------
      phase = "closing prepared statement";
      pst.close();

      phase = "closing connection";
      con.close();
      // Without a task description the run prints nothing and still exits 0.
      if (taskDescr != null) {
        System.out.println(taskDescr);

        //  now various notifications on how quickly it operated
        System.out.println("Elapsed time in seconds: "+
          elapsedTimeInMillis/1000.0);
        // Rate = passes / elapsed ms * 1000 * updates per pass * 2 updates per iteration. Example:
        // 10 passes, 100 updates, 4000 ms gives 10/4000*1000*100*2 = 500. An elapsed time of 0 ms
        // gives Infinity rather than an exception.
        System.out.println("Updates per second: "+
          ((((double)numPasses/(endTimeMillis-startTimeMillis))*1000.0)*numUpsInPass*2.0));
      }
      
      //  the grand and glorious exit instruction from this method!!
      System.exit(0);

    } catch (SQLException ex) { // Handle SQLExceptions
        // Exit codes: 0 success, 1 missing parameters, 2 bad number, 3 SQL failure, 4 driver not
        // found, 5 other exception, 6 unexpected update count.
        System.out.println("Program failed while "+phase);
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
        
        try {
          if (con != null)
            con.close();
        } catch(SQLException se) {}

        System.exit(3);
    } catch (ClassNotFoundException fex) {
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(4);
    } catch (Exception e) {
      System.out.println("Unexpected exception received");
      e.printStackTrace();
      System.exit(5);
    } // end catch
  }  // end main
}
