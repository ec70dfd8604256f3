/*
 * Reads pairs of integers, a user number followed by a record sequence, from a
 * whitespace-separated text file through a StreamTokenizer. When the end of the file is reached,
 * the file is reopened so the pairs repeat from the top. setInputFile must be called before pairs
 * are requested.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

public class UsernumRecordseq {
	private String inputFileName;
	private BufferedReader bin;
	private StreamTokenizer in;
	private int usernum;
	private int recordseq;
	private boolean unumRead;
	private String badToken;

	public static int BADVALUESREAD = -1;
	public static int NOINPUTFILESPEC = -2;

	public UsernumRecordseq() {
		inputFileName = null;
		bin = null;
		in = null;
		usernum = 0;
		recordseq = 0;
		unumRead = false;
		badToken = null;
	}

	public void setInputFile(String inFile) throws FileNotFoundException, IOException{
		inputFileName = inFile;
		bin = new BufferedReader(new FileReader(inputFileName));
		in = new StreamTokenizer(bin);
	}

	public int getUsernum () {
		return usernum;
	}
	
	public int getRecordseq() {
		return recordseq;
	}

	public String getBadTokenValue() {
		return badToken;
	}
	
	public int getLine() {
		return in.lineno();
	}

	/**
	 * Returns 0 and sets both values on success. It returns NOINPUTFILESPEC when no file was set,
	 * and BADVALUESREAD when either token is not a number, leaving both values at 0 and badToken
	 * holding the token's word text.
	 */
	public  int getUsernumRecordseqPair () throws IOException {
		int returnCode = 0;
		
		usernum = 0;
		recordseq = 0;
		badToken = null;
		if ( inputFileName == null) { return NOINPUTFILESPEC; }

		// At end of file, reopen it and start again from the top
		if (in.nextToken() == StreamTokenizer.TT_EOF) {
				bin.close();
				bin = new BufferedReader(new FileReader(inputFileName));
				in = new StreamTokenizer(bin);
				in.nextToken();
		}

		if (in.ttype != StreamTokenizer.TT_NUMBER) {
				badToken = in.sval;
				// Consumes the bad token, so the next call starts after it.
				in.nextToken();
				returnCode = BADVALUESREAD;
		} else 	usernum = (int) in.nval;

		if (returnCode != BADVALUESREAD) {
				if ( in.nextToken() == StreamTokenizer.TT_EOF) {
						bin.close();
						bin = new BufferedReader(new FileReader(inputFileName));
						in = new StreamTokenizer(bin);
						in.nextToken();
				}
				if(in.ttype != StreamTokenizer.TT_NUMBER) {
						usernum = 0;
						badToken = in.sval;
						returnCode = BADVALUESREAD;
				} else recordseq = (int) in.nval;
		}

		return returnCode;

	}

	protected void finalize() {
		try { bin.close();} catch (Exception e) {}
		in = null;
	}
}
