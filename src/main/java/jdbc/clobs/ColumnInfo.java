/*
 * Pairs a column value, a file path or literal text, with one of five type codes and an optional
 * codepage for CLOB data; the two-argument constructor leaves the codepage null.
 */
package jdbc.clobs;

public class ColumnInfo {
       public static final int BLOB=0;
       public static final int CLOB=1;
       public static final int STRING=2;
       public static final int INT=3;
       public static final int BIT=4;

       String m_value;
       int m_type;
       String m_cp;
       public ColumnInfo(String value,int type,String cp) {
           m_value = value;
           m_type = type;
           m_cp = cp;
       }
       public ColumnInfo(String value,int type) {
           m_value = value;
           m_type = type;
           m_cp = null;
       }
       public int getType() {return m_type;}
       public String getValue() {return m_value;}
       public String getCP() {return m_cp;}
}
