/*
 * Creates a stored procedure sp_test with one IN, one INOUT and one OUT parameter plus a RESULT
 * column, then reads its parameter rows back through DatabaseMetaData.getProcedureColumns. For
 * each row, demoBug classifies the column type twice: once against the DatabaseMetaData constants
 * and once against the plain integers 0 to 5. It prints both lines so they can be compared with
 * the expected output printed last. main opens the connection, recreates the procedure and then
 * hands the metadata object to demoBug.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class tst81454
{
	/**
	 * One-based column positions in the getProcedureColumns result set; only COLUMN_NAME and
	 * COLUMN_TYPE are read below. Position 10 has no constant here, and PROC_COL_LENGTH aliases
	 * the last one, REMARKS at 14.
	 */
	static final char PROC_COL_PROCEDURE_CAT=1;
	static final char PROC_COL_PROCEDURE_SCHEM=2;
	static final char PROC_COL_PROCEDURE_NAME=3;
	static final char PROC_COL_COLUMN_NAME=4;
	static final char PROC_COL_COLUMN_TYPE=5;
	static final char PROC_COL_DATA_TYPE=6;
	static final char PROC_COL_TYPE_NAME=7;
	static final char PROC_COL_PRECISION=8;
	static final char PROC_COL_COLUMN_LENGTH=9;
	static final char PROC_COL_SCALE=11;
	static final char PROC_COL_RADIX=12;
	static final char PROC_COL_NULLABLE=13;
	static final char PROC_COL_REMARKS=14;
	static final char PROC_COL_LENGTH=PROC_COL_REMARKS;
	/**
	 * Copies of the JDBC procedure column type codes. As static final ints set from interface
	 * constants they are compile-time constants, which lets them serve as case labels in demoBug.
	 */
	static final int ColumnIn 		= DatabaseMetaData.procedureColumnIn;
 	static final int ColumnInOut 		= DatabaseMetaData.procedureColumnInOut;
 	static final int ColumnOut 		= DatabaseMetaData.procedureColumnOut;
 	static final int ColumnResult 		= DatabaseMetaData.procedureColumnResult;
 	static final int ColumnReturn 		= DatabaseMetaData.procedureColumnReturn;
 	static final int ColumnUnknown 		= DatabaseMetaData.procedureColumnUnknown;
	public void tst81454()
	{

	}
	public void demoBug(DatabaseMetaData dmd, String procedureName)
	{
	System.out.println("\nThe generated output is:\n------------------------");
	 ResultSet rs = null;
	 Short procedureColumnType = null;
	 String procedureColumnName = null;

        try
		{
	   System.out.println("In demoBug");

    // getProcedureColumns
    //    - value for procedure type
    //    - 'kludged' constants for procedure type
        rs = dmd.getProcedureColumns(null, null, procedureName, null);
        while (rs.next())
          {
            // Reads COLUMN_TYPE as a short and boxes it; both switches below unbox it with
            // intValue.
            procedureColumnType = new Short(rs.getShort(PROC_COL_COLUMN_TYPE));
            procedureColumnName = rs.getString(PROC_COL_COLUMN_NAME);

            // using java.sql.DatabaseMetaData constants
	    System.out.print("Using java.sql.DatabaseMetaData constants...");
            // An unmatched code falls to default and prints nothing, leaving the "Using ..."
            // prefix without a line end, so the next output joins onto it.
            switch (procedureColumnType.intValue())
              {
              case tst81454.ColumnUnknown:
		System.out.println(procedureColumnName + " = UNKOWN");
                break;
              case ColumnIn:
		System.out.println(procedureColumnName + " = IN");
                break;
              case tst81454.ColumnInOut:
		System.out.println(procedureColumnName + " = INOUT");
                break;
              case tst81454.ColumnResult:
		System.out.println(procedureColumnName + " = RESULT");
                break;
              case tst81454.ColumnOut:
		System.out.println(procedureColumnName + " = OUT");
                break;
              case tst81454.ColumnReturn:
		System.out.println(procedureColumnName + " = RETURN");
                break;
              default:
                break;
              }

	    // using 'kludged' constants
	    System.out.print("Using 'kludged' constants..........");
            // The literals follow the standard JDBC values (unknown 0, in 1, inout 2, result 3,
            // out 4, return 5), so with a conforming driver both lines name the same kind. The
            // trailing newline adds the blank line seen between entries in the expected output.
            switch (procedureColumnType.intValue())
              {
              case 0:
		System.out.println(procedureColumnName + " = UNKOWN\n");
                break;
              case 1:
		System.out.println(procedureColumnName + " = IN\n");
                break;
              case 2:
		System.out.println(procedureColumnName + " = INOUT\n");
                break;
              case 3:
		System.out.println(procedureColumnName + " = RESULT\n");
                break;
              case 4:
		System.out.println(procedureColumnName + " = OUT\n");
                break;
              case 5:
		System.out.println(procedureColumnName + " = RETURN\n");
                break;
              default:
                break;
              }
          }

        // Reached only when the loop finishes; an exception skips this close.
        rs.close();

      }
    catch (SQLException excp)
      {
		// A SQLException prints only this banner, without its message; any other exception, such
		// as the one raised when dmd is null because connecting failed, prints a stack trace.
		System.out.println("\n *** SQLException caught - getProcedureColumns ***\n");
      }
    catch (Exception excp)
      {
	excp.printStackTrace();
      }
	}
     public static void main(String[] args)
      {
      String [] strArr = jdbc.Common.Common.getList();
      String driver = strArr[0];
      String url = strArr[1];
      String user = strArr[2];
      String passwd = strArr[3];
      System.out.println("-----------------------tst81454 BEGIN-----------------------");
      System.out.println("Aim: To test getProcedureColumns method returns correct "+
"\nvalues for procedure column type (IN, INOUT, OUT, etc).");

        String  procedureName="sp_test";
	Connection con = null;
	DatabaseMetaData dmd = null;
	try
	{
         Class.forName(driver);
         con = DriverManager.getConnection(url, user, passwd);
         dmd = con.getMetaData();
	}
	catch(Throwable excp)
	{
	excp.printStackTrace();
	System.out.println("connection");
	}
	try
	{
	Statement stmt=con.createStatement();
	try
	{
	// Dropping first lets reruns recreate the procedure; the failure when it does not exist yet is
	// ignored.
	stmt.execute("DROP PROCEDURE sp_test");
	}
	catch(SQLException e)
	{

	}
	// The declared parameters map one to one onto the four pairs of expected lines: param_in IN,
	// param_inout INOUT, param_out OUT and ret_result RESULT.
	stmt.execute("CREATE PROCEDURE sp_test(IN param_in INTEGER," +
"INOUT param_inout INTEGER,OUT param_out INTEGER)\nRESULT(ret_result INTEGER)"+
"\nBEGIN\nEND");
	}
	catch(SQLException ex)
	{
	ex.printStackTrace();
	}

      tst81454 mytst81454 = new tst81454();
      mytst81454.demoBug (dmd, procedureName);
      System.out.println("\nExpected Output is:\n-------------------\n"+
                       "Using java.sql.DatabaseMetaData constants...param_in = IN\n" +
                       "Using 'kludged' constants..........param_in = IN\n" +
                       "\n" +
                       "Using java.sql.DatabaseMetaData constants...param_inout = INOUT\n" +
                       "Using 'kludged' constants..........param_inout = INOUT\n" +
                       "\n" +
                       "Using java.sql.DatabaseMetaData constants...param_out = OUT\n" +
                       "Using 'kludged' constants..........param_out = OUT\n" +
                       "\n" +
                       "Using java.sql.DatabaseMetaData constants...ret_result = RESULT\n"+
                       "Using 'kludged' constants..........ret_result = RESULT\n" +
                       "\n");
System.out.println("-----------------------tst81454 END-----------------------");
      }
}
