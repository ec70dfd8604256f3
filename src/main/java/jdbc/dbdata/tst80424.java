/*
 * Reads connection settings from Common.getList and connects. For five tables, it lists every
 * column that DatabaseMetaData.getColumns returns, with a label derived from the column's JDBC
 * type code. After each table it prints the listing expected for a pass, so the output can be
 * compared by eye. The constructor must run first, because it fills dmd, which execute hands to
 * demoBug for each table.
 */
package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

public class tst80424 {

	/**
	 * One-based column positions in the getColumns result set, stored as char. A char widens to
	 * int when passed to getShort or getString, so COL_DATA_TYPE reads column 5 and
	 * COL_COLUMN_NAME reads column 4.
	 */
	static final char COL_TABLE_CAT = 1;
	static final char COL_TABLE_SCHEM = 2;
	static final char COL_TABLE_NAME = 3;
	static final char COL_COLUMN_NAME = 4;
	static final char COL_DATA_TYPE = 5;
	static final char COL_TYPE_NAME = 6;
	static final char COL_COLUMN_SIZE = 7;
	static final char COL_BUFFER_LENGTH = 8;
	static final char COL_DECIMAL_DIGITS = 9;
	static final char COL_NUM_PREC_RADIX = 10;
	static final char COL_NULLABLE = 11;
	static final char COL_REMARKS = 12;
	static final char COL_COLUMN_DEF = 13;
	static final char COL_SQL_DATA_TYPE = 14;
	static final char COL_SQL_DATETIME_SUB = 15;
	static final char COL_CHAR_OCTET_LENGTH = 16;
	static final char COL_ORDINAL_POSITION = 17;
	static final char COL_IS_NULLABLE = 18;
	static final char COL_LENGTH = 18;
	

   private String url;
   private String username;
   private String password;
   private String driver;
   /**
    * Case counter shown by printTestNo. Execute post-increments it, so the five cases are numbered
    * 1 through 5 under testNo.
    */
   private int caseNo=1;
   private int testNo=80424;

   private Connection con;
   private Statement stmt;
   private DatabaseMetaData dmd;  // define our DatabaseMetaData object

   /**
    * Constructor.
    *  connects to the database
    */
   public tst80424()
   {


      // The list must hold at least four entries, in the order driver, URL, user name, password.
      // This call sits outside the try, so a shorter list throws out of the constructor.
      String [] list = Common.getList();

      driver   = list[0];    // name of driver
      url      = list[1];    // database instance
      username = list[2];    // username
      password = list[3];    // password

      try
      {
         Class.forName(driver);
         con = DriverManager.getConnection(url,username,password);
         // Cached here because execute passes this field to demoBug rather than asking the
         // connection again.
         dmd = con.getMetaData();
         System.out.println("connected to database.");
         con.setAutoCommit(false);
         stmt = con.createStatement();
      }
      catch( SQLException sql )
      {
         // A failed connection is reported and marked FAILED, but the constructor still returns,
         // leaving con and dmd null for execute.
         System.out.println(sql.getMessage());
         System.out.println(sql.getSQLState());
         System.out.println(sql.getErrorCode());
         Common.printStatus("FAILED");
      } 
      catch ( Exception e )
      {
         System.out.println(e);
		 Common.printStatus("FAILED");
      }
   }

   public void demoBug(DatabaseMetaData dmd, String tableName)
   {

		ResultSet rs = null;

		Short  		tableDataType = null;
		String 		columnName    = null;

		try {

			// Null catalog and schema do not narrow the search. The table name is treated as a
			// pattern, so any % or _ in it acts as a wildcard.
			rs = dmd.getColumns ( null, null, tableName, null );   // standard call

			// Starts at 1 so the printed row numbers line up with the numbered expectations
			// printed by execute.
			int count = 1;

			while(rs.next () ) {

				// getShort returns 0 when DATA_TYPE is SQL NULL, and 0 equals Types.NULL. Such a
				// row therefore prints as null rather than reaching the default branch.
				tableDataType = new Short (rs.getShort(COL_DATA_TYPE));  // cast to Short object !!!!!!!!!!!!!!

				columnName    = rs.getString(COL_COLUMN_NAME);

				System.out.print( count++ + " : " );

				// Maps the java.sql.Types code to a lowercase label. OTHER prints as object, and
				// codes not listed, such as Types.CLOB, fall through to the default label.
				switch ( tableDataType.intValue() ) {

					case Types.BIT:                  System.out.println(columnName + " bit");            break;
					case Types.TINYINT:              System.out.println(columnName + " tinyint");        break;
					case Types.BIGINT:               System.out.println(columnName + " bigint");         break;
					case Types.LONGVARBINARY:        System.out.println(columnName + " longvarbinary");  break;
					case Types.VARBINARY:            System.out.println(columnName + " varbinary");      break;
					case Types.BINARY:               System.out.println(columnName + " binary");         break;
					case Types.LONGVARCHAR:          System.out.println(columnName + " longvarchar");    break;
					case Types.NULL:                 System.out.println(columnName + " null");           break;
					case Types.CHAR:                 System.out.println(columnName + " char");           break;
					case Types.NUMERIC:              System.out.println(columnName + " numeric");        break;
					case Types.DECIMAL:              System.out.println(columnName + " decimal");        break;
					case Types.INTEGER:              System.out.println(columnName + " integer");        break;
					case Types.SMALLINT:             System.out.println(columnName + " smallint");       break;
					case Types.FLOAT:                System.out.println(columnName + " float");          break;
					case Types.REAL:                 System.out.println(columnName + " real");           break;
					case Types.DOUBLE:               System.out.println(columnName + " double");         break;
					case Types.VARCHAR:              System.out.println(columnName + " varchar");        break;
					case Types.DATE:                 System.out.println(columnName + " date");           break;
					case Types.TIME:                 System.out.println(columnName + " time");           break;
					case Types.TIMESTAMP:            System.out.println(columnName + " timestamp");      break;
					case Types.OTHER:                System.out.println(columnName + " object");         break;
					default:						 System.out.println(columnName + " unknowncoltype....");
				}

			}

			rs.close();

         }
	     catch ( SQLException excp) {
              // Errors are printed and swallowed, so execute carries on with the next table and
              // still ends with PASSED.
              System.out.println ( "\n *** SQLException caught - getColumns ***\n" );
              System.out.println ( excp.getMessage() );
			  excp.printStackTrace();
         } 
	     catch ( Exception excp ) {
              // Any other exception, including a NullPointerException when dmd is null, is handled
              // the same way.
              System.out.println( excp.getMessage() );
              excp.printStackTrace();
         }
	}


	public void execute()
	{

		String tableName1 = "jdbcbinall";
		String tableName2 = "jdbcbin";
		String tableName3 = "jdbctint";
		String tableName4 = "jdbcbit";
		String tableName5 = "jdbclong";

		Common.printTest("DatabaseMetaData", "getColumns( String catalog, String schemaPattern,String tableNamePattern,String columnNamePattern)");

		Common.printTestNo(caseNo++, testNo);
        System.out.println("Table : "+tableName1+"\n");

		demoBug(dmd,tableName1);

		System.out.println();
		// Entries 7, 8 and 13 accept either numeric or decimal, so either type code counts as a
		// pass for those columns.
		System.out.println( "Pass if data selected is \n" +
							"1 : char \n" +
							"2 : varchar \n" +
							"3 : integer \n" +
							"4 : smallint \n" +
							"5 : double \n" +
							"6 : real \n" +
							"7 : numeric or decimal \n" +
							"8 : numeric or decimal \n" +
							"9 : date \n" +
							"10 : time \n" +
							"11 : timestamp \n" +
							"12 : double \n" +
							"13 : numeric or decimal \n");

		Common.printTestNo(caseNo++, testNo);
        System.out.println("Table : "+tableName2+"\n");

		demoBug(dmd,tableName2);

		System.out.println();
		System.out.println( "Pass if data selected is \n" +
							"1 : binary \n" );

		Common.printTestNo(caseNo++, testNo);
        System.out.println("Table : "+tableName3+"\n");

		demoBug(dmd,tableName3);

		System.out.println();
		System.out.println( "Pass if data selected is \n" +
							"1 : tinyint \n" );

		Common.printTestNo(caseNo++, testNo);
        System.out.println("Table : "+tableName4+"\n");

		demoBug(dmd,tableName4);

		System.out.println();
		System.out.println( "Pass if data selected is \n" +
							"1 : bit \n" );

		Common.printTestNo(caseNo++, testNo);
        System.out.println("Table : "+tableName5+"\n");

		demoBug(dmd,tableName5);

		System.out.println();
		System.out.println( "Pass if data selected is \n" +
							"1 : varchar \n" +
							"2 : varbinary");

		System.out.println();
		// Printed unconditionally once all five listings finish. Pass or fail is decided by
		// reading the output against the expectations.
		Common.printStatus("PASSED");
	}

   public static void main(String[] arg)
   {
      new tst80424().execute();
   }
}
