package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler: it counts ticks, 20 a second, and runs every task, async ones
 * too, on the server's own thread when it falls due, in the order the tasks were given.
 */
public class BukkitScheduler {

    private record Task(Plugin owner, Runnable task, long due, long period, long seq) { }

    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong(Task::due).thenComparingLong(Task::seq));
    private long now;
    private long seq;

    private void add(Plugin owner, Runnable task, long delay, long period) {
        queue.add(new Task(owner, task, now + Math.max(0, delay), period, seq++));
    }

    public void runTask(Plugin plugin, Runnable task)                        { add(plugin, task, 1, 0); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay)       { add(plugin, task, delay, 0); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task)          { add(plugin, task, 0, 0); }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        add(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) { queue.removeIf(t -> t.owner() == plugin); }

    /** Lets that many ticks pass. */
    public void advance(long ticks) {
        long end = now + ticks;
        while (!queue.isEmpty() && queue.peek().due() <= end) {
            Task t = queue.poll();
            now = t.due();
            if (t.period() > 0) queue.add(new Task(t.owner(), t.task(), now + t.period(), t.period(), seq++));
            try {
                t.task().run();
            } catch (RuntimeException e) {
                Logger.getGlobal().log(Level.WARNING, "Task of " + t.owner().getName() + " failed", e);
            }
        }
        now = end;
    }
}
