/*
 * Exercises the java.sql.Driver that DriverManager picks for the configured URL. It prints the
 * major and minor version and jdbcCompliant, checks that acceptsURL accepts the configured URL,
 * then passes a series of malformed colon-form and slash-form URLs that must be rejected. The
 * constructor reads the settings from Common.getList and loads the driver class. execute then
 * fetches the Driver and runs each case in its own try, so one failure does not stop the rest.
 * Several cases overwrite the url field, so the valid-URL case has to run before them.
 */
package jdbc.driver;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import jdbc.Common.Common;

public class tst80500
{
	private Driver driver;
	private String url;
	private String user;
	private String passwd;
	String protocol1;
	String protocol2;
	String protocol3;

	String machine_name;
	String database_name;
	String portNo="";
	private int caseNo = 1;
	private int testNo = 80500;
	/**
	 * Created in the constructor; it stays null if loading the driver class throws first.
	 */
	private Properties prop;

	public tst80500()
	{
		String vals[] = Common.getList();
		String driver = vals[0];
		url = vals[1];
		user = vals[2];
		passwd = vals[3];
		
		try
		{
			// Loading the class registers the driver, which DriverManager.getDriver in execute
			// relies on.
			Class.forName(driver);
			prop = new Properties();
		}
		catch(Exception e)
		{
			// On failure only the message is printed; prop stays null, and execute then fails at
			// its first prop.put.
			System.out.println(e.getMessage());
		}
	}
	public void execute()
	{
		try
		{
			// A null prop, or a null user value, throws a NullPointerException that skips every
			// case and ends in the outer catch.
			prop.put ("user", user);
			// Properties is a Hashtable and rejects null values, so a missing password is replaced
			// by a fixed string before it is stored.
			if (passwd == null)
				passwd = new String("some_password");
			prop.put ("password", passwd);
			// getDriver throws SQLException when no registered driver accepts url, which skips all
			// cases and reaches the outer handler.
			driver = DriverManager.getDriver(url);
			try
			{
				// caseNo is post-incremented, so this case prints number 1 and each later case the
				// next number.
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "getMajorVersion()");
				int major = driver.getMajorVersion();
				System.out.println("The major version number is : " +major);
				// The version numbers are only printed; the reader compares them with the expected
				// values.
				Common.printStatus("PASS if correct value");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "getMinorVersion()");
				int minor = driver.getMinorVersion();
				System.out.println("The minor version number is : " + minor);
				Common.printStatus("PASS if correct value");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "jdbcCompliant()");
				boolean flag1 = driver.jdbcCompliant();
				System.out.println("The Driver is JDBC Compliant(true/false) : " + flag1);
				// Only printed; the result is not tested in code.
				Common.printStatus("PASS if true is printed");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				System.out.println("Testing with The VALID URL which this application is using");
				// url still holds the configured value here, because no case has reassigned the
				// field yet.
				boolean flag2 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag2);
				// This case PASSES only when the driver accepts the URL; every case after it in
				// the colon form inverts the check.
				if (flag2)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				// SQLExceptions get their message, SQLState and vendor error code printed; other
				// exceptions fall to the next catch and print only toString.
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			
////////****************************TEST FOR INVALID URLs**********************************************

			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The port is left out between host and database name.
				url = new String ("jdbc:JdbcProgress:T:localhost:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag2 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag2);
				// PASSED here means the driver rejected the malformed URL.
				if (!flag2)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The port is placed after the database name instead of before it.
				url = new String ("jdbc:JdbcProgress:T:localhost:testdb:2404");
				System.out.println("The INVALID URL : " + url);

				boolean flag2 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag2);
				if (!flag2)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The subprotocol is JdbcProgress1; the URL goes in a local, so the url field
				// keeps its previous value.
				String url1 = new String("jdbc:JdbcProgress1:T:localhost:2404:testdb");
				System.out.println("The INVALID URL : " + url1);
				boolean flag3 = driver.acceptsURL(url1);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// X takes the place of T in the second segment.
				url = new String ("jdbc:JdbcProgress:X:localhost:2404:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The subprotocol is dropped, leaving jdbc: directly before T.
				url = new String ("jdbc:T:localhost:2404:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The subprotocol is JdbcProgress1, and the T segment is missing as well.
				url = new String ("jdbc:JdbcProgress1:localhost:2404:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// Same rejection expected; the outcome depends only on the URL text passed in.
				url = new String ("jdbc:T:localhost:2404:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// Only the database name follows T, with no host or port.
				url = new String ("jdbc:JdbcProgress:T:testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// Only the host follows T, with no port or database name.
				url = new String ("jdbc:JdbcProgress:T:localhost");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			System.out.println();
			// The embedded \n splits this notice over two output lines.
			System.out.println("From here onwards, all the tests are tested\nwith the URL in the format jdbc:<subprotocol>://hostname:port/subname");

			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				System.out.println("Testing with The VALID URL in the format jdbc:<subprotocol>://hostname:port/subname");
				// Although labelled valid, this slash-form URL PASSES only when acceptsURL returns
				// false; it goes in a local and leaves the field unchanged.
				String url1 = new String ("jdbc:JdbcProgress://localhost:2404/testdb");
				boolean flag2 = driver.acceptsURL(url1);
				System.out.println("Can the connection be established(true/false) : " +flag2);
				if (!flag2)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The same slash-form URL is stored in the url field, and again PASSED needs a
				// false result.
				url = new String ("jdbc:JdbcProgress://localhost:2404/testdb");
				System.out.println("The VALID URL : " + url);

				boolean flag2 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag2);
				if (!flag2)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The slash form, with the subprotocol JdbcProgress1.
				String url1 = new String ("jdbc:JdbcProgress1://localhost:2404/testdb");
				System.out.println("The INVALID URL : " + url1);
				boolean flag3 = driver.acceptsURL(url1);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// An X: prefix is put inside the host part of the slash form.
				String url1 = new String ("jdbc:JdbcProgress://X:localhost:2404/testdb");
				System.out.println("The INVALID URL : " + url1);
				boolean flag3 = driver.acceptsURL(url1);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The slash form with no subprotocol between jdbc: and //.
				url = new String ("jdbc://localhost:2404/testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The same URL as the case before is checked again, with the same expectation.
				url = new String ("jdbc://localhost:2404/testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The port is given without a host.
				url = new String ("jdbc:JdbcProgress://2404/testdb");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
			try
			{
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("Driver", "acceptsURL()");
				// The host and port are given with no database path.
				url = new String ("jdbc:JdbcProgress://localhost:2404");
				System.out.println("The INVALID URL : " + url);
				boolean flag3 = driver.acceptsURL(url);
				System.out.println("Can the connection be established(true/false) : " +flag3);
				if (!flag3)
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());
				System.out.println( sql.getSQLState() );
				System.out.println( sql.getErrorCode() );
				Common.printStatus("FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				Common.printStatus("FAILED");
			}
		}
		catch (Exception e)
		{
			// Reached only by failures outside the per-case try blocks, such as a null prop or a
			// getDriver failure; both the stack trace and the message are printed.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	} // end execute

	public static void main(String arg[])
	{
		// The constructor must finish first so that the driver is loaded and prop exists before
		// execute uses them.
		tst80500 demo = new tst80500();
		demo.execute();
	}
}
