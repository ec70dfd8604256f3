package jdbc.jdriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a child process's standard error on a thread of its own while its standard output is
 * read, so that neither pipe fills and stops the child. After join(), lines holds the lines read
 * and failure the read error, if there was one.
 */
public class ErrorDrainer extends Thread {

    /**
     * Filled by this thread while others may read it; Vector synchronizes each call, but read it
     * fully only after join().
     */
    public final Vector<String> lines = new Vector<String>();
    public volatile IOException failure;
    private final BufferedReader reader;

    public ErrorDrainer(BufferedReader reader) {
        this.reader = reader;
    }

    public void run() {
        try {
            String line;
            // readLine gives null once the child closes its standard error, which ends the thread.
            while ((line = reader.readLine()) != null) {
                lines.addElement(line);
            }
        }
        catch (IOException e) {
            // Lines read before the error stay in lines.
            failure = e;
        }
    }
}
