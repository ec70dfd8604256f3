/*
 * Standalone JDBC check that rebuilds a Test table with an indexed timestamp column and a clob
 * column, then inserts one row. It then updates every column of that same row, moving Last_Updated
 * 999 ms later. Connection settings come from system properties, and any exception ends the run
 * with only its message printed.
 */
package jdbc.indexes;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class TestTimestamp2 {

	/** Creates a new instance of TestTimestamp2 */
	public TestTimestamp2() {
	}

	public static void main (String args[]) {

		/* initialize parameters, using Java properties to set connection values */
		String DRIVER   =	System.getProperty("DRIVER",  "com.ddtek.jdbc.openedge.OpenEdgeDriver");
		// URL has no default, so it must be supplied with -DURL; USER falls back to the operating
		// system login name and PASSWD to an empty string.
		String URL        =	System.getProperty("URL");
		String USER     =	System.getProperty("USER",    System.getProperty("user.name"));
	 	  String PASSWD   =	System.getProperty("PASSWD",  "");
		Connection connection = null;


		try {

			// load the jdbc driver into the jvm
			Class.forName(DRIVER);

			// create a connection object
			System.out.println("\nConnecting using "+URL+" .....\n");
			connection = DriverManager.getConnection (URL, USER, PASSWD);
			System.out.println("\n..... Connected\n");

			String storeID = "6";
			String xml = "<Tag>Data</Tag>";

			Statement stmt = connection.createStatement();

			// The drop fails when the table does not exist yet, so its error is swallowed to let
			// the first run go on.
			try { stmt.execute("DROP TABLE Test"); } catch (SQLException sqle) {}

			String sql = "CREATE TABLE Test (ID varchar (30) NOT NULL, Location_ID varchar (20) NOT NULL, \"Type\" integer NOT NULL, Name varchar (40) NULL, Applicable_Location_Region_ID varchar (20) NULL, Applicable_Location_Type_ID varchar (20) NULL, Language varchar (2) NOT NULL, Country varchar (2) NOT NULL, Variant varchar (10) NOT NULL, Version_Number integer NULL, Email_Address varchar (60) NULL, Server_Device_ID varchar (44) NULL, Trading_Region_ID varchar (10) NULL, Last_Updated timestamp NULL, XML clob (1000000), PRIMARY KEY (ID))";

			stmt.execute(sql);
			System.out.println("Table created");

			// With this index on Last_Updated, the later timestamp change also has to update an
			// index entry.
			stmt.execute("CREATE INDEX Test_Last_Updated ON Test (Last_Updated)");
			stmt.close();
			System.out.println("Indexes created");


			sql = "INSERT INTO Test (ID, Name,Location_ID, \"Type\", Applicable_Location_Region_ID,Applicable_Location_Type_ID, Language, Country, Variant,Email_Address,Server_Device_ID, Trading_Region_ID,Version_Number, Last_updated,XML) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			PreparedStatement pstmt = connection.prepareStatement(sql);

			// The key is storeID plus "|2", giving "6|2"; the update's WHERE clause builds the
			// same value, so it hits this row.
			pstmt.setString(1,storeID + "|2");
			pstmt.setString(2,"MyStore");
			pstmt.setString(3,storeID);
			pstmt.setInt(4,2);
			pstmt.setString(5,"ROOT");
			pstmt.setString(6,"ROOT");
			pstmt.setString(7,"en");
			pstmt.setString(8,"GB");
			pstmt.setString(9,"-");
			pstmt.setString(10,"");
			pstmt.setString(11,"");
			pstmt.setString(12,"-");
			pstmt.setInt(13,1001);
			pstmt.setTimestamp(14,new Timestamp(1092396456000L));
			// The stream length is counted in characters; for this ASCII text the byte array and
			// the string have the same length, 15.
			pstmt.setAsciiStream(15,new ByteArrayInputStream(xml.getBytes()),xml.length());


			pstmt.executeUpdate();
			System.out.println("Record inserted");



			sql = "UPDATE Test SET XML = ?, Name = ?, Location_ID = ?, \"Type\" = ?, Applicable_Location_Region_ID = ?, Applicable_Location_Type_ID = ?, Language = ?, Country = ?, Variant = ?, Email_Address = ?, Server_Device_ID = ?, Trading_Region_ID = ?, Version_Number = ?, Last_Updated = ? WHERE ID = ?";

			pstmt = connection.prepareStatement(sql);


			// Same values as the insert, except that XML comes first and the key moves to the last
			// parameter, so only Last_Updated actually changes.
			pstmt.setAsciiStream(1,new ByteArrayInputStream(xml.getBytes()),xml.length());
			pstmt.setString(2,"MyStore");
			pstmt.setString(3,storeID);
			pstmt.setInt(4,2);
			pstmt.setString(5,"ROOT");
			pstmt.setString(6,"ROOT");
			pstmt.setString(7,"en");
			pstmt.setString(8,"GB");
			pstmt.setString(9,"-");
			pstmt.setString(10,"");
			pstmt.setString(11,"");
			pstmt.setString(12,"-");
			pstmt.setInt(13,1001);

			// timestamp with a non-zero millisecond part
			pstmt.setTimestamp(14,new Timestamp(1092396456999L));

			pstmt.setString(15,storeID+"|2");


			pstmt.executeUpdate();
			System.out.println("Record updated");

			pstmt.close();
			// Pending work on this connection needs an explicit commit only when auto-commit is off.
			if (!connection.getAutoCommit()) connection.commit();
			System.out.println("DONE");

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
