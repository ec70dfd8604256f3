/*
 * Interactive loop that reads lines from standard input and prints each token JDriverTokenizer
 * yields for them. There is no exit condition, so it repeats until the process is stopped.
 */
package jdbc.jdriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class tokens {

    public static void main(String[] args) {
        String test = "";

        // Define an input stream reader for input
        InputStreamReader isr = new InputStreamReader (System.in);
        BufferedReader br = new BufferedReader ( isr );

        while (true) {
            System.out.print ("Enter a string: " );

            try {
                // A read failure is ignored, leaving test as the previous line, which is then
                // tokenized again.
                test = br.readLine();
            }
            catch ( Exception e ) { };
            JDriverTokenizer jdtk = new JDriverTokenizer (test);

            while (jdtk.hasMoreTokens()) {
                System.out.println("Token: " + jdtk.getToken());
            }

        }
    }
}
