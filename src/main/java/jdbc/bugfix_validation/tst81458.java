/*
 * Lists every type the driver reports through DatabaseMetaData.getTypeInfo as a name and a
 * java.sql.Types code, then prints the expected list for comparison by eye. The key check is that
 * money has a code of its own, distinct from numeric's 2.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class tst81458
{
	public static void main(String[] args)
       {

	System.out.println("-----------------------tst81458 BEGIN-----------------------");
	System.out.println("Aim:To test mapping of sql types money and numeric are different\n");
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
	DatabaseMetaData dmd=con.getMetaData();
	ResultSet rs= dmd.getTypeInfo();
	 	while(rs.next())
	{
	// Column 1 of getTypeInfo is TYPE_NAME and column 2 is DATA_TYPE; getString returns the
	// numeric code as text, giving lines such as "numeric   2".
	System.out.println(rs.getString(1)+"   "+rs.getString(2));
	}
	}
	catch(SQLException e)
	{
	e.printStackTrace();
	}
	}

	catch(Exception e)
	{
	e.printStackTrace();
	}
	// The expected list is ordered by code from -7 up to 93, with money last at 111.
	System.out.println("\nExpected Output is:\n-------------------\n"+
"bit   -7\n" +
"tinyint   -6\n" +
"bigint   -5\n" +
"lvarbinary   -4\n"+
"varbinary   -3\n"+
"binary   -2\n" +
"lvarchar   -1\n" +
"character   1\n" +
"numeric   2\n" +
"decimal   3\n" +
"integer   4\n"	+
"smallint   5\n" +
"float   6\n" +
"real   7\n" +
"double precision   8\n"	+
"varchar   12\n" +
"nchar   13\n" +
"national varchar   14\n" +
"date   91\n" +
"time   92\n" +
"timestamp   93\n" +
"money   111\n");
        System.out.println("-----------------------tst81458 END-----------------------");
                }

}
