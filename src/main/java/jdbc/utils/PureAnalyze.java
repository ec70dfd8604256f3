package jdbc.utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

/*
 * The program PureAnalyze will analyze and consolidate the PurePlog entries listed in a results file.
 * Usage: java PureAnalyze inputfile outputfile xreffile summationfile errortypefile codecountfile [options]
 * inputfile is the file listing the PurePlog entries; usually "results.txt"
 * outputfile is the consolidated result listing (errlist.txt)
 * xreffile is a cross reference between source and error# (xref.txt)
 * The optional arguments allow some selectivity of results:
 * 	-CODE excludes an error code, +CODE requires it,
 * 	-util program only considers that program, -noutil program ignores it.
 *
 */




public class PureAnalyze {

	static String [] programNames = {"_dbutil", "_mprosrv", "_mprshut", "_progres", "_proutil", "_rfutil", "_sqldump",
									 "_sqlload", "_sqlschema", "_sqlsrv2", "rx"};
	static String [] keywordList = {"ABR", "ABW", "BRK", "BSR", "BSW", "COR", "FMM", "FMR", "FMW", "FNH", "FUM",
				     "IPR", "IPW", "MAF", "MIU", "MLK", "MRE", "MSE", "NPR", "NPW", "PAR", "PLK",
					 "SBR", "SBW", "SIG", "SOF", "UMC", "UMR", "ZPR", "ZPW"};

	/**
	 * An entry is kept only if its code is in keywordList and not in ignoreList. If requiredList
	 * is not empty it replaces both checks: only listed codes are kept, even ones outside
	 * keywordList.
	 */
	private boolean keywordOK (String keyWord, Vector ignoreList, Vector requiredList) {
		boolean keywordWanted = false;
		int i = 0;
		for (i = 0; i < keywordList.length; i++) {
			if (keyWord.equals(keywordList[i]))keywordWanted = true;
		}
		if (ignoreList.size() > 0) {
			for (i = 0; i < ignoreList.size(); i++)
			if (keyWord.equals((String)ignoreList.elementAt(i))) {
				keywordWanted = false;
				break;
			}
		}
		if (requiredList.size() > 0) {
			keywordWanted = false;
			for (i = 0; i < requiredList.size(); i++)
			if (keyWord.equals((String)requiredList.elementAt(i))) {
				keywordWanted = true;
				break;
			}
		}
		return keywordWanted;
	}

     //----------------------------------------------------------------
	 // function getUtil
	 // returns the name of the progress utility contained in the
	 // current PurePlog entry, or null if none is found.
	 //-----------------------------------------------------------------
	private String getUtil (String currentPlogEntry) {
		int j = 0;
		for (j = 0; j < programNames.length; j++) {
			if (currentPlogEntry.indexOf(programNames[j]) != -1) return programNames[j];
		}
		return null;
	}

	 /*  This method evaluates whether the current progress utility is included in the
	  *  utilList and not excluded by the ignoredUtilList.  Evaluates to true if the
	  *  utility is wanted; otherwise false.  */
	private boolean utilityOK (String progressUtility, Vector utilList, Vector ignoredUtilList) {

		boolean utilityWanted = false;
		boolean knownUtility = false;
		int i = 0;

		if (progressUtility != null) {
			for (i = 0; i < utilList.size(); i++) {
				if (progressUtility.equals((String)utilList.elementAt(i))) {
					knownUtility = true;
					utilityWanted = true;
					break;
				}
			}
			if (knownUtility && ignoredUtilList.size() > 0) {
				for (i = 0; i < ignoredUtilList.size(); i++) {
					if (progressUtility.equals((String)ignoredUtilList.elementAt(i))) {
						utilityWanted = false;
						break;
					}
				}
			}
			return utilityWanted;
		}
		else return false;
	}

	/**
	 * Reads the whole input, gathers unique entries and cross references in memory, then writes
	 * each output file. Any I/O error ends the program with status 1.
	 */
	PureAnalyze(String inputFile, String outputFile, String xrefFile, String summationFile, String errorTypeFile, String codeCountFile, Vector ignoreList, Vector requiredList, Vector utilList, Vector ignoreUtilList) {

		String purifyInputFile = inputFile;          						//file listing the PurePlog entries
		String purifyOutputFile = outputFile;								//Consolidated diagnostic error file
		String purifyXrefFile = xrefFile;									//xref
		String purifySummationFile = summationFile;							//progress program | error#, code count
		String purifyErrorTypeFile = errorTypeFile;							//for each code, error #, count
		String purifyCodeCountFile = codeCountFile;
		BufferedReader purein = null;
		PrintWriter pureout = null;											// PurifyOutputFile
		PrintWriter purexref = null;										// xref file written here...
		PrintWriter puresummation = null;
		PrintWriter pureerrortype = null;
		PrintWriter purecodecount = null;

		String keyWord = null;
		String inputLine = null;
		String pureInformation = null;
		String currentPlogFile = null;										//Current Plog File processed...
		String currentUtil = null;											//utility of the current Plog file
		String xrefString = null;
		String lastXrefString = null;
		String lastErrorCode = null;
		String entryNum = null;												//to track entry number
		String errorString = null;

		Vector pureResults = new Vector();									//vector to hold results
		Vector xrefResults = new Vector();									//vector to hold xref# results

		Vector xrefSummation = new Vector();								//Cross ref summation (by program, not error #)
		Vector xrefTypeCount = new Vector();								//by error code, count for each program

		boolean messageAlreadyEntered = false;								//need to track whether or not message already handled
		boolean plogFileShouldBeProcessed = false;							//need to track whether or not PLOG file should be processed
		boolean keywordWanted = false;
		boolean eofReached = false;											//track whether or not EOF reached on the input file...
		int dupCount = 0;
		int errorCodeCount = 0;
		int i = 0;

		System.out.println("Processing " + purifyInputFile + "...");
		System.out.println("Sending consolidated diagnostics to " + purifyOutputFile + "...");
		System.out.println("Sending xref to " + purifyXrefFile + "...");
		System.out.println("Sending summation to " + purifySummationFile + "...");
		System.out.println("Sending error types to " + purifyErrorTypeFile + "...");
		System.out.println("Sending error code counts to " + purifyCodeCountFile + "...");

		try {
			purein = new BufferedReader(new FileReader(purifyInputFile));
			purexref = new PrintWriter(new FileOutputStream(purifyXrefFile));
			puresummation = new PrintWriter (new FileOutputStream (purifySummationFile));
		    pureerrortype = new PrintWriter (new FileOutputStream (purifyErrorTypeFile));
		    purecodecount = new PrintWriter (new FileOutputStream (purifyCodeCountFile));

			readLoop:
			while ((inputLine = purein.readLine()) != null) {
				// Lines of three characters or fewer are skipped, so substring(0,3) below always
				// has enough characters.
				if (!inputLine.equals("") && inputLine.length() > 3) {
					// A line ending in ".plog" starts a new section. Its utility decides whether
					// the entries that follow are used, until the next ".plog" line.
					if (inputLine.endsWith(".plog")) {
						currentPlogFile = inputLine.trim();
						currentUtil = getUtil(currentPlogFile);
				    	plogFileShouldBeProcessed = utilityOK(currentUtil, utilList, ignoreUtilList);
					}
					// The first three characters of the line are taken as the error code. Only
					// lines whose code is in keywordList and passes the -/+ filters start an
					// entry.
					keyWord = inputLine.substring(0,3);
					keywordWanted = keywordOK(keyWord, ignoreList, requiredList);				//do we want this keyword?
					if (keywordWanted && plogFileShouldBeProcessed) {

						pureInformation = inputLine;
						while (true) {
							inputLine = purein.readLine();
							// At end of input the last entry is closed as if a blank line
							// followed, and the outer loop is left once it is recorded.
							if (inputLine == null) {
								inputLine = "";
								eofReached = true;
							}
				  			// Every line starting with "  *" becomes one fixed text, so two
				  			// entries that differ only in such lines count as the same entry when
				  			// compared below.
				  			if (inputLine.startsWith("  *")) inputLine = "  * Comment";		//normalize comments
							// A blank line, or end of input, closes the entry. The whole collected
							// text is compared with each stored entry, so a repeated entry gets
							// the number of the first one.
							if (inputLine.equals("")) {
							    messageAlreadyEntered = false;
							    for (i = 0; i < pureResults.size(); i++) {
									if (pureInformation.equals((String)pureResults.elementAt(i))) {
										messageAlreadyEntered = true;
										entryNum = "        "+(i+1);
										// Left-pads the entry number to a width of six, so 7
										// becomes "     7"; with nine spaces of padding this holds
										// up to 999999 entries. The fixed width makes the later
										// string sort match numeric order.
										entryNum = entryNum.substring(entryNum.length()-6, entryNum.length());
										xrefString = currentPlogFile + " " + entryNum + " " + pureInformation.substring(0,3);
										xrefResults.add(xrefString);
										errorString = keyWord + "   " + entryNum;
										xrefTypeCount.add(errorString);

										// currentUtil is never null here, because a null utility
										// makes utilityOK return false and no entry is collected.
										xrefString = currentUtil;
										// Pads the utility name to ten characters so the summation
										// columns line up after sorting. A longer name is not cut.
										for (int k = xrefString.length(); k <10; k++) {
											xrefString = xrefString+" ";
										}
										xrefString = xrefString+entryNum+"  "+keyWord;
										xrefSummation.add(xrefString);
										break;
									}
								}
								if (messageAlreadyEntered == false) {
									pureResults.add(pureInformation);
									//get the right entry number & cross-ref it
									entryNum = "        "+(pureResults.size());
									// Same six-column padding as for a repeated entry; the new
									// entry's number is the vector size after the add, so the
									// first entry is 1.
									entryNum = entryNum.substring(entryNum.length()-6, entryNum.length());
									xrefString = currentPlogFile + " " + entryNum + " " + pureInformation.substring(0,3);
									xrefResults.add(xrefString);
									errorString = keyWord + "   " + entryNum;
									xrefTypeCount.add(errorString);

									xrefString = currentUtil;
									for (int k = xrefString.length(); k <10; k++) {
										xrefString = xrefString+" ";
									}
									xrefString = xrefString+entryNum+"  "+keyWord;
									xrefSummation.add(xrefString);
								}
								pureInformation = "";
								if (eofReached) break readLoop;
								break;								//breaks out of the inner loop...
							}
							else pureInformation = pureInformation + "\n" + inputLine;
						}
					}
				}
			}
			purein.close();

			// The consolidated list is opened only after the input is read. Entry numbers follow
			// first appearance and match those in the cross references.
			pureout = new PrintWriter(new FileOutputStream(purifyOutputFile));
			for (i = 0; i < pureResults.size(); i++) {
				pureout.println("Entry: " + (i+1) + "\n" + (String)pureResults.elementAt(i) + "\n");
			}
			pureout.flush();
			pureout.close();

		                       //----------------------------------------------------------
							   //-from here below we handle the possibility of a duplicate
							   //- entry
							   //-----------------------------------------------------------
			Collections.sort(xrefResults);
			lastXrefString = "";
			dupCount = 0;

			purexref.println("Test and Progress program          Err # Code Count");
			purexref.println("---------------------------------- ----- ---- -----");
			for (i = 0; i < xrefResults.size(); i++) {
				xrefString = (String)xrefResults.elementAt(i);

				// The list is sorted, so equal strings are next to each other. A run of n equal
				// lines is printed once, followed by its count n; a line that appears once has no
				// count.
				if (xrefString.equals(lastXrefString)) dupCount++;
				else {
					if (dupCount > 0) {
						purexref.println ("   "+(dupCount+1));
						dupCount = 0;
						lastXrefString = xrefString;
					}
					else {
						// Ends the previous line when it had no count, so every record sits on its
						// own line.
						if (!lastXrefString.equals("")) purexref.println();
						lastXrefString = xrefString;
					}
					purexref.print(xrefString);
				}
			}
			if (dupCount > 0) purexref.print ("   "+(dupCount+1));
			purexref.println();
			purexref.flush();
			purexref.close();

							  //----------------------------------------------------------
							  //-from here below we handle the possibility of a duplicate
							  //- entry
							  //----------------------------------------------------------
			Collections.sort(xrefSummation);
			lastXrefString = "";
			dupCount = 0;
			puresummation.println("Program   Error# Code Count");
			puresummation.println("-------   ------ ---- -----");
			for (i = 0; i < xrefSummation.size(); i++) {
				xrefString = (String)xrefSummation.elementAt(i);
				if (xrefString.equals(lastXrefString)) dupCount++;
				else {
					if (dupCount > 0) {
						puresummation.println ("  "+(dupCount+1));
						dupCount = 0;
						lastXrefString = xrefString;
					}
					else {
						if (!lastXrefString.equals("")) puresummation.println();
						lastXrefString = xrefString;
					}
					puresummation.print(xrefString);
				}
			}
			if (dupCount > 0) puresummation.print ("  "+(dupCount+1));
			puresummation.println();
			puresummation.flush();
			puresummation.close();

							  //----------------------------------------------------------
							  //-from here below we handle the possibility of a duplicate
							  //- entry by code
							  //----------------------------------------------------------
			Collections.sort (xrefTypeCount);
			lastXrefString = "";
			lastErrorCode = "";
			dupCount = 0;
			errorCodeCount = 0;
			pureerrortype.println("Code   Err # Count");
			pureerrortype.println("----   ----- -----");
			for (i = 0; i < xrefTypeCount.size(); i++) {
				xrefString = (String)xrefTypeCount.elementAt(i);
				keyWord = xrefString.substring(0,3);

				// errorCodeCount counts every occurrence of the code, repeats included. It is
				// reset and written out when the three-character code changes, which works because
				// the sort groups each code together.
				if (xrefString.equals(lastXrefString)) {
					dupCount++;
					errorCodeCount++;
				}
				else {
					if (dupCount > 0) {
						pureerrortype.println ("  "+(dupCount+1));
						dupCount = 0;
						errorCodeCount++;			//include this error...
						lastXrefString = xrefString;
					}
					else {
						if (!lastXrefString.equals("")) pureerrortype.println();
						errorCodeCount++;
						lastXrefString = xrefString;
					}
					if (!keyWord.equals(lastErrorCode)) {
						if (!lastErrorCode.equals("")) {
							errorCodeCount--;
							pureerrortype.println ("       ----- -----");
							pureerrortype.println ("              " + errorCodeCount+"\n");
							purecodecount.println(lastErrorCode+"    " + errorCodeCount);
							errorCodeCount = 1;
							lastErrorCode = keyWord;
						}
						else {
							lastErrorCode=keyWord;
						}
					}
					pureerrortype.print(xrefString);
				}
			}
			if (dupCount > 0) pureerrortype.print ("  "+(dupCount+1));
			pureerrortype.println();
			if (!lastErrorCode.equals("")) {
					pureerrortype.println ("       ----- -----");
					pureerrortype.println ("              " + errorCodeCount);

			}
			// Writes the count for the last code, which the loop never reaches because no code
			// follows it. If no entries were collected, keyWord still holds the last input line's
			// prefix, or null.
			purecodecount.println(keyWord+"    " + errorCodeCount);
			purecodecount.flush();
			purecodecount.close();
			pureerrortype.flush();
			pureerrortype.close();



		} catch (IOException e) {
			System.err.println ("IO Exception received: "+e.getMessage());
			System.exit(1);
		  }

	}

	public static void main(String[] args) {

		String inputFile = "results.txt";                                                  //default input file
		String outputFile = "errlist.txt";											//default outputfile
		String xrefFile = "xref.txt";
		String summationFile = "errcount.txt";
		String errorTypeFile = "errtypes.txt";
		String codeCountFile = "codecount.txt";

		Vector  ignoreList = new Vector();
		Vector requiredList = new Vector();
		Vector utilList = new Vector();
	 	Vector ignoreUtilList = new Vector();

		int fileCount = 0;
		int i = 0;

		//-----------------------------------------------------------------------
		//-Evaluate the parameters.  Anything beginning with "-" or "+" is a
		//-parameter to further refine the file to be analyzed.  The first
		//-non -/+ parameter is the input file, the following ones are the
		//-output files.
		//------------------------------------------------------------------------
		for (i = 0; i < args.length; i++) {

			// An empty argument would make charAt(0) throw. "-util" and "-noutil" take the next
			// argument as a program name. If they are the last argument, they add nothing.
			if (args[i].charAt(0) == '-' || args[i].charAt(0) == '+') {            //Exclude "-" and include "+" indicators
				if ((args[i].equals("-util") || (args[i].equals("-noutil")))) {}
				else {
					if (args[i].charAt(0) == '-') ignoreList.add(args[i].substring(1));
					else requiredList.add(args[i].substring(1));
				 }
				if (args[i].equals("-util") && (i + 1 != args.length)) {
					utilList.add(args[i+1]);                                     //only consider these programs...
					i++;
				}
				if (args[i].equals("-noutil") && (i + 1 != args.length)) {
					ignoreUtilList.add(args[i+1]);                               //Ignore any files from these programs
					i++;
				}
			}
			else {
				// Plain arguments fill the file names in order. Any after the sixth are counted
				// and then ignored.
				switch (fileCount) {                                            //further file names are ignored
					case 0:
						inputFile = args[i];
						break;
					case 1:
						outputFile = args[i];
						break;
					case 2:
						xrefFile = args[i];
						break;
					case 3:
						summationFile = args[i];
						break;
					case 4:
						errorTypeFile = args[i];
						break;
					case 5:
						codeCountFile = args[i];
						break;
				}
				fileCount++;
			}
		}
		// Without a -util option, every known program is allowed.
		if (utilList.size() == 0) {
			for (i = 0; i < programNames.length; i++) {
		   		 utilList.add(programNames[i]);
			}
		}
		PureAnalyze aPureAnalyze = new PureAnalyze(inputFile, outputFile, xrefFile, summationFile, errorTypeFile, codeCountFile, ignoreList, requiredList, utilList, ignoreUtilList);

	}
}
