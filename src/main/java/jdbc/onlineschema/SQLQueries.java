/*
 * Builds SQL statement text for a schema and a numbered test object, chosen by a type string. It
 * also remembers the name of the object that statement targets. buildSQLQuery sets dbObject as a
 * side effect, so databaseObject returns null until the first build and afterwards reflects only
 * the latest call.
 */
package jdbc.onlineschema;

public class SQLQueries {
    private String query;
    private String dbObject;

    /**
     * Lists statement kinds, but buildSQLQuery matches plain strings instead, and the CREATE_SEQ
     * and DROP_SEQ strings it accepts have no constant here.
     */
    public enum QUERYTYPE {
        INSERT, SELECT, UPDATE, DELETE, CREATE, CREATE_TABLE, CREATE_VIEW, CREATE_SYN, CREATE_PROC, 
        ALTER, DROP, DROP_TABLE, DROP_VIEW, DROP_SYN, DROP_PROC,
        DROP_TABPROC, DROP_VWPROC, DROP_SYNPROC, DROP_INSPROC, DROP_UPDPROC, DROP_DELPROC, DROP_SELPROC,
        CALL, CALL_PROC, CALL_TABPROC, CALL_VWPROC, CALL_SYNPROC, CALL_INSPROC, CALL_DELPROC, CALL_UPDPROC, CALL_SELPROC,
        GRANT, REVOKE
    }

    private Boolean isNegativeCase = false;
    private QUERYTYPE queryType = SQLQueries.QUERYTYPE.SELECT;

    public QUERYTYPE getQueryType() {
        return queryType;
    }

    public String databaseObject() {
        return dbObject;
    }
    
    //Build a SQL query
    public String buildSQLQuery(String schemaName, String sqlType, int objCount) {
    	// sqlType is tested against every branch in turn, with no else, and is upper-cased so
    	// matching ignores case. Every matching branch overwrites dbObject and the text. An
    	// unknown type returns an empty string and leaves dbObject from the previous call. For
    	// example, PUB, CREATE_TABLE, 3 gives CREATE TABLE PUB.TAB3( C1 int, C2 int).
    	String sqlQuerytext="";
    	    	 
    	// The branches up to DROP_PROC compare the whole untrimmed string, so surrounding spaces
    	// prevent a match there; the later branches trim first and use startsWith.
    	if(sqlType.toUpperCase().equals("CREATE_TABLE")){
    		dbObject = schemaName+".TAB"+objCount;
	 		sqlQuerytext = "CREATE TABLE "+ dbObject  +"( C1 int, C2 int)";
        }
    	
    	if(sqlType.toUpperCase().equals("DROP_TABLE")){
    		dbObject = schemaName+".TTAB"+objCount;
    		sqlQuerytext = "DROP TABLE "+ dbObject;
        }
    	
    	if(sqlType.toUpperCase().equals("CREATE_VIEW")){
    		dbObject = schemaName+".TestTab_View"+objCount;
    		sqlQuerytext = "CREATE VIEW "+ dbObject +" AS SELECT * FROM TEST_TAB1";
        }
    	
    	if(sqlType.toUpperCase().equals("DROP_VIEW")){
    		dbObject = schemaName+".TestTab_VW"+objCount;
    		sqlQuerytext = "DROP VIEW "+ dbObject;
        }
    	
    	if(sqlType.toUpperCase().equals("CREATE_SYN")){
    		dbObject = schemaName+".SYN"+objCount;
    		sqlQuerytext = "CREATE SYNONYM "+ dbObject +" FOR TEST_TAB1";
        }
    	
    	if(sqlType.toUpperCase().equals("DROP_SYN")){
    		dbObject = schemaName+".TestTab_SYN"+objCount;
    		sqlQuerytext = "DROP SYNONYM "+ dbObject;
        }

        // Sequence names ignore schemaName and always go into PUB.
        if(sqlType.toUpperCase().equals("CREATE_SEQ")){
            dbObject = "PUB.SEQ"+objCount;
            sqlQuerytext = "CREATE SEQUENCE "+ dbObject +" FOR TEST_TABLE";
        }
        
        if(sqlType.toUpperCase().equals("DROP_SEQ")){
            dbObject = "PUB.SEQ"+objCount;
            sqlQuerytext = "DROP SEQUENCE "+ dbObject;
        }

    	if(sqlType.toUpperCase().equals("DROP_PROC")){
    		dbObject = schemaName+".SPROC_DROPDBOBJ"+objCount;
    		sqlQuerytext = "DROP PROCEDURE "+ dbObject;
        }
    	
    	// Any CALL_ type sets the drop-procedure name here, and the suffix picks the argument, so
    	// CALL_TABPROC with schema S and count 2 gives CALL S.SP_DROP_DBOBJ2('TESTTAB2'). A CALL_
    	// type with none of the three suffixes keeps that name but leaves the text empty unless a
    	// later branch matches.
    	if(sqlType.toUpperCase().startsWith("CALL_")){
    		dbObject = schemaName+".SP_DROP_DBOBJ"+objCount;
    		
    		if(sqlType.toUpperCase().endsWith("_TABPROC")){
    			sqlQuerytext = "CALL "+ dbObject +"('TESTTAB"+objCount+"')";
            }
    		
    		if(sqlType.toUpperCase().endsWith("_VIEWPROC")){
    			sqlQuerytext = "CALL "+ dbObject +"('VIEW"+objCount+"')";
            }
    		
    		if(sqlType.toUpperCase().endsWith("_SYNPROC")){
    			sqlQuerytext = "CALL "+ dbObject +"('SYN"+objCount+"')";
            }
        }
    	
    	// CALL_UPDPROC also matches the CALL_ branch above. This branch runs later, so its
    	// SPROC_UPDATE name and text win; with count 4 the result is CALL S.SPROC_UPDATE4(4).
    	if(sqlType.trim().toUpperCase().startsWith("CALL_UPDPROC")){
    		dbObject = schemaName+".SPROC_UPDATE"+objCount;
    		sqlQuerytext = "CALL "+ dbObject.trim() +"("+ objCount +")";
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("DROP_UPDPROC")){
    		dbObject = schemaName+".SPROC_UPDATE"+objCount;
    		sqlQuerytext = "DROP PROCEDURE "+ dbObject.trim();
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("CALL_DELPROC")){
    		dbObject = schemaName+".SPROC_DELETE"+objCount;
    		sqlQuerytext = "CALL "+ dbObject.trim() +"("+ objCount +")";
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("DROP_DELPROC")){
    		dbObject = schemaName+".SPROC_DELETE"+objCount;
    		sqlQuerytext = "DROP PROCEDURE "+ dbObject.trim();
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("CALL_INSPROC")){
    		dbObject = schemaName+".SPROC_INSERT"+objCount;
    		sqlQuerytext = "CALL "+ dbObject.trim() +"("+ objCount +")";
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("DROP_INSPROC")){
    		dbObject = schemaName+".SPROC_INSERT"+objCount;
    		sqlQuerytext = "DROP PROCEDURE "+ dbObject.trim();
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("CALL_SELPROC")){
    		dbObject = schemaName+".SPROC_SELECT"+objCount;
    		sqlQuerytext = "CALL "+ dbObject.trim() +"("+ objCount +")";
        }
    	
    	if(sqlType.trim().toUpperCase().startsWith("DROP_SELPROC")){
    		dbObject = schemaName+".SPROC_SELECT"+objCount;
    		sqlQuerytext = "DROP PROCEDURE "+ dbObject.trim();
        }

    	if(sqlType.trim().toUpperCase().startsWith("SELECT")){
    		dbObject = schemaName+".TEST_TAB1";
    		sqlQuerytext = "SELECT * FROM " + dbObject.trim();
        }

    	// Puts objCount into both columns, so count 1 inserts (1, 1).
    	if(sqlType.trim().toUpperCase().startsWith("INSERT")){
    		dbObject = schemaName+".TEST_TAB1";
    		sqlQuerytext = "INSERT INTO " + dbObject.trim() +" VALUES(" + objCount + "," + objCount + ")";
        }
    	
    	// Targets the row whose C1 equals objCount+9 and sets C2 to objCount+99, so count 1 gives
    	// UPDATE S.TEST_TAB1 SET C2=100 WHERE C1=10.
    	if(sqlType.trim().toUpperCase().startsWith("UPDATE")){
    		dbObject = schemaName+".TEST_TAB1";
    		sqlQuerytext = "UPDATE " + dbObject.trim() +" SET C2=" + (objCount+99) + " WHERE C1=" + (objCount+9);
        }
    	
    	// Removes the same row that the UPDATE branch changes for the same count, the one with C1
    	// equal to objCount+9.
    	if(sqlType.trim().toUpperCase().startsWith("DELETE")){
    		dbObject = schemaName+".TEST_TAB1";
    		sqlQuerytext = "DELETE FROM " + dbObject.trim() +" WHERE C1=" + (objCount+9);
        }
    	
    	return sqlQuerytext;
    	
    }//build sql query ends
    

    public String getQuery() {
        return query;
    }

    public Boolean getIsNegativeCase() {
        return isNegativeCase;
    }
}
