package jdbc.thread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/*
 * Command-line Parameters
 *
 * The program requires one command-line parameter.  Other parameters
 * are optional and will default to specific values.
 *
 * Required parameter:
 *    Number of tables to create:
 *         Creates multiple pairs of tables.  The parent table is
 *         named "parentx", and the child table "childx", where "x"
 *         is a number from 1 to the number of tables requested.
 *
 * Optional parameters:
 *    Username: The name to use to access the database.  Default value is
 *              "USER".
 *
 *    Password: The password to use to access the database.  Default value
 *              is "PASS".
 *
 *    Value of PROEXE: the location of the proexe executable.  This is
 *		used in the insert_template.cfg file for the sh cmd
 *		commands.  Default value is "PROEXE".
 *
 *    Database Name: The name of the database to use.  Default is
 *		"repltest".
 *
 *    Database Cluster Size: The cluster size given to each data and
 *		index area in the .st file.  Default is 1.
 *
 * The program will
 *
 *    1. Create the source.st file to be used in the struct utility.
 *    2. Create the stress_template.sql file.
 *    3. Create the insert_template.cfg file.
 *
 * The tables are defined as ...
 *
 *     create table pub.parent1 (v1 int, v2 character varying(1500),
 *	   primary key (v1)) area "Data Area 1";
 */
public class replschema {

  public static void main(String args[]) {

    String schemaFile = "stress_template.sql";
    String structureFile = "source.st";
    String jdriverFile = "insert_template.cfg";
    int numAIs = 8; 	// number of AI files to create
    PrintWriter schemaPw = null;
    FileOutputStream schemaFileOut = null;
    PrintWriter structPw = null;
    FileOutputStream structFileOut = null;
    PrintWriter jdriverPw = null;
    FileOutputStream jdriverFileOut = null;
    int areaNum = 0;
    int numTables = 0;
    int dbClust = 1;
    String username = "USER";
    String password = "PASS";
    String proexe = "PROEXE";
    String dbname = "repltest";


    //
    // Process the command-line arguments.  If one exists, set the
    // value of numTables.
    //
    if (args.length == 0) {
	System.out.println("Missing arguments - invocation:\n");
	System.out.println("java replschema numTables\\");
	System.out.println("[username] [password] [value-of-PROEXE]\\");
	System.out.println("[dbname] [db-cluster-size]");
	System.exit(1);
    }

    try {
      // A zero or negative value is accepted and simply produces no parent/child pairs in any of
      // the three files.
      numTables = Integer.parseInt(args[0]);
    }
    catch (NumberFormatException ne) {
      System.out.println("Invalid value for number of tables: " + args[0]);
      System.exit(1);
    }


    if (args.length > 1)
      username = args[1];

    if (args.length > 2)
      password = args[2];

    if (args.length > 3)
      proexe = args[3];

    if (args.length > 4)
      dbname = args[4];

    if (args.length > 5) {
      try {
        // The cluster size is copied into the .st lines as given, with no range check.
        dbClust = Integer.parseInt(args[5]);
      }
      catch (NumberFormatException ne) {
        System.out.println("Invalid value for DB cluster size: " + args[5]);
        System.exit(1);
      }
    }


    try {

      // Each of these opens truncates any existing file of that name in the working directory. The
      // schemaFile, structureFile and jdriverFile locals are not used; the names are repeated
      // literally.
      schemaFileOut = new FileOutputStream("stress_template.sql");
      schemaPw = new PrintWriter(schemaFileOut);

      structFileOut = new FileOutputStream("source.st");
      structPw = new PrintWriter(structFileOut);

      jdriverFileOut = new FileOutputStream("insert_template.cfg");
      jdriverPw = new PrintWriter(jdriverFileOut);

      //
      // First, create the customer table and its index in the
      // default area.
      //
      schemaPw.println("create table pub.customer (custnum int, name varchar(20),");
      schemaPw.println("       balance decimal(10,3));");
      schemaPw.println("create index custindex on pub.customer (custnum);");
      schemaPw.println("insert into pub.customer values (1, 'Bill Gates', 1000000);\n");

      // The structure file begins with the "b ." entry, ahead of the Schema Area and data areas.
      structPw.println("b .\n");

      //
      // Next, add the "Schema Area".
      //
      structPw.println("d \"Schema Area\":6,1;1 .\n");

      //
      // Add the set-up sections for the insert_template.cfg file
      //
      jdriverPw.println("# Set the various common parameters\n");
      jdriverPw.println("set field=v1 upfield1=v2 subfield=f1 upfield2=f2");
      jdriverPw.println("set pause=0 retry=5 len=1500 commit children=10 compause=600\n");
      jdriverPw.println("# Record creation phase");

      //
      // Next, define the areas for data and indexes.
      //
      for (int i=0; i < numTables;i++)  {

        //
        // Each pair of tables (4 "Areas" total) starts at area
        // 7, then increments by 4 for each additional pair.
        //
        areaNum = (i*4)+7;
  
        // Data Area for the parent table.  It uses the current
        // area number.
        structPw.println("d \"Data Area " + ((i*2)+1) + "\":" +
		areaNum + ",1;" + dbClust + " .");
  
        // Index Area for the parent table.  It is always one greater
        // than the current area number.
        structPw.println("d \"Index Area " + ((i*2)+1) + "\":" + 
		(areaNum +1) + ",1;" + dbClust + " .\n");

        // Data Area for the child table.  It is always two greater
        // than the current area number.
        structPw.println("d \"Data Area " + ((i*2)+2) + "\":" +
		(areaNum + 2) + ",1;" + dbClust + " .");

        // Index Area for the child table.  It is always three greater
        // than the current area number.
        structPw.println("d \"Index Area " + ((i*2)+2) + "\":" + 
		(areaNum +3) + ",1;" + dbClust + " .\n");

         }

          // Eight fixed "a" entries are always written, whatever numTables is; the unused numAIs
          // local is not consulted here.
          for (int i=0; i < 8; i++) {
  	    structPw.println("a . f 20000");
          }
      
      //
      // Next, add the CREATE TABLE and CREATE INDEX statements for
      // each parent/child pair.
      //
      for (int i=0; i < numTables;i++)  {

        //
        // Each pair of tables (4 "Areas" total) starts at area
        // 7, then increments by 4 for each additional pair.
        //
        areaNum = (i*4)+7;
  
        // Area names here must match the ones written to source.st by the loop above, since both
        // use (i*2)+1 and (i*2)+2 for the same i.
        schemaPw.println("create table pub.parent" + (i+1) + " (v1 int, v2 character varying(1500),");
        schemaPw.println("       primary key (v1)) area \"Data Area " + ((i*2)+1) + "\";");

        schemaPw.println("create index pindex" + (i+1) + "a on pub.parent" +
		(i+1) + " (v1) " + "area \"Index Area " + ((i*2)+1) + "\";");

        schemaPw.println("\ncreate table pub.child" + (i+1) + " (f1 int, " + "f2 character varying(1500),");
        schemaPw.println("       foreign key (f1) references pub.parent" + (i+1) + "(v1)) " + "area \"Data Area " + ((i*2)+2) + "\";");

        schemaPw.println("create index cindex" + (i+1) + "a on pub.child" + (i+1) + " (f1) area \"Index Area " + ((i*2)+2) + "\";\n");

      }

      //
      // Finally, add the "create user" and "grant dba" statements.
      //

      schemaPw.println("create user '" + username + "', '" + password + "';\n");
      schemaPw.println("grant dba to " + username + ";\n");

      schemaPw.println("commit;\n");

      //
      // Add the JInsert thread entries for each parent/child pair.
      //

      for (int i=0; i < numTables; i++) {
        jdriverPw.println("\nset table=pub.parent" + (i+1) + " subtable=pub.child" + (i+1) + "\n");
        // Each pair gets five JInsert threads over disjoint key ranges 1 to 100, alternating plain
        // and prepared statements.
        jdriverPw.println("jdbc.thread.JInsert TIL=RC start=1   end=20  sttype=stmt");
        jdriverPw.println("jdbc.thread.JInsert TIL=RC start=21  end=40  sttype=prep");
        jdriverPw.println("jdbc.thread.JInsert TIL=RC start=41  end=60  sttype=stmt");
        jdriverPw.println("jdbc.thread.JInsert TIL=RC start=61  end=80  sttype=prep");
        jdriverPw.println("jdbc.thread.JInsert TIL=RC start=81  end=100 sttype=stmt");
      }

      jdriverPw.println("\n#");
      jdriverPw.println("# Now, sleep for one minute and then execute an mpro command");
      jdriverPw.println("# that executes one small transaction.  This will force the transactions");
      jdriverPw.println("# to be backed out during logical undo, rather than physical undo");
      jdriverPw.println("#\n");
      jdriverPw.println("sleep time=60000\n");
      // The proexe and dbname arguments are spliced into the shell command line unescaped.
      jdriverPw.println("sh cmd=\"" + proexe + " " + dbname + " -b -p upbal.p\"\n");

      jdriverPw.println("\n#");
      jdriverPw.println("# Finally, sleep for 30 seconds and then crash the database.  The -param");
      jdriverPw.println("# value is the number of record creates that the program should wait for.");
      jdriverPw.println("# This is the total created by the JInsert threads.");
      jdriverPw.println("#\n");
      jdriverPw.println("sleep time=30000\n");
      jdriverPw.println("sh cmd=\"" + proexe + " " + dbname + " -b -p manyinsert.p -Z 10 -param RECCNT\"");

      // Closing each PrintWriter flushes it. If an exception is raised earlier, none of the
      // writers are closed and buffered output may be lost.
      schemaPw.close();
      structPw.close();
      jdriverPw.close();

    }
    catch (IOException e) {
      System.out.println("I/O Exception: " + e.getMessage());
      System.exit(1);
    }
  }

}
