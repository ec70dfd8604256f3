/*
 * Reads a plain-text table schema and writes four scripts that put an audit trail on each table:
 * SQL that creates a `<table>_audit_trail` table, SQL stored procedures named
 * `<table>_audit_writer`, SQL row triggers, and 4GL triggers. `main` first parses every table into
 * two hashtables, with field name/type pairs in one and storage area text in the other. It then
 * walks those tables and writes each output file in turn. `getSetParamStr` turns one field's type
 * into the Java statement that a generated SQL trigger uses to pass that column to the writer
 * procedure. The audit table, the procedure and the triggers must agree on column order and
 * parameter count, so every generator loops over the same field vector.
 */
package jdbc.hydra;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Maketrigsp
{
  /*
     Routine to return the java call setParam() string.
  */

  public static String getSetParamStr (int fieldIdx, String fieldType, String source)
  {
     // If no test below matches, this marker text is returned and written verbatim into the
     // trigger. That makes an unsupported column type visible in the generated script.
     String returnVal = "*** UNRECOGNIZED TYPE " + fieldType + " ***";

     // Families whose schema type carries a size or precision, such as `char(10)` or
     // `numeric(10,2)`, are matched with `startsWith`. Fixed-name types use `equals`.
     if (fieldType.startsWith("char"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(String) " + source + ".getValue(" + (fieldIdx+1) + ", CHAR));";
     
     if (fieldType.startsWith("varchar"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(String) " + source + ".getValue(" + (fieldIdx+1) + ", VARCHAR));";
     
     if (fieldType.startsWith("numeric") || fieldType.startsWith ("number"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(java.math.BigDecimal) " + source + ".getValue(" + (fieldIdx+1) + ", NUMERIC));";
     
     if (fieldType.startsWith("decimal"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(java.math.BigDecimal) " + source + ".getValue(" + (fieldIdx+1) + ", DECIMAL));";
     
     if (fieldType.equals("bit"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Boolean) " + source + ".getValue(" + (fieldIdx+1) + ", BIT));";
     
     if (fieldType.equals("tinyint"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Byte) " + source + ".getValue(" + (fieldIdx+1) + ", TINYINT));";
     
     // Every `if` runs and the last match overwrites `returnVal`. A `smallint` type also matches
     // the next test, so it ends up with the Integer/INTEGER string.
     if (fieldType.equals("smallint"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Byte[1]) " + source + ".getValue(" + (fieldIdx+1) + ", SMALLINT));";
     
     if (fieldType.equals("smallint") || (fieldType.equals ("int")))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Integer) " + source + ".getValue(" + (fieldIdx+1) + ", INTEGER));";
     
     if (fieldType.equals("bigint"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Long) " + source + ".getValue(" + (fieldIdx+1) + ", BIGINT));";
     
     // `real` maps to Float/FLOAT, while any type starting with `float`, and exactly `double`,
     // maps to Double/DOUBLE.
     if (fieldType.equals("real"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Float) " + source + ".getValue(" + (fieldIdx+1) + ", FLOAT));";
     
     if (fieldType.startsWith("float") || fieldType.equals ("double"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Double) " + source + ".getValue(" + (fieldIdx+1) + ", DOUBLE));";
     
     if (fieldType.equals("binary"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Byte[]) " + source + ".getValue(" + (fieldIdx+1) + ", BINARY));";
     
     if (fieldType.equals("varbinary"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Byte[]) " + source + ".getValue(" + (fieldIdx+1) + ", VARBINARY));";
     
     if (fieldType.startsWith("lvarbinary"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(Byte[]) " + source + ".getValue(" + (fieldIdx+1) + ", LVARBINARY));";
     
     if (fieldType.equals("date"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(java.sql.Date) " + source + ".getValue(" + (fieldIdx+1) + ", DATE));";
     
     if (fieldType.equals("time"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(java.sql.Time) " + source + ".getValue(" + (fieldIdx+1) + ", TIME));";
     
     if (fieldType.equals("timestamp"))
        returnVal = "callStmt.setParam(" +
                    (fieldIdx+1) + ", " +
                    "(java.sql.Timestamp) " + source + ".getValue(" + (fieldIdx+1) + ", TIMESTAMP));";
     
     return (returnVal);

  }
   
   
   
   
  /**
   * Expects five file paths: the schema input, then outputs for the audit tables, the procedures,
   * the SQL triggers and the 4GL triggers. Any other count prints usage and exits with status 1.
   */
  public static void main (String [] args) 
  {
    BufferedReader schemaInput = null;
    PrintWriter tabFile = null;
    PrintWriter spFile = null;
    PrintWriter sqlTrigFile = null;
    PrintWriter fourglTrigFile = null;
    StringTokenizer stk = null;
    String inputLine = null;
    String firstToken = null;
    String secondToken = null;
    String thirdToken = null;
    String currentTable = null;  // Always contains the current table name
    String fourglTable = null;   // Always contains the current table name	
    String currentIndex = null;
    String currentArea = null;   // Always contains the current area name
    // Holds one parsed column as `{name, type}`. The type text is taken as written, for example
    // `varchar(20)`.
    String newField[] = null;
    String pstmt = null;
    String fieldType = null;
    int numFields = 0;
    // Holds the ordered columns of the table being parsed. Insertion order fixes the parameter
    // positions in every generated statement.
    Vector fields = null;
    // Maps table name to its field vector. `Hashtable` keeps no insertion order, so tables are
    // emitted in hash order, not input order. A repeated table name replaces the earlier entry.
    Hashtable tables = new Hashtable();
    // Maps table name to the area text collected from the table's closing `)` line. The text is
    // empty if no such line was seen.
    Hashtable tableAreas = new Hashtable();
    Enumeration tabEnum = null;
    Enumeration fieldEnum = null;
    String timestampRequired = null;
    boolean genV9_4GLTriggers = false;

    // Used to control the format of the progress 4gl triggers.
    timestampRequired = System.getProperty ("timestamp", "true");

    if (timestampRequired != null)
    {
       if (timestampRequired.equalsIgnoreCase ("false"))
       {
          genV9_4GLTriggers = true;
       }
    }


    if (args.length != 5)
    {
      System.out.println("Invalid number of arguments");
      System.out.println("Invocation: java Maketrigsp <infile> <tablefile> <procfile> <sqltrigfile> <4gltrigfile>");
      System.exit(1);
    }

    try 
    {

      // Each `FileOutputStream` creates its file or truncates an existing one. Any open or read
      // failure jumps to the `IOException` handler, which exits with status 1.
      schemaInput = new BufferedReader (new FileReader (args[0]));
      tabFile = new PrintWriter (new FileOutputStream (args[1]));
      spFile = new PrintWriter (new FileOutputStream (args[2]));
      sqlTrigFile = new PrintWriter (new FileOutputStream (args[3]));
      fourglTrigFile = new PrintWriter (new FileOutputStream (args[4]));



     while ((inputLine = schemaInput.readLine()) != null)
     {
       // Trimming first makes lines that hold only whitespace count as blank separators.
       inputLine = inputLine.trim();
       if (inputLine.equals(""))
       {
	 // A blank line saves the current table's fields and area. Saving again at the next blank line
	 // or at end of input just overwrites the same entries with the same vector.
	 if (currentTable != null)
	 {
	   tables.put (currentTable, fields);
	   tableAreas.put (currentTable, currentArea);
	 }
       }
       else
       {
         stk = new StringTokenizer (inputLine);
	 if (stk.hasMoreElements())
	 {
	   firstToken = (String)stk.nextElement();
	   // Every non-blank line must have at least two whitespace-separated tokens. `nextElement`
	   // throws when a token is missing.
	   secondToken = (String)stk.nextElement();


	   // A line like `CREATE TABLE pub.customer (` starts a new table. The third token is the
	   // name, and the field vector and area are reset.
	   if (firstToken.equalsIgnoreCase ("create") && secondToken.equalsIgnoreCase ("table"))
	   {
	     currentTable = (String)stk.nextElement();
             currentArea = "";
	     fields = new Vector();
	   }

      // The closing line skips its second token and joins the rest with single spaces. For
      // example, `) AREA Schema Area` stores the area `Schema Area`, so this line needs at least
      // three tokens.
      if (firstToken.equals (")"))
      {
          currentArea = (String)stk.nextElement();
          while (stk.hasMoreElements())
              currentArea += " "+(String)stk.nextElement();
      }


	   // Any other line is a column definition and keeps only its first two tokens, so `cust_num
	   // integer not null,` records `{cust_num, integer}`. Such lines must come after a `create
	   // table` line, or `fields` is still null.
	   if (!firstToken.equals(")") && !firstToken.equalsIgnoreCase("create"))
	   {
	     newField = new String[2];
	     newField[0] = firstToken;
	     newField[1] = secondToken;
	     fields.add (newField);
	   }

         }//if stk has MoreElements
       }
     } //while (not EOF)


     // Covers input that ends without a trailing blank line, so the last table is not lost.
     if (currentTable != null)
     {
       tables.put (currentTable, fields);
       tableAreas.put (currentTable, currentArea);
     }
     tabEnum = tables.keys();
     fieldEnum = tables.elements();

      /*
          Define the 4GL variable to be used to terminate the trigger.
      */
      fourglTrigFile.println ("define variable opSucceeded as logical initial false no-undo.");
      fourglTrigFile.println();


     // Each pass takes one table name from `keys()` and one field vector from `elements()`. Every
     // output file is then written for that table before moving on.
     while ( tabEnum.hasMoreElements() && (fieldEnum.hasMoreElements() ) )
     {
       currentTable = (String)tabEnum.nextElement();  // Get the (next) table name
       currentArea = (String)tableAreas.get (currentTable); // and Table Area.
       fields = (Vector)fieldEnum.nextElement(); // Get the vector of fields corresponding
 					       // to the next table name
       numFields = fields.size();

       // The audit table repeats each source column with its original type, then appends
       // `operation` and `changetime`. That gives `numFields + 2` columns, which must match the
       // insert's placeholder count.
       tabFile.println("drop table "+currentTable+"_audit_trail;");
       tabFile.println("create table "+currentTable+"_audit_trail (");
       for (int i = 0; i < numFields; i++)
       {
         newField = (String[])fields.elementAt(i);
         tabFile.println("    "+newField[0]+" "+newField[1]+",");
       }
       tabFile.println("    operation varchar(20),");
       tabFile.println("    changetime timestamp");
       // Prints the stored area text after the keyword `area`. With the example above this gives
       // `) area Schema Area`.
       tabFile.println(") area "+currentArea);
       tabFile.println();

       /* Strip the schema prefix from the table name
       */

        currentIndex = currentTable;
        // Keeps the text after the first dot. For example, `pub.customer` becomes `customer`.
        if ( currentTable.indexOf(".") >= 0 )
            currentIndex = currentIndex.substring(currentIndex.indexOf(".")+1, currentIndex.length());

       /*
	Generate the 4GL triggers for the table.
      */
       if (currentTable.startsWith("pub."))
       {
	   // Replaces the `pub.` prefix with `DICTDB.`, so `pub.customer` becomes `DICTDB.customer`
	   // and its audit buffer `DICTDB.customer_audit_trail`.
	   fourglTable = currentTable.substring(4);
	   fourglTable = "DICTDB." + fourglTable;

	   fourglTrigFile.println ("/* Triggers to record changes to "+fourglTable+" table */");
	   fourglTrigFile.println();


	   fourglTrigFile.println ("ON CREATE OF "+fourglTable+" DO:");
	   fourglTrigFile.println ("    opSucceeded = false.");
	   fourglTrigFile.println();
	   // The generated loop repeats `CREATE ... NO-ERROR` until no error status is raised. The
	   // field assignments after it therefore always target a newly created audit record.
	   fourglTrigFile.println ("    DO WHILE (not opSucceeded):");
	   fourglTrigFile.println ("        CREATE "+fourglTable+"_audit_trail NO-ERROR.");
	   fourglTrigFile.println ("        if not error-status:error then do:");
	   fourglTrigFile.println ("            opSucceeded = true.");
	   fourglTrigFile.println ("        END.");
	   fourglTrigFile.println ("    END.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    ASSIGN");

	   // Copies each source column by the same name into the audit record. This relies on the
	   // audit table having been created with identical column names.
	   for (int i = 0; i < numFields; i++)
	   {
	     newField = (String [])fields.elementAt(i);
	     fourglTrigFile.println ("        "+fourglTable+"_audit_trail." +
					newField[0] + " = " +
					fourglTable+"."+newField[0]);
	   }


	   fourglTrigFile.println ("        "+fourglTable+"_audit_trail.operation = \"create\".");
           if ( !genV9_4GLTriggers )
	       fourglTrigFile.println ("        "+fourglTable+"_audit_trail.changetime = now.");
	   fourglTrigFile.println ("    RETURN.");
	   fourglTrigFile.println ("END.");
	   fourglTrigFile.println();


	   fourglTrigFile.println ("ON DELETE OF "+fourglTable+" DO:");
	   fourglTrigFile.println ("    opSucceeded = false.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    DO WHILE (not opSucceeded):");
	   fourglTrigFile.println ("        CREATE "+fourglTable+"_audit_trail NO-ERROR.");
	   fourglTrigFile.println ("        if not error-status:error then do:");
	   fourglTrigFile.println ("            opSucceeded = true.");
	   fourglTrigFile.println ("        END.");
	   fourglTrigFile.println ("    END.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    ASSIGN");

	   for (int i = 0; i < numFields; i++)
	   {
	     newField = (String [])fields.elementAt(i);
	     fourglTrigFile.println ("        "+fourglTable+"_audit_trail."+
					newField[0] + " = "+
					fourglTable+"."+newField[0]);
	   }



	   fourglTrigFile.println ("        "+fourglTable+"_audit_trail.operation = \"delete\".");
           if ( !genV9_4GLTriggers )
	       fourglTrigFile.println ("        "+fourglTable+"_audit_trail.changetime = now.");
	   fourglTrigFile.println ("    RETURN.");
	   fourglTrigFile.println ("END.");
	   fourglTrigFile.println();



           // The write trigger names both the new and old record buffers. It then records two
           // audit rows: first the original values tagged `update before`, then the modified
           // values tagged `update after`.
           fourglTrigFile.println ("ON WRITE OF " + fourglTable + " NEW BUFFER modifiedRec " +
	                           "OLD BUFFER originalRec DO:");
	   fourglTrigFile.println ("    opSucceeded = false.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    DO WHILE (not opSucceeded):");
	   fourglTrigFile.println ("        CREATE "+fourglTable+"_audit_trail NO-ERROR.");
	   fourglTrigFile.println ("        if not error-status:error then do:");
	   fourglTrigFile.println ("            opSucceeded = true.");
	   fourglTrigFile.println ("        END.");
	   fourglTrigFile.println ("    END.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    ASSIGN");

	   for (int i = 0; i < numFields; i++)
	   {
	     newField = (String [])fields.elementAt(i);
	     fourglTrigFile.println ("        "+fourglTable+"_audit_trail." +
					newField[0] + " = " +
	                                "originalRec."+newField[0]);
	   }


	   fourglTrigFile.println ("        "+fourglTable+"_audit_trail.operation="+
				   "\"update before\".");
           if ( !genV9_4GLTriggers )
	       fourglTrigFile.println ("        "+fourglTable+"_audit_trail.changetime = now.");
	   fourglTrigFile.println();


	   // The flag is reset before the second create loop. Otherwise it would still be true from
	   // the first loop and the second audit record would never be created.
	   fourglTrigFile.println ("    opSucceeded = false.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    DO WHILE (not opSucceeded):");
	   fourglTrigFile.println ("        CREATE "+fourglTable+"_audit_trail NO-ERROR.");
	   fourglTrigFile.println ("        if not error-status:error then do:");
	   fourglTrigFile.println ("            opSucceeded = true.");
	   fourglTrigFile.println ("        END.");
	   fourglTrigFile.println ("    END.");
	   fourglTrigFile.println();
	   fourglTrigFile.println ("    ASSIGN");

	   for (int i = 0; i < numFields; i++)
	   {
	     newField = (String [])fields.elementAt(i);
	     fourglTrigFile.println ("        "+fourglTable+"_audit_trail." +
					newField[0] + " = " +
	                                "modifiedRec."+newField[0]);
	   }


	   fourglTrigFile.println ("        "+fourglTable+"_audit_trail.operation="+
				   "\"update after\".");
           if ( !genV9_4GLTriggers )
	       fourglTrigFile.println ("        "+fourglTable+"_audit_trail.changetime = now.");
	   fourglTrigFile.println ("    RETURN.");
	   fourglTrigFile.println ("END.");
	   fourglTrigFile.println();

       } // Table starts with pub.


       /* Generate the SQL Procedure portion */

       newField = (String[])fields.elementAt(0);
       // The writer procedure takes one IN parameter per column plus `operation`, so `numFields +
       // 1` in total. Parameter types are upper-cased, for example `varchar(20)` becomes
       // `VARCHAR(20)`.
       spFile.println ("drop procedure "+currentTable+"_audit_writer;");
       spFile.println ("create procedure "+currentTable+"_audit_writer(");
       for (int i = 0; i < numFields; i++)
       {
	 newField = (String[])fields.elementAt(i);
	 spFile.println ("    IN "+newField[0]+" "+newField[1].toUpperCase()+",");
       }
       spFile.println ("    IN operation VARCHAR(20))");

       spFile.println ("IMPORT");
       spFile.println ("    import java.sql.*;");

       spFile.println ("BEGIN");


       // Builds `numFields` placeholders plus two more for `operation` and the timestamp. With
       // three fields this gives `values (?, ?, ?, ?, ?)`.
       pstmt = "    SQLPStatement insertStmt = new SQLPStatement (\"insert into "+
            currentTable+"_audit_trail values (";
       for (int i = 0; i < numFields; i++)
       {
         pstmt += "?, ";
       }
       pstmt += "?, ?)\");";
       spFile.println (pstmt);

       spFile.println();

       for (int i = 0; i < numFields; i++)
       {
	     newField = (String [])fields.elementAt(i);
	     // Binds each procedure parameter by name to the matching position. This works because the
	     // procedure's parameters are named after the source columns.
	     spFile.println ("    insertStmt.setParam("+(i+1)+", "+newField[0]+");");
       }


       spFile.println ("    insertStmt.setParam("+(numFields+1)+", operation);");
       // The change time is taken inside the procedure from the current clock, so callers never
       // pass it. The SQL triggers therefore supply only `numFields + 1` arguments.
       spFile.println ("    insertStmt.setParam("+(numFields+2)+", " +
                       "new java.sql.Timestamp(System."+
                       "currentTimeMillis()));");

       spFile.println();
       spFile.println ("    insertStmt.execute();");
       spFile.println ("END");
       spFile.println();


       /*
  	   Generate the SQL Triggers for the table.
       */

       /*  Generate the delete Trigger */

       sqlTrigFile.println ("drop trigger " + currentTable+"_del_trigger;");
       // The delete trigger fires before the delete and reads values from `OLDROW`, which still
       // holds the row being removed.
       sqlTrigFile.println ("create trigger " + currentTable+"_del_trigger " +
			    "before delete on "+currentTable);
       sqlTrigFile.println ("referencing OLDROW");
       sqlTrigFile.println ("for each row");
       sqlTrigFile.println ("IMPORT");
       sqlTrigFile.println ("    import java.sql.*;");
       sqlTrigFile.println ("    import java.math.BigDecimal;");
       sqlTrigFile.println ("BEGIN");
       sqlTrigFile.println ("    String operation = \"delete\";");
       sqlTrigFile.println();
       // The call has `numFields + 1` placeholders, matching the writer procedure's parameter
       // list.
       pstmt = "    SQLPStatement callStmt = new SQLPStatement (\"call "+
	       currentTable+"_audit_writer(";


       for (int i = 0; i < numFields; i++)
       {
	 pstmt += "?, ";
       }
       pstmt += "?)\");";
       sqlTrigFile.println (pstmt);
       sqlTrigFile.println();

       // All column parameters are first set to NULL. The following loop then sets only the
       // non-null columns, so NULL values reach the audit row as NULL.
       for (int i = 0; i < numFields; i++)
	 sqlTrigFile.println ("    callStmt.makeNULL("+(i+1)+");");
       sqlTrigFile.println();



       for (int i = 0; i < numFields; i++)
       {
           newField = (String[])fields.elementAt(i);
           fieldType = newField[1].toLowerCase();
           // The generated null test and `getSetParamStr` share the same one-based index `i + 1`,
           // so each column's value lands in its own parameter slot.
           sqlTrigFile.println ("    if (!OLDROW.isNULL("+(i+1)+"))");
           sqlTrigFile.println ("        " + getSetParamStr (i, fieldType, "OLDROW"));
       }
      
       
       sqlTrigFile.println();
       sqlTrigFile.println ("    callStmt.setParam("+(numFields+1)+", operation);");
       sqlTrigFile.println ("    callStmt.execute();");
       sqlTrigFile.println ("END");
       sqlTrigFile.println();

       /* Generate the insert trigger */

       sqlTrigFile.println ("drop trigger " + currentTable+"_ins_trigger;");
       // The insert trigger fires before insert and audits the incoming values from `NEWROW`.
       sqlTrigFile.println ("create trigger " + currentTable+"_ins_trigger"+
			    " before insert on "+currentTable);
       sqlTrigFile.println ("referencing NEWROW");
       sqlTrigFile.println ("for each row");
       sqlTrigFile.println ("IMPORT");
       sqlTrigFile.println ("    import java.sql.*;");
       sqlTrigFile.println ("    import java.math.BigDecimal;");
       sqlTrigFile.println ("BEGIN");
       sqlTrigFile.println ("    String operation = \"insert\";");
       sqlTrigFile.println();
       pstmt = "    SQLPStatement callStmt = new SQLPStatement (\"call "+
	       currentTable+"_audit_writer(";


       for (int i = 0; i < numFields; i++)
       {
	 pstmt += "?, ";
       }
       pstmt += "?)\");";
       sqlTrigFile.println (pstmt);
       sqlTrigFile.println();

       for (int i = 0; i < numFields; i++)
	 sqlTrigFile.println ("    callStmt.makeNULL("+(i+1)+");");
       sqlTrigFile.println();


       for (int i = 0; i < numFields; i++)
       {
       	   newField = (String[])fields.elementAt(i);
           fieldType = newField[1].toLowerCase();
           sqlTrigFile.println ("    if (!NEWROW.isNULL("+(i+1)+"))");
           sqlTrigFile.println ("        " + getSetParamStr (i, fieldType, "NEWROW"));
       }
       
       
       sqlTrigFile.println();
       sqlTrigFile.println ("    callStmt.setParam("+(numFields+1)+", operation);");
       sqlTrigFile.println ("    callStmt.execute();");
       sqlTrigFile.println ("END");
       sqlTrigFile.println();

       /* Generate the update trigger */


       sqlTrigFile.println ("drop trigger " + currentTable+"_upd_trigger;");
       // The update trigger fires after the update and can see both rows. It calls the writer
       // twice, once with the old image and once with the new.
       sqlTrigFile.println ("create trigger " + currentTable+"_upd_trigger"+
			    " after update on "+currentTable);
       sqlTrigFile.println ("referencing OLDROW, NEWROW");
       sqlTrigFile.println ("for each row");
       sqlTrigFile.println ("IMPORT");
       sqlTrigFile.println ("    import java.sql.*;");
       sqlTrigFile.println ("    import java.math.BigDecimal;");
       sqlTrigFile.println ("BEGIN");
       sqlTrigFile.println ("    String operation = \"update before\";");
       sqlTrigFile.println();
       pstmt = "    SQLPStatement callStmt = new SQLPStatement (\"call "+
	       currentTable+"_audit_writer(";


       for (int i = 0; i < numFields; i++)
       {
	 pstmt += "?, ";
       }
       pstmt += "?)\");";
       sqlTrigFile.println (pstmt);
       sqlTrigFile.println();

       for (int i = 0; i < numFields; i++)
	 sqlTrigFile.println ("    callStmt.makeNULL("+(i+1)+");");
       sqlTrigFile.println();


       for (int i = 0; i < numFields; i++)
       {
       	   newField = (String[])fields.elementAt(i);
           fieldType = newField[1].toLowerCase();
           sqlTrigFile.println ("    if (!OLDROW.isNULL("+(i+1)+"))");
           sqlTrigFile.println ("        " + getSetParamStr (i, fieldType, "OLDROW"));
       }
       
       sqlTrigFile.println();
       sqlTrigFile.println ("    callStmt.setParam("+(numFields+1)+", operation);");
       sqlTrigFile.println ("    callStmt.execute();");
       sqlTrigFile.println();
       sqlTrigFile.println ("    operation = \"update after\";");
       sqlTrigFile.println();


       // The same `callStmt` is reused for the second call, so every parameter is reset to NULL
       // again. Without this, an old value would remain in the after-image wherever the new value
       // is NULL.
       for (int i = 0; i < numFields; i++)
	 sqlTrigFile.println ("    callStmt.makeNULL("+(i+1)+");");
       sqlTrigFile.println();

       for (int i = 0; i < numFields; i++)
       {
       	   newField = (String[])fields.elementAt(i);
           fieldType = newField[1].toLowerCase();
           sqlTrigFile.println ("    if (!NEWROW.isNULL("+(i+1)+"))");
           sqlTrigFile.println ("        " + getSetParamStr (i, fieldType, "NEWROW"));
       }
              
       
       sqlTrigFile.println();
       // Only the `operation` parameter changes between the two calls. It now carries `update
       // after`.
       sqlTrigFile.println ("    callStmt.setParam("+(numFields+1)+", operation);");
       sqlTrigFile.println ("    callStmt.execute();");
       sqlTrigFile.println ("END");
       sqlTrigFile.println();
     } // While

     // Only the three SQL outputs end with `commit;`; the 4GL file gets no terminator.
     tabFile.println ("commit;");
     spFile.println ("commit;");
     sqlTrigFile.println ("commit;");


     schemaInput.close();
     tabFile.close ();
     spFile.close ();
     sqlTrigFile.close ();
     fourglTrigFile.close();

   }
   catch (IOException e)
   {
     // Prints the exception message and exits with status 1. The remaining open files are left for
     // process exit to release.
     System.err.println("IO Exception received: "+e.getMessage());
     System.exit(1);
   } //catch

} //main
} // class
