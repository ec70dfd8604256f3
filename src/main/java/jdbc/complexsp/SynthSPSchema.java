/*
 * Writes a SQL script to the file named by the first argument. For each of NUMTABS sets, numbered
 * 1 to 5, it drops and creates table sptabN with 20*N columns, cycling through FIELDTYPES. It then
 * emits three procedures: insertdataN inserts one row from IN parameters, selectdataN looks up a
 * row by f1 and sends its values to SQLResultSet, and checkdataN counts the rows matching every
 * parameter and then refills the parameters from the row matched on f1. FIELDTYPES, DATATYPES and
 * CASTTYPES are read together at index j % FIELDTYPES.length, so their lengths and order must stay
 * aligned. The script ends with a commit.
 */
package jdbc.complexsp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/*
 * SynthSPSchema.java
 *
 *   Generate SQL file needed to set up synthetic tables and
 *   stored procedures to test SQLIStatement, SQLCursor and parameter
 *   binding for the datatypes listed in FIELDTYPES.
 *
 *   Invocation: SynthSPSchema outputfile
 */


public class SynthSPSchema
{
   /**
    * Column and parameter types. Indexing with j % length repeats this list, so sptabN holds it N
    * times; for example, f21 is char(20) again.
    */
   public static final String []  FIELDTYPES = { "char(20)",
                                                 "char(1000)",
                                                 "varchar(50)",
                                                 "varchar(1500)",
                                                 "tinyint",
                                                 "smallint",
                                                 "integer",
                                                 "numeric(10,3)",
                                                 "decimal(15,5)",
                                                 "real",
                                                 "double precision",
                                                 "float",
                                                 "date",
                                                 "time",
                                                 "timestamp",
                                                 "bit",
                                                 "binary(8)",
                                                 "binary(1250)",
                                                 "varbinary(256)",
                                                 "varbinary(1750)" };

   /**
    * Type names written as the second argument of getValue in the generated code; entry k must
    * describe the same type as FIELDTYPES[k].
    */
   public static final String []  DATATYPES = { "CHAR",
                                                "CHAR",
                                                "VARCHAR",
                                                "VARCHAR",
                                                "TINYINT",
                                                "SMALLINT",
                                                "INTEGER",
                                                "NUMERIC",
                                                "DECIMAL",
                                                "REAL",
                                                "DOUBLE",
                                                "FLOAT",
                                                "DATE",
                                                "TIME",
                                                "TIMESTAMP",
                                                "BIT",
                                                "BINARY",
                                                "BINARY",
                                                "VARBINARY",
                                                "VARBINARY" };

   /**
    * Cast prefixes written before getValue in the generated code, matched by position to
    * FIELDTYPES.
    */
   public static final String []  CASTTYPES = { "(String)",
                                                "(String)",
                                                "(String)",
                                                "(String)",
                                                "(Byte)",
                                                "(Integer)",
                                                "(Integer)",
                                                "(java.math.BigDecimal)",
                                                "(java.math.BigDecimal)",
                                                "(Float)",
                                                "(Double)",
                                                "(Double)",
                                                "(java.sql.Date)",
                                                "(java.sql.Time)",
                                                "(java.sql.Timestamp)",
                                                "(Boolean)",
                                                "(byte[])",
                                                "(byte[])",
                                                "(byte[])",
                                                "(byte[])" };

   public static final String PARAMSTR = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

   /**
    * Number of table and procedure sets; set i+1 has 20*(i+1) columns, so the last set has 100.
    */
   public static final int  NUMTABS = 5;
   /**
    * Soft wrap limit. A line is printed only after an item has pushed it past 50 characters, so
    * printed lines can run longer than 50.
    */
   public static final int  MAXLINELEN = 50;

   public static void main(String[] args)
   {

      String   tabStr = null;
      String   spStr = null;
      String   schemaFileName = null;
      String   paramStr = null;

      PrintWriter      schpw = null;
      FileOutputStream fileOut = null;

      // Without an output file name, the program exits with status 1 before anything is written.
      if (args.length < 1)
      {
         System.out.println("Schema output file name missing");
         System.exit(1);
      }
      else
      {
         schemaFileName = args[0];
         try
         {
           fileOut = new FileOutputStream(schemaFileName);
           // Auto-flush is on, so each println reaches the file immediately.
           schpw = new PrintWriter(fileOut, true);
         }
         catch (FileNotFoundException f)
         {
            System.out.println("Unexpected schema file creation error: " +
                          f.getMessage());
            System.exit(1);
         }
      }

      // One pass per set; i = 0 produces sptab1 and insertdata1, selectdata1 and checkdata1, each
      // with 20 columns or parameters.
      for (int i = 0; i < NUMTABS; i++)
      {
        schpw.println("drop table sptab" + (i+1) + ";");
        schpw.println("create table sptab" + (i+1));

        tabStr = "    (";

        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           // For example, when i = 1 and j = 20, this appends "f21 char(20)".
           tabStr += "f" + (j+1) + " " + FIELDTYPES[j%FIELDTYPES.length];
           if (j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              tabStr += ");";
           }
           else
           {
              tabStr += ", ";
           }

           // The buffer is flushed when it is too long or holds the last column. Continuation
           // lines start with five spaces, the width of "    (", so the columns line up under the
           // first one.
           if ((tabStr.length() > MAXLINELEN) ||
              j == (FIELDTYPES.length * (i+1)) - 1)
           {
              schpw.println(tabStr);
              tabStr = "     ";
              // A blank line separates the table definition from the procedure that follows.
              if (j == (FIELDTYPES.length * (i+1)) - 1)
              {
                 schpw.println();
              }
           }
        }

        schpw.println("drop procedure insertdata" + (i+1) + ";");
        schpw.println("create procedure insertdata" + (i+1));

        spStr = "    (";

        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           spStr += "IN p" + (j+1) + " " +
                     FIELDTYPES[j%FIELDTYPES.length];
           if (j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              // The parameter list ends without a semicolon because the BEGIN block follows it.
              spStr += ")";
           }
           else
           {
              spStr += ", ";
           }

           if ((spStr.length() > MAXLINELEN) ||
                j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              schpw.println(spStr);
              spStr = "     ";
           }
    }

        schpw.println("BEGIN");
        schpw.println("    SQLIStatement insert_data = new SQLIStatement (");
        schpw.println("        \"insert into sptab" + (i+1) + " values (\" +");

        // Writes i+1 lines of 20 placeholders each, one per column, as pieces of a Java string
        // joined with " +". Only the last line closes the VALUES list and the constructor call.
        for (int j = 0; j < i + 1; j++)
        {
           if (j < i)
           {
              schpw.println("            \"?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"+
                            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\" +");
           }
           else
           {
              schpw.println("            \"?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"+
                            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\");");
           }
        }
        schpw.println();

        // Binds parameter pk to placeholder k for every column, in column order.
        for (int j = 0; j < (i+1) * FIELDTYPES.length; j++)
        {
           schpw.println("    insert_data.setParam(" + (j+1) + ", p" + (j+1) + ");");
        }

        schpw.println();
        schpw.println("    insert_data.execute();");
        schpw.println("END;");
        schpw.println();

        schpw.println("drop procedure selectdata" + (i+1) + ";");
        schpw.println("create procedure selectdata" + (i+1));

        // p1 is INOUT because it carries the f1 key for the lookup. The loop starts at j = 1
        // because p1 is already written, and the remaining parameters are OUT.
        spStr = "    (INOUT p1 " + FIELDTYPES[0] + ", ";

        for (int j = 1; j < FIELDTYPES.length * (i+1); j++)
        {
           spStr += "OUT p" + (j+1) + " " +
                     FIELDTYPES[j%FIELDTYPES.length];
           if (j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              spStr += ")";
           }
           else
           {
              spStr += ", ";
           }
           if ((spStr.length() > MAXLINELEN) ||
                j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              schpw.println(spStr);
              spStr = "     ";
           }
        }

        schpw.println("BEGIN");
        schpw.println("    SQLCursor dataCursor = new SQLCursor(");
        // The generated cursor matches on f1 only, and only the first fetched row is used.
        schpw.println("        \"select * from sptab" + (i+1) +
                      " where f1 = ?\");");
        schpw.println("    dataCursor.setParam(1, p1);");
        schpw.println();
        schpw.println("    dataCursor.open();");
        schpw.println("    dataCursor.fetch();");
        schpw.println("    if (dataCursor.found())");
        schpw.println("    {");
        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           // A tinyint column gets an (Integer) cast in the generated code instead of its
           // CASTTYPES entry.
           if (FIELDTYPES[j%FIELDTYPES.length].equals("tinyint"))
           {
              schpw.println("        SQLResultSet.set(" + (j+1) + ", (Integer) dataCursor.getValue(" +
                            (j+1) + ", " +
                            DATATYPES[j%FIELDTYPES.length] + "));");
           }
           else
           {
              schpw.println("        SQLResultSet.set(" + (j+1) + ", " +
                            CASTTYPES[j%FIELDTYPES.length] +
                            " dataCursor.getValue(" +
                            (j+1) + ", " +
                            DATATYPES[j%FIELDTYPES.length] + "));");
           }
        }
        schpw.println("    }");
        schpw.println("    else");
        schpw.println("    {");
        // The generated procedure raises error 666 when no row has the given f1.
        schpw.println("        throw new DhSQLException(666,");
        schpw.println("            \"No data found matching input values\");");
        schpw.println("    }");
        schpw.println();
        schpw.println("    dataCursor.close();");
        schpw.println("END;");
        schpw.println();

        schpw.println("drop procedure checkdata" + (i+1) + ";");
        schpw.println("create procedure checkdata" + (i+1));

        // In checkdata every parameter is INOUT, so it serves as a match value on the way in and
        // returns a column value on the way out.
        spStr = "    (";

        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           spStr += "INOUT p" + (j+1) + " " +
                     FIELDTYPES[j%FIELDTYPES.length];
           if (j ==  (FIELDTYPES.length * (i+1)) - 1)
           {
              spStr += ")";
           }
           else
           {
              spStr += ", ";
           }

           if ((spStr.length() > MAXLINELEN) ||
              j == (FIELDTYPES.length * (i+1)) - 1)
           {
              schpw.println(spStr);
              spStr = "     ";
           }
        }

        schpw.println("BEGIN");
        schpw.println("    int rowCount = 0;");
        schpw.println();
        schpw.println("    SQLCursor dataCursor = new SQLCursor(");
        schpw.println("        \"select * from sptab" + (i+1) +
                      " where \" +");

        // Builds the clause "f1 = ? and f2 = ? ..." as quoted Java string pieces. A wrapped piece
        // ends with `and " +`, keeping the trailing space inside the quotes so the joined text
        // reads correctly. The last piece ends with `?");`, which closes the string and the
        // constructor.
        spStr = "            \"";
        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           spStr += "f" + (j+1) + " = ?";
           if (j == (FIELDTYPES.length * (i+1)) - 1)
           {
              spStr += "\"";
           }
           else
           {
              spStr += " and ";
           }

           if ((spStr.length() > MAXLINELEN) ||
                j == (FIELDTYPES.length * (i+1)) - 1)
           {
              if (j == (FIELDTYPES.length * (i+1)) - 1)
              {
                 spStr += ");";
              }
              else
              {
                 spStr += "\" +";
              }
              schpw.println(spStr);
              // Each new piece starts with indentation and an opening quote.
              spStr = "            \"";
           }
        }
        schpw.println();

        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           schpw.println("    dataCursor.setParam(" + (j+1) + ", p" + (j+1) + ");");
        }

        schpw.println();
        schpw.println("    dataCursor.open();");
        schpw.println("    dataCursor.fetch();");
        // The generated loop counts every row that matches all parameters, and error 777 is raised
        // when the count is zero.
        schpw.println("    while (dataCursor.found())");
        schpw.println("    {");
        schpw.println("        rowCount++;");
        schpw.println("        dataCursor.fetch();");
        schpw.println("    }");
        schpw.println("    dataCursor.close();");
        schpw.println();
        schpw.println("    if (rowCount == 0)");
        schpw.println("    {");
        schpw.println("        throw new DhSQLException(777,");
        schpw.println("            \"No data found matching input values\");");
        schpw.println("    }");
        schpw.println();

        // The loop starts at j = 1, so p1 keeps the key while the other parameters are cleared
        // before the second lookup on f1 refills them.
        for (int j = 1; j < FIELDTYPES.length * (i+1); j++)
        {
           schpw.println("    p" + (j+1) + " = null;");
        }

        schpw.println();
        schpw.println("    dataCursor = new SQLCursor(");
        schpw.println("        \"select * from sptab" + (i+1) +
                      " where f1 = ?\");");
        schpw.println("    dataCursor.setParam(1, p1);");
        schpw.println();
        schpw.println("    dataCursor.open();");
        schpw.println("    dataCursor.fetch();");
        schpw.println("    if (dataCursor.found())");
        schpw.println("    {");
        for (int j = 0; j < FIELDTYPES.length * (i+1); j++)
        {
           if (FIELDTYPES[j%FIELDTYPES.length].equals("tinyint"))
           {
              schpw.println("        p" + (j+1) + " = (Integer)" +
                            " dataCursor.getValue(" +
                            (j+1) + ", " +
                            DATATYPES[j%FIELDTYPES.length] + ");");
           }
           else
           {
              schpw.println("        p" + (j+1) + " = " +
                            CASTTYPES[j%FIELDTYPES.length] +
                            " dataCursor.getValue(" +
                            (j+1) + ", " +
                            DATATYPES[j%FIELDTYPES.length] + ");");
           }
        }
        schpw.println("    }");
        schpw.println("    else");
        schpw.println("    {");
        // The generated procedure raises error 888 when the second lookup on f1 finds no row.
        schpw.println("        throw new DhSQLException(888,");
        schpw.println("            \"No data found matching input values\");");
        schpw.println("    }");
        schpw.println();
        schpw.println("    dataCursor.close();");
        schpw.println("END;");
        schpw.println();
      }
      // One commit after all sets ends the script.
      schpw.println("commit;");
      schpw.close();
   }
}
