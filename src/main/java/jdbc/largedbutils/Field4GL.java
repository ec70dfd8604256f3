/*
 * Turns a compact type code, such as "c(8)" or "i[3]", into a 4GL ADD FIELD type clause, with its
 * FORMAT, LOB or EXTENT lines joined by newlines. validateType strips an optional array size, then
 * switches on the leading letter. writeField prints the stored clause under an ADD FIELD header.
 */
package jdbc.largedbutils;

public class Field4GL extends Field {

	public Field4GL(Table parentTable, String sFieldName) {
		super(parentTable, sFieldName);
	}

	@Override
	public int writeField(String nextTableName, int order) {
		System.out.println("ADD FIELD \"" + sFieldName +
				"\" OF \"" + nextTableName + "\" AS " + sTypeString);
		System.out.println();
		return 0;
	}

	@Override
	protected String validateType(String sType, String lobArea) {
		String sTypeString = null;
		String count = null;
		StringBuffer sBuff = new StringBuffer(sType);
		String arrayStr = "";
		int arraySize = 0;
		boolean isLob = false;
		
		// skip any leading whitespace...
		while (Character.isWhitespace(sBuff.charAt(0)))
				sBuff.deleteCharAt(0);

		// A bracketed size must come after '[' and be a positive integer, or the process exits. It
		// is removed so the type letter stays at index 0: "c(8)[3]" leaves "c(8)" with arraySize
		// 3.
		if (sBuff.indexOf("[") >= 0) {
			if ((sBuff.indexOf("]") >= 0) && (sBuff.indexOf("]") > sBuff.indexOf("["))) {
				try {
					arraySize= Integer.parseInt(sBuff.substring(sBuff.indexOf("[")+1,sBuff.indexOf("]")));
					if (arraySize > 0) {
						sBuff.delete(sBuff.indexOf("["), sBuff.indexOf("]")+1);
					} else {
						System.out.println("Illegal array specification (size) in format string: " + sType);
						System.exit(1);
					}
				} catch (NumberFormatException nfe) {
					System.out.println("Illegal array specification (parse) in format string: " + sType);
					System.exit(1);					
				}
			} else {
				System.out.println("The format string is invalid: " + sType);
				System.exit(1);
			}
		}

		// Validate extracted type
		isLob=false;
		// The letters are case-sensitive. 'd' and 'n' produce the same decimal clause, and 'c' and
		// 'k' differ only by CASE-SENSITIVE. Any other letter ends the process.
		switch (sBuff.charAt(0)) {
		case 'B':
			sTypeString = "int64";
			sTypeString += "\n  FORMAT \"->>,>>>,>>>,>>>,>>>,>>>,>>>\"";
			break;
		case 'D':
			sTypeString = "date";
			sTypeString += "\n  FORMAT \"99/99/9999\"";
			break;
		case 'O':  // BLOB
			isLob = true;
			// The single size is used for both LOB-BYTES and LOB-SIZE, so "O(1024)" gives
			// LOB-BYTES 1024 and LOB-SIZE 1024B.
			count = getCharSize(sBuff);
			sTypeString = "blob";
			sTypeString += "\n  LOB-AREA \"" + lobArea + "\"";
			sTypeString += "\n  LOB-BYTES " + count;
			sTypeString += "\n  LOB-SIZE " + count + "B";
			break;
		case 'T':
			sTypeString = "datetime";
			sTypeString += "\n  FORMAT \"99/99/9999 HH:MM:SS.SSS\"";
			break;
		case 'X':  // CLOB
			isLob = true;
			count = getCharSize(sBuff);
			sTypeString = "clob";
			sTypeString += "\n  LOB-AREA \"" + lobArea + "\"";
			sTypeString += "\n  LOB-BYTES " + count;
			sTypeString += "\n  LOB-SIZE " + count + "B";
			sTypeString += "\n  CLOB-CODEPAGE \"iso8859-1\"";
			sTypeString += "\n  CLOB-COLLATION \"basic\"";
			sTypeString += "\n  CLOB-TYPE 1";			
			break;		
		case 'c': // CHARACTER or VARCHAR
			count = getCharSize(sBuff);
			sTypeString = "character";
			sTypeString += "\n  FORMAT \"x(" + count + ")\"";
			break;
		case 'd': // DECIMAL/NUMERIC
		case 'n':
			sTypeString = "decimal";
			sTypeString += "\n  DECIMALS 10";
			sTypeString += "\n  FORMAT \"->,>>>,>>>,>>>,>>>,>>>,>>9.999\"";
			break;
		case 'i': // INTEGER
			sTypeString = "integer";
			sTypeString += "\n  FORMAT \"->,>>>,>>>,>>9\"";
			break;
		case 'k': // case-sensitive CHARACTER
			count = getCharSize(sBuff);
			sTypeString = "character";
			sTypeString += "\n  FORMAT \"x(" + count + ")\"";
			sTypeString += "\n  CASE-SENSITIVE";
			break;
		case 'l': // BIT
			sTypeString = "logical";
			sTypeString += "\n  FORMAT \"yes/no\"";
			break;
		case 'z': // timestamp with time zone
			sTypeString="datetime-tz";
			sTypeString += "\n  FORMAT \"99/99/9999 HH:MM:SS.SSS+HH:MM\"";
			break;
		default:
			System.out.println("INVALID FIELD TYPE: " + sType);
			System.exit(1);
		}	// Switch of datatype
		
		// EXTENT is added only for non-LOB types, so "i[5]" gains "EXTENT 5", but an array size
		// given on O or X leaves no trace in the output.
		if (arraySize > 0 && !isLob)
			sTypeString += "\n  EXTENT " + arraySize;
		
		return sTypeString;
	}

}
