/*
 * Runs one worker thread of a concurrent table workload: depending on the task argument it inserts
 * rows with ids begin..end, updates one column of those rows, or deletes them. The threads are
 * ordered through two static Rendezvous objects. The insert thread joins both, and meets update
 * threads at syncPoint1 after a fifth of its range and delete threads at syncPoint2 after two
 * fifths. Update and delete threads wait at their point before starting. The first delete thread
 * to reach row begin+100 writes a file named flagfile, once per JVM, guarded by a shared static
 * flag. Each return path after the join leaves the same sync points its task joined.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class OnlineIdxCase4 extends ThreadParent
{
    // synchronizing constant
    static Rendezvous syncPoint1 = new Rendezvous();
    /**
     * Static, so every instance in the JVM shares both points: syncPoint1 pairs the insert thread
     * with update threads, syncPoint2 pairs it with delete threads.
     */
    static Rendezvous syncPoint2 = new Rendezvous();

    /**
     * Set by the first delete thread that reaches row begin+100, so flagfile is written only once;
     * it is read and written only inside a block synchronized on idxactivateSync.
     */
    static boolean idxactivateflag = false;
    /**
     * Static lock object for idxactivateflag, so one lock serves all instances.
     */
    static Integer idxactivateSync = new Integer(0);

    /**
     * Per-instance generator, so threads do not share a Random when building strings.
     */
    private Random randomGen = new Random();

    /**
     * Prints every row of rs with values separated by spaces, one row per line, then closes it; an
     * empty result prints a message instead. The first next() both tests for emptiness and
     * positions on row one, which is why the loop is do-while. SQL errors are logged rather than
     * rethrown.
     */
    private synchronized void printResult(ResultSet rs) throws Exception
    {
    	try
        {
	    if (!rs.next() )
	    {
		System.out.println("The resultSet is empty");
	    } // endif
	    else
	    {
	      ResultSetMetaData rsmd = rs.getMetaData();
	      int columnTotal = rsmd.getColumnCount();
              do
	      {
              for (int i = 1; i <= columnTotal; i++)
                  {
                      System.out.print(rs.getString(i) + " ");
                  }// endfor
                  System.out.println();
              } while ( rs.next() );
	    } // endif
	    rs.close();
        }// endtry
        catch(SQLException ex) 
	{
            logMessage("SQLState: " + ex.getSQLState() );
    	    logMessage("Message:  " + ex.getMessage() );
    	    logMessage("Error Code:   " + ex.getErrorCode() );
	}// endcatch
	catch( Exception e )
	{
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        } // endcatch
    } // end of printResult

    /**
     * Builds a string of len characters, each picked uniformly from the 62 letters and digits; a
     * len of 0 or less yields an empty string.
     */
    private String makeRandomString(int len) 
    {
    	String randomChars =
        	"abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    	String returnVal = "";
    
    	for (int i = 0; i < len; ++i) 
    	{
      		int stridx = randomGen.nextInt ( randomChars.length() );
      		returnVal = returnVal + randomChars.charAt( stridx );
    	}

    	return returnVal;
  
    } // end of makeRandomString

    /**
     * Creates or truncates flagfile in the working directory and writes a single line to it; a
     * failure to open the file ends the whole JVM with status 1.
     */
    private synchronized void createflagfile(
	FileOutputStream f, PrintWriter fHandle)
    {
        try
	{
	    f = new FileOutputStream("flagfile");
	    fHandle = new PrintWriter(f);
	}
	catch (FileNotFoundException fi)
	{
	    System.err.println("Unexpected out file create error: "+
		fi.getMessage());
	    System.exit(1);
	} catch (java.io.IOException e)
	  {
		  System.err.println("Unexpected I/O exception: "+
		  	e.getMessage());
		System.exit(1);
	  }
	// Reached only when the stream opened, because both catch branches exit the JVM.
	fHandle.println("All finish");
	fHandle.flush();
	fHandle.close();
    } // end of createflagfile

    @Override
    public void run()
    {
	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;
	String driverClass = null;
	String url = null;

	String til = null;
	String task = "";
	String table = "";
	String col = "";
	String coltype = "";
	String lenText = null;
	String beginText = null;
	String endText = null;

	Connection con = null;

        ResultSet rs = null;

	PreparedStatement pst = null;

        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

	int i;
	String insertText = "";
	String updateText = "";
	String deleteText = "";
	String phase = "";
	String parmTranslated = "";

	PrintWriter fHandle = null;
	FileOutputStream f = null;
	File myFile = new File("flagfile");

	// Zero means not supplied: len 0 later becomes defaultLen, and a begin or end of 0 fails the
	// required-parameter check, so 0 cannot be used as a range bound.
	int len = 0;
        int defaultLen = 20;
        int begin = 0;
        int end = 0;

	// Get properties
	username = (String) argList.get("$username");
	password = (String) argList.get("$password");
	dbname = (String) argList.get("$dbname");
	hostname = (String) argList.get("$host");
	service = (String) argList.get("$service");
	driverClass = (String) argList.get("driver");
	url = (String) argList.get("url");

	// task is dereferenced below without a null check, so it must be supplied. A missing or empty
	// TIL falls back to READ UNCOMMITTED.
	til = (String) argList.get("TIL");
	task = (String) argList.get("task");
	table = (String) argList.get("table");
	col = (String) argList.get("col");
	coltype = (String) argList.get("coltype");
	lenText = (String) argList.get("len");

	beginText = (String) argList.get("begin");
	endText = (String) argList.get("end");

	// Rendezvous point until all threads reach here
	if (task.equalsIgnoreCase("insert"))
	{
	     // Insert joins both points because it meets update threads at one and delete threads at
	     // the other; any task other than insert or update is handled as delete.
	     logMessage("join syncPoint1");
	     syncPoint1.join();
	     logMessage("join syncPoint2");
	     syncPoint2.join();
	}
	else if (task.equalsIgnoreCase("update"))
	{
	     logMessage("join syncPoint1");
	     syncPoint1.join();
	}
	else
	{
	     logMessage("join syncPoint2");
	     syncPoint2.join();
	}

        // Parse some of the parameters
        try
        {
	    // parmTranslated records which value is being parsed so the catch can name it; for example
	    // begin="1x" logs "Unable to translate begin value".
	    parmTranslated = "len";
	    if (lenText != null)
		len = Integer.parseInt(lenText);
	    parmTranslated = "begin";
	    if (beginText != null) begin = Integer.parseInt(beginText);
	    parmTranslated = "end";
	    if (endText != null) end = Integer.parseInt(endText);
        } // endtry
        catch (NumberFormatException e)
        {
            System.out.println("Thread "+threadID+
                " unable to translate "+parmTranslated+" value");
            logMessage("Unable to translate "+parmTranslated+" value");
	    // Mirrors the join choice above, so each sync point is left by exactly the task types that
	    // joined it.
	    if (task.equalsIgnoreCase("insert"))
	    {
	    	syncPoint1.leave();
	    	syncPoint2.leave();
	    }
	    else if (task.equalsIgnoreCase("update"))
	    {
	    	syncPoint1.leave();
	    }
	    else
	    {
	    	syncPoint2.leave();
	    }
	    return;
        } // endcatch

	// Check the command line parms for the transaction isolation level
	if (til == null)
	    til = "";
	// Maps RU, RC, RR and S, ignoring case, to the JDBC levels; an empty value falls through to
	// the default message, and any other value aborts the thread.
	if (til.equalsIgnoreCase("RU"))
	    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	else if (til.equalsIgnoreCase("RC"))
	    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	else if (til.equalsIgnoreCase("RR"))
	    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	else if (til.equalsIgnoreCase("S"))
	    isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	else if (!til.equals(""))
	{
	    System.out.println(
                "Thread "+threadID+"Invalid transaction isolation level "+
                "specified: "+til);
            logMessage(
                "Invalid transaction isolation level "+
                "specified: "+til);
	    if (task.equalsIgnoreCase("insert"))
	    {
	    	syncPoint1.leave();
	    	syncPoint2.leave();
	    }
	    else if (task.equalsIgnoreCase("update"))
	    {
	    	syncPoint1.leave();
	    }
	    else
	    {
	    	syncPoint2.leave();
	    }
	    return;
	}
	else
	{
	    System.out.println(
		"Transaction isolation level not specified - "+
		"using READ UNCOMMITTED");
	    logMessage(
		"Transaction isolation level not specified - "+
		"using READ UNCOMMITTED");
	}

        // Make sure all required parameters were found
	if ( ((username != null) && (!username.equals("")) &&
                 (dbname != null) && (!dbname.equals("")) &&
                 (hostname != null) && (!hostname.equals("")) &&
                 (service != null) && (!service.equals("")) &&
		 (table != null) && (!table.equals("")) &&
		 (!task.equals("")) &&
		 (begin != 0) &&
		 (end != 0) &&
	       (driverClass != null) &&
		 (url != null) )
	   )
	{
	    // len only sizes the random strings; the update task uses it only for character columns.
	    if (len == 0)
	    {
		logMessage("String length not specified - assuming 20 bytes");
		len = defaultLen;
	    } // endif

	    	// Print out parameters
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
	    logMessage("task: " + task);
	    logMessage("table: " + table);
	    logMessage("col: " + col);
	    logMessage("coltype: " + coltype);

	    try
	    {
		// Gives the other threads time to join their sync points before this one connects and
		// starts working.
		logMessage("Sleep 60 seconds to make sure all threads are joined");
		Thread.sleep(60000, 0);

	    } // end try sleep
	    catch (InterruptedException x)
	    {
		logMessage(" Error: interrupted while sleeping");

	    }	// end catch

		try 
		{
		Class.forName (driverClass);
		phase = "creating connection";
		con = DriverManager.getConnection (url, username, password);

		logMessage("Got connection");

		// Set the transaction isolation level
		con.setTransactionIsolation(isolationLevel);

		// Turn on auto commit
		con.setAutoCommit(true);

		// Make sure the transaction isolation level was set correctly
		int currentTIL;
		// Logs the level the connection reports back, which is the level the run actually works
		// under.
		currentTIL = con.getTransactionIsolation();
		
		switch (currentTIL)
		{
		    case Connection.TRANSACTION_READ_UNCOMMITTED:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_READ_UNCOMMITTED");
			break;
		    case Connection.TRANSACTION_READ_COMMITTED:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_READ_COMMITTED");
			break;
		    case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_REPEATABLE_READ");
			break;
		    case Connection.TRANSACTION_SERIALIZABLE:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_SERIALIZABLE");
			break;
		    default:
			logMessage("Transaction isolation set to nothing");
			break;
		} // endswitch

		// Eight columns but seven parameters: the database fills the fifth column with
		// SYSTIMESTAMP() at insert time. table and col are concatenated straight into the SQL
		// text.
		insertText =
		    "insert into "+table+" values(?,?,?,?,SYSTIMESTAMP(),?,?,?)";

		// Update and delete both address a row by its idrec value, which the insert thread sets to
		// i.
		updateText = "update "+table+" set "+col+" = ? where idrec = ?";

		deleteText = "delete from "+table+" where idrec = ?";

		if (task.equalsIgnoreCase("insert"))
		{
			// Insert this many records before rendezvous
                	i = 0;
                	// Example: begin=1, end=1000 gives stop1 = 1000/5 = 200 and stop2 = 400, so
                	// the insert thread meets update threads at i=201 and delete threads at i=401.
                	// A range of fewer than five rows gives 0 for both, so both meetings happen at
                	// i=begin, before any insert.
                	int stop1 = ((end - begin + 1) / 5);
			logMessage("Insert rendezvous at " + Integer.toString(stop1));

                	int stop2 = stop1 * 2;
			logMessage("Insert rendezvous at " + Integer.toString(stop2));
			// The fourth column gets this 12.56 value plus i; the constant is built from a double
			// literal.
			BigDecimal n = new BigDecimal (12.56);

			phase = "creating insert statement";
		    	pst = con.prepareStatement(insertText);

		    	for(i=begin ; i<=end; i++)
			{

				// Tested before the insert of row i, so at the meeting point exactly stop1 rows
				// (ids begin to begin+stop1-1) have been attempted.
				if (i == (stop1 + begin) )
				{
					logMessage("Insert " + Integer.toString(i) + 
						" records");
					syncPoint1.rendezvous();
				}

				if (i == (stop2 + begin) )
				{
					logMessage("Insert " + Integer.toString(i) + 
						" records");
					syncPoint2.rendezvous();
				}

                	try
                	{
				Integer iobject = new Integer(i);

                		// Parameters 5 to 7 land in columns 6 to 8 because column 5 is
                		// SYSTIMESTAMP(): column 6 gets true, column 7 i as a double, column 8 a
                		// second random string.
                		pst.setInt(1, i);
                		pst.setInt(2, i);
				pst.setString(3, makeRandomString(len));
				pst.setBigDecimal(4, n.add(new BigDecimal (Integer.toString(i)) ));
				pst.setBoolean(5, true);
				pst.setDouble(6, iobject.doubleValue() );
				pst.setString(7, makeRandomString(len) );

                		pst.executeUpdate();
                	} // endtry
                	catch(SQLException ex)
                	{
			    logMessage("Got error: "+ex.getErrorCode() + 
				" at i = " + Integer.toString(i));

			    // An error with code -210015 is only logged and the loop moves on to the next i.
			    // Any other SQL error or unexpected exception ends the loop, and the statement and
			    // connection are still closed afterwards.
			    if (ex.getErrorCode() != -210015 )
			    {
                        	System.out.println("Thread "+threadID+
                            	" failed while "+phase+" - message: "+
                            	ex.getMessage());
                        	logMessage("SQL Exception received while "+phase);
                        	logMessage("SQLState: " + ex.getSQLState() );
                        	logMessage("Message:  " + ex.getMessage() );
                        	logMessage("Error Code:   " + ex.getErrorCode() );
				break;
			    } // endif
                	} // endcatch
                	catch( Exception e )
                	{
                    		System.out.println("Unexpected exception received");
                    		logMessage("Unexpected exception received");
                    		e.printStackTrace();
				break;
                	} // endcatch
		    } // endfor - insert records
		} // endif - task is insert
		else if (task.equalsIgnoreCase("update"))
		{
			// wait here until insert some records
			logMessage("Wait here until insert some records");
			// Waits at syncPoint1 so updates begin only once the insert thread has reached its
			// first meeting point.
			syncPoint1.rendezvous();

			logMessage("Start update");
                	i = 0;

			phase = "creating update statement";
		    	pst = con.prepareStatement(updateText);

		    	for(i=begin ; i<=end; i++)
			{
                	try
                	{
				// The coltype match ignores case: integer columns get i+1000000, so row 5 becomes
				// 1000005, and character columns get a fresh random string of len characters.
				if (coltype.equalsIgnoreCase("integer") )
				{
					pst.setInt(1, i+1000000);
				} // endif
				else if (coltype.equalsIgnoreCase("character") )
				{
					pst.setString(1, makeRandomString(len));
				} // endif

                		pst.setInt(2, i);

                		pst.executeUpdate();
                	} // endtry
                	catch(SQLException ex)
                	{
			    logMessage("Got error: "+ex.getErrorCode() +
				" at i = " + Integer.toString(i));

			    // Same rule as the insert loop: code -210015 continues with the next row, while
			    // anything else stops the update loop.
			    if (ex.getErrorCode() != -210015 )
			    {
                        	System.out.println("Thread "+threadID+
                            	" failed while "+phase+" - message: "+
                            	ex.getMessage());
                        	logMessage("SQL Exception received while "+phase);
                        	logMessage("SQLState: " + ex.getSQLState() );
                        	logMessage("Message:  " + ex.getMessage() );
                        	logMessage("Error Code:   " + ex.getErrorCode() );
				break;
			    } // endif
                	} // endcatch
                	catch( Exception e )
                	{
                    		System.out.println("Unexpected exception received");
                    		logMessage("Unexpected exception received");
                    		e.printStackTrace();
				break;
                	} // endcatch
		    } // endfor - update records
		} // endif - task is update
		else
		{
			// wait here until insert some records
			logMessage("Wait here until insert some records");
			// Waits at syncPoint2 so deletes start only once the insert thread has reached its
			// second meeting point.
			syncPoint2.rendezvous();

			logMessage("Start delete");
                	i = 0;

			phase = "creating delete statement";
		    	pst = con.prepareStatement(deleteText);

		    	for(i=begin ; i<=end; i++)
			{

				// Only id begin+100 triggers the check; for example begin=1 fires at i=101. A
				// range shorter than 101 rows, or a loop that breaks earlier, never writes the
				// flag file.
				if ( i == begin+100)
				{
				    // The test-and-set happens inside the lock, so only the first delete thread
				    // across all instances writes flagfile, even when several reach this row
				    // together.
				    synchronized(idxactivateSync)
				    {
					logMessage("enters synchronized");
					if (idxactivateflag == false)
					{
					    idxactivateflag = true;
					    createflagfile(f, fHandle);
					    logMessage("flag to run online idx activate");
					} // endif
					logMessage("leave synchronized");
				    } // end synchronized
				} // endif

                	try
                	{

                		pst.setInt(1, i );
                		pst.executeUpdate();
                	} // endtry
                	catch(SQLException ex)
                	{
			    logMessage("Got error: "+ex.getErrorCode() +
				" at i = " + Integer.toString(i));

			    // Same rule as the other loops: code -210015 continues with the next id, while
			    // anything else stops the delete loop.
			    if (ex.getErrorCode() != -210015 )
			    {
                        	System.out.println("Thread "+threadID+
                            	" failed while "+phase+" - message: "+
                            	ex.getMessage());
                        	logMessage("SQL Exception received while "+phase);
                        	logMessage("SQLState: " + ex.getSQLState() );
                        	logMessage("Message:  " + ex.getMessage() );
                        	logMessage("Error Code:   " + ex.getErrorCode() );
				break;
			    } // endif
                	} // endcatch
                	catch( Exception e )
                	{
                    		System.out.println("Unexpected exception received");
                    		logMessage("Unexpected exception received");
                    		e.printStackTrace();
				break;
                	} // endcatch
		    } // endfor - delete records
		} // endif - task is delete

	    } // endtry
	    catch(SQLException ex) 
	    {
		// Errors thrown outside the per-row try blocks, such as while connecting or preparing a
		// statement, land here; phase names the step that was running.
		System.out.println( "Thread "+threadID+" failed while "+phase+
		    " - message: " + ex.getMessage() );
		logMessage("SQL Exception received while "+phase);
	       	logMessage("SQLState: " + ex.getSQLState() );
	       	logMessage("Message:  " + ex.getMessage() );
	       	logMessage("Error Code:   " + ex.getErrorCode() );
	    } // endcatch
	    catch (ClassNotFoundException fex)
	    {
		System.out.println("Unable to instantiate JDBC driver");
		logMessage("Unable to instantiate JDBC driver");
	    } // end catch
	    catch( Exception e )
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            } // endcatch
	
	    // Runs whatever happened above. If setup failed before pst or con was assigned, the
	    // resulting exception is caught by the generic handler below.
	    try
	    {
		phase = "Close the prepare statement";
		pst.close();

		phase = "Close the connection";
		con.close();
	    } // endtry
	    catch (SQLException ex)
	    {
		System.out.println( "Thread "+threadID+" failed while "+phase+
		    " - message: " + ex.getMessage() );
		logMessage("SQL Exception received while "+phase);
	       	logMessage("SQLState: " + ex.getSQLState() );
	       	logMessage("Message:  " + ex.getMessage() );
	       	logMessage("Error Code:   " + ex.getErrorCode() );
	    } // endcatch
	    catch( Exception e )
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            } // endcatch

	    
	    // The sync points are left only after cleanup, so this thread counts as present until its
	    // work and the close are done.
	    if (task.equalsIgnoreCase("insert"))
	    {
	    	syncPoint1.leave();
	    	syncPoint2.leave();
	    }
	    else if (task.equalsIgnoreCase("update"))
	    {
	    	syncPoint1.leave();
	    }
	    else
	    {
	    	syncPoint2.leave();
	    }

	} // endif  - all parameters are there
	else
	{
	    // username and the other $-arguments are reported here when absent or empty.
	    String errorString = "OnlineIdxCase4 - missing parameters:";
	    if (username == null || username.equals(""))
		errorString = errorString + " username";
	    if (dbname == null || dbname.equals(""))
		errorString = errorString + " dbname";
	    if (hostname == null || hostname.equals(""))
		errorString = errorString + " hostname";
	    if (service == null || service.equals(""))
		errorString = errorString + " service";
	    if (task.equals(""))
		errorString = errorString + " task";
	    if (table == null || table.equals(""))
		errorString = errorString + " table";
	    if (driverClass == null)
		errorString = errorString + " driver";
	    if (url == null)
		errorString = errorString + " url";
	    if (begin == 0)
		errorString = errorString + " begin";
	    if (end == 0)
		errorString = errorString + " end";

	    System.out.println(errorString);
	    logMessage(errorString);

	    // leave the sync points so the other threads do not wait for this one
	    if (task.equalsIgnoreCase("insert"))
	    {
	    	syncPoint1.leave();
	    	syncPoint2.leave();
	    }
	    else if (task.equalsIgnoreCase("update"))
	    {
	    	syncPoint1.leave();
	    }
	    else
	    {
	    	syncPoint2.leave();
	    }
	} // else
    } // end of run()

} // end of class
