/*
 * Runs a fixed sequence of SQL statements against the pub schema over one JDBC connection and
 * prints each statement and each query result as tab-separated text. executeSql echoes a statement
 * and runs it, letting any SQLException reach the caller. tryExecuteSql wraps it so that a failing
 * statement only prints its message, state and error code, and the sequence goes on. executeQuery
 * prints the column labels and then every row. main reads the driver, URL, user and password from
 * a shared parameter list and turns autocommit off. It commits after the inserts and commits again
 * before closing.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class moerefuse2	
{

	/**
	 * The statement is echoed with a "QA: " prefix before it runs, so when it throws, the output
	 * already shows which statement failed.
	 */
	static void executeSql(Statement st, String sql ) throws Exception
	{
		System.out.println("QA: "+sql);			
		st.executeUpdate(sql);
	}

	/**
	 * Only SQLException is absorbed here; any other exception still reaches the caller.
	 */
	static void tryExecuteSql(Statement st, String sql ) throws Exception
	{
		try {
			executeSql(st,sql);
		} catch (SQLException se1) {
			System.out.println("QA: Exception: "+se1.getMessage() );		
			System.out.println("QA: State: "+se1.getSQLState() );		
			System.out.println("QA: ErrorCode: "+se1.getErrorCode() );
		}
	}


	static void executeQuery(Statement st, String SQLstmt ) throws Exception
	{
		// The query runs before its text is echoed, so a query that fails throws without its
		// statement being printed.
		ResultSet rs = st.executeQuery(SQLstmt );
		ResultSetMetaData rsmd = rs.getMetaData();
		int colnum = rsmd.getColumnCount(), j;

		System.out.println("QA: "+SQLstmt);
		for(j=1; j <= colnum; j++)
		       System.out.print(rsmd.getColumnLabel(j)+"\t");
		System.out.println();
		
		while( rs.next() ) {
			for(j=1; j <=colnum; j++) {
				// Every column is read as a string; a SQL NULL prints as "null" through string
				// concatenation.
				System.out.print(rs.getString(j)+"\t");
			}
			System.out.println(	);
                }
      	
		System.out.println("---------------");
	}

	public static void main (String argv[])
	{
		try
		{
			String params[] = jdbc.Common.Common.getList();
			

			String driver = params[0];
			String url = params[1];
			String user = params[2];
			String passwd = params[3];

			Class.forName(driver);
			Connection con = DriverManager.getConnection(url, user, passwd);
			Statement st = con.createStatement();

			// With autocommit off, changes wait for the commit calls below, and a failure partway
			// through does not undo the statements that already succeeded.
			con.setAutoCommit(false);
			System.out.println();
			jdbc.Common.Common.printTest("Rename Column moerefuse2 Test", "execute()");

			try {

				executeSql(st,"set schema 'pub'");
				executeQuery(st,"Select * from moetbl");
				executeSql(st,"insert into moetbl (stuff, moeints) values ('Hah', 33)");
				executeSql(st,"insert into moetbl (stuff, moeints) values ('Kawabunga', 79)");
				// This insert goes through tryExecuteSql, so a rejection is reported and the
				// queries that follow still run.
				tryExecuteSql(st,"insert into moetbl (stuff, moeints) values ('Error', 66)");
				executeQuery(st,"Select * from moetbl");
				con.commit();

				// From here on every statement uses tryExecuteSql, so each failure is printed and
				// the next statement still runs.
				tryExecuteSql(st,"Select * from chkstp");
				tryExecuteSql(st,"update chkstp set lname = 'Thatcher' where lname = 'Jones'");
				tryExecuteSql(st,"update moetbl set moestuff = 'Barca' where moestuff = 'Stuff'");
				tryExecuteSql(st,"delete from chkstp where life = 44");
				tryExecuteSql(st,"delete from moetbl where moeints = 32");
				tryExecuteSql(st,"create index lastnms on chkstp (lname)");
				tryExecuteSql(st,"insert into chkstp (lname, life, pater, mater) values ('Butkus', 74, 'Andrew', 'Jennifer')");

			} catch (SQLException se1) {
					System.out.println(se1.getMessage() );		
					System.out.println(se1.getSQLState() );		
					System.out.println(se1.getErrorCode() );		
			} catch (Exception e2) {
				System.out.println(e2);
			}

			// This point is reached even when the inner block caught an exception, so all work
			// that succeeded before the failure is committed here.
			st.close();
			con.commit();
			con.close();
		}
	
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
