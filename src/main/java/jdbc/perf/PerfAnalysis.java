package jdbc.perf;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This Java class analyzes the data in the Perf database and
 * build a report summarizing the test results, comparing 
 * the results to the baselines of the current, previous and
 * FCS versions.
 *
 */
public class PerfAnalysis {
  //------------------------------------------------------------------------
  //  JDBC driver name
  //------------------------------------------------------------------------
  static final String driver   = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
  
  //-------------------------------------------------------------------------
  //  credentials for the perf database
  //-------------------------------------------------------------------------
  static final String username = "perfmgr";
  static final String password = "CHANGE_ME";

  /**
   * A missing measurement is stored as ZERO and printed as 0.
   */
  static final BigDecimal ZERO = new BigDecimal(0);
  /**
   * Columns are right-aligned to 12 characters by prefixing these spaces and keeping the last 12.
   * For example, "2169.56" becomes "     2169.56". A value longer than 12 characters loses its
   * leading characters.
   */
  static final String TWELVESPACES = "            ";

  public static void main(String[] args) {
    //----------------------------------------------------------------------
    //  the following strings are used to keep track of what we are doing
    //  so that errors can be properly tracked and reported
    //----------------------------------------------------------------------
    String osbits               = null;
    String hostname             = null;
    String service              = null;
    String origProgressVersion  = null;
    String progressVersion      = null;
    String prevProgressVersion  = null;
    String FCSProgressVersion   = null;
    int testIndex               = 0;
    String percentStr           = null;
    String phase                = null;

    String URL                  = null;

    //----------------------------------------------------------------------
    //  these are the JDBC objects that are needed
    //----------------------------------------------------------------------
    Connection con             = null;
    Statement st               = null;
    ResultSet rs               = null;
    PreparedStatement pst      = null;

    int testCount              = 0;
    int minTestNum             = 0;
    int perfIndex              = 0;
    Date testDate              = null;
    String perfStep            = null;
    String opsPerSecStr        = null;
    String avgOpsPerSecStr     = null;
    String prevOpsPerSecStr    = null;
    String FCSOpsPerSecStr     = null;
    BigDecimal[] opsPerSec     = null;
    BigDecimal[] avgOpsPerSec  = null;
    BigDecimal[] prevOpsPerSec = null;
    BigDecimal[] FCSOpsPerSec  = null;
    Vector stepVector          = new Vector();
    Hashtable stepHash         = new Hashtable();

    //----------------------------------------------------------------------
    //  Extract parameters
    //----------------------------------------------------------------------
    if (args.length < 6) {
      System.out.println("Invalid number of arguments supplied\n");
      System.out.println(
        "java jdbc.perf.PerfAnalysis <os+bits> <hostname-of-perfdb> <perfdb-service>\n"+
        "    <current-progress-version> <previous-progress-version>\n"+
        "    <FCS-progress-version>");
      System.exit(1);
    }

    //  extract arguments to variables
    osbits        = args[0];
    hostname      = args[1];
    service       = args[2];
    progressVersion      = args[3];
    prevProgressVersion  = args[4];
    FCSProgressVersion   = args[5];

    //------------------------------------------------------------------------
    //  Instantiate the JDBC driver
    //------------------------------------------------------------------------
    try {
      URL = "jdbc:datadirect:openedge://"+
             hostname + ":"+
             service +
             ";databaseName=perf";

      phase = "connecting to database";      
      Class.forName ( "com.ddtek.jdbc.openedge.OpenEdgeDriver" ); 
      con = DriverManager.getConnection(URL, username, password);
      con.setAutoCommit(false);

      st = con.createStatement();

      //-----------------------------------------------------------------------
      //  first order of business is to make sure that there is data in the PERFSTEPS
      //  table against which the data will be matched
      //-----------------------------------------------------------------------
      phase = "confirming test data presence";
      // testCount sizes every array, and slot i always holds testidx minTestNum+i. Only testidx
      // values from minTestNum to minTestNum+testCount-1 are ever queried, so the steps are
      // expected to be numbered without gaps.
      rs = st.executeQuery("select count(*) from pub.perfsteps");
      rs.next();
      testCount = rs.getInt(1);
      rs.close();

      if (0 == testCount) {
        System.out.println("No test data found");
        System.exit(1);
      }

      //-----------------------------------------------------------------------
      //  another item before we begin is to determine what the lowest
      //  test index value is so that when we create our arrays to house
      //  the operations per seconds each of the arrays will be indexed
      //  based on 0; if there let's say a test index range of 50 through 
      //  74 in the table, these values (50 and 74) fall on the 0 and 24
      //  index boundaries for the arrays
      //-----------------------------------------------------------------------
      phase = "determining lowest test number";
      rs = st.executeQuery("select min(testidx) from pub.perfsteps");
      rs.next();
      minTestNum = rs.getInt(1);
      rs.close();

      //-----------------------------------------------------------------------
      //  make sure we have results present from this version
      //-----------------------------------------------------------------------
      phase = "determining latest test date";
      // Only the most recent run date for this OS and version is reported. The aggregate yields
      // one row even when nothing matches, with a NULL value that wasNull catches; the else branch
      // covers a row-less result.
      pst = con.prepareStatement("select max(testdate) from pub.perfresults "+
            "where osbits=? and "+
                  "progversion=?");
      pst.setString(1,osbits);
      pst.setString(2,progressVersion);
      rs = pst.executeQuery();

      if (rs.next()) {
        testDate = rs.getDate(1);
        if (rs.wasNull()) {
            rs.close();
            pst.close();
            st.close();
            con.close();
            System.out.println("No test data found for Progress version "+progressVersion+ " on OS "+osbits);
            System.exit(1);
        }
      } else {
        rs.close();
        pst.close();
        st.close();
        con.close();
        System.out.println("No test data found for Progress version "+progressVersion+ " on OS "+osbits);
        System.exit(1);
      }
      pst.close();
      st.close();

      //---------------------------------------------------------------------
      //  prepare the operations per second arrays
      //---------------------------------------------------------------------
      opsPerSec     = new BigDecimal[testCount];
      avgOpsPerSec  = new BigDecimal[testCount];
      prevOpsPerSec = new BigDecimal[testCount];
      FCSOpsPerSec  = new BigDecimal[testCount];

      //-----------------------------------------------------------------------
      //  with valid data located, iterate through it to build the operations per
      //  second records in the array
      //-----------------------------------------------------------------------
      phase = "extracting operations per second";
      // If several results share the date for one test, the highest rate is kept. No row for a
      // testidx leaves ZERO in that slot.
      pst = con.prepareStatement(
             "select max(opspersec) "+
               "from pub.perfresults "+
              "where osbits=? "+
                "and progversion=? "+
                "and testdate=? "+
                "and testidx=? group by testidx");

      for (int i=0;i<testCount;i++) {
        //---------------------------------------------------------------------
        //  establish the parameter values for the query
        //---------------------------------------------------------------------
        pst.clearParameters();
        pst.setString(1,osbits);
        pst.setString(2,progressVersion);
        pst.setDate(3,testDate);
        pst.setInt(4,i+minTestNum);

        rs = pst.executeQuery(); 
        if (rs.next()) {
          opsPerSec[i] = rs.getBigDecimal(1);
        } else {
          opsPerSec[i] = ZERO;
        }
        rs.close();
      }
      pst.close();

      //-----------------------------------------------------------------------
      //  now do the same for the baseline
      //  select opspersec from pub.baseline where osbits=? and progversion=? and testidx=?
      //-----------------------------------------------------------------------
      phase = "extracting average operations per second";
      // One statement serves three lookups per test, differing only in version. clearParameters
      // resets it between lookups.
      pst = con.prepareStatement(
             "select opspersec "+
               "from pub.baseline "+
              "where osbits=? "+
                "and progversion=? "+
                "and testidx=?");

      for (int i=0;i<testCount;i++) {
        //---------------------------------------------------------------------
        //  latest build average
        //---------------------------------------------------------------------
        pst.clearParameters();
        pst.setString(1,osbits);
        pst.setString(2,progressVersion);
        pst.setInt(3,i+minTestNum);

        rs = pst.executeQuery(); 
        if (rs.next())
          avgOpsPerSec[i] = rs.getBigDecimal(1);
        else
          avgOpsPerSec[i] = ZERO;
        rs.close();

        //---------------------------------------------------------------------
        //  previous build average
        //---------------------------------------------------------------------
        pst.clearParameters();
        pst.setString(1,osbits);
        pst.setString(2,prevProgressVersion);
        pst.setInt(3,i+minTestNum);

        rs = pst.executeQuery(); 
        if (rs.next())
          prevOpsPerSec[i] = rs.getBigDecimal(1);
        else
          prevOpsPerSec[i] = ZERO;
        rs.close();

        //---------------------------------------------------------------------
        //  FCS build average
        //---------------------------------------------------------------------
        pst.clearParameters();
        pst.setString(1,osbits);
        pst.setString(2,FCSProgressVersion);
        pst.setInt(3,i+minTestNum);

        rs = pst.executeQuery(); 
        if (rs.next())
          FCSOpsPerSec[i] = rs.getBigDecimal(1);
        else
          FCSOpsPerSec[i] = ZERO;
        rs.close();
      }
      pst.close();

      //---------------------------------------------------------------------
      //  extract descriptions from pub.perfsteps
      //---------------------------------------------------------------------
      phase = "extracting test descriptions";
      pst = con.prepareStatement(
      "select testdescr from pub.perfsteps where testidx=?");
      for (int i=0;i<testCount;i++) {
        pst.clearParameters();
        pst.setInt(1,i+minTestNum);
        rs = pst.executeQuery(); 
        rs.next();

        // Descriptions are sorted alphabetically for the report, so stepHash maps each description
        // back to its array slot. If two steps share a description, the later put wins and both
        // sorted rows show that step's numbers.
        stepVector.add(rs.getString(1));
        stepHash.put(rs.getString(1),new Integer(i));
        rs.close();
      }
      pst.close();

      //---------------------------------------------------------------------
      //  At this point all of the data has been extracted or prepared; the
      //  next task is to sort the array and then process it for output
      //---------------------------------------------------------------------
      Collections.sort(stepVector);

      //---------------------------------------------------------------------
      //  display title information
      //---------------------------------------------------------------------
      origProgressVersion = progressVersion;

      // Each version argument must contain a space; only the text before the first space is shown,
      // for example "11.7 build 42" becomes "11.7". Without a space, indexOf returns -1, and the
      // substring throws an exception that neither catch handles.
      progressVersion = progressVersion.substring(0,progressVersion.indexOf(" "));
      progressVersion = TWELVESPACES+progressVersion;
      progressVersion = progressVersion.substring(progressVersion.length()-12,progressVersion.length());

      prevProgressVersion = prevProgressVersion.substring(0,prevProgressVersion.indexOf(" "));
      prevProgressVersion = TWELVESPACES+prevProgressVersion;
      prevProgressVersion = prevProgressVersion.substring(prevProgressVersion.length()-12,prevProgressVersion.length());

      FCSProgressVersion = FCSProgressVersion.substring(0,FCSProgressVersion.indexOf(" "));
      FCSProgressVersion = TWELVESPACES+FCSProgressVersion;
      FCSProgressVersion = FCSProgressVersion.substring(FCSProgressVersion.length()-12,FCSProgressVersion.length());

      phase = "generating test report";
      for (int i=0;i<testCount;i++) {
        // The description is quoted, padded and cut to 25 characters, so a long description loses
        // its closing quote and tail.
        perfStep = "\""+(String)stepVector.elementAt(i)+"\"                         ";
        perfStep = perfStep.substring(0,25);

        //---------------------------------------------------------------------
        //  go to the index value for this particular test from hash table
        //---------------------------------------------------------------------
        perfIndex = ((Integer)stepHash.get((String)stepVector.elementAt(i))).intValue();

        opsPerSecStr = TWELVESPACES+opsPerSec[perfIndex].toString();
        opsPerSecStr = opsPerSecStr.substring(opsPerSecStr.length()-12,opsPerSecStr.length());

        avgOpsPerSecStr = TWELVESPACES+avgOpsPerSec[perfIndex].toString();
        avgOpsPerSecStr = avgOpsPerSecStr.substring(avgOpsPerSecStr.length()-12,avgOpsPerSecStr.length());

        prevOpsPerSecStr = TWELVESPACES+prevOpsPerSec[perfIndex].toString();
        prevOpsPerSecStr = prevOpsPerSecStr.substring(prevOpsPerSecStr.length()-12,prevOpsPerSecStr.length());

        FCSOpsPerSecStr = TWELVESPACES+FCSOpsPerSec[perfIndex].toString();
        FCSOpsPerSecStr = FCSOpsPerSecStr.substring(FCSOpsPerSecStr.length()-12,FCSOpsPerSecStr.length());

        // The header is printed just before the first row, so it appears only when there is at
        // least one test. The title uses the full current version string, while the column heading
        // uses the trimmed one.
        if (0 == i) {
          System.out.println(osbits+" "+origProgressVersion+
                             " executed on "+testDate.toString()+"\n");

          // Column order: latest run, current version baseline, previous version baseline, FCS
          // baseline.
          System.out.println(
          "                                 Latest    "+progressVersion+
          "    "+prevProgressVersion+
          "    "+FCSProgressVersion);
          System.out.println(
          "                           ------------    ------------    ------------    ------------");
        }

        System.out.println(perfStep+"  "+
        opsPerSecStr+"    "+
        avgOpsPerSecStr+"    "+
        prevOpsPerSecStr+"    "+
        FCSOpsPerSecStr);
      }

      con.close();
    } catch (ClassNotFoundException cnfe) {

      System.out.println("JDBC driver class not found - exiting");
      System.exit(1);

    } catch (SQLException se) {

      System.out.println("Failure "+phase);
      System.out.println("Error: "+se.getMessage());
      se.printStackTrace();
      System.exit(1);

    }
  }
}
