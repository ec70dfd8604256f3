/*
 * Runs a console check of CHAR(5) and VARCHAR(5) columns through JDBC prepared statements. Each
 * SQL step is printed with its outcome and with the output it should give, and a reader judges
 * PASS by comparing the two. The constructor opens one connection and one plain Statement from the
 * four settings returned by Common.getList. execute then uses both for two cases in a fixed order:
 * drop and create a table, insert six values, select them, apply five updates, run two
 * parameterized lookups, apply six deletes and print what is left. Because execute closes the
 * shared statement and connection at its end, a second call on the same object has no open
 * connection to work with.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Holds the connection settings and the single connection and statement that every step of execute
 * relies on; main builds one instance and runs it.
 */
class tst80905{

  /**
   * Connection settings copied by position from Common.getList in the constructor and used only
   * for the driver load and the getConnection call.
   */
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * caseNo is the number printed for the next case and is incremented after each
   * Common.printTestNo call, so the char case prints as 1 and the varchar case as 2; testNo is
   * printed unchanged with both.
   */
  private int caseNo=1, testNo=80905;
  /**
   * Owned by this object and closed at the end of execute; every prepared statement below is
   * created from it.
   */
  private Connection con;
  /**
   * Plain statement used for drop and create and for the full-table reads after the updates and
   * deletes, where no parameters are needed.
   */
  private Statement stmt;


  /**
   * Reads the settings array by position: index 0 is the driver class name, 1 the URL, 2 the user
   * name and 3 the password. A failure to connect is printed and reported as FAILED but not
   * thrown, so the object is still built with con and stmt left null.
   */
  public tst80905(){
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

    try{
    	// Loading the driver class lets it register with DriverManager before getConnection looks
    	// for a driver that accepts the URL.
    	Class.forName(driver);
    	con = DriverManager.getConnection(url,username,password);
		System.out.println("connected to database.");
		stmt =con.createStatement(); 
    }catch(SQLException sql){
    	System.out.println(sql.getMessage());
		System.out.println(sql.getSQLState());
		System.out.println(sql.getErrorCode()); 
		Common.printStatus("FAILED");
    }catch(Exception e){
    	System.out.println(e);
		Common.printStatus("FAILED");
    }
  }

  /**
   * Runs the char case and then the varchar case with identical steps and expected output. Most
   * steps sit in their own try block so one rejected statement only prints its error and the run
   * goes on.
   */
  public void execute(){
	try{
		// Prints the header for case 1; the post-increment leaves caseNo at 2 for the second case.
		Common.printTestNo(caseNo++,testNo);
		
		// Dropping first removes rows left by an earlier run so the expected listings hold; the
		// SQLException is ignored because on a first run the table does not exist yet.
		try{
			stmt.execute("drop table chart");
		}catch(SQLException se){}
	
		System.out.println("Create table chart(a1 char(5)) AREA \"washington\"");
		// Not wrapped in its own try: if the create fails, control goes to the outer catch and the
		// rest of both cases and the closing block are skipped. The AREA clause is passed to the
		// database exactly as written.
		stmt.execute("create table chart(a1 char(5)) AREA \"washington\"");
		System.out.println();
        System.out.println("Testing insertion of char data type");
		System.out.println("--------------------------------------");
		
		// One prepared insert serves all six values; each block rebinds parameter 1 before
		// executeUpdate, so a value never carries over from the previous insert.
		PreparedStatement prepare = con.prepareStatement("insert into chart values (?)");
		// Each insert has its own try, so a value the database rejects prints its error and the
		// next insert still runs.
		try{	
			 System.out.println("insert into chart values('abcde')");		 
			 String setty = "abcde";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 // executeUpdate returns the affected row count; with a count of 0 nothing is printed,
			 // so a silent no-op shows up as a missing line.
			 if(x > 0){
			 	System.out.println(x + " record inserted");
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 // '0' is a one-character value, well under the five-character limit; it is later the
			 // target of the first update.
			 System.out.println("insert into chart values('0')");		 
			 String setty = "0";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0){
			 	System.out.println(x + " record inserted");	
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 // 'ab' is two characters and, by the expected listings, is the only row left at the
			 // end of the case.
			 System.out.println("insert into chart values('ab')");		 
			 String setty = "ab";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0){
			 	System.out.println(x + " record inserted");	 	
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		// 'qwerty' has six characters, one more than char(5) holds. The expected listing printed
		// after the select leaves it out, so this insert is expected to fail and print an error.
		try{	
			 System.out.println();
			 System.out.println("insert into chart values('qwerty')");		 
			 String setty = "qwerty";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  } 
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println();
			 // '12345' fills all five characters exactly.
			 System.out.println("insert into chart values('12345')");		 
			 String setty = "12345";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println();
			 // The sign counts as a character, so '-1234' is exactly five characters and should be
			 // accepted.
			 System.out.println("insert into chart values('-1234')");		 
			 String setty = "-1234";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}

		System.out.println();
        System.out.println("Testing selection of char data type");
		System.out.println("--------------------------------------");
		System.out.println();
		System.out.println("Select * from chart");
		System.out.println();
		// A second prepared statement runs the select, while prepare stays bound to the insert
		// until the update below reassigns it.
		PreparedStatement prepare1 =
                con.prepareStatement("select * from chart ");
        ResultSet rs = prepare1.executeQuery();
		System.out.println("Data selected is:");
			
		// The column count comes from the metadata so the print loop fits any table shape; here
		// there is one column, so each row prints one value followed by a tab.
		ResultSetMetaData rmd = rs.getMetaData();
		int col= rmd.getColumnCount();
		
		while(rs.next()){
			// JDBC columns are numbered from 1, so the loop runs from 1 through col inclusive.
			for(int i =1; i<=col; i++){
					 System.out.print(rs.getString(i)+"\t");
			}
			System.out.println();
		}
		// Only the expected listing is printed; nothing is compared in code, so a reader must
		// match it against the rows above. Five rows are expected because 'qwerty' should have
		// been rejected.
		System.out.println("PASS if data selected is\nabcde\n0\nab\n12345\n-1234\n");
		System.out.println();
		System.out.println("Testing updation of char data type");
		System.out.println("-------------------------------------");
			
		// Parameter 1 is the new value and parameter 2 the value to match. For example, the first
		// block binds '1' and '0', so the row inserted as '0' becomes '1' and x is 1.
		prepare = con.prepareStatement("update chart set a1 = ? where a1 = ?");
		try{
				System.out.println("update chart set a1 = '1' where a1 = '0'");
				String setty = "1";
				prepare.setString(1,setty);
				String setty1 = "0";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}			
		// '12345' becomes '123', a value shorter than the column; a count of 1 means exactly one
		// row matched.
		try{
				System.out.println("update chart set a1 = '123' where a1 = '12345'");
				String setty = "123";
				prepare.setString(1,setty);
				String setty1 = "12345";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		// '-1234' becomes '-123', four characters including the sign.
		try{
				System.out.println("update chart set a1 = '-123' where a1 = '-1234'");
				String setty = "-123";
				prepare.setString(1,setty);
				String setty1 = "-1234";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		// 'abcde' becomes 'xxx'; the delete step later removes the row by this new value.
		try{
				System.out.println();
				System.out.println("update chart set a1 = 'xxx' where a1 = 'abcde'");
				String setty = "xxx";
				prepare.setString(1,setty);
				String setty1 = "abcde";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		// 'yyyyyyy' is seven characters, two over the limit. The next listing still shows 'ab', so
		// this update is expected to fail and leave that row unchanged.
		try{
				System.out.println();
				System.out.println("update chart set a1 = 'yyyyyyy' where a1 = 'ab'");
				
				PreparedStatement pstmt = con.prepareStatement("update chart set a1 = 'yyyyyyy'                                                                  where a1 = 'ab'");
				String setty = "yyyyyyy";
				prepare.setString(1,setty);
				String setty1 = "ab";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		System.out.println("The updated data is:");
		
		// Reads the table back through the plain statement and prints it with the same column loop
		// as the first select.
		rs = stmt.executeQuery("select * from chart");
		rmd = rs.getMetaData();
		col= rmd.getColumnCount();
		
		while(rs.next()){
			for(int i =1; i<=col; i++){
					 System.out.print(rs.getString(i)+"\t");
			}
			System.out.println();
		}
		System.out.println();
		// Expected after the updates: 'abcde', '0', '12345' and '-1234' replaced, and 'ab' kept.
		System.out.println("PASS if data selected is\nxxx\n1\nab\n123\n-123\n");
        System.out.println();
        System.out.println("Testing SELECT through prepared statement");
        System.out.println("-----------------------------------------");

		// One parameterized lookup is reused for two values, each bound just before executeQuery.
		prepare = con.prepareStatement("Select a1 from chart where a1=?");
        
        try{
        	// '1' matches only the row updated from '0', so exactly one row is expected.
        	String stty = "1";
        	prepare.setString(1,stty);
        	rs = prepare.executeQuery();
        	System.out.println("Data selected is:");
        
			rmd = rs.getMetaData();	
                       
        	col = rmd.getColumnCount();
        
        	while (rs.next()) {
        		for(int i =1; i<=col; i++){
        			System.out.print(rs.getString(i)+"\t");
        		}
        	System.out.println();
        }
        }catch (SQLException e1) {
                System.out.println(e1.getMessage());
                System.out.println(e1.getSQLState());
                System.out.println(e1.getErrorCode());
        }catch (Exception e2){
               	System.out.println(e2);
        }
        // Printed outside the try, so this line appears even when the lookup throws.
        System.out.println("PASS if 1 is selected");
		System.out.println();

		try{
        	// 'qwert' is the first five characters of the rejected 'qwerty'. An empty result shows
        	// that the value was not stored cut down to fit the column.
        	String stty = "qwert";
        	prepare.setString(1,stty);
        	rs = prepare.executeQuery();
        	System.out.println("Data selected is:");
        
			rmd = rs.getMetaData();	
                       
        	col = rmd.getColumnCount();
        
        	while (rs.next()) {
        		for(int i =1; i<=col; i++){
        			System.out.print(rs.getString(i)+"\t");
        		}
        	System.out.println();
        }
        }catch (SQLException e1) {
                System.out.println(e1.getMessage());
                System.out.println(e1.getSQLState());
                System.out.println(e1.getErrorCode());
        }catch (Exception e2){
                System.out.println(e2);
        }
        System.out.println("PASS if empty is selected");
		System.out.println();
		System.out.println();
		System.out.println("Testing deletion of char data type");
		System.out.println("-------------------------------------");

		// Each delete block binds the value to remove. Its PASS line sits inside the try, so a
		// delete that throws prints its error instead of the expectation.
		prepare = con.prepareStatement("delete from chart where a1=?");

		try{
         // 'xxx' is the value that the 'abcde' row was updated to, so one row should go.
         System.out.println("delete  from chart where a1='xxx'");
         String setty = "xxx";
         prepare.setString(1,setty);
         int x = prepare.executeUpdate();
         if(x > 0){ 	
         System.out.println(x + " record deleted");
         System.out.println();
		}
		System.out.println("PASS if 1 record deleted");
		System.out.println(); 
		}catch(SQLException e1){
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
		}catch(Exception e2){
		System.out.println(e2);
		}
		try{
        	 // '1' is the value that the '0' row was updated to.
        	 System.out.println("delete  from chart where a1='1'");
        	 String setty = "1";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}
		try{
        	 // Five y's match no row: the seven-character update was expected to fail, so no row
        	 // holds any y value and the count should be 0.
        	 System.out.println("delete  from chart where a1='yyyyy'");
        	 String setty = "yyyyy";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if no record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		
		try{
        	 // No row is expected, because 'qwert' was never stored.
        	 System.out.println("delete  from chart where a1='qwert'");
        	 String setty = "qwert";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if no record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}	
		try{
        	 // '123' comes from the update of '12345'.
        	 System.out.println("delete  from chart where a1='123'");
        	 String setty = "123";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		
		try{
        	 // '-123' comes from the update of '-1234'. After the four successful deletes, only
        	 // 'ab' of the five rows remains.
        	 System.out.println("delete  from chart where a1='-123'");
        	 String setty = "-123";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		

		System.out.println("The resultant data is:");
		// The final contents are passed to Common.printResult; the single expected row is 'ab'.
		Common.printResult(stmt.executeQuery("select * from chart"));
		System.out.println();
		System.out.println("PASS if resultset is ab");

	// Prints the header for case 2 and leaves caseNo at 3.
	Common.printTestNo(caseNo++, testNo);
		try{
			// Same drop-and-ignore step for the varchar table, so a missing table on a first run
			// does not stop the case.
			stmt.execute("drop table varchart");
		}catch(SQLException se){}
	
		System.out.println("Create table varchart (a1 varchar(5)) AREA \"paris\"");
		// varchar(5) has the same five-character limit, so every expected listing below matches
		// the char case. Only the table name, the type and the AREA value differ. A failure here
		// also ends the run through the outer catch.
		stmt.execute("create table varchart(a1 varchar(5)) AREA \"paris\"");
        System.out.println();
        System.out.println();
		System.out.println("Testing insertion of varchar data type");
		System.out.println("--------------------------------------");
		// prepare is reassigned to the varchar insert and rebound for each of the six values, as
		// in the char case.
		prepare = con.prepareStatement("insert into varchart values (?)");
		try{	
			 System.out.println("insert into varchart values('abcde')");		 
			 String setty = "abcde";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0){
			 	System.out.println(x + " record inserted");
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println("insert into varchart values('0')");		 
			 String setty = "0";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0){
			 	System.out.println(x + " record inserted");	
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println("insert into varchart values('ab')");		 
			 String setty = "ab";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0){
			 	System.out.println(x + " record inserted");	 	
			 	System.out.println();
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println();
			 // 'qwerty' again exceeds five characters and is expected to be rejected; the listing
			 // below leaves it out.
			 System.out.println("insert into varchart values('qwerty')");		 
			 String setty = "qwerty";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  } 
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println();
			 System.out.println("insert into varchart values('12345')");		 
			 String setty = "12345";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{	
			 System.out.println();
			 System.out.println("insert into varchart values('-1234')");		 
			 // '-1234' is five characters including the sign, so it fits exactly.
			 String setty = "-1234";
			 prepare.setString(1,setty);
			 int x = prepare.executeUpdate();
			 if(x > 0) {
			 	System.out.println(x + " record inserted");
			 	System.out.println();			 	
			  }
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}

        System.out.println();
        System.out.println("Testing selection of varchar data type");
		System.out.println("--------------------------------------");
		System.out.println();
		System.out.println("Select * from varchart");
		System.out.println();
		// prepare1 is reassigned to select from the varchar table; rows print with the same
		// metadata-driven loop.
		prepare1 =
                con.prepareStatement("select * from varchart ");
        rs = prepare1.executeQuery();
		System.out.println("Data selected is:");
			
		rmd = rs.getMetaData();
		col= rmd.getColumnCount();
		
		while(rs.next()){
			for(int i =1; i<=col; i++){
					 System.out.print(rs.getString(i)+"\t");
			}
			System.out.println();
		}
		System.out.println("PASS if data selected is\nabcde\n0\nab\n12345\n-1234\n");
		System.out.println();
		System.out.println("Testing updation of varchar data type");
		System.out.println("-------------------------------------");
			
		// Parameter 1 is the new value and parameter 2 the value to match, the same order as the
		// char update.
		prepare = con.prepareStatement("update varchart set a1 = ? where a1 = ?");
		try{
				System.out.println("update varchart set a1 = '1' where a1 = '0'");
				String setty = "1";
				prepare.setString(1,setty);
				String setty1 = "0";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}			
		// '12345' becomes '123', shrinking a stored value from five characters to three.
		try{
				System.out.println("update varchart set a1 = '123' where a1 = '12345'");
				String setty = "123";
				prepare.setString(1,setty);
				String setty1 = "12345";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}
		try{
				// '-1234' becomes '-123'.
				System.out.println("update varchart set a1 = '-123' where a1 = '-1234'");
				String setty = "-123";
				prepare.setString(1,setty);
				String setty1 = "-1234";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		try{
				System.out.println();
				// 'abcde' becomes 'xxx', the value the first delete looks for.
				System.out.println("update varchart set a1 = 'xxx' where a1 = 'abcde'");
				String setty = "xxx";
				prepare.setString(1,setty);
				String setty1 = "abcde";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		try{
				System.out.println();
				// The seven-character 'yyyyyyy' is over the limit. The listing below still shows
				// 'ab', so this update is expected to fail.
				System.out.println("update varchart set a1 = 'yyyyyyy' where a1 = 'ab'");
				
				PreparedStatement pstmt = con.prepareStatement("update varchart set a1 = 'yyyyyyy'                                                                  where a1 = 'ab'");
				String setty = "yyyyyyy";
				prepare.setString(1,setty);
				String setty1 = "ab";
				prepare.setString(2,setty1);
				int x = prepare.executeUpdate();
				if(x > 0) {
		 		System.out.println(x + " record updated");
		 		System.out.println();
		 		}
		}catch(SQLException e1){
			 	System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
		}catch(Exception e2){
				System.out.println(e2);
		}		
		System.out.println("The updated data is:");
		
		// Read back through the plain statement after the updates.
		rs = stmt.executeQuery("select * from varchart");
		rmd = rs.getMetaData();
		col= rmd.getColumnCount();
		
		while(rs.next()){
			for(int i =1; i<=col; i++){
					 System.out.print(rs.getString(i)+"\t");
			}
			System.out.println();
		}
		System.out.println();
		System.out.println("PASS if data selected is\nxxx\n1\nab\n123\n-123\n");
        System.out.println();
        System.out.println("Testing SELECT through prepared statement");
        System.out.println("-----------------------------------------");

		// Parameterized lookup against the varchar table, reused for '1' and 'qwert'.
		prepare = con.prepareStatement("Select a1 from varchart where a1=?");
        
        try{
        	String stty = "1";
        	prepare.setString(1,stty);
        	rs = prepare.executeQuery();
        	System.out.println("Data selected is:");
        
			rmd = rs.getMetaData();	
                       
        	col = rmd.getColumnCount();
        
        	while (rs.next()) {
        		for(int i =1; i<=col; i++){
        			System.out.print(rs.getString(i)+"\t");
        		}
        	System.out.println();
        }
        }catch (SQLException e1) {
                System.out.println(e1.getMessage());
                System.out.println(e1.getSQLState());
                System.out.println(e1.getErrorCode());
        }catch (Exception e2){
                System.out.println(e2);
        }
        System.out.println("PASS if 1 is selected");
		System.out.println();

		try{
        	// An empty result confirms that 'qwerty' was not stored cut down to its first five
        	// characters.
        	String stty = "qwert";
        	prepare.setString(1,stty);
        	rs = prepare.executeQuery();
        	System.out.println("Data selected is:");
        
			rmd = rs.getMetaData();	
                       
        	col = rmd.getColumnCount();
        
        	while (rs.next()) {
        		for(int i =1; i<=col; i++){
        			System.out.print(rs.getString(i)+"\t");
        		}
        	System.out.println();
        }
        }catch (SQLException e1) {
                System.out.println(e1.getMessage());
                System.out.println(e1.getSQLState());
                System.out.println(e1.getErrorCode());
        }catch (Exception e2){
                System.out.println(e2);
        }
        System.out.println("PASS if empty is selected");
		System.out.println();
		System.out.println();
		System.out.println("Testing deletion of varchar data type");
		System.out.println("-------------------------------------");

		// Six deletes, four of which should each remove one row, leaving only 'ab'.
		prepare = con.prepareStatement("delete from varchart where a1=?");

		try{
         System.out.println("delete  from varchart where a1='xxx'");
         String setty = "xxx";
         prepare.setString(1,setty);
         int x = prepare.executeUpdate();
         if(x > 0){ 	
         System.out.println(x + " record deleted");
         System.out.println();
		}
		System.out.println("PASS if 1 record deleted");
		System.out.println(); 
		}catch(SQLException e1){
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
		}catch(Exception e2){
		System.out.println(e2);
		}
		try{
        	 System.out.println("delete  from varchart where a1='1'");
        	 String setty = "1";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}
		try{
        	 // No row is expected, because the seven-y update was rejected.
        	 System.out.println("delete  from varchart where a1='yyyyy'");
        	 String setty = "yyyyy";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if no record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		
		try{
        	 // No row is expected, because 'qwert' was never stored.
        	 System.out.println("delete  from varchart where a1='qwert'");
        	 String setty = "qwert";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if no record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}	
		try{
        	 System.out.println("delete  from varchart where a1='123'");
        	 String setty = "123";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		
		try{
        	 System.out.println("delete  from varchart where a1='-123'");
        	 String setty = "-123";
        	 prepare.setString(1,setty);
        	 int x = prepare.executeUpdate();
         	 if(x > 0){ 	
         	 	System.out.println(x + " record deleted");
         	 	System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println(); 
		}catch(SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}catch(Exception e2){
			System.out.println(e2);
		}		

		System.out.println("The resultant data is:");
		// Final contents of the varchar table; the single expected row is 'ab'.
		Common.printResult(stmt.executeQuery("select * from varchart"));
		System.out.println();
		System.out.println("PASS if resultset is ab");



		// Closes the statement, rolls back and closes the connection, in that order. A
		// SQLException from any of the three skips the calls after it, and only its message is
		// printed.
		try{
       		stmt.close();
       		con.rollback();
			con.close();
		}catch(SQLException se){
			System.out.println(se.getMessage());
		}
	}catch(Exception e){
		e.printStackTrace();
		System.out.println(e.getMessage());
    }
  }

  /**
   * Entry point: the constructor connects and execute runs both cases; the arguments are not read.
   */
  public static void main(String[] arg){
    new tst80905().execute();
  }
}
