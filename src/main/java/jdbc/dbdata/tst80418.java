package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Test 80418 prints DatabaseMetaData results for table types, tables and table privileges, each
 * group in its own try so one failure does not stop the rest.
 */
public class tst80418 {
  private String url;
  private String username;
  private String password;
  private String driver;
  private int caseNo = 1;
  private int testNo = 80418;
  private Connection con; 
  private Statement stmt;

 /*******************************************************************
 * Opens database connection
 */
  public  tst80418() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database." );
      // Autocommit is turned off; nothing here commits or rolls back.
      con.setAutoCommit(false);
      stmt = con.createStatement();

    } catch(SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    
    } catch(Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public void execute() {
    
   try {
    DatabaseMetaData dbmd = con.getMetaData();
    Common.printTest("DataBaseMetaData methods");

    try {
    /*
     * public ResultSet getTableTypes()
          throws SQLException
     *    Gets the strings used for various table types in the database.
     *    Each row in the ResultSet represents a single table type.
     */
     ResultSet rstypes = null;
     // caseNo is incremented even for cases that are only announced, so numbering stays stable
     // whether or not a call is made.
     Common.printTestNo(caseNo++, testNo);
     Common.printTest("DatabaseMetaData","getTableTypes()");
     Common.printResult(rstypes=dbmd.getTableTypes());
     System.out.println("PASS if SYNONYM, SYSTEM TABLE, TABLE, VIEW is printed");
   
   } catch(SQLException sql1) {
     System.out.println(sql1.getMessage());
     System.out.println(sql1.getSQLState());
     System.out.println(sql1.getErrorCode());
     Common.printStatus("FAILED");
   }
    
   try {
   /*
     * public ResultSet getTables(String catalog, String schemaPattern,
          String tablePattern, String[] types)
        throws SQLException
     *   Gets the `ResultSet` object. Each row has columns. 
     *    1. `"TABLE_CAT"` `String` which has catalog name
     *    2. `"TABLE_SCHEM"` -  `String` which has schema name
     *    3. `"TABLE_NAME"`  - `String` which has constructed name
     *    4. `"TABLE_TYPE"`  -  `String` which expresses table type
     *    5. `"REMARKS"`    - `String` which is its comment 
  
     *    Each string in the input pattern is an SQL LIKE default escape patterns 
     *    `"%"` searches multiple characters
     *    `"_"` seraches a single character
     * 
     * 
     * public ResultSet getTablePrivileges(String catalog, 
         String schemaPattern,  String tableNamePattern)
         throws SQLException
     * Gets table privileges.The format of the Resultset is:
     * GRANTOR  -> grantor name
     * GRANTEE  -> grantee name
     * TABLE_NAME ->string table name
     * PRIVILEGE    -> string  "INSERT" ,"SELECT","UPDATE","REFERENCE"
     * IS_GRANTABLE ->string"YES" ,"NO"
     */
    
    String[] types = new String[20];
    // The type names found here are passed as the types filter to getTables, so its results cover
    // every type the driver reports.
    int typeCount = 0;
    int col = 1;
    ResultSet rstypes = dbmd.getTableTypes();
    // More than 20 table types would overflow the array and throw ArrayIndexOutOfBoundsException;
    // unused slots stay null inside the filter.
    while(rstypes.next())
    types[typeCount++] = rstypes.getString(col);
     
    Common.printTest("DatabaseMetaData","getTables(String catalog, String schema,"+
                    "String tablePattern, String[] type)");
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(null, null, \"jdbc%\", types)");
    Common.printResult(dbmd.getTables(null, null, "jdbc%", types));
   
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(null, \"\", \"test%\", null)");
    // An empty schema string means tables without a schema, unlike null, which means the schema is
    // not used for narrowing.
    Common.printResult(dbmd.getTables(null, "", "test%", null));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(null, \"systpe\", \"test%\", types)");
    // A schema name that matches nothing should give an empty result set, not an exception.
    Common.printResult(dbmd.getTables(null, "systpe", "test%", types));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(null, \"\", \"test%\", types)");
    Common.printResult(dbmd.getTables(null, "", "test%", types));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(\"\", null, \"test%\", null)");
    // This case is only numbered and announced; the call with an empty catalog is not made.
    System.out.println("Optional feature not implemented yet\n");
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTables(\"\", \"\", \"test%\", null)");
    System.out.println("Optional feature not implemented yet\n");
     
    } catch(SQLException sql2) {
      System.out.println(sql2.getMessage());
      System.out.println(sql2.getSQLState());
      System.out.println(sql2.getErrorCode());
      Common.printStatus("FAILED");
    }

    try { 
   
     Common.printTest("DatabaseMetaData",
      "getTablePrivileges(String catalog, String schemaPattern, String tablePattern)");
   
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(null, null, \"test%\")");
    // A null catalog and schema leave only the table-name pattern narrowing the privileges.
    Common.printResult(dbmd.getTablePrivileges(null, null, "test%"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(null, \"\", \"test%\")");
    Common.printResult(dbmd.getTablePrivileges(null, "", "test%"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(\"\", \"sys%\", \"test01\")"); 
    // Cases with an empty catalog string are only announced, keeping the numbering without calling
    // the driver.
    System.out.println("Optional feature not implemented yet\n"); 
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(\"\", null, \"test01\")"); 
    System.out.println("Optional feature not implemented yet\n"); 
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(\"\", \"\", \"test%\")");
    System.out.println("Optional feature not implemented yet\n");
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(null, \"systpe\", \"test%\")");
    Common.printResult(dbmd.getTablePrivileges(null, "systpe", "test%"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getTablePrivileges(\"\", \"systpe\", \"test%\")");
    System.out.println("Optional feature not implemented yet\n");
    
    } catch(SQLException sql3) {
      System.out.println(sql3.getMessage());
      System.out.println(sql3.getSQLState());
      System.out.println(sql3.getErrorCode());
      Common.printStatus("FAILED");
    } 
    
   } catch(SQLException sql4) {
      System.out.println(sql4.getMessage());
      System.out.println(sql4.getSQLState());
      System.out.println(sql4.getErrorCode());
      Common.printStatus("FAILED");
    }catch (Exception ex) {
      System.out.println(ex);
    }
  }

  public static void main(String[] arg) {
     new tst80418().execute(); 
  }    
}
