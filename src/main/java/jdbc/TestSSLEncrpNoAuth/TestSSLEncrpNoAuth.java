/*
 * Runs client-side SSL connection scenarios against a database server through JDBC and prints what
 * each one expects. main builds an instance. The field initializers fetch the driver, URL, user
 * and password from Common.getList(), then the constructor loads the driver class and theTests
 * runs the selected scenarios, here only encryptionNoAuthentication. Each scenario stores its
 * connection in the shared con field, reports progress on stdout and catches SQLException to print
 * on stderr, so one failing scenario does not stop the run. Scenarios that are meant to be
 * rejected print a message when the connection unexpectedly succeeds.
 */
package jdbc.TestSSLEncrpNoAuth;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import jdbc.Common.Common;

public class TestSSLEncrpNoAuth {

    /**
     * Shared by every scenario; each one overwrites it with its own connection and closes it only
     * on the success path inside its try block.
     */
    Connection con = null;
    /**
     * host, dbName and port are used only by scenarios that build their own URL;
     * encryptionNoAuthentication uses the url field taken from the list instead.
     */
    String host = "localhost";  
    String dbName = "sports2000";
    String port = "6720";

    /**
     * Evaluated when each instance is created, before the constructor body runs; a list shorter
     * than four entries makes construction throw, and main catches that as a Throwable.
     */
    String list[] = Common.getList();
    String driver = list[0];
    String url = list[1];
    String schemaName = list[2];
    String pass = list[3];
    
    /**
     * The main method.
     *
     * @param args command arguments
     */
    public static void main(String args[]) throws java.lang.ClassNotFoundException {
     
        System.out.println("TestSSLEncrpNoAuth started.");
        System.out.println();
        
        // Constructing the object runs the tests; any Throwable, including ClassNotFoundException
        // from the driver load, is caught so the completion lines still print.
        try {
            new TestSSLEncrpNoAuth();    
        } catch (Throwable t) {
            // Throwables without a message are swallowed with no output at all.
            if (t.getMessage() != null)   
               System.err.println(t.getMessage());
        }
            
       System.out.println();
       System.out.println("Test SSL Encryption with no Authentication completed.");           
        
    }
    
        /**
         * Constructor of TestSSLEncrpNoAuth.
         */
    public TestSSLEncrpNoAuth() throws ClassNotFoundException {

	// The driver class must be loaded before theTests runs so DriverManager can resolve the jdbc
	// URLs used by the scenarios.
	Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
        theTests();
    }
    
    /**
     * Each scenario catches its own SQLException, so scenarios called from here run in sequence
     * regardless of earlier failures.
     */
    private void theTests()throws ClassNotFoundException {

// runs with a password, test should succeed.
    encryptionNoAuthentication();      	
     
    }


    /*
     * Get Connection Properties method
     */
    private void getConnectionProperties(){
	// Asks the driver which connection properties it supports for an SSL URL and prints only the
	// five SSL-related ones; info is passed as null, so no extra properties are supplied.
	String url  = null;
	Driver driver = null;
	Properties info = null;
	DriverPropertyInfo connectOptions[] = null;
    
    	System.out.println();
    	System.out.println( "GetConnectionProperties test");
    	System.out.println("GetConnection Test should succeed if you see the 5 SSL properties printed.");
    	try {
    	    url = "jdbc:datadirect:openedge://" + host + ":" + port
		+ ";databaseName=" + dbName + ";connectionRetryCount=0;encryptionMethod=SSL";	    
    	    // getDriver picks the registered driver that accepts this URL and throws SQLException
    	    // if none does, which the catch below reports.
    	    driver = DriverManager.getDriver(url);
	    connectOptions = driver.getPropertyInfo(url,info);
    	
    		System.out.println("Connection Properties:  total count = " + connectOptions.length);
    		// The total printed above counts every property, while only names matching one of the
    		// five SSL options, ignoring case, get past the continue and are printed.
    		for (int i = 0; i < connectOptions.length; i++) {
    			if (!(connectOptions[i].name.equalsIgnoreCase("encryptionMethod")||
    			      connectOptions[i].name.equalsIgnoreCase("validateServerCertificate")||
    			      connectOptions[i].name.equalsIgnoreCase("hostNameInCertificate")||
    			      connectOptions[i].name.equalsIgnoreCase("trustStore")||
    			      connectOptions[i].name.equalsIgnoreCase("trustStorePassword")))
    			      
    			      continue;

        		System.out.println();
        		System.out.println("  Name = " + connectOptions[i].name + "");
        		System.out.println("      Description = "
                		+ connectOptions[i].description);
        		System.out.println("      Required = " + connectOptions[i].required);
        		System.out.println("      Value = " + connectOptions[i].value);
        		System.out.println("      Choices:");
        		// choices may be null, in which case the Choices heading is printed with nothing
        		// under it.
        		if (connectOptions[i].choices != null) {
            		for (int j = 0; j < connectOptions[i].choices.length; j++) {
            			System.out.println("          " + connectOptions[i].choices[j]);
            		}
        		}
    		}
	} catch (SQLException ex) {
         System.err.println("Expected Exception in noCertificate Test  since validateServerCertificate = true: "
                + ex.getMessage());
 	}
     System.out.println( "GetConnection Test done.");
    }	 

	
 /* 
  * No Certificate
  */
   private void noCertificate(){
	 // Connects with SSL on but no trust store; a successful connection is reported as a failure
	 // of the scenario, and an SQLException is the expected outcome.
	 String url  = null;
    	 System.out.println();
    	 System.out.println( "NoCertificate test ");
    	 try {
    	     // without a truststore and with certificate validation on, this should throw an exception
 	     url = "jdbc:datadirect:openedge://" + host + ":" + port
		+ ";databaseName=" + dbName + ";connectionRetryCount=0;encryptionMethod=SSL";
             con = DriverManager.getConnection(url, schemaName, pass);
 	     System.out.println("NoCertificate Test should not succed if validataServerCertificate is not set to false.");
             con.close();
         } catch (SQLException ex) {
             System.err.println("Expected Exception in noCertificate Test  since validateServerCertificate = true: "
                + ex.getMessage());
 	}
   }

 /* 
  *  Attempt to connect to the SSL server without SSL from the client
  *  and expect an exception.
  */
   private void noSSLtoSSLServer(){
    	 // Connects without any encryptionMethod option; reaching the print after getConnection
    	 // means a plain connection was accepted, which this scenario treats as failure.
    	 System.out.println();
    	 System.out.println( "NoSSLtoSSLServer test ");
		 
    	 try {
	     String url = "jdbc:datadirect:openedge://" + host + ":" + port
		+ ";databaseName=" + dbName;    	 
            con = DriverManager.getConnection(url, schemaName, pass);
            System.out.println("  Test NoSSLtoSSLServer Test fails - no excpetion, should be.");  
            con.close();
         } catch (SQLException ex) {
             System.err.println("Expected Exception in noSSLtoSSLServer: "
                 + ex.getMessage());
 	 }
   }
	  
 /* 
  * Encrytion with No athentication
  */
    private void encryptionNoAuthentication()  {

        System.out.println();
        System.out.println( "EncryptionNoAuthentication Test ");
        try {
            // Appends options to the url field from Common.getList() rather than using the host
            // and port fields; validateServerCertificate=false lets encryption proceed without
            // checking the server certificate, so no trust store is needed.
            String Nurl = url + ";connectionRetryCount=0;encryptionMethod=SSL;validateServerCertificate=false"; 
            System.out.println("Executing connection");
            con = DriverManager.getConnection(Nurl, schemaName, pass);	   
            // A SELECT through the new connection shows the encrypted session is usable, not just
            // that the handshake finished.
            confirmation(con);
 	    System.out.println("Encryption with no Authentication  confirmation complete ");	    
            con.close();
            System.out.println("Connection closed"); 
        } catch (SQLException ex) {
            System.err.println("Unexpected EncryptionNoAuthentication Test error : " + ex.getMessage());
        }

    }

/**
  * test to ensure connected by running a SELECT
  **/
    private void confirmation(Connection con){
        // Errors are printed here rather than thrown, so callers go on to close the connection
        // after a failed query.
        System.out.println( "Confirming the connection via a select ");
        String query = "select count(*) from pub.customer";
        try {
                Statement stmt = con.createStatement();

                ResultSet rs = stmt.executeQuery(query);
                rs.next();
                // The expected count is printed next to the actual one for a person to compare;
                // nothing here fails the test automatically.
                System.out.println( "Test passes if result is 1117.  Result = " + rs.getInt(1));
                System.out.println();

          } catch (SQLException ex) {
             System.err.println("Unexpected EncryptionNoAuthentication Test error : "
                    + ex.getMessage());
         }

    }
/**
*    trustStoreNoHostNameCheck
**/
  private void trustStoreNoHostNameCheck(){
    // Supplies a trust store and its password in the URL but no hostNameInCertificate, and expects
    // both the connection and the count query to succeed.
    System.out.println();
    System.out.println("TruststoreNoHostNameCheck Test ");

        try {

        // NOTE: change these to work for you
            String url = "jdbc:datadirect:openedge://" + host + ":" + port
                + ";databaseName=" + dbName
		+ ";connectionRetryCount=0;encryptionMethod=SSL"            
                + ";trustStore=C:\\Program Files\\Java\\jre1.5.0_11\\lib\\security\\cacerts"
                + ";trustStorePassword=changeit";  
            

    	    con = DriverManager.getConnection(url, schemaName, pass);
            confirmation(con);
            con.close();
        } catch (SQLException ex) {
            System.err.println("Unexpected exception in TruststoreNoHostNameCheck Test : " + ex.getMessage());
      	 }
  }
/**
*    trustStoreHostNameCheck
**/
  private void trustStoreHostNameCheck(){
    // Same as the previous scenario plus hostNameInCertificate, which names the host expected in
    // the server certificate; this value is meant to match, so the connection should succeed.
    System.out.println();
    System.out.println("TruststoreHostNameCheck Test ");

        try {

        // NOTE: change these to work for you
	    String url = "jdbc:datadirect:openedge://" + host + ":" + port
		+ ";databaseName=" + dbName
		+ ";connectionRetryCount=0;encryptionMethod=SSL"
		+ ";trustStore=C:\\Program Files\\Java\\jre1.5.0_11\\lib\\security\\cacerts"
		+ ";trustStorePassword=changeit"
		+ ";hostNameInCertificate=Default Progress SSL Server";
        
	    con = DriverManager.getConnection(url, schemaName, pass);
        // test to ensure connected	
            confirmation(con);

            con.close();
        } catch (SQLException ex) {
            System.err.println("Unexpected exception in TruststoreHostNameCheck Test : " + ex.getMessage());
      	 }
  }
/**
 *  trustStoreBadHostNameCheck
 **/
   private void trustStoreBadHostNameCheck(){
    // Uses a hostNameInCertificate value that is expected not to match the server certificate, so
    // an SQLException is the passing outcome and a successful connect is reported as a failure.
    System.out.println();
    System.out.println("TruststoreBadHostNameCheck Test ");
        try {
        // NOTE: change these to work for you
            String url = "jdbc:datadirect:openedge://" + host + ":" + port
                + ";databaseName=" + dbName
		+ ";connectionRetryCount=0;encryptionMethod=SSL"
                + ";trustStore=C:\\Program Files\\Java\\jre1.5.0_11\\lib\\security\\cacerts"
                + ";trustStorePassword=changeit"
                + ";hostNameInCertificate=Progress";

	    con = DriverManager.getConnection(url, schemaName, pass);
            System.out.println("trustStoreBadHostNameCheck should have failed and it did not.");	   

            con.close();
        } catch (SQLException ex) {
            System.err.println("Expected exception in TruststoreBadHostNameCheck Test : " + ex.getMessage());

      	 }
    }
    /**
     *  trustStoreSystemProperties 
     **/
    private void trustStoreSystemProperties() {
        // Gives the trust store through the JVM-wide javax.net.ssl system properties instead of
        // URL options, so while they are set they apply to every SSL connection made in this JVM.
        System.out.println();
        System.out.println("TrustStoreSystemProperties Test ");

        try {
	// NOTE: change these to work for you
	    String url = "jdbc:datadirect:openedge://" + host + ":" + port
		+ ";databaseName=" + dbName
		+ ";connectionRetryCount=0;encryptionMethod=SSL"
		;

	    System.setProperty("javax.net.ssl.trustStore",
		"C:\\Program Files\\Java\\jre1.5.0_11\\lib\\security\\cacerts");
	    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

            con = DriverManager.getConnection(url, schemaName, pass);
	    confirmation(con);
            con.close();

        } catch (SQLException ex) {
            System.err.println("Unexpected exception in TruststoreSystemProperties Test : " + ex.getMessage());
       } 
       
        // Clearing runs after the catch, so the properties are removed even when getConnection
        // throws SQLException; an unchecked exception would skip this and leave them set.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  
    
   /** 
    *   initiateViaDataSource
    **/
    private void initiateViaDataSource()  {
        // Builds the connection through a DataSource object instead of DriverManager, printing the
        // SSL settings before and after they are set so the defaults can be compared with the
        // configured values.
        System.out.println();
        System.out.println("InitiateViaDataSource Test ");

//  NOTE: change options to work for you.
        
        OpenEdgeDataSource oeds =  new OpenEdgeDataSource(); 
        oeds.setServerName(host);
        oeds.setDatabaseName(dbName);
        // The port field is text, so parseInt throws NumberFormatException if it is not numeric,
        // and that exception is not caught in this method.
        oeds.setPortNumber(Integer.parseInt(port));        
    	oeds.setUser(schemaName);
        oeds.setPassword(pass);
        oeds.setDescription("DataSource Test for SSL");         
    	oeds.setDataSourceName("OpenEdgeDataSource");
        
        System.out.println( " Defaults, SS options are:");
        System.out.println("    Encryption Method = " + oeds.getEncryptionMethod());
        System.out.println("    Truststore = " + oeds.getTrustStore());
        System.out.println("    Truststore Password = " + oeds.getTrustStorePassword());
        System.out.println("    HostNameInCertificate = " + oeds.getHostNameInCertificate());
        System.out.println("    ValidiateServerCertificate = " + oeds.getValidateServerCertificate());

        // These setters mirror the URL options used in trustStoreHostNameCheck, with certificate
        // validation turned on explicitly.
        oeds.setEncryptionMethod("SSL");
        oeds.setValidateServerCertificate (true);
	oeds.setTrustStore ("C:\\Program Files\\Java\\jre1.5.0_11\\lib\\security\\cacerts");
        oeds.setTrustStorePassword ("changeit");
	oeds.setHostNameInCertificate ("Default Progress SSL Server");

        System.out.println( "");
        System.out.println("  Test with SSL: the options have been set as follows:");
        System.out.println("    Encryption Method = " + oeds.getEncryptionMethod());
        System.out.println("    Truststore = " + oeds.getTrustStore());
        System.out.println("    Truststore Password = " + oeds.getTrustStorePassword());
        System.out.println("    HostNameInCertificate = " + oeds.getHostNameInCertificate());
        System.out.println("    ValidiateServerCertificate = " + oeds.getValidateServerCertificate());
      
        try {
           // The connection uses only the properties set on the DataSource above; the URL from
           // Common.getList() is not applied, although the user and password come from that list.
           con = oeds.getConnection();
	   confirmation(con);
            con.close();

        } catch (SQLException ex) {
            System.err.println("Unexpected exception in InitiateViaDataSource SSL Test : " + ex.getMessage());
   	 }   
   } 
    
}
