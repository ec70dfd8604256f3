/*
 * Stress-tests storing and reading large binary values in one table over several concurrent JDBC
 * connections. The main thread recreates the table on a setup connection and then starts three
 * threads. The insert thread adds 100 rows of 50000 bytes and commits each one. The reader thread
 * repeatedly fetches every row inserted so far. A third thread waits ten minutes and then fetches
 * the first 50 rows. The insert and reader threads share the static tracking counter, which gives
 * both the next row key and the number of keys worth reading. Every fetched body goes through
 * read, which requires every byte to be 1; any failure logs, closes the log and exits with status
 * 1.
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
import jdbc.jdriver.Semaphore;

public class lvb1
    {
    /**
     * Count of keys handed out so far. insert uses it as the next key and post-increments it;
     * select reads it as the exclusive upper bound of keys to fetch.
     */
    static int tracking = 0;
    /**
     * Every access to tracking in insert and select sits between mySem.down() and mySem.up().
     */
    static Semaphore mySem = new Semaphore();
    /**
     * Shared by all threads; each error path closes it before System.exit so buffered lines reach
     * lvb1_log.txt.
     */
    static logWriter lw = new logWriter("lvb1_log.txt");

    public static void main(String argv[])
        {
        try
            {
            // The list supplies the driver class name, JDBC URL, user name and password, in that
            // order.
            String[] list = Common.getList();

            String  driver = list[0];
            String  url = list[1];
            String  username = list[2];
            String  password = list[3];
            
            
            // Load the driver
            Class.forName(driver);
            
            //  Get the connection
            lw.logMessage("About to get main connection");
            Connection maincon = DriverManager.getConnection(url, username, password);
            // With autocommit on, the drop, the create table and the create index each commit on
            // their own before the worker connections use the table.
            maincon.setAutoCommit(true);

            lw.logMessage("Creating statement for connection A");
            Statement stmt = maincon.createStatement();
                
            // MessageId is varchar(24), the exact width of the zero-padded keys from
            // ConvertTrackingString. MessageBody is declared far larger than the 50000-byte bodies
            // written here.
            final String s_table = 
                "create table SonicMQVladQMessages2" + 
                " (MessageId varchar(24) not null primary key," +
                " QueueName varchar(512)," + 
                " Priority integer," +
                " Persistent bit," +
                " Expiration timestamp," +
                " MessageBody lvarbinary(100000000))";
            final String s_index = "create index SonicMQVladQMsg2Idx on SonicMQVladQMessages2 (MessageId)";
                
            // Drop the table if it exists, then create it
            try
                {
                lw.logMessage("Attempting to drop table SonicMQVladQMessage2");
                // Dropping first lets the test run again against a database where the table
                // already exists.
                stmt.execute("drop table SonicMQVladQMessages2");
                lw.logMessage("Table dropped");
                }
            catch(SQLException e)
                {
                int errCode = e.getErrorCode();
                // Error code -210083 is tolerated so the create step still runs; any other drop
                // failure ends the run with status 1.
                if (errCode != -210083)
                    {
                    System.out.println("Error in table deletion");
                    System.out.println("SQLState:   " + e.getSQLState());
                    System.out.println("Message:    " + e.getMessage());
                    System.out.println("Error code: " + e.getErrorCode());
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
                // The index is created in the same try as the table, so a failure of either skips
                // the "Table created" message and exits.
                stmt.execute(s_index);
                System.out.println("Table created");
                lw.logMessage("Table created");
                }
            catch(SQLException e)
                {
                System.out.println("Error in table creation");
                System.out.println("SQLState:   " + e.getSQLState());
                System.out.println("Message:    " + e.getMessage());
                System.out.println("Error code: " + e.getErrorCode());
                lw.logMessage("Error in table creation");
                lw.logMessage("SQLState:   " + e.getSQLState());
                lw.logMessage("Message:    " + e.getMessage());
                lw.logMessage("Error code: " + e.getErrorCode());
                lw.close();
                System.exit(1);
                }
                
            // The setup connection is closed before the workers start; each worker opens its own
            // connection.
            maincon.close();
            
            Thread insertThread = null;
            insertThread = new Thread()
                {
                public void run()
                    {
                    try
                        {
                        // The anonymous class can use url, username and password because they are
                        // effectively final locals of main.
                        Connection conB = DriverManager.getConnection(url, username, password);

                        // Disable autocommit for connection B
                        lw.logMessage("Setting auto commit to false");
                        // With autocommit off, each inserted row becomes visible to the other
                        // connections only after the conB.commit() below.
                        conB.setAutoCommit(false);
                        PreparedStatement insert_stmt = conB.prepareStatement("insert into SonicMQVladQMessages2 values(?, ?, ?, ?, null, ?)");
                            
                        System.out.println("Thread 1 running...");
                        // Runs 100 iterations, so tracking goes from 0 to 100 and the keys run
                        // from 24 zeros up to 22 zeros followed by "99".
                        for (int i=0; i<100; i++)
                            {
                            insert(insert_stmt);

                            try
                                {
                                // Committing after each single insert lets the readers see rows
                                // one at a time while inserting continues.
                                conB.commit();                  
                                }
                            catch(SQLException e)
                                {
                                System.out.println("Error in commit");
                                System.out.println("SQLState:   " + e.getSQLState());
                                System.out.println("Message:    " + e.getMessage());
                                System.out.println("Error code: " + e.getErrorCode());
                                lw.logMessage("Error in commit");
                                lw.logMessage("SQLState:   " + e.getSQLState());
                                lw.logMessage("Message:    " + e.getMessage());
                                lw.logMessage("Error code: " + e.getErrorCode());
                                lw.close();
                                System.exit(1);
                                }
                            }
                        }
                    catch(SQLException e)
                        {
                        System.out.println("Error in insert thread");
                        System.out.println("SQLState:   " + e.getSQLState());
                        System.out.println("Message:    " + e.getMessage());
                        System.out.println("Error code: " + e.getErrorCode());
                        lw.logMessage("Error in insert thread");
                        lw.logMessage("SQLState:   " + e.getSQLState());
                        lw.logMessage("Message:    " + e.getMessage());
                        lw.logMessage("Error code: " + e.getErrorCode());
                        lw.close();
                        System.exit(1);
                        }
                    }
                };

            insertThread.start();
                
            Thread readerThread = new Thread()
                {
                public void run()
                    {
                    try
                        {
                        System.out.println("Thread 2 running...");
                        
                        // Get connection A
                        Connection conA = DriverManager.getConnection(url, username, password);
                        // Prepared once and reused by select for every key; only parameter 1
                        // changes between queries.
                        PreparedStatement select_stmt = conA.prepareStatement("select MessageBody from SonicMQVladQMessages2 where MessageId=?");

                        // select reads tracking at the start of each of the 100 passes. Early
                        // passes may find few or no rows, and later passes see more as inserts
                        // commit.
                        for (int i=0; i<100; i++)
                            {
                            select(select_stmt);
                            }
                        }
                    catch(SQLException e)
                        {
                        System.out.println("Error in select thread");
                        System.out.println("SQLState: " + e.getSQLState());
                        System.out.println("Message:  " + e.getMessage());
                        System.out.println("Vendor:   " + e.getErrorCode());
                        lw.logMessage("Error in select thread");
                        lw.logMessage("SQLState:   " + e.getSQLState());
                        lw.logMessage("Message:    " + e.getMessage());
                        lw.logMessage("Error code: " + e.getErrorCode());
                        lw.close();
                        System.exit(1);
                        }
                    }
                };

            readerThread.start();

            Thread secondReader = new Thread()
                {
                public void run() 
                    { 
                    // Sleeps 600000 ms, which is ten minutes, before reading; an interrupt only
                    // ends the wait early.
                    try  {Thread.sleep(600000);} catch (InterruptedException ex) {}
                    System.out.println("Thread 3 running...");
                    
                    try
                        {
                        // conC uses the same driver, URL and credentials as the other connections.
                        Class.forName(driver);
                        Connection conC = DriverManager.getConnection(url, username, password);
                        conC.setAutoCommit(true);
                        PreparedStatement select_stmt = conC.prepareStatement("select MessageBody from SonicMQVladQMessages2 where MessageId=?");

                        // Fetches keys 0 to 49 only, half of the 100 the insert thread writes; a
                        // key with no row prints nothing.
                        for (int trackingNumber=0; trackingNumber<50; trackingNumber++)
                            {
                            String trackingString = ConvertTrackingString(String.valueOf(trackingNumber));
                            select_stmt.setString(1, trackingString);
                            ResultSet rs = select_stmt.executeQuery();
                            while (rs.next())
                                {
                                // Prints trackingNumber + 1, so key 0 is reported as record 1.
                                System.out.println("Data found for record " + (trackingNumber+1));
                                byte[] buf = rs.getBytes(1);
                                read(new ByteArrayInputStream(buf));
                                }
                            rs.close();
                            }
                        }
                    catch (Exception e)
                        { 
                        // Any exception in this thread, including one thrown by read, prints a
                        // stack trace and exits with status 1. This path does not close lw.
                        System.out.println("Error in thread creation");
                        e.printStackTrace(); 
                        System.exit(1);
                        }
                    }
                };
            secondReader.start();
            // Polls every 100 ms until the third thread ends. It does not wait on the insert or
            // reader threads, and the System.exit(0) below stops any of them still running.
            while (secondReader.isAlive())
                {
                try {Thread.sleep(100);} catch (InterruptedException e) {}
                }
                
            }
        catch (Exception e)
            {
            System.out.println("Error in thread creation");
            lw.logMessage("Error in thread creation");
            e.printStackTrace();
            lw.close();
            System.exit(1);
            }
        lw.logMessage("Test complete");
        lw.close();
        System.exit(0);
        }
        
    /**
     * Left-pads original_string with '0' to 24 characters. For example, "7" becomes 23 zeros
     * followed by "7", and "42" becomes 22 zeros followed by "42". Input longer than 24 characters
     * gives the String constructor a negative count, which throws StringIndexOutOfBoundsException.
     */
    static String ConvertTrackingString(String original_string)
        {
        char[] zero_array_24 = {'0', '0', '0', '0', '0', '0','0', '0', '0', '0', '0', '0','0', '0', '0', '0', '0', '0','0', '0', '0', '0', '0', '0'};
        // The final substring(0, 24) keeps the result at exactly 24 characters, the MessageId
        // width.
        return 
                (
                new String(zero_array_24, 0, 24-original_string.length())+
                original_string.substring(0, original_string.length())
                ).substring(0, 24);
        }

    public static void insert(PreparedStatement stmt)
        {
        String trackingString = null;
        try
            {
            // The key is taken and tracking advanced between mySem.down() and mySem.up(), the same
            // pair select uses around its read of tracking.
            mySem.down();
            // Post-increment: the first call uses key 0 and leaves tracking at 1.
            trackingString = ConvertTrackingString(String.valueOf(tracking++));
            mySem.up();
                
            stmt.setString(1, trackingString);
            // Parameters 1 to 4 fill MessageId, QueueName, Priority and Persistent; Expiration is
            // the literal null in the SQL.
            stmt.setString(2, "SampleQ1");
            stmt.setInt(3, 1);
            stmt.setBoolean(4, true);
            // A 50000-byte body of all 1s, the exact size and pattern that read checks for.
            byte[] message = new byte[50000];
            for (int ii=0; ii <message.length; ii++) { message[ii] = 1; }
            ByteArrayInputStream bytes_in = new ByteArrayInputStream(message);
            bytes_in.reset();
            // available() on the fresh stream returns 50000, which setBinaryStream takes as the
            // length of parameter 5, the MessageBody column.
            int length=bytes_in.available();
            stmt.setBinaryStream(5, bytes_in, length);
            stmt.executeUpdate();
            }
        catch(Exception e)
            {
            // Any failure here, including a SQLException from executeUpdate, prints one line and
            // exits with status 1.
            System.out.println("Error in insertion");
            lw.close();
            System.exit(1);
            }
        }

    public static void select(PreparedStatement stmt)
        {     
        try
            {
            mySem.down();
            // The bound is read once per call, so rows inserted during this pass are fetched only
            // on a later call.
            int maxTracking = tracking;
            mySem.up();
            
            for (int trackingNumber=0; trackingNumber<maxTracking; trackingNumber++)
                {
                // Keys are built the same way insert builds them, so number n here matches the row
                // inserted as n.
                String trackingString = ConvertTrackingString(String.valueOf(trackingNumber));
                stmt.setString(1, trackingString);
                ResultSet rs = stmt.executeQuery();
                // MessageId is the primary key, so each query returns at most one row.
                while (rs.next())
                    {
                    byte[] buf = rs.getBytes(1);
                    // Each body is checked by read, and a mismatch inside read exits the whole
                    // process.
                    read(new ByteArrayInputStream(buf));
                    }
                }
            }
        catch(SQLException se)
            {
            System.out.println("SQLException in selection");
            System.out.println("SQLState:   " + se.getSQLState());
            System.out.println("Message:    " + se.getMessage());
            System.out.println("Error code: " + se.getErrorCode());
            lw.logMessage("SQLException in selection");
            lw.logMessage("SQLState:   " + se.getSQLState());
            lw.logMessage("Message:    " + se.getMessage());
            lw.logMessage("Error code: " + se.getErrorCode());
            lw.close();
            System.exit(1);
            }
        catch(Exception e)
            {
            System.out.println("Error in selection");
            System.out.println("Message: " + e.getMessage());
            lw.close();
            System.exit(1);
            }
        }

    /**
     * Reads the stream into a 50000-byte buffer and checks that every byte is 1. It then writes
     * the buffer to out.gif in the working directory, replacing that file on each call. On a bad
     * byte or an I/O failure it closes the log and exits with status 1.
     */
    public static void read(InputStream is)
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

            // Read buffer
            int count=0;
            int offset = 0;
        
            // Each read call fills b2 from index 0; the loop ends when read returns -1 at end of
            // stream, or when it returns 0.
            while (count!=-1)
                {
                // Empty stream into buffer
                count = s.read(b2);
                if (count==0) break;
                }
            
            // Check buffer consistency             
            try 
                { 
                if (b2.length != 50000) System.out.println("Invalid length: " + b2.length);
                
                // Stops at the first byte that is not 1, and i has already moved one past it by
                // then. For example, a bad byte at index 3 sets the flag while i is 3, i becomes
                // 4, and offset 3 is reported.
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
                    lw.close();
                    // A bad value ends the run with status 1.
                    System.exit(1);
                    }
                
                // Written only after all 50000 bytes passed the check.
                fos.write(b2);
                fos.flush();
                fos.close();
                }
            catch (Exception e) 
                { 
                System.out.println("Error in writing file");
                lw.close();
                System.exit(1);
                }
            }
        catch (Exception e) 
            { 
            System.out.println("error in read");
            lw.close();
            System.exit(1);
            }
        }
    }
