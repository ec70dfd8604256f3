/*
 * Prints chosen columns from a system catalog table for a user table, or for one of its fields or
 * indexes, as named on the command line. The arguments are the system table, a comma-separated
 * list of its columns, the user table, and, for _Field or _Index, the field or index name. For
 * _File the query filters on the table name directly. For the other tables, a first query finds
 * the ROWID of the PUB-owned _File row and binds it as _File-recid in the second. Connection
 * settings come from Common.getList.
 */
package jdbc.sqlide;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import jdbc.Common.Common;

class SystemFileVerify
{
	public static void main(String argv[])
	{
		String useroption="",userfield="",userindex="",systab="",sysfields="";
		String usertab="",sqlfields="",SQLStmt="";
		String FileRecIDStmt="";
		int filerecid=0;
		ResultSet rs_recid=null;
		ResultSet rs=null;
		PreparedStatement pstmt=null;
		Statement stmt=null;
		String helptxt="Example to run: java jdbc.sqlide.SystemFileVerify <sytemtable> <systemfields> <usertable> [<colname|idxname>] ";

		// These checks catch only an empty argument; a missing one throws
		// ArrayIndexOutOfBoundsException when the array is read.
		systab = argv[0];
		if (systab.equals(""))
		{
			System.out.println(helptxt);
			System.out.println("No system table specified!!!");
			System.exit(1);
		}

		sysfields = argv[1];
		if (sysfields.equals(""))
		{
			System.out.println(helptxt);
			System.out.println("No system field name specified!!!");
			System.exit(1);
		}

		usertab = argv[2];
		if (usertab.equals(""))
		{
			System.out.println(helptxt);
			System.out.println("No user table specified!!!");
			System.exit(1);
		}

		// The fourth argument is read only for _Field and _Index, so it may be left off for _File.
		if (systab.equalsIgnoreCase("_Field") ||
			 systab.equalsIgnoreCase("_Index"))
		{
			useroption = argv[3];
			if (useroption.equals(""))
			{
				System.out.println(helptxt);
				System.out.println("No user field/index name specified!!!");
				System.exit(1);
			}
			else
			{
				if (systab.equalsIgnoreCase("_Field"))
					userfield = useroption;
				if (systab.equalsIgnoreCase("_Index"))
					userindex = useroption;
			}
		}

		// Passing a comma to nextToken makes comma the delimiter, and each name is wrapped in
		// double quotes to keep hyphens and case. For example _File-name,_Desc becomes
		// "_File-name", "_Desc". StringTokenizer skips empty tokens, so a doubled comma adds no
		// column.
		StringTokenizer fieldtokens = new StringTokenizer(sysfields);
		String token = fieldtokens.nextToken(",");
		sqlfields = "\"" + token + "\"";
		while (fieldtokens.hasMoreTokens())
		{
			token = fieldtokens.nextToken(",");
			sqlfields = sqlfields + ", \"" + token + "\"";
		}
		if (systab.equalsIgnoreCase("_File"))
		{
			SQLStmt = "SELECT " + sqlfields + " FROM pub.\"" + systab 
				+ "\" WHERE " + "\"_File-name\" = '" + usertab + "'";
		}
		else
		if (systab.equalsIgnoreCase("_Field"))
		{
			FileRecIDStmt = "SELECT ROWID FROM pub.\"_File\" WHERE "
				+ "\"_File-name\" = '" + usertab + "' AND "
				+ "\"_Owner\" = 'PUB'";

			SQLStmt = "SELECT " + sqlfields + " FROM pub.\"" + systab
				+ "\" WHERE " + "\"_Field-name\" = '" + userfield + "' AND \"_File-recid\" = ?";
		}
		else
		{
			// Any system table other than _File or _Field takes this path; userindex is filled
			// only when systab is _Index.
			FileRecIDStmt = "SELECT ROWID FROM pub.\"_File\" WHERE "
				+ "\"_File-name\" = '" + usertab + "' AND "
				+ "\"_Owner\" = 'PUB'";

			SQLStmt = "SELECT " + sqlfields + " FROM pub.\"" + systab
				+ "\" WHERE " + "\"_Index-name\" = '" + userindex + "' AND \"_File-recid\" = ?";
		}
		try
		{
			String strArr[] = Common.getList();
			String driver  = strArr[0];
			String url     = strArr[1];
			String user    = strArr[2];
			String passwd  = strArr[3];

			Class.forName(driver);

			Connection con = DriverManager.getConnection(url,user,passwd);

			stmt = con.createStatement();
			pstmt = con.prepareStatement(SQLStmt);
			con.setAutoCommit(false);

			System.out.println();
			try
			{
				// If no PUB-owned _File row matches, the placeholder is left unbound before the
				// second query runs.
				if (systab.equalsIgnoreCase("_Field") ||
					 systab.equalsIgnoreCase("_Index"))
				{
					System.out.println(FileRecIDStmt);
					rs_recid = stmt.executeQuery(FileRecIDStmt);
					if (rs_recid.next())
					{
						filerecid = rs_recid.getInt(1);
						System.out.println();
						pstmt.setInt(1,filerecid);
					}
				}
				System.out.println(SQLStmt);
				rs = pstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int colnum = rsmd.getColumnCount();

				// Each row prints its columns separated by tabs, in the order of the field list.
				while(rs.next())
				{
					for(int j = 1; j <= colnum; j++)
					{
						System.out.print(rs.getString(j) + "\t");
					}
					System.out.println();
				}
				System.out.println();
			}
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println("SQLState=" + e1.getSQLState());
				System.out.println("ErrorCode=" + e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}

			// Reached even after an SQL error in the inner try, since those are only printed; the
			// commit ends the read transaction begun with autocommit off.
			stmt.close();
			con.commit();
			con.close();
		}
		catch(Exception e)
		{	
			// Errors from loading the driver, connecting or closing land here.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
