/*
 * Stand-in for the database engine that calls JLucene; the engine itself cannot be had here.
 * It sends one request through the real protocol of the service: the header (version, function
 * length, function, message length, aux file count, little-endian longs) with the request file,
 * the response file and the aux files passed as descriptors, then reads the reply (status, body
 * length). The body is left in the response file.
 *
 * Run: java -cp 'target/lib/*' stubs/com/elnenia/engine/EngineClient.java SOCKET FUNCTION REQUEST_FILE RESPONSE_FILE [AUX_FILE ...]
 */
package com.elnenia.engine;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class EngineClient {
    /**
     * Longer than the 150 seconds of the stall functions.
     */
    public static final int REPLY_TIMEOUT_SECONDS = 300;

    public record Reply(long status, long length) {
    }

    /**
     * Sends one request and waits for its reply. The response file is emptied first, so after the
     * call it holds what the service wrote.
     */
    public static Reply call(Path socket, String function, File request, File response, File... aux) throws IOException {
        List<Closeable> open = new ArrayList<>();
        try (AFUNIXSocket sock = AFUNIXSocket.newInstance()) {
            FileInputStream requestIn = new FileInputStream(request);
            open.add(requestIn);
            RandomAccessFile responseOut = new RandomAccessFile(response, "rw");
            open.add(responseOut);
            responseOut.setLength(0);
            FileDescriptor[] fds = new FileDescriptor[2 + aux.length];
            fds[0] = requestIn.getFD();
            fds[1] = responseOut.getFD();
            for (int i = 0; i < aux.length; ++i) {
                FileInputStream auxIn = new FileInputStream(aux[i]);
                open.add(auxIn);
                fds[i + 2] = auxIn.getFD();
            }

            byte[] name = function.getBytes(StandardCharsets.UTF_8);
            ByteBuffer header = ByteBuffer.allocate(8 * 4 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            header.putLong(1).putLong(name.length).put(name).putLong(request.length()).putLong(aux.length);

            sock.connect(AFUNIXSocketAddress.of(socket.toFile()));
            sock.setSoTimeout(REPLY_TIMEOUT_SECONDS * 1000);
            sock.setOutboundFileDescriptors(fds);
            sock.getOutputStream().write(header.array());
            sock.getOutputStream().flush();

            byte[] reply = new byte[16];
            new DataInputStream(sock.getInputStream()).readFully(reply);
            ByteBuffer bb = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
            return new Reply(bb.getLong(), bb.getLong());
        } finally {
            for (Closeable c : open) {
                c.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: EngineClient SOCKET FUNCTION REQUEST_FILE RESPONSE_FILE [AUX_FILE ...]");
            System.exit(2);
        }
        // A relative socket name is taken from the home directory, as the service binds it.
        Path socket = Path.of(System.getProperty("user.home")).resolve(args[0]);
        File[] aux = new File[args.length - 4];
        for (int i = 4; i < args.length; ++i) {
            aux[i - 4] = new File(args[i]);
        }
        try {
            Reply reply = call(socket, args[1], new File(args[2]), new File(args[3]), aux);
            System.out.println("status=" + reply.status() + " length=" + reply.length());
        } catch (SocketTimeoutException | EOFException e) {
            System.err.println("No reply came from " + socket + ": " + e);
            System.exit(1);
        }
    }
}
