/*
 * Creates pub.Customer with a 200-character LVARCHAR column, inserts 200 rows whose text grows by
 * one character per row, then reads each back as a character stream in Id order and prints it. One
 * Statement runs both the CREATE and the SELECT. One PreparedStatement is rebound for every
 * insert. Only IOExceptions from reading are caught inside; SQL and driver-loading errors go to
 * the outer handlers, which print stack traces.
 */
package jdbc.lobregressions;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class bug20040716020
{
    public static void main(String[] args)
    {

        try
        {
            // Only the first four entries are used: driver class, URL, user and password.
            // Class.forName loads the driver before DriverManager is asked for a connection.
            String list[] = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url, username,
                    password);
            System.out.println("\n..... Connected");
            DatabaseMetaData dmd = null;
            // Metadata failures are caught here and printed, so the run goes on to the table work.
            try
            {
                dmd = connection.getMetaData();
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
            Statement stmt = connection.createStatement();

            System.out.println("\n..... CREATE TABLE Customer.....");
            // LVARCHAR(200) matches the longest value the loop writes: 200 characters when loop is
            // 199.
            stmt.execute(
                    "CREATE TABLE pub.Customer (" +
                    "Id int, " +
                    "Cust_Name VARCHAR(30)," +
                    "Cust_Street VARCHAR(30)," +
                    "Cust_PostCode VARCHAR(8)," +
                    "Cust_City VARCHAR(30)," +
                    "Cust_County VARCHAR(30)," +
                    "Cust_Country VARCHAR(30)," +
                    "Cust_XML_Invoice LVARCHAR(200))");

            System.out.println("Table Customer created");

            // Insert the data
            //----------------
            System.out.println("starting to loop...");
            StringReader sr;
            String MyString="";
            // Name and street are literals in the SQL, so only Id and the invoice text are bound
            // per row.
            PreparedStatement ins_stmt=connection.prepareStatement(
                    "INSERT INTO pub.Customer " + 
                    "(Id, Cust_Name, Cust_Street, Cust_XML_Invoice) VALUES " +
                    "( ?,'Brightlane Stores','Maple Avenue',?)");
            System.out.println("Insert statement prepared");
            
            // Runs 200 times, 0 to 199 inclusive, and the string has loop+1 characters: loop 0
            // writes "x", loop 199 writes 200 x's.
            for (int loop=0; loop<=199; loop++){
            
                ins_stmt.setInt(1,loop);
                // The character data grows by one 'x' per row
                MyString = MyString + "x";
                System.out.println(MyString);
                
                // A new reader is needed each row because a reader is consumed once it is read.
                // The length passed equals the string length, so the driver reads the whole
                // string.
                sr=new StringReader(MyString);  
                ins_stmt.setCharacterStream(2, sr, MyString.length());
                System.out.println("Insert statement setCharacterStream("+ loop + ") done -> now executing ..."); 
                ins_stmt.executeUpdate();
            }
            ins_stmt.close();
            System.out.println("Data inserted");

            // retrieve the data into a stream
            try
            {
                // ORDER BY Id makes the output run from the 1-character value up to the
                // 200-character one.
                ResultSet rs = stmt.executeQuery("SELECT Cust_XML_Invoice FROM pub.Customer order by Id");

                while (rs.next())
                {

                    int ch=0;
                    Reader rdr = rs.getCharacterStream(1);
                    StringWriter swtr = new StringWriter(200);

                    // read() returns -1 at end of stream. The loop copies one character at a time
                    // into the writer, whose initial capacity of 200 fits the longest row.
                    while ( (ch=rdr.read()) >= 0 )
                        swtr.write(ch);

                    System.out.println("\npub.Customer.Cust_XML_Invoice: " + swtr.toString());
                    swtr.close();
                    rdr.close();
                }
                rs.close();
                stmt.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            connection.close();
            System.out.println("\n..... Done");
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

}
