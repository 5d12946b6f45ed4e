// Stand-in for Paper's Bukkit API, not the real one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the ticks that the stand-in server's console advances; asynchronous tasks run on that thread too. */
public class BukkitScheduler {

    private final Map<Integer, BukkitTask> tasks = new LinkedHashMap<>();
    private long now;
    private int nextId = 1;

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, period);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 1, 0);
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        now++;
        for (BukkitTask t : new ArrayList<>(tasks.values())) {
            if (t.due > now || !tasks.containsKey(t.id)) continue;
            if (t.period > 0) t.due += t.period;
            else tasks.remove(t.id);
            t.task.run();
        }
    }

    private BukkitTask add(Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, task, now + Math.max(1, delay), period);
        tasks.put(t.id, t);
        return t;
    }
}
