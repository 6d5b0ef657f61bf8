/*
 * Checks that a task submitted while another task is running is held back until that task
 * finishes. Each Blocking task signals when it starts and then blocks until released. The test
 * submits two tasks, checks that the second has not started after half a second, then releases the
 * first and checks that the second starts.
 */
package com.elnenia.jlucene.index;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tasks submitted to the executor wait for memory while another Task runs.
 */
public class MemoryAwareExecutorTest {
    static class Blocking extends MemoryAwareExecutor.Task {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        public long getEstimatedMemoryUsage() {
            return 1;
        }

        public Void call() throws Exception {
            started.countDown();
            release.await();
            return null;
        }
    }

    @Test
    public void secondTaskWaitsForMemory() throws Exception {
        // A threshold of 0 leaves no memory for a Task while another one is active.
        MemoryAwareExecutor executor = new MemoryAwareExecutor(null, 2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), 0);
        Blocking first = new Blocking();
        Blocking second = new Blocking();
        first.submit(executor);
        // The second task goes in only after the first has started, so the first is already active
        // when the second arrives.
        assertTrue(first.started.await(10, TimeUnit.SECONDS));
        second.submit(executor);
        // Half a second is only a bounded wait: this shows the task has not started yet, not that
        // it never would.
        assertFalse(second.started.await(500, TimeUnit.MILLISECONDS));
        first.release.countDown();
        first.waitForTaskCompletion();
        assertTrue(second.started.await(10, TimeUnit.SECONDS));
        // Releasing the second task lets waitForTaskCompletion return before shutdown.
        second.release.countDown();
        second.waitForTaskCompletion();
        executor.shutdown();
    }
}
