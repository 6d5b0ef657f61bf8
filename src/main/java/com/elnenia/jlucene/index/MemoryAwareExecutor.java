/*
 * Thread pool that holds back each Task until heap use allows it. submit wraps a Task in a
 * TaskFuture through newTaskFor, so beforeExecute can read its memory estimate. beforeExecute then
 * blocks the worker thread on a condition until isMemoryAvailable passes, and counts the task as
 * active. afterExecute decrements the count and wakes all waiters to check again. Other runnables
 * are only counted, and a Task must be submitted before waitForTaskCompletion is called.
 */
package com.elnenia.jlucene.index;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class MemoryAwareExecutor extends ThreadPoolExecutor {
  public abstract static class Task implements Callable<Void> {
    Future<Void> future = null;

    public abstract long getEstimatedMemoryUsage();

    void waitForTaskCompletion() throws IOException {
      try {
        future.get();
      } catch (InterruptedException | ExecutionException e) {
        // Both a failure inside call and an interrupt of the waiting thread reach the caller as
        // IOException.
        throw new IOException(e);
      }
    }

    void submit(MemoryAwareExecutor executor) {
      future = executor.submit(this);
    }
  }

  /**
   * The future that submit makes of a Task, holding the Task for beforeExecute.
   */
  private static class TaskFuture extends FutureTask<Void> {
    final Task task;

    TaskFuture(Task task) {
      super(task);
      this.task = task;
    }
  }

  private final double memoryThreshold;
  private final ReentrantLock memoryLock = new ReentrantLock();
  private final Condition memoryAvailable = memoryLock.newCondition();
  /**
   * Guarded by memoryLock; it counts runnables between beforeExecute and afterExecute.
   */
  private int activeTasks = 0;

  static final Logger logger = Logger.getLogger(MemoryAwareExecutor.class.getName());

  public MemoryAwareExecutor(
      FileHandler loggingFileHandler,
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      double memoryThreshold) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    this.memoryThreshold = memoryThreshold;
    if (loggingFileHandler != null) {
      logger.addHandler(loggingFileHandler);
    }
  }

  /**
   * Called with memoryLock held. With 4096 MB max and 3000 MB used, the ratio 0.73 is under 0.80
   * and 1096 MB is available, so an estimate of 1200 MB must wait.
   */
  private boolean isMemoryAvailable(long estimatedMemoryUsage) {
    if (activeTasks == 0) {
      // Always allow at least one task
      return true;
    }

    Runtime runtime = Runtime.getRuntime();
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    long usedMemory = totalMemory - freeMemory;
    long maxMemory = runtime.maxMemory();
    // The ratio is relative to maxMemory, not to the currently allocated heap.
    double memoryUsageRatio = (double) usedMemory / maxMemory;
    boolean underThreshold = memoryUsageRatio < memoryThreshold;
    long availableMemory = (maxMemory - usedMemory);
    boolean hasEnoughMemory = availableMemory >= estimatedMemoryUsage;

    return underThreshold && hasEnoughMemory;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
    if (callable instanceof Task task) {
      return (RunnableFuture<T>) new TaskFuture(task);
    }
    return super.newTaskFor(callable);
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);

    if (r instanceof TaskFuture future) {
      long estimatedMemoryUsage = future.task.getEstimatedMemoryUsage();
      memoryLock.lock();
      try {
        boolean waited = false;
        // The condition is checked again after every wake-up because signalAll wakes all waiters.
        // The worker thread stays occupied while it waits.
        while (!isMemoryAvailable(estimatedMemoryUsage)) {
          waited = true;
          logger.info("Waiting for free memory. Current active tasks: %d".formatted(activeTasks));
          try {
            memoryAvailable.await();
          } catch (InterruptedException e) {
            // The interrupt flag is restored and waiting stops.
            Thread.currentThread().interrupt();
            return;
          }
        }
        activeTasks++;
        if (waited) {
          logger.info("Exited wait. Current active tasks: %d".formatted(activeTasks));
        }
      } finally {
        memoryLock.unlock();
      }
    } else {
      // Runnables that did not come from a Task are counted but never wait for memory.
      memoryLock.lock();
      try {
        activeTasks++;
      } finally {
        memoryLock.unlock();
      }
    }
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    memoryLock.lock();
    try {
      activeTasks--;
      // signalAll lets each waiter check again against its own estimate after memory is freed.
      memoryAvailable.signalAll();
    } finally {
      memoryLock.unlock();
    }
  }
}
