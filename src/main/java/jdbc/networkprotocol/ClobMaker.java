/*
 * Builds a text file of an exact character count by copying characters from a source file,
 * starting the source over each time it runs out. main parses -src, -dest, -size and an optional
 * -charset, then has makeit open a reader and a writer in that charset, or in the platform default
 * when none is given, and copy in chunks of up to 2048 chars. makeit returns 0 on success, 1 when
 * a file cannot be opened or the charset is unsupported, 2 when the source is missing, a directory
 * or empty, and 3 on I/O failure while copying or closing.
 */
package jdbc.networkprotocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 *
 * Make a Lob
 */

public class ClobMaker
{

    public static final String usage =
        "ClobMaker -src <srcfile> -dest <destfile> -charset <charset> -size <size>";
    private String srcFile;
    private String destFile;
    private String charSet;

    /**
     * Counts characters, not bytes; with a multibyte charset, the output file can be larger in
     * bytes.
     */
    private int size;

    /**
     * ClobMaker constructor.
     */
    public ClobMaker(String srcFile, String destFile, String charSet, int size)
    {
        this.srcFile = srcFile;
        this.destFile = destFile;
        this.charSet = charSet;
        this.size = size;
        System.out.println("srcFile: "+srcFile);
        System.out.println("destFile: "+destFile);
        System.out.println("charSet: "+charSet);
        System.out.println("size: "+size);
    }

    /**
     * Make the files.
     */
    public int makeit()
    {
        char[] buf = new char[2048];
        BufferedReader bin;
        BufferedWriter bout;
        File sf;
        File df;

        try
        {
            // need to create a File object for the input file
            sf = new File(srcFile);
            // A missing source or a directory returns 2 before any stream is opened.
            if (!sf.exists())
            {
		System.out.println(srcFile + " does not exist");
                return 2;
            }
            else if (sf.isDirectory())
            {
                System.out.println(srcFile+" is a directory, not a file");
                return 2;
            }
            else
            {
                if (charSet == null)
                {
                    bin =
                        new BufferedReader(
                            new InputStreamReader(
                                new FileInputStream(sf)));
                }
                else
                {
                    bin =
                        new BufferedReader(
                            new InputStreamReader(
                                new FileInputStream(sf), charSet));
                }
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println(e.toString());
            return 1;
        }
        catch (UnsupportedEncodingException e)
        {
            System.out.println(e.toString());
            return 1;
        }
        try
        {
            // need to create a File object for the destination file
            df = new File(destFile);
            if (charSet == null)
            {
                // FileOutputStream with append set to false truncates an existing destination
                // file.
                bout =
                    new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(df, false)));
            }

            else
            {
                bout =
                    new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(df, false),charSet));
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println(e.toString());
            return 1;
        }
        catch (UnsupportedEncodingException e)
        {
            System.out.println(e.toString());
            return 1;
        }
        try
        {
            int cnt = 0;
            int charsToGo = size;
            while (charsToGo > 0)
            {
                System.out.println("charsToGo: "+charsToGo);
                // Requests at most the remaining count, so the output never overshoots; with size
                // 5000 and a large enough source, the requests are 2048, 2048 and then 904.
                cnt = bin.read(buf, 0, (charsToGo >= buf.length ? buf.length
                    : charsToGo));
                System.out.println("Chars read in: "+cnt);
                if (cnt < 0)
                {
                    // Source exhausted: reopen it and keep copying from the start
                    System.out.println("Ooops. Ran out of chars!");
                    System.out.println("size: "+size);
                    System.out.println("charsToGo: "+charsToGo);
                    // charsToGo still equal to size means the first pass read nothing, so the
                    // source is empty and reopening it would repeat forever.
                    if (charsToGo == size)
                    {
                        System.out.println(srcFile + " is empty");
                        bin.close();
                        bout.close();
                        return 2;
                    }
                    try
                    {
                        // The old reader is closed before the source is opened again.
                        bin.close();
                        if (charSet == null)
                        {
                            bin =
                                new BufferedReader(
                                    new InputStreamReader(
                                        new FileInputStream(sf)));
                        }
                        else
                        {
                            bin =
                                new BufferedReader(
                                    new InputStreamReader(
                                        new FileInputStream(sf), charSet));
                        }
                    }
                    catch (IOException e)
                    {
                        System.out.println("oops! Can't reopen input file");
                        System.out.println(e.toString());
                        // A failure to reopen ends the JVM instead of returning a code.
                        System.exit(1);
                    }
                }
                else
                {
                    bout.write(buf, 0, cnt);
                    // With a 3000-char source and size 5000, this writes 2048 and then 952, hits
                    // the end and reopens the source, then writes the last 2000 from its start.
                    charsToGo -= cnt;
                    System.out.println("Chars written: "+cnt);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("Exception during I/O: "+e.toString());
            return 3;
        }
        try
        {
            // The writer is flushed before closing so that buffered characters reach the file.
            bout.flush();
            bin.close();
            bout.close();
        }
        catch (IOException e)
        {
            System.out.println("Error cleaning up. Check output file.");
            System.out.println(e.toString());
            return 3;
        }
        return 0;
    }


    /**
     * MAIN
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args)
    {
        int i = 0;
        String src = null;
        String dest = null;
        String charset = null;
        int size = 0;

        /* Get the command line arguments
         */
        System.out.println("args.length"+args.length);
        // Six arguments are the three required flag pairs, and eight add -charset; the pairs may
        // come in any order.
        if (args.length != 6 && args.length != 8)
        {
            System.out.println(usage);
            System.exit(1);
        }
        // Each known flag consumes the argument after it, and unknown tokens are skipped.
        for (i = 0; i < args.length; i++)
        {
            if (args[i].equals("-src"))
                src = args[++i];
            else if (args[i].equals("-dest"))
                dest = args[++i];
            else if (args[i].equals("-size"))
                size = Integer.parseInt(args[++i]);
            else if (args[i].equals("-charset"))
                charset = args[++i];
        }
        if (src == null || dest == null)
        {
            System.out.println("NULL is not a valid input");
            System.out.println(usage);
            System.exit(1);
        }
        // Only zero is rejected; a negative size passes, and makeit then writes nothing and
        // returns 0.
        if (size == 0)
        {
            System.out.println("0 is not valid for size");
            System.out.println(usage);
            System.exit(1);
        }
        ClobMaker maker = new ClobMaker(src, dest, charset, size);
        int rc = maker.makeit();
        // A nonzero code from makeit prints nothing here, and the process still ends normally.
        if (rc == 0)
            System.out.println("Done!");
    }
}
