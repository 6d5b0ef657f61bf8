package com.elnenia.jlucene;

import com.elnenia.engine.EngineClient;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import picocli.CommandLine;

/**
 * A JLucene service for the tests, on sockets in a fresh temporary directory, called through the
 * engine stand-in. start() runs it in this JVM with -t and the token as a system property;
 * startProcess() runs it as its own java process with the token in its environment.
 */
class Service implements Closeable {
    static final String TOKEN = "T";
    static final String COLUMNS = "f=body&f=doc&f=b&ty=s&ty=j&ty=b&c=en&c=en&c=en";

    final Path dir;
    final Path socket;
    final Path control;
    JLucene jLucene;
    Thread thread;
    Process process;

    record Result(long status, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        DataInput in() {
            return new LittleEndianDataInputStream(new ByteArrayInputStream(body));
        }

        List<List<Long>> rowIds() throws IOException {
            List<List<Long>> ids = new ArrayList<>();
            for (List<SearchResponse.ScoredDoc> hits : SearchResponse.read(in(), Long.MAX_VALUE)) {
                ids.add(hits.stream().map(d -> d.rowId).toList());
            }
            return ids;
        }
    }

    private Service() throws IOException {
        dir = Files.createTempDirectory("jlucene");
        socket = dir.resolve("s.sock");
        control = dir.resolve("c.sock");
    }

    static Service start(String... args) throws Exception {
        Service s = new Service();
        System.setProperty(JLucene.authTokenKey, TOKEN);
        List<String> all = new ArrayList<>(List.of("-t", "-n", s.socket.toString(), "-c", s.control.toString()));
        all.addAll(List.of(args));
        s.jLucene = new JLucene();
        s.thread = new Thread(() -> new CommandLine(s.jLucene).execute(all.toArray(new String[0])));
        s.thread.start();
        return s.awaitListening();
    }

    static Service startProcess(boolean assertions, String... args) throws Exception {
        Service s = new Service();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens", "java.base/java.nio=ALL-UNNAMED",
                assertions ? "-ea" : "-da", "-cp", System.getProperty("java.class.path"), JLucene.class.getName(),
                "-n", s.socket.toString(), "-c", s.control.toString()));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(s.dir.resolve("out.log").toFile());
        pb.environment().put(JLucene.authTokenKey, TOKEN);
        s.process = pb.start();
        return s.awaitListening();
    }

    private Service awaitListening() throws Exception {
        for (int i = 0; i < 300; ++i) {
            if (Files.exists(socket) && Files.exists(control)) {
                try {
                    if (call("jlucene_ping?token=" + TOKEN, new byte[0]).status() == 200) {
                        return this;
                    }
                } catch (IOException e) {
                    // not accepting yet
                }
            }
            Thread.sleep(100);
        }
        throw new IOException("JLucene did not start");
    }

    Result call(String function, byte[] request, File... aux) throws IOException {
        return call(socket, function, request, aux);
    }

    Result call(Path socket, String function, byte[] request, File... aux) throws IOException {
        File requestFile = File.createTempFile("request", ".bin", dir.toFile());
        File responseFile = File.createTempFile("response", ".bin", dir.toFile());
        Files.write(requestFile.toPath(), request);
        EngineClient.Reply reply = EngineClient.call(socket, function, requestFile, responseFile, aux);
        byte[] body = Files.readAllBytes(responseFile.toPath());
        return new Result(reply.status(), Arrays.copyOf(body, (int) Math.max(0, reply.length())));
    }

    /**
     * A file of the temporary directory holding the given bytes, to pass as an aux file.
     */
    File file(byte[] content) throws IOException {
        File f = File.createTempFile("aux", ".bin", dir.toFile());
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Indexes rows into an index file: the body of jlucene_index, checked to be 200.
     */
    File index(String options, byte[] rows) throws IOException {
        Result r = call("jlucene_index?token=" + TOKEN + "&" + options, rows);
        if (r.status() != 200) {
            throw new IOException("jlucene_index answered " + r.status() + ": " + r.text());
        }
        return file(r.body());
    }

    /**
     * The row ids that jlucene_search finds in one index file, the answer checked to be 200.
     */
    List<Long> hits(String options, File index) throws IOException {
        Result r = call("jlucene_search?token=" + TOKEN + "&" + COLUMNS + "&" + options, new byte[0], index);
        if (r.status() != 200) {
            throw new IOException("jlucene_search answered " + r.status() + ": " + r.text());
        }
        return r.rowIds().get(0);
    }

    /**
     * Rows of rowdat (version, flags, then per row its id and one value list per column). A
     * column value is a String (null for a null value), a String[] of several values, or a byte[]
     * holding a BSON value.
     */
    static byte[] rowdat(Object[]... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(0);
        for (Object[] row : rows) {
            out.writeLong((Long) row[0]);
            for (int i = 1; i < row.length; ++i) {
                if (row[i] instanceof byte[] b) {
                    out.writeByte(0);
                    out.writeLong(b.length);
                    out.write(b);
                } else if (row[i] instanceof String[] values) {
                    Util.writeRowdatStrings(out, values);
                } else {
                    Util.writeRowdatStrings(out, new String[] {(String) row[i]});
                }
            }
        }
        return bytes.toByteArray();
    }

    boolean isAlive() {
        return process != null ? process.isAlive() : thread.isAlive();
    }

    @Override
    public void close() {
        try {
            if (isAlive()) {
                call(control, "jlucene_shutdown?token=" + TOKEN, new byte[0]);
            }
            if (process != null) {
                process.waitFor();
            } else {
                thread.join(30000);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
