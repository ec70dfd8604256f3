package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class DropTableGen {
    public static void main(String[] args) {
	String schemaFile = "stress.sql";
	String structureFile = "source.st";
	String jdriverFile = "insert.cfg";

	PrintWriter schemaPw = null;
	FileOutputStream schemaFileOut = null;
	PrintWriter structPw = null;
	FileOutputStream structFileOut = null;
	PrintWriter jdriverPw = null;
	FileOutputStream jdriverFileOut = null;

	int numTables = 0;
	int recCount = 0;

	int dbClust = 1;
	int varcharSize = 100;

	String username = "USER";
	String password = "PASS";
	String proexe = "PROEXE";

	String dbname = "repltest";

	// With no arguments the program prints its usage and exits with status 1 before any output
	// file is opened.
	if (args.length == 0) {
	    System.out.println("Missing arguments - invocation:\n");
	    System.out.println("java DropTableGen numTables");
	    System.out.println("[username] [password] [value-of-PROEXE]");
	    System.out.println("[dbname] [db-cluster-size] [record-count]");
	    System.out.println("[vchar-field-size]");

	    System.exit(1);
	}

	try {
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
	// Arguments are positional: record-count is args[6] and the varchar length args[7], one place
	// later than in BkmakeGen.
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
		// With no record-count argument recCount stays 0, and every insert line is written with
		// end=0.
		recCount = Integer.parseInt(args[6]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for record count: " + args[6]);
		System.exit(1);
	    }
	}
	if (args.length > 7) {
	    try {
		varcharSize = Integer.parseInt(args[7]);
	    } catch (NumberFormatException ne) {
		System.out.println("Invalid value for vchar length: " + args[7]);
		System.exit(1);
	    }
	}

	try {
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
	    // Each table gets one area for data and one for index.  The
	    // cluster size given on the command line is used for every area.

	    for (int i = 0; i < numTables; i++) {
				 
		// Table i takes two areas, 7+2i and 8+2i, named Data and Index Area i+1. For i = 2 that is
		// areas 11 and 12.
		structPw.println("d \"Data Area " + (i+1) + "\":" + (i*2+7) + ",1;"
				 + dbClust + " .");
		structPw.println("d \"Index Area " + (i+1) + "\":" + (i*2+8) + ",1;"
				 + dbClust + " .\n");
	    }

	    // Now, for each area, create the appropriate table/indices

	    for (int i = 0; i < numTables; i++) {

		// Two areas, one for data and one for index.

		schemaPw.println("create table pub.table" + (i+1) + " (v1 int, v2 character varying(" +
				 varcharSize + "))" +
				 " area \"Data Area " + (i+1) + "\";");
		// These area names must match the ones written to the structure file exactly.
		schemaPw.println("create index index" + (i+1) + " on pub.table" +
				 (i+1) + " (v1) " + "area \"Index Area " + (i+1) + "\";\n");
	    }

	    // Create a user

	    schemaPw.println("create user '" + username + "', '" + password + "';\n");

	    // Give the user dba privilege for simplicity

	    schemaPw.println("grant dba to " + username + ";\n");
	    schemaPw.println("commit;");

	    // First part of driver file

	    // Driver phases - first, create records in the tables

	    jdriverPw.println("# Record creation phase\n");

	    for (int i = 0; i < numTables; i++) {
		// Each table gets its own insert line for records 1 to recCount, and len repeats the
		// varchar size of v2.
		jdriverPw.println("jdbc.asa2.JInsertNoComp table=pub.table" +
				  (i+1) + " start=1 end=" + recCount + " " + "len=" + varcharSize);
	    }

	    jdriverPw.println("\n# Sync to allow completion of data entry");
	    // sync sits between the insert lines and JDropTables, as the generated comment says, so
	    // data entry can complete before the drops.
	    jdriverPw.println("\nsync");
	    jdriverPw.println("\n# Drop the tables\n");
	    jdriverPw.println("jdbc.asa2.JDropTables");

	    // Crash the DB after some number of drops have happened

	    jdriverPw.println("\n# Crash the DB after at least two tables have been deleted\n");
	    // watcher.sh receives dbname, username and password as separate space-separated arguments.
	    jdriverPw.println("sh cmd=\"./watcher.sh " +
			      dbname + " " + username + " " + password + "\"");

	    // Closing flushes each PrintWriter; without it the files may be left short or empty.
	    schemaPw.close();
	    structPw.close();
	    jdriverPw.close();
	} catch(IOException e) {
	    System.out.println("I/O Exception: " + e.getMessage());
	    System.exit(1);
	}
    }
}
