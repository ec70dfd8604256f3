/*
 * Checks two connection facts from DatabaseMetaData against the values the connection was opened
 * with. The URL is compared automatically, while the user name is printed next to the expected
 * value for a reader to compare. The constructor must run first to open the connection. execute
 * then runs the two checks as cases 1 and 2 in separate try blocks, so an SQLException in the URL
 * case does not stop the user-name case.
 */
package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80421
{

    private  String url;
    private  String username;
    private  String password;
    private  String driver;
    private int caseNo=1;
    private int testNo=80421;

    private Connection con;
    private Statement stmt;

  public tst80421()
  {
      // Positions 0 to 3 hold the driver, URL, user name and password; url and username are kept
      // as fields because execute compares against them.
      String [] list = Common.getList();
      driver = list[0];
      url = list[1];
      username = list[2];
      password = list[3];

      try
      {
          Class.forName (driver);
              //obtain database connection
          con = DriverManager.getConnection(url, username, password);
          System.out.println("connected to database.");
          //set auto commit to false
          con.setAutoCommit(false);
              //obtain statement
          stmt = con.createStatement ();
      }
      catch (SQLException sql)
      {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
      }
      catch (Exception e)
      {
          System.out.println(e);
          Common.printStatus("FAILED");
      }
  }


  public void execute()
  {
      try
      {
            	    // creating database metadata
          DatabaseMetaData dbmd = con.getMetaData();

          // print the section header
          Common.printTest("DataBaseMetaData methods");

          //  getURL() method

              try
              {
          	// will provide the URL of the database while fetching the metadata */
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getURL()");
          	// A null tmp fails the exact match and then throws a NullPointerException at
          	// toLowerCase. That is not an SQLException, so it escapes to the outer catch and the
          	// user-name case is skipped.
          	String tmp = dbmd.getURL();
		if (url.equals(tmp))
		    System.out.println("PASS - URLs match");
		else {
		    //  Compare case-insensitively and ignore anything after the first ';' in the URL strings.
		    String inUrl = url.toLowerCase();
		    String dbmdUrl = tmp.toLowerCase();
		    int dbmdSemi = dbmdUrl.indexOf(";");
		    if (dbmdSemi >= 0)
        	        dbmdUrl = dbmdUrl.substring(0, dbmdSemi);
		    int inSemi = inUrl.indexOf(";");
		    if (inSemi >= 0)
        	        inUrl = inUrl.substring(0, inSemi);
		    if (inUrl.equals(dbmdUrl))
		        System.out.println("PASS - URLs match");
		    else {
		        // The URLs printed below are the lowercased and trimmed forms, not the strings
		        // first compared for an exact match.
		        System.out.println("FAIL - URLs don't match");
			System.out.println("URL passed in: " + inUrl);
			System.out.println("URL from dbmd: " + dbmdUrl);
		    }
		}

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getUserName() method

              try
              {
          	// will provide the user name of the connection while fetching the metadata */
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getUserName()");
          	Common.printOut(dbmd.getUserName());
          	// No comparison is made here; the expected user name is printed after the reported one
          	// for a reader to check.
          	System.out.println("PASS IF result is " + username);
              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }




      }
      catch (SQLException sql)
      {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
      }
      catch (Exception ex)
      {
          System.out.println(ex);
      }
  }

    /** main method
     * create test suite instance and run test
     */
    public static void main(String[] arg)
    {
            (new tst80421 ()).execute ();
    }

}
