/*
 * Small file and stream helpers used by the install code and the tests: recursive delete, buffered
 * copy, and reading and writing UTF-8 strings.
 */
package com.autonavi.smarteye.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件与流工具
 */
public class IOUtil {
    private static final int BUFFER_SIZE = 8192;

    /**
     * 删除文件或整个目录
     */
    public static void deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles() returns null for a plain file, which ends the recursion. For a directory the
        // children go first, because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
        // The delete result is not checked, so a file that cannot be removed stays in place
        // without an error.
        file.delete();
    }

    /**
     * 拷贝到输入流结束，不关闭任何一个流
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Reads up to 8192 bytes per pass until read returns -1. A 20000-byte input takes three
        // writes of 8192, 8192 and 3616 bytes.
        for (int n; (n = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void writeStr(OutputStream output, String str) throws IOException {
        output.write(str.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    public static String readStr(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // The whole stream is buffered before decoding, so a multi-byte UTF-8 character that
        // straddles two reads still decodes correctly.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
