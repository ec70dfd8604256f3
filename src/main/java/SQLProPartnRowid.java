/*
 * Checks that a row can be found again by its PRO_PARTN_ROWID value. It reads the id and name of
 * the first customer by name, selects the name of the row with that id, and prints success only
 * when the two names match. Any exception, including one from a null name in the second query, is
 * printed by the outer catch.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

public class SQLProPartnRowid {

    public static void main (String argv[]) {

      try {
	  String []strArr = Common.getList();

	  String driver = strArr[0];
	  String url = strArr[1];
	  String user = strArr[2];
	  String passwd = strArr[3];

	  String RowID=null;
	  String Name=null;


	  Class.forName(driver);
      Connection con = DriverManager.getConnection(url, user, passwd);
      Statement stmt = con.createStatement();

	  int caseNo =1;
	  int testNo =1;
	  con.setAutoCommit(true);

	  System.out.println();
	  Common.printTestNo(caseNo++, testNo);
	  System.out.println();

      ResultSet rs = stmt.
	  executeQuery("SELECT top 1 PRO_PARTN_ROWID,Customer.Name  FROM Customer order by Name");

      if (rs.next()) {
		RowID=rs.getString(1);
		Name=rs.getString(2);
		System.out.println("Retrieved PRO_PARTN_ROWID of a row");
      } else {
		System.out.println("Failed to get ResultSet");
      }

      ResultSet rs2 = stmt.
	  executeQuery("SELECT Customer.Name  FROM Customer where PRO_PARTN_ROWID = '" + RowID + "'" );

      if (rs2.next()) {
		String Name2=rs2.getString(1);
		if (Name2.equals(Name)){
			System.out.println(" PRO_PARTN_ROWID Test case is successful");
		
		} else {
			System.out.println(" PRO_PARTN_ROWID Test case is failed");
		}
      } else {
		System.out.println("Failed to retrieve row using PRO_PARTN_ROWID");
		System.out.println(" PRO_PARTN_ROWID Test case is failed");
      }

      } catch (Exception ex) {
		System.out.println(ex);
      } // end of catch

   } // end of main
} // end of class
