/*
 * Static helpers for the package: reading and writing length-prefixed "rowdat" strings and
 * flag-marked lists over DataInput/DataOutput and byte channels, parsing and redacting URI query
 * parameters, finding the classes of a package on the classpath or inside a jar, and handling temp
 * and descriptor files plus reflective checks. Every URI parameter getter goes through splitQuery,
 * so each call parses the raw query again. getDocumentIterator joins the two halves: it reads the
 * content-type parameter and builds an iterator from the documentIterators table. The only shared
 * state is that fixed, immutable Map.of table.
 */
package com.elnenia.jlucene;

import com.google.common.io.LittleEndianDataInputStream;
import com.elnenia.jlucene.options.Option;
import com.elnenia.jlucene.request.ArrowIterator;
import com.elnenia.jlucene.request.DocumentIterator;
import com.elnenia.jlucene.request.RowdatIterator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.RandomAccessFileInputStream;

public class Util {
    /**
     * Maps the content-type query value to the iterator class that getDocumentIterator creates
     * through its no-argument constructor; an absent parameter looks up the "" key.
     */
    static Map<String, Class<?>> documentIterators = Map.of(
            "", RowdatIterator.class,
            "application/vnd.apache.arrow.file", ArrowIterator.class
    );

    /**
     * Each element starts with a flags byte: bit 0 marks a null with no payload, and bit 1 means
     * another element follows. For example 0x02, "a", 0x01 reads as ["a", null]. At least one
     * flags byte is always read.
     */
    public static List<String> readRowdatStrings(DataInput in) throws IOException {
        List<String> l = new ArrayList<>();
        while (true) {
            byte flags = in.readByte();
            // The comparison with 1 works because the mask leaves only bit 0.
            if ((flags & 0x01) == 1) {
                l.add(null);
            } else {
                l.add(Util.readRowdatString(in));
            }
            if ((flags & 0x02) == 0) {
                break;
            }
        }
        return l;
    }

    /**
     * Same flag layout as readRowdatStrings, but each payload stays as raw bytes wrapped in a
     * ByteBuffer.
     */
    public static List<ByteBuffer> readRowdatByteBuffers(DataInput in) throws IOException {
        List<ByteBuffer> l = new ArrayList<>();
        while (true) {
            byte flags = in.readByte();
            if ((flags & 0x01) == 1) {
                l.add(null);
            } else {
                l.add(Util.readRowdatByteBuffer(in));
            }
            if ((flags & 0x02) == 0) {
                break;
            }
        }
        return l;
    }

    /**
     * The indicator byte must be exactly 0 or 1; any other value is treated as corrupt input and
     * is not read as a string.
     */
    public static String readRowdatStringWithNullIndicator(DataInput in) throws IOException {
        byte isNull = in.readByte();
        if (isNull == 1) {
            return null;
        }
        if (isNull != 0) {
            throw new IOException("Invalid null indicator: " + isNull);
        }

        return readRowdatString(in);
    }

    public static String readRowdatString(DataInput in) throws IOException {
        long l = in.readLong();
        // The length is sent as a long, but a Java array holds at most Integer.MAX_VALUE bytes, so
        // negative or larger values are rejected before allocating.
        if (l < 0 || l > Integer.MAX_VALUE) {
            throw new IOException("Invalid length: " + l);
        }
        byte[] buf = new byte[(int) l];
        in.readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    /**
     * Channel variant: the length prefix is decoded little-endian by readLong, whatever the byte
     * order of the DataInput variant's source.
     */
    public static String readRowdatString(ReadableByteChannel ch) throws IOException {
        long l = readLong(ch);
        if (l < 0 || l > Integer.MAX_VALUE) {
            throw new IOException("Invalid length: " + l);
        }
        byte[] buf = readFully(ch, (int) l);
        return new String(buf, StandardCharsets.UTF_8);
    }

    public static ByteBuffer readRowdatByteBuffer(DataInput in) throws IOException {
        long l = in.readLong();
        if (l < 0 || l > Integer.MAX_VALUE) {
            throw new IOException("Invalid length: " + l);
        }
        byte[] buf = new byte[(int) l];
        in.readFully(buf);
        return ByteBuffer.wrap(buf);
    }

    /**
     * Writes the flag layout that readRowdatStrings expects; bit 1 is left off the last element so
     * the reader stops there. A null or empty array writes nothing.
     */
    public static void writeRowdatStrings(DataOutput out, String[] array) throws IOException {
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length; i++) {
            byte flags = 0;
            if (array[i] == null) {
                flags |= 0x01;
            }
            if (i + 1 < array.length) {
                flags |= 0x02;
            }
            out.writeByte(flags);

            if (array[i] != null) {
                writeRowdatString(out, array[i]);
            }
        }
    }

    public static void writeRowdatStringWithNullIndicator(DataOutput out, String s) throws IOException {
        out.writeByte(s == null ? 1 : 0);
        if (s != null) {
            writeRowdatString(out, s);
        }
    }

    /**
     * Returns the bytes written, 8 for the length plus the UTF-8 bytes, so "é" returns 8 + 2 = 10.
     * A null is written as length 0 and reads back as "", not null.
     */
    public static int writeRowdatString(DataOutput out, String s) throws IOException {
        int len = 0;
        if (s != null) {
            byte[] buf = s.getBytes(StandardCharsets.UTF_8);
            out.writeLong(buf.length);
            len += 8;
            out.write(buf);
            len += buf.length;
        } else {
            out.writeLong(0);
            len += 8;
        }
        return len;
    }

    public static String getParam(URI uri, String key) {
        return getParam(uri, key, null);
    }

    public static String getParam(Map<String, List<String>> m, String key) {
        return getParam(m, key, null);
    }

    /**
     * Returns only the first value. A key present without "=" has a null value, so this returns
     * null and not the default.
     */
    public static String getParam(URI uri, String key, String defaultValue) {
        List<String> l = getParams(uri, key);
        if (l == null || l.isEmpty()) {
            return defaultValue;
        }
        return l.get(0);
    }

    public static String getParam(Map<String, List<String>> m, String key, String defaultValue) {
        List<String> l = getParams(m, key);
        if (l == null || l.isEmpty()) {
            return defaultValue;
        }
        return l.get(0);
    }

    public static List<String> getParams(URI uri, String key) {
        return splitQuery(uri).get(key);
    }

    public static List<String> getParams(Map<String, List<String>> m, String key) {
        return m.get(key);
    }

    /**
     * Each value counts as true only when it equals "true" ignoring case after trimming, so "TRUE
     * " is true and "yes" or a bare key is false. A missing key gives an empty list.
     */
    public static List<Boolean> getParamsAsBoolean(URI uri, String key) {
        List<String> l = getParams(uri, key);
        if (l != null) {
            return l.stream().map(s -> s != null && "true".equalsIgnoreCase(s.trim())).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    public static int getParamAsInt(URI uri, String key) {
        return getParamAsInt(uri, key, 0);
    }

    /**
     * A missing key or a bare key with no value falls back to defaultValue. A value that is not a
     * number throws NumberFormatException.
     */
    public static int getParamAsInt(URI uri, String key, int defaultValue) {
        String s = getParam(uri, key, null);
        if (s == null) {
            return defaultValue;
        }
        return Integer.parseInt(s);
    }

    public static long getParamAsLong(URI uri, String key) {
        return getParamAsLong(uri, key, 0);
    }

    public static long getParamAsLong(URI uri, String key, long defaultValue) {
        String s = getParam(uri, key, null);
        if (s == null) {
            return defaultValue;
        }
        return Long.parseLong(s);
    }

    public static double getParamAsDouble(URI uri, String key) {
        return getParamAsDouble(uri, key, 0);
    }

    public static double getParamAsDouble(URI uri, String key, double defaultValue) {
        String s = getParam(uri, key, null);
        if (s == null) {
            return defaultValue;
        }
        return Double.parseDouble(s);
    }

    /**
     * Drops each raw query pair whose name matches one of names and rebuilds the query from the
     * remaining pairs in decoded form. For "?a=1&key=x&b=2" with names ["key"], the result ends in
     * "?a=1&b=2". If every pair is removed, no "?" is added.
     */
    public static String redact(URI uri, String[] names) {
        String s = uri.toString();
        if (names == null || names.length == 0) {
            return s;
        }

        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return s;
        }
        String[] nameValues = query.split("&");
        StringBuilder sb = new StringBuilder();
        for (String nameValue : nameValues) {
            for (String name : names) {
                // Matching is on the raw, undecoded text and includes the "=", so a bare "key"
                // with no value is kept.
                if (nameValue.startsWith(name + "=")) {
                    nameValue = "";
                    break;
                }
            }
            if (!nameValue.isEmpty()) {
                if (sb.isEmpty()) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                sb.append(java.net.URLDecoder.decode(nameValue, StandardCharsets.UTF_8));
            }
        }

        // Locates the raw query inside the full string so everything before it is kept unchanged.
        int pos = s.indexOf("?" + query);
        if (pos < 0) {
            return s;
        }
        return s.substring(0, pos) + sb;
    }

    /**
     * Groups values by decoded key in query order: "a=1&a=2&b" gives {a:[1,2], b:[null]}. Pairs
     * with an empty name such as "=x" are skipped.
     */
    public static Map<String, List<String>> splitQuery(URI uri) {
        Map<String, List<String>> params = new HashMap<>();
        String query = uri.getRawQuery();
        if (query == null) {
            return params;
        }
        String[] nameValues = query.split("&");
        for (String nameValue : nameValues) {
            int pos = nameValue.indexOf("=");
            if (pos == 0) {
                continue;
            }
            String key, value;
            if (pos < 0) {
                key = java.net.URLDecoder.decode(nameValue, StandardCharsets.UTF_8);
                value = null;
            } else {
                key = java.net.URLDecoder.decode(nameValue.substring(0, pos), StandardCharsets.UTF_8);
                value = java.net.URLDecoder.decode(nameValue.substring(pos + 1), StandardCharsets.UTF_8);
            }
            if (!params.containsKey(key)) {
                params.put(key, new LinkedList<>());
            }
            params.get(key).add(value);
        }
        return params;
    }

    /**
     * Lists the package directory through the system class loader and loads each ".class" entry,
     * then adds the classes found when that resource lies inside a jar. Returns null if the
     * package resource is not found. Names that fail to load become null entries in the set.
     */
    public static Set<Class<?>> findAllClasses(String packageName) {
        InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(
                packageName.replaceAll("[.]", "/"));
        if (stream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        Set<Class<?>> set = reader.lines().filter(line -> line.endsWith(".class")).map(line -> getClass(line, packageName)).collect(Collectors.toSet());
        closeAndIgnore(reader);

        set.addAll(findAllClassesFromJar(packageName));

        return set;
    }

    /**
     * Only runs when the package resource URL has the "jar" scheme. It opens a zip file system for
     * the jar and lists the package's direct entries at depth 1. Any exception, including a
     * missing resource, is printed and whatever was collected so far is returned.
     */
    private static Set<Class<?>> findAllClassesFromJar(String packageName) {
        String fileName = packageName.replaceAll("[.]", "/");
        Set<Class<?>> set = new HashSet<>();

        // if found within a jar file (when the program is run from a jar file)
        FileSystem fileSystem = null;
        try {
            URI uri = ClassLoader.getSystemClassLoader().getResource(fileName).toURI();
            if (uri.getScheme().equals("jar")) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                Path myPath = fileSystem.getPath(fileName);
                Stream<Path> walk = Files.walk(myPath, 1);
                for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                    String name = it.next().toString();
                    if (!name.endsWith(".class")) {
                        continue;
                    }

                    Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(
                            name.replaceAll("/", ".").substring(0, name.length() - 6));
                    set.add(clz);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fileSystem != null) {
                try {
                    fileSystem.close();
                } catch (Exception ex) {
                }
            }
        }

        return set;
    }

    private static Class<?> getClass(String className, String packageName) {
        try {
            return Class.forName(packageName + "."
                    + className.substring(0, className.lastIndexOf('.')));
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * Copies until end of file in 1024-byte chunks. The try-with-resources closes out even on
     * failure, but the stream built over raf is not closed here.
     */
    public static void copyContents(RandomAccessFile raf, FileOutputStream out) throws IOException {
        RandomAccessFileInputStream in = RandomAccessFileInputStream.builder().setRandomAccessFile(raf).get();
        try (out) {
            byte buffer[] = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The file is removed by name right after it is opened, so the data lives on only through the
     * returned RandomAccessFile. Where deletion fails, it is deleted when the JVM exits.
     */
    public static RandomAccessFile createTempFile(String prefix, String suffix, String mode) throws IOException {
        File temp = File.createTempFile(prefix, suffix);
        RandomAccessFile raf = new RandomAccessFile(temp, mode);

        boolean deleted = false;
        try {
            deleted = temp.delete();
        } catch (Exception e) {
        }
        if (!deleted) {
            temp.deleteOnExit();
        }

        return raf;
    }

    /**
     * Reads the private int "fd" field of FileDescriptor by reflection. This throws if the field
     * is absent or cannot be made accessible.
     */
    public static int getFD(FileDescriptor fd) throws Exception {
        Field fld = FileDescriptor.class.getDeclaredField("fd");
        fld.setAccessible(true);
        return fld.getInt(fd);
    }

    /**
     * Opens the response file of a raw descriptor as a read-write channel, as JLucene does.
     */
    public static FileChannel getResponseFile(int fd) throws IOException {
        return new RandomAccessFile(JLucene.getProcessFileName(fd), "rw").getChannel();
    }

    /**
     * Closes a closeable without exception, if null does nothing
     */
    public static void closeAndIgnore(Closeable c) {
        if (c == null) {
            return;
        }
        // Only IOException is swallowed; runtime exceptions from close still propagate.
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static DocumentIterator getDocumentIterator(URI uri) throws Exception {
        String contentType = getParam(uri, "content-type", "");
        Class<?> clz = documentIterators.get(contentType);
        if (clz == null) {
            throw new IOException("Unsupported content-type: " + contentType);
        }
        // Built reflectively, so each class in the table needs an accessible no-argument
        // constructor.
        Object o = clz.getDeclaredConstructor().newInstance();
        if (!(o instanceof DocumentIterator)) {
            throw new InvalidClassException(clz.getName() + " does not implement " + DocumentIterator.class.getName());
        }
        return (DocumentIterator) o;
    }

    public static <T> void assertUniqueAliases(Class<T> cls) {
        final var fields = cls.getDeclaredFields();
        final var aliasMap = new HashMap<String, String>();

        for (var f : fields) {
            final var option = f.getAnnotation(Option.class);

            if (option != null && !Modifier.isStatic(f.getModifiers())) {
                for (var alias : option.aliases()) {
                    if (aliasMap.get(alias) != null) {
                        final var error = "Field '%s' and Field '%s' have the same alias '%s'";

                        throw new RuntimeException(String.format(error, aliasMap.get(alias), f.getName(), alias));
                    }

                    aliasMap.put(alias, f.getName());
                }
            }
        }
    }

    /**
     * Reads exactly 8 bytes and decodes them little-endian: bytes 05 00 00 00 00 00 00 00 give 5.
     */
    public static long readLong(ReadableByteChannel ch) throws IOException {
        byte b[] = readFully(ch, 8);
        DataInput in = new LittleEndianDataInputStream(new BufferedInputStream(new ByteArrayInputStream(b)));
        return in.readLong();
    }

    /**
     * Loops because a channel read may return fewer bytes than requested. End of stream before len
     * bytes throws EOFException. The returned array is exactly len bytes long.
     */
    public static byte[] readFully(ReadableByteChannel ch, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(len);
        int n;
        n = ch.read(bb);
        if (n < 0) {
            throw new EOFException();
        }
        while (bb.hasRemaining()) {
            n = ch.read(bb);
            if (n < 0) {
                throw new EOFException();
            }
        }
        return bb.array();
    }

    /**
     * Writes the value little-endian, matching readLong. flip sets position 0 and limit 8, and the
     * loop repeats because a channel may write only part of the buffer.
     */
    public static void writeLong(WritableByteChannel ch, long value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(value);
        bb.flip();
        while (bb.hasRemaining()) {
            ch.write(bb);
        }
    }
}
