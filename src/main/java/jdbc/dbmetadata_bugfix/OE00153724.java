/*
 * Connects with the settings from Common.getList and prints, field by field, each row that
 * DatabaseMetaData.getTables returns for tables of type TABLE in schema PUB. Any Throwable ends
 * the run, writing only its message, if it has one, to standard error. The finally block then
 * prints the completion line and closes the result set and then the connection.
 */
package jdbc.dbmetadata_bugfix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

import jdbc.Common.Common;

class OE00153724 {
	public static void main(String args[])
	{
		Connection con = null;
		ResultSet rs = null;
		DatabaseMetaData dbmd = null;

		System.out.println("TestMetaDataResults started.");
		try {
			String[] list = Common.getList();
			String  driver   = list[0];
			String  url      = list[1];
			String  username = list[2];
			String  password = list[3];

			System.out.println("instantiating driver");
			Class.forName(driver);
			System.out.println("creating connection");
			con = DriverManager.getConnection(url,username,password);
			con.setAutoCommit(true);
			System.out.println(); 
			System.out.println("TestMetaDataResults connected.");
			System.out.println(); 
			// Auto-commit is switched on just after connecting and off again before the metadata
			// is fetched, so getTables runs with auto-commit off.
			con.setAutoCommit(false); 
			dbmd = con.getMetaData();

	        String [] tableTypes = {"TABLE"}; 
			System.out.println();
			System.out.println("GetTableTest started."); 
			System.out.println("Calling DatabaseMetaData.getTables(). null. PUB, % TABLE");
			// Schema pattern PUB with table pattern % matches every table name in that schema. The
			// one-element type array limits rows to type TABLE.
			rs = dbmd.getTables(null,"PUB","%",tableTypes);
			System.out.println();
			System.out.println("Printing results from getTables.");
			while (rs.next()) {
				// Columns 1 to 10 follow the fixed getTables layout, TABLE_CAT through
				// REF_GENERATION, which the printed labels name in the same order.
				System.out.println("Catalog name:   "  +  rs.getString(1));
				System.out.println("Schema name:    "  +  rs.getString(2));
				System.out.println("Table name:     "  +  rs.getString(3) ); 
				System.out.println("Table type:     "  +  rs.getString(4) );
				System.out.println("Remarks:        "  +  rs.getString(5) );
				System.out.println("Type Catalog:   "  +  rs.getString(6) );
				System.out.println("Type Schema:    "  +  rs.getString(7) );
				System.out.println("Type Name:      "  +  rs.getString(8) );
				System.out.println("Self Ref        "  +  rs.getString(9) );
				System.out.println("Ref Generation  "  +  rs.getString(10));
				System.out.println();
			}
			System.out.println("Finished printing results from getTables.");

		} catch(Throwable e) {
			if(e.getMessage()!=null) System.err.println(e.getMessage());
		} finally {
			System.out.println();
			System.out.println("TestMetaDataResults completed.");
			try {
			   rs.close();
			   con.close();
			} catch(Throwable e) {
			  if(e.getMessage()!=null)
				 System.err.println(e.getMessage());   
		    }
		}
	}
}
