/*
 * Table that prints its definition in 4GL schema-definition form. addField builds fields from type
 * codes and names them Field1, Field2, and so on by position. writeTable prints the table header,
 * each field, the optional tenant fields, every index and a closing trailer, in that order. A
 * table named "none", in any case, prints no header or fields, only the indexes and the trailer.
 */
package jdbc.largedbutils;

/**
 * A Table definition for 4GL language formats. */
public class Table4GL
    extends Table {

    /** Table constructors. */
    public Table4GL(String name) {
        super(name);
    }

    public Table4GL(String name, boolean bMT) {
        super(name, bMT);
    }

    public Table4GL( boolean b4GL, String fieldName) {
        super(b4GL, fieldName);
    }

    /** Creates a field and adds it to the vector of Fields */
    public void addField(String fieldType, String storageArea) {
        // The position in the vector fixes the name, and index descriptors refer to fields by this
        // same order.
        String fieldName = "Field" + (vFields.size() + 1);
        Field thisField = new Field4GL(this, fieldName);
        thisField.setType(fieldType, storageArea);
        vFields.addElement(thisField);
    }


    public void writeTable() {
        writeHeader();

        if( !sTableName.equalsIgnoreCase("none") ) {
            for( int i = 0; i < vFields.size(); i++) {
                Field thisField = (Field)vFields.elementAt(i);
                thisField.writeField(sTableName, i);
            }
        }
  
        // Four tenant fields with fixed names and formats are appended after the generated fields.
        if( bMultiTenant ) {
            System.out.println("ADD FIELD \"TenID\" OF \"" + sTableName + "\" AS integer");
            System.out.println("  FORMAT \"->>>>9\"");
            System.out.println();
            System.out.println("ADD FIELD \"TenName\" OF \"" + sTableName + "\" AS character");
            System.out.println("  FORMAT \"x(12)\"");
            System.out.println();
            System.out.println("ADD FIELD \"GrpID\" OF \"" + sTableName + "\" AS integer");
            System.out.println("  FORMAT \"->>>>9\"");
            System.out.println();
            System.out.println("ADD FIELD \"GrpName\" OF \"" + sTableName + "\" AS character");
            System.out.println("  FORMAT \"x(12)\"");
            System.out.println();
       }
	   
        for( int i = 0; i < vIndexes.size(); i++ ) {
            String indexSpec = (String)vIndexes.elementAt(i);

            System.out.println("ADD INDEX \"myIndex" + (i + 1) + "\" ON \"" + sTableName + "\"");
            System.out.println("  AREA \"" + sIndexAreaName + "\"");

			// Suffixes are checked in the order U, W, P, each stripping one character, so flags
			// must be written with P or W before a final U. "ADPU" prints UNIQUE and PRIMARY,
			// while in "ADUP" the U is left in place and treated as a direction.
			if( indexSpec.endsWith("U") || indexSpec.endsWith("u") ) {
				System.out.println("  UNIQUE");
				indexSpec = indexSpec.substring(0, indexSpec.length() - 1);
			}

			if( indexSpec.endsWith("W") || indexSpec.endsWith("w") ) {
				System.out.println("  WORD");
				indexSpec = indexSpec.substring(0, indexSpec.length() - 1);
			}

			if( indexSpec.endsWith("P") || indexSpec.endsWith("p") ) {
				System.out.println("  PRIMARY");
				indexSpec = indexSpec.substring(0, indexSpec.length() - 1);
			}

            // Characters beyond the field count are dropped, so "AAAA" on a two-field table uses
            // only "AA".
            if( indexSpec.length() > vFields.size() )
                indexSpec = indexSpec.substring(0, vFields.size());

            // The j-th character applies to the j-th field, and any letter other than A or D, such
            // as N, skips that field but still holds its position. For example, "ADN" on three
            // fields lists Field1 ASCENDING and Field2 DESCENDING.
            for( int j = 0; j < indexSpec.length(); j++ ) {

                String fieldName = ((Field)vFields.elementAt(j)).getFieldName();
                String indexDirection = indexSpec.substring(j, j + 1);

                if( indexDirection.equalsIgnoreCase("A") ) {
                    System.out.println("  INDEX-FIELD \"" + fieldName + "\" ASCENDING");
                }
                if( indexDirection.equalsIgnoreCase("D") ) {
                    System.out.println("  INDEX-FIELD \"" + fieldName + "\" DESCENDING");
                }
            }

            // The blank line is omitted only for the first index of a table named "none".
            if( !sTableName.equalsIgnoreCase("none") || i > 0)
                   System.out.println();

        }
        writeFooter();
    }

    /**
     * Writes out a head declaration
     */
    private void writeHeader() {
        if( !sTableName.equalsIgnoreCase("none") ) {
            System.out.println("ADD TABLE \"" + sTableName + "\"");
            if( bMultiTenant )System.out.println("  MULTITENANT yes");
            System.out.println("  AREA \"" + sStorageAreaName + "\"");
            System.out.println("  DUMP-NAME \"" + sTableName + "\"");
            System.out.println();
        }
    }

    private void writeFooter() {
        String separator = null;
        System.out.println(".");
        System.out.println("PSC");
        // The code page line is chosen by the file separator: "/" gives ibm850, and any other
        // separator gives ISO8859-1.
        separator = System.getProperty("file.separator");
        if (separator.equals("/")){
          System.out.println("cpstream=ibm850");
          System.out.println(".");
        } else {
          System.out.println("cpstream=ISO8859-1");
          System.out.println(".");
        }
    }

}
