package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class BkmakeGen {
    public static void main(String[] args) {
	String schemaFile = "stress.sql";
	String structureFile = "source.st";
	String jdriverFile = "insert_template.cfg";

	PrintWriter schemaPw = null;
	FileOutputStream schemaFileOut = null;
	PrintWriter structPw = null;
	FileOutputStream structFileOut = null;
	PrintWriter jdriverPw = null;
	FileOutputStream jdriverFileOut = null;

	int areaNum = 0;
	int numTables = 0;
	int dbClust = 1;
	int varcharSize = 1500;
	String username = "USER";
	String password = "PASS";
	String proexe = "PROEXE";

	String dbname="repltest";

	// With no arguments the program prints its usage and exits with status 1 before any output
	// file is opened, so existing files stay untouched.
	if (args.length == 0) {
	    System.out.println("Missing arguments - invocation:\n");
	    System.out.println("java BkmakeGen numTables");
	    System.out.println("[username] [password] [value-of-PROEXE]");
	    System.out.println("[dbname] [db-cluster-size] [vchar-field-size]");
	    System.exit(1);
	}

	try {
	    // A numTables of zero or less skips every per-table loop, leaving only the customer table,
	    // the schema area, the user and the two shell commands.
	    numTables = Integer.parseInt(args[0]);
	} catch (NumberFormatException ne) {
	    System.out.println("Invalid value for number of tables: " + args[0]);
	    System.exit(1);
	}

	if (args.length > 1) {
	    username = args[1];
	}
	if (args.length > 2) {
	    password = args[2];
	}
	if (args.length > 3) {
	    proexe = args[3];
	}
	if (args.length > 4) {
	    dbname = args[4];
	}
	// Arguments are positional, with the cluster size at args[5] and the varchar length at
	// args[6]; a later value can only be given if all earlier ones are.
	if (args.length > 5) {
	    try {
		dbClust = Integer.parseInt(args[5]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for cluster size: " + args[5]);
		System.exit(1);
	    }
	}
	if (args.length > 6) {
	    try {
		varcharSize = Integer.parseInt(args[6]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for vchar length: " + args[6]);
		System.exit(1);
	    }
	}

	try {
	    // Each FileOutputStream truncates any existing file of that name. An open failure is
	    // handled by the IOException handler, and files opened before it are left empty.
	    schemaFileOut = new FileOutputStream(schemaFile);
	    schemaPw = new PrintWriter(schemaFileOut);
	    structFileOut = new FileOutputStream(structureFile);
	    structPw = new PrintWriter(structFileOut);
	    jdriverFileOut = new FileOutputStream(jdriverFile);
	    jdriverPw = new PrintWriter(jdriverFileOut);
	    
	    // Create the customer table with a single record

	    schemaPw.println("create table pub.customer (custnum int, name varchar(20),");
	    schemaPw.println("       balance decimal(10,3));");
	    schemaPw.println("create index custindex on pub.customer (custnum);");
	    schemaPw.println("insert into pub.customer values (1, 'Bill Gates', 1000000);\n");
	    
	    // First, build the master structure file

	    structPw.println("b .\n");

	    // Schema area

	    structPw.println("d \"Schema Area\":6,1;1 .\n");

	    // Generate data area, index area descriptors for each table.
	    // The cluster size given on the command line is used for
	    // every area.

	    for (int i = 0; i < numTables; i++) {

		// Four areas are used for each table number: a data and an
		// index area for the parent, and the same for the child.

		areaNum = (i * 4) + 7;

		// Two areas, one for data and one for index.

		structPw.println("d \"Data Area " + (i*2+1) + "\":" + (areaNum) + ",1;"
				 + dbClust + " .");
		// Table i takes area numbers 7+4i to 10+4i, starting right after schema area 6. For i = 1
		// that is areas 11 to 14, named Data and Index Area 3 and 4.
		structPw.println("d \"Index Area " + (i*2+1) + "\":" + (areaNum+1) + ",1;"
				 + dbClust + " .\n");
				 
		// Two more areas for the other set of records

		structPw.println("d \"Data Area " + (i*2+2) + "\":" + (areaNum+2) + ",1;"
				 + dbClust + " .");
		structPw.println("d \"Index Area " + (i*2+2) + "\":" + (areaNum+3) + ",1;"
				 + dbClust + " .\n");
	    }

	    // Create the parent/child tables and their indexes in the
	    // areas defined above

	    for (int i = 0; i < numTables; i++) {

		// The schema refers to areas only by name, so the (i*2+1)/(i*2+2) naming must stay in step
		// with the structure loop.
		areaNum = (i * 4) + 7;

		// Two areas, one for data and one for index.  The parent table.

		schemaPw.println("create table pub.parent" + (i+1) + " (v1 int not null, v2 character varying("
				 + varcharSize + "),");
		// v1 is not null and the primary key so the child's foreign key below has a key to
		// reference.
		schemaPw.println("       primary key (v1)) area \"Data Area " + (i*2+1) + "\";");
				 
		schemaPw.println("create index pindex" + (i+1) + "a on pub.parent" +
				 (i+1) + " (v1) " + "area \"Index Area " + (i*2+1) + "\";");

		// Two areas, one for data and one for index.  The child table.

		schemaPw.println("\ncreate table pub.child" + (i+1) + " (f1 int, " +
			"f2 character varying(" + varcharSize + "),");
		// The foreign key names pub.parentN, so each parent must be written before its child.
		schemaPw.println("       foreign key (f1) references pub.parent" + (i+1) + "(v1)) " +
			 "area \"Data Area " + (i*2+2) + "\";");
		schemaPw.println("create index cindex" + (i+1) + "a on pub.child" +
				 (i+1) + " (f1) area \"Index Area " + (i*2+2) + "\";\n");
	    }

	    // Create a user

	    schemaPw.println("create user '" + username + "', '" + password + "';\n");

	    // Give the user dba privilege for simplicity

	    schemaPw.println("grant dba to " + username + ";\n");
	    schemaPw.println("commit;");

	    // First part of driver file

	    jdriverPw.println("# Set the various common parameters\n");

	    jdriverPw.println("set field=v1 upfield1=v2 subfield=f1 upfield2=f2");
	    // len repeats the varchar size used for v2 and f2, so both come from the same variable.
	    jdriverPw.println("set pause=0 retry=5 len=" + varcharSize + " commit " +
			      "children=10 compause=600 commitfreq=0\n");

	    // Driver phases - for each table, create parent records 1-100
	    // in five insert threads.

	    jdriverPw.println("# Record creation phase");

	    for (int i = 0; i < numTables; i++) {
		jdriverPw.println("\nset table=pub.parent" + (i+1) + " subtable=pub.child" + (i+1) + "\n");
		// The five ranges are fixed and contiguous, covering parents 1 to 100 in every table
		// whatever the other arguments.
		jdriverPw.println("jdbc.asa2.JInsertASA2 start=1  end=20");
		jdriverPw.println("jdbc.asa2.JInsertASA2 start=21 end=40");
		jdriverPw.println("jdbc.asa2.JInsertASA2 start=41 end=60");
		jdriverPw.println("jdbc.asa2.JInsertASA2 start=61 end=80");
		jdriverPw.println("jdbc.asa2.JInsertASA2 start=81 end=100");
	    }

	    // Sleep, then run one small transaction with upbal.p

	    jdriverPw.println("\n#");
	    jdriverPw.println("# Now, sleep for one minute and then execute an mpro command");
	    jdriverPw.println("# that executes one small transaction.  This will force the transactions");
	    jdriverPw.println("# to be backed out during logical undo, rather than physical undo");
	    jdriverPw.println("#\n");
	    // 60000 ms is the one minute announced in the generated comment above it.
	    jdriverPw.println("sleep time=60000\n");

	    // The values are joined with single spaces, so a value containing a space becomes several
	    // words of the shell command.
	    jdriverPw.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username +
			      " -P " + password + " " +
			      "-b -p upbal.p\"\n");

	    // Sleep again, then crash the database after the record creates.

	    jdriverPw.println("#");
	    jdriverPw.println("# Finally, sleep for 30 seconds and then crash the database.  The -param");
	    jdriverPw.println("# value is the number of record creates that the program should wait for.");
	    jdriverPw.println("# This is the total created by the JInsert threads.");
	    jdriverPw.println("#\n");
	    // 30000 ms is the 30 seconds announced above.
	    jdriverPw.println("sleep time=30000\n");

	    jdriverPw.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username +
			      " -P " + password + " " +
			      "-b -p manyinsert.p -Z 10 -param RECCNT\"");

	    // Closing each PrintWriter flushes its buffer and closes the stream beneath it; without
	    // this the files may be left short or empty.
	    schemaPw.close();
	    structPw.close();
	    jdriverPw.close();
	} catch(IOException e) {
	    System.out.println("I/O Exception: " + e.getMessage());
	    System.exit(1);
	}
    }
}
