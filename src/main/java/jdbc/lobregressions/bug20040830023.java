/*
 * Recreates a product table with a real price and a CLOB, using args[5] as the table name or
 * "Test" if it is absent. Three rows are inserted, each through its own PreparedStatement. Each
 * row is then updated out of key order, 1, 3, then 2, rewriting the same XML with a new price.
 * listProducts prints every row after the inserts and after each update, and it uses
 * readResultSetClob to drain the CLOB as ASCII bytes. Finally all rows are deleted, leaving the
 * table in place.
 */
package jdbc.lobregressions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class bug20040830023
{
    public static void main(String[] args)
    {
        // The sixth argument names the table; with fewer than six arguments the default "Test" is
        // used.
        String tableName = (args.length >= 6) ? args[5] : "Test"; 
        
        try
        {
            String list[] = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url, username, password);
            System.out.println("\n..... Connected");

            String sql;
            PreparedStatement pstmt;
            Statement stmt = connection.createStatement();

            // Create table
            try { stmt.execute("DROP TABLE " + tableName); } catch (SQLException sqle) {}
            // Creation follows a drop whose failure is ignored, so a missing table on a first run
            // does not stop setup.
            sql =  "CREATE TABLE " + tableName + " (";
            sql += "ID varchar (20) NOT NULL,";
            sql += "Cost_Price real NULL,";
            sql += "XML clob (1000000),";
            sql += "PRIMARY KEY (ID)";
            sql += ")";
            stmt.execute(sql);
            System.out.println("Table " + tableName + " created");

            // Insert 3 records...
            String xml1 = "<ProductID>1</ProductID>";
            String xml2 = "<ProductID>2</ProductID>";
            String xml3 = "<ProductID>3</ProductID>";
            // The same SQL text serves all three inserts. Each insert prepares, binds, executes
            // and closes its own statement.
            sql = "INSERT INTO " + tableName + " (ID, Cost_Price, XML) VALUES (?,?,?)";

            pstmt=connection.prepareStatement(sql);
            pstmt.setString(1, "1");
            pstmt.setFloat(2, 11.0f);
            // The stream length is xml1.length(), 24 characters, one byte each for this ASCII
            // text.
            pstmt.setAsciiStream(3, new ByteArrayInputStream(xml1.getBytes()), xml1.length());
            pstmt.executeUpdate();
            pstmt.close();

            pstmt=connection.prepareStatement(sql);
            pstmt.setString(1, "2");
            pstmt.setFloat(2, 22.0f);
            pstmt.setAsciiStream(3, new ByteArrayInputStream(xml2.getBytes()), xml2.length());
            pstmt.executeUpdate();
            pstmt.close();

            pstmt=connection.prepareStatement(sql);
            pstmt.setString(1, "3");
            pstmt.setFloat(2, 33.0f);
            pstmt.setAsciiStream(3, new ByteArrayInputStream(xml3.getBytes()), xml3.length());
            pstmt.executeUpdate();
            pstmt.close();

            // The SELECT has no ORDER BY, so the database decides the order rows are listed in.
            listProducts("After inserting three records :-", stmt, tableName);

            // Update the products one by one...
            sql = "UPDATE " + tableName + " SET XML = ?, Cost_Price = ? WHERE ID = ?";
            
            // Product 1
            pstmt=connection.prepareStatement(sql);
            pstmt.setAsciiStream(1, new ByteArrayInputStream(xml1.getBytes()), xml1.length());
            // The price goes from 11.0 to 11.1 while the XML is rewritten with identical text. The
            // listing should show only the price changing.
            pstmt.setFloat(2, 11.1f);
            pstmt.setString(3, "1");
            pstmt.executeUpdate();
            pstmt.close();
            listProducts("After updating record 1 :-", stmt, tableName);

            // Product 3
            pstmt=connection.prepareStatement(sql);
            // Updating record 3 before 2 means the rows are not updated in key order.
            pstmt.setAsciiStream(1, new ByteArrayInputStream(xml3.getBytes()), xml3.length());
            pstmt.setFloat(2, 33.3f);
            pstmt.setString(3, "3");
            pstmt.executeUpdate();
            pstmt.close();
            listProducts("After updating record 3 :-", stmt, tableName);

            // Product 2
            pstmt=connection.prepareStatement(sql);
            pstmt.setAsciiStream(1, new ByteArrayInputStream(xml2.getBytes()), xml2.length());
            pstmt.setFloat(2, 22.2f);
            pstmt.setString(3, "2");
            pstmt.executeUpdate();
            pstmt.close();
            listProducts("After updating record 2 :-", stmt, tableName);

            // Clean up
            System.out.println("About delete records in " + tableName + " ...");
            // DELETE empties the table but keeps it; the next run's drop removes it.
            stmt.execute("DELETE FROM " + tableName);

            stmt.close();
            pstmt.close();
            System.out.println("DONE");
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Runs the SELECT on the caller's Statement and prints each row's ID, price and CLOB text. The
     * CLOB is read while the row is current, before rs.next() moves on. A blank line separates one
     * listing from the next.
     */
    public static void listProducts(String caption, Statement stmt, String tableName) throws IOException, SQLException
    {
        System.out.println(caption);
        ResultSet rs = stmt.executeQuery("SELECT ID, Cost_Price, XML FROM " + tableName);
        while (rs.next())
            System.out.println(" ID: " + rs.getString(1) + ", Cost Price: " + rs.getFloat(2) + 
                               ", XML: " + readResultSetClob(rs, 3));
        rs.close();
        System.out.println("");
    }

    /**
     * Reads the column's ASCII stream in chunks of up to 1024 bytes until read returns -1, turning
     * each chunk into a String with the default charset. A 24-byte value is read in one chunk.
     */
    public static String readResultSetClob(ResultSet rs, int col) throws IOException, SQLException
    {
        StringBuffer data = new StringBuffer();
        InputStream clob = rs.getAsciiStream(col);
        // getAsciiStream returns null for SQL NULL, and then the method returns an empty string.
        if (clob != null)
        {
            byte[] bytes = new byte[1024];
            int length;
            for (length = clob.read(bytes); length != -1 ; length = clob.read(bytes))
                data.append(new String(bytes, 0, length));
        }
        return data.toString();
    }
}
