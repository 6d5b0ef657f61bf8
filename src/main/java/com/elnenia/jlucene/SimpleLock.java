/*
 * Implements a Lucene Lock with an in-process ReentrantLock; obtain never waits, and close must
 * run on the thread that obtained the lock.
 */
package com.elnenia.jlucene;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.store.Lock;

public class SimpleLock extends Lock {
    final private ReentrantLock l = new ReentrantLock();
    public boolean obtain() {
        return l.tryLock();
    }
    @Override
    public void close() throws IOException {
        l.unlock();
    }
    @Override
    public void ensureValid() {
    }
}
