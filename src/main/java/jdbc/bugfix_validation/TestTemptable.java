/*
 * Reads one cursor over pub.customer before and after a rolled-back transaction on the same
 * connection. main fetches 25 of up to 50 rows ordered by balance, then turns off autocommit and,
 * on a second statement, inserts and deletes eight customers numbered 3000 to 3007. After rolling
 * back, it fetches the remaining rows from the same cursor. Connection settings come from the
 * DRIVER, URL, USER and PASSWD system properties, and the finally block closes both statements and
 * the connection.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TestTemptable {

    private  static final String DRIVER = System.getProperty("DRIVER");
    private  static final String DB_URL = System.getProperty("URL");
    private  static final String DB_USER = System.getProperty("USER");
    private  static final String DB_PASS = System.getProperty("PASSWD");

public static void main(String args[]) 
    throws ClassNotFoundException {

    Connection con = null;
    Statement stmt1 = null;
    Statement stmt2 = null;
    // Counts rows fetched from rs across both fetch loops, so the second loop resumes from the
    // first loop's count.
    int row = 0;

try {
	Class.forName(DRIVER);
	con = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS);

	System.out.println("Connected to DB, starting test");

	stmt1 = con.createStatement();

	System.out.println("Selecting rows ...");

	ResultSet rs = stmt1.executeQuery("SELECT TOP 50 name, balance from pub.customer ORDER BY balance");
	
	System.out.println("Fetch First 25 rows..");
	       
	// row < 25 is tested before rs.next(), so the 26th row is not fetched here; a table with fewer
	// rows ends the loop early.
	while(row < 25 && rs.next())
	++row;
	    
	// Turned off while rs is still open, so the inserts and deletes below form one transaction
	// that the rollback undoes.
	con.setAutoCommit(false);

	// A separate statement is needed because running another statement on stmt1 would close rs,
	// its current result set.
	stmt2 = con.createStatement();  //get a new statement

	System.out.println("Inserting.....");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3000, 'customer1', 'address1a','address1b', 'city1', 'state1', 'USA', 'phone1', 'contact1', 'srep1', 'comments1', 1000, 600, 'Terms1', 10, 'postal1', 'fax1', 'email1')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3001, 'customer2', 'address2a','address2b', 'city2', 'state2', 'USA', 'phone2', 'contact2', 'srep2', 'comments2', 1000, 600, 'Terms2', 10, 'postal2', 'fax2', 'email2')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3002, 'customer3', 'address3a','address3b', 'city3', 'state3', 'USA', 'phone3', 'contact3', 'srep3', 'comments3', 1000, 600, 'Terms3', 10, 'postal3', 'fax3', 'email3')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3003, 'customer4', 'address4a','address4b', 'city4', 'state4', 'USA', 'phone4', 'contact4', 'srep4', 'comments4', 1000, 600, 'Terms4', 10, 'postal4', 'fax4', 'email4')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3004, 'customer5', 'address5a','address5b', 'city5', 'state5', 'USA', 'phone5', 'contact5', 'srep5', 'comments5', 1000, 600, 'Terms5', 10, 'postal5', 'fax5', 'email5')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3005, 'customer6', 'address6a','address6b', 'city6', 'state6', 'USA', 'phone6', 'contact6', 'srep6', 'comments6', 1000, 600, 'Terms6', 10, 'postal6', 'fax6', 'email6')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3006, 'customer7', 'address7a','address7b', 'city7', 'state7', 'USA', 'phone7', 'contact7', 'srep7', 'comments7', 1000, 600, 'Terms7', 10, 'postal7', 'fax7', 'email7')");
	stmt2.executeUpdate("INSERT INTO pub.customer " + "VALUES (3007, 'customer8', 'address8a','address8b', 'city8', 'state8', 'USA', 'phone8', 'contact8', 'srep8', 'comments8', 1000, 600, 'Terms8', 10, 'postal8', 'fax8', 'email8')");

	System.out.println(" Deleting.....");
	// Deletes the same eight CustNum values just inserted, so the transaction leaves no net change
	// even before the rollback.
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3000");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3001");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3002");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3003");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3004");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3005");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3006");
	stmt2.executeUpdate("DELETE FROM pub.customer WHERE CustNum = 3007");


	System.out.println("Rolling back...");
	con.rollback();  //rollback call on con

	System.out.println("Fecth next 25 records....");
	// Continues from row 25 up to 50; the else branch stops once the cursor is exhausted, so with
	// 30 rows in the table the loop ends with row at 30.
	while(row < 50) 
	{
	    if(rs.next())
	    ++row;
	    else
	    break;
	}

	stmt1.close();
	stmt2.close();
         System.out.println("Finished");

        }
        catch(SQLException ex) {

		System.err.println(ex.getMessage());
		ex.printStackTrace();
		}
	finally {
            try {

			stmt1.close();
			stmt2.close();
			}
		catch(Throwable t) {
			if (t.getMessage() != null){
			System.err.println(t.getMessage());
			}
		}

            try {
		        
				con.close();
			}
            catch(Throwable t) {
		            if (t.getMessage() != null){
			
				System.err.println(t.getMessage());
			}
		}
	}

    } // end main

}  //end TestTemptable
