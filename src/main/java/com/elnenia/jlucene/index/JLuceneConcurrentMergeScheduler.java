/*
 * Lucene merge scheduler that runs each merge as a task on a MemoryAwareExecutor, using the
 * merge's estimated byte size as its memory estimate. A finished merge calls back into the
 * scheduler with MERGE_FINISHED, so merges that became eligible are submitted too. Submitted tasks
 * collect in a shared queue that callers with blocking triggers drain, waiting on each task.
 */
package com.elnenia.jlucene.index;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.MergeTrigger;

public class JLuceneConcurrentMergeScheduler extends MergeScheduler {
  /**
   * Runs one merge on a pool thread and keeps any failure in caughtException as an IOException for
   * the draining caller.
   */
  private static class IndexMergerTask extends MemoryAwareExecutor.Task {
    MergeSource mergeSource;
    MergePolicy.OneMerge merge;
    IOException caughtException;
    JLuceneConcurrentMergeScheduler scheduler;

    IndexMergerTask(
        JLuceneConcurrentMergeScheduler scheduler, MergeSource mergeSource, MergePolicy.OneMerge merge) {
      this.mergeSource = mergeSource;
      this.merge = merge;
      this.scheduler = scheduler;
      this.caughtException = null;
    }

    public Void call() {
      try {
        mergeSource.merge(merge);
        // Potentially there is a merge that is waiting. Execute it
        scheduler.runOnMergeFinished(mergeSource);
      } catch (MergePolicy.MergeException | IllegalStateException e) {
        caughtException = new IOException("Error merging indexes: " + e.getMessage(), e);
      } catch (IOException e) {
        caughtException = e;
      }
      return null;
    }

    @Override
    public long getEstimatedMemoryUsage() {
      return merge.estimatedMergeBytes;
    }
  }

  MemoryAwareExecutor executor;
  /**
   * Shared across calls and threads. Non-blocking triggers only add to it, so their tasks are
   * waited for by the next blocking call.
   */
  ConcurrentLinkedQueue<IndexMergerTask> tasks = new ConcurrentLinkedQueue<>();

  JLuceneConcurrentMergeScheduler(MemoryAwareExecutor executor) {
    this.executor = executor;
  }

  private static final EnumSet<MergeTrigger> BLOCKING_TRIGGERS =
      EnumSet.of(
          MergeTrigger.EXPLICIT, MergeTrigger.CLOSING, MergeTrigger.COMMIT, MergeTrigger.FULL_FLUSH);

  /**
   * Synchronized, so concurrent finishing merges scan for new merges one at a time.
   */
  synchronized void runOnMergeFinished(MergeSource mergeSource) throws IOException {
    merge(mergeSource, MergeTrigger.MERGE_FINISHED);
  }

  @Override
  public void merge(MergeSource mergeSource, MergeTrigger trigger) throws IOException {
    if (!mergeSource.hasPendingMerges()) {
      return;
    }
    MergePolicy.OneMerge merge;

    // Submits every merge pending right now; getNextMerge returns null once none are left.
    while ((merge = mergeSource.getNextMerge()) != null) {
      IndexMergerTask task = new IndexMergerTask(this, mergeSource, merge);
      task.submit(executor);

      tasks.add(task);
    }
    // Blocking triggers wait for all outstanding merges to finish
    if (!tasks.isEmpty() && BLOCKING_TRIGGERS.contains(trigger)) {
      IndexMergerTask task;
      // poll removes each task, so it is waited on once. A failure stops the loop and leaves later
      // tasks queued.
      while ((task = tasks.poll()) != null) {
        task.waitForTaskCompletion();
        if (task.caughtException != null) {
          throw new IOException(task.caughtException);
        }
      }
    }
  }
}
