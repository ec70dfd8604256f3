/*
 * Writes ai.st as eight groups, each opened by a "#" line and listing one extent per partition
 * directory. Every extent line ends with " f 50000".
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Create ai.st file
 */

public class makeai {
    public static void main(String[] args) {
        final int NUMGROUPS = 8;
        PrintWriter aiout = null;

        String[] partitions = {"d2","d3","d4","d5","d6","d8","d9","d10"};

        try {
            aiout = new PrintWriter(new FileOutputStream("ai.st"));
            for (int i=0; i<NUMGROUPS; i++) {
                aiout.println("#");
                for (int j=0; j<partitions.length; j++) {
                    // Extent numbers run from 1 to 64 as (i*8)+(j+1). Group i=1 with j=2 (d4)
                    // gives hydra.a11, and the multiplier 8 matches the eight partitions.
                    aiout.println("a /" + partitions[j] + "/hydra/hydra.a" + ((i*8)+(j+1)) + " f 50000");
                }
            }
            aiout.flush();
            aiout.close();
        }
        catch (IOException e) {
            System.out.println("I/O Exception: " + e.getMessage());
            System.exit(1);
        }

    } 
}
