/*
 * Counting semaphore whose count stays between zero and its starting value: down blocks while the
 * count is zero, and up wakes waiters.
 */
package jdbc.jdriver;

public class Semaphore {

    protected int count;
    protected int origCount;

    public Semaphore() {
        count = 1;
        origCount = 1;
    }

    /**
     * A non-positive start becomes 1. Semaphore(3) admits three downs before a fourth blocks, and
     * up at full count throws.
     */
    public Semaphore (int initCount) {
        if (initCount <= 0) {
            count = 1;
            origCount = 1;
        }
        else {
            count = initCount;
            origCount = initCount;
        }
    }

    public synchronized void down() {
        while (count == 0) {
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
        }
        count--;
    }

    public synchronized void up() {
        if (count == origCount) {
            throw new RuntimeException ("Tried to increment semaphore past original value");
        }
        count++;
        notifyAll();
    }


}
