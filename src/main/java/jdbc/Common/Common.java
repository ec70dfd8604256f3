/*
 * Static console helpers shared by the JDBC tests: banner and status printers, a loader of
 * connection settings from system properties, a full result-set printer and a row search that
 * tests use to decide pass or fail. The only state is the four public connection strings, which
 * getList overwrites on every call.
 */
package jdbc.Common;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class Common {

    private final static char COMMENT_CHAR = '#';

    static public boolean isApplet = false;
    public static  String  driver  = new String("");
    public static  String  url     = new String("");
    public static  String  user    = new String("");
    public static  String  passwd  = new String("");

    /**
     * Refreshes the static fields from the URL, DRIVER, USER and PASSWD system properties and
     * returns them in the order driver, url, user, passwd. Any unset property leaves that field
     * and its array slot null.
     */
    public final static String[] getList () {
	url    = System.getProperty("URL");
	driver = System.getProperty("DRIVER");
	user   = System.getProperty("USER");
	passwd = System.getProperty("PASSWD");
	String strArr[] = { driver, url, user, passwd };
	return strArr;
    }

    public final static void printTest(String Interface, String method) {
	System.out.println();
	System.out.println("Testing " + Interface + "." + method + "...");
	System.out.println("~~~~~~~~");
    }

   /**
    * Zero-pads single-digit case numbers so banners line up: case 7 prints TEST 07, case 12 prints
    * TEST 12.
    */
   public final static void printTestNo(int testCase, int fileNo) {
	System.out.println();
        if (testCase < 10)
	  System.out.println("-------------------------TEST 0" + testCase + "----------tst" + fileNo+"--------------");
        else 	
	  System.out.println("-------------------------TEST " + testCase + "----------tst" + fileNo+"--------------");
        System.out.println();	
     }


    public final static void printTest(String test) {
	System.out.println();
	System.out.println("Testing : " + test);
	System.out.println("~~~~~~~~");
    }

    public final static void printStatus(String status) {
	System.out.println("Test status : **" + status + "**");
    }

    public final static void printPassIf(int records) {
	System.out.println();
	System.out.println("Pass if " + records + " record(s) selected");
	System.out.println();
    }

    public final static void printConv(String from, String to) {
	System.out.println("Testing conversion from " + from + " to " + to);
	System.out.println("**********************************************");
    }


//OUTPUT

    public final static void printOut(String result) {
	System.out.println("The result is : " + result);
    }
    public final static void printOut(boolean result) {
	System.out.println("The result is : " + result);
    }
    public final static void printOut(int result) {
	System.out.println("The result is : " + result);
    }


    /**
     * Prints every row with its 1-based row number and each column followed by two spaces, then
     * closes rs. On error it prints the message and stack trace and rethrows, and rs is not closed
     * here in that case.
     */
    public final static void printResult(ResultSet rs) throws Exception {
	int count = 0;
	try {
	    if(!rs.next())
		System.out.println("The resultSet is empty");
	    else {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnTotal        = rsmd.getColumnCount();
		System.out.println("The resultset : ");
		do{
		    count++;
		    System.out.println("Row : " + count);
		    for(int i = 1; i <= columnTotal; i++)
			System.out.print(rs.getString(i) + "  ");
		    System.out.println();
		    System.out.println();
		}while(rs.next());
	    }
	    rs.close();
	}
	catch (java.sql.SQLException sqlex) {
		System.out.println("SQL exception in printResult(ResultSet)");
		System.out.println("Error Message : " + sqlex.getMessage());
		sqlex.printStackTrace();
		throw sqlex;
	}
	catch (Exception ex) {
		System.out.println("Exception in common:printResult(ResultSet)");
		System.out.println("Error Message : " + ex.getMessage());
		ex.printStackTrace();
		throw ex;
	}
	return;
    }
    
    
    public static boolean resultSetContains (ResultSet rs, String str) 
    {
    	// Searches without echoing rows.
    	return resultSetContains (rs, str, false);
    }
    /**
     * Joins each row's columns with single spaces and returns true at the first row whose text
     * contains str. Rows are read from rs's current position, and rs is closed on the normal path,
     * so the caller cannot reuse it.
     */
    public static boolean resultSetContains (ResultSet rs, String str, boolean dump) 
    {
    	boolean ret = false;
    	
    	try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			while (rs.next()) {
				StringBuffer buf = new StringBuffer();
				for (int i = 1; i <= cols; i++) {
					// A SQL NULL column gives a null string, which StringBuffer appends as the
					// text null.
					buf.append(rs.getString(i));
					if (i < cols)
						buf.append(" ");
				}
				if (dump)
					System.out.println(buf.toString());
				// Plain substring test: searching for 757 would match a row holding
				// 45558787812662757.
				if (buf.toString().indexOf(str) >= 0) {
					ret = true;
					break;
				}
			}
			rs.close();
		} 
    	catch (SQLException se) 
    	{
			System.out.println ("SQL exception in Common.resultSetContains");
			System.out.println ("Error Message : " + se.getMessage ());
			se.printStackTrace ();
		}
    	// On SQLException the error is printed and ret is returned as it stood, so a failure
    	// before any match yields false.
    	return ret;
    }

}
