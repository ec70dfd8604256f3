/*
 * Turns a compact type code into an SQL column type for a create table column list. validateType
 * removes an optional "[n]" and, for most letters, adds " array[n]". writeField prints name and
 * type on the current line without ending it.
 */
package jdbc.largedbutils;

public class FieldSQL extends Field {
	
	public FieldSQL(Table parentTable, String sFieldName) {
		super(parentTable, sFieldName);
	}
	
	/**
	 * Nothing is printed after the type. The return value is the number of characters printed:
	 * "v1" with "integer" gives 2 + 1 + 7 = 10.
	 */
	public int writeField(String tableName, int order) {
		System.out.print(sFieldName + " " + sTypeString);
		
		return sFieldName.length() + sTypeString.length() + 1;
	}
	
	protected String validateType(String sType, String lobArea) {
		String sTypeString = null;
		String count = null;
		StringBuffer sBuff = new StringBuffer(sType);
		String arrayStr = "";
		int arraySize = 0;
		
		// skip any leading whitespace...
		while (Character.isWhitespace(sBuff.charAt(0)))
				sBuff.deleteCharAt(0);

		// After a valid "[n]" is removed, arrayStr is added after each type except O and X. So
		// "c(10)[3]" becomes "varchar(10) array[3] collate basic_i".
		if (sBuff.indexOf("[") >= 0) {
			if ((sBuff.indexOf("]") >= 0) && (sBuff.indexOf("]") > sBuff.indexOf("["))) {
				try {
					arraySize= Integer.parseInt(sBuff.substring(sBuff.indexOf("[")+1,sBuff.indexOf("]")));
					if (arraySize > 0) {
						sBuff.delete(sBuff.indexOf("["), sBuff.indexOf("]")+1);
						arrayStr = " array[" + arraySize + "]";
					} else {
						System.out.println("Illegal array specification in format string: " + sType);
						System.exit(1);
					}
				} catch (NumberFormatException nfe) {
					System.out.println("Illegal array specification in format string: " + sType);
					System.exit(1);					
				}
			} else {
				System.out.println("The format string is invalid: " + sType);
				System.exit(1);
			}
		}
		

		// Validate extracted type
		switch (sBuff.charAt(0)) {
		case 'B':
			sTypeString = "bigint" + arrayStr;
			break;
		// Upper case 'C' adds collate basic_i and 'K' has no collation. Lower case 'c' and 'k'
		// follow the same split for varchar.
		case 'C':
			count = getCharSize(sBuff);
			sTypeString = "char(" + count + ")"+ arrayStr + " collate basic_i";
			break;
		case 'D':
			sTypeString = "date" + arrayStr;
			break;
		case 'I':
			sTypeString = "tinyint" + arrayStr;
			break;
		case 'K':
			count = getCharSize(sBuff);
			sTypeString = "char(" + count + ")"+ arrayStr;
			break;
		// O and X do not use arrayStr, so any array size given for them is dropped.
		case 'O':
			count = getCharSize(sBuff);
			sTypeString = "lvarbinary(" + count + ")";
			break;
		case 'T':
			sTypeString = "timestamp" + arrayStr;
			break;
		case 'X':
			count = getCharSize(sBuff);
			sTypeString = "clob(" + count + ") character set \"iso8859-1\", collate basic";
			break;		
		case 'c': // VARCHAR
			count = getCharSize(sBuff);
			sTypeString = "varchar(" + count + ")" + arrayStr + " collate basic_i";
			break;
		case 'd': // DECIMAL
			sTypeString = "decimal(40, 10)" + arrayStr;
			break;
		case 'f': // FLOAT
			sTypeString = "float" + arrayStr;
			break;
		case 'i': // INTEGER
			sTypeString = "integer" + arrayStr;
			break;
		case 'k': // VARCHAR without collation
			count = getCharSize(sBuff);
			sTypeString = "varchar(" + count + ")"+ arrayStr;
			break;
		case 'l': // BIT
			sTypeString = "bit" + arrayStr;
			break;
		case 'n': // NUMERIC
			sTypeString = "numeric(40, 10)" + arrayStr;
			break;
		case 'p': // DOUBLE
			sTypeString = "double precision" + arrayStr;
			break;
		case 'r': // REAL
			sTypeString = "real" + arrayStr;
			break;
		case 's': // SMALLINT
			sTypeString = "smallint" + arrayStr;
			break;
		case 't': // TIME
			sTypeString = "time" + arrayStr;
			break;
		case 'z': // TIMESTAMP WITH TIME ZONE
			sTypeString = "timestamp with time zone" + arrayStr;
			break;
		default:
			System.out.println("INVALID FIELD TYPE: " + sType);
			System.exit(1);
		}
		
		return sTypeString;
	}

}
