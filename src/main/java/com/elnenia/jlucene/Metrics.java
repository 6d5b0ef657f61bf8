/*
 * Collects server-wide counters plus one FunctionMetrics per function name, and writes the whole
 * object out as JSON with Jackson. Request handling calls the increment methods with a function
 * name, and a function's entry is created on first use. A report calls the synchronized toJSON
 * overload, which first stores the current thread counts, cache statistics and uptime in public
 * fields so they appear in the output.
 */
package com.elnenia.jlucene;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class Metrics extends FunctionMetrics {
    Instant start;

    public String upTime;
    public AtomicLong connections = new AtomicLong(0);
    public AtomicLong waiting = new AtomicLong(0);
    public long maxThreads;
    public long maxQueue;
    public ConcurrentMap<String, FunctionMetrics> requestsByFunction = new ConcurrentHashMap<>();
    public int activeThreads;
    public int activeControlThreads;
    public CacheMetrics indexSearcherCacheStats;

    protected Metrics() {
        start = Instant.now();
    }

    protected void incrementConnections() {
        this.connections.incrementAndGet();
    }

    protected void incrementWaiting(int n) {
        this.waiting.getAndAdd(n);
    }

    /**
     * Records one request for the function, together with how much it read and how long it waited.
     */
    protected void incrementRequests(String functionName, long readCount, long waitDuration) {
        FunctionMetrics m = getOrCreateMetrics(functionName);
        m.incrementRequests();
        m.incrementReadCount(readCount);
        m.incrementWaitDuration(waitDuration);
    }

    protected void incrementCompleted(String functionName) {
        getOrCreateMetrics(functionName).incrementCompleted();
    }

    protected void incrementErrors(String functionName) {
        getOrCreateMetrics(functionName).incrementErrors();
    }

    protected void incrementExecuteDuration(String functionName, long executeDuration) {
        getOrCreateMetrics(functionName).incrementExecuteDuration(executeDuration);
    }

    protected void incrementFunctionDuration(String functionName, long functionDuration) {
        getOrCreateMetrics(functionName).incrementFunctionDuration(functionDuration);
    }

    /**
     * Keeps the largest values seen, so these report peaks rather than current settings.
     */
    protected void updateMaxThreads(int maxThreads, int maxQueue) {
        if (maxThreads > this.maxThreads) {
            this.maxThreads = maxThreads;
        }
        if (maxQueue > this.maxQueue) {
            this.maxQueue = maxQueue;
        }
    }

    /**
     * putIfAbsent keeps whichever entry got in first, and the following get returns that one.
     * Concurrent first calls for a name therefore share one FunctionMetrics.
     */
    private FunctionMetrics getOrCreateMetrics(String functionName) {
        requestsByFunction.putIfAbsent(functionName, new FunctionMetrics());
        return requestsByFunction.get(functionName);
    }

    /**
     * Returns null for a name that has had no activity yet.
     */
    public FunctionMetrics getMetrics(String functionName) {
        return requestsByFunction.get(functionName);
    }

    public String toJSON() throws Exception {
        // Uses a default Jackson mapper, so the public fields set by the overload below are what
        // the report carries.
        ObjectWriter ow = new ObjectMapper().writer();
        return ow.writeValueAsString(this);
    }

    protected synchronized String toJSON(int activeThreads, int activeControlThreads, CacheMetrics cacheMetrics) throws Exception {
        this.activeThreads = activeThreads;
        this.activeControlThreads = activeControlThreads;
        this.indexSearcherCacheStats = cacheMetrics;
        Duration elapsed = Duration.between(this.start, Instant.now());

        // Hours are a total and do not wrap at 24: an elapsed 26 h 3 min 5 s prints as "26:03:05".
        this.upTime = String.format("%d:%02d:%02d", elapsed.toHours(), elapsed.toMinutesPart(), elapsed.toSecondsPart());
        return toJSON();
    }
}
