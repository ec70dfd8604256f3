/*
 * Creates a table with one column per data type, queries it and prints each column label with its
 * getColumnDisplaySize. It then prints the sizes the columns are expected to report, so the two
 * lists can be compared by eye. The table is never filled; only result set metadata is used.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*-------------------------------------------------------

@(#)tst81424
Testing getColumnDisplaySize method
----------------------------------------------------------*/
class tst81424{
    public static void main (String args[])
    {

	    System.out.println( "-----------------------tst81424 BEGIN-----------------------" );
	    System.out.println( "Aim:To test getColumnDisplaySize method" );

	    String[] params = Common.getList();
	    String driver = params[0];
	    String url = params[1];
	    String user = params[2];
	    String passwd = params[3];

	    try {
		    System.out.println( "\nThe generated output is:\n------------------------" );
		    Class.forName(driver);
		    Connection con = DriverManager.getConnection (url, user, passwd);
		    con.setAutoCommit(false);
		    Statement stmt = con.createStatement();
		    // Dropping a table that is not there throws, and the empty catch ignores it so
		    // creation always follows.
		    try{
			    stmt.executeUpdate("drop table colsize");
		    }catch(SQLException e){}
		    // The declared lengths and precisions are what the expected sizes depend on; for
		    // example char(10) is expected to report 10 and varchar(100) to report 100.
		    stmt.executeUpdate("create table colsize "+
			    "(ochar char(10),"+
			    "ovchar varchar(100),"+
			    "oint int,"+
			    "osmlint smallint,"+
			    " ofloat float,"+
			    "oreal real,"+
			    "onumeric numeric(15,3),"+
			    " omoney money(12),"+
			    "odate date,"+
			    "otime time,"+
			    "otimestamp timestamp,"+
			    "odouble double precision,"+
			    "odecimal decimal(16,5),"+
			    "obinary binary(20),"+
			    " ovarbinary varbinary(50),"+
			    "olvarchar lvarchar,"+
			    "olvarbinary lvarbinary,"+
			    "obit bit,"+
			    "otinyint tinyint,"+
			    "obigint bigint)");
		    // The table is empty, yet the query still returns a ResultSet whose metadata describes
		    // every column, which is all the loop reads.
		    ResultSet rs = stmt.executeQuery("select * from colsize");
		    ResultSetMetaData rsmd = rs.getMetaData();
		    // JDBC columns are 1-based, so the loop runs from 1 to getColumnCount inclusive,
		    // calling getColumnCount again on each pass.
		    for(int i=1;i<=rsmd.getColumnCount();i++){
			    // A tab separates label and size, while the expected text below uses spaces, so
			    // the match is by value, not by layout.
			    System.out.println(rsmd.getColumnLabel(i)+"\t"+rsmd.getColumnDisplaySize(i));
		    }
		    System.out.println();
		    System.out.println("Expected output is\n-----------------------");
		    // Rows are listed in the order the columns are declared in the CREATE TABLE, the same
		    // order the loop prints.
		    System.out.println("ochar           10\n"+
                            "ovcha          100\n"+
                            "oint           11\n"+
                            "osmlint        6\n"+
                            "ofloat         22\n"+
                            "oreal          13\n"+
                            "onumeric       17\n"+
                            "omoney         14\n"+
                            "odate          10\n"+
                            "otime          8\n"+
                            "otimestamp     23\n"+
                            "odouble        22\n"+
                            "odecimal       34\n"+
                            "obinary        40\n"+
                            "ovarbinary     102\n"+
                            "olvarchar      2000\n"+
                            "olvarbinary    4000\n"+
                            "obit           1\n"+
                            "otinyint       4\n"+
                            "obigint        20\n");


	} catch (SQLException e) {
		SQLException ex = e;
		System.out.println("*** SQLException caught ***");
		// This handler prints the stack trace first, then the SQLState, message and vendor code
		// for each chained exception.
		ex.printStackTrace();
		while (ex != null) {
			System.out.println ("SQLState: " + ex.getSQLState ());
			System.out.println ("Message:  " + ex.getMessage ());
			System.out.println ("Vendor:   " + ex.getErrorCode ());
			ex = ex.getNextException ();
			System.out.println ("");
		}
	}
	catch (java.lang.Exception ex) {
		ex.printStackTrace();
	}
	System.out.println( "-----------------------tst81424 END-----------------------" );
    }
}
