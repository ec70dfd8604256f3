/*
 * Worker thread that keeps inserting generated rows into one table until a file named endflagfile
 * appears in the working directory or an error occurs. Every instance shares one static
 * Rendezvous: the constructor joins it, run meets at it, and the normal and early-exit paths leave
 * it. run reads its parameters from argList, connects with autocommit off, and builds an INSERT
 * with one placeholder per field. doInsert then loops, and on each row doSetTypes binds the
 * parameters from comma-separated type codes. A thread whose transize is above 2000000000 acts as
 * the long transaction and meets at the rendezvous only after inserting two rows, while the others
 * meet right after connecting.
 */
package jdbc.cleanshutdown;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

public class JInsert1 extends ThreadParent {

	  /**
	   * Static, so every JInsert1 thread in the JVM meets on this one object.
	   */
	  static Rendezvous syncPoint = new Rendezvous();

	  public JInsert1() {
		    // Joining happens at construction, before run starts on this thread.
		    syncPoint.join();
	  }

	  /**
	   * Picks len characters from a 62-character alphabet using a new unseeded Random, so the
	   * result does not follow the test seed; len 0 returns an empty string.
	   */
	  public String localRandomString(int len) {
		// Creates a randomly generated string that contains uppercase letters, lowercase letters and numbers.
	     String randomChars = "abcdefghijklmnopqrstuvwxyz" +
	                          "0123456789" +
	                          "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	     String returnVal = "";
	     Random randomGen = new Random();


	     for (int i = 0; i < len; i++) {
	           int stridx = randomGen.nextInt(randomChars.length());
	           returnVal = returnVal + randomChars.charAt(stridx);
	     }

	     return returnVal;
	}// end of method

	  /**
	   * Binds parameter i+1 (JDBC positions start at 1) from code i in vtypes, so the codes must
	   * be in the same order as the field list used to build the INSERT. Exact codes such as "DT"
	   * are tested before the two-letter array prefixes, so "DT" binds a Timestamp and not an
	   * array.
	   */
	  public void doSetTypes( PreparedStatement pst, Vector vtypes,RandomGenerator randGen, int recid, int len, String task)
    	throws java.sql.SQLException{
		
		for ( int i = 0; i < vtypes.size(); i++ ) {
	       	  if ( ( (String) vtypes.get(i)).equals("i")) { // integer typ
       		   		// Code "i" binds the record number, so that column gets 1, 2, 3 and so on in
       		   		// insert order.
       		   		pst.setInt(i+1,recid);
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("iv")) { // integer typ value is random
		   		pst.setInt(i+1,randGen.getInteger());
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("l")) { // long values
		   		pst.setLong(i+1,randGen.getBigint());
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("c")) { // constant char
	       			if (task.equalsIgnoreCase("insert")){  
	       				// For example, recid 7 on an insert gives "Insert Rec 7".
	       				pst.setString(i+1,"Insert Rec " + Integer.toString(recid));   	
	       			}
	       			else if (task.equalsIgnoreCase("update")){  
	       				pst.setString(i+1,"Update Rec " + Integer.toString(recid)); 
	       			}
	       			else{ // delete
	       				pst.setString(i+1,"XXXXXXXXXX " + Integer.toString(recid)); 
	       				
	       			}	      
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("cf")) { // fixed char
	       			pst.setString(i+1,randGen.getFixedString(len,false,5));      	
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("cv")) { // char varying
	       			pst.setString(i+1,randGen.getVariableString(len,false,5));    
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("d")) { // decimal
	       			pst.setBigDecimal(i+1,randGen.getBigDecimal(5));
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("B")) { // boolean
	      			pst.setBoolean(i+1,randGen.getBoolean());
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("D")) { // date
	      			pst.setDate(i+1,randGen.getDate());
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("T")) { // time
	       			pst.setTime(i+1,randGen.getTime());
	       	  }
	       	  else if ( ( (String) vtypes.get(i)).equals("DT")) { //DateTime
	       			pst.setTimestamp(i+1,randGen.getTimestamp());
	       	  }
		      else if ( ( (String) vtypes.get(i)).equals("DTTZ")) { //Date time with time zone
		       			pst.setString(i+1,randGen.getTimestampTZ());
		      }
		      else if ( ( (String) vtypes.get(i)).equals("b")) { // binary data
				    String paramBytes = "ABCDEF";
				    byte[] parambData = new byte[paramBytes.length()];
				    parambData = paramBytes.getBytes();
	       			// Binds the bytes of the constant "ABCDEF" in the platform default charset,
	       			// giving six bytes on every row.
	       			pst.setBytes(i+1,parambData);
	       	  }
		      else if ( ( (String) vtypes.get(i)).equals("bl")) { // binary large objects
					// The generator source name includes the trimmed threadID, so each thread uses
					// its own name. The declared length of 25000 is passed to setBinaryStream as
					// the stream length.
					pst.setBinaryStream(i+1, randGen.getBlob("testblob" +threadID.trim(),25000), 25000);
	       	  }
		      else if ( ( (String) vtypes.get(i)).equals("cl")) { // character large objects
					// Character large objects are also bound as a binary stream of 25000 bytes.
					pst.setBinaryStream(i+1, randGen.getClob("testclob" + threadID.trim(),25000), 25000);
	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("Ac")) {
	       		  	// The digits after the two-letter prefix give the element count; for example,
	       		  	// "Ac4" gives nelem 4.
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			String fixstr = randGen.getFixedString(len,true,0,nelem);
	       			pst.setString(i+1,fixstr);
	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("Ai")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getInteger(nelem));  
	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("Al")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getBigint(nelem));  

	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("AB")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getBoolean(nelem));  
	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("Ad")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getBigDecimal(nelem,2));  
	       	  }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getDate(nelem));
	       	    }
	       	  else if ( ((String) vtypes.get(i)).substring( 0,2 ).equals("AT")) {
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 2 ) );
	       			pst.setString(i+1,randGen.getTime(nelem));

	       	  }
	       	  else if ( ((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ")) {
	       		  	// The count starts after three letters; for example, "ADT3" gives nelem 3.
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 3 ) );
	       			pst.setString(i+1,randGen.getTimestamp(nelem));
	       	  }
	       	  else if ( ((String) vtypes.get(i)).startsWith("ADTTZ")) {
	       		  	// The count starts after five letters; for example, "ADTTZ2" gives nelem 2.
	       		  	int nelem = Integer.parseInt(((String) vtypes.get(i)).substring( 5 ) );
	       			pst.setString(i+1,randGen.getTimestampTZ(nelem));
	       	  }
	       	  else {
	       		  	// An unrecognised code is only logged, and that parameter is left unbound.
	       		  	logMessage("Not implemented type!");
	       	  }
		} // end of loop
	}
	  public void doInsert( Connection con,
		      PreparedStatement pst, boolean commitFlag, int transize, RandomGenerator randGen, int len, String typesText) {

			String subphase = "";
		   	int serrorcode = 0;
		   	boolean stopflag = false;

		   	Vector vtypes = new Vector();	  
		   	String token = "";
		   	// The first nextToken(",") call switches the delimiter to a comma for every later
		   	// call. "i,cv,D" gives i, cv and D, but spaces around commas stay in the codes and
		   	// those codes then match no type.
		   	StringTokenizer typeTokens = new StringTokenizer(typesText);

		   	// The path is relative to the working directory and is checked before every row, so
		   	// creating the file stops the thread after the row in progress.
		   	File fexist = new File("endflagfile");
	        
		   	while (typeTokens.hasMoreTokens()){
		   		token = typeTokens.nextToken(",");
				vtypes.add(token);
		  	}
	       		

		   	// recid counts up from 1 and advances only after the insert and any commit or rollback
		   	// have succeeded.
		   	int recid = 1;
		   	while (fexist.exists() == false && stopflag == false){
		   		try { // start of try block 
		   			
		   			subphase = "Set type";
		   			doSetTypes(pst,vtypes, randGen, recid, len, "insert");

		   			subphase = "insert record " + Integer.toString(recid);
		   			pst.executeUpdate();

		   			// With transize 100, the work ends at rows 100, 200 and so on. With transize 0
		   			// (the value when none is given), the modulo throws ArithmeticException, which
		   			// the generic handler catches, and the loop stops after the first row.
		   			if ( recid % transize == 0) {
		   				if ( commitFlag == true ) {
		   					subphase = "Commit the work";
		   					con.commit();
	 	 	              	logMessage("commit inserting record at: " +
	  		                      	Integer.toString(recid));
		 	            } 
		   				else {
		   					subphase = "Rollback the work";
		   					con.rollback();
		   					logMessage("rollback inserting record at: " +
		                              Integer.toString(recid));
		   				}
		            }
 		               
 		            // the long transaction lets the other clients start after its first 2 records
 		            if ( transize > 2000000000 && recid == 2 ) {
 		            	logMessage("already inserted 2 records, let other clients start transactions");
			  			syncPoint.rendezvous();
 		            }   

		          	recid++;
		        } //end of try block 
		        catch (SQLException ex) {
			        	// Any SQL error ends the loop; subphase tells the log which step failed.
			        	serrorcode = ex.getErrorCode();
			        	logMessage("SQL Exception received while " + subphase);
			        	logMessage("SQLState: " + ex.getSQLState());
			        	logMessage("Message:  " + ex.getMessage());
	            logMessage("Error Code:   " + serrorcode );
			        	stopflag = true;
		 	} catch (Exception e) {
		           	logMessage("Unexpected exception when" + subphase);
		           	// Any other exception also stops the loop, instead of retrying the same recid.
		           	stopflag = true;
		 	} // end of try block 
		                       
		    // end of doing the loop
	   } 
	}
		  
	
	@Override
	public void run() {
		// insert records until the end flag file exists, committing or rolling back every transize records
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		// properties specific to this test
		String table = null;
		String seedText = null;
		String fields = null;
		String types = null;
		// can be : "RU", "RC", "RR", or "S"
		String til = null;
		String trantype = null;
		String transizeText = null;
		// used for VARCHAR/VARGRAPHIC fields
		String lenText = null;
		RandomGenerator randGen = null;
		
		Connection con = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;
		int seed = 0;
		int transize= 0;
		boolean commitFlag = false;
		String stmtText = "";

		
		String phase = "";
		String parmTranslated = "";
		
		// grab the test parameters from the arg list
		username = (String)argList.get( "$username");
		password = (String)argList.get( "$password");
		dbname = (String)argList.get( "$dbname");
		hostname = (String)argList.get( "$host");
		service = (String)argList.get( "$service");
		driverClass = (String)argList.get( "driver");
		url = (String)argList.get( "url");
 		table = (String)argList.get( "table");
		seedText = (String)argList.get( "seed");
		lenText = (String)argList.get( "len");
		fields = (String)argList.get( "fields");
		types = (String)argList.get( "types");
		til = (String)argList.get( "TIL");
		trantype = (String)argList.get( "trantype");
		transizeText = (String)argList.get( "transize");

		try {

			// parmTranslated names the value being parsed so that the error can say which one
			// failed; for example, len "abc" logs "Unable to translate len value". Missing values
			// stay at 0.
			parmTranslated = "len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
			}

			parmTranslated = "seed";
			if (seedText != null) {
				seed = Integer.parseInt(seedText);
			}
		
			parmTranslated = "transize";
			if (transizeText != null) {
				transize = Integer.parseInt(transizeText);
			}
		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");

			logMessage("Unable to translate " + parmTranslated + " value");
			// Calls leave on the shared syncPoint before returning early, matching the join made
			// in the constructor.
			syncPoint.leave();
			return;

		}
		
		// Matching ignores case. Any value other than commit or rollback falls back to commit, and
		// rollback mode discards every batch of transize rows.
		if ( trantype.equalsIgnoreCase("commit")){
			commitFlag = true;
		}
		else if (trantype.equalsIgnoreCase("rollback")){
			commitFlag = false;
		}
		else{
			logMessage("No tran type specified, assume commit");
			commitFlag = true;			
		}

		// if no transaction isolation level specified... use read uncommitted
		if (til == null) {
			// Turning null into "" lets the chain below reach the empty-string branch, which keeps
			// the default READ_UNCOMMITTED.
			til = "";
		}
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} 
		else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} 
		else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} 
		else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} 
		else if (til.equals("")) { 
			System.out.println( "Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage( "Transaction isolation level not specified - using READ UNCOMMITTED");
		}else { // not null but does not match either: RR, S, RC or RU
			System.out.println( "Thread " + threadID + 
									"Invalid transaction isolation level " +
									"specified: " +
									til);
			logMessage( "Invalid transaction isolation level specified: " + til);
			// An unknown level such as "XX" ends the thread here, before it connects.
			syncPoint.leave();
			return;
		}
		
		// Check to be sure the mandatory items are set.
		if ( ( ! username.equals("") ) &&
			 ( ! dbname.equals("") ) &&
			 ( ! hostname.equals("") ) &&
			 ( ! service.equals("") ) &&
			 ( driverClass != null ) &&
			 ( url != null ) &&
			 ( table != null ) ) {
			// If length not defined, assume default
			if (len == 0) {
				// A len of 0, whether missing or given as 0, is replaced by 20.
				logMessage("String length not specified - assuming default bytes " +
						defaultLen);
				len = defaultLen;

			}
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage( "Primary table: " + table);
			logMessage( "table: " + table);
			logMessage("fields: " + fields);
			logMessage("field types: " + types);
			logMessage("seed: " + Integer.toString(seed));
			logMessage("String length: " + len);
			logMessage("Commit: " + commitFlag);
			
			
			try {
				// Load the JDBC driver
				Class.forName( driverClass);
				// connect to the database
				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);

				logMessage("IS CONNECTED");
				
				// The isolation level is set and autocommit turned off before any insert, so only
				// the commit and rollback calls in doInsert end transactions.
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(false);
				
				// Report the transaction isolation level we're using for this transaction.
				int currentTIL = con.getTransactionIsolation();
				// Logs the level read back from the connection rather than the requested one; the
				// default branch covers any value outside the four listed.
				switch (currentTIL) {
				  default:
					logMessage("Transaction isolation set to nothing");
					break;
				  case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				  case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
					break;
				  case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					break;
				  case Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					break;
				}
			    
			    // Threads that are not the long transaction wait here after connecting, so they
			    // start inserting only after the long transaction has its first two rows in place.
			    if (transize <=  2000000000) {
				logMessage("Connected, but wait here for the long transaction starts first");
			        	syncPoint.rendezvous();
			    }
			    	
		        
	 
			    logMessage("Proceeds to do the insert");
				
				// instantiate the object to generate random numbers
				randGen = new RandomGenerator(seed);
				 
				// set up the insert statement
				// should look something like this: 
				// "insert into " + tblname + " (f1,f2,f3) values ( ?, ?, ?) ";
				StringTokenizer fieldTokens = new StringTokenizer(fields);

				// Appends one placeholder per comma-separated field. "f1,f2,f3" gives "insert into
				// T (f1,f2,f3) values (?,?,?)", so the number of type codes must match the number
				// of fields.
				int fcount = 0;
				stmtText = "insert into " + table + " (" + fields + ") values (";
				
				while (fieldTokens.hasMoreTokens()){
					fcount++;
			   		fieldTokens.nextToken(",");
					if (fcount==1){
						stmtText += "?";
					}
					else {
						stmtText += ",?";
					}
				}
				
				stmtText += ")";
			   	logMessage(stmtText);
			   	
				// prepare the insert statement
				phase = "creating prepare statement";
				pst = con.prepareStatement(stmtText);				
				
				// Returns only when the end flag file appears or the loop stops on an exception.
				doInsert( con, pst, commitFlag, transize, randGen, len, types);
			} catch ( SQLException ex ) {
				System.out.println( "Thread " + threadID +
						" failed while " + phase +
							" - message: " + ex.getMessage());
				logMessage( "SQL Exception received while " + phase );
				logMessage( "SQLState: " + ex.getSQLState() );
				logMessage( "Message:  " + ex.getMessage() );
				logMessage( "Error Code:   " + ex.getErrorCode() );
			} catch ( ClassNotFoundException fex ) {
				System.out.println( "Unable to instantiate JDBC driver");
				logMessage( "Unable to instantiate JDBC driver");
			}  catch ( Exception e ) {
				System.out.println( "Unexpected exception received" );
				logMessage( "Unexpected exception received" );
				e.printStackTrace();
			}	
			
			// The statement is closed before the connection, each only if it was created; phase
			// names the step for any error message.
			try {
			    // Close the statement
				phase = "Close the statement";
				if (pst != null) {
					pst.close();
				}
				// close connection
				phase = "Close the connection";
				if (con != null) {
					con.close();
				}
				
			} catch ( SQLException ex ) {
				System.out.println( "Thread " + threadID +
						" failed while " + phase +
							" - message: " + ex.getMessage());
				logMessage( "SQL Exception received while " + phase );
				logMessage( "SQLState: " + ex.getSQLState() );
				logMessage( "Message:  " + ex.getMessage() );
				logMessage( "Error Code:   " + ex.getErrorCode() );
			} catch ( Exception e ) {
				System.out.println( "Unexpected exception received" );
				logMessage( "Unexpected exception received" );
				e.printStackTrace();
			}
			
	        	logMessage( "disconnect");	
				// Leaves the rendezvous only after cleanup has finished.
				syncPoint.leave();
		}
		else {
			// The message names each mandatory setting that is empty or missing; password is not
			// among them.
			String errorString = "sqlencryptverify1 - missing parameters:";
			if (username.equals("")) errorString += " username";
			if (dbname.equals("")) errorString += " dbname";
			if (hostname.equals("") ) errorString += " hostname";
			if (service.equals("") ) errorString += " service";
 			if (table == null ) errorString += " table";
			if (driverClass == null) errorString += " driver";
			if (url == null) errorString += " url";

			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
		}
	}

}
