/*
 * Operations a table generator exposes: language and tenancy switches, field addition and output.
 */
package jdbc.largedbutils;

public interface TableInterface { 
    void set4GLLanguage(boolean lang4GL);
    void setMultiTenant(boolean bMT);
    String getTableName();

    boolean get4GLLanguage();
    void addField( String fieldType, String storageArea );
    void writeTable();
}
