// Stand-in for the platform: runs a task once on a thread of its own; the example and tests wait for
// the tasks started so far (awaitAll).
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {

    private static final List<Thread> THREADS = new ArrayList<>();

    public static void executeOnce(String taskName, Runnable task) {
        Thread thread = new Thread(task, taskName);
        synchronized (THREADS) {
            THREADS.add(thread);
        }
        thread.start();
    }

    /** Stand-in internals: waits until every task started so far has ended. */
    public static void awaitAll() throws InterruptedException {
        List<Thread> threads;
        synchronized (THREADS) {
            threads = new ArrayList<>(THREADS);
            THREADS.clear();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
