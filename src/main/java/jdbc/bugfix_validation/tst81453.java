/*
 * Drops and recreates table ext_vbin2, inserts a 100-byte array through a PreparedStatement, then
 * reads it back with a plain Statement and checks every byte. The run passes when nothing is
 * printed beyond the insert count and the validation heading, so any extra lines would come from
 * the driver while the PreparedStatement methods run.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

class tst81453
{

	public static void main(String [] argv)
	{
		Connection con = null;
		Statement  stmt = null;
	try
	{
	System.out.println("-----------------------tst81453 BEGIN-----------------------");
	System.out.println("Aim:Test the displaying of debugging messages while calling\n some"
+" of the methods of PreparedStatement class.\n");
        String [] strArr = null;
	try
	{
	strArr = jdbc.Common.Common.getList();
        }
	catch(Exception e)
	{
	e.printStackTrace();
	}
       	String driver = strArr[0];
       	String url = strArr[1];
       	String user = strArr[2];
       	String passwd = strArr[3];
	try
	{
System.out.println("\nThe generated output is:\n------------------------");

	Class.forName(driver);
	con = DriverManager.getConnection(url, user, passwd);
	con.setAutoCommit(false);
	}
	catch(Exception e)
	{

	}
	try
	{
		Statement stm=con.createStatement();
		try
		{
		// The drop fails when the table does not exist yet; that SQLException is ignored so the
		// CREATE below runs against a fresh table either way.
		stm.execute("drop table ext_vbin2");
		 con.commit();
		}
		catch(SQLException e)
		{
		}
	stmt=con.createStatement();
	stmt.executeUpdate("CREATE TABLE ext_vbin2(int_fld INTEGER,ext_binfld VARBINARY)");
	// The column list names ext_binfld first, so placeholder 1 takes the bytes and placeholder 2
	// the integer key, the reverse of the table's declared column order.
	PreparedStatement prepare= con.prepareStatement("insert into ext_vbin2 (ext_binfld, int_fld)" +	" values (?,?)");
	try
	{
	int maxbyte=100;
	byte[] setty1 = new byte[maxbyte];

	// Every byte is set to 35, the value the read-back loop compares against.
	for (int i = 0; i < maxbyte; i++)
	setty1[i] = (byte) 35;

	System.out.println();
	prepare.setBytes(1,setty1);
	prepare.setInt(2,1);
	int x ;
	x= prepare.executeUpdate();
	System.out.println(x + " record inserted");
	System.out.println("\nValidation the inserted extended data");
	stmt.execute("select ext_binfld from ext_vbin2 where int_fld=1");
	java.sql.ResultSet rs = stmt.getResultSet();
	while(rs.next())
	{
	byte[] result_ext_data = rs.getBytes(1);
	for(int i=0;i<result_ext_data.length;i++)
	{
	// Scanning of a row stops at the first mismatching byte, so at most one error line is printed
	// per row.
	if(result_ext_data[i]!=(byte)35)
	{
	System.out.print("Error in selecting the data\n");
	break;
	}
	}
	}
	}
	catch(Exception e)
	{
	e.printStackTrace();
	System.out.println(e.getMessage());
	}
	}
	catch(Exception e)
	{
	e.printStackTrace();
	System.out.println(e.getMessage());
	}
		stmt.close();
		con.close();
        }
	catch(Exception e)
	{
	e.printStackTrace();
	System.out.println(e.getMessage());
	}

	System.out.println("\nExpected Output is:\n-------------------\n");
	System.out.println("PASS if no debugging messages are \n" +
"displayed other than the two messages shown below\n");
System.out.println("1 record inserted");
System.out.println("\nValidation the inserted extended data");
System.out.println("-----------------------tst81453 END-----------------------");
	}
}
