/*
 * Drives the running service end to end through the Service helper. It covers command-line help
 * and version, refusing to start without a token, token and route checks, ping and metric counters
 * on both sockets, shutdown through the control socket only, a request header that arrives in two
 * writes, the sentinel and log files, path-based handshakes, and idle shutdown. Tests that start
 * the service in this JVM set the system properties it reads at start-up just before Service.start
 * and clear them in finally, so later tests see none of them. pingMetricsAndShutdown uses its own
 * process so that it can check the exit code.
 */
package com.elnenia.jlucene;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import picocli.CommandLine;

import static com.elnenia.jlucene.Service.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The service's own jobs: start, authorization, routes, ping, metrics, shutdown, sentinel, idle
 * timeout, log file, handshake paths and a header that comes in pieces.
 */
public class ServiceTest {
    /**
     * The ping function with the right token, used by several tests as the plain request that must
     * succeed.
     */
    static final String PING = "jlucene_ping?token=" + TOKEN;

    /**
     * Reads the first four bytes of a body as a little-endian int; ping and control shutdown both
     * answer 1 there, for example bytes {1,0,0,0} give 1.
     */
    static int readInt(byte[] body) {
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Version and help go to the writer given through setOut, each with exit code 0; a run with -t
     * and no token must log the missing key and never bind its socket.
     */
    @Test
    public void helpVersionAndMissingToken() throws Exception {
        StringWriter out = new StringWriter();
        assertEquals(0, new CommandLine(new JLucene()).setOut(new PrintWriter(out)).execute("--version"));
        assertEquals("0.0.2", out.toString().trim());
        out = new StringWriter();
        assertEquals(0, new CommandLine(new JLucene()).setOut(new PrintWriter(out)).execute("--help"));
        assertTrue(out.toString().contains("--socketName"));

        // Collects messages from the JLucene logger so the missing-token message can be checked
        // without a log file.
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(JLucene.class.getName());
        logger.addHandler(handler);
        // Service.start sets the token as a JVM-wide system property, so an earlier test would
        // otherwise leave it set and the service would start.
        System.clearProperty(JLucene.authTokenKey);
        Path socket = Files.createTempDirectory("jlucene").resolve("s.sock");
        try {
            new CommandLine(new JLucene()).execute("-t", "-n", socket.toString());
        } finally {
            // Removed in finally so the handler does not go on collecting messages from later
            // tests.
            logger.removeHandler(handler);
        }
        assertTrue(logged.contains("Missing " + JLucene.authTokenKey));
        assertFalse(Files.exists(socket));
    }

    @Test
    public void tokenAndRoute() throws Exception {
        try (Service s = Service.start()) {
            Service.Result r = s.call("jlucene_ping?token=wrong", new byte[0]);
            assertEquals(401, r.status());
            assertEquals("User is not authorized", r.text());
            // A request with no token parameter at all is refused the same way as a wrong token.
            assertEquals(401, s.call("jlucene_ping", new byte[0]).status());
            // a caller without the token gets no file of the query opened or written
            File other = s.file("kept".getBytes(StandardCharsets.UTF_8));
            assertEquals(401, s.call("jlucene_ping?token=wrong&responsePath=" + other, new byte[0]).status());
            assertEquals("kept", Files.readString(other.toPath()));
            // With a valid token, an unknown function gets 500 and a message naming the function.
            r = s.call("jlucene_nothing?token=" + TOKEN, new byte[0]);
            assertEquals(500, r.status());
            assertEquals("Invalid route jlucene_nothing", r.text());
            // a bare key has no value, and reads as false
            assertEquals(List.of(false, true), Util.getParamsAsBoolean(URI.create("jlucene_ping?x&x=true"), "x"));
        }
    }

    /**
     * Runs as a separate process with assertions off, so control shutdown ends only that process
     * and its exit code can be read with waitFor.
     */
    @Test
    public void pingMetricsAndShutdown() throws Exception {
        try (Service s = Service.startProcess(false)) {
            // Both the service socket and the control socket answer ping with 200 and an int 1.
            for (Path socket : List.of(s.socket, s.control)) {
                Service.Result r = s.call(socket, PING, new byte[0]);
                assertEquals(200, r.status());
                assertEquals(1, readInt(r.body()));
            }

            // The metrics are read before and after so the checks compare differences; the
            // start-up probe and the loop above have already added pings.
            ObjectMapper mapper = new ObjectMapper();
            JsonNode before = mapper.readTree(s.call("jlucene_metrics?token=" + TOKEN, new byte[0]).body());
            s.call(PING, new byte[0]);
            s.call("jlucene_ping?token=wrong", new byte[0]);
            Service.Result r = s.call(s.control, "jlucene_metrics?token=" + TOKEN, new byte[0]);
            assertEquals(200, r.status());
            JsonNode after = mapper.readTree(r.body());
            JsonNode pingBefore = before.get("requestsByFunction").get("jlucene_ping");
            JsonNode pingAfter = after.get("requestsByFunction").get("jlucene_ping");
            // Of the two pings between the snapshots, the one with the right token counts as
            // completed and the wrong one as an error, while both count as requests; with a
            // metrics call added, the top-level count rises by 3.
            assertEquals(pingBefore.get("requests").asLong() + 2, pingAfter.get("requests").asLong());
            assertEquals(pingBefore.get("completed").asLong() + 1, pingAfter.get("completed").asLong());
            assertEquals(pingBefore.get("errors").asLong() + 1, pingAfter.get("errors").asLong());
            assertEquals(before.get("requests").asLong() + 3, after.get("requests").asLong());

            // jlucene_shutdown is a control function only
            assertEquals("Invalid route jlucene_shutdown", s.call("jlucene_shutdown?token=" + TOKEN, new byte[0]).text());
            r = s.call(s.control, "jlucene_shutdown?token=" + TOKEN, new byte[0]);
            assertEquals(200, r.status());
            assertEquals(1, readInt(r.body()));
            // After control shutdown the process exits with status 0, and the socket no longer
            // accepts, so the next call throws IOException.
            assertEquals(0, s.process.waitFor());
            try {
                s.call(PING, new byte[0]);
                fail("still listening");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void headerInPiecesAndNoIdleTimeout() throws Exception {
        // A max idle of 0 is read at start and cleared straight after, whether or not start
        // succeeds.
        System.setProperty(JLucene.maxIdleSecondsKey, "0");
        Service s;
        try {
            s = Service.start();
        } finally {
            System.clearProperty(JLucene.maxIdleSecondsKey);
        }
        // A raw socket replaces EngineClient so the test decides when each part of the request is
        // written; two empty files act as the request and response descriptors.
        try (s; AFUNIXSocket sock = AFUNIXSocket.newInstance();
             FileInputStream request = new FileInputStream(s.file(new byte[0]));
             RandomAccessFile response = new RandomAccessFile(s.file(new byte[0]), "rw")) {
            // the header comes alone, then a function longer than the first read buffer
            byte[] name = (PING + "&pad=" + "x".repeat(3000)).getBytes(StandardCharsets.UTF_8);
            sock.connect(AFUNIXSocketAddress.of(s.socket.toFile()));
            sock.setOutboundFileDescriptors(request.getFD(), response.getFD());
            OutputStream out = sock.getOutputStream();
            // The 16-byte header is two little-endian longs: 1 and the byte length of the function
            // name, which is over 3000 bytes here.
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(name.length).array());
            // The pause makes the service read the header on its own before any of the name
            // arrives.
            Thread.sleep(500);
            // Then comes the name followed by two zero longs; the first long of the 16-byte reply
            // is the status.
            out.write(ByteBuffer.allocate(name.length + 16).order(ByteOrder.LITTLE_ENDIAN).put(name).putLong(0).putLong(0).array());
            byte[] reply = new byte[16];
            new DataInputStream(sock.getInputStream()).readFully(reply);
            assertEquals(200, ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getLong());

            // S2_JLUCENE_MAX_IDLE=0 is no idle timeout
            Thread.sleep(2500);
            // After 2.5 seconds with no requests the in-JVM thread still runs, because an idle
            // limit of 0 turns the timeout off.
            assertTrue(s.isAlive());
        }
    }

    @Test
    public void sentinelLogHandshakeAndIdle() throws Exception {
        Path sentinel = Files.createTempFile("sentinel", ".json");
        Path log = Files.createTempFile("jlucene", ".log");
        // A sentinel period of 2 seconds and an idle limit of 4 seconds, both read at start.
        System.setProperty(JLucene.sentinelDurationKey, "2");
        System.setProperty(JLucene.maxIdleSecondsKey, "4");
        Service s;
        try {
            s = Service.start("-s", sentinel.toString(), "-l", log.toString());
        } finally {
            System.clearProperty(JLucene.sentinelDurationKey);
            System.clearProperty(JLucene.maxIdleSecondsKey);
        }
        try (s) {
            // requestPath and responsePath take the place of the descriptors the client sends
            File request = s.file(new byte[] {42, 0, 0, 0, 0, 0, 0, 0});
            File response = s.file(new byte[0]);
            Service.Result r = s.call("testEcho?token=" + TOKEN + "&requestPath=" + request + "&responsePath=" + response, new byte[8]);
            assertEquals(200, r.status());
            byte[] body = Files.readAllBytes(response.toPath());
            assertEquals(1, body[0]);
            assertEquals(42, body[1]);
            assertEquals(0, r.body()[1]);

            // Three seconds span more than one 2-second sentinel period, so the file must have
            // been rewritten and must count at least one request.
            String first = Files.readString(sentinel);
            Thread.sleep(3000);
            String second = Files.readString(sentinel);
            assertNotEquals(first, second);
            assertTrue(new ObjectMapper().readTree(second).get("requests").asLong() > 0);

            // The logger writes to the given path with a .0 suffix, and its text includes the
            // socket it listens on.
            String logged = Files.readString(Path.of(log + ".0"));
            assertTrue(logged.contains("Listening on " + s.socket));

            // idle for longer than S2_JLUCENE_MAX_IDLE: the service shuts itself down
            s.thread.join(20000);
            assertFalse(s.isAlive());
        }
    }
}
