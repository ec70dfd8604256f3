package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class GrowShrinkGen {
    /**
     * NUMKIDS is both the children= value in the insert files and the multiplier in opsCrashPoint,
     * so both must change together.
     */
    public final static int NUMKIDS = 10;

    public static void main(String[] args) {
	String schemaFile = "stress.sql";
	String structureFile = "source.st";
	String jdriverInsFileA = "inserta.cfg";
	String jdriverInsFileB = "insertb.cfg";
	String jdriverDelFileA = "deletea.cfg";
	String jdriverDelFileB = "deleteb.cfg";

	PrintWriter schemaPw = null;
	FileOutputStream schemaFileOut = null;
	PrintWriter structPw = null;
	FileOutputStream structFileOut = null;
	PrintWriter jdriverInsPwA = null;
	FileOutputStream jdriverInsFileOutA = null;
	PrintWriter jdriverInsPwB = null;
	FileOutputStream jdriverInsFileOutB = null;
	PrintWriter jdriverDelPwA = null;
	FileOutputStream jdriverDelFileOutA = null;
	PrintWriter jdriverDelPwB = null;
	FileOutputStream jdriverDelFileOutB = null;

	int areaNum = 0;
	int numTables = 0;
	int recsPerThread = 100;
	int threadsPerTable = 1;
	int recsPerTable = 100;
	int dbClust = 1;
	int crashPercent = 100;
	int opsCrashPoint = 0;
	int varcharSize = 100;

	String username = "USER";
	String password = "PASS";
	// The defaults differ from the other generators: proexe is "_progres" and dbname is
	// "growshrink".
	String proexe = "_progres";

	String dbname = "growshrink";

	if (args.length == 0) {
	    System.out.println("Missing arguments - invocation:\n");
	    System.out.println("java GrowShrinkGen numTables [recsPerThread]");
	    System.out.println("[threadsPerTable] [username] [password]");
	    System.out.println("[dbname] [db-cluster-size] [crash-percent]");
	    System.out.println("[value-of-PROEXE] [vchar-field-size]");
	    System.exit(1);
	}

	try {
	    numTables = Integer.parseInt(args[0]);
	} catch (NumberFormatException ne) {
	    System.out.println("Invalid value for number of tables: " + args[0]);
	    System.exit(1);
	}

	// Arguments are positional: recsPerThread 1, threadsPerTable 2, username 3, password 4, dbname
	// 5, cluster 6, crash percent 7, proexe 8, varchar length 9.
	if (args.length > 1) {
	    try {
		recsPerThread = Integer.parseInt(args[1]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for records per thread: " + args[1]);
		System.exit(1);
	    }
	}

	if (args.length > 2) {
	    try {
		threadsPerTable = Integer.parseInt(args[2]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for threads per table: " + args[2]);
		System.exit(1);
	    }
	}

	if (args.length > 3) {
	    username = args[3];
	}
	if (args.length > 4) {
	    password = args[4];
	}
	if (args.length > 5) {
	    dbname = args[5];
	}
	if (args.length > 6) {
	    try {
		dbClust = Integer.parseInt(args[6]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for cluster size: " + args[6]);
		System.exit(1);
	    }
	}
	if (args.length > 7) {
	    try {
		// Values outside 0..100 are clamped; a non-numeric value leaves the default of 100.
		crashPercent = Integer.parseInt(args[7]);
		if (crashPercent > 100) {
		    System.out.println("Crash percentage can't exceed 100");
		    System.out.println("Setting to 100 percent");
		    crashPercent = 100;
		}
		if (crashPercent < 0) {
		    System.out.println("Crash percentage can't be less than 0");
		    System.out.println("Setting to 0 percent");
		    crashPercent = 0;
		}
	    } catch (NumberFormatException ne) {
		// Not an error, has a default value
	    }
	}
	if (args.length > 8) {
	    proexe = args[8];
	}
	if (args.length > 9) {
	    try {
		varcharSize = Integer.parseInt(args[9]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for vchar length: " + args[9]);
		System.exit(1);
	    }
	}

	// Record total # of records per table

	recsPerTable = recsPerThread * threadsPerTable;

	// Record total number of operations that should succeed before
	// the database is crashed.

	opsCrashPoint = (1 + NUMKIDS) * recsPerTable * numTables * crashPercent/100;

	// opsCrashPoint counts each parent plus its NUMKIDS children over all tables, multiplying
	// before dividing so it truncates only once. For example, 2 tables, 100 records and 50 percent
	// give 11*100*2*50/100 = 1100, and 0 percent gives 0.
	try {
	    schemaFileOut = new FileOutputStream(schemaFile);
	    schemaPw = new PrintWriter(schemaFileOut);
	    structFileOut = new FileOutputStream(structureFile);
	    structPw = new PrintWriter(structFileOut);
	    jdriverInsFileOutA = new FileOutputStream(jdriverInsFileA);
	    jdriverInsPwA = new PrintWriter(jdriverInsFileOutA);
	    jdriverInsFileOutB = new FileOutputStream(jdriverInsFileB);
	    jdriverInsPwB = new PrintWriter(jdriverInsFileOutB);
	    jdriverDelFileOutA = new FileOutputStream(jdriverDelFileA);
	    jdriverDelPwA = new PrintWriter(jdriverDelFileOutA);
	    jdriverDelFileOutB = new FileOutputStream(jdriverDelFileB);
	    jdriverDelPwB = new PrintWriter(jdriverDelFileOutB);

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
		// Table i takes areas 7+4i to 10+4i after schema area 6, named Data and Index Area 2i+1
		// and 2i+2.
		structPw.println("d \"Index Area " + (i*2+1) + "\":" + (areaNum+1) + ",1;"
				 + dbClust + " .\n");
				 
		// Two more areas for the other set of records

		structPw.println("d \"Data Area " + (i*2+2) + "\":" + (areaNum+2) + ",1;"
				 + dbClust + " .");
		structPw.println("d \"Index Area " + (i*2+2) + "\":" + (areaNum+3) + ",1;"
				 + dbClust + " .\n");
	    }

	    // Create the customer table with a single record

	    schemaPw.println("create table pub.customer (custnum int, name varchar(20),");
	    schemaPw.println("       balance decimal(10,3));");
	    schemaPw.println("create index custindex on pub.customer (custnum);");
	    schemaPw.println("insert into pub.customer values (1, 'Bill Gates', 1000000);\n");

	    // Create the parent/child tables and their indexes in the
	    // areas defined above

	    for (int i = 0; i < numTables; i++) {

		// The schema refers to areas only by name, so this naming must match the structure loop.
		areaNum = (i * 4) + 7;

		// Two areas, one for data and one for index.  The parent table.

		schemaPw.println("create table pub.parent" + (i+1) + " (v1 int, v2 character varying("
				 + varcharSize + "))" +
				 " area \"Data Area " + (i*2+1) + "\";");
		schemaPw.println("create index pindex" + (i+1) + "a on pub.parent" +
				 (i+1) + " (v1) " + "area \"Index Area " + (i*2+1) + "\";\n");

		// Two areas, one for data and one for index.  The child table.

 		schemaPw.println("create table pub.child" + (i+1) + " (f1 int, " +
				 "f2 character varying(" + varcharSize + "))" +
 		                 " area \"Data Area " + (i*2+2) + "\";");
		schemaPw.println("create index cindex" + (i+1) + "a on pub.child" +
				 (i+1) + " (f1) area \"Index Area " + (i*2+2) + "\";\n");
	    }

	    // Create a user

	    schemaPw.println("create user '" + username + "', '" + password + "';\n");

	    // Give the user dba privilege for simplicity

	    schemaPw.println("grant dba to " + username + ";\n");
	    schemaPw.println("commit;");

	    // First part of driver file

	    jdriverInsPwA.println("# Set the various common parameters\n");
	    jdriverInsPwB.println("# Set the various common parameters\n");

	    // A and B share the same len and children settings, so records created by either have the
	    // same shape.
	    jdriverInsPwA.println("set len=" + varcharSize + " children=" +
	    	NUMKIDS + " autocommit\n");
	    jdriverInsPwB.println("set len=" + varcharSize + " children=" +
	    	NUMKIDS + " autocommit\n");

	    // Driver phases - for each table, split the parent records
	    // among threadsPerTable insert threads.

	    jdriverInsPwA.println("# Record creation phase");
	    jdriverInsPwB.println("# Record creation phase");
	    for (int i = 0; i < numTables; i++) {
		jdriverInsPwA.println("\nset table=pub.parent" + (i+1) + " subtable=pub.child" + (i+1) + "\n");
		// File B receives exactly the same table and insert lines as A.
		jdriverInsPwB.println("\nset table=pub.parent" + (i+1) + " subtable=pub.child" + (i+1) + "\n");
		for (int j = 0; j < threadsPerTable; j++) {
		    // Thread j gets parents j*recsPerThread+1 to (j+1)*recsPerThread. The ranges are
		    // contiguous and end at recsPerTable; with 100 per thread and 3 threads they are
		    // 1-100, 101-200 and 201-300.
		    jdriverInsPwA.println("jdbc.asa2.JInsertASA2 start="
		    	+ ((j*recsPerThread)+1) + " end=" + ((j+1)*recsPerThread));
		    jdriverInsPwB.println("jdbc.asa2.JInsertASA2 start="
		    	+ ((j*recsPerThread)+1) + " end=" + ((j+1)*recsPerThread));
		}
	    }

	    // Crash the database after a number of record creates.

	    jdriverInsPwA.println("\n#");
	    jdriverInsPwA.println("# Crash the database after a number of records have been");
	    jdriverInsPwA.println("# created.  The -param value is the number of record creates");
	    jdriverInsPwA.println("# that the program should wait for.");
	    jdriverInsPwA.println("#\n");
	    // Only file A ends with the crash command; B is otherwise identical.
	    jdriverInsPwA.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username +
					  " -P " + password + " " +
					  "-b -p manyinsert.p -Z 10 -param " + opsCrashPoint + "\"");

	    // Delete driver files

	    jdriverDelPwA.println("# Set the various common parameters\n");
	    jdriverDelPwB.println("# Set the various common parameters\n");

	    jdriverDelPwA.println("set autocommit\n");
	    jdriverDelPwB.println("set autocommit\n");

	    // Driver phases - for each table, delete parent records 1 to
	    // recsPerTable along with their child records.

	    jdriverDelPwA.println("# Record deletion phase\n");
	    jdriverDelPwB.println("# Record deletion phase\n");

	    for (int i = 0; i < numTables; i++) {
		// This deletes parents 1 to recsPerTable, the same range the insert threads cover, passing
		// the child table and its f1 column.
		jdriverDelPwA.println("jdbc.asa2.JDeleteASA2 start=1 end=" + recsPerTable +
			" table=pub.parent" + (i+1) + " field=v1" +
			" subtable=pub.child" + (i+1) + " subfield=f1");
		jdriverDelPwB.println("jdbc.asa2.JDeleteASA2 start=1 end=" + recsPerTable +
			" table=pub.parent" + (i+1) + " field=v1" +
			" subtable=pub.child" + (i+1) + " subfield=f1");
	    }

	    // Crash the database after a number of record deletes.

	    jdriverDelPwA.println("\n#");
	    jdriverDelPwA.println("# Crash the database after a number of records have been");
	    jdriverDelPwA.println("# deleted.  The -param value is the number of record deletes");
	    jdriverDelPwA.println("# that the program should wait for.");
	    jdriverDelPwA.println("#\n");
	    // The delete crash waits for the same opsCrashPoint count as the insert crash.
	    jdriverDelPwA.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username +
					  " -P " + password + " " +
					  "-b -p manydelete.p -Z 10 -param " + opsCrashPoint + "\"");

	    // Closing flushes all six writers; without it the files may be left short or empty.
	    schemaPw.close();
	    structPw.close();
	    jdriverInsPwA.close();
	    jdriverInsPwB.close();
	    jdriverDelPwA.close();
	    jdriverDelPwB.close();
	} catch(IOException e) {
	    System.out.println("I/O Exception: " + e.getMessage());
	    System.exit(1);
	}
    }
}
