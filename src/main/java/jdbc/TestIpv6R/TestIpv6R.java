/*
 * Checks that a JDBC connection can be opened and closed using the URL, user and password returned
 * by Common.getList(). It prints a pass banner on success or the SQLException message on failure,
 * then a completion line.
 */
package jdbc.TestIpv6R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

public class TestIpv6R {

    /*
     * Executes the test. 
     * This just verifies a simple ipv6 connection to the server given by the connection settings from Common.getList(). 
     * @param args the command line arguments (ignored)
     */
    public static void main(String args[]) throws ClassNotFoundException
    {
        Connection con = null;

        // Positions 0 to 3 of the list are read as driver name, URL, schema (user) name and
        // password, so the list must hold at least four entries or main fails with an index
        // exception.
        String list[] = Common.getList();
        String driver = list[0];
	String url = list[1];
	String schemaName = list[2];
	String pass = list[3];
	
        System.out.println("TestIPv6 to Remote Host started.");
        System.out.println();

        // Loading the driver class registers it with DriverManager; a missing class ends main with
        // ClassNotFoundException before any connection attempt or completion line.
        Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");

        try {
	    con = DriverManager.getConnection(url, schemaName, pass);
        
            System.out.println("  *****");
            System.out.println("  ***** Test Ipv6 Remote Test passes *****");
            System.out.println("  *****");

            System.out.println("  ***** Close connection");
            con.close();
            System.out.println("  ***** Connection Closed");

        } catch (SQLException ex) {
            System.out.println("  *****");
            System.out.println(" **** Unexpected Ipv6 remote Test error : " + ex.getMessage());
            System.err.println(" **** Unexpected Ipv6 remote Test error : " + ex.getMessage());
    	    System.out.println("  *****");
        }
	
        System.out.println("  ***** Test completed");
    }
}
