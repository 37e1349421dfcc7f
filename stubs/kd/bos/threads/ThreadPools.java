package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Stand-in for the platform's ThreadPools: runs a task once on a pool of daemon threads. */
public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nocode-pool");
        t.setDaemon(true);
        return t;
    });

    public static Future<?> executeOnce(String name, Runnable task) {
        return POOL.submit(task);
    }
}
