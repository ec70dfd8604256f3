/*
 * Calls DatabaseMetaData.getTables with the table-name pattern "%" and a types array naming only
 * SYSTEM TABLE, then prints the rows through Common.printResult. It passes when no exception
 * occurs and only system tables are listed.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81459
{
			public static void main(String[] args)
			{
      System.out.println("-----------------------tst81459 BEGIN-----------------------");
      System.out.println("Aim: Tests for non-null value of tables types argument ");
        String [] strArr = null;
	try
	{
	strArr = jdbc.Common.Common.getList();
	}
	catch(Exception e)
	{
	e.printStackTrace();
	}
        // These lookups need getList to have returned an array holding the driver, URL, user and
        // password in positions 0 to 3.
        String driver = strArr[0];
        String url = strArr[1];
        String user = strArr[2];
        String passwd = strArr[3];
	Connection con = null;
        Statement stmt = null;
	try
	{
System.out.println("\nThe generated output is:\n------------------------");
         Class.forName(driver);
         con = DriverManager.getConnection(url, user, passwd);
         con.setAutoCommit(false);
        }
	catch(Exception e)
	{
	System.out.println("the exception");
        }


		try
		{
		DatabaseMetaData dmd=con.getMetaData();
		dmd.getTableTypes();
		// Only the first of the four entries is set and the other three stay null, so getTables
		// receives one type name followed by three nulls.
		String [] types= new String[4];
		int cou=0;
		types[cou]="SYSTEM TABLE";
		ResultSet rs=dmd.getTables(null,null,"%",types);
		Common.printResult(rs);
		}
		catch(Exception e)
		{
		System.out.println("error");
		e.printStackTrace();
		}

		System.out.println("Pass if no exception is raised and details of only SYSTEM TABLES are printed\n");
      System.out.println("-----------------------tst81459 END-----------------------");

		}
}
