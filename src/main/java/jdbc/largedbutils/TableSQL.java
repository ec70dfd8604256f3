/*
 * Table that prints SQL DDL: a create table statement, then create index statements, then a
 * commit. writeTable first moves each index descriptor ending in P into a primary key constraint
 * and removes it from the index list. It then prints the fields comma-separated with soft line
 * wrapping, followed by the constraint and a closing clause that depends on multi-tenancy. The
 * remaining descriptors become plain, unique or word indexes.
 */
package jdbc.largedbutils;

import java.util.Vector;

/**
 * A Table definition for SQL language formats. */
public class TableSQL
    extends Table {

    /** Table constructors. */
    public TableSQL(String name) {
        super(name);
    }

    public TableSQL(String name, boolean bMT) {
        super(name, bMT);
    }

    public TableSQL( boolean b4GL, String fieldName) {
        super(b4GL, fieldName);
    }

    /** Creates a field and adds it to the vector of Fields */
    public void addField(String fieldType, String storageArea) {
        // Fields are named by position, as in the 4GL table, so index descriptors address them in
        // the same order.
        String fieldName = "Field" + (vFields.size() + 1);
        FieldSQL thisField = new FieldSQL(this, fieldName);
        thisField.setType(fieldType, storageArea);
        vFields.addElement(thisField);
    }


	public void writeTable() {
        int lineLength = 0;
        int fSize = 0;
        boolean bIndexFieldPrinted = false;
		Vector primaryKeyFields = new Vector();

        writeHeader();
        // Primary-key extraction happens only inside this check, so for a table named "none"
        // descriptors ending in P stay in the list and become ordinary indexes, with the P ignored
        // as a direction.
        if( !sTableName.equalsIgnoreCase("none") ) {
        // search for primary key constraints first - construct them as field list
        for( int i = 0; i < vIndexes.size(); i++ ) {
            String indexSpec = (String)vIndexes.elementAt(i);

			// Only a final P qualifies, so "AAPU" ends in U and is handled as a unique index
			// instead.
			if( indexSpec.endsWith("P") || indexSpec.endsWith("p") ) {
				for( int j = 0; j < indexSpec.length() && j < vFields.size(); j++ ) {
					String fieldName = ((Field)vFields.elementAt(j)).getFieldName();
					String indexDirection = indexSpec.substring(j, j + 1);
				    // A and D both add the field to the key, because the constraint lists names
				    // without a direction.
				    if( indexDirection.equalsIgnoreCase("A") ||
				    	indexDirection.equalsIgnoreCase("D") ) {
						primaryKeyFields.add(fieldName);
					}
				}
				vIndexes.remove(i); // remove it so it doesn't get processed later
				// Decrementing i after the removal keeps the next descriptor, which shifts into
				// slot i, from being skipped.
				i--;
			}
        }

        // write out the fields
        for( int i = 0; i < vFields.size(); i++) {
                Field thisField = (Field)vFields.elementAt(i);

			// writeField prints the column and returns a count that is added to a running line
			// length, plus 2 for each ", ".
			fSize = thisField.writeField(sTableName, i);

			lineLength += fSize;

			if( i < vFields.size()-1) {
				System.out.print(", ");
				lineLength+=2;
			}

			// Once the running length reaches 40, a line break is printed, and the two-space
			// indent follows only when another field comes after it.
			if( lineLength >= 40 ) {
				System.out.println();
				if( i < vFields.size()-1) System.out.print("  ");
				lineLength = 0;
			}
        }

		// write constraints
		if( primaryKeyFields.size() > 0 ) {
			System.out.println(",");
			System.out.print("    primary key(");
			// 16 is the length of "    primary key(", so the wrap check at 50 counts from the
			// start of the printed line.
			lineLength=16;
			for( int i = 0; i < primaryKeyFields.size(); i++ ) {
				String fieldName = (String)primaryKeyFields.elementAt(i);
				if( i < primaryKeyFields.size() - 1) {
				System.out.print(fieldName + ", ");
				lineLength+=(2 + fieldName.length());

				if( lineLength >= 50 ) {
					System.out.println();
					System.out.print("  ");
					lineLength = 0;
				}
				} else {
					System.out.print(fieldName + ")");
				}
			}
		}

        // With multi-tenancy, the four tenant columns close the column list and multi_tenant
        // replaces the area clause.
        if( bMultiTenant ) { 
        	System.out.println(",");
        	System.out.println("  TenID integer, TenName varchar(10) collate basic_i, ");
        	System.out.println("  GrpID integer, GrpName varchar(10) collate basic_i) multi_tenant;");
        } else {
            System.out.println(") area \"" + sStorageAreaName + "\";");
        }
        }
        lineLength = 0;

        for( int i = 0; i < vIndexes.size(); i++ ) {
			bIndexFieldPrinted = false;

            String indexSpec = (String)vIndexes.elementAt(i);
			lineLength=0;

			// A descriptor without a U or W suffix opens a plain index, and the following branch
			// opens unique or word indexes and strips their letter.
			if( !indexSpec.endsWith("U") && !indexSpec.endsWith("u") &&
				!indexSpec.endsWith("W") && !indexSpec.endsWith("w") ) {
				if( !sTableName.equalsIgnoreCase("none") || i > 0) System.out.println();
  	          	System.out.println("create index myIndex" + (i + 1)
	                                    + " on pub." + sTableName + " (");
			} 

			if( indexSpec.endsWith("U") || indexSpec.endsWith("u") ) {
                if( !sTableName.equalsIgnoreCase("none") || i > 0) System.out.println();
  	          	System.out.println("create unique index myIndex" + (i + 1)
	                                    + " on pub." + sTableName + " (");
				indexSpec = indexSpec.substring(0, indexSpec.length() - 1);
			} else if( indexSpec.endsWith("W") || indexSpec.endsWith("w") ) {
                if( !sTableName.equalsIgnoreCase("none") || i > 0) System.out.println();
  	          	System.out.println("create pro_word index myIndex" + (i + 1)
	                                    + " on pub." + sTableName + " (");
				indexSpec = indexSpec.substring(0, indexSpec.length() - 1);
			}

            if( indexSpec.length() > vFields.size() )
                indexSpec = indexSpec.substring(0, vFields.size());

            for( int j = 0; j < indexSpec.length(); j++ ) {

                String fieldName = ((Field)vFields.elementAt(j)).getFieldName();
                String indexDirection = indexSpec.substring(j, j + 1);

                if( indexDirection.equalsIgnoreCase("A") ) {
                     // A field printed while lineLength is 0 starts a line and gets the two-space
                     // indent, because after a wrap the comma has already been printed.
                     if( j != 0 && lineLength != 0 )
                          System.out.print(", " + fieldName + " ASC");
                     else
                          System.out.print("  " + fieldName + " ASC");
                     // The added width is 2 for the prefix, plus the name length, plus 4 for "
                     // ASC" (or 5 for " DESC" below).
                     lineLength+=(2+fieldName.length()+4);
                }
                if( indexDirection.equalsIgnoreCase("D") ) {
                     if( j != 0 && lineLength != 0 )
                          System.out.print(", " + fieldName + " DESC");
                     else
                          System.out.print("  " + fieldName + " DESC");
                     lineLength+=(2+fieldName.length()+5);
                }
                // A wrap is printed only between positions, never after the last one, so the
                // closing parenthesis stays on the same line.
                if(j < indexSpec.length()-1 && lineLength >= 50) {
                	  System.out.println(",");
                	  lineLength = 0;
                }
    	        // The statement closes at the last descriptor position. For example, "ADU" on two
    	        // fields without tenancy prints "create unique index myIndex1 on pub.T (", then "
    	        // Field1 ASC, Field2 DESC)" and the area line.
    	        if( j == indexSpec.length() - 1 ) {
    	        if( !bMultiTenant )
    	              System.out.println(")\narea \"" + sIndexAreaName + "\";");
                else
                     System.out.println(");");
                }   

            }

        }
        writeFooter();
    }

    /** Writes out the header section of a SQLSchemaDef */
    private void writeHeader() {
        if( !sTableName.equalsIgnoreCase("none") ) {
          System.out.println("create table pub." + sTableName + " (");
		  System.out.print("  ");
        }
    }

    private void writeFooter() {
        // The blank line ends the last partly printed line before the commit.
        System.out.println();
        System.out.println("commit;");
    }

}
