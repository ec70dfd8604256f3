/*
 * Command-line entry point that prints a table definition on standard output, either as 4GL schema
 * statements or as SQL DDL. Each name=value argument is stored as a system property with a
 * "generateSchema." prefix. Those properties are then read back into the static settings, which
 * build a Table4GL or TableSQL and feed it numbered index descriptors and comma-separated field
 * type codes before it prints everything. The static fields are shared state whose defaults are
 * replaced only when the matching argument was given.
 */
package jdbc.largedbutils;

import java.util.StringTokenizer;

public class GenerateSchema {

	static String sStorageArea = "Data Area";
	static String sIndexArea = "Index Area";
	static String sTableName = "Table1";
	static boolean bMultiTenant = false;

	static Table table;
	static boolean b4GL = true;

	public static void main(String args[]) {

		int iIndexCtr = 0;

		// setProperties must run before parseArgs, because parseArgs reads only the system
		// properties that setProperties creates.
		setProperties(args);
		parseArgs();

		// The language and multi-tenant flags are already final here, so the constructor sees the
		// values chosen on the command line.
		if( b4GL ) {
			table = new Table4GL(sTableName, bMultiTenant);
		} else {
			table = new TableSQL(sTableName, bMultiTenant);
		}
		// parsing fields after creating new Object so methods can call back to the Table class
		while( true ) {
			// Indexes are read as index1, index2, and so on, and the loop stops at the first
			// missing number, so giving index1 and index3 without index2 yields only index1.
			iIndexCtr ++;
			if( System.getProperty("generateSchema.index" + iIndexCtr) == null ) break;
			table.addIndex(System.getProperty("generateSchema.index" + iIndexCtr));
		}

		// These setters run before parseFields so the table is fully configured when the fields,
		// which are given a reference to the table, are added.
		table.set4GLLanguage(b4GL);
		table.setMultiTenant(bMultiTenant);
		table.setStorageArea(sStorageArea);
		table.setIndexArea(sIndexArea);

		parseFields();

		table.writeTable();

		System.exit(0);
	}

	/**
	 * Any malformed argument, or no arguments at all, prints the usage text and ends the process
	 * with status 1.
	 */
	private static void setProperties(String args[]) {

		int argsCount = args.length;
		boolean error = false;

		if( args.length > 0 ) {

			// parse each argument
			for( int i = 0; i < argsCount; i++) {

				// Splitting on "=" must give exactly two tokens: "tableName=Orders" is accepted,
				// while "tableName=" (one token) or "a=b=c" (three tokens) is rejected.
				StringTokenizer strTok = new StringTokenizer(args[i], "=");

				if( strTok.countTokens() != 2) {
					error = true;
					System.out.println("Error parsing tokens on arg '" + args[i] + "'");
					break;
				}
				// The prefix keeps these settings apart from other system properties, and a later
				// argument with the same name replaces an earlier one.
				String name = "generateSchema." + strTok.nextToken();
				String value = strTok.nextToken();
				System.setProperty(name, value);
			}
		} else {
			error = true;
		}

		if ( error ) {
			System.out.println();
			System.out.println("Syntax: GenerateSchema fields=<fieldDescriptor> [language=SQL|4GL]");
			System.out.println("        [tableName=<tableName>] [index<n>=indexDescriptor]");
			System.out.println("        [indexArea=<areaName>] [storageArea=<areaName>]");
			System.out.println("        [multiTenant=true|false]");
			System.out.println();
			System.out.println("  where fieldDescriptor is a string of type definitions:");
			System.out.println("  SQL         4GL           Typedef");
			System.out.println("  char        N/A              C(#) (case-insensitive)");
			System.out.println("  char        N/A              K(#) (case-sensitive)");
			System.out.println("  varchar     character        c(#) (case-insensitive)");
			System.out.println("  varchar     character        k(#) (case-sensitive)");
			System.out.println("  tinyint     N/A              I");
			System.out.println("  smallint    N/A              s");
			System.out.println("  integer     integer          i");
			System.out.println("  numeric     decimal          n");
			System.out.println("  decimal     decimal          d");
			System.out.println("  real        N/A              r");
			System.out.println("  double      N/A              p");
			System.out.println("  float       N/A              f");
			System.out.println("  date        date             D");
			System.out.println("  time        N/A              t");
			System.out.println("  timestamp   datetime         T");
			System.out.println("  bit         logical          l");
			System.out.println("  String      datetimeTZ       z");
			System.out.println("  bigint      int64            B");
			System.out.println("  lvarbinary  blob             O(#)");
			System.out.println("  lvarbinary  clob             X(#)");
			System.out.println();
			System.out.println("  All types take an optional array specifier [n] except LOBs");
			System.out.println();
			System.out.println("  and indexDescriptor is a string of field directions:");
			System.out.println("  A           Ascending");
			System.out.println("  D           Descending");
			System.out.println("  N           Not used");
			System.out.println("  W           Word index field");
			System.out.println("  P           Primary index");
			System.out.println();
			System.out.println("  the indexDescriptor may end with an optional U, indicating");
			System.out.println("  that the index is unique");
			System.exit(1);
		}
	}

	/** Parses optional/language properties. */
	private static void parseArgs() {
		String value;

		value = System.getProperty("generateSchema.language");
		if( value != null ) {
			// Any value other than "4GL", in any case, selects SQL output.
			b4GL = value.equalsIgnoreCase("4GL");
		}

		value = System.getProperty("generateSchema.indexArea");
		if( value != null ) {
			sIndexArea = value;
		}

		value = System.getProperty("generateSchema.storageArea");
		if( value != null ) {
			sStorageArea = value;
		}

		value = System.getProperty("generateSchema.tableName");
		if( value != null ) {
			sTableName = value;
		}

		value = System.getProperty("generateSchema.multiTenant");
		if( value != null ) {
			// Only "true", in any case, enables multi-tenancy, and any other value disables it.
			bMultiTenant = value.equalsIgnoreCase("true");
		}
	}

	/** Parses the field properties. */
	private static void parseFields() {
		String value;

		value = System.getProperty("generateSchema.fields");
		// Missing fields end the run with status 1 before anything has been printed.
		if( value == null ) {
			System.out.println("Missing Fields argument");
			System.exit(1);
		}

		StringBuffer fieldsString = new StringBuffer(value);
		// The inner loop stops on a comma and the outer loop's increment steps over it, so
		// "i,c(10),,D" yields "i", "c(10)" and "D", with the empty piece between doubled commas
		// dropped.
		for( int i = 0; i < fieldsString.length(); i++ ) {
			StringBuffer fieldType = new StringBuffer();
			while( ( i < fieldsString.length() ) && (fieldsString.charAt(i) != ',') ) {
				fieldType.append(fieldsString.charAt(i));
				i++;
			}
			// Every field is placed in the same storage area taken from the command line.
			if( fieldType.length() > 0 ) table.addField(fieldType.toString(), sStorageArea);
		}
	}

}
