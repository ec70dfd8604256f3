/*
 * Writes a structure file of extent lines from a compact descriptor given as system properties:
 * strfile names the output file, descr holds the descriptor, and extprefix gives the letter a, b
 * or d that starts each line. The descriptor is split on f and v, and the numeric tokens after
 * them become sizes. A second pass turns each f or v, plus an optional size, into one line.
 */
package jdbc.onlineaibi;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class StructMaker {

    public static void main(String[] args) {

	// The first two are required input arguments
	String structureFile = System.getProperty("strfile");
	String descriptor = System.getProperty("descr");
	String extPrefix = System.getProperty("extprefix", "a");

	String token = null;
	int tokenCount = 0;
	int extSize = 0;

	FileOutputStream  fileOut = null;
	PrintWriter pw = null; 

	StringTokenizer strtok = null;

	if(!(structureFile != null && descriptor != null && extPrefix != null)) {
	    System.out.println("Structure file name and/or descriptor missing");
	    System.exit(1);
	}

	if(!(extPrefix.equals("a") || extPrefix.equals("b") || extPrefix.equals("d"))) {
	    System.out.println("Invalid extent prefix '" + extPrefix + "'");
	    System.out.println("Extent prefix can only be 'a', 'b' or 'd'");
	    System.exit(1);
	}

	try {
	    fileOut = new FileOutputStream(structureFile);
	    // Autoflush makes each println reach the file as it is written.
	    pw = new PrintWriter(fileOut, true);
	} catch(FileNotFoundException f) {
	    System.err.println("Unexpected log file creation error: "+f.getMessage());
	    System.exit(2);
	} catch(IOException e) {
	    System.err.println("Unexpected IO exception: "+e.getMessage());
	    System.exit(2);
	}


	// Delimiters come back as tokens, so f2mf0v splits into f, 2m, f, 0, v; each token is stored
	// at most once, so the array sized by the token count is large enough.
	strtok = new StringTokenizer(descriptor, "fv", true);
	String tokenArray[] = new String[strtok.countTokens()];

	while(strtok.hasMoreTokens()) {
	    token = strtok.nextToken();
	    if(token.equalsIgnoreCase("f") || token.equalsIgnoreCase("v")) {
		tokenArray[tokenCount++] = token;
		continue;
	    }
	    try {

		// A bare m means 1m, and an m suffix multiplies by 1024, so 2m becomes 2048; a size of 0
		// is stored as 16, and a number before any f or v is dropped.
		if(token.equals("m")) token = "1m";

		if(token.endsWith("m")) {
		    token = "" + (Integer.parseInt(token.substring(0, token.length()-1))* 1024);
		}
		extSize = Integer.parseInt(token);
		if(extSize == 0) token = "16";

		if(tokenCount == 0) {
		    System.out.println("No preceeding 'f' or 'v' token - token '"+token+"' ignored");
		} else {
		    tokenArray[tokenCount++] = token;
		}

	    } catch(NumberFormatException nfe) {
		System.out.println("Warning - token '"+token+"' ignored");
	    }
	}
    
        // Each f or v takes the following token as its size when that token parses as a number. An
        // f without a size gets 16, while a v without one is written with no size. The f2mf0v
        // example writes a . f 2048, a . f 16 and a . with the default prefix.
        for(int i = 0; i < tokenCount; i++) {
	    if(tokenArray[i].equalsIgnoreCase("f")) {
		if(i < tokenCount-1) {
		    try {
			extSize = Integer.parseInt(tokenArray[i+1]);
			extSize = extSize == 0 ? 16 : extSize;
			i++;
		    } catch (NumberFormatException nfe) {
		        extSize = 16;
		    }
		} else {
		    extSize = 16;
		}
		pw.println(extPrefix + " . f " + extSize);
	    } else {
		extSize = 0;
		if(i < tokenCount-1) {
		    try {
			extSize = Integer.parseInt(tokenArray[i+1]);
			extSize = extSize == 0 ? 16 : extSize;
			i++;
		    } catch (NumberFormatException nfe) {
			// next token is not a size; variable extent without size
		    }
		}
		if(extSize > 0) {
		    pw.println(extPrefix + " . v " + extSize);
		} else {
		    pw.println(extPrefix + " .");
		}
	    }
	}
    }
}
