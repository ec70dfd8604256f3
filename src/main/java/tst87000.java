/*
 * Exercises the JDBC scrollable, updatable ResultSet API against a Progress database, printing
 * each step with the expected output as "pass if ..." lines for comparison by eye. The constructor
 * loads the driver, connects and creates the scroll-insensitive, updatable statement that
 * execute() relies on; if that fails it only prints the message and leaves stmt null. execute()
 * rebuilds table tset with rows 1 apple, 2 pear, 3 bananna, 4 grape, then moves the cursor and
 * updates, inserts, deletes and refreshes rows. Each step sees the table as the earlier steps left
 * it.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class tst87000 {
	
	private Connection con = null;
	private Statement  stmt;
	private ResultSet  rs;
	private ResultSet  nrs;
	private int        length = 0; 
	
	public tst87000() { 
	
		String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
		// The URL can be overridden with the URL system property; the default is used otherwise.
		String url = System.getProperty("URL", "jdbc:JdbcProgress:T:dbhost.example:2400:testdb");
		Properties x = new Properties();
		x.put("user", "dbuser");
		x.put("password","***");
		
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url,x);
			stmt=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
		}
		catch (SQLException sqe) {
			System.out.println("createStatement: " + sqe.getMessage());
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void execute() {
		try {
			// Dropping first lets a rerun start from a fresh table. On the first run the failure
			// is expected and is only reported.
			stmt.executeUpdate("drop table tset");
		} catch (SQLException se) {System.out.println("probably doesn't exist yet");}
		
		try {
			stmt.executeUpdate("create table tset (v0 int, v1 varchar(32),primary key(v0))");
			stmt.executeUpdate("insert into tset values ('1','apple')");
			stmt.executeUpdate("insert into tset values ('2','pear')");
			stmt.executeUpdate("insert into tset values ('3','bananna')");
			stmt.executeUpdate("insert into tset values ('4','grape')");
			
			rs = stmt.executeQuery("select v0,v1 from tset order by v0");
			
			System.out.println("*** testing ResultSet.next()");
			// This loop leaves the cursor after the last row, where the previous() loop below
			// starts, so that loop prints rows 4 down to 1 and ends before the first row.
			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** testing ResultSet.previous()");

			while (rs.previous())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** testing ResultSet.afterLast()");
			rs.afterLast();
			System.out.println("*** testing ResultSet.isAfterLast()");
			if (rs.isAfterLast())
				System.out.println("positioned afterlast");
			else
				System.out.println("error - not afterlast");

			System.out.println("*** testing ResultSet.previous()");
			// From after-last, one previous() lands on row 4.
			rs.previous();
			System.out.println("pass if 4 grape");

			System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));
			System.out.println("*** testing ResultSet.last()");
			rs.last();
			System.out.println("*** testing ResultSet.isLast()");
			if (rs.isLast())
				System.out.println("positioned last");
			else
				System.out.println("error - not last");
			System.out.println("pass if 4 grape");
			System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** testing ResultSet.first()");
			rs.first();
			if (rs.isFirst())
				System.out.println("*** testing ResultSet.isFirst()");
			else
				System.out.println("error - not at first");

			System.out.println("pass if 1 apple");

			System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** testing ResultSet.beforeFirst()");
			rs.beforeFirst();

			System.out.println("*** testing ResultSet.isbeforeFirst");
			if (rs.isBeforeFirst())
				System.out.println("positioned beforeFirst");
			else
				System.out.println("error - not beforeFirst");

			rs.next();
			System.out.println("pass if 1 apple");
			System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** testing ResultSet.absolute()");
			// absolute(2) positions on the second row, 2 pear, counting from 1.
			rs.absolute(2);
			System.out.println("pass if 2 pear");
			System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** test ResultSet.getRow()");
			System.out.println("pass if 2");
			System.out.println("On row: " + rs.getRow());

			System.out.println("*** testing ResultSet.absolute() with neg values");
			System.out.println("pass if 4");
			rs.absolute(-2);

			System.out.println("On row: " + rs.getRow());

			System.out.println("*** test ResultSet.relative()");

			rs.relative(-1);
			System.out.println("pass if 3");
			System.out.println("On row: " + rs.getRow());
			System.out.println("*** test ResultSet.getType");
			switch (rs.getType()) {

			case java.sql.ResultSet.TYPE_FORWARD_ONLY: {
				System.out.println("is type forward");
				break;
			}
			case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: {
				System.out.println("is type insensitive");
				break;
			}
			case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: {
				System.out.println("is type sensitive");
				break;
			}
			}
			System.out.println("*** test ResultSet.getConcurrency()");
			// Concurrency reports what the driver granted, so the update branch runs only if it
			// honoured the CONCUR_UPDATABLE request made in the constructor.
			if (rs.getConcurrency() == java.sql.ResultSet.CONCUR_READ_ONLY) {
				System.out.println("is concurrency read only");
			} else if (rs.getConcurrency() == java.sql.ResultSet.CONCUR_UPDATABLE) {
				System.out.println("is concurrency updatable");
				System.out.println("--- before the update");
				
				rs.beforeFirst();

				while (rs.next())
					System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

				rs.first();
				
				
				
				// Row 1 changes from apple to carrot, and updateRow() writes the change to the
				// database. rs is closed only in this branch.
				rs.updateString("v1", "carrot");

				System.out.println("*** test ResultSet.updateRow()");
				rs.updateRow();
				rs.close();
			}

			System.out.println("--- compare against new resultset");
			// Running a new query on stmt also closes any ResultSet that stmt still had open, as
			// JDBC requires.
			nrs = stmt.executeQuery("select v0,v1 from tset order by v0");

			while (nrs.next())
				System.out.println(nrs.getInt("v0") + " " + nrs.getString("v1"));
			try {
				System.out.println("*** test ResultSet.cancelRowUpdates()");

				nrs.first();
				nrs.updateString("v1", "apple");
				// cancelRowUpdates() drops the pending "apple" value, so row 1 keeps the value
				// written earlier. Any SQLException from the following updateRow() is caught here,
				// and the later steps still run.
				nrs.cancelRowUpdates();
				nrs.updateRow();
				nrs.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}

			System.out.println("--- compare against new resultset");
			rs = stmt.executeQuery("select v0,v1 from tset order by v0");

			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));
			System.out.println("*** test ResultSet.moveToInsertRow()");
			rs.absolute(2);
			System.out.println("Going from row: " + rs.getRow() + " to the insert row");
			// The insert row is a separate buffer, and the cursor remembers row 2 so that
			// moveToCurrentRow() can return to it.
			rs.moveToInsertRow();

			rs.updateInt("v0", 5);
			rs.updateString("v1", "pineapple");

			System.out.println("*** test ResultSet.insertRow()");
			// Adds (5, pineapple), which sorts last by v0 in the next query.
			rs.insertRow();
			System.out.println("*** test moveToCurrentRow");
			rs.moveToCurrentRow();
			System.out.println("Back to row: " + rs.getRow());
			System.out.println("pass if curent row is 2");

			rs.close();

			System.out.println("--- check database from previous insert");
			rs = stmt.executeQuery("select v0,v1 from tset order by v0");

			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));

			System.out.println("*** ResultSet.deleteRow()");

			// The last row by v0 is the one just inserted, 5 pineapple, so deleteRow() removes it.
			rs.last();

			rs.deleteRow();

			rs.close();

			System.out.println("--- check database from previous delete");
			rs = stmt.executeQuery("select v0,v1 from tset order by v0");

			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));
			rs.close();
			
			// now test the refreshRow() method
			System.out.println("*** testing refreshRow()");
			rs = stmt.executeQuery("select v0,v1 from tset order by v0");
			
			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));
			
			// A second, scroll-sensitive statement sets row 1 to apple while rs, from the
			// insensitive statement, stays open with the values it fetched.
			Statement stmt2 = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			ResultSet rs2 = stmt2.executeQuery("select v0,v1 from tset order by v0");
			rs2.first();
			System.out.println("update col v1 to: apple");
			rs2.updateString("v1","apple");
			rs2.updateRow();
			rs2.close();
			System.out.println("--- review the refreshed resultset");
			
			rs.first();
			// refreshRow() asks for only the current row, row 1, to be re-read from the database.
			// The loop that follows then lists every row of rs.
			rs.refreshRow();
			rs.beforeFirst();
			while (rs.next())
				System.out.println(rs.getInt("v0") + " " + rs.getString("v1"));
		}
		catch (SQLException se) {
			System.out.println(se.getMessage());
		}
	}
	
	public static void main(String[] Args) {
		new tst87000().execute();
	}

}
