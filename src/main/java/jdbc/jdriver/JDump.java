/*
 * A ThreadParent whose run writes each entry of its argument table as name=value, tagged with its
 * thread id, both to the console and through logMessage, in the table's key-enumeration order.
 */
package jdbc.jdriver;

import java.util.Enumeration;

public class JDump extends ThreadParent {
     
    String argname = null;
    String argvalue = null;
  
    public void run() {

	Enumeration argEnum = argList.keys();

	while (argEnum.hasMoreElements()) {
	    argname = (String) argEnum.nextElement();
	    argvalue = (String) argList.get(argname);

	    // To console
	    System.out.println("Thread " + threadID + " parameters: "
			       + argname + "=" + argvalue);
	    
	    // To log file
	    logMessage("Thread " + threadID + " parameters: "
		       + argname + "=" + argvalue);

	}
	
    }
}
