/*
 * Runs one parameterized query against the v_pos_tran view for a company number given on the
 * command line and prints each row as a tab-separated line. main parses the argument and calls
 * runTests, which delegates to runTest1 and then closes the connection. runTest1 gets that
 * connection through getConnection, which connects on first use and caches it in the connection
 * field, using the DRIVER, URL, USER and PASSWD system properties.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * This test case is to validate that the select in the PreparedStatement is
 * returning the values correctly.
 */
public class TestPreparedStatement {

    private  static final String DRIVER = System.getProperty("DRIVER");
    private  static final String DB_URL = System.getProperty("URL");
    private  static final String DB_USER = System.getProperty("USER");
    private  static final String DB_PASS = System.getProperty("PASSWD");

    /**
     * The only placeholder binds sa_company_nbr; oa_inv_nbr is selected twice under two labels and
     * also appears twice in ORDER BY.
     */
    private static final String SQL1 = "select pos.sa_company_nbr, pos.oa_acct_nbr, rtrim(pos.oa_tran_type) 'uiTranType', rtrim(CASE pos.oa_tran_type WHEN 'IN' THEN 'I' WHEN 'TF' THEN 'I' WHEN 'IO' THEN 'A' ELSE '' " +
            " END) 'uiAcctStatus', pos.oa_inv_bill_dt 'oaTranDt' , pos.sa_tran_dt, pos.sa_display_nm, pos.oa_inv_amt 'uiAmount' , " +
            "pos.oa_desc 'oaRef' , pos.oa_tran_nbr 'uiTransactionNumber', pos.oa_inv_nbr 'clone.oaInvNbr', pos.oa_inv_nbr 'oaInvNbr', " +
            "pos.oa_bill_prd 'oaPeriod' , pos.sa_jrl_nbr, pos.sa_set_nbr, pos.sa_oper_init 'saOper2' " +
            "from v_pos_tran pos WHERE pos.sa_company_nbr = ? " +
            "ORDER BY pos.sa_company_nbr, pos.oa_acct_nbr, pos.oa_tran_type, pos.oa_inv_bill_dt, pos.sa_tran_dt, " +
            "pos.sa_display_nm, pos.oa_inv_amt, pos.oa_desc, pos.oa_tran_nbr, pos.oa_inv_nbr, pos.oa_inv_nbr, " +
            "pos.oa_bill_prd, pos.sa_jrl_nbr, pos.sa_set_nbr, pos.sa_oper_init ";

    private Connection connection = null;

    /**
     * Connects only while the field is null; a failed driver load or connect is printed and leaves
     * the field null, so the caller gets null and a later call tries again.
     */
    private Connection getConnection() {
        if (connection == null) {
            try {
                Class.forName (DRIVER);
                connection = DriverManager.getConnection (DB_URL, DB_USER, DB_PASS);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        return connection;
    }

    /**
     * Calls the test method for this class.
     */

    public void runTests(int paramVal) {
        // The finally closes the cached connection whether runTest1 returned or threw an
        // SQLException.
        try {
            runTest1(paramVal);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
	 * This method does the following -
	 * 1. create a PreparedStatement selecting columns from the v_pos_tran view
	 * 2. Bind the company number parameter.
	 * 3. Execute the query.
	 * 4. print the result.
	 *
	 */

    public void runTest1(int paramVal) throws SQLException {
    	String 
		TEST_NAME = "PreparedStatement with an extent field";
        Connection myConnection = getConnection();

		int columnTotal; 
		int saCompanyNbr;

		PreparedStatement ps = myConnection.prepareStatement(
			SQL1);

		System.out.println ("Query:" + SQL1);

	    saCompanyNbr = paramVal;
        ps.setInt(1, saCompanyNbr);
			
        ResultSet rs = ps.executeQuery();
		
		// The column count comes from the metadata, so the print loop follows the select list; for
		// SQL1 that is 16 columns.
		ResultSetMetaData rsmd = rs.getMetaData();	
		columnTotal = rsmd.getColumnCount();
        
        while (rs.next()) {
			for (int k=1; k <= columnTotal; k++) {
	            // JDBC columns are numbered from 1, hence k from 1 to columnTotal; a SQL NULL
	            // comes back from getString as null and prints as the text null.
	            System.out.print(rs.getString(k)+"\t");
			}
            System.out.println();
        }
		
        rs.close();

		ps.close();
         }

    public static void main(String parms[]) {
		int paramVal = 0;
		// Without an argument the program stops here; a non-numeric argument makes parseInt throw
		// NumberFormatException.
		if (parms.length < 1) {
			System.out.println("You need to supply parameter value");
			return;
		}

		paramVal = Integer.parseInt(parms[0]);
		TestPreparedStatement o = new TestPreparedStatement(); 
	    o.runTests(paramVal);
    }

    }
