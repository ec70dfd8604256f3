package jdbc.mttenant;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

//--------------------------------------------------
// Class mtnotesParent
//
// Holds the shared rendezvous objects used by its subclasses.
//--------------------------------------------------

public class mtnotesParent extends ThreadParent {

  /**
   * Number of shared rendezvous points; syncPoint has one slot per point.
   */
  static final private int NUMCTLPOINTS=1;
  protected static Rendezvous[] syncPoint=new Rendezvous[NUMCTLPOINTS];

  private static final Integer constructorSync=new Integer(0);
  private static boolean constructorInitDone=false;

  public mtnotesParent() {
// If constructor is called more than once, only run the following code
// once.   This will prevent more than one rendezvous object from being
// created.
    synchronized (constructorSync) {
      if (!constructorInitDone) {
        for (int i=0; i<NUMCTLPOINTS; i++)
          syncPoint[i]=new Rendezvous();
        constructorInitDone=true;
      }
    } // end synchronized       
  }
}
