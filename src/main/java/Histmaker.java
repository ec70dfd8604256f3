/*
 * Writes two text files of worker range lines. hist.cfg gets a listener line on port 9500,
 * followed by stock-history lines covering two-letter ranges. others.cfg gets a listener line on
 * port 9600 and, for each of five other history classes, single-letter ranges from A to Z.
 * Adjacent ranges share their end points, and the last range in each group has no end.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class Histmaker
{
    public static void main (String args[])
    {
        String st1      = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String st2      = "ACEGIKMOQSUWY";
        String[] otherThreads = {"jdbc.hydra.JMetalHist",
                                 "jdbc.hydra.JFundHist",
                                 "jdbc.hydra.JCurrencyHist",
                                 "jdbc.hydra.JBondHist",
                                 "jdbc.hydra.JCommodityHist"};

        PrintWriter      pw = null;
        FileOutputStream fileOut = null;
        String           outputFile = "";

        try
        {
            // Create the config file first
            outputFile = "hist.cfg";
            fileOut = new FileOutputStream(outputFile);
            pw = new PrintWriter(fileOut);
            // The embedded newline plus println leaves a blank line after the listener line.
            pw.println("jdbc.hydra.ShutdownListener port=9500\n");

            for (int i = 0; i < st1.length(); i++)
            {
                // st2 holds every other letter, so each first letter gets 12 ranges, from AA to AC
                // up to AW to AY.
                for (int j = 0; j < st2.length() - 1; j++)
                {
                    pw.println ("jdbc.hydra.JStockHist startrange=" + st1.charAt(i) +
                                st2.charAt(j) + " endrange=" + st1.charAt(i) + st2.charAt(j+1));
                }

                // To overlap across boundaries
                if (i < st1.length() - 1)
                {
                    // Bridges to the next first letter, as in AY to BA; Z gets none, so hist.cfg
                    // has 26*12+25+1 = 338 range lines.
                    pw.println ("jdbc.hydra.JStockHist startrange=" + st1.charAt(i) +
                                st2.charAt(st2.length() - 1) + " endrange=" + st1.charAt(i + 1) +
                                st2.charAt(0));
                }
            }

            // Now do the last one without erroring out
            pw.println ("jdbc.hydra.JStockHist startrange=" + st1.charAt(st1.length() - 1) +
                        st2.charAt(st2.length() - 1));

            pw.close();

            // Start with a new file for the other threads
            outputFile = "others.cfg";

            // Now the other (non-Stock) threads
            fileOut = new FileOutputStream(outputFile);
            pw = new PrintWriter(fileOut);
            pw.println("jdbc.hydra.ShutdownListener port=9600\n");

            for (int i = 0; i < otherThreads.length; i++ )
            {
                // A blank line separates the groups of each class.
                if (i > 0) pw.println();
                // Writes 25 ranges per class, A to B through Y to Z, then an open-ended one
                // starting at Z.
                for (int j = 0; j < st1.length() - 1; j++)
                {
                    pw.println (otherThreads[i] + " startrange=" + st1.charAt(j) +
                                " endrange=" + st1.charAt(j+1));
                }
                pw.println (otherThreads[i] + " startrange=" + st1.charAt(st1.length() - 1));
            }

            // Close the file.
            pw.close ();
        }
        catch (IOException e)
        {
            System.out.println ("I/O Exception: " + e.getMessage());
            System.exit(1);
        }
    }
}
