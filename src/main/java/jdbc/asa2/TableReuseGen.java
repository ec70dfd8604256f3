/*
 * Writes five text files for a table-reuse test from positional arguments. The schema script
 * creates, for each thread group, A and B parent/child tables with indexes. A second script drops
 * the A tables and creates matching C tables. A structure file declares schema, data and index
 * areas. Two driver configs insert records: the first fills A and B and then runs a program that
 * crashes the database after a computed insert count, and the second fills C with its own, smaller
 * count. Table names, varchar length and the child count are shared across all files, which keeps
 * the generated pieces consistent with one another.
 */
package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This program automatically generates the files for the Table Reuse
 * stress test.  It creates the schema, structure and configuration 
 * files.  
 *
 */

public class TableReuseGen {

    /**
     * Children per parent record. It is written into both configs as children= and is a factor in
     * both crash-point formulas.
     */
    public static final int NUMKIDS = 5;

    public static void main(String [] args) {

        String schemaFile = "stress.sql";
        String dropSchemaFile = "dropschema.sql";
        String structureFile = "source.st";
        String jdriverFile1 = "insert1.cfg";
        String jdriverFile2 = "insert2.cfg";
        PrintWriter schemaPw = null;
        FileOutputStream schemaFileOut = null;
        PrintWriter dropSchemaPw = null;
        FileOutputStream dropSchemaFileOut = null;
        PrintWriter structPw = null;
        FileOutputStream structFileOut = null;
        PrintWriter jdriverPw1 = null;
        FileOutputStream jdriverFileOut1 = null;
        PrintWriter jdriverPw2 = null;
        FileOutputStream jdriverFileOut2 = null;
        int numThreadGroups = 0;
        int recCount = 0;
        int dbClust = 1;
        int crashPercent = 100;
        int insCrashPoint1 = 0;
        int insCrashPoint2 = 0;
        int varcharSize = 100;
        String username = "USER";
        String password = "PASS";
        String proexe = "PROEXE";
        String dbname = "tablereuse";

        // Only the thread-group count is required; the others fall back to the defaults declared
        // above.
        if (args.length == 0) {
            System.out.println("Missing arguments - invocation:\n");
            System.out.println("java TableReuseGen numThreadGroups");
            System.out.println("[username] [password] [value-of-PROEXE]");
            System.out.println("[dbname] [db-cluster-size] [record-count]");
            System.out.println("[crash-percent] [vchar-field-size]");
            System.exit(1);
        }

        try {
            numThreadGroups = Integer.parseInt(args[0]);
        } catch (NumberFormatException ne) {
            System.out.println("Invalid value for thread groups: " + args[0]);
            System.exit(1);
        }

        // Username, password, PROEXE value and database name are taken as plain strings by
        // position, with no validation.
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
        if (args.length > 5 ) {
            try {
                dbClust = Integer.parseInt(args[5]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for cluster size: " 
                      + args[5]);
                System.exit(1);
            }
        }
        if (args.length > 6 ) {
            try {
                recCount = Integer.parseInt(args[6]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for record count: " 
                      + args[6]);
                System.exit(1);
            }
        }
        // The crash percent is clamped into 0..100. Unlike the other numeric arguments, a
        // non-numeric value is caught and ignored, so the default of 100 stays in effect.
        if (args.length > 7 ) {
            try {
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
            }
        }
        // The varchar size sets both the column length in every generated table and the len= value
        // passed to each insert command.
        if (args.length > 8 ) {
            try {
                varcharSize = Integer.parseInt(args[8]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for vchar length: " + args[8]);
                System.exit(1);
            }
        }

        // Opening each stream truncates any existing file of that name, so all five files are
        // rewritten on every run.
        try {
            schemaFileOut = new FileOutputStream(schemaFile);
            schemaPw = new PrintWriter(schemaFileOut);
            dropSchemaFileOut = new FileOutputStream(dropSchemaFile);
            dropSchemaPw = new PrintWriter(dropSchemaFileOut);
            structFileOut = new FileOutputStream(structureFile);
            structPw = new PrintWriter(structFileOut);
            jdriverFileOut1 = new FileOutputStream(jdriverFile1);
            jdriverPw1 = new PrintWriter(jdriverFileOut1);
            jdriverFileOut2 = new FileOutputStream(jdriverFile2);
            jdriverPw2 = new PrintWriter(jdriverFileOut2);

            // Estimate crash point
            insCrashPoint1 = numThreadGroups * recCount * NUMKIDS *  2 * 
                       crashPercent / 100;
            // Phase one counts inserts into both the A and B series, hence its extra factor of 2;
            // phase two only fills C. Example: 3 groups, 1000 records and 50 percent give
            // 3*1000*5*2*50/100 = 15000 for phase one and 7500 here. With the default record count
            // of 0, both crash points are 0.
            insCrashPoint2 = numThreadGroups * recCount * NUMKIDS * 
                       crashPercent / 100;

            //
            // Create the customer table and its index
            //
            schemaPw.println("create table pub.customer (custnum int, name " 
             + "varchar(20),");
            schemaPw.println("       balance decimal(10,3));");
            schemaPw.println("create index custindex on pub.customer " 
                + "(custnum);");
            schemaPw.println("insert into pub.customer values (1, 'Bill Gates'"
                + ", 1000000);\n");

            // Areas 6, 7 and 8 are the schema, data and index areas. The data and index areas use
            // dbClust, and their names must match the area clauses in the SQL below.
            structPw.println("b .\n");
            structPw.println("d \"Schema Area\":6,1;1 .\n");
            structPw.println("d \"Data Area\":7,1;" + dbClust + " .");
            structPw.println("d \"Index Area\":8,1;" + dbClust + " .");
            // Groups are numbered from 1 in table and index names. Each group gets its own
            // parentA/childA and parentB/childB pair, all stored in "Data Area" with their indexes
            // in "Index Area".
            for (int i = 0;  i < numThreadGroups; i++) {
                schemaPw.println("create table pub.parentA" + (i + 1) 
                         + " (v1 int, v2 character varying(" 
                         + varcharSize + "))" + " area \"Data Area\";");
                schemaPw.println("create index indexA" + (i + 1) 
                         + " on pub.parentA" + (i + 1) 
                         + " (v1) " + "area \"Index Area\";\n");
                schemaPw.println("create table pub.childA" + (i + 1) 
                         + " (f1 int, f2 character varying(" 
                         + varcharSize + "))" + " area \"Data Area\";");
                schemaPw.println("create index cindexA" + (i + 1) + " on pub.childA" 
                        + (i + 1) + " (f1) area \"Index Area\";\n");

                schemaPw.println("create table pub.parentB" + (i + 1) 
                         + " (v1 int, v2 character varying(" 
                         + varcharSize + "))" + " area \"Data Area\";");
                schemaPw.println("create index indexB" + (i + 1) 
                         + " on pub.parentB" + (i + 1) 
                         + " (v1) " + "area \"Index Area\";\n");
                schemaPw.println("create table pub.childB" + (i + 1) 
                         + " (f1 int, f2 character varying(" 
                         + varcharSize + "))" + " area \"Data Area\";");
                schemaPw.println("create index cindexB" + (i + 1) + " on pub.childB" 
                        + (i + 1) + " (f1) area \"Index Area\";\n");

                // The drop script removes only the A tables of each group; the B tables stay in
                // place.
                dropSchemaPw.println("drop table pub.parentA" + (i + 1) + ";");
                dropSchemaPw.println("drop table pub.childA" + (i + 1) + ";");
            }

            // Create the user that runs the tests
            schemaPw.println("create user '" + username + "', '" 
                  + password + "';\n");
            schemaPw.println("grant dba to " + username + ";\n");
            schemaPw.println("commit;");
            // The drops are committed before the C tables are created, so the C tables are created
            // after the A tables' space has been released.
            dropSchemaPw.println("\ncommit;\n");

            // The C tables copy the A layout, so the same insert program and varchar length work
            // against them.
            for (int i = 0;  i < numThreadGroups; i++) {
                dropSchemaPw.println("create table pub.parentC" + (i + 1) 
                         + " (v1 int, v2 character varying("
                         + varcharSize + "))" + " area \"Data Area\";");
                dropSchemaPw.println("create index indexC" 
                         + (i + 1) + " on pub.parentC" + (i + 1) 
                         + " (v1) " + "area \"Index Area\";\n");
                dropSchemaPw.println("create table pub.childC" 
                         + (i + 1) + " (f1 int, f2 character varying(" 
                         + varcharSize + "))" + " area \"Data Area\";");
                dropSchemaPw.println("create index cindexC" + (i + 1) 
                        + " on pub.childC" + (i + 1) 
                        + " (f1) area \"Index Area\";\n");
            }
            dropSchemaPw.println("commit;");
    
            //
            // First jdriver input file creates a set of parent records
            // (A and B series) and child records.  Initially we crash the 
            // database in the middle so we can then delete the first
            // set of tables
            //

            jdriverPw1.println("# Record creation phase 1\n");
            // The set line passes the varchar length and child count to the driver, with
            // autocommit on for every insert.
            jdriverPw1.println("set len=" + varcharSize + " children="
                                  + NUMKIDS + " autocommit\n");
 
            // Each group gets two insert commands, one for its A pair and one for its B pair, each
            // covering records 1 through recCount.
            for (int i = 0; i < numThreadGroups; i++) {
                jdriverPw1.println("jdbc.asa2.JInsertASA2 table=pub.parentA" 
                         + (i + 1) + " subtable=pub.childA" + (i + 1) 
                        + " start=1 end=" + recCount + " len=" + varcharSize);
                jdriverPw1.println("jdbc.asa2.JInsertASA2 table=pub.parentB" 
                         + (i + 1) + " subtable=pub.childB" + (i + 1) 
                        + " start=1 end=" + recCount + " len=" + varcharSize);
            }
            jdriverPw1.println("\n# Run a 4GL program to wait for the table");
            jdriverPw1.println("# deletion process to start and then crash");
            jdriverPw1.println("# the database\n");

            // The PROEXE value runs manyinsert.p in batch mode against the database as the test
            // user, with -param carrying the phase-one crash point.
            jdriverPw1.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username
               + " -P " + password + " -b -p manyinsert.p -Z 10 -param " 
                               + insCrashPoint1 + "\"");


            //
            // Second record creation phase inserts another set of
            // records (C series) after the first set has been deleted
            //
            jdriverPw2.println("# Record creation phase 2\n");
            jdriverPw2.println("set len=" + varcharSize + " children="
                                  + NUMKIDS + " autocommit\n");
 
            // Phase two has one insert command per group, targeting the C tables only.
            for (int i = 0; i < numThreadGroups; i++) {
                jdriverPw2.println("jdbc.asa2.JInsertASA2 table=pub.parentC" 
                         + (i + 1) + " subtable=pub.childC" + (i + 1) 
                        + " start=1 end=" + recCount + " len=" + varcharSize);
            }
            jdriverPw2.println("\n# Run a 4GL program to wait for the table");
            jdriverPw2.println("# deletion process to start and then crash");
            jdriverPw2.println("# the database\n");
            // This matches the phase-one command except that -param carries the smaller phase-two
            // crash point.
            jdriverPw2.println("sh cmd=\"" + proexe + " " + dbname + " -U " + username
               + " -P " + password + " -b -p manyinsert.p -Z 10 -param " 
                               + insCrashPoint2 + "\"");
            
            // Closing flushes each PrintWriter so the generated files are complete. These closes
            // are skipped if an earlier open failed.
            schemaPw.close();
            dropSchemaPw.close();
            structPw.close();
            jdriverPw1.close();
            jdriverPw2.close();
        } catch (IOException e) {
            // Any failure to create an output file lands here and ends the program with status 1.
            System.out.println("I/O Exception: " + e.getMessage() );
            System.exit(1);
        }
    }
}
