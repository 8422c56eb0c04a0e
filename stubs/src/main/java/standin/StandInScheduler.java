// Stand-in (stubs/): the server thread, ticking 20 times a second, and the async task pool of the stand-in host.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs synchronous tasks on a daemon thread ticking every 50 ms, runs asynchronous tasks on a
 * pool, and folds each second's tick rate into three moving averages.
 */
public class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final double[] recentTps;
    private final List<Task> syncTasks = new ArrayList<>();
    private final List<Task> allTasks = new ArrayList<>();
    /**
     * Bukkit runs async tasks on a pool that grows without bound, but this stub has four threads,
     * so a fifth long-running task waits for a free thread.
     */
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private Thread mainThread;
    private volatile boolean running;
    private long currentTick;

    StandInScheduler(double[] recentTps) {
        this.recentTps = recentTps;
    }

    void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    void shutdown() {
        running = false;
        asyncPool.shutdownNow();
    }

    private void loop() {
        long next = System.nanoTime();
        long secondStart = next;
        while (running) {
            currentTick++;
            runDueTasks();
            if (currentTick % 20 == 0) {
                long now = System.nanoTime();
                double tps = Math.min(20.0, 20.0 * 1e9 / Math.max(1, now - secondStart));
                secondStart = now;
                double[] windows = {60, 300, 900};
                for (int i = 0; i < 3; i++) {
                    double keep = Math.exp(-1.0 / windows[i]);
                    recentTps[i] = recentTps[i] * keep + tps * (1 - keep);
                }
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void runDueTasks() {
        List<Task> due = new ArrayList<>();
        synchronized (syncTasks) {
            Iterator<Task> it = syncTasks.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextTick = currentTick + task.period;
                    } else {
                        it.remove();
                        task.cancelled = true; // a one-shot task is done once taken: let cancelTasks' list drop it
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                System.err.println("Task " + task.id + " threw: " + StandInServer.stackTrace(e));
            }
        }
    }

    boolean isMainThread() { return Thread.currentThread() == mainThread; }

    /** Runs the work on the server thread and waits for it. */
    void callSync(Runnable work) {
        if (isMainThread() || !running) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        }, 0, 0);
        done.join();
    }

    /** Runs the work now when on the server thread, else on its next tick. */
    void runOnMain(Runnable work) {
        if (isMainThread()) {
            work.run();
        } else {
            schedule(null, work, 0, 0);
        }
    }

    /**
     * Bukkit rejects a null or disabled plugin here, but this stub accepts both. Tasks with a null
     * plugin are never tracked for cancelTasks.
     */
    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period);
        synchronized (syncTasks) {
            task.nextTick = currentTick + Math.max(1, delay);
            syncTasks.add(task);
        }
        remember(task);
        return task;
    }

    private Task scheduleAsync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period);
        Runnable guarded = () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                System.err.println("Async task " + task.id + " threw: " + StandInServer.stackTrace(e));
            }
        };
        task.future = period > 0
            ? asyncPool.scheduleAtFixedRate(guarded, delay * 50, period * 50, TimeUnit.MILLISECONDS)
            : asyncPool.schedule(guarded, delay * 50, TimeUnit.MILLISECONDS);
        remember(task);
        return task;
    }

    private void remember(Task task) {
        if (task.owner != null) {
            synchronized (allTasks) {
                allTasks.removeIf(t -> t.cancelled || (t.period <= 0 && t.future != null && t.future.isDone()));
                allTasks.add(task);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return scheduleAsync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (allTasks) {
            allTasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
            allTasks.removeIf(t -> t.owner == plugin);
        }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;
        private ScheduledFuture<?> future;

        Task(int id, Plugin owner, Runnable runnable, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }
    }
}
