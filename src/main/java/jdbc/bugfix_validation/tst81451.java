/*
 * Creates table test with one int column and inserts the values 0 to 49 through fifty separate
 * plain Statement executions, echoing each SQL string. It then runs select count(*) on the same
 * Statement and prints the count, which is expected to be 50.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class tst81451
{
	public static void main(String[] args)
        {

	System.out.println("-----------------------tst81451 BEGIN-----------------------");
	System.out.println("Aim:To test select count(*)  statement execution without "+
" preparing the statement");
	Connection con = null;
       	Statement  stmt = null;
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
	stmt=con.createStatement();
	stmt.executeUpdate("create table test(f1 int)");
	int count=50;
	// Each pass builds a literal insert, for example i = 7 gives "insert into test values(7)", so
	// no prepared statement is involved at any point.
	for(int i=0;i<count;i++)
	{
	String insertSql = "insert into test values("+i+")" ;
	System.out.println("Check: "+insertSql);
	stmt.execute(insertSql);

	}
	// Reuses stmt, whose earlier executions returned no result set; the single row of this query
	// should read count=50.
	ResultSet rs= stmt.executeQuery("select count (*) from test");
	while(rs.next())
	{
	System.out.println("count="+rs.getString(1));
	}
	}
	catch(SQLException ex)
	{
	ex.printStackTrace();
	}
	}
	catch(Exception e)
	{

	}
	System.out.println("\nExpected Output is:\n-------------------\nPass if "+
"count=50 is printed at the end");
	System.out.println("-----------------------tst81451 END-----------------------");


	}
}
