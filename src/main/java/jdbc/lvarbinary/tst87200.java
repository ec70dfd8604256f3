/*
 * Runs a repeatable JDBC test of long binary (lvarbinary) columns. Each pass rebuilds tables lv1
 * and lv2 and fills and updates their binary columns by streaming local files named lv_src.* into
 * prepared statements. It checks results by writing each returned row's first column to numbered
 * files in the working directory. Those files are then compared byte-for-byte with the source
 * files or checked for an expected length. The constructor must open the connection before execute
 * runs; caseNo numbers each reported case through Common.printTestNo, and Common.printStatus
 * reports PASSED or FAILED.
 */
package jdbc.lvarbinary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import jdbc.Common.Common;

      public class tst87200
{
   private Connection con = null;
   private ResultSet rs, nrs;
   private int length = 0;

   private byte[] b = null;
   private Vector a_vec = null;
   private String[] s1;
   /**
    * Number of full passes execute makes, taken from the REPEAT system property; it is never below
    * 1 after construction.
    */
   private int repeat = 1;
   /**
    * Reset to 1 at the start of each pass and post-incremented by every printTestNo call, so case
    * numbers restart in each pass.
    */
   private int caseNo;
   private int testNo = 87200;

   public tst87200()
   {
      String list[] = Common.getList();
      String driver   =   list[0];
      String url      =   list[1];
      String username = list[2];
      String password = list[3];

      // An unset or empty REPEAT means one pass, e.g. no -DREPEAT gives repeat = 1. A non-numeric
      // value makes parseInt throw outside the try below, so construction fails.
      String repeat_prop = System.getProperty("REPEAT");

      if (repeat_prop == null)
         repeat_prop = new String("");

      if (repeat_prop.equals(""))
        repeat_prop = new String("1");

      repeat = Integer.parseInt(repeat_prop);
      // Zero or negative repeat counts end the JVM with status 1 before any connection is
      // attempted.
      if (repeat < 1)
      {
         System.out.println("REPEAT property must be greater or equal to 1");
         System.exit(1);
      }

      try
      {
         // Loading the driver class by name lets drivers that register themselves on class load be
         // found by DriverManager. Any failure here is only printed, leaving con null.
         Class.forName(driver);
         con = DriverManager.getConnection(url, username, password);
      }

      catch(Exception e)
      {
         System.out.println("General exception: " + e.getMessage());
         e.printStackTrace();
      }
   }

   public void execute()
   {
     try
     {
      for (int r = 0; r < repeat; r++)
      {
      // caseNo restarts here, so each pass reports the same case numbers.
      caseNo = 1;
      if (repeat > 1)
         System.out.println("*********** Run # " + (r+1));

      Statement stmt = con.createStatement();

      try
      {
         // Dropping first lets every pass start from an empty table. The error raised when lv1
         // does not exist yet is ignored on purpose.
         stmt.executeUpdate("drop table lv1");
      }
      catch (SQLException se)
      {
      }
      finally
      {
         stmt.close();
      }

      try
      {
         stmt = con.createStatement();
         // v0 is the primary key, so "order by v0" returns row 0 then row 1, which cmp maps to
         // cmp_file.0 and cmp_file.1.
         stmt.executeUpdate("create table lv1 (v0 int not null, v1 varchar(32), v2 lvarbinary(200000), primary key(v0))");
         System.out.println("table created");

         s1 = new String[1];

         s1[0] = "lv_src.test0";
         this.insertBlobs(s1, "insert into lv1 values(0, 'abcd', ?)");
         s1[0] = "lv_src.test1";
         this.insertBlobs(s1, "insert into lv1 values(1, 'abcd', ?)");

         // This local lives only inside this try block; later a_vec assignments before the local
         // at the lv2 checks go to the field.
         Vector a_vec = new Vector();

         a_vec.addElement("lv_src.test0");
         a_vec.addElement(new String("lv_src.test1"));

         if (!this.cmp(a_vec, "select v2 from lv1 order by v0") )
         {
            System.out.println("lvarbs are different");
            Common.printStatus("FAILED");
         }
         else
         {
            System.out.println("lvarbs inserted");
            Common.printStatus("PASSED");
         }
      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }


        // Updates only row 0, so the expected contents become test2 for row 0 while row 1 keeps
        // test1.
        try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("single col, single row update", "set x=? y=? syntax");
         String s[] = { "lv_src.test2" };
         this.updatesBlob(s, "update lv1 set v2 = ? where v0 = 0");
         a_vec = new Vector();
         a_vec.addElement("lv_src.test2");
         a_vec.addElement("lv_src.test1");
         if ( !this.cmp(a_vec, "select v2 from lv1 order by v0") )
         {
            System.out.println("lvarbs are different");
            Common.printStatus("FAILED");
         }
         else
            Common.printStatus("PASSED");
      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }

      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("single col, single row update", "set (x) = (?) syntax");
            String s[] = { "lv_src.test3" };
         // Same check using the parenthesised column-list form, this time changing row 1 to test3.
         this.updatesBlob(s, "update lv1 set (v2) = (?) where v0 = 1");
         a_vec = new Vector();
         a_vec.addElement("lv_src.test2");
         a_vec.addElement("lv_src.test3");
         if ( !this.cmp(a_vec, "select v2 from lv1 order by v0") )
         {
            System.out.println("lvarbs are different");
            Common.printStatus("FAILED");
         }
         else
            Common.printStatus("PASSED");

      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }


      try
      {
       Common.printTestNo(caseNo++,testNo);
       Common.printTest("delete all rows", "single lvarb col");

       stmt = con.createStatement();
       // After deleting every row, a plain select must return nothing. Any SQLException in this
       // case is swallowed without a status line.
       stmt.executeUpdate("delete from lv1");
       ResultSet rs = stmt.executeQuery("select v2 from lv1");
       if ( rs.next() )
       {
          System.out.println("Could not delete all rows in single column table");
          Common.printStatus("FAILED");
       }
       else
          Common.printStatus("PASSED");
       }
      catch (SQLException se)
      {
      }
      finally
      {
        // Closing the statement here also releases the result set opened from it above.
        stmt.close();
      }

      Common.printTestNo(caseNo++,testNo);
      Common.printTest("insert blob", "def max size");

      // Declares a local that shadows the field s1 for the rest of this pass, so later s1
      // assignments in the loop body go to this local.
      String s1[] = { "lv_src.testc" };
      this.insertBlobs(s1, "insert into lv1 values(0, 'abcd', ?)");
      a_vec = new Vector();
      a_vec.addElement("lv_src.testc");

      if ( !this.cmp(a_vec, "select v2 from lv1 order by v0") )
      {
            System.out.println("lvarbs are different");
            Common.printStatus("FAILED");
      }
      else
      {
            System.out.println("max def size lvarb inserted");
            Common.printStatus("PASSED");
      }
      // The expected size equals the 2097152-byte threshold insertBlobs uses, so testc must be
      // exactly at the limit and still be stored. This check prints a second status for the same
      // case.
      int[] i = { 2097152 };

      if ( !this.weigh(i, "select v2 from lv1 order by v0") )
      {
            Common.printStatus("FAILED");
            System.out.println("File is not correct size");
      }
      else
      {
    System.out.println("The size of the file read was correct");
            Common.printStatus("PASSED");
      }
      Common.printTestNo(caseNo++,testNo);
      Common.printTest ("insert blob", "def max size + 1");
      s1 = new String[1];

      s1[0] = "lv_src.testd";
      this.insertBlobs(s1, "insert into lv1 values(1, 'abcd', ?)");
      a_vec = new Vector();
      a_vec.addElement("lv_src.testd");

      // The check is inverted: PASSED means the stored value does not match testd. When the
      // oversized insert is rejected, the query returns no rows, no cmp_file.0 is written,
      // compare2files hits FileNotFoundException and returns false, so PASSED is printed.
      if ( !this.cmp(a_vec, "select v2 from lv1 where v0 = 1") )
      {
            System.out.println("Test succeeded");
            Common.printStatus("PASSED");
      }
      else
      {
            System.out.println("max def + 1 size lvarb inserted");
            Common.printStatus("FAILED");
      }
      Common.printTestNo(caseNo++,testNo);
      Common.printTest("create mult blob table", "multi inserts");

      try
      {
         stmt = con.createStatement();
         stmt.executeUpdate("drop table lv2");
      }
      catch (SQLException se)
      {
      }
      finally
      {
         stmt.close();
      }

      try
      {
         stmt = con.createStatement();
         // Three binary columns let one statement bind three files at once; parameter order maps
         // s1[0..2] to v2, v3 and v4.
         stmt.executeUpdate("create table lv2 (v0 int not null, v1 varchar(32), v2 lvarbinary(300000), v3 lvarbinary(300000), v4 lvarbinary(300000), primary key(v0))");

         s1 = new String[3];

         s1[0] = "lv_src.test0";
         s1[1] = "lv_src.test1";
         s1[2] = "lv_src.test2";

         this.insertBlobs(s1, "insert into lv2 values(0, 'abcd', ?, ?, ?)");

         s1[0] = "lv_src.test3";
         s1[1] = "lv_src.test4";
         s1[2] = "lv_src.test5";
         this.insertBlobs(s1, "insert into lv2 values(1, 'abcd', ?, ?, ?)");
      }
 catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }
      finally
      {
         stmt.close();
      }

      // From here on this local shadows the field a_vec for the rest of the pass.
      Vector a_vec = new Vector();
      a_vec.addElement("lv_src.test0");
      a_vec.addElement("lv_src.test3");

      // failed accumulates across the three column checks. Each failing column prints its own
      // FAILED, and PASSED is printed once only when none failed.
      boolean failed = false;

      if ( !this.cmp(a_vec, "select v2 from lv2 order by v0") )
      {
         Common.printStatus("FAILED");
            System.out.println("First column of changed row not correct");
         failed = true;

      }

      a_vec = new Vector();
      a_vec.addElement("lv_src.test1");
      a_vec.addElement("lv_src.test4");

      if ( !this.cmp(a_vec, "select v3 from lv2 order by v0") )
      {
         Common.printStatus("FAILED");
            System.out.println("Second column of changed row not correct");
         failed = true;
      }

      a_vec = new Vector();
      a_vec.addElement("lv_src.test2");
      a_vec.addElement("lv_src.test5");


      if ( !this.cmp(a_vec, "select v4 from lv2 order by v0") )
      {
            System.out.println("Third column of changed row not correct");
            Common.printStatus("FAILED");
            failed = true;
      }

      if (!failed)
         Common.printStatus("PASSED");

      Common.printTestNo(caseNo++,testNo);
      Common.printTest("mult-col single row update", "set x=? y=? syntax");
      try
      {
         s1 = new String[3];
         s1[0] = "lv_src.test3";
         s1[1] = "lv_src.test4";
         s1[2] = "lv_src.test5";


         // Copies row 1's files into row 0, so each column is expected to hold the same file in
         // both rows.
         this.updatesBlob(s1, "update lv2 set v2 = ?, v3 = ?, v4 = ? where v0 = 0");
         a_vec = new Vector();
         a_vec = new Vector();
         a_vec.addElement("lv_src.test3");
         a_vec.addElement("lv_src.test3");

         failed = false;
         if ( !this.cmp(a_vec, "select v2 from lv2 order by v0") )
         {
            Common.printStatus("FAILED");
            System.out.println("First column of changed row not correct");
            failed = true;
         }

         a_vec = new Vector();
         a_vec.addElement("lv_src.test4");
         a_vec.addElement("lv_src.test4");

         if ( !this.cmp(a_vec, "select v3 from lv2 order by v0") )
         {
            Common.printStatus("FAILED");
            System.out.println("Second column of changed row not correct");
            failed = true;
         }

         a_vec = new Vector();
         a_vec.addElement("lv_src.test5");
         a_vec.addElement("lv_src.test5");

         if ( !this.cmp(a_vec, "select v4 from lv2 order by v0") )
         {
               System.out.println("Third column of changed row not correct");
               Common.printStatus("FAILED");
               failed = true;
         }

         if (!failed)
            Common.printStatus("PASSED");
      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }


      try
      {
       Common.printTestNo(caseNo++,testNo);
       Common.printTest("mult-col single row update", "set (x,y) = (?,?) syntax");
            s1 = new String[3];
         s1[0] = "lv_src.test0";
         s1[1] = "lv_src.test1";
         s1[2] = "lv_src.test2";

         // Puts row 0 back to test0..test2, so the expected state matches the original inserts.
         this.updatesBlob(s1, "update lv2 set (v2,v3,v4) = (?,?,?) where v0 = 0");
         a_vec = new Vector();
         a_vec = new Vector();
         a_vec.addElement("lv_src.test0");
         a_vec.addElement("lv_src.test3");

         failed = false;
         if ( !this.cmp(a_vec, "select v2 from lv2 order by v0") )
         {
            Common.printStatus("FAILED");
            System.out.println("First column of changed row not correct");
            failed = true;

         }

         a_vec = new Vector();
         a_vec.addElement("lv_src.test1");
         a_vec.addElement("lv_src.test4");

         if ( !this.cmp(a_vec, "select v3 from lv2 order by v0") )
         {
            Common.printStatus("FAILED");
            System.out.println("Second column of changed row not correct");
            failed = true;
         }

         a_vec = new Vector();
         a_vec.addElement("lv_src.test2");
         a_vec.addElement("lv_src.test5");
         if ( !this.cmp(a_vec, "select v4 from lv2 order by v0") )
         {
               System.out.println("Third column of changed row not correct");
               Common.printStatus("FAILED");
               failed = true;
         }

         if (!failed)
            Common.printStatus("PASSED");
      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }

    // Leaves lv1 rebuilt with rows 0 and 1 at the end of each pass. This block prints a status
    // without a new case number.
    try
      {
         stmt = con.createStatement();
         stmt.executeUpdate("drop table lv1");
      }
      catch (SQLException se)
      {
      }
      finally
      {
         stmt.close();
      }

      try
      {
         stmt = con.createStatement();
         stmt.executeUpdate("create table lv1 (v0 int not null, v1 varchar(32), v2 lvarbinary(200000), primary key(v0))");
         System.out.println("table created");

         s1 = new String[1];

         s1[0] = "lv_src.test0";
         this.insertBlobs(s1, "insert into lv1 values(0, 'abcd', ?)");
         s1[0] = "lv_src.test1";
         this.insertBlobs(s1, "insert into lv1 values(1, 'abcd', ?)");

         a_vec = new Vector();

         a_vec.addElement("lv_src.test0");
         a_vec.addElement("lv_src.test1");

         if ( !this.cmp(a_vec, "select v2 from lv1 order by v0") )
         {
            System.out.println("lvarbs are different");
            Common.printStatus("FAILED");
         }
         else
         {
            System.out.println("lvarbs inserted");
            Common.printStatus("PASSED");
         }
      }

      catch (SQLException se)
      {
         System.out.println(se.getMessage());
      }
      finally
      {
       stmt.close();
      }


      }
     }

     catch(Exception e)
     {
        Common.printStatus("FAILED");
        System.out.println("General exception: " + e.getMessage());
         e.printStackTrace();
      }
    }
    /**
     * Runs query_str and writes column 1 of each row to file_pfx.N, with N counting rows from 0.
     * Before reading, it deletes earlier files with that prefix, so callers see exactly one file
     * per returned row. SQL and IO errors are printed, not thrown.
     */
    public void readBlobWith_getBinaryStream(String file_pfx, String
query_str)
      {
         InputStream is = null;
         PreparedStatement pstmt = null;
         ResultSet rs = null;
         byte[] buf = null;
         // Column data is copied in chunks of at most 262144 bytes, so values larger than the
         // buffer are written over several reads.
         buf = new byte[262144];

         int colno = 0, qty = 0;

         try
         {
            // If preparing or executing fails, rs stays null. The method then returns after the
            // deletion step, leaving no output files, which cmp and weigh read as a mismatch.
            pstmt = con.prepareStatement(query_str);
            rs = pstmt.executeQuery();
         }
         catch (SQLException se)
         {
            se.getMessage();
         }

         File this_dir = new File(".");

         if ( this_dir.isDirectory() )
         {
            String[] all_files = this_dir.list();

            // indexOf(...) == 0 means the name starts with the prefix plus the dot. Example:
            // earlier output cmp_file.0 and cmp_file.1, then a one-row query, leaves only a fresh
            // cmp_file.0.
            for (int i = 0; i < all_files.length; i++)
               if ( all_files[i].indexOf(new String(file_pfx + "."))
                    == 0 )
                  new File(all_files[i]).delete();
         }

         try
         {
            if ( rs == null )
            {
               System.out.println("readBlobWith_getBinaryStream: null resultset was read");
               return;
            }

            while ( rs.next() )
            {
               filestore fs = new filestore(file_pfx + "." + colno);

               is = rs.getBinaryStream(1);

               // read returns the count actually read, and only that many bytes are written, until
               // -1 marks the end of the column.
               while ( (qty = is.read(buf)) != -1)
                  fs.write(buf, qty);
               fs.close();

               colno++;
            }

            rs.close();
            pstmt.close();
         }
         catch (SQLException sqe)
         {
            System.out.println("readBlobWith_getBinaryStream sql excptn: " + sqe.getMessage());
         }
         catch (IOException ioe)
         {
            System.out.println("readBlobWith_getBinaryStream io excptn: " + ioe.getMessage());
         }
      }


      /**
       * Checks that weigh_file.i exists with length size[i] for each entry. Rows beyond
       * size.length are ignored, and it stops at the first missing or wrong-sized file.
       */
      public boolean weigh(int size[], String select_str)
      {
         boolean retval = true;

         readBlobWith_getBinaryStream("weigh_file", select_str);

         for (int i = 0; i < size.length; i++)
         {
            File f = new File("weigh_file." + i);
            if(!f.exists() || f.length() != size[i] )
            {
               retval = false;
               break;
            }
         }

         return retval;
      }

      /**
       * Pairs the i-th vector entry with cmp_file.i, so the vector order must match the query's
       * row order. Extra rows are not checked, a missing row file gives false, and an empty vector
       * gives true.
       */
      public boolean cmp(Vector cmp_vec, String select_str)
      {
         int cmp_no = 0;
         boolean retval = true;

         readBlobWith_getBinaryStream("cmp_file", select_str);

 for (Enumeration e = cmp_vec.elements() ; e.hasMoreElements() ; )
         {
            String src_file = (String)e.nextElement();
            String file2comp = new String("cmp_file." + cmp_no++);

            if (!this.compare2files(file2comp, src_file) )
            {
               retval = false;
               break;
            }
         }

         return retval;
      }


      /**
       * Binds each file, in order, as a stream parameter sized to the file length cast to int,
       * then runs the update once. Unlike insertBlobs, SQL errors propagate to the caller's
       * handler.
       */
      public void updatesBlob(String blob_files[], String update_str) throws SQLException
      {
         File f = null;
         FileInputStream fis = null;
         long len = 0;
         String blob_file = null;
         PreparedStatement pstmt = con.prepareStatement(update_str);

         for (int i = 0; i < blob_files.length; i++)
         {
            blob_file = blob_files[i];
            try
            {
               f = new File(blob_file);
               len = f.length();

               fis = new FileInputStream(f);
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();
            }
            pstmt.setBinaryStream(i+1, fis, (int) len);
         }
         pstmt.executeUpdate();
     pstmt.close();
      }

      /**
       * Binds each file as parameter i+1 and executes the insert once. SQL errors are caught and
       * printed here, so callers learn about a rejected insert only through their later checks.
       */
      public void insertBlobs(String blob_files[], String insert_str)
      {
         File f = null;
         FileInputStream fis = null;
         long len = 0;

         try
         {
            PreparedStatement pstmt = con.prepareStatement(insert_str);

            for (int i = 0; i < blob_files.length; i++)
            {
               String blob_file = blob_files[i];
               try
               {
                  f = new File(blob_file);

                  len = f.length();
                  System.out.println("Insert File: " + blob_file + " is " + len + " bytes in length");
                  fis = new FileInputStream(f);
               }
               catch (IOException ioe)
               {
                  ioe.printStackTrace();
               }
               pstmt.setBinaryStream(i+1, fis, (int) len);
            }

           // a file larger than the default size is expected to fail

            if ( len > 2097152 )
            {
         try
         {
                   pstmt.executeUpdate();
          }
          catch (SQLException e)
          {
           System.out.println("Insert failed (expected)");
          }
            }
         else
            pstmt.executeUpdate();
        pstmt.close();
         }

         catch (SQLException sqe)
         {
            System.out.println("error in insertion: " + sqe.getMessage());
         }
      }

      /**
       * Pauses until a line (or end of input) is read from standard input after printing the
       * message.
       */
      private void step(String message)
      {
         BufferedReader br = new BufferedReader(new
InputStreamReader(System.in));

         try
         {
            System.out.print(message + "==> break");
            br.readLine();
         }
         catch (IOException ioe)
         {
            System.out.println("step() read error: " + ioe.getMessage());
         }
      }

      /**
       * Returns true only when both files open, have equal lengths and match byte for byte. Two
       * empty files compare equal, and a missing file yields false without any message.
       */
      private boolean compare2files(String file1, String file2)
      {
         File f1 = null, f2 = null;
         FileInputStream fis1 = null, fis2 = null;
         boolean ret = true;
         byte[] file1_buf = null, file2_buf = null;
         int len;

         try
         {
            f1 = new File(file1);
            f2 = new File(file2);

            fis1 = new FileInputStream(f1);
            fis2 = new FileInputStream(f2);

            len = (int) f1.length();

            if (len == (int) f2.length())
            {
               file1_buf = new byte[len];
               fis1.read(file1_buf);

               file2_buf = new byte[len];
               fis2.read(file2_buf);

               for(int i = 0; i < len; i++)
                  if (file1_buf[i] != file2_buf[i])
                  {
                     // Reports the first differing offset, then stops scanning.
                     System.out.println("files differ on byte "+i);
                     ret = false;
                     break;
                  }
            }
            else
            ret = false;

         }
         catch (java.io.FileNotFoundException fn)
         {
            ret = false;
         }
         catch (java.io.IOException ioe)
         {
            System.out.println("IOException compare2files: " + ioe.getMessage() + "\n");
            ret = false;
         }
         return (ret);
      }

      /**
       * Thin wrapper over a FileOutputStream that creates or truncates the named file. IO errors
       * are printed instead of thrown, so the caller's read loop keeps going.
       */
      protected class filestore{
         private String filename;
         private FileOutputStream fos;
         private File f = null;

         public filestore(String filename)
         {
            this.filename = filename;
            try
            {
               f = new File(filename);
               fos = new FileOutputStream(f);
            }
            catch (IOException ioe)
            {
               System.out.println("filestore() : "+ioe.getMessage());
            }
         }

         public void write(byte[] buf, int ln){
            try
            {
               // Writes only the first ln bytes, since the last read of a column usually fills
               // only part of the buffer.
               fos.write(buf, 0, ln);
            }
            catch (IOException ioe)
            {
               System.out.println("writeFile: "+ioe.getMessage());
            }
         }

         public String getName(){
            return filename;
         }

         public void close()
         {
           try
           {
             // Flushing before closing makes the bytes land in the file before compare2files or
             // weigh reads it.
             fos.flush();
             fos.close();
           }
            catch (IOException ioe)
            {
          System.out.println("filestore close() : "+ioe.getMessage());
            }
         }
      }

      public static void main(String[] args)
      {
         // The constructor opens the connection, and execute then uses it for every pass.
         tst87200 test = new tst87200();
         test.execute();
      }
   }
