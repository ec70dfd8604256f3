package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Test 80419 prints DatabaseMetaData results for best row identifiers, column privileges, columns
 * and version columns, each group isolated in its own try.
 */
public class tst80419 {
  private String url;
  private String username;
  private String password;
  private String driver;
  private int caseNo = 1;
  private int testNo = 80419;
  private Connection con; 
  private Statement stmt;

  /**********************************************************************
   * Connecting to the datastore
   */
  public  tst80419() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database." );
      // Autocommit is off; the test only reads metadata and never commits.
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
     * The getBestRowIdentifier method retrieves the best set of columns 
     * that uniquely identifies a row in a table.
     * The result Set has information about these columns, arranged
     * according to the columns SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME,
     * COLUMN_SIZE, PSEUDO_COLUMN.
     */    	
     
     Common.printTest("DatabaseMetaData",
     "getBestRowIdentifier(String catalog, String schema, String table,"
     +" int scope, boolean nullable)"); 
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData", "getBestRowIdentifier(null, null, " 
     +"\"farmer\", DatabaseMetaData.bestRowTemporary, true)");  
     // Scope 0 is the value of DatabaseMetaData.bestRowTemporary named in the printed label.
     Common.printResult(dbmd.getBestRowIdentifier(null, null, 
     "farmer", DatabaseMetaData.bestRowTemporary, true));
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData","getBestRowIdentifier(\"\", \"\", " 
     +"\"jdbcnum\", DatabaseMetaData.bestRowTransaction, true)");  
     // Only announced; the empty-catalog call is not made.
     System.out.println("Optional feature not implemented --- Comment for now");
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData","getBestRowIdentifier(\"\", null, " 
     +"\"jdbcnum\", DatabaseMetaData.bestRowTransaction, true)");  
     System.out.println("Optional feature not implemented --- Comment for now");
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData","getBestRowIdentifier(null,"
     +" \"ccall\", \"jdbcnum\", DatabaseMetaData.bestRowTransaction, true)");  
     // Scope 1 matches bestRowTransaction in the label; the last argument asks for nullable
     // columns too.
     Common.printResult(dbmd.getBestRowIdentifier(null, 
     "ccall", "jdbcnum", DatabaseMetaData.bestRowTransaction , true )); 
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData","getBestRowIdentifier(null,"
     +" \"ccall\", \"jdbcnum\", DatabaseMetaData.bestRowSession, true)");  
     // Scope 2 matches bestRowSession in the label.
     Common.printResult(dbmd.getBestRowIdentifier(null, 
     "ccall", "jdbcnum", DatabaseMetaData.bestRowSession, true ));  
     
     Common.printTestNo(caseNo++, testNo); 
     Common.printTest("DatabaseMetaData","getBestRowIdentifier(null,"
     +" \"ccall\", \"jdbcnum\", DatabaseMetaData.bestRowTransaction, false)");  
     // Same as the transaction-scope case but with nullable false, so nullable columns may be left
     // out.
     Common.printResult(dbmd.getBestRowIdentifier(null, 
     "ccall", "jdbcnum", DatabaseMetaData.bestRowTransaction, false));  
     
   } catch(SQLException sql1) {
      System.out.println(sql1.getMessage());
      System.out.println(sql1.getSQLState());
      System.out.println(sql1.getErrorCode());
      Common.printStatus("FAILED");
   }
   
   try {
  /**
     * public ResultSet getColumnPrivileges(String catalog, 
     * String schema, String table, String columnNamePattern)
      *     throws SQLException
      * A column description with a privilege for a column. Only privileges for 
      * columns matching the column name pattern are retrieved.
      * The Resultset retrieves the following columns:
      * TABLE_CAT->String catalog being null signifies use of current catalog
      * TABLE_SCHEM -:string schema name null signifies use of current schema
      * TABLE_NAME -: string table name
      * COLUMN_NAME ->string column name
      * PRIVILEGE ->string names "INSERT","SELECT", "UPDATE","REFERENCES"
      * IS_GRANTABLE > string containing NO ,YES ,NULL 
     */
   Common.printTest("DatabaseMetaData",
      "getColumnPrivileges(String catalog,"
      +"String schema, String table,String columnNamePattern)");
    
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
     "getColumnPrivileges(null, null, \"tbl_test\", \"f%\")"); 
    Common.printResult(dbmd.getColumnPrivileges(null, null, "tbl_test", "f%"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData", "getColumnPrivileges(null, \"\","
    +" \"tablewithmaximumlength0123456789\", \"columnwith%\")"); 
    // An empty schema string looks for tables without a schema, so an empty result is expected.
    Common.printResult(dbmd.getColumnPrivileges(null, "",
     "tablewithmaximumlength0123456789", "columnwith%"));
     System.out.println("PASS IF resultset is empty ");
   
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
      "getColumnPrivileges(null, null, \"tablewithmaximumlength0123456789\","
       +" \"columnwith%\")"); 
    // The same lookup with a null schema, for comparison with the empty-schema case above.
    Common.printResult(dbmd.getColumnPrivileges(null, 
    null, "tablewithmaximumlength0123456789", "columnwith%"));
                     
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData", "getColumnPrivileges(\"\", \"ccall\","
     +" \"tbl_test\", \"fld__est\")"); 
     // The empty-catalog calls are not made; the expected outcome is printed only.
     System.out.println("Optional features not implemented now");
     System.out.println("PASS IF resultset is empty ");     
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
     "getColumnPrivileges(\"\", \"ccall\", \"tbl_test\", \"fld%est\")"); 
     System.out.println("Optional features not implemented now");
     System.out.println("PASS IF resultset is empty ");     
     
          
   } catch(SQLException sql2) {
      System.out.println(sql2.getMessage());
      System.out.println(sql2.getSQLState());
      System.out.println(sql2.getErrorCode());
      Common.printStatus("FAILED");
   
   }
 
   try {
      Common.printTest("DatabaseMetaData", 
      "getColumns( String catalog, String schemaPattern,"
       +"String tableNamePattern,String columnNamePattern)");
                 
    /* 
     * Gets a description of table columns available in a catalog,
     * matching the schema, table name and column name patterns.
     */
                 
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getColumns(null, null, \"jdbc%\", \"od%\")");               
    Common.printResult( dbmd.getColumns(null, null, 
    "jdbc%",  "od%")  ); 
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData","getColumns(\"\", \"\", \"far%\", \"f%\")");
    System.out.println("Optional feature not implemented now");
                 
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getColumns(null, \"cca%\", \"jdbcnum\", \"od%\")");
    // The column pattern passed is "or__l", not the "od%" shown in the label; each underscore
    // matches exactly one character.
    Common.printResult( dbmd.getColumns(null, "cca%", 
    "jdbcnum",  "or__l") );
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getColumns(null, \"cca%\", \"jdbc%\", \"od%\")");
    Common.printResult( dbmd.getColumns(null, "cca%", 
    "jdbc%",  "od%")  ); 
    
    Common.printTestNo(caseNo++, testNo); 
    System.out.println("\n--Testing extended binary column");
    Common.printTest("DatabaseMetaData", 
    "getColumns(null, \"ccall\", \"ext_vbinjdbc1\", \"%\")");
     // The "%" pattern returns every column of the table, so the extended binary column's type and
     // size can be checked.
     Common.printResult( dbmd.getColumns(null, "ccall", 
    "ext_vbinjdbc1",  "%")  );
    System.out.println("\nPass if information about extended binary"+
    " column is proper");
    
   } catch(SQLException sql3) {
      System.out.println(sql3.getMessage());
      System.out.println(sql3.getSQLState());
      System.out.println(sql3.getErrorCode());
      Common.printStatus("FAILED");
   
   }
   
   try {
     
   /**
     * public ResultSet getVersionColumns(String catalog, 
     * String schem, String table)
     *     throws SQLException
     * Gets a description of a table's columns that are automatically 
     * updated when any value in row is updated. 
     * `ResultSet` object has a row for each 
     * column that is updated.
     * 1. "SCOPE"  ->short actual scope of result
     * 2."COLUMN_NAME"-> `String` which has column name
     * 3."DATA_TYPE" ->int SQL data type from java.sql.Types
     * 4."TYPE_NAME"->`String which has Type name
     * 5."COLUMN_SIZE" ->int column size, for char it is 
     *  max length
     * 6." BUFFER_LENGTH" ->not used
     * 7." DECIMAL_DIGITS"  ->short scale
     * 8. "PSEUDO_COLUMN" -> whether this is a pseudo column
     * 
     */
    
    Common.printTest("DatabaseMetaData","getVersionColumns(String catalog,"+
                 " String schema, String table)");
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData", "getVersionColumns(null, null, \"vendmark\")"); 
    // Version columns are those updated automatically on any row change; a table without any gives
    // an empty result.
    Common.printResult(dbmd.getVersionColumns(null, null, "vendmark"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getVersionColumns(\"\" \"\", \"farmer\")"); 
    System.out.println("Optional feature not implemented");    
            
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getVersionColumns(null, \"ccall\", \"far_vend\")"); 
    Common.printResult(dbmd.getVersionColumns(null, "ccall", "far_vend"));
    
    Common.printTestNo(caseNo++, testNo); 
    Common.printTest("DatabaseMetaData",
    "getVersionColumns(null, \"ccall\", \"empty\")"); 
    // Checks the result for a table named empty in schema ccall.
    Common.printResult(dbmd.getVersionColumns(null, "ccall", "empty")); 
    
   } catch(SQLException sql4) {
      System.out.println(sql4.getMessage());
      System.out.println(sql4.getSQLState());
      System.out.println(sql4.getErrorCode());
      Common.printStatus("FAILED");
   
   }
      
  } catch(SQLException sql5) {
      System.out.println(sql5.getMessage());
      System.out.println(sql5.getSQLState());
      System.out.println(sql5.getErrorCode());
      Common.printStatus("FAILED");
   
  }catch (Exception ex) {
      System.out.println(ex);
  }
    
  }

  public static void  main(String[] arg) {
       new tst80419().execute(); 
  }	
}
