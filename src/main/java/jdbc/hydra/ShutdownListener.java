/*
 * Runs as a thread that waits for one client to connect on the configured port. It reads a single
 * line from that client and then ends the whole JVM with exit status 0; the line's content is
 * never inspected. ShutdownSender is the matching client.
 */
package jdbc.hydra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import jdbc.jdriver.ThreadParent;

public class ShutdownListener extends ThreadParent {

	int portNum = 0;
	String portNumStr = null;
	String randomData = null;
	Socket mySocket = null;
	ServerSocket server = null;
	BufferedReader in = null;
	String parmTranslated = null;

	@Override
	public void run() {

		try {

			portNumStr = (String) argList.get("port");

			try {
				parmTranslated = "port";
				// Without a "port" entry portNum stays 0, and ServerSocket(0) binds to a free port
				// chosen by the system.
				if(portNumStr != null) {
					portNum = Integer.parseInt(portNumStr);
				}
			} catch (NumberFormatException e) {
				System.out.println("Thread " + threadID +
					" unable to translate " + parmTranslated + " value");
				logMessage("Unable to translate " + parmTranslated + " value");
				return;
			}

			logMessage("Listener: creating socket on port " + portNum);
			server = new ServerSocket(portNum);
			logMessage("Listener: Waiting for packet");

			mySocket = server.accept();
			in = new BufferedReader(new InputStreamReader(
				mySocket.getInputStream()));
			randomData = in.readLine();
			logMessage("Listener: received packet");
			in.close();
			mySocket.close();
			logMessage("Listener: exiting");
			// Reached only after a connection arrives; an I/O failure skips this and lets the
			// thread end without exiting the JVM.
			System.exit(0);

		} catch (IOException e) {
			logMessage("Listener: I/O Exception in socket thread");
			logMessage("Listener: Message: " + e.getMessage());
		}
	}
}
