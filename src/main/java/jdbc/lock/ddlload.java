/*
 * Reads a text file of SQL statements, joins multi-line statements into single strings, and then
 * applies them through one JDBC connection. main turns the command line into parameters and calls
 * execute. execute first parses the whole file into a Vector, dropping comment lines and any
 * statement whose first word is SELECT or COMMIT, and only then connects. The statements run one
 * at a time, in fixed-size batches, or as one batch. After each unit of work it can wait for a
 * sentinel file to appear, then commits or rolls back according to FINALANSWER unless auto-commit
 * is on. System properties choose the driver, URL, sentinel, final answer, auto-commit, an extra
 * URL option and a start delay, and each kind of failure exits with its own status code.
 */
package jdbc.lock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ddlload
    {

    /**
     * Prints the command-line help; main calls it and then exits with status 6 whenever the
     * arguments cannot be used.
     */
    public static void printUsage()
	{
	System.out.println();
	System.out.println("Usage: [properties] java jdbc.lock.ddlload [-options]\n");
	System.out.println("where options include:");
	System.out.println(" -user <user>       Optional argument.  Default is current user.\n");
	System.out.println(" -password <passwd> Optional argument.  User password.\n");
	System.out.println(" -db <database>     Mandatory argument.  -db option need not preceed");
	System.out.println("                    the database specification.\n");
	System.out.println(" -S <service|port>  Mandatory argument.  Service name or port number");
	System.out.println("                    may be specified as an argument to the -S option.\n");
	System.out.println(" -H <host>          Optional argument.  Default is localhost.\n");
	System.out.println(" -infile <infile>   Mandatory argument.  Name of the input file");
	System.out.println("                    containing the DDL commands to be processed.\n");
	System.out.println(" -batch <n>         Optional argument.  Number of statements executed");
	System.out.println("                    in a batch.\n");
	System.out.println(" -nobatch           Optional argument.  Specifies that each statement");
	System.out.println("                    be executed individually, rather than in batch.\n");
	System.out.println(" -allbatch          Optional argument.  Specifies that all");
	System.out.println("                    statements be executed in a single batch.\n");
	System.out.println(" -debug             Optional argument.  Displays debugging information.\n");
	System.out.println(" -ignore            Optional argument.  Ignores any SQLExceptions and continues.\n");
	System.out.println("In addition to these arguments, the following properties");
	System.out.println("(specified with -D) are recognized:");
	System.out.println();
	System.out.println(" DRIVER             JDBC driver class name");
	System.out.println("                    Defaults to 'com.ddtek.jdbc.openedge.OpenEdgeDriver'\n");
	System.out.println(" SENTINEL           Sentinel file to look for before commit/rollback\n");
	System.out.println(" FINALANSWER        Either 'commit' or 'rollback'\n");
	System.out.println(" AUTOCOMMIT         Either 'true' or 'false'");
	System.out.println(" CRASHVAL           Crash parameter (i.e. 200)");
	System.out.println(" SLEEP              Sleep before run statements");
	System.out.println("                    Defaults to 'true'\n");
	}

    /**
     * batchCount selects the execution mode: -1 runs each statement with executeUpdate, 0 sends
     * every statement in one batch, and a positive n sends groups of n. ignoreFlag keeps going
     * after an SQLException instead of exiting with status 1.
     */
    public void execute(String username,
			String password,
			String dbname,
			String host,
			String service,
			String inputFile,
			int batchCount,
			boolean debugFlag,
			boolean ignoreFlag)
	{
	String driver = System.getProperty("DRIVER", "com.ddtek.jdbc.openedge.OpenEdgeDriver");
	String URL = null;
	Connection con = null;
	Statement stmt = null;

	StringTokenizer tokens=null;
	String ddlKeyword1 = "";
	String ddlKeyword2 = "";
	String tempQuery = "";
	// An empty string for SENTINEL, CRASHVAL or SLEEP means that feature is off, and the later
	// checks compare against "" to decide this.
	String sentinelFileName = System.getProperty("SENTINEL", "");
	String finalAnswer = System.getProperty("FINALANSWER", "commit");
	String autoCommit = System.getProperty("AUTOCOMMIT", "true");
	String crashNumber = System.getProperty("CRASHVAL", "");
	String sleepNumber = System.getProperty("SLEEP", "");

	File sentinelFileHandle = null;

	boolean inStoredProcedure = false;
	boolean procTerminatorFound = false;

	Vector queryVector = new Vector();
	Enumeration queryEnum;
	String currentQuery;

	int addCount = 0;
	int sleepVal = 0;

/*
* File handle for the optional sentinel file (none if sentinelFileName is blank)
*/
	if (!sentinelFileName.equals("")) sentinelFileHandle = new File(sentinelFileName);

	try
	    {
	    // The parsed number is discarded, so this only tests whether service is numeric. "-S 5000"
	    // gives host:5000, while "-S mysvc" falls to the catch and gives host:-1 with
	    // serviceName=mysvc. A URL system property replaces either form.
	    Integer.parseInt(service);
	    URL = System.getProperty("URL", "jdbc:datadirect:openedge://" + host + ":" + service + ";databaseName=" + dbname);
	    }
	catch (NumberFormatException nfe)
	    {
	    URL = System.getProperty("URL", "jdbc:datadirect:openedge://" + host + ":-1;databaseName=" + dbname + ";serviceName=" + service);
	    }

	// CRASHVAL is appended as a ";W=" option to whichever URL was chosen, including one taken from
	// the URL property.
	if (!crashNumber.equals("")) URL = URL + ";W=" + crashNumber;
	// The message prints before parsing, so it also appears for a non-numeric SLEEP, which then
	// becomes 0 and causes no delay.
	if (!sleepNumber.equals(""))
	    {
	    try
		{
		System.out.println("Sleeping for " + sleepNumber + " msec before starting DDL operations");
		sleepVal = Integer.parseInt(sleepNumber); }
	    catch (NumberFormatException nfe) { sleepVal = 0;};
	    }

	if (debugFlag)
	    {
	    System.out.println("Username:    " + username);
	    System.out.println("Password:    " + "********");
	    System.out.println("DB name:     " + dbname);
	    System.out.println("Host:        " + host);
	    System.out.println("Service:     " + service);
	    System.out.println("Input:       " + inputFile);
	    System.out.println("Batch size:  " + batchCount);
	    System.out.println("URL:         " + URL);
	    System.out.println("SENTINEL:    " + sentinelFileName);
	    System.out.println("FINALANSWER: " + finalAnswer);
	    System.out.println("CRASHVAL:    " + crashNumber + "\n");
	    }

/*
* Open the inputFile and parse the commands
*/
	try
	    {
/*
* Declare a bufferedreader for the file
*/
	    BufferedReader inReader = new BufferedReader( new FileReader(inputFile));
	    // Holds the statement being built across lines. Empty means the next kept line starts a
	    // new statement.
	    String queryString = "";
	    String currentString;
/*
* While there are lines in the file, read the next line, setting 'currentString' 
*/
	    while ((currentString = inReader.readLine()) != null)
		{
/*
* If currentString is not blank, proceed
*/
		if (currentString.length() > 0)
		    {
/*
* If first character of current string is a tab, treat it as a space
*/
		    byte[] tb = currentString.getBytes();
		    // Only the first character of the line is examined. A leading tab is turned into a
		    // space in tb so the printable-character test below accepts the line. The stored text
		    // loses the tab later through trim().
		    if (tb[0] == (byte) '\t')
			{
			currentString.replace('\t',' ');
			tb[0] = (byte) ' ';
			}
/*
* If current string starts with a printable character, not # or @, proceed
*/
		    if ((tb[0] >= (byte) ' ') &&
			(tb[0] != (byte) '#') &&
			(tb[0] != (byte) '@'))
			{
			// The first two words are taken only from a statement's first line. For example,
			// "CREATE PROCEDURE p1" or "create trigger t1" sets inStoredProcedure, and this mode
			// stays in force until the statement ends.
			if (queryString.equals(""))
			    {
			    tokens = new StringTokenizer(currentString);
			    if (tokens.hasMoreElements()) 
				ddlKeyword1 = tokens.nextToken(); 
			    else ddlKeyword1 = "";
			    if (tokens.hasMoreElements()) 
				ddlKeyword2 = tokens.nextToken(); 
			    else ddlKeyword2 = "";
			    inStoredProcedure = (ddlKeyword1.equalsIgnoreCase("create")) &&
				((ddlKeyword2.equalsIgnoreCase("trigger")) ||
				 (ddlKeyword2.equalsIgnoreCase("procedure")));
			    }
/*
* If inStoredProcedure, lines are joined with a newline.
* Otherwise, lines are joined with a space
*/
			if (queryString.length() > 0)
			    {
			    // Procedure and trigger bodies keep their line structure with newline joins, while
			    // ordinary statements become one space-separated line.
			    if (inStoredProcedure) 
				queryString = queryString + "\n" + currentString.trim();
			    else queryString = queryString + " " + currentString.trim();
			    }
			else
			    {
			    // In procedure mode even the first line is prefixed with "\n", so the stored
			    // procedure text begins with a newline.
			    if (inStoredProcedure) 
				queryString = queryString + "\n" + currentString.trim();
			    else queryString = queryString + currentString.trim();
			    }
/*
* A query ends with ";", a stored procedure or trigger with "end" or "end;"
*/
			tempQuery = queryString.toLowerCase();
			// Compared in lower case, so "END" and "End;" also end a procedure or trigger.
			procTerminatorFound = (tempQuery.endsWith("end") || tempQuery.endsWith("end;"));
			// An ordinary statement ends only when its joined text's last character is ';'. A ';'
			// in the middle of a line does not split it.
			if ((!inStoredProcedure && queryString.endsWith(";")) || (inStoredProcedure && procTerminatorFound))
			    {
/*
* Filter out any SELECT, COMMIT or COMMIT;
*/
			    if (!ddlKeyword1.equalsIgnoreCase("select") &&
				!ddlKeyword1.equalsIgnoreCase("commit") &&
				!ddlKeyword1.equalsIgnoreCase("commit;"))
				{
				// For example, "DROP TABLE t1;" is stored as "DROP TABLE t1". lastIndexOf removes
				// only the final ';' and whatever follows it, which is nothing here.
				if (inStoredProcedure)
				    {
/*
* If inStoredProcedure, strip an ending ";" only if present
*/
				    if (queryString.endsWith(";"))
					queryVector.addElement(queryString.substring(0, queryString.lastIndexOf(';')));
				    else queryVector.addElement(queryString);
				    }
				else queryVector.addElement(queryString.substring(0, queryString.lastIndexOf(';')));
				// A discarded statement skips this reset. That is harmless, because the next
				// statement's first line recomputes inStoredProcedure.
				inStoredProcedure = false;
				procTerminatorFound = false;
				}
			    else System.out.println("Discarded query: " + queryString);
/*
* Clear query string for next query
*/
			    queryString = "";
			    }
			}
		    }
		}
/*
* If at end of file, and queryString is not blank, it was unterminated
*/
	    if (!queryString.equals(""))
		System.out.println("Unterminated query at end of file - query ignored");
/*
* Close file
*/
	    inReader.close();
	    }
	catch ( FileNotFoundException fnx)
	    {
	    // Exit codes 2, 3 and 4 separate a missing file, a security refusal and other read errors.
	    // None of them reaches the database.
	    System.out.println("File " + inputFile + " not found");
	    System.exit(2);
	    }
	catch ( SecurityException sxc)
	    {
	    System.out.println("Unable to access file " + inputFile);
	    System.exit(3);
	    }
	catch ( IOException iox)
	    {
	    System.out.println("Unable to access file " + inputFile);
	    iox.printStackTrace();
	    System.exit(4);
	    }
/*
* Open a connection and apply DDL commands
*/
	try
	    {
	    Class.forName(driver);
	    con = DriverManager.getConnection(URL, username, password);
	    // Only the value "false", in any case, turns auto-commit off. Any other value, including a
	    // typo, leaves it on.
	    if (autoCommit.equalsIgnoreCase("false")) con.setAutoCommit(false);
	    else con.setAutoCommit(true);

	    // The delay happens after connecting and before any statement runs. An interrupt just ends
	    // the sleep early.
	    if (sleepVal != 0) try { Thread.sleep(sleepVal); } catch (InterruptedException ie) {};
/*
* Start DDL
*/
	    stmt = con.createStatement();
	    // Lists every statement that survived parsing, with its trailing ';' already removed.
	    if (debugFlag)
		{
		queryEnum = queryVector.elements();
		while (queryEnum.hasMoreElements())
		    System.out.println("Query: " + queryEnum.nextElement());
		System.out.println("\n");
		}

	    // Individual mode: a failed statement is reported with its text and, under -ignore,
	    // skipped. All statements share one sentinel wait and one final answer at the end.
	    if (batchCount == -1)
		{
		queryEnum = queryVector.elements();
		while (queryEnum.hasMoreElements())
		    {
		    currentQuery = queryEnum.nextElement().toString();
		    try { stmt.executeUpdate(currentQuery); }
		    catch (SQLException ex)
			{
			System.out.println("SQL Exception caught");
			System.out.println("Statement: " + currentQuery);
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			if (!ignoreFlag) System.exit(1);
			}
		    }
/*
* Wait for optional sentinel file
*/
		if (!sentinelFileName.equals(""))
		    {
		    System.out.println("Waiting for sentinel file...");
		    // Polls once a second with no time limit, so the run blocks until another process
		    // creates the file.
		    while (!sentinelFileHandle.exists())
			try { Thread.sleep(1000); } catch (InterruptedException ie) {};
		    }
/*
* Issue final answer
*/
		// In auto-commit mode each statement has committed on its own, so there is no
		// transaction to commit or roll back.
		if (!con.getAutoCommit())
		    {
		    // Any FINALANSWER other than "rollback" commits.
		    if (finalAnswer.equalsIgnoreCase("rollback"))
			con.rollback();
		    else con.commit();
		    }
		}

		// Each full group is its own transaction: execute, wait for the sentinel, then commit or
		// roll back (in auto-commit mode, neither). 25 statements with batch 10 give groups of
		// 10, 10 and 5 and three final answers. With an exact multiple, addCount is 0 after the
		// last group and the loop ends without the remainder step.
		if (batchCount > 0)
		    {
		    // Each full group is its own transaction: execute, wait for the sentinel, then commit
		    // or roll back, or neither in auto-commit mode. 25 statements with batch 10 give
		    // groups of 10, 10 and 5, and three final answers. With an exact multiple, addCount is
		    // 0 after the last group and the loop ends without the remainder step.
		    queryEnum = queryVector.elements();
		    while (queryEnum.hasMoreElements())
			{
			try
			    {
			    if (queryEnum.hasMoreElements())
				{
				currentQuery = queryEnum.nextElement().toString();
				stmt.addBatch(currentQuery);
				addCount++;
				if (addCount == batchCount)
				    {
				    stmt.executeBatch();
/*
* Wait for optional sentinel file
*/
				    if (!sentinelFileName.equals(""))
					{
					System.out.println("Waiting for sentinel file...");
					while (!sentinelFileHandle.exists())
					    try { Thread.sleep(1000); } catch (InterruptedException ie) {};
					}
/*
* Issue final answer
*/
				    if (!con.getAutoCommit())
					{
					if (finalAnswer.equalsIgnoreCase("rollback"))
					    con.rollback();
					else con.commit();
					}
				    // Restarts the count for the next group after its final answer.
				    addCount = 0;
				    }
				}
			    // Runs once, after the last statement has been added, to flush a short final
			    // group. The breaks leave the loop because no statements remain.
			    if (!queryEnum.hasMoreElements() && (addCount > 0))
				{
				stmt.executeBatch();
/*
* Wait for optional sentinel file
*/
				if (!sentinelFileName.equals(""))
				    {
				    System.out.println("Waiting for sentinel file...");
				    while (!sentinelFileHandle.exists())
					try { Thread.sleep(1000); } catch (InterruptedException ie) {};
				    }
/*
* Issue final answer
*/
				if (con.getAutoCommit())
				    break;
				else if (finalAnswer.equalsIgnoreCase("rollback"))
				    { con.rollback(); break; }
				else
				    { con.commit(); break; }
				}
			    }
			catch (SQLException ex)
			    {
			    System.out.println("SQL Exception caught during batch execution");
			    System.out.println("SQLState:   " + ex.getSQLState());
			    System.out.println("Message:    " + ex.getMessage());
			    System.out.println("Error code: " + ex.getErrorCode());
			    // After a failed batch the group count starts over from zero. Without -ignore the
			    // process exits with status 1 before any commit or rollback.
			    addCount = 0;
			    if (!ignoreFlag) System.exit(1);
			    }
			}
		    }

		// All-in-one mode: a single executeBatch, sentinel wait and final answer. Any SQLException
		// aborts the rest of this mode.
		if (batchCount == 0)
		    {
		    try
			{
			queryEnum = queryVector.elements();
			while (queryEnum.hasMoreElements())
			    {
			    currentQuery = queryEnum.nextElement().toString();
			    stmt.addBatch(currentQuery);
			    }
			stmt.executeBatch();
/*
* Wait for optional sentinel file
*/
			if (!sentinelFileName.equals(""))
			    {
			    System.out.println("Waiting for sentinel file...");
			    while (!sentinelFileHandle.exists())
				try { Thread.sleep(1000); } catch (InterruptedException ie) {};
			    }
/*
* Issue final answer
*/
			if (!con.getAutoCommit())
			    {
			    if (finalAnswer.equalsIgnoreCase("rollback"))
				con.rollback();
			    else con.commit();
			    }
			}
		    catch (SQLException ex)
			{
			System.out.println("SQL Exception caught during application of DDL file");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			if (!ignoreFlag) System.exit(1);
			}
		    }
	    // Reached only when no branch has exited. The System.exit paths end the process without
	    // this close.
	    con.close();
	    }
	catch (SQLException ex)
	    {
    	    // Failures outside the per-statement handlers, such as connecting or createStatement,
    	    // end with status 1.
    	    System.out.println("SQL Exception caught:");
    	    System.out.println("SQLState:   " + ex.getSQLState());
    	    System.out.println("Message:    " + ex.getMessage());
    	    System.out.println("Error code: " + ex.getErrorCode());
	    System.exit(1);
	    }
	catch (Exception excp)
	    {
    	    // Other failures, for example a driver class that Class.forName cannot load, end with
    	    // status 5.
    	    excp.printStackTrace();
	    System.exit(5);
	    }
	}

    public static void main(String[] args)
	{
	// Defaults: the OS user name, an empty password, host localhost and groups of 10 statements.
	String username = System.getProperty("user.name");
	String password = "";
	String dbname = "";
	String hostname = "localhost";
	String service = "";
	String inputFile = "";
	int batchCount = 10;

	boolean debugFlag = false;
	boolean ignoreFlag = false;
	boolean argRead;

	// Fewer than five tokens cannot hold the required -S and -infile pairs plus a database name,
	// so usage is printed and the process exits with status 6.
	if (args.length < 5)
	    {
	    printUsage();
	    System.exit(6);
	    }

	// Every option test runs for each token. An option that takes a value consumes the next token
	// by advancing argp. An option missing its value prints usage and exits with status 6.
	for (int argp = 0; argp < args.length; argp++)
	    {
	    argRead = false;

	    if (args[argp].equalsIgnoreCase("-help"))
	    	{
		printUsage();
		System.exit(6);
		}
	    if (args[argp].equals("-user"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    username = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-password"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    password = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-db"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    dbname = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-H"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    hostname = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-S"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    service = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-infile"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    inputFile = args[argp + 1];
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    if (args[argp].equals("-batch"))
		{
		if (argp + 1 < args.length)
		    {
		    argRead = true;
		    // A non-numeric batch size throws NumberFormatException out of main.
		    batchCount = Integer.parseInt(args[argp + 1]);
		    argp++;
		    }
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    // -nobatch and -allbatch overwrite batchCount, so whichever of -batch, -nobatch or
	    // -allbatch comes last wins.
	    if (args[argp].equals("-nobatch"))
		{
		batchCount = -1;
		argRead = true;
		}
	    if (args[argp].equals("-allbatch"))
		{
		batchCount = 0;
		argRead = true;
		}
	    if (args[argp].equals("-debug"))
		{
		debugFlag = true;
		argRead = true;
		}
	    if (args[argp].equals("-ignore"))
		{
		ignoreFlag = true;
		argRead = true;
		}
	    // A token that matches no option becomes the database name, which is why -db may be
	    // omitted. A second unmatched token prints usage and exits with status 6.
	    if (!argRead) 
		{
		if (dbname.equals(""))
		    dbname = args[argp];
		else
		    {
		    printUsage();
		    System.exit(6);
		    }
		}
	    }
	new ddlload().execute(username, password, dbname, hostname, service, inputFile, batchCount, debugFlag, ignoreFlag);
	}
}
