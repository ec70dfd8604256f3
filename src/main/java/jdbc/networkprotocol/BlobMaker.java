package jdbc.networkprotocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies size bytes from the source file into the destination file, rereading the source from the
 * start whenever it runs out.
 */
public class BlobMaker {
	public final static String usage = "BlobMaker -src <srcfile> -dest <destfile> -size <size>";
	private String srcFile;
	private String destFile;
	private int size;

	public BlobMaker(String s, String d, int sz) {
		srcFile = s;
		destFile = d;
		size = sz;

		System.out.println("srcFile: " + srcFile);
		System.out.println("destFile: " + destFile);
		System.out.println("size: " + size);
	}

	/**
	 * Returns 0 on success, 1 if a file cannot be opened, 2 if the source is missing, is a
	 * directory or is empty, and 3 on an I/O error.
	 */
	public int makeit() {
		int rc = 0;
		int bytesToGo;
		int cnt;
		BufferedInputStream bin;
		BufferedOutputStream bout;
		File sf;
		File df;
		byte[] buf = new byte[2048];

		// Setup the input and output files
		try {
			// Open the source file
			sf = new File(srcFile);
			if (!sf.exists()) {
				System.out.println(srcFile + " does not exist");
				return 2;
			}
			if (sf.isDirectory()) {
				System.out.println(srcFile + " is a directory, not a file");
				return 2;
			}
			bin = new BufferedInputStream(new FileInputStream(sf));

		} catch (FileNotFoundException e) {
			System.out.println(e.toString());
			return 1;
		}

		try {
			df = new File(destFile);
			// Passing false truncates any existing destination file instead of appending to it.
			bout = new BufferedOutputStream(new FileOutputStream(df, false));
		} catch (FileNotFoundException e) {
			System.out.println(e.toString());
			return 1;
		}

		try {
			bytesToGo = size;
			cnt = 0;
			while (bytesToGo > 0) {
				System.out.println("bytesToGo: " + bytesToGo);
				// Reads at most what is still needed, so the output ends at exactly size bytes.
				// For example, size 5000 gives reads of 2048, 2048 and 904.
				cnt = bin.read(buf, 0, (bytesToGo >= buf.length) ? buf.length
						: bytesToGo);
				System.out.println("Bytes read in: " + cnt);
				// A result of -1 means the end of the source file. For example, a 1000-byte source
				// and size 2500 gives output of the source, the source again, then its first 500
				// bytes.
				if (cnt < 0) {
					// Source data is not as big as size. Reopen input file to
					// get more bytes
					System.out.println("Out of bytes. Reopening input stream");
					if (bytesToGo == size) {
						System.out.println(srcFile + " is empty");
						bin.close();
						bout.close();
						return 2;
					}
					try {
						// The previous stream is closed before the source is opened again.
						bin.close();
						bin = new BufferedInputStream(new FileInputStream(sf));
					} catch (IOException e) {
						System.out.println("oops! Can't reopen input file");
						System.out.println(e.toString());
						System.exit(1);
					}
				} else {
					// Write the just read in bytes to the output file
					bout.write(buf, 0, cnt);
					bytesToGo -= cnt;
					System.out.println("Bytes written: " + cnt);
				}
			}

		} catch (java.io.IOException e) {
			System.out.println("Exception during I/O: " + e.toString());
			return 3;
		}
		// Cleanup
		try {
			bout.flush();
			bin.close();
			bout.close();
		} catch (java.io.IOException e) {
			System.out.println("Error cleaning up. Check output file.");
			System.out.println(e.toString());
			rc = 3;
		}

		return rc;
	}

	public static void main(String[] args) {
		String src = null;
		String dest = null;
		int size = 0;
		BlobMaker bm;
		int rc;

		// Exactly three flag-value pairs are required. The order of the flags does not matter.
		if (args.length != 6) {
			System.out.println("Usage: " + usage);
			System.exit(1);
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-src")) {
				src = args[++i];
			} else if (args[i].equals("-dest")) {
				dest = args[++i];
			} else if (args[i].equals("-size")) {
				size = Integer.parseInt(args[++i]);
			}
		} // end -- for

		if (src == null || dest == null) {
			System.out.println("NULL is not a valid input");
			System.out.println(usage);
			System.exit(1);
		}
		// Only zero is rejected. A negative size skips the copy loop and leaves an empty
		// destination file.
		if (size == 0) {
			System.out.println("0 is not valid for size");
			System.out.println(usage);
			System.exit(1);
		}
		bm = new BlobMaker(src, dest, size);
		rc = bm.makeit();
		if (rc == 0)
			System.out.println("Done!");
	} // end -- main
}
