/*
 * Reports how the driver classifies each parameter of four stored procedures as IN, OUT, INOUT,
 * RESULT, RETURN or unknown, and prints the expected classification for each. The constructor
 * opens the connection and stores its DatabaseMetaData in the dbmd field. execute passes that
 * field to demoBug once per procedure and numbers the cases 1 to 4. demoBug reads the
 * procedure-column rows and decodes the parameter-kind code twice, once with the java.sql
 * constants and once with this class's own int constants, so the two printed lines can be
 * compared.
 */
package jdbc.dbdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80423
{

    private  String url;
    private  String username;
    private  String password;
    private  String driver;
    private int caseNo=1;
    private int testNo=80423;

    private Connection con;
    private Statement stmt;

    // Info. columns include in getProcedureColumns metadata.

    static final char PROC_COL_PROCEDURE_CAT = 1;
    /**
     * These are 1-based column positions in the getProcedureColumns result set; the char values
     * widen to int when passed to getShort and getString.
     */
    static final char PROC_COL_PROCEDURE_SCHEM = 2;
    static final char PROC_COL_PROCEDURE_NAME = 3;
    static final char PROC_COL_COLUMN_NAME = 4;
    static final char PROC_COL_COLUMN_TYPE = 5;
    static final char PROC_COL_DATA_TYPE = 6;
    static final char PROC_COL_TYPE_NAME = 7;
    static final char PROC_COL_PRECISION = 8;
    static final char PROC_COL_COLUMN_LENGTH = 9;
    static final char PROC_COL_SCALE = 11;
    static final char PROC_COL_RADIX = 12;
    static final char PROC_COL_NULLABLE = 13;
    static final char PROC_COL_REMARKS = 14;
    static final char PROC_COL_LENGTH = 14;

    //Constants for the return value of the StoredProcedureColumnType field

    static final int ColumnIn =	1;	//the parameter type is IN
    /**
     * Local copies of the parameter-kind codes. Their values 0 to 5 equal DatabaseMetaData's
     * procedureColumn constants for the same kinds, so both switches in demoBug print the same
     * kind for a given code.
     */
    static final int ColumnInOut = 2;	//the parameter type is INOUT
    static final int ColumnOut = 4;	//the parameter type is OUT
    static final int ColumnResult = 3;	// the column is a result of the procedure
    static final int ColumnReturn = 5;	// the parameter type is RETURN
    static final int ColumnUnknown = 0;	// the parameter type is unknown


    /**
     * Set in the constructor right after connecting. It stays null if the connection fails, and
     * each demoBug call then throws a NullPointerException, which demoBug catches and prints.
     */
    DatabaseMetaData dbmd;


  public tst80423()
  {
      String [] list = Common.getList();
      driver = list[0];
      url = list[1];
      username = list[2];
      password = list[3];

      try
      {
          Class.forName (driver);
              //obtain database connection
          con = DriverManager.getConnection(url, username, password);
      	  dbmd = con.getMetaData();
          System.out.println("connected to database.");
          //set auto commit to false
          con.setAutoCommit(false);
              //obtain statement
          stmt = con.createStatement ();
      }
      catch (SQLException sql)
      {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
      }
      catch (Exception e)
      {
          System.out.println(e);
          Common.printStatus("FAILED");
      }
  }

 public void demoBug(DatabaseMetaData dbmd, String procedureName) {
 
	ResultSet rs = null;
	short procedureColumnType;
	String procedureColumnName = null;
        
    	try {
            
            // Null catalog, schema and column pattern leave the procedure name as the only filter,
            // so every parameter of the named procedure is returned.
            rs = dbmd.getProcedureColumns(null, null, procedureName, null);
            
            while (rs.next()) {
                // Reads column 5, the parameter kind, as a short; the switches below compare it
                // against int constants, which compile because each value fits in a short.
                procedureColumnType = rs.getShort(PROC_COL_COLUMN_TYPE);
            	procedureColumnName = rs.getString(PROC_COL_COLUMN_NAME);
                    
            	// This header prints once for every row, before that row's kind.
            	System.out.println("Using java.sql.DatabaseMetaData constants...");
                    
            	switch (procedureColumnType) {
            		case DatabaseMetaData.procedureColumnUnknown:
                		System.out.println (procedureColumnName + " = UNKOWN");
                		break;
            		case DatabaseMetaData.procedureColumnIn:
                		System.out.println (procedureColumnName + " = IN in database");
                		break;
            		case DatabaseMetaData.procedureColumnOut:
                		System.out.println (procedureColumnName + " = OUT in database");
                		break;
            		case DatabaseMetaData.procedureColumnResult:
                		System.out.println (procedureColumnName + " = RESULT in database");
                		break;
            		case DatabaseMetaData.procedureColumnInOut:
                		System.out.println (procedureColumnName + " = INOUT in database");
                		break;
            		case DatabaseMetaData.procedureColumnReturn:
                		System.out.println (procedureColumnName + " = RETURN in database");
                		break;
            		// A code outside 0 to 5 prints nothing for the row beyond the header.
            		default:
                		break;
            		} // end switch

	    	System.out.print("Using 'kludged' constants..........");

            	switch (procedureColumnType) {
            		case ColumnUnknown:
                		System.out.println (procedureColumnName + " = UNKOWN\n");
                		break;
            		case ColumnIn:
                		System.out.println (procedureColumnName + " = IN\n");
                		break;
            		case ColumnOut:
                		System.out.println (procedureColumnName + " = OUT\n");
                		break;
            		case ColumnResult:
                		System.out.println (procedureColumnName + " = RESULT\n");
                		break;
            		case ColumnInOut:
                		System.out.println (procedureColumnName + " = INOUT\n");
                		break;
            		case ColumnReturn:
                		System.out.println (procedureColumnName + " = RETURN\n");
                		break;
            		default:
                		break;
            		} // end switch
                } // end while
            rs.close();	
        } catch (SQLException excp) {
            System.out.println(" *** SQLException caught - getProcedureColumns ***");
            System.out.println(excp.getMessage());
            System.out.println(excp.getSQLState());
            System.out.println(excp.getErrorCode());
            excp.printStackTrace();
        	} // end try/catch block
        catch (Exception excp) {
            System.out.println(excp.getMessage());
            excp.printStackTrace();
        }	
        
    } // end demoBug

  public void execute()
  {

    	// None of these names contains % or _, so each pattern matches only a procedure with
    	// exactly that name.
    	String procedureName1 = "PROC0A";
    	String procedureName2 = "PROC0B";
    	String procedureName3 = "PROC16A";
   	String procedureName4 = "PROC16C";

	Common.printTest("DatabaseMetaData","getProcedureColumns" + "(String catalog, String schemaPattern,"+ " String procedureNamePattern, String columnNamePattern) ");
	Common.printTestNo(caseNo++,testNo);
	System.out.println("Procedure : " + procedureName1 + "\n");
	// Each case prints the procedure name, then the driver's classification, then the expected
	// lines after "Pass if" for a reader to compare.
	demoBug(dbmd, procedureName1);
	System.out.println("Pass if");
	System.out.println(" a1 = IN\n a2 = RESULT");
	Common.printTestNo(caseNo++,testNo);
	System.out.println("\n Procedure : " + procedureName2 + "\n");
	demoBug(dbmd, procedureName2);
	System.out.println("Pass if");
	System.out.println(" a1 = OUT");
	Common.printTestNo(caseNo++,testNo);
	System.out.println("\n Procedure : " + procedureName3 + "\n");
	demoBug(dbmd, procedureName3);
	System.out.println("Pass if");
	System.out.println(" a1 = IN\n a2 = IN\n a3 = RESULT\n a4 = RESULT");
	Common.printTestNo(caseNo++,testNo);
	System.out.println("\n Procedure : " + procedureName4 + "\n");
	demoBug(dbmd, procedureName4);
	System.out.println("Pass if");
	System.out.println(" a1 = INOUT\n a2 = INOUT\n a3 = RESULT\n a4 = RESULT");
	System.out.println();
	// demoBug handles its own exceptions, so this status is printed whatever classifications were
	// returned; the real judgment rests on the printed comparison above.
	Common.printStatus("PASSED");
  }

    /** main method
     * create test suite instance and run test
     */
    public static void main(String[] arg)
    {
            (new tst80423 ()).execute ();
    }

}
