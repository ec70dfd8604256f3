/*
 * Reads a test configuration file in which each line starts with a thread type followed by its
 * parameters, and logs timestamped progress to a log file. main parses the command line and calls
 * execute. execute opens the log and, when pooling is requested, binds pooled data sources through
 * makeBindings. It then parses each line with JDriverTokenizer into an argument table seeded from
 * defaults kept by earlier set and unset lines, and builds a thread object for every other
 * non-empty line. Finally it starts those threads in file order, honouring their syncRequired and
 * waitRequired flags, and waits for all of them to end before closing the log.
 */
package jdbc.jdriver;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class JDriver {
    
    public JDriver() {
    }

    /**
     * Only prints; every caller exits with status 1 afterwards, including for -help.
     */
    public static void printUsage() {
        System.out.println("\nUsage: java JDriver [-options]\n");
	System.out.println("where options include:");
        System.out.println("    -user <user>         Default is current user");
        System.out.println("    -password <passwd>   User password");
        System.out.println("    -db <database>       Database name");
        System.out.println("    -S <service|port>    Service name/port number");
        System.out.println("    -H <host>            Default is localhost");
        System.out.println("    -pool                Use connection pooling");
        System.out.println("    -dsname <sourcename> DataSource name");
        System.out.println("    -cfgfile <infile>    Test configuration file");
        System.out.println("    -logfile             Log file name");
        System.out.println("    -debug               Show debug information");
        System.out.println("    -help                Displays this text");
        System.out.println();

        System.out.println("Notes:");
        System.out.println();

        System.out.println("1.) The -db option need not preceed the database");
        System.out.println("    specification if it is the first token");

        System.out.println("2.) The datasource name defaults to the db name");

        System.out.println("3.) The test configuration file name is mandatory");

        System.out.println("4.) If the log file is not specified,");
        System.out.println("    it defaults to jdriver_log.txt");

        System.out.println("5.) The debug flag is passed to the threads");
        System.out.println("    The output depends on how the thread is coded");

    }

    /**
     * Timestamp prefix for driver log lines; the two trailing spaces separate it from the "tid"
     * text that follows.
     */
    private String logTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
	Calendar cal = Calendar.getInstance();	
	return sdf.format(cal.getTime());
    }

    /**
     * Right-aligns n in five characters and appends a space: 7 gives "    7 ". Longer numbers keep
     * only their last five characters, so 123456 gives "23456 ".
     */
    private String intToStr(int n) {
	String sn = "     " + n;
	sn = sn.substring(sn.length() - 5, sn.length());
	sn = sn + " ";
	return sn;
    }

    /**
     * Binds two objects in a file-system JNDI context rooted at the working directory: an
     * OpenEdgeDataSource under dbname plus "db" and a PooledConnectionDataSource under dbname plus
     * "cp", so "sales" gives salesdb and salescp. Any failure exits with status 1.
     */
    private void makeBindings(String dbname, String host, String service,
			      String username, String password) {
	int serviceNumber = 0;
	String dsname = dbname + "db";
	String cpdsname = dbname + "cp";
        // The port must parse as an int for setPortNumber, so an empty or non-numeric service ends
        // the program before any naming call.
        if (service.equals("")) {
	    System.out.println("Service/port must be specified as an " +
                               "integer when using connection pooling");
            System.exit(1);
	}
        try {
	    serviceNumber = Integer.parseInt(service);
	} catch (NumberFormatException e) {
	    System.out.println("Illegal port/service specification - " +
                               "connection pooling requires an integer");
	    System.exit(1);
	}

	Hashtable env = new Hashtable(11);
	env.put(Context.INITIAL_CONTEXT_FACTORY,
		"com.sun.jndi.fscontext.RefFSContextFactory");
	env.put(Context.PROVIDER_URL, "file:.");

        try {
	    // Get a context
	    DirContext ctx = new InitialDirContext(env);
	    
	    // Create an OpenEdgeDataSource
	    OpenEdgeDataSource ds = new OpenEdgeDataSource();
	    ds.setDatabaseName(dbname);
	    ds.setUser(username);
	    ds.setPassword(password);
	    ds.setServerName(host);
	    ds.setPortNumber(serviceNumber);
	    ds.setDescription("DataSource for " + dbname);
    
	    // Create a PooledConnectionDataSource
	    PooledConnectionDataSource cpds = new PooledConnectionDataSource();
	    // The pool data source is given the same name that ds is bound under below, which ties the
	    // two bindings together.
	    cpds.setDataSourceName(dsname);
	    cpds.setDescription("ConnectionPoolDataSource for " + dbname);

	    // Unbind any previous data source
	    try {
		// Unbinding first lets a rerun replace bindings kept from an earlier run; a missing name
		// is the first-run case and is ignored.
		ctx.unbind(dsname);
	    } catch (NameNotFoundException e) { ; }
	    // Unbind any previous connection pool data source
	    try {
		ctx.unbind(cpdsname);
	    } catch (NameNotFoundException e) { ; }
	 
            // Bind the data source and connection pool data source
	    ctx.bind(dsname, ds);
	    ctx.bind(cpdsname, cpds);

	    ctx.close();

	} catch (NamingException e) {
	    System.out.println("Unable to bind DataSource and/or " +
			       "ConnectionPoolDataSource");
	    System.out.println("Program exiting");
	    System.exit(1);
	}
    }

    /**
     * Opens the log, makes pool bindings if asked, turns every configuration line into a thread
     * object or a change of defaults, and only after the whole file is parsed starts the threads.
     * A class that cannot be loaded or instantiated therefore exits with status 1 before any
     * thread has run.
     */
    public void execute(String username, String password, String dbname,
                        String host, String service, String configFile,
			String dataSourceName, boolean debugFlag,
                        boolean poolFlag, String logFileName) {
	String configLine;
	// Thread objects in configuration-file order; the start loop walks it by position.
	Vector threadVector = new Vector();
        // lastSyncIndex is the first position started since the last syncRequired thread;
        // currentThreadIndex is the position of the next thread to start.
        int threadCount = 0, lastSyncIndex = 0, currentThreadIndex = 0;
	String threadName = "";
	// Counts lines read so far that start with sync, set or unset; subtracting it from threadCount
	// numbers the other thread types 1, 2, 3 and so on.
	int syncCount = 0;
	String tid = "";
	PrintWriter logFileHandle = null;
	// Parameter/value defaults built by set and unset lines and copied into every later line's
	// table.
	Hashtable defaultArgs = new Hashtable();

	/* Create log file */
	try {
	    FileOutputStream fileOut = new FileOutputStream(logFileName);
	    // Autoflush is on, so each println reaches the file at once.
	    logFileHandle = new PrintWriter(fileOut, true);
	} catch (FileNotFoundException f) {
	    System.err.println("Unexpected log file creation error: "
				    + f.getMessage());
	    System.exit(1);
        } catch (IOException e) {
            System.err.println("Unexpected I/O exception: "
			       + e.getMessage());
            System.exit(1);
        }
	// The bindings exist before any thread is built or started.
	if (poolFlag) makeBindings(dbname, host, service, username, password);

	/* Read configuration file line-by-line, creating a thread for
	   each line. */
	try {
	    BufferedReader configFileIn =
                new BufferedReader(new FileReader(configFile));
      
	    // Main loop - read config file and create threads
	    while (true) {
		configLine = configFileIn.readLine();
		if (configLine == null) break;

		JDriverTokenizer jdtk = new JDriverTokenizer(configLine);
		
		if (jdtk.hasMoreTokens()) {
		   threadName = jdtk.getToken();
	       
		   // A blank or comment-only line preprocesses to empty text, so its first getToken
		   // returns null and the line is skipped.
		   if (threadName != null) {

		      // Set default & initial parameters for this statement
		      Enumeration argEnumKeys = defaultArgs.keys();
		      int argTableSize = defaultArgs.size();
		      Hashtable argList = new Hashtable(argTableSize);
		      for (int i = 0; i < argTableSize; i++) {
		         String argParam = (String) argEnumKeys.nextElement();
		         String argValue = (String) defaultArgs.get(argParam);
		         argList.put(argParam, argValue);
		      }

		      if (threadName.equals("sync") || threadName.equals("ddl")
			  || threadName.equals("set") ||
			  threadName.equals("unset") ||
			  threadName.equals("sleep") ||
			  threadName.equals("sh") ||
			  threadName.equals("syncsh")) {
			   threadName.toLowerCase();
			   // Counted so that the ids of the other thread types skip these lines.
			   if (threadName.equals("sync") ||
				       threadName.equals("set") ||
				       threadName.equals("unset")) {
			      syncCount++;
			   }

		      }
		   
		      // Place remaining parameter/value pairs in the argument list
		      while (jdtk.hasMoreTokens()) {
		         String parameter = jdtk.getToken();
		         String value = "";
		         if (jdtk.hasMoreTokens()) value = jdtk.getToken();
		         // After the last pair hasMoreTokens is still true, so the next read returns null
		         // and the loop ends here.
		         if (parameter == null) break;
		         if (value == null) value = "";
		         if (value.equals("=")) {
			    value = jdtk.getToken();
			    if (value == null) { value = ""; }
			 }
		         // For unset only the parameter names matter: "unset a b" arrives as a, =, "", b
		         // and removes both a and b from the copy.
		         if (threadName.equals("unset")) argList.remove(parameter);
			 else argList.put(parameter, value);
		      }
         
		      // Create a thread id
		      if (threadName.equals("sync") || threadName.equals("set") ||
			  threadName.equals("unset")) {
			 // sync, set and unset lines get id "    0 "; other lines get threadCount minus
			 // syncCount, so lines set, jobA, sync, jobB get ids 0, 1, 0, 2.
			 tid = intToStr(0);
			 threadCount++;
		      }
		      else {
                         threadCount++;
                         tid = intToStr(threadCount - syncCount);
		      }
		      if (threadName.equals("set") || threadName.equals("unset")) {

			 // Store the current arguments as the new defaults
			 argEnumKeys = argList.keys();
			 argTableSize = argList.size();
			 // The edited copy becomes the new defaults, so a set or unset line affects every
			 // later line until another one changes it.
			 defaultArgs = new Hashtable(argTableSize);
			 for (int i = 0; i < argTableSize; i++) {
			    String argParam = (String) argEnumKeys.nextElement();
			    String argValue = (String) argList.get(argParam);
			    defaultArgs.put(argParam, argValue);
			 }
	
		      } else {

			 // Default arguments
			 argList.put("$username", username);
			 // These run-wide $ entries, together with $username above, are put after the line's
			 // own pairs, so they replace any same-named pair from the configuration file.
			 argList.put("$password", password);
			 argList.put("$dbname", dbname);
			 argList.put("$host", host);
			 argList.put("$service", service);
			 argList.put("$dsname", dataSourceName);
			 // These first words build the matching built-in class from the argument table, log
			 // writer, flags and id; any other word is taken as a class name.
			 if (threadName.equals("sync") || threadName.equals("ddl") ||
			     threadName.equals("sh") || threadName.equals("syncsh") ||
			     threadName.equals("sleep")) {
			    if (threadName.equals("sync")) {
			       sync s = new sync(argList, logFileHandle,
							      debugFlag, poolFlag, tid);
			       threadVector.addElement(s);
			    }
			    if (threadName.equals("ddl")) {
			       ddl d = new ddl(argList, logFileHandle,
							    debugFlag, poolFlag, tid);
			       threadVector.addElement(d);
			    }
			    if (threadName.equals("sh")) {
			       sh s = new sh(argList, logFileHandle,
							      debugFlag, poolFlag, tid);
			       threadVector.addElement(s);
			    }
			    if (threadName.equals("syncsh")) {
			       syncsh s = new syncsh(argList, logFileHandle,
							      debugFlag, poolFlag, tid);
			       threadVector.addElement(s);
			    }
			    if (threadName.equals("sleep")) {
			       sleep s = new sleep(argList, logFileHandle,
							      debugFlag, poolFlag, tid);
			       threadVector.addElement(s);
			    }
			 } else {
			    // Any other first word must be a name Class.forName can load, such as
			    // jdbc.jdriver.JDump, with a no-argument constructor, and the result is cast to
			    // ThreadParent. Its fields are then assigned directly rather than through a
			    // constructor.
			    ThreadParent newThreadParent =
			       (ThreadParent) Class.forName(threadName).newInstance();
			    newThreadParent.argList = argList;
			    // Assigned through the class name, so this one log writer is shared by every
			    // ThreadParent.
			    ThreadParent.logFileHandle = logFileHandle;
			    newThreadParent.threadDebugFlag = debugFlag;
			    newThreadParent.threadPoolFlag = poolFlag;
			    newThreadParent.threadID = tid;
			    threadVector.addElement(newThreadParent);
			 }
                      }
                   }
		}
            }
	    configFileIn.close();
	} catch (FileNotFoundException fnf) {
	    // Parse and load errors go to both the console and the log, then exit with status 1.
	    System.out.println("Error - configuration file '" + configFile +
                               "' not found");
	    logFileHandle.println(logTime() + "tid " + intToStr(0) +
                "Error - configuration file '" + configFile + "' not found");
	    System.exit(1);
	} catch (IOException e) {
	    System.out.println("IO Exception received!");
	    logFileHandle.println(logTime() + "tid " + intToStr(0) +
                "IO Exception received!");
	    System.exit(1);
        } catch (ClassNotFoundException ex) {
           System.out.println("Class '" + threadName + "' not found!");
           logFileHandle.println(logTime() + "tid " + intToStr(0) + 
             "Class '" + threadName + "' not found!");
           System.exit(1);
        } catch (InstantiationException ex) {
           System.out.println("Class '" + threadName + "' instantiation error!");
           logFileHandle.println(logTime() + "tid " + intToStr(0) + 
             "Class '" + threadName + "' instantiation error!");
           System.exit(1);
        } catch (IllegalAccessException ex) {
           System.out.println("Illegal access error!");
           logFileHandle.println(logTime() + "tid " + intToStr(0) +
             "Illegal access error!");
           System.exit(1);
        }

	// Start threads and ensure that any threads that require
	// synchronization are not running in parallel with other threads

	boolean threadsRunning = true;
	System.out.println("Threads created - calling start...");
	logFileHandle.println(logTime() + "tid " + intToStr(0) +
                              "Threads created - calling start...");
	logFileHandle.flush();
	// Starts threads one by one in file order. Before a syncRequired thread starts, every thread
	// started since the previous syncRequired one must have ended, and after it starts nothing
	// else starts until it ends. A waitRequired thread also blocks later starts until it ends,
	// without waiting for earlier ones. For A, B, S, C with S syncRequired: A and B start, S waits
	// for both and runs alone, then C starts.
	Enumeration threadEnum = threadVector.elements();
	while(threadEnum.hasMoreElements()) {
	    if (((ThreadParent)
                 threadVector.elementAt(currentThreadIndex)).syncRequired) {
		threadsRunning = true;
		while (threadsRunning) {
		    threadsRunning = false;
		    for (int i = lastSyncIndex; i < currentThreadIndex; i++) {
		        threadsRunning |=(((Thread) (threadVector.elementAt(i)))
                                              .isAlive());
	            }
		    if (threadsRunning) {
		        try { Thread.sleep(100); } catch (Exception e) {;}
		    }
		}
		// Later syncRequired threads wait only on threads started after this one.
		lastSyncIndex = currentThreadIndex + 1;
	    }
	    ((Thread) threadEnum.nextElement()).start();
            // Moving in step with threadEnum keeps currentThreadIndex at the position of the next
            // thread, so currentThreadIndex - 1 below is the thread just started.
            currentThreadIndex++;
	    // A syncRequired thread runs alone: polling every 100 ms, nothing else starts until it has
	    // ended.
	    if (((ThreadParent)
                 threadVector.elementAt(currentThreadIndex - 1)).syncRequired) {
	        while((((Thread) threadVector.elementAt(currentThreadIndex - 1))
                              .isAlive())) {
    	            try { Thread.sleep(100); } catch (Exception e) {;}
		}
	    }
	    // waitRequired blocks later starts the same way, but unlike syncRequired it never waited
	    // for earlier threads before starting.
	    if (((ThreadParent)
                 threadVector.elementAt(currentThreadIndex - 1)).waitRequired) {
	        while((((Thread) threadVector.elementAt(currentThreadIndex - 1))
                              .isAlive())) {
    	            try { Thread.sleep(100); } catch (Exception e) {;}
		}
	    }
        }
	// Polls every 100 ms until no thread in the vector is alive; the sleep runs even on the final
	// pass.
	threadsRunning = true;
	while (threadsRunning) {
	    threadsRunning = false;
	    Enumeration threadCheck = threadVector.elements();
	    while(threadCheck.hasMoreElements()) {
	        threadsRunning |= ((Thread) threadCheck.nextElement()).isAlive(); 
	    }
    	    try { Thread.sleep(100); } catch (Exception e) {;}
	}

	System.out.println("All threads done!");
	logFileHandle.println(logTime() + "tid " + intToStr(0) +
                              "All threads done!");
	logFileHandle.close();
    }
     
    public static void main(String[] args) {
	// Defaults are the current user, an empty password, localhost and jdriver_log.txt; database,
	// service and configuration file have none and are checked after parsing.
	String username     = System.getProperty("user.name");
        String password     = "";
        String dbname       = "";
	String dsname       = "";
        String hostname     = "localhost";
        String service      = "";
        String configFile   = "";
	boolean debugFlag   = false;
	boolean poolFlag    = false;
	String logFileName  = "jdriver_log.txt";

        //Iterate through the command line arguments
	for (int argp = 0; argp < args.length; argp++) {
	    boolean argRead = false;
	    // -help is matched ignoring case; every other option must match exactly.
	    if (args[argp].equalsIgnoreCase("-help")) {
                JDriver.printUsage();
	        System.exit(1);
	    }
	    
	    if (args[argp].equals("-user")) {
                // Each option that takes a value consumes the next argument; with none left it
                // prints usage and exits.
                if (argp + 1 < args.length) {
		    argRead = true;
                    username = args[argp + 1];
		    argp++;
                } else {
	            JDriver.printUsage();
	            System.exit(1);
                }
	    }

	    if (args[argp].equals("-password")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    password = args[argp + 1];
		    argp++;
                } else {
	             JDriver.printUsage();
	             System.exit(1);
                }
	    }

	    if (args[argp].equals("-db")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    dbname = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
	            System.exit(1);
		}
	     }

	    if (args[argp].equals("-H")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    hostname = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
	            System.exit(1);
		}
	    }

	    if (args[argp].equals("-S")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    service = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
		    System.exit(1);
		}
	    }

	    if (args[argp].equals("-cfgfile")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    configFile = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
		    System.exit(1);
		}
	    }

	    if (args[argp].equals("-logfile")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    logFileName = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
		    System.exit(1);
		}
	    }
		
	    if (args[argp].equals("-dsname")) {
                if (argp + 1 < args.length) {
		    argRead = true;
                    dsname = args[argp + 1];
		    argp++;
                } else {
		    JDriver.printUsage();
		    System.exit(1);
		}
	    }
		
	    if (args[argp].equals("-debug")) {
		debugFlag = true;
		argRead = true;
	    }

	    if (args[argp].equals("-pool")) {
		poolFlag = true;
		argRead = true;
	    }

	    // An argument that no option claimed becomes the database name if none is set yet, so
	    // "java JDriver mydb -S 5000 -cfgfile t.cfg" works; later strays are reported and ignored.
	    if (! argRead) {
		if (dbname.equals(""))
			dbname = args[argp];
		else
			System.out.println("Unrecognized argument - \""
			+ args[argp] + "\"");
	    }
	}

	if (dsname.equals("")) dsname = dbname;

	// Fall back to the default log file name if an empty one was given

	if (logFileName.equals("")) logFileName = "jdriver_log.txt";

	// All three are required: each missing one is named, usage is printed and the program exits
	// with status 1.
	if (dbname.equals("") ||
	    service.equals("") || configFile.equals("")) {
	    System.out.println("");
	    if (dbname.equals(""))
            System.out.println("*** Database name not specified");
	    if (service.equals(""))
	    System.out.println("*** Service number not specified");
	    if (configFile.equals(""))
	    System.out.println("*** Configuration file name not specified");
	    JDriver.printUsage();
	    System.exit(1);
	}

	JDriver jdriver = new JDriver();
	jdriver.execute(username, password, dbname, hostname, service,
                        configFile, dsname, debugFlag, poolFlag, logFileName);
    }
}
