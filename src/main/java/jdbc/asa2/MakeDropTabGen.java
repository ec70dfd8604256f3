/*
 * Generates three input files for a table create and drop stress run: an SQL schema script, a
 * structure file describing storage areas, and a configuration for the thread driver. The area
 * count sets how many data areas the structure file declares and how many groups of JMakeDropTab
 * worker lines the configuration holds, with threadsPerArea lines in each group. The configuration
 * ends with a shell command that runs watcher.sh with the database name, pass count and
 * credentials.
 */
package jdbc.asa2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class MakeDropTabGen {
    /**
     * Only the area count is required. Later arguments are positional, so giving dbname means also
     * giving username and password; any numeric argument that fails to parse exits with status 1.
     */
    public static void main(String [] args) {
        String schemaFile = "stress.sql";
        String structureFile = "source.st";
        String jdriverFile = "jdmkdr.cfg";
        PrintWriter schemaPw = null;
        FileOutputStream schemaFileOut = null;
        PrintWriter structPw = null;
        FileOutputStream structFileOut = null;
        PrintWriter jdriverPw = null;
        FileOutputStream jdriverFileOut = null;
        // Without arguments these give one worker per area, cluster size 1 and zero passes.
        int numAreas = 0;
        int threadsPerArea = 1;
        int dbClust = 1;
        int numPasses = 0;
        String username = "USER";
        String password = "PASS";
        String dbname = "makedroptab";

        if (args.length == 0) {
            System.out.println("Missing arguments - invocation:\n");

            System.out.println("java MakeDropTabGen numAreas [threadsPerArea]");
            System.out.println("[username] [password] [dbname] [cluster-size]");
            System.out.println("[numpasses]");
            System.exit(1);
        } 

        try {
            numAreas = Integer.parseInt(args[0]);
        } catch (NumberFormatException ne) {
            System.out.println("Invalid value for number of areas: " +
                               args[0]);
            System.exit(1);
        }
        
        if (args.length > 1) {
            try {
                threadsPerArea = Integer.parseInt(args[1]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for threads per area: " +
                                   args[1]);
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

        if (args.length > 5) {
            try {
                dbClust = Integer.parseInt(args[5]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for cluster size: " +
                                   args[5]);
                System.exit(1);
            }
        }

        if (args.length > 6) {
            try {
                numPasses = Integer.parseInt(args[6]);
            } catch (NumberFormatException ne) {
                System.out.println("Invalid value for number of passes: " +
                                   args[6]);
                System.exit(1);
            }
        }

        // FileOutputStream truncates an existing file. PrintWriter does not throw on write errors,
        // so only a failure to open a file reaches the IOException handler.
        try {
            schemaFileOut = new FileOutputStream(schemaFile);
            schemaPw = new PrintWriter(schemaFileOut);
            
            structFileOut = new FileOutputStream(structureFile);
            structPw = new PrintWriter(structFileOut);

            jdriverFileOut = new FileOutputStream(jdriverFile);
            jdriverPw = new PrintWriter(jdriverFileOut);

            // Set up structure file

            structPw.println("b .\n");

            // Area 6 holds the schema; data areas are numbered from 7.
            structPw.println("d \"Schema Area\":6,1;1 .\n");

            // Example: numAreas 3 and cluster size 8 give DataArea1 at 7, DataArea2 at 8 and
            // DataArea3 at 9, each written as ",1;8".
            for (int i=7; i<(numAreas+7); i++) {
                structPw.println("d \"DataArea" + (i-6) + "\":" + i +
                                 ",1;" + dbClust + " .");
            }

            // Set up sql file

            schemaPw.println("create table pub.customer (custnum int, " +
                             "name varchar(20),");

            schemaPw.println("       balance decimal(10,3));");

            schemaPw.println("create index custindex on " +
                             "pub.customer (custnum);");

            // Seeds one customer row, creates the user with the given password and grants it dba;
            // the final commit ends the script.
            schemaPw.println("insert into pub.customer " +
                             "values (1, 'Bill Gates', 1000000);\n");
            schemaPw.println("create user '" + username +
                             "', '" + password + "';\n");
            schemaPw.println("grant dba to " + username + ";\n");

            schemaPw.println("commit;");

            jdriverPw.println("# Table create/drop threads\n");

            jdriverPw.println("set passcount=" + numPasses + "\n");

            // Uses the same area numbering as the structure file, with a set areaname line before
            // each group of workers.
            for (int i=7; i<(numAreas+7); i++) {

                jdriverPw.println("\nset areaname=DataArea" + (i-6) + "\n");

                for (int j=0; j<threadsPerArea; j++) {
                    // The table name joins the zero-based area index and the one-based thread
                    // number: the first area's first thread gets pfx01tab, and the second area's
                    // third thread gets pfx13tab.
                    jdriverPw.println("jdbc.asa2.JMakeDropTab " +
                                      "table=pfx" + (i-7) + (j+1) + "tab");
                }
            }

            jdriverPw.println("\n#");
            jdriverPw.println("# Crash the database after a number of " +
                              "create/drop passes");
            jdriverPw.println("# have been made.  The -param value is the " +
                              "number of passes");
            jdriverPw.println("# that the program should wait for.");
            jdriverPw.println("#\n");
            // Arguments are passed to watcher.sh in the order dbname, pass count, username,
            // password.
            jdriverPw.println("sh cmd=\"./watcher.sh " + dbname + " " +
                              numPasses + " " + username + " " + password +
                              "\"");


            // Closing flushes the buffered output; without it the files could be left empty or
            // partial.
            schemaPw.close();
            structPw.close();
            jdriverPw.close();
        } catch (IOException e) {
            System.out.println("I/O Exception: " + e.getMessage());
            System.exit(1);
        }
    }
}
