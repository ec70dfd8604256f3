package jdbc.cpds;

import java.io.IOException;
import java.net.ServerSocket;

import jdbc.lock.logWriter;

// Create our own ServerSocket.  A client connection request via getConnection(user,pw) or
// getPooledConnection(user,pw) will cause an accept() on this socket to return.  Then
// We call close() to cause a SocketException which we expect to get (it should look
// like the other side disconnected).  This will cause us to throw the same exception
// the driver would have thrown had we really tried to connect.

public class ListenerThread extends Thread implements Runnable
{
	private int portNum;
	public boolean notReady = true;
	private logWriter lw;
	private ServerSocket mySocket;
	
	public ListenerThread(int myPortNum, logWriter plw)
	{
		portNum = myPortNum;
		lw = plw;
	}

	/**
	 * run() exits the JVM with status 1 on any IOException, except the one caused by cleanup()
	 * closing the socket, which ends run() quietly.
	 */
	public void run()
	{
		try
		{
System.out.println("Creating socket");
lw.logMessage("Creating socket");
			mySocket = new ServerSocket(portNum);
			while (true)
			{
				// notReady is set only after the ServerSocket binds, so a caller polling it never
				// connects before the port is open.
				notReady = false;  // Now that socket is created, tell main() that we're ready
System.out.println("Issuing accept() call");
lw.logMessage("Issuing accept() call");
				// Accepted sockets are dropped without reading, writing or closing, and the loop
				// returns to accept() for the next client.
				mySocket.accept(); // A connection ends when we cause it to end by doing close()
			}
		}
		catch (IOException e)
		{
			if (mySocket != null && mySocket.isClosed())
				return;
			System.out.println("I/O Exception in socket thread");
			System.out.println("Message: " + e.getMessage());	
			lw.logMessage("I/O Exception in socket thread");
			lw.logMessage("Message: " + e.getMessage());	
			System.exit(1);
		}
	}

	/**
	 * This must run after run() has created the socket; called earlier, mySocket is still null.
	 */
	public void cleanup()
	{
		try
		{
			mySocket.close();
		}
		catch (IOException e)
		{
			System.out.println("I/O Exception in socket thread");
			System.out.println("Message: " + e.getMessage());	
			lw.logMessage("I/O Exception in socket thread");
			lw.logMessage("Message: " + e.getMessage());	
			System.exit(1);
		}
	}
}
