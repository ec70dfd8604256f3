/*
 * Interactive JDBC shell: it loads the driver class named by the DRIVER system property, connects
 * to the URL given on the command line, then reads commands ending in ';' from the console or from
 * files opened with '@name' and runs them. run_jsql loops, with get_cmd assembling one command per
 * turn. A chain of prefix tests picks a do_ handler, and any text nothing claims is passed to
 * prep_execute_stmt as SQL. Queries and metadata listings all end in display_result_set, which
 * counts or prints the rows and reports elapsed time from the start_time field that each handler
 * sets just before its JDBC call. Prepared statements pass through shared fields: 'prepare' fills
 * pstmt, 'save' copies it into the unnamed slot or into a numbered slot of pstmt_set/pstmt_name,
 * 'set parameter' binds values on the unnamed one, and 'exec' runs a chosen saved statement.
 */
package jdbc.jsql;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

/* pro_jsql.java
**      generic APPLICATION to query DB using JDBC
**
**  usage:
**      java -DDRIVER=<driver class> pro_jsql url [ [<userid>] <passwd>]
**      jsql> select ...
**
**  commands:
**    prepare ... ;
**    save prepared statement [<statement-name,int>] ;
**    set parameter <paramno> '<char>';
**    set parameter <paramno> #<integer>;
**    set parameter <paramno> D#<decimal>;
**    set parameter <paramno> ts<timestamp>;
**    set parameter <paramno> LL<bigint>;
**    exec prepared statement [<statement-name,int>] ;
**    release prepared statement [<statement-name,int>] ;
**
*/
class  pro_jsql
{
    protected final boolean debugFlag = false;

    /**
     * Size of the byte buffers that setParams and setCallParams fill from System.in; one read
     * takes at most this many bytes.
     */
    protected final int MAX_SQLSTMTLEN = 35000;
    /**
     * Command keywords in upper case. Each xxxCmd test upper-cases the input and checks that it
     * starts with one of these. The matching do_ handler cuts exactly this many characters from
     * the original text to reach the argument, so the argument keeps the case the user typed.
     */
    protected final String ColString="COLUMNS", TblString="TABLES", ViewString="VIEWS", CallString="CALL",
                        AutocommitString="AUTOCOMMIT", display_resultsString="DISPLAY RESULTS",
                        show_timeString="SHOW TIME", prepareString="PREPARE", savepreparedstmtString="SAVE PREPARED STATEMENT",
                        execpreparedstmtString="EXEC PREPARED STATEMENT", releasepreparedstmtString="RELEASE PREPARED STATEMENT",
                        setparamString="SET PARAMETER";

    /**
     * Console stream for prompts, results and messages, set to System.out in the constructor.
     */
    protected final PrintStream o;
    /**
     * When false, display_result_set only counts rows. When true, it prints every row through
     * dispResultSet. Toggled by 'display results on|off'.
     */
    protected boolean display_result=false;
    /**
     * When true, the execution paths print System.currentTimeMillis() checkpoints around each JDBC
     * call. Toggled by 'show time on|off'.
     */
    protected boolean show_time=false;
    /**
     * Millisecond timestamp taken just before a statement or metadata call. display_result_set
     * subtracts it from the time after the fetch to report total execution time.
     */
    protected long start_time=0;
    /**
     * Result set of the last execution. It is reset to null before each run, so a statement that
     * returns no rows does not redisplay an older result.
     */
    protected ResultSet rs=null;
    protected boolean rs_exists;
    protected Connection con;
    /**
     * Plain Statement for SQL without a '?' marker; prep_execute_stmt creates it and closes it for
     * each query.
     */
    protected Statement stmt=null;
    /**
     * Most recently prepared statement, from either a 'prepare' command or an SQL line containing
     * '?'. 'save prepared statement' copies this reference.
     */
    protected PreparedStatement pstmt=null;
    /**
     * Target of 'set parameter', and of 'exec' or 'release prepared statement' when no number is
     * given.
     */
    protected PreparedStatement unnamed_pstmt;
    /**
     * Up to 100 saved prepared statements; a null entry is a free slot that the next 'save' can
     * take.
     */
    protected PreparedStatement pstmt_set[]=new PreparedStatement[100];
    /**
     * Number each slot was saved under, kept in parallel with pstmt_set by index. Entries start at
     * 0 as Java int arrays do, and release sets an entry to -1.
     */
    protected int pstmt_name[] = new int[pstmt_set.length];
    protected CallableStatement callstmt=null;
    protected String sql_stmt = null;

    /**
     * Console input. get_cmd reads whole command lines through stdin_b_r, built once so its buffer
     * carries over between calls.
     */
    protected InputStreamReader stdin_s_r;
    protected BufferedReader stdin_b_r;

    protected String cmd_filename;
    protected FileReader cmd_stream_r;
    protected BufferedReader cmd_b_r;

    protected Writer b_w;


// //////////////////////////////////////////////////////////////////////////
    public static void main(String[] args)
    {
        // Builds the shell with console I/O and passes the command-line arguments to run_jsql,
        // which does all the work.
        pro_jsql my_jsql = new pro_jsql();
        my_jsql.run_jsql(args);
    }

// //////////////////////////////////////////////////////////////////////////
    /* pro_jsql::pro_jsql  -- constructor
    **
    */
    public pro_jsql()
    {
        // Puts every field in its idle state: no statements, no result set, no command file,
        // display and timing off.
        this.o  = System.out;
        this.display_result = false;
        this.show_time = false;
        this.start_time= 0;

        this.rs = null;
        this.stmt=null;
        this.pstmt=null;
        // Free slots are marked by null, which 'save prepared statement' searches for.
        for( int i=0; i < this.pstmt_set.length; i++ )
            this.pstmt_set[i] = null;
        this.callstmt=null;
        this.sql_stmt = null;
        this.stdin_s_r = new InputStreamReader(System.in);
        this.stdin_b_r = new BufferedReader(this.stdin_s_r);
        this.cmd_stream_r=null;
        this.cmd_b_r=null;
        this.b_w = new BufferedWriter(new OutputStreamWriter(System.out));

        return;
    }

    /*  run_jsql --  main command processor and fetcher.
    /* Connect to the DB using the command args,
    /* prompt for commands to be executed, and process result sets.
    */
    public void run_jsql(String[] args)
    {
        String url = null, userid = null, passwd = null, query = null;

        try{
            // The argument count picks url, userid and password. When the user or password is not
            // given, a fixed placeholder is used. Any other count prints usage and exits.
            switch( args.length )
            {
            case 1: url=args[0]; userid="foo"; passwd="bar";
                break;
            case 2: url=args[0]; userid=args[1]; passwd="bar";
                break;
            case 3: url=args[0]; userid=args[1]; passwd=args[2];
                break;
            default:
                System.out.println("\nUsage: java pro_jsql url "
                    +" [ [<userid>] <passwd>] ");
                System.exit(0);
            }

            // Get the driver class name from the DRIVER property.
            String driver = new String("");
            // DRIVER comes from -DDRIVER=<class> on the java command line. Without it no driver
            // class can be loaded, so the program stops here.
            driver = System.getProperty("DRIVER");
            if( driver == null || driver.length() == 0 )
            {
                System.out.println("\nDRIVER property value is null!!");
                System.exit(0);
            }

            // Register the JDBC driver.
            Class.forName (driver);

            PrintStream pStream = null;
            // DriverManager logging goes to jsql.log in the working directory. The PrintStream
            // flushes automatically, so log lines appear while the session runs.
            FileOutputStream outFile = new FileOutputStream ("jsql.log");
            pStream = new PrintStream(outFile, true);

            PrintWriter pw = new PrintWriter(pStream);
            DriverManager.setLogWriter (pw);
            Properties prop = new Properties ();
            prop.put ("user",userid);
            prop.put ("password",passwd);
            // Connects with separate user and password arguments. A failure throws SQLException,
            // which the outer catch prints with its whole chain.
            con = DriverManager.getConnection (url, userid, passwd);
            // Any warnings raised while connecting are printed before the banner.
            checkForWarning (con.getWarnings ());

            // Display database metadata such
            // as url, driver name, and driver version.
            DatabaseMetaData dma = con.getMetaData ();
            // dma is kept for the whole session and reused by the tables, views, columns and types
            // commands.
            o.println("\nConnected to "+  dma.getURL());
            o.println("Driver       "+  dma.getDriverName());
            o.println("Version      "+  dma.getDriverVersion());
            o.println("");

            // Reports the initial autocommit state, which decides whether commit and rollback have
            // work to do.
            if( con.getAutoCommit() ) {
                o.println( "Autocommit is on" );
            } else {
                o.println( "Autocommit is off" );
            }
            o.println("");

            // Prompt user to enter commands.
            while(true)
            {
                // get an sql cmd
                query = this.get_cmd();

                // Strips one trailing ';' so keyword tests and SQL see the bare command; for
                // example 'commit;' becomes 'commit'.
                if( query.endsWith(";") ) {
                    query = query.substring(0, query.length()-1);
                    query = query.trim();
                }
                // An empty command, such as a lone ';', is skipped.
                if( query.length() == 0 )
                    continue;

                // skip comment line
                if( query.length() > 1 && query.substring(0, 2).equals("--") )
                    continue;

                // done yet?
                if( query.equalsIgnoreCase("quit")
                    || query.equalsIgnoreCase("q")
                    || query.equalsIgnoreCase("exit")) {
                    // Leaving the loop falls through to closing the connection.
                    break;
                }

                // process cmds
                    try{
                    // Tests run top to bottom, and each matches by prefix on the upper-cased text.
                    // For example 'tablesx' counts as a tables command with argument 'x'. Text
                    // that no test claims is handled as SQL in the final branch.
                    if( tablesCmd(query) ) {
                        do_tablesCmd(query, dma);
                        continue;
                    } else if( viewsCmd(query) ) {
                        do_viewsCmd(query, dma);
                        continue;
                    } else if( columnsCmd(query) ) {
                        do_columnsCmd(query, dma);
                        continue;
                    } else if( autocommitCmd(query) ) {
                        do_autocommitCmd(query);
                        continue;
                    } else if( display_resultsCmd(query) ) {
                        do_display_resultsCmd(query);
                        continue;
                    } else if( show_timeCmd(query) ) {
                        do_show_timeCmd(query);
                        continue;
                    } else if( query.equalsIgnoreCase("types") ) {
                        do_typesCmd(query, dma);
                        continue;
                    } else if( query.equalsIgnoreCase("commit") ) {
                        // commit and rollback go straight to the connection.
                        con.commit();
                        continue;
                    } else if( query.equalsIgnoreCase("rollback") ) {
                        con.rollback();
                        continue;
                    } else if( query.equalsIgnoreCase("?") ) {
                        do_helpCmd();
                        continue;
                    } else if( prepareCmd(query) ) {
                        do_prepareCmd(query);
                        continue;
                    } else if( savepreparedstmtCmd(query) ) {
                        do_savepreparedstmtCmd(query);
                        continue;
                    } else if( execpreparedstmtCmd(query) ) {
                        do_execpreparedstmtCmd(query);
                        continue;
                    } else if( releasepreparedstmtCmd(query) ) {
                        do_releasepreparedstmtCmd(query);
                        continue;
                    } else if( setparamCmd(query) ) {
                        do_setparamCmd(query);
                        continue;
                    // else is a query
                    } else {
                        // Any other text is treated as SQL: prepared if it has a '?' after the
                        // first character, otherwise executed directly.
                        this.prep_execute_stmt(query);
                    }
                    } catch (SQLException ex)
                    {
                        // Errors from a single command are printed and the loop goes on, so one
                        // bad statement does not end the session. Only the first message of an
                        // SQLException chain is shown here.
                        o.println(ex.getMessage());
                    } catch (RuntimeException ex)
                    {
                        o.println(ex.toString());
                    }
            }
            // Reached only after quit, exit, q or end of console input.
            con.close ();

        }catch (SQLException e)
        {
            // Errors outside the per-command try, such as connecting or reading metadata, land
            // here. Each chained SQLException is printed with its state, message and vendor code,
            // and then run_jsql returns.
            SQLException ex = e;
            o.println("*** (debugging) in sql exception block...");
            while (ex != null)
            {
                o.println("SQLState: " + ex.getSQLState ());
                o.println("Message:  " + ex.getMessage ());
                o.println("VendorCode:   " + ex.getErrorCode ());
                ex = ex.getNextException ();
                o.println("");
            }
            return;

        } catch (Exception ex)
        {
            // Other failures end the session with a stack trace, for example
            // ClassNotFoundException for an unknown DRIVER class, or an IOException from the log
            // file or from reading input.
            o.println("*** (debugging) in general exception block...");
            ex.printStackTrace ();
            return;

        } finally
        {
            // Printed on every exit path, including the early returns from the catch blocks.
            o.println("@pro_jsql:finally");
        }

    } /* end run_jsql() */

    /*
    /* private methods
    */

/*
 * Use the SQLWarning chain to gather warnings on statements
 * and connection.
 */
    private boolean checkForWarning (SQLWarning warn)
        throws SQLException
    {
        // Returns true if at least one warning was printed.
        boolean rc = false;

        // If a SQLWarning object was returned, walk the
        // chain of SQLWarnings displaying each
        if (warn != null)
        {
            o.println ("\n *** Warning ***\n");
            rc = true;
            while (warn != null)
            {
                o.println ("SQLState: " +
                     warn.getSQLState ());
                o.println ("Message:  " +
                     warn.getMessage ());
                o.println ("Vendor:   " +
                     warn.getErrorCode ());
                o.println ("");
                // Walks the chain until getNextWarning returns null, printing state, message and
                // vendor code for each warning.
                warn = warn.getNextWarning ();
            }
        }
        return rc;
    }

/*  get_cmd -- get a command to process
/*  Get an input command terminated with ";" from the user
/*  or from a command file.
/*  A command is one or more lines.
/*  A line "@filename" switches input to that file.
/*  If there is no ";" at the end of the command line,
/*  the next input line is concatenated to the previous command
/*  line to form a multi-line command.
*/
    private String get_cmd()
        throws IOException
    {
        // sql_cmd collects the lines of one command. Null means nothing has been read yet, which
        // also chooses the 'jsql> ' prompt over the continuation prompt '> '.
        String cmd_line = null;
        String sql_cmd = null;
        boolean cmd_ready = false;

       // loop until terminator seen for a possible multi-line command
       while( !cmd_ready )
       {
        // Console mode applies whenever no command file is open.
        if( cmd_b_r == null )
        {
            if( sql_cmd == null )
                o.print("jsql> ");
            else
                o.print("> ");
            o.flush();
            // End of console input becomes 'quit;', so the run loop ends normally instead of
            // failing on a null line.
            cmd_line = stdin_b_r.readLine();
            if( cmd_line == null )
                cmd_line = "quit;";
            cmd_line = cmd_line.trim();
            // An '@name' line opens a command file and restarts the loop; the line itself never
            // becomes part of a command. If the file is missing, a message is printed and input
            // stays on the console because cmd_b_r remains null.
            if( cmd_line.length() > 0  && cmd_line.charAt(0) == '@' )
            {
                cmd_filename = cmd_line.substring(1);
                cmd_filename = cmd_filename.trim();
                try{
                    cmd_stream_r = new FileReader( cmd_filename );
                    cmd_b_r = new BufferedReader( cmd_stream_r );
                    o.println("Getting input from file "+cmd_filename);
                }
                catch (FileNotFoundException ex){
                    o.println("File \""+cmd_filename
                        +"\" not found.");
                    cmd_stream_r = null;
                }
                cmd_line = null;
                continue;
            }
        }
        else
        {
            // File mode echoes each line so the console shows what runs. At end of file the reader
            // is dropped. A partly built command is returned as it is; otherwise the loop goes
            // back to the console prompt.
            cmd_line = cmd_b_r.readLine();
            if( cmd_line == null ) {
                cmd_b_r = null;
                cmd_stream_r = null;
                if( sql_cmd != null )
                    cmd_ready = true;
            } else {
                o.println(cmd_line);
                cmd_line = cmd_line.trim();
            }
        }
        if( cmd_line != null )
        {
            // Continuation lines are joined with a single space; for example 'select *' followed
            // by 'from t;' gives 'select * from t;'.
            if( sql_cmd == null )
                    sql_cmd = cmd_line;
            else
                sql_cmd = sql_cmd.concat(" "+cmd_line);

            sql_cmd = sql_cmd.trim();

            if( sql_cmd.length() > 0 )
            {
                // A command is complete when it ends in ';'. It is also complete at once if it
                // starts with '?' or a lower-case 'q', so '?' and 'quit' need no ';', or if it
                // starts with '--', which run_jsql then skips as a comment.
                if( sql_cmd.charAt( sql_cmd.length()-1 )==';'
                    || sql_cmd.charAt(0) == '?' || sql_cmd.charAt(0) == 'q')
                {
                    cmd_ready = true;
                } else if( (sql_cmd.length() > 1
                    && (sql_cmd.charAt(0) == '-' && sql_cmd.charAt(1) == '-')) )
                {
                    cmd_ready = true;
                }
            }
        }
       }
       // Never null on return: the loop leaves only with cmd_ready set, and that happens only once
       // sql_cmd holds text.
       return sql_cmd;

    } /* end get_cmd() */

/*  PREPARE, EXECUTE a SQL statement
/* If query statement contains ? then assume it is to be prepared and executed,
/* otherwise execute the string as a query.
/* Fetch all the rows of the result set and display the count.
*/
    private void prep_execute_stmt(String query)
        throws SQLException
    {
        // A '?' anywhere after the first character routes the text through prepareStatement with
        // prompted parameters. No '?', or one only at index 0, means a plain executeQuery.
        int  qpos = query.indexOf((int)'?');
        boolean do_prepare = ( (qpos > 0 && qpos < query.length()) );

        // Cleared first, so a failure below leaves no earlier result set in the field.
        rs=null;

        // normal stmt
        if( !do_prepare )
        {
            o.println("");
            // start_time is taken in both branches; show_time only decides whether it is printed.
            if( this.show_time ) {
                o.print("Before the createStatement() call(milliseconds):");
                this.start_time=System.currentTimeMillis();
                o.println( this.start_time );
            } else {
                this.start_time=System.currentTimeMillis();
            }
            stmt = con.createStatement ();
            if( this.show_time ) {
                o.print("After  the createStatement() call(milliseconds):");
                o.println( System.currentTimeMillis() );
                o.print("Before the executeQuery()    call(milliseconds):");
                o.println( System.currentTimeMillis() );
            }
            // executeQuery expects a statement that returns rows. Under JDBC, a statement that
            // does not return rows makes it throw SQLException, which run_jsql prints.
            rs = stmt.executeQuery (query);

            if( this.show_time ) {
                o.print("after  the executeQuery()    call(milliseconds):");
                o.println( System.currentTimeMillis() );
            }
            if( rs != null ) {
               this.display_result_set(this.rs, this.start_time);
            }

            // display_result_set has already consumed and closed rs, so only the statement is left
            // to close.
            stmt.close ();
            stmt = null;
        }
        // else prepare, set params, exec
        else
        {
            o.println("");
            if( this.show_time ) {
                o.print("Before the prepareStatement() call(milliseconds):");
                this.start_time=System.currentTimeMillis();
                o.println( this.start_time );
            } else {
                this.start_time=System.currentTimeMillis();
            }
            // Replaces pstmt, so a statement prepared earlier but not yet saved is no longer
            // reachable.
            pstmt = con.prepareStatement (query);
            if( this.show_time ) {
                o.print("After  the prepareStatement() call(milliseconds):");
                o.println( System.currentTimeMillis() );
                o.print("Before the execute()          call(milliseconds):");
                o.println( System.currentTimeMillis() );
             }

            // set params n execute prepared stmt
            this.setParams( pstmt, query, 0 );
            // Called after setParams with param_n 0, which prompted for every marker.
            // execute_pstmt handles both result sets and update counts.
            this.execute_pstmt(pstmt);

        } // end else prepare

    } /* end prep_execute_stmt() */

    /**
     * execute() returns true when the first result is a result set, which is then displayed;
     * otherwise the update count is printed, for example 'RowCount is 3' after an update of three
     * rows. start_time is taken again here, so the reported time covers execution and fetch but
     * not preparing or typing parameters.
     */
    private void execute_pstmt(PreparedStatement e_pstmt)
        throws SQLException
    {
        this.rs = null;
        this.start_time=System.currentTimeMillis();
        boolean rs_exists = e_pstmt.execute ();
        if( rs_exists )
            this.rs = e_pstmt.getResultSet();
        else {
            int updCount = e_pstmt.getUpdateCount();
            o.println("RowCount is "+updCount);
        }
        if( this.show_time ) {
            o.print("after  the execute()          call(milliseconds):");
            o.println( System.currentTimeMillis() );
        }
        if( this.rs != null ) {
            this.display_result_set(this.rs, this.start_time);
        }
    }

    /* display_result_set -- display a result set and fetch all rows
    /*      input: result set and start time
    /*      output: row and time totals displayed/printed
    /* returns: 0
    */
    private int display_result_set(ResultSet rs, long start_time)
        throws SQLException
    {
        // Every row is consumed whether or not it is displayed, so the elapsed time includes the
        // full fetch. On completion the method returns 0 and leaves rs closed.
        int nrows=0;
        long end_time=0, diff_time=0;

        if( this.show_time ) {
            o.print("Before the fetching          call(milliseconds):");
            o.println( System.currentTimeMillis() );
        }

        o.println("");
        if( this.display_result ) {
            o.print("");
            // In display mode the row count comes back from dispResultSet, which counts while it
            // prints.
            nrows = dispResultSet(rs);
            o.print("");
        } else {
            // Without display, rows are only counted by stepping through them with next().
            while (rs.next ()) {
                nrows++;
            }
        }
        end_time=System.currentTimeMillis();
        o.println("");
        o.println( "Number of rows = "+nrows );

        o.println("");
        if( this.show_time ) {
            o.print("After result set fetch and display call(milliseconds):");
            o.println( end_time );
        }
        o.println("");
        o.print("Total execution time (milliseconds):        ");
        // Elapsed time is the fetch end minus the caller's start_time; for example a start of 1000
        // and an end of 1250 prints 250.
        diff_time = end_time - start_time;
        o.println( diff_time );

        // Closed here for every caller, including the metadata commands.
        rs.close();
        return 0;

    } /* end display_result_set() */

    /*
     * Display contents of a result set
     */
    private int dispResultSet(ResultSet rs)
        throws SQLException
    {
        int i;
        int j;
        int  nrows=0;

        // Column count and labels come from the result set's metadata, so the layout adapts to any
        // query.
        ResultSetMetaData rsmd = rs.getMetaData();
        int numCols = rsmd.getColumnCount();
        String label;

        // Loop through ResultSet, print column names first,
        // then data
        for (i = 1; i <= numCols; i++) {
            if (i > 1) o.print(",");
            label = rsmd.getColumnLabel (i);
            o.print(label);
        }
        o.println();
        // The underline has one dash per label character plus one dash between columns. For
        // example, 'ID,NAME' gets '-------', the same width as the header.
        for (i = 1; i <= numCols; i++) {
            if (i > 1) o.print("-");
            label = rsmd.getColumnLabel (i);
            for( j=0; j < label.length(); j++)
                o.print("-");
        }
        o.println();

        while (rs.next())
        {
           nrows++;
           for (i = 1; i <= numCols; i++) {
                if (i > 1) System.out.print(",");
                // Each value is printed with getString. SQL NULL gives a null String, which
                // PrintStream prints as 'null'.
                o.print(rs.getString(i));
           }
           o.println("");
        }
        // Number of data rows, not counting the two header lines.
        return nrows;
    } /* end dispResultSet() */

    /**
     * Help text for '?'. The value prefixes listed here match the ones setParams parses.
     */
    private void do_helpCmd()
    {
        o.println("Commands are: ");
        o.println("        tables  [name|pattern]");
        o.println("        views   [name]");
        o.println("        columns [tbl name|pattern]");
        o.println("        call    [name]");
        o.println("        types");
        o.println("        commit");
        o.println("        rollback");
        o.println("        autocommit      {on | off}");
        o.println("        display results {on | off}");
        o.println("        show time       {on | off}");
        o.println("        quit");
        o.println("        ?");
        o.println("        @command-filename");
        o.println("        -- comment");
        o.println("        <blank line>");
        o.println("        prepare <sql statement>");
        o.println("            -- use \"save, exec prepared statement\" to exec");
        o.println("        save    prepared statement [<number>]");
        o.println("        set parameter <number> <value>");
        o.println("            -- do AFTER \"save prepared statement\" ");
        o.println("            -- NULL value:      null            ");
        o.println("            -- Int value:       #nnn...         ");
        o.println("            -- BigInt value:    LLnnn...        ");
        o.println("            -- Decimal value:   D#nnn...        ");
        o.println("            -- Timestamp value: tsnnn           ");
        o.println("            -- Date      value: dtyyyy-mm-dd    ");
        o.println("            -- Character value: '...'           ");
        o.println("            -- Character value: \"...\"         ");
        o.println("            -- Char value:      <any other string> ");
        o.println("        exec    prepared statement [<number>]");
        o.println("        release prepared statement [<number>]");
        o.println("        SQL statement to prepare, execute");
        o.println("            -- statement can have parms");
        o.println("            -- to be prompted for.");
        o.println("-- Always terminate command with \";\".");

    } /* end do_helpCmd */

    /**
     * True when the command starts with TABLES in any case.
     */
    private boolean tablesCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(TblString)
            || u_query.startsWith(TblString+" ") ) {
           return true;
        } else {
           return false;
        }

    }


    /**
     * The text after TABLES is a table-name pattern passed to getTables; an empty argument becomes
     * '%', which matches all tables. Catalog and schema are both '%', and only TABLE and SYSTEM
     * TABLE types are listed. For example, 'tables EMP%' lists tables whose names start with EMP.
     */
    private void do_tablesCmd(String query, DatabaseMetaData dma)
        throws SQLException
    {
        String[] types = { "TABLE", "SYSTEM TABLE" };
        String t_patrn = query.substring(TblString.length());
        t_patrn = t_patrn.trim();
        this.start_time=System.currentTimeMillis();
        ResultSet rs;
        if( t_patrn.length() == 0 ) {
            rs = dma.getTables("%", "%", "%", types);
        } else {
            rs = dma.getTables("%", "%", t_patrn, types);
        }
        this.display_result_set(rs, this.start_time);

    } /* end do_tablesCmd() */


    /**
     * True when the command starts with VIEWS in any case.
     */
    private boolean viewsCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(ViewString)
            || u_query.startsWith(ViewString+" ") ) {
            return true;
        } else {
           return false;
        }

    }

    /**
     * Same as the tables command, but only the VIEW type is listed, and the result is held in the
     * shared rs field.
     */
    private void do_viewsCmd(String query, DatabaseMetaData dma)
        throws SQLException
    {
        String[] types = { "VIEW" };

        String v_patrn = query.substring(ViewString.length());
        v_patrn = v_patrn.trim();

        this.start_time=System.currentTimeMillis();
        if( v_patrn.length() == 0 ) {
            rs = dma.getTables( "%", "%", "%", types);
        } else {
            rs = dma.getTables( "%", "%", v_patrn, types);
        }

        this.display_result_set(rs, this.start_time);

    } /* end do_viewsCmd() */


    /**
     * True when the command starts with COLUMNS in any case.
     */
    private boolean columnsCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(ColString)
            || u_query.startsWith(ColString+" ") ) {
           return true;
        } else {
           return false;
        }

    }

    /**
     * Needs a table pattern. With none, a hint is printed and no metadata query runs. With a
     * pattern, every column ('%') of the matching tables is listed.
     */
    private void do_columnsCmd(String query, DatabaseMetaData dma)
        throws SQLException
    {
        String t_patrn = query.substring(ColString.length());
        t_patrn = t_patrn.trim();
        this.start_time=System.currentTimeMillis();
        if( t_patrn.length() == 0 ) {
            o.println("Specify a table pattern");
        } else {
            rs = dma.getColumns( "%", "%", t_patrn, "%" );
            this.display_result_set(rs, this.start_time);
        }

    } /* end do_columnsCmd() */


    /**
     * Lists the driver's supported SQL types from getTypeInfo; the argument text is not used.
     */
    private void do_typesCmd(String query, DatabaseMetaData dma)
        throws SQLException
    {
        this.start_time=System.currentTimeMillis();
        rs = dma.getTypeInfo();
        this.display_result_set(rs, this.start_time);

    } /* end do_typesCmd() */


    /**
     * True when the command starts with CALL in any case.
     */
    private boolean callStmt(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(CallString)
            || u_query.startsWith(CallString+" ") ) {
            return true;
        } else {
           return false;
        }

    }


    /**
     * True when the command starts with AUTOCOMMIT in any case.
     */
    private boolean autocommitCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(AutocommitString)
            || u_query.startsWith(AutocommitString+" ") ) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Arguments other than on or off, in any case, only print the expected form. Every path then
     * reads the state back from the connection and prints it, so the message shows what the driver
     * actually holds.
     */
    private void do_autocommitCmd(String query)
        throws SQLException
    {

        String a_patrn = query.substring(AutocommitString.length());
        a_patrn = a_patrn.trim();

        if( a_patrn.equalsIgnoreCase("off") ) {
           con.setAutoCommit( false );
        } else if( a_patrn.equalsIgnoreCase("on") ) {
           con.setAutoCommit( true );
        } else {
           o.println("Form is autocommit ( on | off )");
        }

        if( con.getAutoCommit() ) {
           o.println( "Autocommit is on" );
        } else {
           o.println( "Autocommit is off" );
        }

    } /* end do_autocommitCmd() */

    /**
     * True when the command starts with DISPLAY RESULTS in any case.
     */
    private boolean display_resultsCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(display_resultsString)
            || u_query.startsWith(display_resultsString+" ") ) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sets display_result from on or off; any other argument leaves the flag unchanged, and the
     * current value is printed either way.
     */
    private void do_display_resultsCmd(String query)
    {

        String a_patrn = query.substring(display_resultsString.length());
        a_patrn = a_patrn.trim();

        if( a_patrn.equalsIgnoreCase("off") ) {
           display_result = false;
        } else if( a_patrn.equalsIgnoreCase("on") ) {
           display_result = true;
        } else {
           o.println("Form is display_results ( on | off )");
        }

        if( display_result ) {
           o.println( "display_results is on" );
        } else {
           o.println( "display_results is off" );
        }

    } /* end do_display_resultsCmd() */

    /**
     * True when the command starts with PREPARE in any case.
     */
    private boolean prepareCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(prepareString)
            || u_query.startsWith(prepareString+" ") ) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Prepares the text after PREPARE into pstmt, replacing the previous one, and reports the
     * marker count from ParameterMetaData when it is above zero. The statement is not stored
     * anywhere else until 'save prepared statement' copies it.
     */
    private void do_prepareCmd(String query)
        throws SQLException
    {
        String new_stmt = query.substring(prepareString.length());
        o.println("doing prepare for "+new_stmt);

        new_stmt = new_stmt.trim();
        pstmt = con.prepareStatement(new_stmt);

        ParameterMetaData pmeta = pstmt.getParameterMetaData();
        int n = pmeta.getParameterCount();
        if( n > 0 ) {
           o.println( "There are "+n+" parameters in this stmt." );
        }

    } /* end do_prepareCmd() */


    /**
     * True when the command starts with SAVE PREPARED STATEMENT in any case.
     */
    private boolean savepreparedstmtCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(savepreparedstmtString)
            || u_query.startsWith(savepreparedstmtString+" ") ) {
            return true;
        } else {
            return false;
        }
    } /* end savepreparedstmtCmd() */

    /**
     * With a number, pstmt goes into the first null slot of pstmt_set and the number is recorded
     * at the same index of pstmt_name; without one, pstmt becomes the unnamed statement. A
     * non-numeric argument makes new Integer throw NumberFormatException, which run_jsql prints.
     * For example, 'save prepared statement 7' with slots 0 and 1 taken stores into slot 2 under
     * name 7. Saving under a number already in use fills another slot, and lookups take the first
     * match from slot 0.
     */
    private void do_savepreparedstmtCmd(String query)
        throws SQLException
    {
        String save_str;
        Integer save_n;
        int i;

        save_str = query.substring( savepreparedstmtString.length() );
        save_str = save_str.trim();

        if( save_str.length() != 0 ) {
           save_n = new Integer(save_str);
           if( save_n.intValue() < 0 ) {
               o.println("name for saved prepared statement ("+save_n+") must be >= 0." );
               return;
           }
           for( i=0; i < pstmt_set.length; i++ ) {
              if( pstmt_set[i] == null ) {
                 pstmt_set[i] = pstmt;
                 pstmt_name[i] = save_n.intValue();
                 break;
              }
           }
           // i reaches the array length only when no null slot was found.
           if( i >= pstmt_set.length ) {
              o.println("all available name space in use already." );
              return;
           }
           o.println("prepared statement saved in name slot ["+i+"] with name "+save_n );

        } else {

           unnamed_pstmt = pstmt;
           o.println("prepared statement saved as unnamed prepared statement." );

        }


    } /* end do_savepreparedstmtCmd() */

    /**
     * True when the command starts with EXEC PREPARED STATEMENT in any case.
     */
    private boolean execpreparedstmtCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(execpreparedstmtString)
            || u_query.startsWith(execpreparedstmtString+" ") ) {
            return true;
        } else {
            return false;
        }
    } /* end execpreparedstmtCmd() */

    /**
     * With a number, scans pstmt_name from slot 0 and runs the statement in the first slot whose
     * recorded number matches. Without one, it runs the unnamed statement. Either way execution
     * goes through execute_pstmt, so results and update counts are reported as for prompted
     * statements.
     */
    private void do_execpreparedstmtCmd(String query)
        throws SQLException
    {
        String exec_str;
        Integer exec_n;
        PreparedStatement e_pstmt;
        int i;

        exec_str = query.substring( execpreparedstmtString.length() );
        exec_str = exec_str.trim();

        if( exec_str.length() != 0 ) {
           exec_n = new Integer(exec_str);
           if( exec_n.intValue() < 0 ) {
               o.println("name for execd prepared statement ("+exec_n+") must be >= 0." );
               return;
           }

            e_pstmt = null;
            for( i=0; i < pstmt_set.length; i++ ) {
                if( this.pstmt_name[i] == exec_n.intValue() ) {
                    e_pstmt = this.pstmt_set[i];
                    break;
                }
            }

            if( i > pstmt_set.length || e_pstmt == null ) {
                o.println("cannot find saved prepared statement with name "+exec_n.intValue() );
                return;
            }
            o.println("executing prepared statement from name slot ["+i+"] with name "+exec_n );

        } else {
           // The message shows whether an unnamed statement has been saved.
           e_pstmt = this.unnamed_pstmt;
           o.println("executing  unnamed prepared statement ("
                    +(( e_pstmt == null ) ? "null" : "non-null") +")." );
        }

        this.execute_pstmt(e_pstmt);

    } /* end do_execpreparedstmtCmd() */

    /**
     * True when the command starts with RELEASE PREPARED STATEMENT in any case.
     */
    private boolean releasepreparedstmtCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(releasepreparedstmtString)
            || u_query.startsWith(releasepreparedstmtString+" ") ) {
            return true;
        } else {
            return false;
        }

    } /* end releasepreparedstmtCmd() */

    /**
     * With a number, clears the first slot whose recorded number matches. Its statement becomes
     * null, so a later save can reuse the slot, and its number becomes -1, so later lookups skip
     * it. Without a number, only the unnamed reference is cleared.
     */
    private void do_releasepreparedstmtCmd(String query)
        throws SQLException
    {

        String release_str;
        Integer release_n;
        int i;


        release_str = query.substring( releasepreparedstmtString.length() );
        release_str = release_str.trim();

        if( release_str.length() != 0 ) {
           release_n = new Integer(release_str);
           if( release_n.intValue() < 0 ) {
               o.println("name for released prepared statement ("+release_n+") must be >= 0." );
               return;
           }

           for( i=0; i < this.pstmt_set.length; i++ ) {
              if( this.pstmt_name[i] == release_n.intValue() ) {
                 this.pstmt_set[i] = null;
                 this.pstmt_name[i] = -1;
                 break;
              }
           }
           if( i >= pstmt_set.length ) {
              o.println("cannot find saved prepared statement with name "+release_n.intValue() );
              return;
           }
           o.println("released prepared statement from name slot ["+i+"] with name "+release_n );

        } else {

           this.unnamed_pstmt = null;
           o.println("released  unnamed prepared statement." );

        }

    } /* end do_releasepreparedstmtCmd() */

    /**
     * True when the command starts with SET PARAMETER in any case.
     */
    private boolean setparamCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(setparamString)
            || u_query.startsWith(setparamString+" ") ) {
           return true;
        } else {
           return false;
        }

    }


    /**
     * Splits the argument on whitespace: token 0 is the 1-based marker number and token 1 starts
     * the value. A missing value raises ArrayIndexOutOfBoundsException, which run_jsql prints.
     */
    private void do_setparamCmd(String query)
        throws SQLException
    {
        String tok1;

        String a_patrn = query.substring(setparamString.length());
        a_patrn = a_patrn.trim();

        String[] tokens = a_patrn.split("\\s+");

        Integer Iparam_n=new Integer(tokens[0]);
        // Unboxed to the primitive marker index; a value of 0 or less would make setParams prompt
        // instead of binding.
        int param_n = Iparam_n;

        // quoted values may contain blanks, so take them from the whole argument string
        tok1 = null;
        String[] tokq1, tokq2;
        // For '2 'New York'', the tokens are 2, 'New and York'. Splitting the whole argument on
        // the quote gives 2 followed by New York, so tok1 becomes 'New York' in quotes with its
        // blank kept.
        if( tokens[1].charAt(0) == '\'' ) {
            tokq1 = a_patrn.split("'");
            tok1 = "'"+tokq1[1]+"'";
        } else if( tokens[1].charAt(0) == '"' ) {
            tokq2 = a_patrn.split("\"");
            tok1 = "\""+tokq2[1]+"\"";
        } else {
            tok1 = tokens[1];
        }

        // A positive param_n makes setParams bind this one value to the unnamed saved statement
        // without prompting.
        setParams(unnamed_pstmt, tok1, param_n);


    } /* end do_setparamCmd() */

    /**
     * True when the command starts with SHOW TIME in any case.
     */
    private boolean show_timeCmd(String query)
    {
        String u_query = query.toUpperCase();
        if( u_query.startsWith(show_timeString)
            || u_query.startsWith(show_timeString+" ") ) {
           return true;
        } else {
           return false;
        }

    }

    /**
     * Sets show_time from on or off; any other argument leaves it unchanged, and the current value
     * is printed either way.
     */
    private void do_show_timeCmd(String query)
    {
        String a_patrn = query.substring(show_timeString.length());
        a_patrn = a_patrn.trim();

        if( a_patrn.equalsIgnoreCase("off") ) {
           show_time = false;
        } else if( a_patrn.equalsIgnoreCase("on") ) {
           show_time = true;
        } else {
           o.println("Form is show_time ( on | off )");
        }

        if( show_time ) {
           o.println( "show_time is on" );
        } else {
           o.println( "show_time is off" );
        }

    } /* end do_show_timeCmd() */


    /*
     * Set Parameter marker values
     */
    private void setParams(PreparedStatement stmt, String query_str, int param_n)
        throws SQLException
    {

        // Buffer for the raw console read of each prompted value.
        byte bArray[] = new byte[MAX_SQLSTMTLEN+1];
        String param=null;
        int param_lo = 0, param_hi = 0;

        // param_n 0 or below counts the '?' characters after index 0 in the SQL text and prompts
        // for markers 1 to that count. For example 'select * from t where a=? and b=?' needs 2. A
        // positive param_n binds only that marker and treats query_str as its value.
        if( param_n <= 0 ) {
           int paramCount=0;
           int xq=0;
           while( xq >= 0 ) {
              xq = query_str.indexOf( (int)'?', xq+1 );
              if( xq > 0 ) paramCount++;
           }
           if( paramCount > 0 ) o.println("Parameters Required = " + paramCount);
           param_lo = 1;
           param_hi = paramCount;
        } else {
           param_lo = param_hi = param_n;
        }

        try {
            for (int i=param_lo; i<=param_hi; i++) {
                if( param_n <= 0 ) {
                    o.print("Type parameter no "+i
                        +" (#nnn... for integer,"
                        + " tsyyyy-mm-dd hh:mm:ss.fff for timestamp,"
                        + " dtyyyy-mm-dd for date,"
                        + " LLnnn... for bigint, "
                        + " D#nnn... for decimal, "
                        + " '...' for character, "
                        + " \"...\" for character, "
                        + " otherwise character): ");
                    // Raw read of up to MAX_SQLSTMTLEN bytes from System.in, decoded with the
                    // platform charset and trimmed, so the trailing newline is dropped.
                    int l = System.in.read(bArray,0,MAX_SQLSTMTLEN);
                    param = new String(bArray, 0, l);
                    param = param.trim();

                } else {
                    param = query_str;
                    o.println("setParams: param     = "+param);
                }

                // 'null' in any case binds SQL NULL typed as CHAR.
                if( param.equalsIgnoreCase("null") ) {
                   stmt.setNull(i, java.sql.Types.CHAR);

                /* check for special prefix characters
                /* integer
                */
                } else if( param.charAt(0) == '#' ) {
                   // '#42' binds int 42; a malformed number throws NumberFormatException.
                   Integer Ival = new Integer( param.substring(1) );
                   int ival = Ival.intValue();
                   stmt.setInt(i, ival);
                   o.println("parameter"+i+": integer value "+ival );

                /* bigint */
                } else if( param.charAt(0) == 'L' && param.charAt(1) == 'L' ) {
                   // 'LL' values go through setBigDecimal rather than setLong; for example
                   // 'LL9000000000' binds that exact value.
                   BigDecimal BDval = new BigDecimal( param.substring(2) );
                   stmt.setBigDecimal(i, BDval );
                   o.println("parameter"+i+": biginteger value "+ BDval );

                /* decimal */
                } else if( param.charAt(0) == 'D' && param.charAt(1) == '#' ) {
                   // 'D#12.50' binds BigDecimal 12.50, keeping its scale of 2.
                   BigDecimal BDval = new BigDecimal( param.substring(2) );
                   stmt.setBigDecimal(i, BDval );
                   o.println("parameter"+i+": decimal value "+BDval );

                /* timestamp */
                } else if( param.charAt(0) == 't' && param.charAt(1) == 's' ) {
                   // Timestamp.valueOf requires the form yyyy-mm-dd hh:mm:ss with optional
                   // fractional seconds after the 'ts' prefix.
                   Timestamp ts = Timestamp.valueOf( param.substring(2) );
                   stmt.setTimestamp(i, ts);
                   o.println("parameter"+i+": data value "+ts );

                /* date */
                } else if( param.charAt(0) == 'd' && param.charAt(1) == 't' ) {
                   // 'dt' values use Date.valueOf with yyyy-mm-dd and are bound with a calendar in
                   // the default time zone.
                   Calendar rightNow = Calendar.getInstance();
                   Date dt = Date.valueOf( param.substring(2) );
                   stmt.setDate(i, dt, rightNow);
                   o.println("parameter"+i+": data value "+dt );

                /* char */
                } else if( (param.charAt(0) == '\''
                      && param.charAt( param.length() - 1 ) == '\'')
                   ||
                   (param.charAt(0) == '"' && param.charAt(param.length()-1) == '"'))
                {
                   // Prefixes are tested before quotes, so text such as tsx or LLx is parsed as a
                   // typed value unless it is quoted. Quoted text is bound without its quotes; for
                   // example 'abc' binds abc.
                   stmt.setString(i, param.substring(1,param.length()-1) );
                   o.println("parameter"
                            +i+": character value "+ param.substring(1, param.length()-1) );

                /* defaults to char */
                } else {
                   // Anything left over is bound as the literal string.
                   stmt.setString(i, param );
                   o.println("parameter"+i+": character value "+param );
                }
            }

        }
        catch (Exception ex) {
            // Any parse or bind failure, such as a malformed number or a one-character value
            // hitting charAt(1), stops the remaining markers and prints only a stack trace. The
            // caller then continues as if binding had succeeded.
            ex.printStackTrace ();
        }
    }


    /*
     * Set Call Parameter IN, OUT, INOUT values
     */
    private void setCallParams(CallableStatement stmt)
        throws SQLException
    {

        // Same raw-read buffer as setParams, used for direction and value prompts.
        byte bArray[] = new byte[MAX_SQLSTMTLEN+1];
        String param=null;

        int paramCount=0;
        if (paramCount > 0 ) o.println("Parameters Required = " + paramCount);

        try {
            String paramtype, paramvalue;
            for (int i=0; i<paramCount; i++)
            {
                o.println("Parameter "+i);
                // Loops until a known direction is typed; any other answer repeats the prompt for
                // the same parameter.
                while(true)
                {
                    o.print("    Type IN , OUT or INOUT : ");
                    int l = System.in.read(bArray, 0, MAX_SQLSTMTLEN);
                    paramtype = new String(bArray, 0, l);
                    paramtype=paramtype.trim();
                    paramtype=paramtype.toUpperCase();

                    if( paramtype.equalsIgnoreCase("IN") ) {
                        o.print("    Type ParamValue : ");
                        l = System.in.read(bArray, 0, MAX_SQLSTMTLEN);
                        paramvalue = new String(bArray, 0, l);
                        paramvalue=paramvalue.trim();
                        if( paramvalue.equalsIgnoreCase("null") ) {
                            // JDBC parameter indexes start at 1, hence i+1 for the 0-based loop
                            // counter.
                            stmt.setNull(i+1, java.sql.Types.CHAR);
                        } else {
                            stmt.setString(i+1, paramvalue);
                        }
                    }
                    else if( paramtype.equalsIgnoreCase("INOUT") ) {
                        o.print("    Type ParamValue : ");
                        l = System.in.read(bArray, 0, MAX_SQLSTMTLEN);
                        paramvalue = new String(bArray, 0, l);
                        paramvalue=paramvalue.trim();
                        if( paramvalue.equalsIgnoreCase("null") ) {
                            stmt.setNull(i+1, java.sql.Types.CHAR);
                        } else {
                            stmt.setString(i+1, paramvalue);
                        }
                        // INOUT binds the typed value and also registers the same index as a CHAR
                        // output.
                        stmt.registerOutParameter(i+1, java.sql.Types.CHAR);
                    }
                    else if( paramtype.equalsIgnoreCase("OUT") ) {
                        // OUT only registers the index as a CHAR output; no value is read.
                        stmt.registerOutParameter(i+1, java.sql.Types.CHAR);

                    } else {
                        continue;
                    }

                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace ();
        }

    } /* end setCallParams() */


} /* end class pro_jsql */
