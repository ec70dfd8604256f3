package jdbc.scalarfunctions;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import java.util.StringTokenizer;

import jdbc.Common.Common;

/**
 * Runs numbered statements from a properties file, binding comma-separated values to "?" markers
 * by setter name and repeating the value list nloop times.
 */
class testscalarf  {

	/**
	 * Throws NoSuchElementException on a blank string or a lone "call", since nextToken is called
	 * without a check.
	 */
	private static boolean isProSelect(String str) {
		// return if the string has a call select method
		String ftoken = "";
		String ntoken = "";
		StringTokenizer stmttokens = new StringTokenizer(str);
		
		ftoken = stmttokens.nextToken();
		if(ftoken.equalsIgnoreCase("call")){
			ntoken=stmttokens.nextToken();
			if (isSelect(ntoken)) {
				return true;		
			} else {
				return false;
			}
		} else {
			return false;
			}
	}

	private static boolean isPro(String str) {
		// Only these three spellings count, so mixed case like "cALL" is run as a plain prepared
		// statement.
		if(str.startsWith("call") || str.startsWith("CALL") || 
		   str.startsWith("Call") ) {
			return true;
		} else {
			return false;
		}
	}


	private static boolean isSelect(String str) {
		// return if the string has a select method
		if (str.startsWith("select") || str.startsWith("SELECT")
		    || str.startsWith("Select")) {
			return true;		
		} else {
			return false;
		}
	}


	public static void execstmt(PreparedStatement pstmt, String stmtstr) {
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columntotal = 0;
		String localString = "";
		int localType = 0;		// added to determine data type of value
		try {
			// The choice between query and update rests only on the leading word, so a select with
			// leading spaces goes to executeUpdate.
			if (isSelect(stmtstr) || isProSelect(stmtstr)) {
				System.out.println("executeQuery");
				rs = pstmt.executeQuery();
				System.out.println("Get result set");
				rsmd = rs.getMetaData();
				columntotal = rsmd.getColumnCount();
				while(rs.next()) {
					for (int j=1; j<=columntotal; j++) {
						localType = rsmd.getColumnType(j);
						// following code if data type is time-stamp
						if (localType == Types.TIMESTAMP) {
							Timestamp tsObj = rs.getTimestamp(j);	// read value as a timestamp
							String tsString = String.valueOf(tsObj);	// convert to string 
							int length = tsString.length();	// measure length of string 
							// A timestamp with one fraction digit prints as 21 characters, e.g.
							// "2001-01-24 12:00:00.5"; two zeros pad it to "2001-01-24
							// 12:00:00.500".
							if (length == 21) {	// for single-digit fractional values, add 2 0's
								localString = tsString+"00";
								}
							else {localString = tsString;}	// otherwise leave the string alone
							}
						else {
						localString = rs.getString(j);	// assign to string for display	 
						}					
						System.out.print(localString + "\t");
					}
					System.out.println();
				}
				System.out.println();
			} else {
				System.out.println("executeUpdate");
				pstmt.executeUpdate();
			}
		}
		catch(SQLException re1) {
			System.out.println("SQLException re1");
			System.out.println(re1.getMessage());
			System.out.println(re1.getSQLState());
			System.out.println(re1.getErrorCode());
		}
		catch(Exception re2) {
			System.out.println("Exception re2");
			re2.printStackTrace();
			System.out.println(re2);
			}

		if (rs != null) {
			try {
				rs.close();
			}
			catch(SQLException re3) {
				System.out.println("SQLException re3");
				System.out.println(re3.getMessage());
				System.out.println(re3.getSQLState());
				System.out.println(re3.getErrorCode());
			}
	       	} // end of if (rs != null)
	}




	public static void prepstmt(Connection con, String stmtstr,
		String params, String valuestr, int nloop) {

		int count = 0;
		String ptoken = "";
		String vtoken = "";
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
	
		try {
			if (isPro(stmtstr)) {
				System.out.println("prepareCall");
				// Braces make the call a JDBC escape, so the driver maps it to its own procedure
				// syntax.
				cstmt = con.prepareCall("{"+stmtstr+"}");
				// CallableStatement extends PreparedStatement, so the same setters and execstmt
				// work for both.
				pstmt = cstmt;
			} else {
				System.out.println("PrepareStatement");
				pstmt = con.prepareStatement(stmtstr);
			}
	
			// caters for only when there are parameters, there are
			// values and there are "?" in stmt 
			// ie there is ********** something to be set *******
			if (!params.equals("")) {
				StringTokenizer paramtokens = new StringTokenizer(params);
				StringTokenizer valuetokens = new StringTokenizer(valuestr);
				// Values are split only on commas, while setter names are split on whitespace;
				// e.g. params "setInt setString" with value "1,a,2,b" runs the statement twice,
				// with (1,a) and then (2,b).
				while (valuetokens.hasMoreTokens()) { // start inner while
				ptoken=paramtokens.nextToken();		
				// After this first call the value tokenizer keeps "," as its delimiter for all
				// later tokens.
				vtoken=valuetokens.nextToken(",");
				count++;
				System.out.println(ptoken + " with value: " + vtoken + 
				  		" at param " + Integer.toString(count));

				// An unknown setter name still advances count, leaving that parameter unset.
				if (ptoken.equals("setInt")) {
					pstmt.setInt(count, Integer.parseInt(vtoken));
				}
				else if ( ptoken.equals("setString")) {
					pstmt.setString(count, vtoken);
				}
				else if ( ptoken.equals("setDate")) {
				/*Coercion to SQL Date data type */
      			Date date_setty = new Date(980366400000L);
				date_setty = Date.valueOf(vtoken);
				pstmt.setDate(count, date_setty);
				}
				else if ( ptoken.equals("setTime")) {
//Time object for parsing time without date
	    	  	Time time_setty = new Time(23502938562L);
	    	  	time_setty = Time.valueOf(vtoken);
	    	  	pstmt.setTime(count, time_setty);
				}
				else if ( ptoken.equals("setTimestamp")) {
      			Timestamp timestamp_setty = new Timestamp(25035912512350392L);
				timestamp_setty = Timestamp.valueOf(vtoken);
				pstmt.setTimestamp(count, timestamp_setty);
      			} 
				else if (ptoken.equals("setBigDecimal")) {
				// intend to read as string and generate BD value using constructor
    			BigDecimal decimal_setty = new BigDecimal(vtoken);
				pstmt.setBigDecimal(count, decimal_setty);
			} 
				else if (ptoken.equals("setDouble")) {

					double dbl = Double.parseDouble(vtoken);
					pstmt.setDouble(count, dbl);
				}

// checks to see if there are other tokens
	if (!paramtokens.hasMoreTokens()) {	// all params set, so execute
		execstmt(pstmt, stmtstr);

		if (valuetokens.hasMoreTokens()) {	// more vtokens, so re-set
			paramtokens = null;
			count = 0;
			paramtokens = new StringTokenizer(params);
		 } 	// end test re-define params only
		else {
			// nloop counts how many times the whole value list is replayed; 1 means one pass.
			if (nloop > 1) {	// then execute all values again
				paramtokens = null;
				valuetokens = null;
				count = 0;
				paramtokens = new StringTokenizer(params);
				valuetokens = new StringTokenizer(valuestr);
				nloop --;
			}	// end inner "re-define all"
		} //end "edit all"
	}	//end test of "more tokens"
} //end the inner while
} // end of if params is not empty
			else {
				execstmt(pstmt, stmtstr);
			} //end of "execute statement if params = empty"

		}		// end of outer try
		catch(SQLException e1) {
			System.out.println("SQLException e1");
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2) {
			System.out.println("Exception e2");
			e2.printStackTrace();
			System.out.println(e2);
		}
		
		if (pstmt != null){
			try {
	 	 		pstmt.close();
			}
			catch(SQLException e3) {
				System.out.println("SQLException e3");
				System.out.println(e3.getMessage());
				System.out.println(e3.getSQLState());
				System.out.println(e3.getErrorCode());
			}
       } // end of if (pstmt != null)
	   
		if (cstmt != null) {
			try { 
				cstmt.close();
			}
			catch(SQLException e4) {
				System.out.println("SQLException e4");
				System.out.println(e4.getMessage());
				System.out.println(e4.getSQLState());
				System.out.println(e4.getErrorCode());
			}
			
		}  // end of if cstmt 
	} // end of prepstmt





//main method
  public static void main (String argv[]) { 
  // total number of PrepareStatements in config file
  int ncase = 1;
  int nloop = 1;

  // Properties file name
    String CONFIG_FILE="statement.properties";
    Properties prop = null;
    
    //string of properties
    String stmtstr="";
    String params="";
    String valuestr="";
    
    Connection con = null;

    //get the command line arguments
    if(argv.length == 3){
        CONFIG_FILE=argv[0];
        // A non-numeric argument throws NumberFormatException before any connection is made.
        ncase =  Integer.parseInt(argv[1]);
        nloop =  Integer.parseInt(argv[2]);
		}
	else {
	    System.out.println("Usage: testscalarf <configfile> <ncase> <nloop>");
	    System.exit(1);
	}
	
	try {

		prop = PropertyLoader.loadProperties(CONFIG_FILE);
		
		String[] strArr = Common.getList();
		String driver = strArr[0];
		String url = strArr[1];
		String user = strArr[2];
		String passwd = strArr[3];
		
		//connecting
		Class.forName(driver);
		con=DriverManager.getConnection(url,user,passwd);
		con.setAutoCommit(false);
		
		try {
		for (int i=1; i<=ncase; i++) {
												
		stmtstr=prop.getProperty("stmt"+Integer.toString(i));

       		// Numbers with no stmt entry are skipped, so gaps in the numbering are allowed.
       		if (stmtstr != null) {

		Integer.toString(i);
		System.out.println();
	
		// A missing params entry gives null, and prepstmt then fails on params.equals with the
		// error printed by its own catch.
		params=prop.getProperty("params"+Integer.toString(i));

	
		valuestr=prop.getProperty("value"+Integer.toString(i));

		System.out.println(stmtstr);

			prepstmt(con, stmtstr, params, valuestr, nloop);

			 }		
		}
		 }
		catch (Exception ex) {
			System.out.println("Exception ex");
			System.out.println(ex);
		}
		// No commit is issued, so with autocommit off the changes are not kept when the connection
		// closes.
		con.close();
	} 
	catch(Exception e) {
		e.printStackTrace();
		System.out.println(e.getMessage());
	}
}
}
