package jdbc.hydra;

import java.util.TimerTask;

/**
 * Timer task that calls System.gc(); only one instance in the JVM ever does work.
 */
public class GCTimerTask extends TimerTask
{
	public static boolean gcTimerTaskExists = false;
	public static Integer gcExistanceSync = new Integer(0);
	public boolean thisTaskIsNoOp = false;

/**
 * Only the first task created is active; any later ones do nothing.
 */
public GCTimerTask() {
	super();
	// Synchronised so two constructors running at once cannot both become the active task.
	synchronized (gcExistanceSync)
	{
		if (gcTimerTaskExists != true)
			gcTimerTaskExists = true;
		else
			thisTaskIsNoOp = true;
	}
}

public void run()
{
	/* The sole purpose of this timer task is to make periodic calls to
	** System.gc().
	*/
	if (thisTaskIsNoOp != true)
		System.gc();
}
}
