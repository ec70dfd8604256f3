/*
 * Connects to the database given by Common.getList and prints DatabaseMetaData results about
 * foreign and primary keys among tables in the ccall schema. The constructor opens the connection
 * and turns off auto-commit, and execute must be called afterwards to read the metadata from that
 * connection. execute runs four sections, each in its own try block, so an SQLException in one
 * section prints the error and FAILED while the next section still runs. Every case is announced
 * through Common.printTestNo with the shared caseNo counter, which rises by one per case across
 * all sections.
 */
package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80420
{

    private  String url;
    private  String username;
    private  String password;
    private  String driver;
    /**
     * Running case counter, post-incremented at each printTestNo call; when every section
     * completes, the cases are numbered 1 through 14.
     */
    private int caseNo=1;
    /**
     * Fixed identifier printed alongside every case number.
     */
    private int testNo=80420;

    private Connection con;
    private Statement stmt;

  public tst80420()
  {
      // The array is read by position: index 0 is the driver class, 1 the URL, 2 the user name and
      // 3 the password. It needs at least four entries, or this throws before the try block is
      // reached.
      String [] list = Common.getList();
      driver = list[0];
      url = list[1];
      username = list[2];
      password = list[3];

      try
      {
          // Loading the driver class by name lets it register with DriverManager before the
          // connection request; a ClassNotFoundException is handled by the generic catch below.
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
          // After a failure here con stays null, so a later execute call throws a
          // NullPointerException at getMetaData, and execute's outer catch prints it.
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


  /**
   * No pass or fail decision is made on the returned rows; only an SQLException leads to a FAILED
   * status.
   */
  public void execute()
  {
      try
      {
            	    // creating database metadata
          DatabaseMetaData dbmd = con.getMetaData();

          // print the section header
          Common.printTest("DataBaseMetaData methods");

          //  getCrossReference() methods

              try
              {
          	// will provide the comprehensive list of cross reference available in the catalog while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getCrossReference" + "(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog,"+ " String foreignSchema, String foreignTable) ");
          	Common.printTestNo(caseNo++,testNo);
          	// Parent table vendor and child table far_vend, both in schema ccall; the null catalog
          	// means catalog does not narrow the search.
          	Common.printTest("DatabaseMetaData","getCrossReference(null, \"ccall\", \"vendor\", null, \"ccall\", \"far_vend\")");
		Common.printResult(dbmd.getCrossReference(null, "ccall", "vendor", null, "ccall", "far_vend"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getCrossReference(\"\", null, \"vendor\", null, \"ccall\", \"far_vend\")");
          	// Cases with an empty-string catalog make no metadata call and print only this
          	// message, but caseNo has already advanced, so later case numbers do not shift.
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	// The same child table far_vend is checked against a second parent, farmer.
          	Common.printTest("DatabaseMetaData","getCrossReference(null, \"ccall\", \"farmer\", null, \"ccall\", \"far_vend\")");
          	Common.printResult(dbmd.getCrossReference(null, "ccall", "farmer", null, "ccall", "far_vend"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getCrossReference(null, \"ccall\", \"market\", null, \"ccall\", \"vendmark\")");
          	Common.printResult(dbmd.getCrossReference(null, "ccall", "market", null, "ccall", "vendmark"));

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getExportedKeys() methods

              try
              {
          	// will provide the comprehensive list of reference columns available in the schema while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getExportedKeys(String catalog, String schema, String table)");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getExportedKeys(null, null, \"farmer\")");
		// With a null catalog and a null schema, the lookup is narrowed by the table name farmer
		// alone.
		Common.printResult(dbmd.getExportedKeys(null, null, "farmer"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getExportedKeys(\"\", \"\", \"vendor\")");
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getExportedKeys(\"\", null, \"vendor\")");
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getExportedKeys(null, \"ccall\", \"market\")");
          	Common.printResult(dbmd.getExportedKeys(null, "ccall", "market"));

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getImportedKeys() methods

              try
              {
          	// will provide the comprehensive list of reference columns available in the schema while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getImportedKeys(String catalog, String schema, String table)");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getImportedKeys(null, null, \"far_vend\")");
		Common.printResult(dbmd.getImportedKeys(null, null, "far_vend"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getImportedKeys(null, \"\", \"vendmark\")");
          	// An empty schema string, unlike null, selects only tables that have no schema, so
          	// this case can return different rows from a null-schema call.
          	Common.printResult(dbmd.getImportedKeys(null, "", "vendmark"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getImportedKeys(\"\", \"\", \"far_vend\")");
          	System.out.println("Optional feature not implemented now");

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getPrimaryKeys() methods

              try
              {
          	// will provide the comprehensive list of primary key columns available in the schema while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getPrimaryKeys(String catalog, String schema, String table)");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getPrimaryKeys(null, null, \"farmer\")");
		Common.printResult(dbmd.getPrimaryKeys(null, null, "farmer"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getPrimaryKeys(null, \"\", \"jumble\")");
          	Common.printResult(dbmd.getPrimaryKeys(null, "", "jumble"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getPrimaryKeys(\"\", \"\", \"test02\")");
          	System.out.println("Optional feature not implemented now");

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
          // Reached when getMetaData itself fails, in which case none of the per-section blocks
          // run.
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
      }
      catch (Exception ex)
      {
          // Catches any other exception, including a NullPointerException from a connection that
          // never opened; unlike the SQLException path, it prints no FAILED status.
          System.out.println(ex);
      }
  }

    /** main method
     * create test suite instance and run test
     */
    public static void main(String[] arg)
    {
            (new tst80420 ()).execute ();
    }

}
