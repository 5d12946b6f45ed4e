// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    /** Lets the tasks already scheduled run, then stops (the stand-in proxy's shutdown). */
    public void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final class TaskBuilder {

        private final Runnable task;
        private Duration delay = Duration.ZERO;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        /**
         * Returns nothing in this stub, whereas Velocity's schedule() returns a ScheduledTask and
         * its builder also offers repeat().
         */
        public void schedule() {
            executor.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
