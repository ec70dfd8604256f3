/*
 * Runs seven numbered ResultSetMetaData checks against the columns of table jdbcbinall. After each
 * actual value it prints the value that counts as a pass, leaving the comparison to whoever reads
 * the output. The constructor opens the connection, and execute runs one query and reuses its
 * metadata for every case. Each case has its own try, so a failing call prints FAILED and the next
 * case still runs. If the query or the metadata fetch fails, no case runs.
 */
package jdbc.rsmetadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81100
{
    private String url; 
    private String username; 
    private String password; 
    private String driver; 
    /**
     * caseNo advances once per case, giving 1 through 7 on one execute. A second execute on the
     * same object would continue from 8.
     */
    private int caseNo=1;
    /**
     * testNo is passed with every case number to Common.printTestNo.
     */
    private int testNo=81100;
    
    private Connection con;
    private Statement stmt;
   
    public tst81100(){ 
      // get DB connection info from "Common" and put it in list
      String list[] = jdbc.Common.Common.getList();
      driver = list[0]; 
      url = list[1]; 
      username = list[2]; 
      password = list[3];

      try {
          Class.forName(driver);
          con = DriverManager.getConnection(url, username, password);
          System.out.println("connected to database."); 
          stmt = con.createStatement();
      }

      catch (SQLException sql) {
          // If connecting fails, con stays null. execute then throws NullPointerException at
          // createStatement, and its outer generic handler prints it.
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
      }
      catch (Exception e){          
          System.out.println(e);
          Common.printStatus("FAILED");
      }          

    }

    public void execute(){

      try {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("select * from jdbcbinall");
        System.out.println("The query : select * from jdbcbinall");
        ResultSetMetaData rsmd = rs.getMetaData();
        // columnTotal bounds the per-column loops, so they print one line per actual column,
        // however many of the thirteen expected lines there are.
        int columnTotal = rsmd.getColumnCount();
	try{
	    Common.printTest("ResultSetMetaData methods");
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getCatalogName(int columnIndex) ");
	    // String concatenation turns a null catalog name into the text null, which is what the
	    // pass line expects.
	    Common.printOut("col 1 : "+rsmd.getCatalogName(1));
	    // The PASS lines print unconditionally. A case passes only if the actual line above
	    // matches them.
	    System.out.println("PASS if result is col1 : null");
        }
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getColumnLabel(int columnIndex)"); 
            // select * applies no aliases, so the label expected for column 1 equals its column
            // name, ochar.
            Common.printOut("col 1 : "+rsmd.getColumnLabel(1));
	    System.out.println("PASS IF result is col1 : ochar");
	} 
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getColumnName(int columnIndex)");
            // JDBC column indexes start at 1, so the loop runs from 1 to columnTotal inclusive. A
            // table with no columns prints nothing here.
            for (int i=1;i<=columnTotal;i++){
	         Common.printOut("col "+i+": "+rsmd.getColumnName(i));
            }
	    System.out.println("PASS IF result is as following");
	    System.out.println(" col 1: ochar");
	    System.out.println(" col 2: ovchar");
	    System.out.println(" col 3: oint");
	    System.out.println(" col 4: osmlint");
	    System.out.println(" col 5: ofloat");
	    System.out.println(" col 6: oreal");
	    System.out.println(" col 7: onumeric");
	    System.out.println(" col 8: omoney");
	    System.out.println(" col 9: odate");
	    System.out.println(" col 10: otime");
	    System.out.println(" col 11: otimestamp");
	    System.out.println(" col 12: odouble");
	    System.out.println(" col 13: odecimal");
   	}
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getColumnType(int columnIndex)");
            for (int i=1;i<=columnTotal;i++){
	         Common.printOut("col "+i+": "+rsmd.getColumnType(i));
            }
	    System.out.println("PASS IF result is as following");
	    // The expected codes are java.sql.Types constants: 1 CHAR, 12 VARCHAR, 4 INTEGER, 5
	    // SMALLINT, 8 DOUBLE, 7 REAL, 2 NUMERIC, 91 DATE, 92 TIME and 93 TIMESTAMP. ofloat and
	    // odouble both expect 8, and omoney and odecimal expect 2, like onumeric.
	    System.out.println(" col 1: 1");
	    System.out.println(" col 2: 12"); 
	    System.out.println(" col 3: 4");
	    System.out.println(" col 4: 5");
	    System.out.println(" col 5: 8");
	    System.out.println(" col 6: 7");
	    System.out.println(" col 7: 2");
	    System.out.println(" col 8: 2");
	    System.out.println(" col 9: 91");
	    System.out.println(" col 10:92");
	    System.out.println(" col 11:93");
	    System.out.println(" col 12:8");
	    System.out.println(" col 13:2");
   	}
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getColumnTypeName(int columnIndex)");
            for (int i=1;i<=columnTotal;i++){
	         Common.printOut("col "+i+": "+rsmd.getColumnTypeName(i));
            }
	    System.out.println("PASS IF result is as following");
	    // These names follow the codes above. The two columns coded 8 both expect float, and the
	    // three coded 2 all expect numeric.
	    System.out.println(" col 1: char");
	    System.out.println(" col 2: varchar");
	    System.out.println(" col 3: integer");
	    System.out.println(" col 4: smallint");
	    System.out.println(" col 5: float");
	    System.out.println(" col 6: real");
	    System.out.println(" col 7: numeric");
	    System.out.println(" col 8: numeric");
	    System.out.println(" col 9: date");
	    System.out.println(" col 10: time");
	    System.out.println(" col 11: timestamp");
	    System.out.println(" col 12: float");
	    System.out.println(" col 13: numeric");
   	}
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getSchemaName(int columnIndex)");
	    // As with the catalog name, a null schema name prints as the text null through
	    // concatenation.
	    Common.printOut("col 1 : "+rsmd.getSchemaName(1));
	    System.out.println("PASS IF result is col 1 :null");
        }
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
        }
	try{
            Common.printTestNo(caseNo++,testNo);
	    Common.printTest("ResultSetMetaData","getTableName(int columnIndex)");
	    // Only column 1 is checked. A null table name prints as the text null.
	    Common.printOut("col 1 : "+rsmd.getTableName(1));
	    System.out.println("PASS IF result is col 1 :null");
        }
        catch(SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
        }
        catch(Exception ex){
            System.out.println(ex);
	    System.out.println("FAILED");
	}
      }
      catch(SQLException sqlex){
            // Reached only when the query, getMetaData or getColumnCount fails, because every case
            // catches its own exceptions.
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
	    System.out.println("FAILED");
      }
      catch(Exception ex){
            // Non-SQL failures at this level, such as a null connection, print only the exception.
            System.out.println(ex);
      }
    }

    public static void main(String[] arg){

        tst81100 rsmd = new tst81100();
	rsmd.execute();
    }
}
