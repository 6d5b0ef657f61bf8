/*
 * Keeps Lucene searchers over index files in a Guava cache keyed by the input channel's id, so
 * later requests for the same id reuse an open reader instead of reopening the file. On a miss,
 * getSearcher copies the channel's contents into heap buffers when the size fits the in-memory
 * limit, or into a temporary file otherwise, and adds the size to the matching byte counter. The
 * removal listener subtracts that size and closes the searcher whenever Guava drops an entry, so
 * the two counters follow the bytes held by live entries.
 */
package com.elnenia.jlucene;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

public class IndexSearcherCache {

    private final Logger logger;

    private final LoadingCache<String, CachedIndexSearcher> cache;
    private final long maximumSize;
    private final long maxInMemorySize;
    private final AtomicLong indexFilesInMemorySize = new AtomicLong();
    private final AtomicLong indexFilesTempFileSize = new AtomicLong();

    public IndexSearcherCache(Logger logger, long maximumSize, Duration expiryDuration, long maxInMemorySizeMB) {
        this.logger = logger;
        this.maximumSize = maximumSize;
        // The limit is given in megabytes and stored in bytes: 64 becomes 64 × 1024 × 1024 =
        // 67,108,864.
        this.maxInMemorySize = maxInMemorySizeMB * 1024L * 1024L;

        // The removalListener field is already set here, because instance field initializers run
        // before the constructor body. Entries expire after going unread for the given duration,
        // counted in whole seconds.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maximumSize)
                .recordStats()
                .expireAfterAccess(expiryDuration.toSeconds(), TimeUnit.SECONDS)
                .removalListener(removalListener)
                .build(new CacheLoader<String, CachedIndexSearcher>() {
                    @Override
                    public CachedIndexSearcher load(String id) {
                        return null;
                    }
                });
    }

    /**
     * Guava drops expired entries and calls the removal listener only during its own upkeep on
     * cache use. This forces that upkeep now, so the counters drop and the searchers close without
     * waiting for traffic.
     */
    public void cleanUp() {
        cache.cleanUp();
    }

    public CacheStats stats() {
        return cache.stats();
    }

    public long getIndexFilesInMemorySize() {
        return indexFilesInMemorySize.get();
    }

    public long getIndexFilesTempFileSize() {
        return indexFilesTempFileSize.get();
    }


    public CachedIndexSearcher getSearcher(InputChannel inputChannel) throws IOException {
        String cacheID = inputChannel.getId();

        // With caching off or no id to key on, each call opens a fresh reader straight over the
        // caller's channel. That searcher is never added to the size counters.
        if (maximumSize == 0 || cacheID == null || cacheID.isEmpty()) {
            FileChannel channel = inputChannel.getChannel();
            return createSearcher(DirectoryReader.open(new RandomAccessFileDirectory(channel)), CachedIndexSearcher.TYPE.FIlE, channel.size());
        }

        try {
            // The Callable runs only when the id is absent. Guava lets one thread load a given key
            // while the others wait for its result.
            return cache.get(cacheID, () -> {
                FileChannel channel = inputChannel.getChannel();
                long start = System.currentTimeMillis();
                long size = channel.size();
                CachedIndexSearcher cachedIndexSearcher;
                // Equal sizes stay in memory: with a 1 MB limit, a 1,048,576-byte index goes to
                // heap buffers, and one byte more goes to a temp file.
                if (inputChannel.getChannel().size() <= maxInMemorySize) {
                    logger.fine("Caching IndexSearcher for " + cacheID + " (in memory) " + size + " bytes");
                    Directory fromDir = new RandomAccessFileDirectory(channel);
                    Directory dir = new ByteBuffersDirectory();
                    // Every file listed in the source directory is copied, so the in-memory reader
                    // no longer needs the channel.
                    String[] files = fromDir.listAll();
                    for (String file : files) {
                        dir.copyFrom(fromDir, file, file, IOContext.DEFAULT);
                    }
                    // As in the temp-file branch, the source is no longer needed once copied.
                    channel.close();
                    cachedIndexSearcher = createSearcher(DirectoryReader.open(dir), CachedIndexSearcher.TYPE.IN_MEMORY, size);
                    // Added once per load, after the reader opened. The removal listener subtracts
                    // the same size when the entry goes.
                    indexFilesInMemorySize.getAndAdd(size);


                } else {
                    logger.fine("Caching IndexSearcher for " + cacheID + " (temp file) " + size + " bytes");
                    File tempFile = File.createTempFile("jlucene-", ".tmp");
                    tempFile.deleteOnExit();
                    FileChannel out = new RandomAccessFile(tempFile, "rw").getChannel();

                    try {
                        // Copies from the channel's current position to its end in 4 KB steps.
                        // compact keeps any bytes a partial write left behind, so they are written
                        // before the next read fills the buffer.
                        ByteBuffer buf = ByteBuffer.allocateDirect(4096);
                        while (channel.read(buf) != -1) {
                            buf.flip();
                            out.write(buf);
                            buf.compact();
                        }

                        channel.close();
                        Directory dir = new RandomAccessFileDirectory(out);
                        cachedIndexSearcher = createSearcher(DirectoryReader.open(dir), CachedIndexSearcher.TYPE.FIlE, size);
                        indexFilesTempFileSize.getAndAdd(size);
                    } catch (IOException e) {
                        out.close();
                        tempFile.delete();
                        throw e;
                    }
                    // Attaches the temp file and the channel the reader reads from to the searcher
                    // entry.
                    cachedIndexSearcher.setTempFile(tempFile, out);
                }
                logger.fine("Cached IndexSearcher for " + cacheID + " in " + (System.currentTimeMillis() - start) + " ms");
                return cachedIndexSearcher;
            });
        } catch (ExecutionException e) {
            // Guava wraps checked failures from the loader. They are rethrown as IOException with
            // the original as cause.
            throw new IOException(e);
        }
    }

    private CachedIndexSearcher createSearcher(DirectoryReader reader, CachedIndexSearcher.TYPE cachedType, long size) throws IOException {
        CachedIndexSearcher cachedIndexSearcher = new S2Searcher(reader);
        cachedIndexSearcher.setType(cachedType);
        cachedIndexSearcher.setSize(size);
        return cachedIndexSearcher;
    }

    /**
     * Runs for each entry Guava drops, whether by expiry, size limit or replacement. It subtracts
     * the size recorded at load from the counter for that entry's type. Close errors are swallowed
     * so the removal still completes.
     */
    RemovalListener<String, CachedIndexSearcher> removalListener = removal -> {
        CachedIndexSearcher cachedIndexSearcher = removal.getValue();
        switch (cachedIndexSearcher.getType()) {
            case IN_MEMORY:
                indexFilesInMemorySize.getAndAdd(-1 * cachedIndexSearcher.getSize());
                break;
            case FIlE:
                indexFilesTempFileSize.getAndAdd(-1 * cachedIndexSearcher.getSize());
                break;
        }
        try {
            cachedIndexSearcher.close();
        } catch (IOException ignored) {
        }
    };

}
