/* Stand-in for the Paper server API's BukkitScheduler: runs tasks on the server's ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable body;
        final long period;
        long due;

        Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 1, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 runs the task once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Tasks cannot be cancelled here; Paper returns a BukkitTask for that and treats a period
        // of 0 as every tick.
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            task.body.run();
        }
    }
}
