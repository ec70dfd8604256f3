package jdbc.perf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/*
   Reads a file containing SQL statements separated by semicolons and runs
   each statement, prepared with no parameter list, "-n" times

   Usage: java TimeQueries -user userid -password passwd -db dbname
          -port portnumber -qfile queryfile -o outputfile -n numberofruns
*/
public class TimeQueries
{
    /**
     * Entry point; all work is done by run(), which reports errors itself rather than throwing.
     */
    public static void main(String[] args)
    {
        TimeQueries tq = new TimeQueries();
        tq.run(args);
    }

    // Parse the cmd line, then time each query of the query file
    public void run(String[] args)
    {
	String err_msg = "Error parsing cmd line args!!!";
        String dbname = new String("lofprd");
        String port   = new String("6760");
        String userid = new String("testuser");
        String password= new String("");
	String qfile = new String("comaker_queries.sql");
	String outfile = new String("timings.out");
	String one_arg;
	String url;
	int    nruns = 5;
	int    i = 0;
	Properties info;
	Connection con = null;

	// parse the cmd line args
        try {
	for (i = 0; i < args.length; i++) {
            one_arg = args[i];
	    // Every option takes a value, so the index moves past the option name here; an option
	    // given last with no value stops the program before any connection is made.
	    if (++i >= args.length) {
		System.err.println(err_msg);
		return;
	    }
	    if (one_arg.compareToIgnoreCase("-user") == 0) {
		userid = new String(args[i]);
	    }
	    else if (one_arg.compareToIgnoreCase("-password") == 0) {
		password = new String(args[i]);
	    }
	    else if (one_arg.compareToIgnoreCase("-db") == 0) {
                dbname = new String(args[i]);
            }
	    else if (one_arg.compareToIgnoreCase("-port") == 0) {
                port = new String(args[i]);
            }
	    else if (one_arg.compareToIgnoreCase("-qfile") == 0) {
                qfile = new String(args[i]);
            }
	    else if (one_arg.compareToIgnoreCase("-n") == 0) {
                // A non-numeric value throws NumberFormatException, which the catch below prints;
                // the run then stops without making a connection.
                nruns = Integer.parseInt(args[i]);
            }
	    else if (one_arg.compareToIgnoreCase("-o") == 0) {
                outfile = new String(args[i]);
            }
	    else {
                System.err.println(err_msg);
		return;
	    }
        }
	
        // Load the DataDirect OpenEdge JDBC driver so that the
        // DriverManager can find it
        Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
        url = new String("jdbc:datadirect:openedge://localhost:" + port + ";databaseName=" + dbname);
        info = new Properties();
        info.put("user", userid);
        info.put("password", password);

        // If this fails, con stays null and the catch below prints the error and stops the run.
        con = DriverManager.getConnection(url, info);
        } catch (Exception e) {
            System.err.println("Got an exception! ");
            System.err.println(e.getMessage());
	    e.printStackTrace();
	    return;
        }

	BufferedWriter bWriter;
	FileWriter outFStream;
	String tempString;
	BufferedReader inReader = null;
        StringBuffer sbuffer;

	try {
	    inReader = new BufferedReader( new FileReader(qfile) );
	    sbuffer = new StringBuffer();
	    outFStream = new FileWriter(outfile);
	    bWriter = new BufferedWriter(outFStream);

	    double totalElapsedTimeSec = 0.0;

	    while ((tempString = inReader.readLine()) != null) {
		sbuffer.append(tempString);
		sbuffer.append("\n");
	    }
	    String queryString = sbuffer.toString();
	    // Semicolons split statements, so a semicolon inside a string literal would split a query
	    // in two. Text after the last semicolon, even just a newline, becomes one more token and
	    // is sent as a query.
	    StringTokenizer tokenizer = new StringTokenizer(queryString, ";", false);
	    String query;
	    int querynum = 0;
	    // Sized from nruns; with -n 0 the array is empty, no run happens and no RESULT line is
	    // written.
	    double[] elapsedSecs = new double[nruns];
	    int ix_min, ix_max;
	    double avgElapsedSecs;
	    int nrows = 0;

	    while(tokenizer.hasMoreTokens()) {
		query = tokenizer.nextToken();
		System.out.println("\nRunning query #" + (querynum+1)
				   + ":\n" + query + "\n");
		querynum++;

		// Preparation is timed on its own so that the per-run figures cover only execution and
		// fetching.
		long startTime = System.currentTimeMillis();
		PreparedStatement stmt = con.prepareStatement(query);
		long endTime = System.currentTimeMillis();
		
		double elapsedTimeSec = endTime - startTime;
		elapsedTimeSec /= 1000.0;
		System.out.println("Preparing query " + querynum + " took "
				   + elapsedTimeSec + " seconds.\n");
		totalElapsedTimeSec = 0.0;

		for(i = 0; i < nruns; i++) {
		    nrows = 0;
		    startTime = System.currentTimeMillis();
		    ResultSet rs = stmt.executeQuery();
		    while (rs.next()) nrows++;
		    endTime = System.currentTimeMillis();
		    if (i == 0) { // print out #rows found
			System.out.println("" + nrows + " rows returned.");
		    }
		    elapsedTimeSec = endTime - startTime;
		    elapsedTimeSec /= 1000.0;
		    totalElapsedTimeSec += elapsedTimeSec;
		    System.out.println("Run #" + (i+1) + ": "
				       + elapsedTimeSec + " seconds");
		    elapsedSecs[i] = elapsedTimeSec;
		    // Ends the transaction after each run so that no run carries locks or an open
		    // transaction into the next.
		    if (!con.getAutoCommit()) con.commit();
		}
		stmt.close();
		// A trimmed average needs at least three samples; with nruns of 1 or 2 nothing is written
		// to the output file.
		if (nruns > 2) {
		    // Drop the max. and min. elapsed times
		    ix_min = 0;
		    ix_max = 0;
		    avgElapsedSecs = 0.0;
		    // Example: times 3,1,2,5,4 give ix_min=1 and ix_max=3, so the average is (3+2+4)/3 =
		    // 3.0.
		    for(i = 1; i < nruns; i++) {
			if (elapsedSecs[i] < elapsedSecs[ix_min]) ix_min = i;
			if (elapsedSecs[i] > elapsedSecs[ix_max]) ix_max = i;
		    }
		    // sum up w/o min and max elapsed times
		    for(i = 0; i < nruns; i++) {
			// When all samples are equal, ix_min and ix_max are both 0 and only that one sample is
			// left out.
			if ((i != ix_min) && (i != ix_max)) avgElapsedSecs += elapsedSecs[i];
		    }
		    // divide by no of time samples left out of the sum
		    if (ix_min != ix_max) avgElapsedSecs /= (double)(nruns - 2);
		    else avgElapsedSecs /= (double)(nruns - 1);
		    // %.6g keeps six significant digits, e.g. 0.0123456789 prints as 0.0123457.
		    String s = String.format("%.6g", avgElapsedSecs);
		    System.out.println("RESULT: Query#: " + querynum
				       + " #rows: " + nrows
				       + " seconds: " + s + "\n");
		    bWriter.write("RESULT: Query#: " + querynum
				  + " #rows: " + nrows
				  + " seconds: " + s + "\n");
		    // Flushed after each query so that results already written survive a later exception.
		    bWriter.flush();
		}
	    }
	    bWriter.close();
	} catch( IOException e ) {
	    System.err.println( "Caught IOException: " + e.getMessage() );
	} catch( SQLException e ) {
	    System.err.println( "Caught SQLException: " + e.getMessage() );
	}
	finally {
            try {
                if (con != null)
                    con.close();
            } catch(SQLException e)
            {}
	}
    }
}
