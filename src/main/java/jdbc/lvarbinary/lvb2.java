/*
 * Runs the large-binary test over two connections opened up front. conA, in autocommit mode,
 * recreates the table and serves the select statement; conB, with autocommit off, serves the
 * insert statement. The main thread prepares both statements and starts two threads. The insert
 * thread writes 20 rows of 50000 bytes and commits each one. The select thread waits ten seconds
 * and then makes 20 passes over every key inserted so far. Both threads share the static tracking
 * counter and statements through the single tstobj instance, and read ends the process with status
 * 1 on any bad byte or failure.
 */
package jdbc.lvarbinary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class lvb2
    {
    /**
     * Opened by main before the threads start, and used by the select thread through select_stmt.
     */
    static Connection conA = null;
    /**
     * Used only by the insert thread, after main turns its autocommit off.
     */
    static Connection conB = null;
    /**
     * The one instance whose methods main and the thread bodies call, since insert, select and
     * createtable are instance methods.
     */
    static lvb2 tstobj = null;
    static PreparedStatement insert_stmt = null;
    static PreparedStatement select_stmt = null;
    /**
     * Next key for insert, post-incremented per row; select reads it as the exclusive bound of
     * keys to fetch, with no locking in this class.
     */
    static int tracking = 0;
    /**
     * Main's log; the threads write their progress to their own files instead.
     */
    static logWriter lw = new logWriter("lvarbinary2_log.txt");
    /**
     * Padding source for ConvertTrackingString: exactly 24 '0' characters, matching the MessageId
     * width.
     */
    static char[] zero_array_24 = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};


    public static void main(String argv[])
        {
        try
            {
            tstobj = new lvb2();
        
            String[] list = Common.getList();

            String  driver = list[0];
            String  url = list[1];
            String  username = list[2];
            String  password = list[3];
            
            //  Load the driver
            Class.forName(driver);
            
            //  Get the first connection and create table
            System.out.println("About to get connection A");
            lw.logMessage("About to get connection A");
            conA = DriverManager.getConnection(url, username, password);
            conA.setAutoCommit(true);
            
            lw.logMessage("Creating statement for connection A");
            Statement stmt = conA.createStatement();
            // Recreates the table on conA before conB or either statement exists, so both
            // statements are prepared against the new table.
            tstobj.createtable(stmt);
            
            // Get the second connection
            System.out.println("About to get connection B");
            lw.logMessage("About to get connection B");
            conB = DriverManager.getConnection(url, username, password);

            // Turn AutoCommit off for conB
            lw.logMessage("Setting auto commit to false");
            // Rows inserted through conB stay invisible to conA until the insert thread calls
            // conB.commit().
            conB.setAutoCommit(false);

            // Prepare the insert and select statements
            String insert = "insert into SonicMQVladQMessages2 values (?, ?, ?, ?, null, ?)";
            String select = "select MessageBody from SonicMQVladQMessages2 where MessageId = ?";
            
            lw.logMessage("Preparing select and insert statements");
            
            // Each statement is bound to its own connection: inserts run inside conB's
            // transactions, while selects run on conA.
            insert_stmt = conB.prepareStatement(insert);
            select_stmt = conA.prepareStatement(select);
            
            // Launch the two threads
            
            Thread insertThread = null;
            insertThread = new Thread() 
                { 
                public void run()
                    {
                    // Each thread opens its own log file, so lines from the two threads never
                    // share one PrintWriter.
                    logWriter lwt1 = new logWriter("lvar2_t1_log.txt");
                    for (int i=0; i<20; i++)
                        {
                        lwt1.logMessage("Insert thread - Preparing to insert record " + (i+1));
                        // An insert failure exits inside insert, before the commit below runs.
                        tstobj.insert(insert_stmt);                 

                        lwt1.logMessage("Insert thread - Preparing to commit insertion");
                        try
                            {
                            // One commit per row lets the select thread see rows as they arrive.
                            conB.commit();                  
                            lwt1.logMessage("Insert thread - Record " + (i+1) + " committed");
                            }
                        catch(SQLException e)
                            {
                            System.out.println("Error in commit");
                            System.out.println("SQLState:   " + e.getSQLState());
                            System.out.println("Message:    " + e.getMessage());
                            System.out.println("Error code: " + e.getErrorCode());
                            lwt1.logMessage("Error in commit");
                            lwt1.logMessage("SQLState:   " + e.getSQLState());
                            lwt1.logMessage("Message:    " + e.getMessage());
                            lwt1.logMessage("Error code: " + e.getErrorCode());
                            lwt1.close();
                            System.exit(1);
                            }
                        }
                    lwt1.logMessage("Insert thread complete");
                    lwt1.close();
                    } 
                };
                
            // Launch insert thread
            insertThread.start();

            Thread selectThread = null;
            selectThread = new Thread()
                {
                public void run()
                    {
                    logWriter lwt2 = new logWriter("lvar2_t2_log.txt");
                    // Waits 10000 ms before the first pass, and an interrupt only ends the wait
                    // early. Any pass that runs before a commit finds no rows.
                    try  {Thread.sleep(10000);} catch (InterruptedException ex) {}
                    for (int i=0; i<20; i++)
                        {
                        System.out.println("Reading record " + (i+1) + "...");
                        lwt2.logMessage("Reading record " + (i+1) + "...");
                        // Each pass queries keys 0 up to the current tracking, so earlier rows are
                        // read again along with new ones. For example, with tracking at 5, a pass
                        // queries keys 0 through 4.
                        tstobj.select(select_stmt);
                        }
                    lwt2.logMessage("Reader thread finished");
                    lwt2.close();
                    };
                };
                
            // Launch select thread
            selectThread.start();
            }
        catch (Exception e)
            {
            System.out.println("Error in thread creation");
            lw.logMessage("Error in table deletion");
            lw.close();
            System.exit(1);
            }
        // Logged right after both threads start, since main does not join them. The JVM keeps
        // running until both non-daemon threads end.
        lw.logMessage("Test complete - see lvar2_t1_log.txt and");
        lw.logMessage("lvar2_t2_log.txt for thread messages");
        lw.close();
        }
        
    /**
     * Left-pads with zeros to 24 characters, so "5" becomes 23 zeros followed by "5". Input over
     * 24 characters makes the String constructor throw.
     */
    String ConvertTrackingString(String original_string)
        {
        return (
                new String(zero_array_24, 0, 24-original_string.length()) + 
                original_string.substring(0, original_string.length())
                ).substring(0, 24);
        }

    /**
     * Drops the table, tolerating error code -210083, then creates the table and its MessageId
     * index. Any other SQLException logs its details, closes the log and exits with status 1.
     */
    public void createtable(Statement stmt)
        {
        String s_table = "create table SonicMQVladQMessages2" + 
                " (MessageId varchar(24) not null primary key," +
                " QueueName varchar(512)," + 
                " Priority integer," +
                " Persistent bit," +
                " Expiration timestamp," +
                " MessageBody lvarbinary(100000000))";
        String s_index = "create index SonicMQVladQMsg2Idx on SonicMQVladQMessages2 (MessageId)";
        // Drop the table if it exists, then create it
        try
            {
            lw.logMessage("Attempting to drop table SonicMQVladQMessage2");
            stmt.execute("drop table SonicMQVladQMessages2");
            System.out.println("Table dropped");
            lw.logMessage("Table dropped");
            }
        catch(SQLException e)
            {
            int errCode = e.getErrorCode();
            if (errCode != -210083) 
                {
                System.out.println("Error in table deletion");
                System.out.println("SQLState: " + e.getSQLState());
                System.out.println("Message:  " + e.getMessage());
                System.out.println("Vendor:   " + e.getErrorCode());
                lw.logMessage("Error in table deletion");
                lw.logMessage("SQLState:   " + e.getSQLState());
                lw.logMessage("Message:    " + e.getMessage());
                lw.logMessage("Error code: " + e.getErrorCode());
                lw.close();
                System.exit(1);
                }
            }
        try
            {
            stmt.execute(s_table);
            stmt.execute(s_index);
            System.out.println("Table created");
            lw.logMessage("Table created");
            }
        catch(SQLException e)
            {
            System.out.println("Error in table creation");
            System.out.println("SQLState: " + e.getSQLState());
            System.out.println("Message:  " + e.getMessage());
            System.out.println("Vendor:   " + e.getErrorCode());
            lw.logMessage("Error in table creation");
            lw.logMessage("SQLState:   " + e.getSQLState());
            lw.logMessage("Message:    " + e.getMessage());
            lw.logMessage("Error code: " + e.getErrorCode());
            lw.close();
            System.exit(1);
            }
        }
        
    public void insert(PreparedStatement stmt)
        {
        String trackingString = null;
        try
            {
            // The first call uses key 0 and leaves tracking at 1.
            trackingString = ConvertTrackingString(String.valueOf(tracking++));
            stmt.setString(1, trackingString);
            stmt.setString(2, "SampleQ1");
            stmt.setInt(3, 1);
            stmt.setBoolean(4, true);

            // Generate 50000 bytes of sample data
            byte[] message = new byte[50000];
            // Fills the body with 1s, the pattern read expects at every index.
            for (int ii=0; ii <message.length; ii++) { message[ii] = 1; }
            ByteArrayInputStream bytes_in = new ByteArrayInputStream(message);
            bytes_in.reset();
            // available() on the fresh stream gives 50000, the length passed for parameter 5, the
            // MessageBody column.
            int length=bytes_in.available();
            stmt.setBinaryStream(5, bytes_in, length);
            stmt.executeUpdate();
            }
        catch(Exception e)
            {
            System.out.println("Error in insertion");
            lw.logMessage("Error in insertion");
            lw.close();
            System.exit(1);
            }
        }

    public void select(PreparedStatement stmt)
        {     
        try
            {
            // The bound is read once per call, so rows inserted during a pass are fetched only on
            // a later call.
            int maxTracking = tracking;
            
            for (int trackingNumber=0; trackingNumber<maxTracking; trackingNumber++)
                {
                String trackingString = ConvertTrackingString(String.valueOf(trackingNumber));
                stmt.setString(1, trackingString);
                ResultSet rs = stmt.executeQuery();
                // MessageId is the primary key, so at most one row comes back per key.
                while (rs.next())
                    {
                    byte[] buf = rs.getBytes(1);
                    read(new ByteArrayInputStream(buf));
                    }
                }
            }
        catch(Exception e)
            {
            System.out.println("Error in selection");
            lw.logMessage("Error in selection");
            lw.close();
            System.exit(1);
            }
        }

    /**
     * Fills a 50000-byte buffer from the stream, requires every byte to be 1, and overwrites
     * out.gif in the working directory. Each failure is also written to lw before exiting with
     * status 1.
     */
    public void read(InputStream is)
        {
        BufferedInputStream s = new BufferedInputStream(is);
        byte[] b2 = null;
                
        int i = 0;
        boolean badValFound = false;
        try
            {
            File f = new File("out.gif");
            FileOutputStream fos = new FileOutputStream(f);             
            b2=new byte[50000];         

            // Fill the buffer
            int count=0;
            int offset = 0;
        
            // Each read refills b2 from index 0, and the loop ends when read returns -1 or 0.
            while (count!=-1)
                {
                count = s.read(b2);
                if (count==0) break;
                }

            // Check buffer consistency             
            try 
                { 
                if (b2.length != 50000) 
                    {
                    System.out.println("Invalid length: " + b2.length);
                    lw.logMessage("Invalid length: " + b2.length);
                    }
                // On the first byte that is not 1 the flag is set, but i still advances, so i-1
                // below is that byte's index.
                while ((i < 50000)&&(!badValFound))
                    {
                    if (b2[i] != 1)
                        {
                        badValFound = true;         
                        }
                    i++;
                    }
                
                if (badValFound)
                    {
                    System.out.println("Invalid value " + b2[i-1] + " found at offset " + (i-1));
                    lw.logMessage("Invalid value " + b2[i-1] + " found at offset " + (i-1));
                    lw.close();
                    // A bad byte exits with status 1, like the other failures.
                    System.exit(1);
                    }
                
                // Reached only when all 50000 bytes are 1.
                fos.write(b2);
                fos.flush();
                fos.close();
               }
            catch (Exception e) 
                { 
                System.out.println("Error in writing file");
                lw.logMessage("Error in writing file");
                lw.close();
                System.exit(1);
                }
            }
        catch (Exception e) 
            { 
            System.out.println("error in read");
            lw.logMessage("error in read");
            lw.close();
            System.exit(1);
            }
        }
    }
