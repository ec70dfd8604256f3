package jdbc.cpds;

import java.io.IOException;
import java.net.ServerSocket;

import jdbc.jta.LogWriter;

// Create our own ServerSocket.  A client connection request via getConnection(user,pw) or
// getPooledConnection(user,pw) will cause an accept() on this socket to return.  Then
// We call close() to cause a SocketException which we expect to get (it should look
// like the other side disconnected).  This will cause us to throw the same exception
// the driver would have thrown had we really tried to connect.

public class OEListenerThread extends Thread implements Runnable
{
	private int portNum;
	public boolean notReady = true;
	private LogWriter lw;
	private ServerSocket mySocket;

	public OEListenerThread(int myPortNum, LogWriter plw)
	{
		portNum = myPortNum;
		lw = plw;
	}

	public void run()
	{
		try
		{
			System.out.println("Creating socket");
			lw.logMessage("Creating socket");
			mySocket = new ServerSocket(portNum);
			System.out.println("Issuing accept() call");
			lw.logMessage("Issuing accept() call");
			// Ready is signalled after bind and before the first accept(); a client that connects
			// in between waits in the backlog.
			notReady = false;
			while (true)
			{
				// A connection ends when we cause it to end by doing close()
				// We expect a SocketException to be thrown here
				mySocket.accept();
			}
		}
		catch (IOException e)
		{
			// Closing the socket from cleanup() makes accept() throw with the message "Socket
			// closed", which counts as a normal end; any other I/O error exits with status 1.
			if (!e.getMessage().equals("Socket closed"))
			{
				System.out.println("I/O Exception in socket thread after accept()");
				System.out.println("Message: " + e.getMessage());	
				lw.logMessage("I/O Exception in socket thread after accept()");
				lw.logMessage("Message: " + e.getMessage());	
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	public void cleanup()
	{
		try
		{
			// The socket is closed only when still open, so calling cleanup() twice does nothing
			// the second time.
			if (!mySocket.isClosed())
			{
				mySocket.close();
			}
		}
		catch (IOException e)
		{
			System.out.println("I/O Exception in socket thread after close()");
			System.out.println("Message: " + e.getMessage());	
			lw.logMessage("I/O Exception in socket thread after close()");
			lw.logMessage("Message: " + e.getMessage());	
			System.exit(1);
		}
	}
}
