/*
 * Generates a text script for a test driver from three command-line arguments: records per client,
 * clients per class, and the output file name. It writes shared set lines, then one line per
 * client for the insert, select and update classes, with start and end record numbers padded to
 * equal width. As clients are used up it moves to the next of four parent/child table pairs, and
 * sync lines separate the classes. It ends with one delete line per table pair whose end is a
 * quarter of all generated record numbers.
 */
package jdbc.thread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

public class maketest
{
    public static void main (String[] args)
    {
        // Each client line gets one of these statement types at random; the last entry of classes
        // is kept for the deletion phase.
        String[] stmtTypes = { "stmt", "prep", "call" };
        String[] classes = { "jdbc.thread.JInsert", "jdbc.thread.JSelect",
                             "jdbc.thread.JUpdate", "jdbc.thread.JDelete" };

        PrintWriter pw = null;
        FileOutputStream fileOut = null;
        int recCount = 0;
        int numClients = 0;
        Random randomGen = new Random();

        String outputFile = "";
        String currentClass = "";
        String countText = "";
        String sttype = "";
        String startNumText = "";
        String endNumText = "";
        String pad = "";

        // startNum and endNum hold the current client's record range; each client moves it on by
        // recCount, and every table switch resets it to 1..recCount.
        int endNum = 0;
        int startNum = 1;
        int maxLen = 0;

        // Fewer than three arguments prints the usage and exits with status 0; extra arguments are
        // ignored.
        if (args.length < 3)
        {
            System.out.println("Insufficient number of arguments");
            System.out.println("Program: maketest recCnt numClients cfgFile");
            System.exit(0);
        }

        try
        {
            recCount = Integer.parseInt(args[0]);
            numClients = Integer.parseInt(args[1]);

            outputFile = args[2];

            endNum = recCount;

            //
            // Determine the maximum string length for the numbers that
            // will be generated into a space padded string. In this 
            // example, the start and end numbers will be:
            //
            //       1, 5       first client
            //       6, 10      second client
            //       11, 15     third client
            //       16, 20     fourth client
            //       21, 25     fifth client
            //
            // Consider that each client can have lots of records, and
            // the starting and ending numbers can be very large. We
            // must ensure that each number is padded such that
            // each number has the same character length. Since we are
            // dealing with numbers, we can use the mathematical facility
            // of logs to do this.
            //
            //
            maxLen = (int)Math.log10((double) recCount * numClients);
            // The cast applies to recCount, so the product is computed in double; flooring its
            // base-10 log and adding one gives its digit count, e.g. recCount 5 and numClients 8
            // give 40, log10 1.60, floor 1, maxLen 2.
            maxLen ++;

            for (int i=0; i<maxLen; i++)
            {
                pad = pad + " ";
            }

            // The output file is created or overwritten.
            fileOut = new FileOutputStream(outputFile);
            pw = new PrintWriter(fileOut);

            pw.println("# Set the various common parameters\n");
            pw.println("set table=parent1 field=v1 upfield1=v2");
            pw.println("set subtable=child1 subfield=f1 upfield2=f2");
            pw.println("set pause=0 retry=5 len=20 commit children=5\n");
            pw.println("# Record creation phase\n");

            // Stops one short of the end, so it covers JInsert, JSelect and JUpdate.
            for (int i = 0; i < classes.length - 1; i++)
            {
                currentClass = classes[i];
                for (int j = 1; j <= numClients; j ++)
                {
                    sttype = stmtTypes[randomGen.nextInt(stmtTypes.length)];
                    // Appending the pad and cutting to maxLen left-aligns each number in a field
                    // of fixed width, e.g. 1 becomes 1 followed by one space when maxLen is 2.
                    startNumText = "" + startNum + pad;
                    startNumText = startNumText.substring(0, maxLen);
                    endNumText = "" + endNum + pad;
                    endNumText = endNumText.substring(0, maxLen);
                    pw.println(currentClass + " TIL=RC" +
                               " start="+ startNumText +
                               " end="+ endNumText +
                               " sttype=" + sttype +
                               " commit");
                    startNum = endNum + 1;
                    endNum = endNum + recCount;

                    // With numClients 8 and recCount 5, clients 1-2 use parent1, the reset after
                    // client 2 moves 3-4 to parent2, client 4 moves 5-6 to parent3 and client 6
                    // moves 7-8 to parent4, each pair writing records 1-5 and 6-10.
                    if (j == numClients / 4)
                    {
                        pw.println("\nset table=parent2 subtable=child2\n");
                        startNum = 1;
                        endNum = recCount;
                    }

                    if (j == numClients / 2)
                    {
                        pw.println("\nset table=parent3 subtable=child3\n");
                        startNum = 1;
                        endNum = recCount;
                    }

                    // j is widened to double for this test, so it matches only when
                    // numClients*0.75 is a whole number, as 6.0 is for 8.
                    if (j == numClients * 0.75)
                    {
                        pw.println("\nset table=parent4 subtable=child4\n");
                        startNum = 1;
                        endNum = recCount;
                    }

                }

                // A sync and a reset to parent1 follow the first two classes only; after the
                // update class the sync of the deletion phase follows instead.
                if (i < classes.length - 2)
                {
                    pw.println("\n#\n# Execute a sync point\n#\n");
                    pw.println("sync");
                    pw.println("\nset table=parent1 subtable=child1\n");
                    startNum = 1;
                    endNum = recCount;
                }
            }

            //
            // Now generate the records for the deletion phase.
            //
            pw.println("\n#\n# Execute a sync point\n#\n");
            pw.println("sync\n");
            sttype = stmtTypes[randomGen.nextInt(stmtTypes.length)];
            // (recCount*numClients)/4 is integer arithmetic, e.g. 5*8/4 = 10, the highest record
            // number each table pair received in the example above.
            pw.println(classes[classes.length - 1] + " TIL=RC start=1" +
                       " end=" + (recCount * numClients) / 4 + " commit " +
                       "table=parent1 subtable=child1 " + "sttype=" + sttype);
            sttype = stmtTypes[randomGen.nextInt(stmtTypes.length)];
            pw.println(classes[classes.length - 1] + " TIL=RC start=1" +
                       " end=" + (recCount * numClients) / 4 + " commit " +
                       "table=parent2 subtable=child2 " + "sttype=" + sttype);
            sttype = stmtTypes[randomGen.nextInt(stmtTypes.length)];
            pw.println(classes[classes.length - 1] + " TIL=RC start=1" +
                       " end=" + (recCount * numClients) / 4 + " commit " +
                       "table=parent3 subtable=child3 " + "sttype=" + sttype);
            sttype = stmtTypes[randomGen.nextInt(stmtTypes.length)];
            pw.println(classes[classes.length - 1] + " TIL=RC start=1" +
                       " end=" + (recCount * numClients) / 4 + " commit " +
                       "table=parent4 subtable=child4 " + "sttype=" + sttype);

            // Closing the writer flushes the buffered lines to the file.
            pw.close();
        }
        catch (NumberFormatException e)
        {
            System.out.println("Invalid numeric value entered");
            System.out.println("Message: " + e.getMessage());
            System.exit(1);
        }
        catch (IOException e)
        {
            System.out.println("I/O Exception: " + e.getMessage());
            System.exit(1);
        }
    }
}
