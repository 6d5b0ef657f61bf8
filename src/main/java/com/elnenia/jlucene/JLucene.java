/*
 * Runs a local request server on a Unix domain socket in the user's home directory: it parses a
 * small binary header from each connection and hands the request to a handler chosen by name. The
 * caller supplies the request and response files either as paths in a URI query or as file
 * descriptors sent over the socket. The handler reads one file and writes the other, and the
 * server answers on the socket with two little-endian longs: a status code and the response byte
 * count. Each socket has one selector thread that does all reading and parsing, while complete
 * requests run on a fixed thread pool. An optional control socket serves a separate route table,
 * and shared atomic flags, a lock-guarded channel list and a last-activity time let a shutdown
 * call or an idle timeout end both loops, with counters gathered in one static Metrics object.
 */
package com.elnenia.jlucene;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.elnenia.jlucene.options.JLuceneOptions;
import com.google.common.io.CountingOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.newsclub.net.unix.AFSocketAddress;
import org.newsclub.net.unix.AFUNIXSelectorProvider;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketChannel;
import org.newsclub.net.unix.SocketClosedException;

import picocli.CommandLine;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.logging.Level.FINE;

/**
 * picocli fills the annotated option fields and then calls run, as main does through
 * CommandLine.execute.
 */
@CommandLine.Command(name = "JLucene", version = "0.0.2", mixinStandardHelpOptions = true)
public class JLucene implements Runnable {
    static final String devFdPath="/dev/fd";
    /**
     * Each of these keys is read by getGlobalProperty, so it comes from the environment or, in
     * test mode, from a system property, and is parsed as a whole number in run.
     */
    static final String maxThreadsKey = "S2_JLUCENE_MAX_CONN";
    /**
     * Default pool size, replaced from maxThreadsKey and capped at 100000 in run.
     */
    private int maxThreads = 512;
    static final String maxIdleSecondsKey = "S2_JLUCENE_MAX_IDLE";
    /**
     * If configuration sets this to zero or less, processMessages skips the idle-shutdown check.
     */
    private Duration maxIdleSeconds = Duration.ofMinutes(30);
    static final String sentinelDurationKey = "S2_JLUCENE_SENTINEL_DURATION";
    private Duration sentinelDuration = Duration.ofSeconds(5);
    static final String authTokenKey = "S2_JLUCENE_AUTH_TOKEN";
    /**
     * Set in run, and run stops without serving if it is absent, so in practice every request must
     * pass it as the token query parameter.
     */
    String authToken;
    static final String tokenKey = "token";
    public final static String ID_NAME = "_id";
    static final int statusUnauthorized = 401;
    static final int statusServerError = 500;
    /**
     * Keyed by function name and filled in createRoutes, so each exchange gets the logger of its
     * handler class.
     */
    Map<String, Logger> handlerLoggers = new HashMap<>();
    Logger logger = Logger.getLogger(JLucene.class.getName());
    @CommandLine.Option(names = {"-n", "--socketName"}, description = "Domain socket name", required=true)
    String socketName;
    @CommandLine.Option(names = {"-c", "--controlSocketName"}, description = "Control socket name")
    String controlSocketName;
    @CommandLine.Option(names = {"-t", "--test"}, description = "Enables some test features")
    boolean isTest;
    @CommandLine.Option(names = {"-l", "--log"}, description = "Log file path")
    String logPath;
    @CommandLine.Option(names = {"-s", "--sentinel"}, description = "Sentinel file path")
    String sentinelPath;
    FileHandler fileHandler;
    /**
     * When set, these replace the files named by received descriptors; see getRequestFile and
     * getResponseFile.
     */
    private File requestFile = null;
    private File responseFile = null;
    Map<String, HttpHandler> routes = new HashMap<>();
    Map<String, HttpHandler> controlRoutes = new HashMap<>();
    ThreadPoolExecutor executorService;
    ThreadPoolExecutor controlService;
    /**
     * shutdownInitiated stops new accepts and lets a loop end once its pool is idle; shutdown is
     * set whenever a loop exits.
     */
    AtomicBoolean shutdownInitiated = new AtomicBoolean(false);
    AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Both socket loops add to these lists while shutdown may close and clear them from another
     * thread, so every access goes through lock.
     */
    List<ServerSocketChannel> serverChannels = new ArrayList<>();
    List<Selector> selectors = new ArrayList<>();
    Lock lock = new ReentrantLock();
    /**
     * Updated on accept, on read and after each request; compared with maxIdleSeconds to decide
     * when the server is idle.
     */
    AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    /**
     * Subpackages, relative to this class's package, that createRoutes scans for annotated handler
     * classes.
     */
    String[] functionPaths = { "handlers", "handlers.test" };
    JLuceneOptions globalOptions = new JLuceneOptions();
    /**
     * Static, so both sockets and all pool threads add to the same counters.
     */
    static Metrics metrics = new Metrics();

    /**
     * Reads settings, sets up logging and routes, then blocks on the main socket loop; it returns
     * only after that loop ends or after a setup error, which is logged.
     */
    public void run() {
        authToken = getGlobalProperty(authTokenKey);
        if (authToken == null) {
            logger.severe("Missing " + authTokenKey);
            return;
        }
        try {
            // When a log path is given, records use a one-line format of date, time with
            // milliseconds, level, source, message and any thrown error.
            if (logPath != null && !logPath.isEmpty()) {
                System.setProperty("java.util.logging.SimpleFormatter.format",
                        "%1$tF %1$tT.%1$tL %4$s %2$s %5$s%6$s%n");
                // Up to 5 rotating files of 32 MiB each, appending to existing files.
                fileHandler = new FileHandler(logPath, 32 * 1024 * 1024, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                // The reset drops handlers added so far and readConfiguration reloads the default
                // setup; the shared file handler is then attached to this class's logger.
                LogManager.getLogManager().reset();
                LogManager.getLogManager().readConfiguration();
                addFileHandler(logger);
            }
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }
        String setting = getGlobalProperty(maxThreadsKey);
        if (setting != null && !setting.isEmpty()) {
            try {
                // A bad value here aborts startup, unlike the two duration settings below, which
                // only log the error and keep their defaults.
                maxThreads = Integer.parseInt(setting);
            } catch (NumberFormatException nfe) {
                logger.severe("Error parsing " + maxThreadsKey + " " + nfe);
                return;
            }
        }
        int maxMaxThreads = 100000;
        // For example, a setting of 250000 becomes 100000.
        maxThreads = Math.min(maxThreads, maxMaxThreads);
        setting = getGlobalProperty(maxIdleSecondsKey);
        if (setting != null && !setting.isEmpty()) {
            try {
                // A value of "0" turns off idle shutdown, because processMessages only checks the
                // limit when it is above zero.
                maxIdleSeconds = Duration.ofSeconds(Integer.parseInt(setting));
            } catch (NumberFormatException nfe) {
                logger.severe("Error parsing " + maxIdleSecondsKey + " " + nfe);
            }
        }
        setting = getGlobalProperty(sentinelDurationKey);
        if (setting != null && !setting.isEmpty()) {
            try {
                sentinelDuration = Duration.ofSeconds(Integer.parseInt(setting));
            } catch (NumberFormatException nfe) {
                logger.severe("Error parsing " + sentinelDurationKey + " " + nfe);
            }
        }
        logger.info("");
        logger.info("   oooo ooooo");
        logger.info("   `888 `888'");
        logger.info("    888  888         oooo  oooo   .ooooo.   .ooooo.  ooo. .oo.    .ooooo.");
        logger.info("    888  888         `888  `888  d88' `\"Y8 d88' `88b `888P\"Y88b  d88' `88b");
        logger.info("    888  888          888   888  888       888ooo888  888   888  888ooo888");
        logger.info("    888  888       o  888   888  888   .o8 888    .o  888   888  888    .o");
        logger.info(".o. 88P o888ooooood8  `V88V\"V8P' `Y8bod8P' `Y8bod8P' o888o o888o `Y8bod8P'");
        logger.info("`Y888P");
        logger.info("");
        logger.info("Starting JLucene with %d threads".formatted(maxThreads));
        logger.info("We are running SingleStore 8.7");
        logger.info("Listening on %s".formatted(socketName));
        if (controlSocketName != null) {
            logger.info("Listening on control %s".formatted(controlSocketName));
        }
        try {
            createRoutes();
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }
        if (maxIdleSeconds.toMillis() > 0) {
            logger.info("Idle timeout of %d seconds".formatted(maxIdleSeconds.toSeconds()));
        }
        // Core and maximum sizes are equal and the queue is unbounded, so at most maxThreads tasks
        // run at once and the rest wait in the queue; the control pool is sized the same way.
        executorService = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        controlService = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        Thread.currentThread().setName("main");
        if (controlSocketName != null) {
            // The control socket runs its own selector loop on a separate thread, with its own
            // pool and route table and no sentinel file.
            new Thread(() -> {
                startProcessing(controlSocketName, controlService, controlRoutes, null);
            }, "control").start();
        }
        // Blocks the current thread until the main loop returns.
        startProcessing(socketName, executorService, routes, sentinelPath);
        try {
            // Reached only after the main loop has ended, so this logs the final counters.
            logger.info(metrics.toJSON(executorService.getActiveCount(), controlService.getActiveCount()));
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
        }
    }

    /**
     * SocketClosedException counts as a normal end; any other error is printed and logged. In both
     * cases the method simply returns.
     */
    private void startProcessing(String socketName, ThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) {
        try {
            processMessages(socketName, executor, routes, sentinelPath);
        } catch (SocketClosedException e) {
            // this is how we shutdown
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            logger.severe(ex.toString());
        }
    }

    /**
     * The shutdown route exists only on the control socket, while one metrics handler instance
     * serves both sockets.
     */
    private void createRoutes() throws IOException {
        controlRoutes.put("jlucene_shutdown", new ShutdownHandler(this));
        MetricsHandler metrics = new MetricsHandler(this);
        routes.put("jlucene_metrics", metrics);
        controlRoutes.put("jlucene_metrics", metrics);
        for (String path : functionPaths) {
            createRoutes(path);
        }
    }

    /**
     * Classes without the Function annotation are skipped, and test functions are skipped unless
     * isTest is set. Each class is built through its no-argument constructor. A class that fails
     * to build is logged and left without a route, but its logger is still registered below.
     */
    private void createRoutes(String path) throws IOException {
        Set<Class<?>> handlerClasses = Util.findAllClasses(getClass().getPackageName() + "." + path);
        if (handlerClasses == null) {
            return;
        }
        for (Class<?> clz : handlerClasses) {
            Function f = clz.getAnnotation(Function.class);
            if (f == null) {
                continue;
            }
            if (!isTest && f.test()) {
                continue;
            }
            try {
                Object o = clz.getDeclaredConstructor().newInstance();
                if (!(o instanceof HttpHandler)) {
                    throw new Exception("Class " + clz.getName() + " does not implement HttpHandler");
                }
                logger.info("Registering %s as function %s".formatted(clz.getName(), f.name()));
                // Every function goes in the main table, and control functions also put the same
                // instance in the control table; a later class with the same name replaces an
                // earlier one.
                routes.put(f.name(), (HttpHandler) o);
                if (f.control()) {
                    logger.info("Registering %s as control function %s".formatted(clz.getName(), f.name()));
                    controlRoutes.put(f.name(), (HttpHandler) o);
                }
            } catch (Exception ex) {
                logger.severe("Unable to instantiate %s: %s".formatted(clz.getName(), ex.getMessage()));
            }
            Logger handlerLogger = Logger.getLogger(clz.getName());
            handlerLoggers.put(f.name(), handlerLogger);
            addFileHandler(handlerLogger);
        }
    }

    /**
     * Binds the socket, then loops on the selector: it accepts connections, feeds readable bytes
     * to each connection's ReadableChannel, and on quiet wakeups runs the sentinel, shutdown and
     * idle checks. It returns once a shutdown is pending and the pool is idle.
     */
    private void processMessages(String socketName, ThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) throws IOException {
        Path socketFile = Path.of(System.getProperty("user.home")).resolve(socketName);
        // A leftover socket file at this path would make bind fail, so it is removed first.
        Files.deleteIfExists(socketFile);
        socketFile.toFile().deleteOnExit();
        AFSocketAddress address = AFUNIXSocketAddress.of(socketFile.toUri());
        logger.info("Binding to " + address);
        boolean useSentinel = sentinelPath != null && !sentinelPath.isEmpty();
        if (useSentinel) {
            logger.info("Sentinel at "+sentinelPath);
        }
        long lastSentinel = 0;
        Selector selector = AFUNIXSelectorProvider.provider().openSelector();
        ServerSocketChannel serverChannel = selector.provider().openServerSocketChannel();
        serverChannel.configureBlocking(false);
        serverChannel.bind(address);
        // Registered under lock so that shutdown can close and wake this loop's channel and
        // selector.
        lock.lock();
        serverChannels.add(serverChannel);
        selectors.add(selector);
        lock.unlock();
        // The server channel is watched only for accepts; each accepted connection is registered
        // for reads below.
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        long idleMs = maxIdleSeconds.toMillis();
        try {
            while (true) {
                // The one-second timeout makes the sentinel, shutdown and idle checks run even
                // when no traffic arrives.
                int n = selector.select(1000);
                if (useSentinel && !shutdown.get() && !shutdownInitiated.get()) {
                    // lastSentinel starts at 0, so the first pass writes the file at once; after
                    // that, with the default 5 seconds, it is rewritten at most every 5 seconds.
                    // The write runs on the pool so a slow disk does not stall the selector.
                    if (System.currentTimeMillis() - lastSentinel >= sentinelDuration.toMillis()) {
                        lastSentinel = System.currentTimeMillis();
                        executor.submit(() -> {
                            updateSentinel(this.sentinelPath);
                        });
                    }
                }
                if (n == 0) {
                    // On a quiet wakeup the loop ends only if a shutdown is pending and no pool
                    // task is running, so requests in progress can finish.
                    if ((shutdown.get() || shutdownInitiated.get()) && executor.getActiveCount() == 0) {
                        return;
                    }
                    // With the default 30 minutes the limit is 1800000 ms, so 31 minutes without
                    // activity starts a shutdown, but only while no task is running.
                    if (idleMs > 0 && System.currentTimeMillis() - lastActivity.get() > idleMs) {
                        if (executor.getActiveCount() == 0) {
                            shutdown();
                        }
                    }
                    continue;
                }
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    // The selector never clears its selected-key set, so each key is removed here
                    // or it would be handled again on the next pass.
                    iterator.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        // Once shutdown has begun, pending accepts are left unanswered.
                        if (!shutdownInitiated.get()) {
                            lastActivity.set(System.currentTimeMillis());
                            AFUNIXSocketChannel socketChannel = (AFUNIXSocketChannel) serverChannel.accept();
                            // A non-blocking accept returns null when no connection is actually
                            // waiting.
                            if (socketChannel == null) {
                                continue;
                            }
                            socketChannel.configureBlocking(false);
                            // Gives room for the ancillary data that carries file descriptors, so
                            // they can be received with the header bytes.
                            socketChannel.setAncillaryReceiveBufferSize(1024);
                            socketChannel.register(selector, SelectionKey.OP_READ);
                            metrics.incrementConnections();
                        }
                    }
                    if (key.isReadable()) {
                        lastActivity.set(System.currentTimeMillis());
                        AFUNIXSocketChannel socketChannel = (AFUNIXSocketChannel) key.channel();
                        socketChannel.configureBlocking(false);
                        // The attachment keeps parse state across partial reads; without one, this
                        // read starts a new message and counts it as waiting.
                        ReadableChannel ch = (ReadableChannel) key.attachment();
                        if (ch == null) {
                            ch = new ReadableChannel(executor, socketChannel, selector, key, routes);
                            key.attach(ch);
                            metrics.incrementWaiting(1);
                        }
                        try {
                            ch.read();
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, ex.toString(), ex);
                            key.attach(null);
                            metrics.incrementWaiting(-1);
                            closeAndIgnore(ch.channel);
                        }
                    }
                }
            }
        } finally {
            // Set on every exit path so that shutdown is visible to the other loop's checks.
            shutdown.set(true);
            logger.info("Exiting " + Thread.currentThread().getName() + " thread");
        }
    }

    /**
     * Synchronized so two queued sentinel tasks never write the file at the same time; each write
     * truncates the file and writes the full metrics JSON.
     */
    private void updateSentinel(String sentinelPath) {
        synchronized (this) {
            try (FileOutputStream fos = new FileOutputStream(sentinelPath)) {
                fos.write(getMetrics().getBytes());
            } catch (Exception ex) {
                logger.severe("Error updating sentinel " + sentinelPath + ": " + ex);
            }
        }
    }

    /**
     * Header fields in wire order, all little-endian: 16 bytes holding the version and the name
     * length, then the function name in UTF-8, an 8-byte message length and an 8-byte auxiliary
     * file count. A step returns early, with its state unchanged, while its bytes have not all
     * arrived, so the next readable event resumes it. A complete step stores its field and moves
     * on, and may parse the following steps from the same buffer at once.
     */
    private enum ReadState {
        Header {
            ReadState nextState() {
                return FunctionName;
            }
            void read(ReadableChannel rc) throws IOException {
                if (rc.fillBuffer(16)) {
                    return;
                }
                MessageHeader messageHeader = new MessageHeader();
                messageHeader.setVersion(rc.getLong());
                messageHeader.setFunctionLength(rc.getLong());
                rc.messageHeader = messageHeader;
                // Descriptors sent with the message arrive as ancillary data on the first reads,
                // so they are fetched as soon as the fixed header is complete.
                rc.getFileDescriptors();
                rc.nextState();
            }
        },
        FunctionName {
            ReadState nextState() {
                return MessageLength;
            }
            void read(ReadableChannel rc) throws IOException {
                // For example, a name length of 20 with readPos at 16 needs 36 bytes in the buffer
                // before this step can go on.
                if (rc.fillBuffer((int) rc.messageHeader.getFunctionLength())) {
                    return;
                }
                rc.messageHeader.setFunctionName(rc.getString((int) rc.messageHeader.getFunctionLength()));
                rc.nextState();
            }
        },
        MessageLength {
            ReadState nextState() {
                return AuxFileCount;
            }
            void read(ReadableChannel rc) throws IOException {
                if (rc.fillBuffer(8)) {
                    return;
                }
                rc.messageHeader.setLength(rc.getLong());
                rc.nextState();
            }
        },
        AuxFileCount {
            // null ends the header; ReadableChannel.nextState then dispatches the request.
            ReadState nextState() {
                return null;
            }
            void read(ReadableChannel rc) throws IOException {
                if (rc.fillBuffer(8)) {
                    return;
                }
                rc.messageHeader.setAuxFileCount(rc.getLong());
                rc.nextState();
            }
        };
        abstract ReadState nextState();

        abstract void read(ReadableChannel rc) throws IOException;
    }

    /**
     * Per-connection parse state for one message header. Channel reads append to bb, so its
     * position marks the end of the received data, while readPos marks the first byte not yet
     * parsed.
     */
    private class ReadableChannel {
        ThreadPoolExecutor executor;
        AFUNIXSocketChannel channel;
        Selector selector;
        SelectionKey key;
        Map<String, HttpHandler> routes;
        ReadState state;
        MessageHeader messageHeader;
        ByteBuffer bb;
        int readPos = 0;
        FileDescriptor[] fileDescriptors;    // handshake file descriptors
        long created = System.currentTimeMillis();
        long readDuration;
        long waitDuration;

        private ReadableChannel(ThreadPoolExecutor executor, AFUNIXSocketChannel channel, Selector selector, SelectionKey key, Map<String, HttpHandler> routes) {
            this.executor = executor;
            this.channel = channel;
            this.selector = selector;
            this.key = key;
            this.routes = routes;
            state = ReadState.Header;
            // Starts with 2048 direct bytes in little-endian order; fillBuffer swaps in a larger
            // buffer when a step needs more.
            bb = ByteBuffer.allocateDirect(2048);
            bb.order(LITTLE_ENDIAN);
        }

        /**
         * @return true if incomplete (need to try again)
         */
        private boolean fillBuffer(int len) throws IOException {
            // len becomes an absolute end offset: with readPos 16 and len 8 it becomes 24, and if
            // 24 bytes are already in, nothing is read. Each call reads once; true means the bytes
            // are still short and the caller must wait, and end of stream throws EOFException.
            len += readPos;
            if (bb.position() >= len) {
                return false;
            }
            if (bb.limit() < len) {
                ByteBuffer bb2 = ByteBuffer.allocateDirect(len + 256);
                // flip followed by put copies every received byte into the larger buffer; the byte
                // order is copied too, because new buffers start big-endian.
                bb.flip();
                bb2.put(bb);
                bb2.order(bb.order());
                bb = bb2;
            }
            int n = channel.read(bb);
            if (n < 0) {
                throw new EOFException();
            }
            return bb.position() < len;
        }

        /**
         * Moves the position to readPos only for the read and then restores it, so later channel
         * reads still append after the received data.
         */
        private long getLong() {
            int pos = bb.position();
            bb.position(readPos);
            long value = bb.getLong();
            bb.position(pos);
            readPos += 8;
            return value;
        }

        private String getString(int len) {
            byte[] buf = new byte[len];
            int pos = bb.position();
            bb.position(readPos);
            bb.get(buf);
            bb.position(pos);
            String s = new String(buf, UTF_8);
            readPos += len;
            return s;
        }


        /**
         * After the last step the channel detaches from the key, so the next readable event on
         * this connection starts a fresh header. It then records the read time and hands the
         * request to the pool.
         */
        private void nextState() throws IOException {
            ReadState nextState = state.nextState();
            if (nextState == null) {
                key.attach(null);
                readDuration = System.currentTimeMillis() - created;
                metrics.incrementReadDuration(readDuration);
                start();
                return;
            }
            state = nextState;
            read();
        }

        /**
         * Submits the request, then records the pool's largest size and queue length as high-water
         * marks.
         */
        private void start() {
            executor.submit(() -> {
                processMessage(this);
            });
            metrics.updateMaxThreads(executor.getLargestPoolSize(), executor.getQueue().size());
        }

        private void read() throws IOException {
            state.read(this);
        }

        /**
         * Writes the values as consecutive little-endian longs, so (200, 42) becomes 16 bytes; it
         * loops because a non-blocking write may send only part of the buffer.
         */
        private void write(long... values) throws IOException {
            ByteBuffer bb = ByteBuffer.allocateDirect(8 * values.length);
            bb.order(LITTLE_ENDIAN);
            for (long value : values) {
                bb.putLong(value);
            }
            bb.flip();
            while (bb.hasRemaining()) {
                channel.write(bb);
            }
        }

        /**
         * Caches the first non-empty result; while the cache is null or empty, each call asks the
         * socket again.
         */
        private FileDescriptor[] getFileDescriptors() throws IOException {
            if (fileDescriptors == null || fileDescriptors.length == 0) {
                fileDescriptors = ((AFUNIXSocket) channel.socket()).getReceivedFileDescriptors();
            }
            return fileDescriptors;
        }
    }

    /**
     * Runs on a pool thread. It opens the request, response and auxiliary files, checks the token,
     * calls the handler, and then answers on the socket with a status and byte count, or with an
     * error reply if any step throws. It always closes the files and records timings.
     */
    private void processMessage(ReadableChannel readableChannel) {
        long startTime = System.currentTimeMillis();
        FileChannel requestIn = null;
        FileChannel responseOut = null;
        AuxiliaryFileInfo[] auxIn = null;
        CountingOutputStream ros = null;
        metrics.incrementRequests();
        metrics.incrementWaiting(-1);
        readableChannel.waitDuration = System.currentTimeMillis() - readableChannel.created;
        metrics.incrementWaitDuration(readableChannel.waitDuration);
        String functionName = readableChannel.messageHeader.getFunctionName();
        boolean haveFunctionName = false;
        try {
            // The function name is a URI: its path picks the route and its query carries options
            // and the token, so a name of "f?a=1" routes to "f".
            URI uri = new URI(readableChannel.messageHeader.getFunctionName());
            functionName = uri.getPath();
            haveFunctionName = true;
            if (logger.isLoggable(FINE)) {
                logger.fine("Processing %s".formatted(redact(uri)));
            }
            Map<String, List<String>> splitQuery = Util.splitQuery(uri);
            JLuceneOptions handshakeOptions = globalOptions.toOptions(splitQuery, true);
            // Files named in the query are opened only for an authorized caller.
            String token = Util.getParam(splitQuery, tokenKey);
            // Only an exact match of the token parameter with the configured token authorizes the
            // call.
            boolean authorized = authToken == null || (token != null && token.equals(authToken));
            // A caller that names any file path without a valid token gets a 401 before any file
            // is opened; a caller that uses only descriptors is rejected further down, after the
            // route lookup.
            if (!authorized && (handshakeOptions.requestPath() != null || handshakeOptions.responsePath() != null
                    || handshakeOptions.auxiliaryPaths() != null)) {
                throw new StatusCodeException(statusUnauthorized, "User is not authorized");
            }
            if (handshakeOptions.requestPath() != null) {
                Path path = FileSystems.getDefault().getPath(handshakeOptions.requestPath());
                requestIn = FileChannel.open(path, StandardOpenOption.READ);
            }
            if (handshakeOptions.responsePath() != null) {
                Path path = FileSystems.getDefault().getPath(handshakeOptions.responsePath());
                responseOut = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);

            }
            if (handshakeOptions.auxiliaryPaths() != null) {
                // Several auxiliary paths are joined by the platform path separator, which is ":"
                // on Unix.
                String[] paths = handshakeOptions.auxiliaryPaths().split(File.pathSeparator);
                auxIn = new AuxiliaryFileInfo[paths.length];
                for (int i = 0; i < paths.length; ++i) {
                    Path path = FileSystems.getDefault().getPath(paths[i]);
                    auxIn[i] = new AuxiliaryFileInfo(FileChannel.open(path, StandardOpenOption.READ));
                }
            }
            // Descriptors are used only if the request or the response was not named by path.
            // There must then be at least two: 0 is the request, 1 the response and the rest are
            // auxiliary, and their number must match the header, so 5 descriptors need a count of
            // 3. Auxiliary paths, when given, take the place of auxiliary descriptors, but the
            // count is still checked.
            if (requestIn == null || responseOut == null) {
                FileDescriptor[] fds = readableChannel.getFileDescriptors();
                if (fds == null) {
                    throw new Exception("Missing file descriptors");
                }
                if (logger.isLoggable(FINE)) {
                    logger.fine("Received " + fds.length + " file descriptors");
                }
                if (fds.length < 2) {
                    throw new Exception("Invalid file descriptors");
                }
                if (requestIn == null) {
                    requestIn = getRequestFile(fds[0]);
                }
                if (responseOut == null) {
                    responseOut = getResponseFile(fds[1]);
                }
                long auxFileCount = readableChannel.messageHeader.getAuxFileCount();
                if (fds.length - 2 != auxFileCount) {
                    throw new Exception("Inconsistency in number of aux fds provided (provided: " + (fds.length - 2) +", expected: "+ auxFileCount+")");
                }
                if (auxFileCount > 0 && auxIn == null) {
                    auxIn = new AuxiliaryFileInfo[(int) auxFileCount];
                    for (int i = 0; i < auxFileCount; ++i) {
                        FileChannel auxChannel = getRequestFile(fds[i + 2]);
                        // Auxiliary files are read from their start.
                        auxChannel.position(0);
                        auxIn[i] = new AuxiliaryFileInfo(auxChannel);
                    }
                }
            }
            // The response is written from the start of the file, and the counting stream records
            // how many bytes the handler writes so the reply can report the size.
            responseOut.position(0);
            ros = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(responseOut)));
            HttpHandler handler = readableChannel.routes.get(functionName);
            if (handler == null) {
                throw new Exception("Invalid route " + functionName);
            }
            metrics.incrementRequests(functionName, readableChannel.readDuration, readableChannel.waitDuration);
            Thread.currentThread().setName(functionName);
            // A descriptor-only caller without a valid token gets its 401 here, after being
            // counted as a request for the function.
            if (!authorized) {
                throw new StatusCodeException(statusUnauthorized, "User is not authorized");
            }
            Logger handlerLogger = handlerLoggers.get(functionName);
            JLuceneOptions localOptions = globalOptions.toOptions(splitQuery, false);
            // An annotated handler gets a fresh instance for each request, with the query options
            // set on it, so calls do not share its fields; a handler without the annotation is
            // called on the registered instance.
            if (handler.getClass().getAnnotation(Function.class) != null) {
                handler = handler.getClass().getDeclaredConstructor().newInstance();
                JLuceneOptions.setOptions(handler, splitQuery, false, false);
            }
            HttpExchange exchange = new HttpExchangeImpl(readableChannel.messageHeader, requestIn, auxIn, ros, handlerLogger, localOptions);
            long functionStartTime = System.currentTimeMillis();
            handler.handle(exchange);
            long functionDuration = System.currentTimeMillis() - functionStartTime;
            metrics.incrementFunctionDuration(functionDuration);
            metrics.incrementFunctionDuration(functionName, functionDuration);
            // Flushing first pushes buffered bytes into the file and makes the count final before
            // the reply.
            ros.flush();
            int responseCode = exchange.getResponseCode();
            long count = ros.getCount();
            // A handler that wrote output but set no code is answered with 200, so -1 with 512
            // bytes becomes (200, 512); with no output and no code, -1 is sent.
            if (responseCode == -1 && count > 0) {
                responseCode = 200;
            }
            if (logger.isLoggable(FINE)) {
                logger.fine("Sending response for %s: %d with %d bytes".formatted(functionName, responseCode, count));
            }
            readableChannel.write(responseCode, count);
            metrics.incrementCompleted();
            metrics.incrementCompleted(functionName);
        } catch (Throwable ex) {
            // The connection's attachment is cleared, and the error is counted per function only
            // if the name was parsed as a URI. The reply uses the code of a StatusCodeException,
            // or 500 for anything else.
            readableChannel.key.attach(null);
            metrics.incrementErrors();
            if (haveFunctionName) {
                metrics.incrementErrors(functionName);
            }
            String message = null;
            try {
                // Logging and getMessage run in their own try, so a failure there still sends the
                // error reply, just without a message.
                logger.log(Level.SEVERE, "Error processing " + functionName, ex);
                message = ex.getMessage();
            } catch (Throwable messageError) {
                // the error carries no message that can be read: the answer has none
            }
            int statusCode = statusServerError;
            if (ex instanceof StatusCodeException) {
                statusCode = ((StatusCodeException) ex).getCode();
            }
            respondWithError(readableChannel.channel, ros, statusCode, message);
        } finally {
            lastActivity.set(System.currentTimeMillis());
        }
        // Reached after both success and error, so the files are always closed.
        closeAndIgnore(requestIn);
        closeAndIgnore(responseOut);
        if (auxIn != null) {
            for (AuxiliaryFileInfo auxFile : auxIn) {
                if (auxFile != null) {
                    closeAndIgnore(auxFile.getChannel());
                }
            }
        }
        // This time covers the whole request, from its start on the pool thread, including opening
        // files and writing the reply.
        long elapsed = System.currentTimeMillis() - startTime;
        metrics.incrementExecuteDuration(elapsed);
        if (haveFunctionName) {
            metrics.incrementExecuteDuration(functionName, elapsed);
        }
    }

    /**
     * Snapshots how many threads are active in each pool when the JSON is built; the sentinel
     * writes this text to its file.
     */
    protected String getMetrics() throws Exception {
        return metrics.toJSON(executorService.getActiveCount(), controlService.getActiveCount());
    }

    /**
     * Closing the server channels and waking the selectors lets each loop notice the shutdown on
     * its next quiet pass. The lists are cleared so a second call has nothing left to close. It
     * may be called from a handler or from the idle check.
     */
    protected void shutdown() {
        lock.lock();
        try {
            shutdownInitiated.set(true);
            logger.info("Shutdown initiated");
            try {
                for (ServerSocketChannel ch : serverChannels) {
                    ch.close();
                }
                serverChannels.clear();
                for (Selector s : selectors) {
                    s.wakeup();
                }
                selectors.clear();
            } catch (IOException e) {
                // ignore
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens the request file as a read-only channel
     *
     */
    protected FileChannel getRequestFile(FileDescriptor fd) throws Exception {
        // Opens the descriptor again through its /dev/fd path to get a new channel; a configured
        // request file replaces that path.
        String path = getProcessFileName(Util.getFD(fd));
        if (requestFile != null) {
            path = requestFile.getPath();
        }
        return new ReadOnlyRandomAccessFile(path, "r").getChannel();
    }

    /**
     * Opens the response file as a read-write channel
     *
     */
    protected FileChannel getResponseFile(FileDescriptor fd) throws Exception {
        // A configured response file is opened instead of the received descriptor's path.
        if (responseFile != null) {
            return new RandomAccessFile(responseFile, "rw").getChannel();
        }
        return new RandomAccessFile(getProcessFileName(Util.getFD(fd)), "rw").getChannel();
    }

    /**
     * Closes a closeable without exception, if null does nothing
     *
     * @param c closeable to close
     */
    protected void closeAndIgnore(Closeable c) {
        if (c == null) {
            return;
        }

        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Null or empty paths pass; any other path must be an existing directory that is readable and
     * writable, and the first check to fail throws with its reason.
     */
    protected void checkPath(String path) throws Exception {
        if (path == null || path.isEmpty()) {
            return;
        }
        File f = new File(path);
        if (!f.exists()) {
            throw new Exception("Path " + path + " does not exist");
        }
        if (!f.isDirectory()) {
            throw new Exception("Path " + path + " is not a directory");
        }
        if (!f.canRead()) {
            throw new Exception("Path " + path + " is not readable");
        }
        if (!f.canWrite()) {
            throw new Exception("Path " + path + " is not writable");
        }
    }

    /**
     * Main method - parse cmdline args and call JLucene
     *
     * @param args cmdline args
     */
    public static void main(String[] args) {
        // Stays 1 if execute throws, so that failure still exits with an error status.
        int exitCode = 1;
        try {
            exitCode = new CommandLine(new JLucene()).execute(args);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        System.exit(exitCode);
    }

    public JLucene() throws Exception {
        loadConfig("jlucene.config");
    }

    /**
     * Only the socketName property is read, from a file resolved against the working directory. A
     * missing file is ignored, but an unreadable one is rethrown, so the constructor fails.
     */
    protected void loadConfig(String path) throws Exception {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        logger.info("Loading configuration defaults from %s".formatted(path));
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                Properties p = new Properties();
                p.load(in);
                String s = p.getProperty("socketName");
                if (s != null && !s.isEmpty()) {
                    socketName = s;
                }
            }
        } catch (Exception ex) {
            logger.severe(ex.toString());
            throw ex;
        }
    }

    /**
     * Writes the status straight to the socket, then the message into the response file, then its
     * length, so 401 with "User is not authorized" sends 401, 22 bytes of text and 22. With no
     * stream or no message the length is 0. I/O errors are only logged.
     */
    protected void respondWithError(WritableByteChannel ch, OutputStream msgOut, int statusCode, String msg) {
        logger.info("Sending error %d: %s".formatted(statusCode, msg));
        try {
            Util.writeLong(ch, statusCode);
            if (msgOut == null || msg == null) {
                Util.writeLong(ch, 0);
                return;
            }
            byte[] buf = msg.getBytes(UTF_8);
            msgOut.write(buf);
            msgOut.flush();
            Util.writeLong(ch, buf.length);
        } catch (IOException ex) {
            logger.severe(ex.getMessage());
        }
    }

    /**
     * System properties are consulted only in test mode, and the environment is the fallback in
     * every mode.
     */
    protected String getGlobalProperty(String key) {
        String value = null;
        if (isTest) {
            value = System.getProperty(key);
        }
        if (value == null) {
            value = System.getenv(key);
        }
        return value;
    }

    /**
     * For example, descriptor 7 maps to "/dev/fd/7".
     */
    public static String getProcessFileName(int fd) {
        return devFdPath + File.separator + fd;
    }

    public JLucene setRequestFile(File f) {
        requestFile = f;
        return this;
    }

    public JLucene setResponseFile(File f) {
        responseFile = f;
        return this;

    }
    /**
     * Does nothing when no log file was configured.
     */
    private void addFileHandler(Logger logger) throws IOException {
        if (fileHandler != null) {
            logger.addHandler(fileHandler);
        }
    }

    /**
     * Hides the token parameter before the URI is logged.
     */
    private String redact(URI uri) {
        return Util.redact(uri, new String[]{tokenKey});
    }


    /**
     * Running counts, plus durations summed in milliseconds, used both for totals and for each
     * function; the fields are public so Jackson writes them.
     */
    private static class BaseMetrics {
        public AtomicLong requests = new AtomicLong(0);
        public AtomicLong completed = new AtomicLong(0);
        public AtomicLong errors = new AtomicLong(0);
        public AtomicLong readDuration = new AtomicLong();
        public AtomicLong waitDuration = new AtomicLong();
        public AtomicLong functionDuration = new AtomicLong();
        public AtomicLong executeDuration = new AtomicLong();

        protected void incrementRequests() {
            this.requests.incrementAndGet();
        }

        protected void incrementCompleted() {
            this.completed.incrementAndGet();
        }

        protected void incrementErrors() {
            this.errors.incrementAndGet();
        }

        protected void incrementReadDuration(long readDuration) {
            this.readDuration.addAndGet(readDuration);
        }

        protected void incrementWaitDuration(long waitDuration) {
            this.waitDuration.addAndGet(waitDuration);
        }

        protected void incrementExecuteDuration(long executeDuration) {
            this.executeDuration.addAndGet(executeDuration);
        }

        protected void incrementFunctionDuration(long functionDuration) {
            this.functionDuration.addAndGet(functionDuration);
        }
    }

    /**
     * Totals plus a per-function BaseMetrics map. waiting counts connections whose header is being
     * parsed: it goes up on their first read and down when the pool picks up the request or the
     * read fails.
     */
    private static class Metrics extends BaseMetrics {
        Instant start;
        public String upTime;
        public AtomicLong connections = new AtomicLong(0);
        public AtomicLong waiting = new AtomicLong(0);
        /**
         * High-water marks that only ever grow, set through updateMaxThreads.
         */
        public long maxThreads;
        public long maxQueue;

        public ConcurrentMap<String, BaseMetrics> requestsByFunction = new ConcurrentHashMap<>();
        public int activeThreads;
        public int activeControlThreads;

        protected Metrics() {
            start = Instant.now();
        }

        protected void incrementConnections() {
            this.connections.incrementAndGet();
        }

        protected void incrementWaiting(int n) {
            this.waiting.getAndAdd(n);
        }

        protected void incrementRequests(String functionName, long readDuration, long waitDuration) {
            BaseMetrics m = getMetrics(functionName);
            m.incrementRequests();
            m.incrementReadDuration(readDuration);
            m.incrementWaitDuration(waitDuration);
        }

        protected void incrementCompleted(String functionName) {
            getMetrics(functionName).incrementCompleted();
        }

        protected void incrementErrors(String functionName) {
            getMetrics(functionName).incrementErrors();
        }

        protected void incrementExecuteDuration(String functionName, long executeDuration) {
            getMetrics(functionName).incrementExecuteDuration(executeDuration);
        }

        protected void incrementFunctionDuration(String functionName, long functionDuration) {
            getMetrics(functionName).incrementFunctionDuration(functionDuration);
        }

        protected synchronized void updateMaxThreads(int maxThreads, int maxQueue) {
            if (maxThreads > this.maxThreads) {
                this.maxThreads = maxThreads;
            }
            if (maxQueue > this.maxQueue) {
                this.maxQueue = maxQueue;
            }
        }

        /**
         * putIfAbsent followed by get returns the one stored instance for each name, even when two
         * threads add the same name at once.
         */
        private BaseMetrics getMetrics(String functionName) {
            requestsByFunction.putIfAbsent(functionName, new BaseMetrics());
            return requestsByFunction.get(functionName);
        }

        /**
         * Synchronized so concurrent callers do not mix their snapshots. upTime shows total hours,
         * not wrapped at 24, so 3725 seconds gives "1:02:05".
         */
        protected synchronized String toJSON(int activeThreads, int activeControlThreads) throws Exception {
            this.activeThreads = activeThreads;
            this.activeControlThreads = activeControlThreads;
            Duration elapsed = Duration.between(start, Instant.now());
            upTime = String.format("%d:%02d:%02d", elapsed.toHours(), elapsed.toMinutesPart(), elapsed.toSecondsPart());
            ObjectWriter ow = new ObjectMapper().writer();
            return ow.writeValueAsString(this);
        }
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and a remainder, so 3723004 gives
     * "01:02:03.004".
     */
    private static String formatInterval(final long l) {
        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        final long ms = TimeUnit.MILLISECONDS.toMillis(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));
        return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
    }

}
