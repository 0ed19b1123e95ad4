// Part of the stand-in for the Paper server API: runs tasks on a pool beside the server thread,
// with real delays.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    /**
     * The plugin argument is ignored, whereas Paper ties each task to its plugin so they can be
     * cancelled together.
     */
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task();
        scheduled.future = server.runAsync(() -> task.accept(scheduled), 0, 0);
        return scheduled;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        Task scheduled = new Task();
        scheduled.future = server.runAsync(() -> task.accept(scheduled), unit.toMillis(delay), 0);
        return scheduled;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        Task scheduled = new Task();
        scheduled.future = server.runAsync(() -> task.accept(scheduled), unit.toMillis(initialDelay), unit.toMillis(period));
        return scheduled;
    }

    private static final class Task implements ScheduledTask {
        private volatile Future<?> future;

        @Override
        public void cancel() {
            future.cancel(false);
        }
    }
}
