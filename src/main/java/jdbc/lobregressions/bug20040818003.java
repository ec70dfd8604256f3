/*
 * Recreates table Test with fifteen columns, a primary key on ID, a CLOB column and an index on
 * Last_Updated. It then inserts one row, binding the XML text through setAsciiStream, and updates
 * that same row, setting every non-key column again with the CLOB parameter first. Auto-commit is
 * switched off after the drop, so creation, insert and update wait for the single commit at the
 * end. Any exception only prints its message.
 */
package jdbc.lobregressions;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import jdbc.Common.Common;

public class bug20040818003
{
    public static void main(String[] args)
    {

        try
        {
            String list[] = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url, username, password);
            System.out.println("\n..... Connected\n");

            String sql;
            PreparedStatement pstmt;

            // storeID is both the Location_ID and the front of the key, so the row's ID becomes
            // "6|2".
            String storeID = "6";
            String xml = "<Tag>Data</Tag>";

            Statement stmt = connection.createStatement();

            // Drop any table left by an earlier run
            try
            {
                // On a first run the table does not exist and the drop fails; that failure is
                // swallowed so setup continues.
                stmt.execute("DROP TABLE Test");
            }
            catch (SQLException ignored)
            {
            }
            connection.setAutoCommit(false);

            // Create table
            sql = "CREATE TABLE Test (";

            sql += "ID varchar (30) NOT NULL,";
            sql += "Location_ID varchar (20) NOT NULL,";
            // The column is created with a quoted identifier, so both the INSERT and the UPDATE
            // quote "Type" the same way.
            sql += "\"Type\" integer NOT NULL,";
            sql += "Name varchar (40) NULL,";
            sql += "Applicable_Location_Region_ID varchar (20) NULL,";
            sql += "Applicable_Location_Type_ID varchar (20) NULL,";
            sql += "Language varchar (2) NOT NULL,";
            sql += "Country varchar (2) NOT NULL,";
            sql += "Variant varchar (10) NOT NULL,";
            sql += "Version_Number integer NULL,";
            sql += "Email_Address varchar (60) NULL,";
            sql += "Server_Device_ID varchar (44) NULL,";
            sql += "Trading_Region_ID varchar (10) NULL,";
            sql += "Last_Updated timestamp NULL,";
            // XML is the CLOB that both statements fill from an ASCII stream.
            sql += "XML clob (1000000),";
            sql += "PRIMARY KEY (ID)";
            sql += ")";
            stmt.execute(sql);
            System.out.println("Table created");

            stmt.execute("CREATE INDEX Test_Last_Updated ON Test (Last_Updated)");
            stmt.close();
            System.out.println("Indexes created");

            // Insert a record
            sql = "INSERT INTO Test (ID,Name,Location_ID,\"Type\",Applicable_Location_Region_ID,Applicable_Location_Type_ID,Language,Country,Variant,Email_Address,Server_Device_ID,Trading_Region_ID,Version_Number, Last_updated,XML) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Placeholders follow the column list in the INSERT, not the table order. For example,
            // Name is parameter 2 although it is the fourth column defined.
            pstmt=connection.prepareStatement(sql);

            pstmt.setString(1, storeID + "|2");
            pstmt.setString(2, "MyStore");
            pstmt.setString(3, storeID);
            pstmt.setInt(4, 2);
            pstmt.setString(5, "ROOT");
            pstmt.setString(6, "ROOT");
            pstmt.setString(7, "en");
            pstmt.setString(8, "GB");
            pstmt.setString(9, "-");
            pstmt.setString(10, "");
            pstmt.setString(11, "");
            pstmt.setString(12, "-");
            pstmt.setInt(13, 1001);
            // The timestamp is built from a millisecond count parsed from a string literal.
            pstmt.setTimestamp(14, new Timestamp(Long.parseLong("1092396456000")));
            // The length given is xml.length(), 15 characters. This matches the stream's byte
            // count as long as getBytes writes each of these ASCII characters as one byte.
            pstmt.setAsciiStream(15, new ByteArrayInputStream(xml.getBytes()), xml.length());

            pstmt.executeUpdate();
            System.out.println("Record inserted");

            // Update it
            sql  = "UPDATE Test SET XML = ?, Name = ?, Location_ID = ?, \"Type\" = ?, Applicable_Location_Region_ID = ?, ";
            sql += "Applicable_Location_Type_ID = ?, Language = ?, Country = ?, Variant = ?, Email_Address = ?, Server_Device_ID = ?, ";
            sql += "Trading_Region_ID = ?, Version_Number = ?, Last_Updated = ? WHERE ID = ?";
            pstmt=connection.prepareStatement(sql);

            pstmt.setAsciiStream(1, new ByteArrayInputStream(xml.getBytes()), xml.length());
            pstmt.setString(2, "MyStore");
            pstmt.setString(3, storeID);
            pstmt.setInt(4, 2);
            pstmt.setString(5, "ROOT");
            pstmt.setString(6, "ROOT");
            pstmt.setString(7, "en");
            pstmt.setString(8, "GB");
            pstmt.setString(9, "-");
            pstmt.setString(10, "");
            pstmt.setString(11, "");
            pstmt.setString(12, "-");
            pstmt.setInt(13, 1001);
            // 999 milliseconds later than the inserted Last_Updated, so the update changes this
            // column as well as rewriting the others.
            pstmt.setTimestamp(14, new Timestamp(Long.parseLong("1092396456999")));
            // Binds the WHERE clause to the key written by the insert, so exactly that one row is
            // updated.
            pstmt.setString(15, storeID + "|2");

            pstmt.executeUpdate();
            System.out.println("Record updated");

            pstmt.close();
            // Auto-commit was turned off after the drop, so the table and rows are committed here.
            connection.commit();

            System.out.println("DONE");

        }
        catch (Exception e)
        {
            // Prints only the message, with no stack trace.
            System.out.println(e.getMessage());
        }
    }
}
