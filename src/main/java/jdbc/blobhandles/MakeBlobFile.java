package jdbc.blobhandles;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This test writes out a file containing repeated blocks of text.  It
 * takes these parameters:
 *   length - the length of the file that is written
 *   text - the text repeatedly written to the file
 *   file - the name of the file to which the text is written
 *   type - 'binary' to write repeated binary bytes instead of text
 *
 */

public class MakeBlobFile {

    public static void printUsageAndExit() {
        System.out.println("java -Dlength=<length> -Dtext=<text> " +
                           "-Dfile=<filename> jdbc.blob.MakeBlobFile");
        System.out.println();
        System.out.println("or, if using binary blobs");
        System.out.println();
        System.out.println("java -Dlength=<length> -Dtype=binary " +
                           "-Dfile=<filename> jdbc.blob.MakeBlobFile");
        System.exit(1);
    }

    public static void main(String[] args) {
        // These are the arguments passed in
        String blobText = System.getProperty("text");
        String lenText = System.getProperty("length", "0");
        String outFileName = System.getProperty("file");
        String blobType = System.getProperty("type");
        // And these are the field values extracted from those arguments
        int len = 0;
        int writeCount = 0;
        boolean binaryBlob = false;
        // misc other objects for use in executing the test
        FileOutputStream fout = null;
        // This one-byte default is used only in binary mode, where binaryText is written instead.
        byte[] recBytes = new byte[] { 0 };
        // In binary mode the file repeats bytes 0x00 to 0x1F; a length of 40 gives the 32 bytes
        // once followed by 0x00 to 0x07.
        byte[] binaryText = new byte[] {
                                        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 
                                        0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 
                                        0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 
                                        0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 
                                        0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 
                                        0x1E, 0x1F };


        // verify the length parameter is valid
        try {
            len = Integer.parseInt(lenText);
            if (len <= 0) {
                System.out.println("Invalid length given: " + lenText);
                printUsageAndExit();
            }
        }
        catch (NumberFormatException nfe) {
            System.out.println("Invalid length given: " + lenText);
            printUsageAndExit();
        }

        // verify the file parameter has been supplied
        if (outFileName == null) {
            System.out.println("Blob output file missing");
            printUsageAndExit();
        }

        // verify the text parameter has been supplied
        binaryBlob = false;
        if (blobType != null)
            binaryBlob = blobType.equalsIgnoreCase("binary");
        // empty text would never advance the write loop
        if ((blobText == null || blobText.length() == 0) && binaryBlob == false) {
            System.out.println("Blob filler text missing");
            printUsageAndExit();
        }
        if (binaryBlob == false) {
            // getBytes uses the platform default charset, so the bytes written for non-ASCII text
            // vary between systems.
            recBytes = blobText.getBytes();
        }

        try {
            // Open the file, then write out the given text repeatedly until
            // the length of the file matches the length specified
            fout = new FileOutputStream(outFileName);
            while (writeCount < len) {
                try {
                    if (binaryBlob == false) {
                        // The last block is cut short so the file is exactly len bytes; text "abc"
                        // with length 7 writes abc, abc, then a.
                        if (len - writeCount >= recBytes.length) {
                            fout.write(recBytes);
                            writeCount += recBytes.length;
                        }
                        else {
                            fout.write(recBytes, 0, len - writeCount);
                            writeCount += len - writeCount;
                        }
                    }
                    else {
                        if (len - writeCount >= binaryText.length) {
                            fout.write(binaryText);
                            writeCount += binaryText.length;
                        }
                        else {
                            fout.write(binaryText, 0, len - writeCount);
                            writeCount += len - writeCount;
                        }
                    }
                }
                catch (IOException ioe) {
                    System.out.println("Unable to write to file " +
                        outFileName);
                    System.out.println("Message: " + ioe.getMessage());
                    // The stream is flushed and closed here before exiting, and a close failure is
                    // ignored so exit code 2 is always kept.
                    try {
                        fout.flush();
                        fout.close();
                    } catch (IOException ioe2) { }
                    System.exit(2);
                }
            }
            fout.flush();
            fout.close();
        }
        catch (FileNotFoundException fnfe) {
            System.out.println("Unable to open file " + outFileName);
            System.out.println("Message: " + fnfe.getMessage());
            System.exit(3);
        }

        catch (IOException ioe) {
            System.out.println("Unable to write to file " + outFileName);
            System.out.println("Message: " + ioe.getMessage());
            System.exit(2);
        }
    }
}
