/*
 * Lazily creates one process-wide instance behind a synchronized getter. It runs tasks on a cached
 * thread pool, which reuses idle threads and creates new ones when all are busy.
 */
package com.welmerio.sdk.billing.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background executor.
 */
public class TaskExecutor {
    private static TaskExecutor instance = null;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
