package jdbc.keysvcs;

/*
 * Utility to generate a synthetic set of Indexes for the OpenEdge Database.
 *  
 * Test purposes only - not for general use.
 */
public class SynthIndexSQL {
	
	public static final String BASETABNAME = "idxtable";
	/* 328 * 20 = 6560 */
	public static final int NUMTABLES = 328;
	public static final String[] fields = {"v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8"};
	public static final String[] indexdir = {"N", "A", "D"};
	public static final String[] sortdir = {"ASC", "DESC"};
	public static final int INDEXESPERTABLE = 20;
	
	/** This method is invoked at the beginning of each table's set of definitions
	 * 
	 * @param tabNum The current table number
	 */
	public static void writeTableDef(int tabNum) {
		String tableName = BASETABNAME + tabNum;
		
		System.out.println("create table pub." + tableName);
		System.out.println("  (v1 int, v2 varchar(20), v3 decimal(10,3),");
		System.out.println("   v4 date, v5 bit, v6 numeric(10,3),");
		System.out.println("   v7 timestamp, v8 timestamp with time zone)");
		System.out.println("area \"Data Area\";");
		System.out.println();
		
	}

	/** Main method - First chunk of the method is simply to generate all possible index permutations
	 * 
	 * @param args the first and last table number to write definitions for
	 */
	public static void main(String[] args) {
		String idxname = "";
		int[] counter = new int[fields.length];
		int tableCounter = 1;
		int indexCounter = 0;
		int tabBegin = 1;
		int tabEnd = NUMTABLES;
		boolean done = false;
		boolean fieldFound = false;
		
		if (args.length != 2) {
			System.out.println("Invalid arguments - invocation: ");
			System.out.println("java jdbc.keysvcs.SynthIndexSQL <tabbegin> <tabend>");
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
		// Table 1 must be created here; the rollover below only creates tables 2 and above.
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
				// Right-to-left scan lets a carry into i - 1 be handled in the same pass; overflow
				// of position 0 is discarded so the counter wraps to all zeros.
				if (counter[i] > 2) {
					counter[i] = 0;
					if (i>0)
						counter[i - 1] += 1;
				}
			}
			
			// If all indices are rolled over to 0, then we're done - commit and exit
			done = true;
			for (int i = 0; i < fields.length; i++) {
				// All zeros after an increment means every combination with at least one key field
				// has been generated.
				done &= (counter[i] == 0);
			}
			if (done) {
				System.out.println("commit;");
				System.exit(0);
			}
				
			// Now, build an index name
			idxname = "IDX";
			for (int i = 0; i < fields.length; i++) {
				idxname += "" + indexdir[counter[i]];
			}
			
			// Combinations outside the requested range are still counted so table numbering stays
			// fixed across runs.
			if (tableCounter >= tabBegin && tableCounter <= tabEnd) {
			
				// Create the index definitions
				System.out.println("create index " + idxname + " on pub." + BASETABNAME + tableCounter + " (");
	
				fieldFound = false;
				for (int i = 0; i < fields.length; i++) {
					if (counter[i] > 0) {
						// The first key gets leading indentation, later ones a comma separator,
						// e.g. "  v7 ASC, v8 DESC".
						if (!fieldFound)
							System.out.print("  ");
						if (fieldFound)
							System.out.print(", ");
						System.out.print(fields[i] + " " + sortdir[counter[i]-1]);
						fieldFound=true;						
					}
				}
				System.out.println(") area \"Index Area\";\n");
			}
			
			// For every (INDEXESPERTABLE) number of indexes defined, rollover to the next table
			indexCounter++;
			if (indexCounter == INDEXESPERTABLE) {
				indexCounter = 0;
				tableCounter++;
				// Unlike the 4GL generator, the last table number NUMTABLES is included.
				if (tableCounter <= NUMTABLES) {
					if (tableCounter >= tabBegin && tableCounter <= tabEnd) {
						System.out.println();
						writeTableDef(tableCounter);
					}
				}
			}
		} 
	}

}
