/*
 * Builds a table with a check constraint, a primary key, an index, a column grant, a trigger and a
 * procedure. It then dumps the catalog rows that describe the table both before and after renaming
 * all three of its columns, so the two snapshots can be compared. The helpers work as in the
 * sibling test: executeSql echoes and runs a statement, and executeQuery prints labels and rows.
 * Every step here uses the throwing helpers, so the first failure skips the rest of the sequence
 * and prints only its message, state and error code. Whatever succeeded before that failure is
 * still committed when the connection closes.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class systabchk	
{

	static void executeSql(Statement st, String sql ) throws Exception
	{
		System.out.println("QA: "+sql);			
		st.executeUpdate(sql);
	}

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
		ResultSet rs = st.executeQuery(SQLstmt );
		ResultSetMetaData rsmd = rs.getMetaData();
		int colnum = rsmd.getColumnCount(), j;

		System.out.println("QA: "+SQLstmt);
		for(j=1; j <= colnum; j++)
		       System.out.print(rsmd.getColumnLabel(j)+"\t");
		System.out.println();
		
		while( rs.next() ) {
			for(j=1; j <=colnum; j++) {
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

			con.setAutoCommit(false);
			System.out.println();
			jdbc.Common.Common.printTest("Rename Column systabchk Test", "execute()");

			try {

				executeSql(st,"set schema 'pub'");
				// The check constraint con1 names the column sysname, and numb1 becomes the
				// primary key through the constraint keyprime.
				executeSql(st,"CREATE TABLE chksystabs(sysname CHAR(10) constraint con1 check (chksystabs.sysname <> 'NoName'), numb1 integer not null constraint keyprime primary key, numb2 integer)");
				executeSql(st,"create index nums on chksystabs (numb2)");
				// This column-level grant on sysname gives the column privilege rows that are
				// listed before and after the rename.
				executeSql(st,"grant update ( sysname ) on chksystabs to lenny");
				// The trigger body is passed verbatim inside the DDL text, with explicit newlines.
				// After each insert it changes sysname from 'Fire Away' to 'Enrique', and it
				// refers to sysname by name.
				executeSql(st,"create trigger tr_sysck after insert on chksystabs\nBEGIN\n"
					 +"  SQLIStatement st = \n    new SQLIStatement(\"Update chksystabs set sysname = 'Enrique' where sysname = 'Fire Away'\");\n"
					 +"    st.execute();\n"
					 +"END\n");
				// This commit makes the table, index, grant and trigger permanent before the
				// procedure is created.
				con.commit();
				// The procedure takes numb1 and returns one sysname row for each matching table
				// row. Its cursor fetches until found() is false and inserts a result row for
				// every fetch that succeeds.
				executeSql(st,"create PROCEDURE sysproc (\n"
					 +"  IN numb1 integer\n"
					 +")\n"
					 +"RESULT (\n"
					 +"  sysname char(10)\n"
					 +" )\n"
					 +"BEGIN\n"
					 +"  String nme = new String (\" \");\n"
					 +"  SQLCursor nmcursor = new SQLCursor (\n"
					 +"  \"Select sysname from chksystabs where numb1 = ?\" );\n"
					 +"  nmcursor.setParam ( 1, numb1);\n"
					 +"  nmcursor.open() ;\n"
					 +"  do\n"
					 +"  {\n"
					 +"     nmcursor.fetch();\n"
					 +"     if (nmcursor.found() )\n"
					 +"     {\n"
					 +"        nme = (String) nmcursor.getValue (1, CHAR);\n"
					 +"        SQLResultSet.set(1, nme);\n"
					 +"        SQLResultSet.insert();   \n"
					 +"     }\n"
					 +"  } while (nmcursor.found() ) ;\n"
					 +"  nmcursor.close() ;\n"
					 +"END\n"
					);
				// This is the first catalog snapshot. The same seven queries are repeated in the
				// same order after the renames, so the two outputs line up for comparison.
				executeQuery(st,"Select * from sysprogress.syscolumns where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sysindexes where tbl = 'chksystabs' order by colname");
				executeQuery(st,"Select * from sysprogress.syscolumns_full where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.syscolauth where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sys_keycol_usage where tblname = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sys_chkcol_usage where tblname = 'chksystabs'");
				// This query filters on the column name 'numb1' rather than on the table, and the
				// second snapshot still filters on 'numb1' after that column is renamed to
				// numb111.
				executeQuery(st,"Select * from sysprogress.sysproccolumns where col = 'numb1'");
				// con1 is dropped before the renames and re-created afterwards against namesys, so
				// the constraint text never names a column that no longer exists.
				executeSql(st,"alter table chksystabs drop constraint con1");
				executeSql(st,"alter table chksystabs rename column sysname to namesys");
				// numb1 is the primary-key column and numb2 the indexed column, so these two
				// renames affect the key and index catalog rows.
				executeSql(st,"alter table chksystabs rename column numb1 to numb111");
				executeSql(st,"alter table chksystabs rename column numb2 to numb222");
				executeSql(st,"alter table chksystabs add constraint con1 check (chksystabs.namesys <> 'NoName')");
				executeQuery(st,"Select * from sysprogress.syscolumns where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sysindexes where tbl = 'chksystabs' order by colname");
				executeQuery(st,"Select * from sysprogress.syscolumns_full where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.syscolauth where tbl = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sys_keycol_usage where tblname = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sys_chkcol_usage where tblname = 'chksystabs'");
				executeQuery(st,"Select * from sysprogress.sysproccolumns where col = 'numb1'");




			} catch (SQLException se1) {
					System.out.println(se1.getMessage() );		
					System.out.println(se1.getSQLState() );		
					System.out.println(se1.getErrorCode() );		
			} catch (Exception e2) {
				System.out.println(e2);
			}

			// This commit also runs after a caught failure, so the DDL that succeeded is kept.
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
