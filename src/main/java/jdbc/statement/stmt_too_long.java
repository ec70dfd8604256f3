package jdbc.statement;

import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/**
 * This test case sends a statement that is longer than the maximum
 * statement length reported by the driver and expects it to be rejected.
 */
public class stmt_too_long 
{
 private String url;
 private String username;
 private String password;
 private String driver;
 private java.sql.Connection con = null;
 private java.sql.Statement stmt = null;
 private java.sql.ResultSet rs = null;
 private java.sql.DatabaseMetaData dbmd = null;

 public stmt_too_long()         
 {
    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

 
   try
   {
     Class.forName(driver);
     con = DriverManager.getConnection(url, username, password);
     System.out.println("connected to database.");
   }
   catch(SQLException ex)
   {
     System.err.println(ex.getMessage());
   } 
   catch(Exception e)
   {
     System.err.println(e.getMessage());
   }
 }

 /*
  * Executes the over-long query
  */
 public void execute()
 {
   try
   {
     stmt = con.createStatement();

     /* Ask the driver for its maximum SQL statement length */
     dbmd = con.getMetaData();
     // Zero from getMaxStatementLength means no limit or unknown; numPad then goes negative before
     // the extra 100 is added.
     int maxSQLLength = dbmd.getMaxStatementLength();
     
     /* Build a query and pad it with spaces before the
        ORDER BY column so that it exceeds the maximum length. */
     String sqlStrMax = "SELECT CHARCOL FROM GTABLE2 WHERE INTERCOL = 9 ORDER BY ";
     String clause = "INTERCOL"; 
     // Only the fixed parts are counted here, so the final length is maxSQLLength + 100; for a
     // limit of 1000 the string is 1100 characters.
     int stmtlen = sqlStrMax.length() + clause.length();

     /* Pad the statement with numPad number of spaces */
     int numPad = maxSQLLength - stmtlen;

     /* Go 100 characters past the maximum */
     numPad = numPad + 100;
    
     StringBuffer buffer = new StringBuffer(numPad);

     /* Fill the buffer with spaces */
     for ( int i = 0; i < numPad; i++)
       buffer.append(' ');

     sqlStrMax = sqlStrMax.concat(buffer.toString());
     sqlStrMax = sqlStrMax.concat(clause);
     System.out.println("Maximum statement length for OESQL = " + maxSQLLength);
     System.out.println("Statement string length sent to OESQL = " + sqlStrMax.length());
     // This replaces the statement created at the start of execute, which is left unclosed.
     stmt = con.createStatement();
     // An SQLException here is the expected outcome; it is printed by the catch below.
     rs = stmt.executeQuery(sqlStrMax);

     /* A row here means the over-long statement was accepted */
     if (rs.next())
       System.out.println("FAILED: Statement should have been too long.");
     else
       System.out.println("No resultSet returned!");


   }     
   catch (SQLException ex)
   {
     System.out.println(ex.getMessage());
   }
   catch (Exception e)
   {
     System.out.println(e.getMessage());
   }
  }

  public static void main(String[] args)
  {
    new stmt_too_long().execute();
  }

}
