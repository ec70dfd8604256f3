package jdbc.keysvcs;

/*
 * Utility to generate a synthetic set of Indexes for the OpenEdge Database.
 *  
 * Test purposes only - not for general use.
 */
public class SynthIndex4GL {
	
	public static final String BASETABNAME = "idxtable";
	public static final int NUMTABLES = 82;
	public static final String[] fields = {"v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9"};
	public static final String[] indexdir = {"N", "A", "D"};
	public static final String[] sortdir = {"ASCENDING", "DESCENDING"};
	public static final int indexesPerTable = 80;
	
	/** This method is invoked at the beginning of each table's set of definitions
	 * 
	 * @param tabNum The current table number
	 */
	public static void writeTableDef(int tabNum) {
		// Table number is appended to the base name, e.g. 5 gives "idxtable5", and DUMP-NAME
		// below uses that name too, so each table gets its own.
		String tableName = BASETABNAME + tabNum;
		
		System.out.println("ADD TABLE \"" + tableName + "\"");
		System.out.println("  AREA \"Data Area\"");
		System.out.println("  DUMP-NAME \"" + tableName + "\"");
		System.out.println();
		System.out.println("ADD FIELD \"v1\" OF \"" + tableName + "\" AS integer");
		System.out.println("  FORMAT \"->,>>>,>>>,>>9\"");
		System.out.println("  INITIAL \"0\"");
		System.out.println("  POSITION 2");
		System.out.println("  MAX-WIDTH 4");
		System.out.println("  ORDER 10");
		System.out.println();
		System.out.println("ADD FIELD \"v2\" OF \"" + tableName + "\" AS character");
		System.out.println("  FORMAT \"x(8)\"");
		System.out.println("  INITIAL \"\"");
		System.out.println("  POSITION 3");
		System.out.println("  MAX-WIDTH 16");
		System.out.println("  ORDER 20");		
		System.out.println();
		System.out.println("ADD FIELD \"v3\" OF \"" + tableName + "\" AS decimal");
		System.out.println("  FORMAT \"->>,>>9.99\"");
		System.out.println("  INITIAL \"0\"");
		System.out.println("  POSITION 4");
		System.out.println("  MAX-WIDTH 17");
		System.out.println("  DECIMALS 2");		
		System.out.println("  ORDER 30");
		System.out.println();
		System.out.println("ADD FIELD \"v4\" OF \"" + tableName + "\" AS date");
		System.out.println("  FORMAT \"99/99/99\"");
		System.out.println("  INITIAL ?");
		System.out.println("  POSITION 5");
		System.out.println("  MAX-WIDTH 4");		
		System.out.println("  ORDER 40");
		System.out.println();
		System.out.println("ADD FIELD \"v5\" OF \"" + tableName + "\" AS logical");
		System.out.println("  FORMAT \"yes/no\"");
		System.out.println("  INITIAL ?");
		System.out.println("  POSITION 6");
		System.out.println("  MAX-WIDTH 4");		
		System.out.println("  ORDER 50");
		System.out.println();
		System.out.println("ADD FIELD \"v6\" OF \"" + tableName + "\" as decimal");
		System.out.println("  FORMAT \"->>,>>9.99\"");
		System.out.println("  INITIAL \"0\"");
		System.out.println("  POSITION 7");
		System.out.println("  MAX-WIDTH 17");
		System.out.println("  DECIMALS 2");		
		System.out.println("  ORDER 60");
		System.out.println();
		System.out.println("ADD FIELD \"v7\" OF \"" + tableName + "\" as datetime");
		System.out.println("  FORMAT \"99/99/9999 HH:MM:SS.SSS\"");
		System.out.println("  INITIAL ?");
		System.out.println("  POSITION 8");
		System.out.println("  MAX-WIDTH 20");		
		System.out.println("  ORDER 70");
		System.out.println();
		System.out.println("ADD FIELD \"v8\" OF \"" + tableName + "\" as datetime-tz");
		System.out.println("  FORMAT \"99/99/9999 HH:MM:SS.SSS+HH:MM\"");
		System.out.println("  INITIAL ?");
		System.out.println("  POSITION 9");
		System.out.println("  MAX-WIDTH 40");		
		System.out.println("  ORDER 80");
		System.out.println();
		System.out.println("ADD FIELD \"v9\" OF \"" + tableName + "\" as int64");
		System.out.println("  FORMAT \"->,>>>,>>>,>>9\"");
		System.out.println("  INITIAL \"0\"");
		System.out.println("  POSITION 10");
		System.out.println("  MAX-WIDTH 8");		
		System.out.println("  ORDER 90");
		System.out.println(); 
		
	}

	/** Main method - First chunk of the method is simply to generate all possible index permutations
	 * 
	 * @param args the first and last table number to write definitions for
	 */
	public static void main(String[] args) {
		String idxname = "";
		String quote = "\"";  // Quote character is required for generated DDL
		int[] counter = new int[fields.length];
		int tableCounter = 1;
		int indexCounter = 0;
		int tabBegin = 1;
		// Used only when no arguments replace it, and the program exits in that case anyway.
		int tabEnd = NUMTABLES - 2;
		boolean done = false;
		
		if (args.length != 2) {
			System.out.println("Invalid arguments - invocation: ");
			System.out.println("java jdbc.keysvcs.SynthIndex4GL <tabbegin> <tabend>");
			System.exit(1);
		} else {
			try {
				tabBegin = Integer.parseInt(args[0]);
				tabEnd = Integer.parseInt(args[1]);
			} catch (NumberFormatException nex) {
				System.out.println("Invalid begin and/or end values: '" + args[0] + "', '" + args[1]);
				System.exit(1);
			}
		}
		// Table 1 is written before the loop because the rollover below only writes tables from 2
		// onward.
		if (tableCounter >= tabBegin && tableCounter <= tabEnd)
			writeTableDef(tableCounter);
		
		while (true) {									
			// increment the rightmost counter
			counter[fields.length - 1] += 1;
			
			// Now iterate through the array, starting from the largest
			// index and working back to the beginnning.  If the number is
			// greater than 2, it needs to roll over, and increment the next
			// largest field
			for (int i = fields.length - 1; i >= 0; i--) {
				// Positions are scanned right to left, so a carry pushed into i - 1 is checked on
				// the next pass within the same increment. A carry out of position 0 is dropped,
				// which is what returns the counter to all zeros.
				if (counter[i] > 2) {
					counter[i] = 0;
					if (i>0)
						counter[i - 1] += 1;
				}
			}
			
			// If all indices are rolled over to 0, then we're done - write the trailer and exit
			done = true;
			for (int i = 0; i < fields.length; i++) {
				// All zeros can only occur after wrapping, i.e. after every non-empty combination
				// has been emitted once.
				done &= (counter[i] == 0);
			}
			if (done) {
				// The trailer is printed even when no table in the chosen range was written.
				System.out.println(".");
				System.out.println("PSC");
				System.out.println("cpstream=ibm850");
				System.out.println(".");
				System.out.println("0000000320");
				System.exit(0);
			}
				
			// Now, build an index name
			idxname = "IDX";
			// One letter per field in field order, e.g. counter 0,0,0,0,0,0,0,0,1 gives
			// "IDXNNNNNNNNA" with v9 as the only, ascending, key.
			for (int i = 0; i < fields.length; i++) {
				idxname += "" + indexdir[counter[i]];
			}
			
			if (tableCounter >= tabBegin && tableCounter <= tabEnd && tableCounter < NUMTABLES) {
			
				// Create the index definitions
				System.out.println("ADD INDEX " + quote + idxname + quote + " " + 
						"ON " + quote + BASETABNAME + tableCounter + quote);
				System.out.println("  AREA \"Index Area\"");
	
				for (int i = 0; i < fields.length; i++) {
					// Fields with digit 0 are skipped; digit 1 or 2 maps to sortdir[0] or
					// sortdir[1].
					if (counter[i] > 0) {
						System.out.println("  INDEX-FIELD " + quote + fields[i] + quote + " " +
								sortdir[counter[i]-1]);
					}
				}
				System.out.println();
			}
			
			// For every (indexesPerTable) number of indexes defined, rollover to the next table
			indexCounter++;
			// Every 80 combinations move to the next table number, whether or not that table lies
			// in the printed range, so a given index name always lands on the same table.
			if (indexCounter == indexesPerTable) {
				indexCounter = 0;
				tableCounter++;
				// Table definitions are written only for numbers below NUMTABLES, i.e. 1 to 81.
				if (tableCounter < NUMTABLES) {
					if (tableCounter >= tabBegin && tableCounter <= tabEnd) {
						writeTableDef(tableCounter);
					}
				}
			}
		} 
	}

}
