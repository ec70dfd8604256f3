/*
 * Writes trader.cfg in the working directory from one command-line trader count. It writes a
 * ShutdownListener line on port 9600, then one JTraderS line per trader, with caution levels
 * cycling from 1 to 5. Without an argument it prints usage and exits with status 1.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Generate trader.cfg 
 */
public class Tradergen {
    public static void main(String[] args) {
        PrintWriter pw = null;
        FileOutputStream fileOut = null;
        String outputFile = "";
        int numThreads = 0;
        int cautionLevel = 1;

        if (args.length > 0) {
            try {
                outputFile = "trader.cfg";
                fileOut = new FileOutputStream(outputFile);
                pw = new PrintWriter(fileOut);
                
                // The file is created before the count is parsed, so a non-numeric count leaves an
                // empty trader.cfg behind and exits with status 1.
                numThreads = Integer.parseInt(args[0]);

                pw.println("jdbc.hydra.ShutdownListener port=9600\n");

                // Seven traders get levels 1, 2, 3, 4, 5, 1, 2. A zero or negative count writes
                // only the listener line.
                for (int i=0; i<numThreads; i++) {
                    pw.println("jdbc.hydra.JTraderS caution=" + cautionLevel);
                    cautionLevel++;
                    if (cautionLevel > 5) {
                        cautionLevel = 1;
                    }
                }
                pw.close();
            }
            catch (NumberFormatException nex) {
                System.out.println("Number format error: " + nex.getMessage());
                System.exit(1);
            }
            catch (IOException e) {
                System.out.println("I/O Exception: " + e.getMessage());
                System.exit(1);
            }
        }
        else {
            System.out.println("Invalid arguments - program should be run as:");
            System.out.println("java Tradergen <numtraders>");
            System.exit(1);
        }
    }
}
