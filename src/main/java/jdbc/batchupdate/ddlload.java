package jdbc.batchupdate;

import java.io.BufferedReader;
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

/* DDL file loader.

   This program will load the contents of a DDL file into an Open Edge
   database.  The user is presented with the following command line
   arguments

   java jdbc.batchupdate.ddlload <argument list>
   
   Arguments include:

   -user <user>       Optional argument.  Default is current user.

   -password <passwd> Optional argument.  User password.

   -db <database>     Mandatory argument.  -db option need not preceed
                      the database specification.

   -S <service|port>  Mandatory argument.  Service name or port number
                      may be specified as an argument to the -S option.

   -H <host>          Optional argument.  Default is localhost.

   -infile <infile>   Mandatory argument.  Name of the input file
                      containing the DDL commands to be processed.

   -batch <n>         Optional argument.  Number of statements executed
                      in a batch.

   -nobatch           Optional argument.  Specifies that each statement
                      be executed individually, rather than in batch.

   -allbatch          Optional argument.  Specifies that all
                      statements be executed in a single batch.

   -debug             Optional argument.  Displays debugging information.

*/

public class ddlload
{

/**
 * Prints the same option list as the file header.
 */
public static void printUsage() {
    System.out.println("Usage: java jdbc.batchupdate.ddlload [-options]\n");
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
} // printUsage

/**
 * Reads the whole file into a list of statements first, then connects and runs them. batchCount is
 * -1 for one statement at a time, 0 for a single batch of all statements, and n > 0 for batches of
 * n. Other negative values run nothing.
 */
public void execute ( String username,
					  String password,
					  String dbname,
					  String host,
					  String service,
					  String inputFile,
					  int    batchCount,
					  boolean debugFlag ) {

String                 driver = "com.progress.sql.jdbc.JdbcProgressDriver";
// Connection URL form, e.g. host "localhost", service "5000", db "sports" gives
// jdbc:jdbcprogress:T:localhost:5000:sports.
String                 URL    = "jdbc:jdbcprogress:T:" + host + ":" + service + ":" + dbname;
Connection             con    = null;
Statement              stmt   = null;
StringTokenizer        tokens = null;
String             ddlKeyword1 = "";
String             ddlKeyword2 = "";
String             tempQuery   = "";
boolean      inStoredProcedure = false;
boolean   procTerminatorFound  = false;

Vector queryVector = new Vector();
int  addCount = 0;

if (debugFlag == true) {
	System.out.println("Username:   " + username);
	// Shows a null or empty password as it is, otherwise masks it.
	System.out.println("Password:   " + (password == null || password.isEmpty() ? password : "********"));
	System.out.println("DB name:    " + dbname);
	System.out.println("Host:       " + host);
	System.out.println("Service:    " + service);
	System.out.println("Input:      " + inputFile);
	System.out.println("Batch size: " + batchCount + "\n");
}

try {

BufferedReader inReader = new BufferedReader(new FileReader(inputFile));
String queryString = "";
String currentString;

while ((currentString = inReader.readLine()) != null) {

if (currentString.length() > 0) {

// Only the first byte is checked, so a tab or other control byte is only detected at the start of
// the line.
byte[] tb = currentString.getBytes();

// Treat a leading tab character as a space.

 
	if (tb[0] == (byte)'\t')  {
		// String.replace returns a new string, so only the byte copy tb is changed; the line
		// itself keeps its tab and is trimmed later.
		currentString.replace('\t',' ');
		tb[0] = (byte)' ';
	} 

// Skip lines starting with a control character, '#' or '@'.

if ((tb[0] >= (byte)' ') && (tb[0] != (byte)'#') && (tb[0] != (byte)'@')) {

	// This is the first line of the current query so we will first
	// check for a DDL storage procedure.

	if (queryString.equals("")) {
	
		// Get first two tokens in the line.  These represent the DDL statement
		// being executed.
	
		tokens = new StringTokenizer(currentString);
	
		// The first two tokens decide whether this statement is a trigger or procedure body; they
		// are read only on a statement's first line.
		if (tokens.hasMoreElements()) {
			ddlKeyword1 = tokens.nextToken();
		} 
		else {
			ddlKeyword1 = "";
		}
			
		if (tokens.hasMoreElements()) {
			ddlKeyword2 = tokens.nextToken();
		}
		else {
			ddlKeyword2 = "";
		}
			
		// Determine if we are in a storage procedure.  This is true if
		// the first token is "create" and the second token is either
		// "trigger" or "procedure".
			
		inStoredProcedure = ddlKeyword1.equalsIgnoreCase("create") &&
							(ddlKeyword2.equalsIgnoreCase("trigger") || ddlKeyword2.equalsIgnoreCase("procedure"));
	}
							

	// If this is a stored procedure preserve line breaks between statements.

	if (queryString.length() > 0) {

		if (inStoredProcedure) {
			queryString = queryString + "\n" + currentString.trim();
		}
		else {
			queryString = queryString + " " + currentString.trim();
		}
	}
	else {
		// A procedure's first line also starts with a newline, so line breaks survive for the
		// whole body.
		if (inStoredProcedure) {
			queryString = queryString + "\n" + currentString.trim();
		}
		else {
			queryString = queryString + currentString.trim();
		}
	}
	
	// If this is the end of a trigger or stored procedure, set a flag.  If not
	// set the flag to false.

	tempQuery = queryString.toLowerCase();
	// For procedures the end is a line ending in "end" or "end;", case-insensitive; an inner
	// semicolon does not close the statement.
	procTerminatorFound = (tempQuery.endsWith("end") || tempQuery.endsWith("end;"));

	// Ordinary statements end at a trailing ";", which must be the last character after trimming
	// the line.
	if (((inStoredProcedure == false) && (queryString.endsWith(";"))) || 
	 (inStoredProcedure && procTerminatorFound)) {

        // The query we are processing is either a "select" or a "commit" and
        // it should be ignored.

        if ((ddlKeyword1.equalsIgnoreCase("select") == true) ||
                (ddlKeyword1.equalsIgnoreCase("commit") == true) ||
                (ddlKeyword1.equalsIgnoreCase("commit;") == true)) {

            // Selects and commits are dropped since this tool runs updates only and commits with
            // autocommit.
            System.out.println("Discarded query: " + queryString);
        }
        else {

            // Strip the trailing ";" before storing the query.

			if (inStoredProcedure) {
            	if (queryString.endsWith(";")) {
            		queryVector.addElement(queryString.substring(0,queryString.lastIndexOf(';')));
            	}
				else {
					queryVector.addElement(queryString);
				}
            }
            else {
	            queryVector.addElement(queryString.substring(0,queryString.lastIndexOf(';')));
            }
        
			inStoredProcedure = false;
			procTerminatorFound = false;
		}

        // Cleared whether the statement was stored or discarded, so the next line starts a new
        // statement.
        queryString = "";
		}
	}
  }
 } 

// Report any query left unterminated at end of file.

if (queryString.length() > 0) {
	// A last statement without its terminator is never executed.
	System.out.println("Unterminated query at end of file - query ignored");
}

inReader.close();
}

catch (FileNotFoundException fnx) {
	System.out.println("File " + inputFile + " not found");
	// File problems end the process with status 0, before any connection is made.
	System.exit(0);
}

catch (SecurityException sxc) {
	System.out.println("Unable to access file " + inputFile);
	System.exit(0);
}

catch (IOException iox) {
	System.out.println("Unable to access file " + inputFile);
	iox.printStackTrace();
	System.exit(0);
}

// Attempt to make the database connection.

try {
	Class.forName(driver);
	con = DriverManager.getConnection(URL, username, password);
	// Autocommit means every statement or batch that succeeds stays committed even if a later one
	// fails.
	con.setAutoCommit(true);
	stmt = con.createStatement();
    
	// If the debug flag has been set, display the query strings that
	// are being used.

	if (debugFlag) {
		Enumeration queryEnum = queryVector.elements();

		while (queryEnum.hasMoreElements()) {
			System.out.println("Query: " + queryEnum.nextElement());
		}

		System.out.println("\n");
	}

	// Process the query list.  If batching is disabled then
	// execute each query separately.

	if (batchCount == -1) {
		Enumeration queryEnum = queryVector.elements();
		
		while (queryEnum.hasMoreElements()) {
			String currentQuery = queryEnum.nextElement().toString();

			try {
				// A failing statement is reported and the loop goes on with the next one.
				stmt.executeUpdate(currentQuery);
			}
			catch (SQLException e) {

				System.out.println("SQL Exception caught");
				System.out.println("Statement: " + currentQuery);
				while (e != null) {
					System.out.println("SQLState:   " + e.getSQLState());
					System.out.println("Message:    " + e.getMessage());
					System.out.println("Error code: " + e.getErrorCode());
					e = e.getNextException();
				}
			}
		}
	}

	// If a positive batch size is set, process the query list in
	// batch mode.
	
	if (batchCount > 0) {
		Enumeration queryEnum = queryVector.elements();
		
		// A failed batch is reported and the loop goes on, but its statements are not retried.
		// addCount is reset, so the next batch runs after n new statements.
		while (queryEnum.hasMoreElements()) {
			try {

				if (queryEnum.hasMoreElements()) {
					String currentQuery = queryEnum.nextElement().toString();
					stmt.addBatch(currentQuery);
					addCount++;
				
					if (addCount == batchCount) {
						stmt.executeBatch();
						addCount = 0;
					}
				}
				
				// If there are any remaining statements in the current batch, 
				// execute the batch.

				if (queryEnum.hasMoreElements() == false && addCount > 0) {
					// Runs the last partial batch, e.g. 23 statements with batch size 10 run as
					// 10, 10 and 3.
					stmt.executeBatch();
					break;
				}
			}
			catch (SQLException e) {
				System.out.println("SQL Exception caught during batch execution");
				addCount = 0;
				while (e !=null){
					System.out.println("SQLState:   " + e.getSQLState());
					System.out.println("Message:    " + e.getMessage());
					System.out.println("Error code: " + e.getErrorCode());
					e = e.getNextException();
				}
			}
		}
	}

	// If all-batch mode was selected, batch all statements.

	if (batchCount == 0) {
		try {
			Enumeration queryEnum = queryVector.elements();
				
			while (queryEnum.hasMoreElements()) {
				String currentQuery = queryEnum.nextElement().toString();
				stmt.addBatch(currentQuery);
			}

			// With an empty list this executes an empty batch.
			stmt.executeBatch();                
		}

		catch (SQLException e) {
			System.out.println("SQL Exception caught during application of DDL file");
			while (e !=null){
				System.out.println("SQLState:   " + e.getSQLState());
				System.out.println("Message:    " + e.getMessage());
				System.out.println("Error code: " + e.getErrorCode());
				e = e.getNextException();
			}
		}
	}

	con.close();
	}

	catch (SQLException e) {
		System.out.println("SQL Exception caught:");
		while (e != null) {
			System.out.println("SQLState:   " + e.getSQLState());
			System.out.println("Message:    " + e.getMessage());
			System.out.println("Error code: " + e.getErrorCode());
			e = e.getNextException();
		}
		System.exit(0);
	}

	catch (Exception excp) {
		excp.printStackTrace();
		System.exit(0);
	}
}

/**
 * At least five arguments are required, e.g. -db name -S port -infile file.
 */
public static void main(String[] args) {

String username = System.getProperty("user.name");
String password = "";
String dbname = "";
String hostname = "localhost";
String service = "";
String inputFile = "";
int    batchCount = 10;
boolean debugFlag = false;
boolean argRead;

// Check usage.

if (args.length < 5) {
	printUsage();
	System.exit(0);
}

// Process all the commandline arguments

for (int argp=0; argp < args.length; argp++) {

argRead = false;

if (args[argp].equalsIgnoreCase("-help")) {
	printUsage();
	System.exit(0);

}

if (args[argp].equals("-user")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		username = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-password")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		password = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-db")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		dbname = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-H")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		hostname = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-S")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		service = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-infile")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		inputFile = args[argp+1];
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-batch")) {
	if ((argp + 1) < args.length) {
		argRead = true;
		// A value that is not a number throws NumberFormatException and stops the program.
		batchCount = Integer.parseInt(args[argp+1]);
		argp++;
	}
	else {
		printUsage();
		System.exit(0);
	}
}

if (args[argp].equals("-nobatch")) {
	batchCount = -1;
	argRead = true;
}

if (args[argp].equals("-allbatch")) {
	batchCount = 0;
	argRead = true;
}

if (args[argp].equals("-debug")) {	
	debugFlag = true;
	argRead = true;
}

// If db has not been set then set this here.

if (argRead == false) {
	if (dbname.equals("") == true) {
		dbname = args[argp];
	}
	else {
		printUsage();
		System.exit(0);
	}
}

} // for loop


ddlload dbloader = new ddlload();
dbloader.execute(username,password,dbname,hostname,service,inputFile,batchCount, debugFlag);

} // main

} // ddlLoad
