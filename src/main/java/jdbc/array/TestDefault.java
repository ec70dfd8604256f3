package jdbc.array;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
  The TestDefault program can be used to display the default values
  of the array fields of a newly created record.
  
*/
public class TestDefault {
    public static final String DEFDRIVER = "com.progress.sql.jdbc.JdbcProgressDriver";
    public static final String DEFURL = "";
    public static final String DEFTYPE = "integer";
    public static final String DEFNUMFIELDS = "1";

    /**
       Gets the array data associated with a record.

	   @param stmt the statement on which the fetch is done
       @param queryText the text of the SELECT statement
	   @throws SQLException if a database access error occurs

	*/
    public static void displayTableContents(Statement stmt,
											String queryText)
        throws SQLException {
        ResultSet          rs = null;
        ResultSetMetaData  rsmd = null;
        int              columnCount = 0;
        String           tempValStr = null;
		
        rs = stmt.executeQuery(queryText);
        rsmd = rs.getMetaData();
        columnCount = rsmd.getColumnCount();

        System.out.println("Table contents:");
        
		while (rs.next())  {
			System.out.println("Key: " + rs.getInt(1));
			// Column 1 is the key, so the loop starts at 1 and labels the array elements from 1;
			// with three array columns the labels are Array[1] to Array[3].
			for (int i = 1; i < columnCount; i++) {
				tempValStr = rs.getString(i+1);
				// wasNull is checked after getString so a SQL NULL prints as the word null.
				if (rs.wasNull()) {
					tempValStr = "null";
				}
				System.out.println("Array[" + i +
								   "]: " + tempValStr);
			}
		}

		rs.close();
    }

    /**
       This program creates a record and displays the default values
	   of its array fields.

	   A new record is created in the myarraytab with a keyfield value of 1.
	   The specified number of array fields is then read.

	   The @link TestDefault#displayTableContents method is
	   used to read and display the contents of the table.
	   
	   Command-line parameters and their defaults are:
	   <ul>
	   <li>DRIVER: default: @link TestDefault#DEFDRIVER
	   <li>URL: default: @link TestDefault#DEFURL
	   <li>DTYPE: default: @link TestDefault#DEFTYPE
       <li>NUMFIELDS: default: @link TestDefault#DEFNUMFIELDS
	   </ul>
	   The local system's user name is used with an empty password.
	  
	   @param args the command line arguments are as described above
		
	 */
    public static void main(String args[]) {
        String          driver = System.getProperty("DRIVER", DEFDRIVER);
        String          url = System.getProperty("URL", DEFURL);
        String          datatype = System.getProperty("DTYPE", DEFTYPE);
        String          numFieldsText = System.getProperty("NUMFIELDS",
														   DEFNUMFIELDS); 
        String          username = System.getProperty("user.name");
        String          password = "";
        Connection      con = null;
        Statement       st = null;

        String          queryText = null;
		
        int             numFields = 0;

        // Without a URL no connection can be attempted, so the program exits with status 3 before
        // parsing anything else.
        if (url.equals("")) {
            System.out.println("Database URL not specified");
            System.exit(3);
        }

		try {
            numFields = Integer.parseInt(numFieldsText);
			// Zero or negative counts become 1 so the select list always has at least one array
			// element and the SQL stays valid.
			if (numFields < 1) {
				numFields = 1;
			}
        } catch (NumberFormatException nfe) {
            System.out.println("Invalid number of fields specified: '" +
							   numFieldsText + "'"
							   + " - program exiting");
            System.exit(1);
        }

		// Establish the database connection.

        try {
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            
            st = con.createStatement();

            // create the record

			st.executeUpdate("insert into myarraytab (keyfield) values (1)");

			// Now read the record and display the array contents
		
			 queryText = "select keyfield, ";
			
			for (int i = 0; i < numFields; i += 1) {
				// The element name is the data type followed by "field[n]"; with DTYPE integer and
				// NUMFIELDS 2 the query is "select keyfield, integerfield[1], integerfield[2] from
				// myarraytab".
				queryText += datatype + "field[" + (i+1) + "]";
				if (i == numFields-1) {
					queryText += " from myarraytab";
				} else {
					queryText += ", ";
				}
			}
			
			displayTableContents(st, queryText);

			st.close();
			// The connection is left in the driver's default commit mode, and this commit is what
			// makes the inserted record persist.
			con.commit();

            System.exit(0);
        } catch (SQLException ex){
            System.out.println("SQL Exception caught");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            System.exit(6);
        }
        catch (ClassNotFoundException cnfe){
            System.out.println("Unable to instantiate driver");
            System.exit(7);
        }
    }
}
