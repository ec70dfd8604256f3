/*
 * Recreates table tbl_test with two NOT NULL DATE columns and reads its column descriptions back
 * through DatabaseMetaData.getColumns. For each column it prints the name with a lowercase label
 * chosen from its java.sql.Types code. The run passes when both start_date and finish_date are
 * reported as date, matching the expected lines printed at the end. main connects and builds the
 * table, then passes the metadata object and table name to demoBug, which does the lookup and
 * printing.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class tst81456
{
	/**
	 * One-based column positions in the getColumns result set, from TABLE_CAT at 1 to IS_NULLABLE
	 * at 18; COL_LENGTH aliases the last, so it equals the column count. Only DATA_TYPE and
	 * COLUMN_NAME are read.
	 */
	static final char COL_TABLE_CAT=1;
	static final char COL_TABLE_SCHEM=2;
	static final char COL_TABLE_NAME=3;
	static final char COL_COLUMN_NAME=4;
	static final char COL_DATA_TYPE=5;
	static final char COL_TYPE_NAME=6;
	static final char COL_COLUMN_SIZE=7;
	static final char COL_BUFFER_LENGTH=8;
	static final char COL_DECIMAL_DIGITS=9;
	static final char COL_NUM_PREC_RADIX=10;
	static final char COL_NULLABLE=11;
	static final char COL_REMARKS=12;
	static final char COL_COLUMN_DEF=13;
	static final char COL_SQL_DATA_TYPE=14;
	static final char COL_SQL_DATETIME_SUB=15;
	static final char COL_CHAR_OCTET_LENGTH=16;
	static final char COL_ORDINAL_POSITION=17;
	static final char COL_IS_NULLABLE=18;
	static final char COL_LENGTH=COL_IS_NULLABLE;

	public void tst81456()
	{

	}
	public void demoBug(DatabaseMetaData dmd, String tableName)
	{
     ResultSet rs = null;
     Short tableDataType = null;
     String columnName = null;
     try
      {
        // Null catalog and schema leave the search unnarrowed by those two, so a table of this
        // name in any catalog or schema the metadata reports contributes rows.
        rs = dmd.getColumns(null,null, tableName,null);
        while (rs.next())
          {
          // DATA_TYPE holds a java.sql.Types code; it is read as a short and boxed, then unboxed
          // by intValue for the switch.
          tableDataType = new Short(rs.getShort(COL_DATA_TYPE));
          columnName = rs.getString(COL_COLUMN_NAME);

	  System.out.print("Using java.sql.Types constants... ");
          // Each listed Types constant maps to its own label, with OTHER printed as object. A DATE
          // column gives Types.DATE and prints, for example, "start_date date"; any code not
          // listed, such as ARRAY, falls to default and prints unknown.
          switch (tableDataType.intValue())
              {
		   case java.sql.Types.NULL:
			System.out.println(columnName + " null");
			break;
                 case java.sql.Types.TINYINT:
                    System.out.println(columnName + " tinyint");
                    break;
                 case java.sql.Types.SMALLINT:
                   System.out.println(columnName + " smallint");
                   break;
                 case java.sql.Types.INTEGER:
                   System.out.println(columnName + " integer");
                   break;
                 case java.sql.Types.BIGINT:
                   System.out.println(columnName + " bigint");
                   break;
                 case java.sql.Types.BIT:
                   System.out.println(columnName + " bit");
                   break;
                 case java.sql.Types.REAL:
                   System.out.println(columnName + " real");
                   break;
                 case java.sql.Types.FLOAT:
                   System.out.println(columnName + " float");
                   break;
                 case java.sql.Types.DOUBLE:
                   System.out.println(columnName + " double");
                   break;
		 case java.sql.Types.NUMERIC:
		    System.out.println(columnName + " numeric");
		    break;
		 case java.sql.Types.DECIMAL:
                   System.out.println(columnName + " decimal");
                   break;
                 case java.sql.Types.CHAR:
                   System.out.println(columnName + " char");
                   break;
                 case java.sql.Types.VARCHAR:
                   System.out.println(columnName + " varchar");
                   break;
                  case java.sql.Types.LONGVARCHAR:
                    System.out.println(columnName + " longvarchar");
                    break;
                 case java.sql.Types.BINARY:
                   System.out.println(columnName + " binary");
                   break;
                   case java.sql.Types.VARBINARY:
                   System.out.println(columnName + " varbinary");
                   break;
                 case java.sql.Types.LONGVARBINARY:
                    System.out.println(columnName + " longvarbinary");
                    break;
                 case java.sql.Types.DATE:
                   System.out.println(columnName + " date");
                   break;
                 case java.sql.Types.TIME:
                   System.out.println(columnName + " time");
                   break;
                 case java.sql.Types.TIMESTAMP:
                   System.out.println(columnName + " timestamp");
                   break;
                 case java.sql.Types.OTHER:
                   System.out.println(columnName + " object");
                   break;
                 default:
                   System.out.println(columnName + " unknown");
                   break;
              }
          }
	// Closed only after a full pass over the rows; an exception skips this line.
	rs.close();

      }
    catch (SQLException excp)
      {
        // A SQLException prints only this banner; other exceptions, including the
        // NullPointerException from a null dmd when connecting failed, print a stack trace.
        System.out.println("\n *** SQLException caught - getColumns ***\n");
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
	System.out.println("-----------------------tst81456 BEGIN-----------------------");
	System.out.println("Aim:Test the mapping of Date meta data to date.\n");

        String  tableName="tbl_test";
	Connection con = null;
	DatabaseMetaData dmd = null;
	try
	{
	Class.forName(driver);
	con = DriverManager.getConnection(url, user, passwd);
	dmd = con.getMetaData();
	System.out.println("Connected to "+url);
	Statement stmt=con.createStatement();
	try
	{
	// Ignoring the drop's failure lets the first run go ahead when the table does not exist yet.
	stmt.execute("DROP TABLE tbl_test");
	}
	catch(SQLException ex)
	{

	}
	// Any failure here, including while connecting, is only printed, and demoBug still runs with
	// whatever dmd holds, which may be null.
	stmt.execute("CREATE TABLE tbl_test(start_date date NOT NULL,finish_date date NOT NULL)");
	}
	catch(Throwable excp)
	{
	excp.printStackTrace();
	}
     tst81456 myDharmaMapping = new tst81456();
     myDharmaMapping.demoBug(dmd, tableName);
	            // The first expected line corresponds to the "Connected to" line printed after
	            // connecting, so it matches only when the configured URL is the one shown.
	            System.out.println("\nExpected Output is:\n-------------------\n"+
                       "Connected to jdbc:dharma:T:localhost:jdbcdb:20002\n" +
                       "Using java.sql.Types constants... start_date date\n" +
                       "Using java.sql.Types constants... finish_date date\n" );
     System.out.println("-----------------------tst81456 END-----------------------");
      }

}
