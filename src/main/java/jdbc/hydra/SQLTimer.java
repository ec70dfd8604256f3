package jdbc.hydra;

import java.util.TimerTask;

/**********************************************************************************
 *
 *  Utility class for bounding the running time of workloads/actions.
 *
 **********************************************************************************/

public class SQLTimer extends TimerTask
{
   /**
    * Read by the workload loop and cleared from the Timer thread; the field is volatile, so
    * the loop sees the change promptly.
    */
   public volatile boolean shouldContinue = true;

   /******************************************************************
    *
    * Sets the '.shouldContinue' data member to false, thereby indicating
    * that the workload/action should finish.
    *
    *****************************************************************/

   @Override
   public void run()
   {
       // Runs once on the Timer thread when the scheduled time ends; nothing here sets the flag
       // back to true.
       shouldContinue = false;
   }
}
