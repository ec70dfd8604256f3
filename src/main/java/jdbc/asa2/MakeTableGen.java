/*
 * Writes three text files into the working directory from positional command-line arguments. The
 * first is a SQL script that builds a customer table and a DBA user. The second is a structure
 * file with a schema area plus one data area per requested area. The third is a driver config that
 * starts table-creating threads in each data area and then runs a watcher script that crashes the
 * database after a computed number of table creates. The crash point is computed before any file
 * is opened, and any non-numeric argument ends the program with exit status 1.
 */
package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This program automatically generates the files for the MakeTable 
 * stress test.  It creates the schema, structure and configuration 
 * files.  
 *
 */

public class MakeTableGen {

    public static void main(String [] args) {

        String schemaFile = "stress.sql";
        String structureFile = "source.st";
        String jdriverFile = "maketables.cfg";
        PrintWriter schemaPw = null;
        FileOutputStream schemaFileOut = null;
        PrintWriter structPw = null;
        FileOutputStream structFileOut = null;
        PrintWriter jdriverPw = null;
        FileOutputStream jdriverFileOut = null;
        int numAreas = 0;
        int threadsPerArea = 1;
        int blockSize = 1;
        int dbClust = 1;
        int tabCrashPoint = 0;
        int numClusterListBlocks = 1;
        String username = "USER";
        String password = "PASS";
        String dbname = "maketable";

        // Only the area count is required; every other setting keeps the default declared above
        // unless its position is supplied.
        if (args.length == 0) {
            System.out.println("Missing arguments - invocation:\n");
            System.out.println("java MakeTableGen numAreas [threadsPerArea]");
            System.out.println("[username] [password] [dbname] [blocksize]");
            System.out.println("[cluster-size] [cluster-list-blocks]");
            System.exit(1);
        }

        try {
            numAreas = Integer.parseInt(args[0]);
        } catch (NumberFormatException ne) {
            System.out.println("Invalid value for number of areas: " + args[0]);
            System.exit(1);
        }

        // Arguments are positional, so a later setting such as block size can only be given when
        // every argument before it is also given.
        if (args.length > 1 ) {
            try {
                threadsPerArea = Integer.parseInt(args[1]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for threads per area: " 
                      + args[1]);
                System.exit(1);
            }
        }
        if (args.length > 2) {
            username = args[2];
        }
        if (args.length > 3) {
            password = args[3];
        }
        if (args.length > 4) {
            dbname = args[4];
        }
        if (args.length > 5 ) {
            try {
                blockSize = Integer.parseInt(args[5]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for block size: " + args[5]);
                System.exit(1);
            }
        }
        if (args.length > 6 ) {
            try {
                dbClust = Integer.parseInt(args[6]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for cluster size: " 
                      + args[6]);
                System.exit(1);
            }
        }
        if (args.length > 7 ) {
            try {
                numClusterListBlocks = Integer.parseInt(args[7]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for cluster list blocks: " 
                      + args[7]);
                System.exit(1);
            }
        }

        //
        // Estimate where to crash the database, based on the number
        // of tables per block for the block size and the number
        // of cluster list blocks
        //
        switch (blockSize) {
           // Worked example: block size 4, 2 areas and 3 cluster list blocks give 2 * 3 * 167 =
           // 1002 table creates before the crash.
           case 1:
               tabCrashPoint = numAreas * numClusterListBlocks * 39;
               break;
           case 2:
               tabCrashPoint = numAreas * numClusterListBlocks * 81;
               break;
           case 4:
               tabCrashPoint = numAreas * numClusterListBlocks * 167;
               break;
           case 8:
               tabCrashPoint = numAreas * numClusterListBlocks * 337;
               break;
           // A block size other than 1, 2, 4 or 8 silently uses the same multiplier as block size
           // 1.
           default:
               tabCrashPoint = numAreas * numClusterListBlocks * 39;
               break;
        }

        // Each FileOutputStream truncates an existing file of the same name, so every run
        // regenerates all three files from scratch.
        try {
            schemaFileOut = new FileOutputStream(schemaFile);
            schemaPw = new PrintWriter(schemaFileOut);
            structFileOut = new FileOutputStream(structureFile);
            structPw = new PrintWriter(structFileOut);
            jdriverFileOut = new FileOutputStream(jdriverFile);
            jdriverPw = new PrintWriter(jdriverFileOut);

            structPw.println("b .\n");
            // The schema area takes area number 6, and the data areas below are numbered from 7
            // upward.
            structPw.println("d \"Schema Area\":6,1;1 .\n");
            // The loop index is the area number itself. With 2 areas this writes "DataArea1":7 and
            // "DataArea2":8, each using cluster size dbClust.
            for (int i = 7; i < numAreas + 7; i++) {
                structPw.println("d \"DataArea" + (i - 6) + "\":" + i + ",1;" 
                + dbClust + " .");
            }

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
           
            // Create the user that runs the tests
            schemaPw.println("create user '" + username + "', '" + password 
                   + "';\n");
            // The same username and password are later passed to the watcher command, so the test
            // runs as the user this script creates.
            schemaPw.println("grant dba to " + username + ";\n");
            schemaPw.println("commit;");

            //
            // Write jdriver config lines asking for threadsPerArea
            // threads to be run in each area
            // 
            jdriverPw.println("# Table creation phase");
            jdriverPw.println();
            // The per-area table limit is the total crash point divided by the area count. Because
            // the crash point was built as a multiple of numAreas, the division is exact (1002 / 2
            // = 501).
            jdriverPw.println("set numareas=" + numAreas  + " tablelimit="  
                 + (tabCrashPoint / numAreas)); 

            // This uses the same 7-based index as the structure file, so each areaname
            // DataArea(i-6) names an area declared there.
            for (int i = 7; i < numAreas + 7; i++) {
                jdriverPw.println("\nset areaname=DataArea" + (i - 6) 
                      + "\n");

                for (int j = 0; j < threadsPerArea; j++) {

                    // The table root joins the zero-based area index and the one-based thread
                    // number with no separator. For example, area index 0 with thread 2 gives
                    // pfx02tab, and myarea is the one-based area number.
                    jdriverPw.println("jdbc.asa2.JMakeTables "
                        + "tableroot=pfx" + (i - 7) + (j + 1) + "tab "
                        + "myarea=" + (i - 6));
                }
            }
            jdriverPw.println("\n#");
            jdriverPw.println("# Crash the database after a number of tables "
                                + "have been");
            jdriverPw.println("# created.  The -param value is the number "
                        + "of table creates");
            jdriverPw.println("# that the program should wait for.");
            jdriverPw.println("#\n");
            // The watcher receives the database name, the total crash point and the credentials,
            // separated by spaces inside one quoted command.
            jdriverPw.println("sh cmd=\"./watcher.sh " + dbname
                        + " " + tabCrashPoint + " " + username 
                        + " " + password + "\"");
            
            // Closing flushes the buffered PrintWriters. Without it, output could be lost. These
            // closes run only when every write succeeded.
            schemaPw.close();
            structPw.close();
            jdriverPw.close();
        } catch (IOException e) {
            // Any failure to open one of the output files lands here and ends the program with
            // status 1.
            System.out.println("I/O Exception: " + e.getMessage() );
            System.exit(1);
        }
    }
}
