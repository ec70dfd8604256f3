/*
 * Prints DatabaseMetaData results for index information, stored procedures and procedure
 * parameters, using LIKE-style patterns for procedure and column names. The constructor opens the
 * connection. execute then fetches the metadata and runs three sections, each in its own try
 * block, numbering cases 1 to 13 through the shared caseNo counter. A section stops at its first
 * SQLException and prints the error and FAILED, and the following section still runs.
 */
package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80422
{

    private  String url;
    private  String username;
    private  String password;
    private  String driver;
    private int caseNo=1;
    private int testNo=80422;

    private Connection con;
    private Statement stmt;

  public tst80422()
  {
      // Index 0 is the driver class, 1 the URL, 2 the user name and 3 the password; the array must
      // hold at least four entries.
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

          //  getIndexInfo() methods

              try
              {
          	// will provide the comprehensive list of index information available in the catalog while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getIndexInfo" + "(String catalog, String schema," + " String table, boolean unique, boolean approximate)");
          	Common.printTestNo(caseNo++,testNo);
          	// Passing unique as true limits rows to unique indexes, and passing approximate as
          	// true lets the driver return approximate statistics instead of exact ones.
          	Common.printTest("DatabaseMetaData","getIndexInfo(null, null, \"jdbcnum\", true, true)");
          	Common.printResult(dbmd.getIndexInfo(null,null,"jdbcnum",true,true));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getIndexInfo(\"\", \"\", \"jdbctest0001\", true, false)");
          	// Variants with an empty-string catalog make no call and print only this message, but
          	// their case number is still used up, so later numbers stay fixed.
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getIndexInfo(\"\", null, \"jdbctest0001\", true, false)");
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getIndexInfo(null, \"\", \"jdbctest0001\", true, false)");
          	// An empty schema selects tables that have no schema, whereas null would not narrow
          	// the search by schema at all.
          	Common.printResult(dbmd.getIndexInfo(null,"","jdbctest0001",true,false));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getIndexInfo(\"\", \"ccall\", \"jdbcnum\", false, true)");
          	System.out.println("Optional feature not implemented now");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getIndexInfo(null, \"ccall\", \"jdbcdate\", false, false)");
          	// With unique set to false, all indexes on jdbcdate are listed, and approximate set to
          	// false requests exact statistics.
          	Common.printResult(dbmd.getIndexInfo(null,"ccall","jdbcdate",false,false));

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getProcedures() methods

              try
              {
          	// will provide the comprehensive list of procedures while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getProcedures" + "(String catalog, String schemaPattern," + " String procedureNamePattern)");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedures(null, null, \"P%\")");
          	// In the pattern, % matches any run of characters, so P% covers every procedure whose
          	// name starts with P.
          	Common.printResult(dbmd.getProcedures(null,null,"P%"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedures(null, \"\", \"P_W\")");
          	// The underscore matches exactly one character, so P_W matches POW but neither PW nor
          	// POOW.
          	Common.printResult(dbmd.getProcedures(null,"","P_W"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedures(\"\", \"\", \"POW\")");
          	System.out.println("Optional feature not implemented now");

              }
              catch (SQLException sql)
              {
                  System.out.println(sql.getMessage());
                  System.out.println(sql.getSQLState());
                  System.out.println(sql.getErrorCode());
                  Common.printStatus("FAILED");
              }

          //  getProcedureColumns() methods

              try	
              {
          	// will provide the comprehensive list of procedure columns while fetching the metadata */
          	Common.printTest("DatabaseMetaData","getProcedureColumns" + "(String catalog, String schemaPattern,"+ " String procedureNamePattern, String columnNamePattern) ");
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedureColumns(null, null, \"PO%\", \"arg%\")");
          	Common.printResult(dbmd.getProcedureColumns(null,null,"PO%","arg%"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedureColumns(null, \"\", \"P_W\", \"A_G%\")");
          	// A_G% matches a parameter such as ARG1: an A, any one character, a G, then anything.
          	Common.printResult(dbmd.getProcedureColumns(null,"","P_W", "A_G%"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedureColumns(null, \"ccall\", \"POW\", \"A_G%\")");
          	Common.printResult(dbmd.getProcedureColumns(null,"ccall","POW", "A_G%"));
          	Common.printTestNo(caseNo++,testNo);
          	Common.printTest("DatabaseMetaData","getProcedureColumns(null, \"ccall\", \"ext_proc6\", \"%\")");
          	// The % column pattern lists every parameter of ext_proc6; the line after it states
          	// the condition a reader applies to this output.
          	Common.printResult(dbmd.getProcedureColumns(null,"ccall","ext_proc6", "%"));
          	System.out.println("\nPass if extended binary column information is proper");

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
          // This also catches the NullPointerException raised when the constructor failed to
          // connect; this path prints no FAILED status.
          System.out.println(ex);
      }
  }

    /** main method
     * create test suite instance and run test
     */
    public static void main(String[] arg)
    {
            (new tst80422 ()).execute ();
    }

}
