package jdbc.jdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Semaphore and Rendezvous, which the worker threads share to meet and to take turns. */
class SyncPrimitivesTest {

    @Test
    void semaphoreAdmitsItsCountAndNoMore() throws Exception {
        // Two downs take both places. A third down must block, so the latch stays shut for the
        // whole 200 ms.
        Semaphore two = new Semaphore(2);
        two.down();
        two.down();
        CountDownLatch third = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            two.down();
            third.countDown();
        });
        t.start();
        assertTrue(!third.await(200, TimeUnit.MILLISECONDS), "a third holder got in");
        // Freeing one place lets the waiting thread through, within the 5 s bound.
        two.up();
        assertTrue(third.await(5, TimeUnit.SECONDS), "up() did not let the waiter in");
        // The thread holds its place without giving it back. Two ups bring the count back to 2,
        // and a third up goes past the starting count and throws.
        two.up();
        two.up();
        assertThrows(RuntimeException.class, two::up);

        // a count of zero or less admits one holder
        Semaphore zero = new Semaphore(0);
        // Count 0 behaves like 1: one down gets in, the first up is accepted and the second
        // throws.
        zero.down();
        assertThrows(RuntimeException.class, () -> {
            zero.up();
            zero.up();
        });
    }

    @Test
    void rendezvousHoldsEveryJoinedThreadUntilAllArriveAndCanBeReused() throws Exception {
        Rendezvous r = new Rendezvous();
        List<String> events = new CopyOnWriteArrayList<>();
        int n = 3;
        // All three join before any thread starts, so round 0 cannot finish with fewer than three
        // arrivals.
        for (int i = 0; i < n; i++) {
            r.join();
        }
        Thread[] threads = new Thread[n];
        for (int i = 0; i < n; i++) {
            int id = i;
            threads[i] = new Thread(() -> {
                for (int round = 0; round < 2; round++) {
                    // Sleeps of 0, 150 and 300 ms make the threads arrive one by one. The index
                    // check below then shows that no one left before the last arrival.
                    sleep(id * 150L);
                    events.add("arrive" + round);
                    r.rendezvous();
                    events.add("leave" + round);
                }
                // leave() drops the thread from the count, which the single-thread check at the
                // end relies on.
                r.leave();
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            // The timed join turns a stuck rendezvous into a failed assertion instead of a hung
            // run.
            t.join(10000);
        }
        // 3 threads × 2 rounds × (arrive + leave) = 12 events.
        assertEquals(4 * n, events.size(), events.toString());
        for (int round = 0; round < 2; round++) {
            int lastArrive = events.lastIndexOf("arrive" + round);
            int firstLeave = events.indexOf("leave" + round);
            assertTrue(lastArrive < firstLeave, "round " + round + ": " + events);
        }

        // after all have left, one joined thread meets only itself
        r.join();
        Thread alone = new Thread(r::rendezvous);
        alone.start();
        alone.join(5000);
        assertTrue(!alone.isAlive(), "a single joined thread waited for threads that had left");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
