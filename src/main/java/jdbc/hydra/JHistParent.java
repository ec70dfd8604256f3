package jdbc.hydra;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/**
 * Base for history threads; the static fields are shared by every instance and every subclass.
 */
public class JHistParent extends ThreadParent {

  static Rendezvous	syncPoint		= new Rendezvous();			/*  Sync point between parent and children	*/
  static Rendezvous	loginSyncPoint		= new Rendezvous();			/*  Login sync point between thread and parent	*/

  static Semaphore	dbSync			= new Semaphore();                    /*  Sync point between threads and db		*/

  /**
   * Locks are taken on this separately allocated Integer so no other boxed zero is shared with it.
   */
  static Integer	gcArriveSync		= new Integer(0);                     /*  Sync for managing arrival at sync point      */

  static int		histCount		= 0;					/*  Number of history threads running		*/
  static int		arriveCount		= 0;					/*  Number of threads at sync point		*/

  static Integer        histCountSync           = new Integer(0);
  
  public JHistParent() {

    /*
     *  Increment history generator count
     */
    synchronized ( histCountSync ) {
      // Counted under histCountSync because many threads construct instances concurrently.
      histCount++;
    }

  }

}
