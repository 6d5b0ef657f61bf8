/*
 * Builds a Lucene index into an in-memory directory from a document iterator and returns the
 * number of documents added. The constructor picks the executor once: a same-thread executor
 * unless the global property is exactly "true", otherwise a fixed-size MemoryAwareExecutor.
 * createIndex splits the input into byte ranges when it has a MemoryAwareExecutor, non-empty batch
 * offsets and a RowdatIterator. Each range is then indexed by its own IndexTask on one shared
 * writer, with merges scheduled on the same pool. In all other cases documents are added serially.
 * Both paths end by merging down to one segment and committing.
 */
package com.elnenia.jlucene.index;

import com.elnenia.jlucene.InMemoryDirectory;
import com.elnenia.jlucene.handlers.Index;
import com.elnenia.jlucene.request.DocumentIterator;
import com.elnenia.jlucene.request.RowdatIterator;
import com.elnenia.mcs.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.util.SameThreadExecutorService;

public class IndexingService {
  /**
   * Indexes one byte range into the shared writer. An IOException is kept in caughtException
   * instead of being thrown, so the caller reads it, and rowCount, only after waiting on the task.
   */
  private static class IndexTask extends MemoryAwareExecutor.Task {
    IndexWriter writer;
    DocumentIterator iterator;
    IOException caughtException;
    int rowCount;

    IndexTask(IndexWriter writer, DocumentIterator iterator) {
      this.writer = writer;
      this.iterator = iterator;
      this.caughtException = null;
      this.rowCount = 0;
    }

    public Void call() {
      try {
        while (iterator.hasNext()) {
          writer.addDocument(iterator.next());
          rowCount++;
        }
        // Once the range is exhausted, this asks the writer to flush one pending in-memory buffer
        // to a segment.
        writer.flushNextBuffer();
      } catch (IOException e) {
        caughtException = e;
      }
      return null;
    }

    public int rowCount() {
      return rowCount;
    }

    @Override
    public long getEstimatedMemoryUsage() {
      // Rough estimate: three times the serialized size of the batch.
      return iterator.totalSizeBytes() * 3;
    }
  }

  /**
   * Its runtime type decides which branch createIndex takes; a SameThreadExecutorService always
   * leads to the serial branch.
   */
  AbstractExecutorService executor = null;
  static final String THREADS = "S2_JLUCENE_INDEX_SERVICE_THREADS";
  static final String USE_INDEX_SERVICE = "S2_JLUCENE_USE_INDEX_SERVICE";
  static final int DEFAULT_THREAD_COUNT = 8;
  static final int MAX_THREAD_COUNT = 64;
  static final Logger logger = Logger.getLogger(IndexingService.class.getName());

  public IndexingService(FileHandler loggingFileHandler, boolean isTest) {
    if (loggingFileHandler != null) {
      logger.addHandler(loggingFileHandler);
    }
    String useIndexService = Util.getGlobalProperty(USE_INDEX_SERVICE, isTest);
    // Null, "TRUE" or any other value than the exact string "true" keeps indexing on the calling
    // thread.
    if (useIndexService == null || !useIndexService.equals("true")) {
      executor = new SameThreadExecutorService();
      logger.info("Indexing Service starting with SameThreadExecutorService");
    } else {
      int indexingServiceThreads =
          Util.getGlobalPropertyAsInt(THREADS, DEFAULT_THREAD_COUNT, isTest);
      // Only an upper cap is applied: a configured 100 becomes 64.
      indexingServiceThreads = Math.min(MAX_THREAD_COUNT, indexingServiceThreads);
      // Equal core and maximum sizes with an unbounded queue give a fixed pool. With a 0.80
      // threshold, any task after the first waits once used heap reaches 80% of max heap.
      executor =
          new MemoryAwareExecutor(
              loggingFileHandler,
              indexingServiceThreads,
              indexingServiceThreads,
              0L,
              TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<>(),
              0.80);
      logger.info(
          "Indexing Service starting with %d threads".formatted(indexingServiceThreads));
    }
  }

  public long createIndex(
      DocumentIterator documentIterator,
      IndexWriterConfig config,
      InMemoryDirectory directory,
      Index indexHandler)
      throws IOException {
    long rowCount = 0L;
    long[] batchOffsets = indexHandler.getBatchOffsets();
    // All three conditions must hold for the parallel path; otherwise the serial branch runs with
    // the unchanged executor.
    if (executor instanceof MemoryAwareExecutor poolExecutor && (batchOffsets != null
      && batchOffsets.length > 0) && (documentIterator instanceof RowdatIterator)) {
      JLuceneConcurrentMergeScheduler scheduler = new JLuceneConcurrentMergeScheduler(poolExecutor);
      config = config.setMergeScheduler(scheduler);
      TieredMergePolicy mergePolicy = new TieredMergePolicy();
      // This is based on the current heap size, not the maximum. For example, totalMemory of 3 GiB
      // gives 3072 / 3 = 1024 MB, used as the max merged size, the floor size and the RAM buffer.
      long maxSegmentSizeMB = bytesToMB(Runtime.getRuntime().totalMemory()) / 3;
      mergePolicy.setMaxMergedSegmentMB(maxSegmentSizeMB);
      mergePolicy.setFloorSegmentMB(maxSegmentSizeMB);
      config = config.setMergePolicy(mergePolicy);
      config = config.setRAMBufferSizeMB(maxSegmentSizeMB);
      try (IndexWriter writer = indexHandler.getIndexWriter(directory, config)) {
        ArrayList<IndexTask> tasks = new ArrayList<>();
        // The inclusive bound yields length + 1 ranges. Offsets [100, 250] with a 16-byte header
        // give (16,100), (100,250) and (250,-1); the last range has -1 as its limit.
        for (int i = 0; i <= batchOffsets.length; i++) {

          long start = i == 0 ? documentIterator.headerSizeBytes() : batchOffsets[i - 1];
          long limit = i < batchOffsets.length ? batchOffsets[i] : -1L;

          // Each task gets its own clone, so no iterator is shared between threads; only the
          // writer is shared.
          DocumentIterator clone = documentIterator.clone(start, limit);
          IndexTask task = new IndexTask(writer, clone);
          task.submit(poolExecutor);
          tasks.add(task);
        }
        // Every batch finishes before a failure below can close the shared writer.
        for (IndexTask task : tasks) {
          try {
            task.waitForTaskCompletion();
          } catch (IOException e) {
            // rethrown by the loop below
          }
        }
        // All futures have already completed, so get returns at once. The first failure in
        // submission order is thrown, and row counts are summed only if no batch failed.
        for (IndexTask task : tasks) {
          task.waitForTaskCompletion();
          if (task.caughtException != null) {
            throw new IOException(task.caughtException);
          }
          rowCount += task.rowCount();
        }
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(
              String.format(
                  "IndexingService: Indexed %d rows across %d batches before commit",
                  rowCount, tasks.size()));
        }
        // This blocks until a single segment remains. Because the scheduler is set on this config,
        // the merges run on the pool and are waited for through its blocking triggers.
        writer.forceMerge(1, true);
        writer.commit();
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(
              String.format(
                  "IndexingService: Indexed and commited %d rows across %d batches",
                  rowCount, tasks.size()));
        }
      }
    } else {
      // Merges run on the calling thread, while the config's own merge policy and RAM buffer stay
      // in effect.
      SerialMergeScheduler mergeScheduler = new SerialMergeScheduler();
      config = config.setMergeScheduler(mergeScheduler);
      try (IndexWriter writer = indexHandler.getIndexWriter(directory, config)) {

        while (documentIterator.hasNext()) {
          writer.addDocument(documentIterator.next());
          rowCount++;
        }
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(
              String.format(
                  "Indexed %d rows in single-threaded mode before commit", rowCount));
        }
        try {
          writer.forceMerge(1, true);
        } catch (MergePolicy.MergeException | IllegalStateException e) {
          throw new IOException("Error merging indexes: " + e.getMessage(), e);
        }
        writer.commit();
        if (logger.isLoggable(Level.FINE)) {
          logger.fine(String.format("Indexed and commited %d rows in single-threaded mode", rowCount));
        }
      }
    }
    return rowCount;
  }

  private static long bytesToMB(long bytes) {
    // Integer division truncates: 1,572,864 bytes gives 1 MB.
    return bytes / (1024 * 1024);
  }
}
