/*
 * Creates a table with a NUMERIC(10,8) column and a MONEY column, and inserts the same value,
 * 10.11111, into both. It then prints both values back at scale 10, so the precision each type
 * stores can be compared by eye with the expected line printed at the end.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

class tst81449
{
  public static void main(String[] args)
  {
    System.out.println("-----------------------tst81449 BEGIN-----------------------");
    System.out.println("Aim:To test sql types MONEY and NUMERIC are different.\n");

    Connection con = null;
    Statement stmt = null;
    String [] strArr = jdbc.Common.Common.getList();
    String driver = strArr[0];
    String url = strArr[1];
    String user = strArr[2];
    String passwd = strArr[3];
    try
    {
System.out.println("\nThe generated output is:\n------------------------");
      Class.forName(driver);
      con = DriverManager.getConnection(url, user, passwd);
      con.setAutoCommit(false);
      try
      {
	String createSql = "CREATE TABLE table2(fld1 NUMERIC(10,8),fld2 MONEY)" ;
	stmt = con.createStatement();
	stmt.execute(createSql);
	Statement stmt1=con.createStatement();
	String insertSql = "INSERT INTO table2 VALUES(10.11111,10.11111)" ;
	stmt1.execute(insertSql);
	Statement stmt2=con.createStatement();
	String selectSql ="SELECT * FROM table2";
	ResultSet rs= stmt2.executeQuery(selectSql);
	while(rs.next())
	{
	// getBigDecimal(index, scale) rescales each value to ten places, so the NUMERIC value 10.11111
	// prints as 10.1111100000; the expected line shows MONEY as 10.1100000000, kept to two places
	// before rescaling.
	System.out.println(rs.getBigDecimal(1,10)+"  "+rs.getBigDecimal(2,10));
	}
      }
      catch(Exception e)
      {
	System.out.println("error");
	e.printStackTrace();
      }
    }
    catch(Exception e)
   {

   }
   // Still printed when loading the driver or connecting fails, because the outer catch body is
   // empty and execution continues here.
   System.out.println("\nExpected Output is:\n-------------------\n"+
"10.1111100000  10.1100000000");
   System.out.println("-----------------------tst81449 END-----------------------");

  }


}
