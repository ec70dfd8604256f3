package jdbc.largedbutils;

import java.util.Vector;

/** Abstract base class for Table functionality */
public abstract class Table
    implements TableInterface { 

    /** A Vector of Fields that make up the table */
    protected Vector vFields;
    /** A Vector of Indexes for the table */
    protected Vector vIndexes;

    /** The name of the table */
    protected String sTableName;
    /** Language switch - true = 4gl, false = sql */
    private boolean b4GLLanguage = true;

    /** MultiTenant switch */
    protected boolean bMultiTenant = false;

    /**
     * Defaults are used only if setStorageArea or setIndexArea is never called.
     */
    protected String sStorageAreaName = "Storage Area";
    protected String sIndexAreaName = "Index Area";

    /** Base constructor for the table classes. */
    public Table(String name) {
        vFields = new Vector();
        vIndexes = new Vector();
        sTableName = name;
    }

    /** Base constructor for the table classes with language switch. */
    public Table(boolean b4GL, String fieldName) {
        // The second argument becomes the table name.
        this(fieldName);
        b4GLLanguage = b4GL;
    }

    /** Base constructor for the table classes with MultiTenant. */
    public Table(String name, boolean bMT) {
        vFields = new Vector();
        vIndexes = new Vector();
        sTableName = name;
        bMultiTenant = bMT;
    }

    /** Adds an indexDescriptor to the Table */
    public void addIndex(String sIndexDescr) {
      // Stored unchecked; descriptors are parsed only when the table is written.
      vIndexes.add(sIndexDescr);
    }
    /** Sets the language for the Table */
    public void set4GLLanguage(boolean lang4GL) {
      b4GLLanguage = lang4GL;
    }

    /** Sets the MultiTenant flag for the Table */
    public void setMultiTenant(boolean bMT) {
      bMultiTenant = bMT;
    }

    /** Returns the name of the table */
    public String getTableName() {
        return sTableName;
    }

    /** Sets the storage area name attribute for the Table */
    public void setStorageArea(String sa) {
      sStorageAreaName = sa;
    }

    /** Sets the index area name attribute for the Table */
    public void setIndexArea(String ia) {
      sIndexAreaName = ia;
    }

    /** Returns true if the language is 4GL */
    public boolean get4GLLanguage() {
        return b4GLLanguage;
    }

    /** Abstract addField method */
    public abstract void addField( String fieldType, String storageArea );
}
