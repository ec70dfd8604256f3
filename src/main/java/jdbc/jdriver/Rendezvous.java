package jdbc.jdriver;

/**
 * Reusable barrier built on polling: every joined thread waits in rendezvous() until all joined
 * threads arrive, then all leave together.
 */
public class Rendezvous {
    private volatile int arrived = 0;
    private volatile int proceed = 0;
    private volatile int threadCount = 0;
    private boolean threadsInRendezvous = false;
    private Integer arriveSync = new Integer(0);
    private Integer proceedSync = new Integer(0);
    private Integer threadCountSync = new Integer(0);
    private Integer rendezvousSync = new Integer(0);

    /**
     * Default constructor
     */
    public Rendezvous() {
        // Set initial thread count 0
        // It is up to methods that use this rendezvous point to increment
        // the count to correspond to the number of threads that might be
        // using it.
        threadCount = 0;
    }

    /**
     * Join method call by a thread (which should happen before rendezvous will
     *  be invoked for the first time).  Must be matched with a later call to 
     * leave.
     */
    public void join() {
        // Joining is refused while a rendezvous is in progress, because a higher threadCount
        // mid-cycle would make arrived threads wait for one that never comes.
        boolean done = false;

        while (!done) {
            synchronized (rendezvousSync) {
                if (!threadsInRendezvous) {
                    // If the threads are not in rendezvous, then it's okay 
                    // to increment the count
                    synchronized (threadCountSync) {
                        threadCount++;
                        done=true;
                    }
                }
            }
            // If we didn't increment the thread count, then yield to allow 
            // other threads to proceed before we try to increment again
            if (!done) {
                try {
                    // Polls every 50 ms until the rendezvous in progress ends; interrupts are
                    // ignored and the retry continues.
                    Thread.sleep(50);
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Leave method call by a thread
     */
    public void leave() {
        // Each leave must pair with an earlier join, otherwise threadCount drops below the number
        // of threads that still call rendezvous().
        synchronized (threadCountSync) {
            threadCount--;
        }
    }

    /**
     * Rendezvous point for threads
     */
    public void rendezvous() {
        synchronized (rendezvousSync) {
            // Set first so that no join() can raise threadCount while this cycle is under way.
            threadsInRendezvous = true;
        }

        // Increment the number of threads that have arrived and then wait for 
        // the threadCount to catch up
        synchronized (arriveSync) {
            arrived++;
        }
        // Phase one: wait until every joined thread has arrived. With threadCount 3, the first two
        // arrivals spin until arrived reaches 3.
        while (arrived < threadCount) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }

        // Increment the number of threads that may proceed and then wait for 
        // the threadCount to catch up
        synchronized (proceedSync) {
            proceed++;
        }
        // Phase two counts again so that no thread starts phase three before all have seen phase
        // one complete.
        while (proceed < threadCount) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }

        synchronized (arriveSync) {
            arrived--;
        }
        // Phases three and four bring both counters back to zero, so the next cycle starts from a
        // clean state before joins are allowed again.
        while (arrived > 0) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }

        synchronized (proceedSync) {
            proceed--;
        }
        while (proceed > 0) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
            }
        }

        synchronized (rendezvousSync) {
            // Cleared only after both counters are back to zero; joins blocked in join() may now
            // go ahead.
            threadsInRendezvous = false;
        }
    }
}
