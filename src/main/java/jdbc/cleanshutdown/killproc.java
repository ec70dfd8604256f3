/*
 * Kills an external process by id, at a point synchronised with the other threads through a
 * `Rendezvous` shared by all instances. Each instance joins the rendezvous when constructed.
 */
package jdbc.cleanshutdown;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class killproc extends ThreadParent{

/**
 * The field is static, so every instance, and every thread, meets at the same synchronisation
 * point.
 */
static Rendezvous syncPoint = new Rendezvous();




public killproc() {
    	syncPoint.join();
	
	}

public void killprocess(String procid) {
   	Process p = null;
   	String pathname = "";
   	String fname = "";


 	try {
		// Sends SIGKILL through the shell command `kill -9`. The returned process is not waited
		// on.
		p = Runtime.getRuntime().exec("kill -9 " + procid);
          	} 
	catch(Exception e) {
  		logMessage("RunUtility, Unexpected exception when running process");
  		System.out.println("RunUtility, Unexpected exception when running process");
  		e.printStackTrace();
        }
}


@Override
public void run() {
    String procid = "";

    // Retrieve the arguments
    procid = (String) argList.get("procid");

    // Check args
    if (procid.equals(""))
	{
	logMessage("killproc - missing process id");
	syncPoint.leave();
	return;
	}

    logMessage("Process id: " + procid);

	try {  
          logMessage("Start synchronize here!");
          // Waits for the other participants, kills the process, then waits again so the others
          // resume after the kill.
          syncPoint.rendezvous();
	  killprocess(procid);
          logMessage("Done killing process " + procid);
	  syncPoint.rendezvous();
        } catch(Exception e)
      	{
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      	}

  logMessage("Complete");
  syncPoint.leave();
}

}
