/*
 * Runs the Char, Varchar, Binary and Varbinary to Varbinary conversion cases. The constructor
 * opens a single connection and Statement, and execute() reuses them for every query. Each
 * ResultSet goes to printResult, which fetches every column with getBytes and writes each byte as
 * a character. Every query is wrapped in its own try, so an error prints the message, SQLState and
 * vendor code and the run goes on. Expected output is printed after each case for a person to
 * compare; nothing is asserted.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70311{
    private  String url;	
    private  String username ;
    private  String password;
    private  String driver;	

    /**
     * Starts at 1 and is read and then incremented at each case header, giving numbers 1, 2, 3, 4.
     */
    private int caseNo = 1;
    private int testNo = 70311;

    private Connection con ;	
    /**
     * Null after a failed constructor. Every query then throws NullPointerException, which is
     * caught and printed per query.
     */
    private Statement stmt ;		
    private ResultSet rs;

    public tst70311(){
	// Positions 0 to 3 must hold driver, URL, user name and password. This happens before the try,
	// so a short array aborts construction.
	String[] list = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
	try	{

            // Makes sure the driver class is initialised, so a self-registering driver is known to
            // DriverManager before the connection is requested.
            Class.forName(driver);
            con = DriverManager.getConnection (url, username, password);
            System.out.println("connected to database.");
            stmt = con.createStatement (); 
	}			

	catch(SQLException sql)
            {
                System.out.println(sql.getMessage());
                System.out.println(sql.getSQLState());
                System.out.println(sql.getErrorCode());
                Common.printStatus( "FAILED" );

            }
	catch(Exception e)
            {  
                System.out.println(e);
                Common.printStatus( "FAILED" );
            }
    }
    public void execute()
    { 
	try{
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Char","Varbinary");
	    try {
		System.out.println("select a4 from vschar where a1 = '1' or a2 = 'a1'");
		
		// The spaces inside the literal collapse to one separator in SQL, so this matches the
		// echoed statement. A new executeQuery on this Statement closes the result set rs held
		// before.
		rs = stmt.executeQuery("select a4 from vschar where                                                          a1 = '1' or a2 = 'a1'");
		printResult(rs);
	    }catch(SQLException sqlex) {
	    System.out.println(sqlex.getMessage());
	    System.out.println(sqlex.getSQLState());
	    System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select a4 from vschar where a1 = '4'");
		rs = stmt.executeQuery("select a4 from vschar where                                                               a1 = '4'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    // The expected list covers both queries of this case and is printed whether or not they
	    // succeeded.
	    System.out.println("PASS if data selected is\n" +
	    "12345678\n" +
	    "1234abcd\n" +
	    "testuser"); 
	    Common.printTestNo(caseNo++,testNo);
	    Common.printConv("Varchar","Varbinary");
	    try {
		System.out.println("select a4 from vsvrchar where a1 = '1' or a2 = 'a1'");
		rs = stmt.executeQuery("select a4 from vsvrchar where                                                          a1 = '1' or a2 = 'a1'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select a4 from vsvrchar where a1 = '4'");
		rs = stmt.executeQuery("select a4 from vsvrchar where                                                               a1 = '4'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "12345678\n" +
	    "1234abcd\n" +
	    "testuser");
	    Common.printTestNo(caseNo++,testNo);
	    Common.printConv("Binary","Varbinary");
	    try {
		System.out.println("select fbin from testbin");
		
		rs = stmt.executeQuery("select fbin from testbin");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "hello");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Varbinary","Varbinary");
	    try {
		System.out.println("select fvbin from testbin");
		
		rs = stmt.executeQuery("select fvbin from testbin");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "hello");
	}catch(Exception e){
	    // Only exceptions outside the inner try blocks land here, for example from Common, and the
	    // remaining cases are then skipped.
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }
    /**
     * Writes each row on its own line with every column followed by a tab, then one blank line. No
     * rows gives just the heading and a blank line.
     */
    public void printResult(ResultSet rs) throws SQLException{
	System.out.println("The data selected after conversion is:");
	ResultSetMetaData rmd = rs.getMetaData();
	int col = rmd.getColumnCount();
	while(rs.next()){
	    for(int i=1; i<=col; i++){ 
		String colName = rmd.getColumnName(i);
		// getBytes by name returns the first matching column when labels repeat.
		byte[] out = rs.getBytes(colName);
		// Must directly follow the read it reports on. A NULL value prints "null" and a tab, then
		// the shared tab below, so it ends with two tabs.
		if(rs.wasNull()){ 
		    System.out.print("null\t"); 
		}else{

		    // Bytes are cast one at a time, so 0x68 0x65 0x6C 0x6C 0x6F prints hello. Negative
		    // bytes sign-extend to chars from U+FF80 up rather than forming multi-byte characters.
		    for(int j=0; j<out.length;j++)
			System.out.print((char)out[j] );
		}
		System.out.print("\t");
	    }
	    System.out.println();
	}
	System.out.println();
    }
    public static void main(String arg[]){ 
	tst70311 t = new tst70311(); 
	t.execute();
    }

}
