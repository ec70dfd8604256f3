/*
 * Connects with the settings from Common.getList and prints six identification values from
 * DatabaseMetaData: database product name and version, driver name and version, and driver major
 * and minor version numbers. The name and version strings count as valid only when non-empty, and
 * the driver name must contain a fixed marker substring. The four string cases each catch
 * SQLException on their own, so one failure does not stop the others. Any other exception lands in
 * the outer catch, which skips every case still to run.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * tests for...
 *
 * DataBaseMetaData methods
 *
 */
public class tst80401 {
   private String url;
   private String username;
   private String password;
   private String driver;
   private int caseNo=1;
   private int testNo=80401;

   private Connection con;
   private Statement stmt;

   /**
    * Connects with auto-commit off. On failure it prints the error and FAILED but still returns,
    * with con left null.
    */
   public tst80401()
   {
      // Positions 0 to 3 hold driver, URL, user name and password.
      String [] list = Common.getList();

      driver   = list[0];    // name of driver
      url      = list[1];    // database instance
      username = list[2];    // username
      password = list[3];    // password

      try
      {
         Class.forName(driver);
         con = DriverManager.getConnection(url,username,password);
         System.out.println("connected to database.");
         con.setAutoCommit(false);
         stmt = con.createStatement();
      }
      catch( SQLException sql )
      {
         System.out.println(sql.getMessage());
         System.out.println(sql.getSQLState());
         System.out.println(sql.getErrorCode());
         Common.printStatus("FAILED");
      } 
      catch ( Exception e )
      {
         System.out.println(e);
		 Common.printStatus("FAILED");
      }
   }

   public void execute()
   {
      try
      {
        // With con null this throws NullPointerException, which goes straight to the outer catch,
        // so no case runs.
        DatabaseMetaData dbmd = con.getMetaData();
		String product_name;
		String product_ver;
		String driver_name;
		String driver_version;
		int driver_maj_ver;
		int driver_min_ver;

		Common.printTest("DataBaseMetaData methods");

		try
		{
                Common.printTestNo( caseNo++ , testNo );
                Common.printTest("DatabaseMetaData", "getDatabaseProductName()");
				// The product name is fetched twice, once for the raw printout and once for the
				// length check below.
				Common.printOut(dbmd.getDatabaseProductName());
				product_name = dbmd.getDatabaseProductName();
				// A null name would throw NullPointerException here. The SQLException catch does
				// not handle it, so the run ends in the outer catch.
				if (product_name.length() > 0)
				   System.out.println("product name string is :"+product_name.toString());
				else
				   System.out.println("product name string is invalid!");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		try
		{
                Common.printTestNo( caseNo++ , testNo );
                Common.printTest("DatabaseMetaData", "getDatabaseProductVersion()");
		        product_ver  = dbmd.getDatabaseProductVersion();
				if (product_ver.length() > 0)
				   System.out.println("product_version string is : "+product_ver);
				else
				   System.out.println("product_version string is invalid!");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		try
		{
                Common.printTestNo( caseNo++ , testNo );
                Common.printTest("DatabaseMetaData", "getDriverName()");
       	        driver_name = dbmd.getDriverName();
         		// indexOf is case-sensitive and returns -1 when the marker is absent, so an
         		// occurrence at any position passes.
         		if (driver_name.indexOf("JDBC-PROGRESS") >= 0 )
		        	System.out.println("string JDBC-PROGRESS in driver name - PASS"); 
      		else
	   	       	System.out.println("no \"JDBC-PROGRESS\" in driver name - FAIL"); 
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		try
		{
                Common.printTestNo( caseNo++ , testNo );
                Common.printTest("DatabaseMetaData", "getDriverVersion()");
		        driver_version = dbmd.getDriverVersion();
				if (driver_version.length() > 0)
				   System.out.println("driver version string is :"+driver_version.toString());
				else
				   System.out.println("driver version string is invalid!");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		Common.printTestNo( caseNo++ , testNo );
		Common.printTest("DatabaseMetaData", "getDriverMajorVersion()");
	    // getDriverMajorVersion and getDriverMinorVersion return plain ints and declare no
	    // SQLException, so these two cases need no inner try.
	    driver_maj_ver = dbmd.getDriverMajorVersion(); 
        System.out.println("driver major version is :"+driver_maj_ver);	      

		Common.printTestNo( caseNo++ , testNo );
		Common.printTest("DatabaseMetaData", "getDriverMinorVersion()");
	    driver_min_ver = dbmd.getDriverMinorVersion();
   	    System.out.println("driver minor version is :"+driver_min_ver);

		}
	    catch (Exception e2)
	    {
			// Prints the exception only. No FAILED status is written for it.
			System.out.println(e2);
	    }
	}
   public static void main(String[] arg)
   {
      new tst80401().execute();
   }
}
