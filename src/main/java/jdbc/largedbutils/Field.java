/*
 * Holds a field's name, its owning table and the type text that setType computes once through the
 * subclass's validateType. writeField later prints that text, so setType must run before
 * writeField. getCharSize is a shared helper the subclasses use to read a size in parentheses
 * after the type letter.
 */
package jdbc.largedbutils;

/**
 * An abstract class storing shared methods
 * to be used by the language specific
 * classes.
 *
 */
public abstract class Field implements FieldInterface {
	Table parentTable;
	String sFieldName;
	String sTypeString;
	String sFormatString = null;
		
	public Field(Table parentTable, String sFieldName) {
		this.parentTable = parentTable;
		this.sFieldName = sFieldName;
	}
	
	public String getFieldName() {
		return sFieldName;
	}
	
	public void setType(String sType, String lobArea) {
		sTypeString = validateType(sType, lobArea);
	}
	
	public abstract int writeField(String nextTableName, int order);
	
	protected abstract String validateType(String sType, String lobArea);

	/**
	 * Consumes the buffer it is given: drops the type letter, then the '(' and ')', and returns
	 * what was between them, so "c(20)" gives "20". The process exits if either parenthesis is
	 * missing.
	 */
	protected String getCharSize(StringBuffer sBuff) {
		// Copied before any deletion so the error text shows the string as it was received.
		String formatString = sBuff.toString();
		sBuff.deleteCharAt(0);
		if (sBuff.charAt(0) !=  '(') {
			System.out.println("The format string is invalid:" + formatString);
			System.exit(1);
		}
		sBuff.deleteCharAt(0);
		if (sBuff.charAt(sBuff.length()-1) !=  ')') {
			System.out.println("The format string is invalid:" + formatString);
			System.exit(1);
		}
		sBuff.deleteCharAt(sBuff.length()-1);
		return sBuff.toString();
	}	
}
