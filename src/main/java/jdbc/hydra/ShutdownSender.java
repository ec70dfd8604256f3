package jdbc.hydra;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Command-line client that connects to the host and port given as its two arguments and sends one
 * line of 1024 'A' characters, the trigger a ShutdownListener waits for. A wrong argument count, a
 * bad port or a socket error exits with status 1.
 */
public class ShutdownSender {

	public static void main(String[] args) {

		int PKTSIZE = 1024;

		String hostname = "";
		int portNum = 0;
		String randomData = "";
		Socket mySocket = null;
		PrintWriter out = null;


		if(args.length == 2) {
			hostname = args[0];
			try {
				portNum = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				System.out.println("Invalid port specified: " + args[1]);
				System.exit(1);
			}

			// Builds the payload one character at a time; the listener reads it as a single line
			// and does not look at its content.
			for(int i=0; i < PKTSIZE; i++) {
				randomData = randomData + "A";
			}

			try {
				mySocket = new Socket(hostname, portNum);
				// Autoflush is on, so println pushes the line out before close.
				out = new PrintWriter(mySocket.getOutputStream(), true);
				System.out.println("Sender: sending packet to port " + portNum + " on host " + hostname);
				out.println(randomData);
				out.close();
			} catch (IOException e) {
					System.out.println("Sender: I/O Exception in socket thread");
					System.out.println("Sender: Message: " + e.getMessage());
					System.exit(1);
			}
		} else {
			System.out.println("Invalid number of arguments");
			System.out.println("Syntax: java jdbc.hydra.ShutdownSender hostname portnum");
			System.exit(1);
		}

	}
}
