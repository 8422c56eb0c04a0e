/*
 * Runs plug-in work off the server thread on a fixed pool of daemon threads sized from config, and
 * hands work back to the server thread through the Bukkit scheduler. runAsync wraps each task so
 * that a thrown exception is logged as a warning through the plug-in logger. shutdown stops new
 * work and waits up to ten seconds for queued tasks.
 */
package com.telnotia.util;

import com.telnotia.TelnoTiaMgr;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class AsyncUtil {

    private final TelnoTiaMgr plugin;
    private final ThreadPoolExecutor executor;

    public AsyncUtil(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        // Core and maximum size are the same, so the pool never grows past threads. The 60-second
        // keep-alive does not time out core threads.
        int threads = plugin.getConfigManager().getThreadPoolSize();
        // A full queue, or a pool already shut down, runs the task in the caller: saves made while disabling still land
        this.executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(plugin.getConfigManager().getAsyncQueueCapacity()),
            runnable -> {
                Thread thread = new Thread(runnable, "TelnoTiaMgr-Async");
                thread.setDaemon(true);
                return thread;
            },
            (task, pool) -> task.run());
    }

    public void runAsync(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Async task failed", e);
            }
        });
    }

    public void runSync(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Async tasks still running after 10 seconds.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }
}
