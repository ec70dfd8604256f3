package jdbc.driver;

import jdbc.Common.Common;

public class tst80501 {
 
  /**
   * Set in execute() from DriverManager for the configured url. All cases call connect and
   * getPropertyInfo on this one instance.
   */
  private java.sql.Driver driver;
  private String url;
  private String user;
  private String passwd;
  java.lang.String protocol1;		//First protocol in URL
  java.lang.String protocol2;		//Subprotocol
  java.lang.String protocol3;       //Third token in URL
  java.lang.String machine_name;    //Name of machine on which Prgoress Server is running
  java.lang.String database_name;   //Name of the Database
  java.lang.String portNo = "";          //Server port number
 
  private int caseNo = 1;
  private int testNo = 80501 ;  /* testNo is defined manually */
  /**
   * A single Properties object is shared by every test case. Each case overwrites user and
   * password, so a case that does not set them sees the values left by the case before it.
   */
  private  java.util.Properties prop;

  /**
   * Reads the driver class name, url, user and password from Common.getList(), in that order, and
   * loads the driver class so that DriverManager can find it.
   */
  public tst80501()
    {
	String[] list = Common.getList();
	String driverClassName = list[0];
	url	= list[1];
	user	= list[2];
	passwd	= list[3];

	try {
	    // Loading the class lets the driver register itself with DriverManager. If loading fails,
	    // the message is printed and prop stays null.
	    Class.forName(driverClassName);
	    prop = new java.util.Properties();
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	}
    }

  /**
   * Runs the numbered cases in a fixed order. caseNo is incremented once per case, so adding or
   * removing a case renumbers every case after it.
   */
  public void execute()
    {
	try
	{
	    prop.put("user",user);
	    // An empty or missing password is replaced before the first connect, so case 1 always
	    // sends a non-empty password.
	    if ((passwd == null) ||(passwd.length() == 0)) {
		passwd = new String("some_password");
	    }
	    prop.put("password",passwd);

	    // Looks up the driver that accepts the configured url. The explicit urls in the later
	    // cases are passed to this same driver rather than looked up again.
	    driver = java.sql.DriverManager.getDriver(url);
	    // TESTCASE1 : to test Driver.connect(String url, Properties prop)
	    //             for a valid url string and valid property info
	    //             Positive testing.
	    //
	    // Split the url at ':' into its six tokens
	    char[] urlValue = new char[80];
	    java.lang.String urlStr[] = new java.lang.String[6];
	    int y = 0;

	    // Splits the url on ':' into six tokens. Characters are copied to the same index they have
	    // in url, so each token sits at its own offset in urlValue. Earlier positions are zeroed,
	    // and trim() strips the NUL and blank padding around the token. The url must have at most
	    // 80 characters and exactly five ':' separators; otherwise urlStr is only partly filled.
	    for( int i=0; i<url.length( ) ; i++){
		if(url.charAt(i) != ':')
		    { urlValue[i] = url.charAt(i);
		    // The last token has no trailing ':', so it is stored when the final character is
		    // reached while y is 5. Example: "jdbc:JdbcProgress:T:localhost:2000:testdb" gives
		    // tokens jdbc, JdbcProgress, T, localhost, 2000 and testdb.
		    if ((y == 5) && (i == url.length()-1)) {
			urlStr[y] = new java.lang.String(urlValue);
			urlStr[y] = urlStr[y].trim();
			break;
		    }
		    }
		else
		    {
			// Builds a String over all 80 chars, then trims it. This works only because every
			// other slot is 0.
			urlStr[y] = new java.lang.String(urlValue);
			urlStr[y] = urlStr[y].trim();
			y++;
			// Only indexes below i are cleared. Index i itself holds the ':' position, which was
			// never written and is still 0.
			for( int j=0; j<i; j++)
			    urlValue[j] = (char)0;
		    }
	    }
	    // These fields are reused by the later cases. portNo goes into every hand-built url, and
	    // all of them are used to rebuild the url in case 16.
	    protocol1 = urlStr[0];
	    protocol2 = urlStr[1];
	    protocol3 = urlStr[2];
	    machine_name = urlStr[3];
	    portNo = urlStr[4];
	    database_name = urlStr[5];

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest( "Driver", "connect()" );
		System.out.println("TESTING WITH The VALID URL string");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		// The returned connection is not kept. Reaching the next line without an exception is what
		// counts as PASSED.
		driver.connect( url, prop )	;
		Common.printStatus("PASSED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("FAILED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    // TESTCASE2: to test Driver.connect(String url, Properties prop)
	    //		  for the valid url , and unvalid prop
	    //		  wrong data is used as a datavalue in prop

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		System.out.println("TESTING WITH The VALID URL STRING");
		// Overwrites the credentials from case 1. The credentials from case 1 are not restored
		// afterwards.
		prop.put("user", "unknown");
		prop.put("password", "unknown");
		System.out.println( "The INVALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );

		driver.connect( url, prop )	;
		Common.printStatus("PASSED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("FAILED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    //TESTCASE3:    To test Driver.connect(String url, Properties prop)
	    //		    for the valid url and invalid prop
	    //		    missing values (user, password set to empty) prop
	    //		    Expected: an error message regarding invalid user

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		prop.put("user" , "");
		prop.put("password" , "");
		System.out.println("TESTING WITH The VALID URL STRING");
		System.out.println( "The INVALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url, prop );
		// This case is reported as passing only through the SQLException branch, where the outcome
		// is printed together with the expected invalid-user message.
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    System.out.println("If have exception Invalid user name");
		    Common.printStatus("then PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    // TESTCASE4: to test Driver.connect(String url, Properties prop)
	    //                 for the valid url with invalid prop
	    //                 only the password set to empty in prop

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		prop.put("user" , "systpe");
		prop.put("password" , "");
		System.out.println("TESTING WITH The VALID URL STRING");
		System.out.println( "The INVALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url, prop )	;
		Common.printStatus("PASSED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("FAILED");
		}

	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    //---- TESTCASE5:
	    //	 To test Driver.connect(String url, Properties prop)
            //   for an invalid subprotocol string in url
            //   valid property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Same shape as the configured url, but with a different second token, "JdbcProgress1". A
		// SQLException is the expected outcome here.
		java.lang.String url1 = "jdbc:JdbcProgress1:T:localhost:"+portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }


	    // TESTCASE6:  To test Driver.connect(String url, Properties prop)
            //             for an invalid Protocol subtype in url
            //             valid property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Only the third token differs ("X" instead of "T").
		java.lang.String url1 = "jdbc:JdbcProgress:X:localhost:"+portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }


	    // TESTCASE7: To test Driver.connect(String url, Properties prop)
            //            for an invalid Database name in url.
            //            valid property info is passed and even then it fails.


	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// The url is well formed, but names a database "nonexist". The connect is expected to be
		// rejected.
		java.lang.String url1 = "jdbc:JdbcProgress:T:localhost:"+portNo+":nonexist";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }


	    // TESTCASE 8
	    // To test Driver.connect(String url, Properties prop)
            //           for a url without subprotocol.
            //           valid property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Has five tokens, with the subprotocol left out.
		java.lang.String url1 = "jdbc:T:localhost:"+portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }


	    // TESTCASE9: To test Driver.Connect(String url, Properties prop)
            //            for a url without the protocol subtype.
            //            valid property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Has five tokens, with the third token "T" left out.
		java.lang.String url1 = "jdbc:JdbcProgress:localhost:"+portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    // TESTCASE10: To test Driver.connect(String url, Properties prop)
            //             for a url without subprotocol.
            //             property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		java.lang.String url1 = "jdbc:T:localhost:"+portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    //TESTCASE11: To test Driver.connect(String url, Properties prop)
            //            for a url without the host name.
            //            good property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Host token left out. Any exception, not just SQLException, counts as PASSED for this
		// case.
		java.lang.String url1 = "jdbc:JdbcProgress:T:" +portNo+":testdb";
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("PASSED");
	    }

	    //TESTCASE12: To test Driver.connect(String url, Properties prop)
            //            for a url without the database name.
            //            valid property info is passed and even then it fails.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()" );
		// Database token left out. Any exception counts as PASSED, as in case 11.
		java.lang.String url1 = "jdbc:JdbcProgress:T:localhost:"+portNo;
		prop.put("user" , "systpe");
		prop.put("password" , "<password>");
		System.out.println("TESTING WITH The INVALID URL STRING");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		driver.connect( url1 , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("PASSED");
	    }

	    //TESTCASE13: To test Driver.getPropertyInfo(String url, Properties prop)
	    //            for the valid url string and valid property info
	    //            positive testing. the table of info is displayed


	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","getPropertyInfo()" );
		System.out.println("TESTING WITH The VALID URL STRING");
		prop.put("user", "systpe");
		prop.put("password", "dummy");
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		// Lists the properties the driver reports for the configured url. A null result would
		// throw on dpi.length and be reported as FAILED by the generic catch.
		java.sql.DriverPropertyInfo[] dpi = driver.getPropertyInfo(url, prop );
		int arrlength = dpi.length;

		for(int i=0; i<arrlength; i++)
		    {
			java.lang.String nam = dpi[i].name;
			java.lang.String desc = dpi[i].description;
			boolean req = dpi[i].required;
			java.lang.String val = dpi[i].value;
			java.lang.String[] chs = dpi[i].choices;
			System.out.println("Object: " +i);
			System.out.println("Name: " +nam);
			System.out.println("Description: " +desc);
			System.out.println("Required: " +req);
			System.out.println("Value: " +val);
			// choices may be null for a property; that case is printed as "no choices given".
			if(chs!=null){
			    int chslen = chs.length;
			    System.out.print("Choices: ");
			    // print without a newline, so the first choice appears on the "Choices: " line and
			    // each later choice on its own line.
			    for(int k=0; k<chslen; k++)
				{
				    System.out.println(chs[k]);
				}
			}
			else
			    System.out.println("no choices given");
			System.out.println();
		    }
		Common.printStatus("PASSED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("FAILED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }




	    //TESTCASE14: To test Driver.getPropertyInfo(String url, Properties prop)
	    //            for the valid url and invalid prop
	    //            wrong data is used as a datavalue in prop

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","getPropertyInfo()" );
		System.out.println("TESTING WITH The VALID URL STRING");
		prop.put("user" , "unknown");
		prop.put("password" , "unknown");
		System.out.println( "The INVALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		java.sql.DriverPropertyInfo[] dpi = driver.getPropertyInfo(url, prop );
		int arrlength = dpi.length;

		for(int i=0; i<arrlength; i++)
		    {
			java.lang.String nam = dpi[i].name;
			java.lang.String desc = dpi[i].description;
			boolean req = dpi[i].required;
			java.lang.String val = dpi[i].value;
			java.lang.String[] chs = dpi[i].choices;
			System.out.println("Object: " +i);
			System.out.println("Name: " +nam);
			System.out.println("Description: " +desc);
			System.out.println("Required: " +req);
			System.out.println("Value: " +val);
			if(chs!=null){
			    int chslen = chs.length;
			    System.out.print("Choices: ");
			    for(int k=0; k<chslen; k++)
				{
				    System.out.println(chs[k]);
				}
			}
			else
			    System.out.println("no choices given");
			System.out.println();
		    }
		Common.printStatus("PASSED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("FAILED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("FAILED");
	    }

	    //TESTCASE15: to test Driver.getPropertyInfo(String url, Properties prop)
	    //            for an invalid url string
	    //            and even then it fails.
	    
	    try{
		// Any exception, or a SQLException, counts as PASSED for this url. A normal return prints
		// the returned table and is reported as FAILED.
		java.lang.String url1 = "jdbc:JdbcProgress:invalid url string";
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","getPropertyInfo()" );
		System.out.println("TESTING WITH The INVALID URL STRING");
		prop.put("user" , "unknown");
		prop.put("password" , "unknown");
		System.out.println( "The INVALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		java.sql.DriverPropertyInfo[] dpi = driver.getPropertyInfo(url1, prop );
		int arrlength = dpi.length;

		for(int i=0; i<arrlength; i++)
		    {
			java.lang.String nam = dpi[i].name;
			java.lang.String desc = dpi[i].description;
			boolean req = dpi[i].required;
			java.lang.String val = dpi[i].value;
			java.lang.String[] chs = dpi[i].choices;
			System.out.println("Object: " +i);
			System.out.println("Name: " +nam);
			System.out.println("Description: " +desc);
			System.out.println("Required: " +req);
			System.out.println("Value: " +val);
			if(chs!=null){
			    int chslen = chs.length;
			    System.out.print("Choices: ");
			    for(int k=0; k<chslen; k++)
				{
				    System.out.println(chs[k]);
				}
			}
			else
			    System.out.println("no choices given");
			System.out.println();
		    }
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
		}
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("PASSED");
	    }


	    System.out.println();
	    // The following case rebuilds the configured url in the slash form from the parsed tokens.
	    System.out.println("From here onwards, all the tests are tested\nwith the URL in the format jdbc:<subprotocol>://hostname:port/subname");
	

	    //---- TESTCASE16:  To test Driver.connect(String url, Properties prop)
	    //              for a url in the jdbc:<subprotocol>://hostname:port/subname format.
	    //              The connect is expected to fail.

	    try{
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("Driver","connect()");
		// prop still holds user "unknown" from case 15, because this case does not reset it.
		System.out.println( "The VALID Property info : ");
		System.out.println( "user : " + prop.getProperty("user") );
		System.out.println( "password : " + prop.getProperty("password") );
		java.lang.String url_test = protocol1+":"+protocol2+"://"+machine_name+":"+portNo+"/"+database_name ;
		System.out.println("TESTING WITH The VALID URL string");
		driver.connect( url_test  , prop );
		Common.printStatus("FAILED");
	    }
	    catch( java.sql.SQLException sql )
		{
		    System.out.println( sql.getMessage() );
		    System.out.println( sql.getSQLState() );
		    System.out.println( sql.getErrorCode() );
		    Common.printStatus("PASSED");
	    }
	    catch(Exception e) {
		System.out.println(e);
		Common.printStatus("PASSED");
	    }



	    
	}
	catch (Exception e) {
	    // Reached if anything outside the per-case blocks throws, for example a failure in
	    // getDriver, in URL parsing, or a null prop. The run then stops without executing the
	    // remaining cases.
	    System.out.println(e);
	    Common.printStatus("FAILED");
	}

    }
  
    /**
     * Runs all cases once against the url and credentials from Common.getList().
     */
    public static void main(String[] arg)
    {
	new tst80501().execute();
    }
}
