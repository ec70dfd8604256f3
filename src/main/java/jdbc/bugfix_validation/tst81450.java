/*
 * Connects with the settings from Common.getList and asks the driver's DatabaseMetaData whether
 * allProceduresAreCallable, then prints which boolean came back between the begin and end banners.
 * Either answer is printed as normal output.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class tst81450
{
	public static void main(String[] args)
	{
	System.out.println("-----------------------tst81450 BEGIN-----------------------");
	System.out.println("Aim:To test meta data method allProceduresAreCallable method \nreturns a boolean value\n");

        String [] strArr = null;
	try
	{

	strArr = jdbc.Common.Common.getList();
        }
	catch(Exception e)
	{
	e.printStackTrace();
	System.out.println("first");
	}
        // These lookups need getList to have returned an array of at least four strings, holding
        // the driver class, URL, user and password in that order.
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
	e.printStackTrace();
	}

		try
		{


	        // Uses the connection opened above; a failure there is only printed, so this block
	        // depends on that step having succeeded.
	        DatabaseMetaData dmd=con.getMetaData();
		if(dmd.allProceduresAreCallable())
		{
		System.out.println("The method returns True\nHence All procedures are callable");
		}
		else
		{
                System.out.println("The method returns False\nHence All procedures are not callable");
		}

		}
		catch(SQLException sqle)
		{
		sqle.printStackTrace();
		}
		System.out.println("-----------------------tst81450 END-----------------------");

	}
}
