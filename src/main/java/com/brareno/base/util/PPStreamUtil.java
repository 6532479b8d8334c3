/*
 * Provides stream helpers for reading a whole stream into a String, copying one stream to another,
 * gzip compressing and decompressing byte arrays, and null-tolerant close overloads. The close
 * overloads log failures instead of throwing, so the readers and the gzip methods call them from
 * finally blocks without hiding an earlier exception. readStreamToString closes the stream it is
 * given, while copy leaves both streams open for the caller.
 */
package com.brareno.base.util;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PPStreamUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPStreamUtil.class);

    public static String readStreamToString(InputStream inputStream) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader reader = null;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            // The reader uses the platform default charset, so non-default text encodings must be
            // decoded elsewhere.
            reader = new InputStreamReader(bufferedInputStream);

            StringBuilder stringBuilder = new StringBuilder();

            char[] buffer = new char[2048];

            // Reads up to 2048 chars per pass until read returns -1, and appends only the count
            // actually read, so an empty stream yields "".
            for (int nLength = reader.read(buffer); nLength != -1; nLength = reader.read(buffer)) {
                stringBuilder.append(buffer, 0, nLength);
            }

            return stringBuilder.toString();

        } finally {
            // Closing the wrapper also closes the caller's inputStream, so the stream cannot be
            // reused after this method.
            closeQuietly(bufferedInputStream);
            closeQuietly(reader);
        }
    }

    /**
     * Neither stream is flushed or closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read may fill less than the 8192-byte buffer, so only the first read bytes are written
        // each pass.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * A null stream is ignored and a close failure is only logged, which makes this usable in
     * finally blocks.
     */
    public static void closeQuietly(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            logger.e("close input stream failed", e);
        }
    }

    public static void closeQuietly(OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            logger.e("close output stream failed", e);
        }
    }

    public static void closeQuietly(Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            logger.e("close reader failed", e);
        }
    }

    public static void closeQuietly(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            logger.e("close writer failed", e);
        }

    }

    public static byte[] compress(byte[] text) throws IOException {
        // The output buffer starts at the input length, and a null text throws
        // NullPointerException before any stream is opened.
        ByteArrayOutputStream os = new ByteArrayOutputStream(text.length);
        GZIPOutputStream gos = new GZIPOutputStream(os);
        try {
            gos.write(text);
            // You must close before toByteArray or you might not get
            // all the data out.
            gos.close();
            // Clearing the reference makes the finally block skip a second close of the already
            // closed gzip stream.
            gos = null;
            return os.toByteArray();
        } finally {
            closeQuietly(gos);
            closeQuietly(os);
        }
    }

    private static byte[] decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        // The constructor reads the gzip header at once, so input that is not gzip throws
        // ZipException here, before the try block.
        GZIPInputStream gis = new GZIPInputStream(is, 1024);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[1024];
            // Copies decompressed data in 1024-byte chunks until end of stream, and the output
            // grows as needed.
            for (; ; ) {
                int bytesRead = gis.read(data);
                if (bytesRead == -1) {
                    break;
                }
                os.write(data, 0, bytesRead);
            }

            return os.toByteArray();
        } finally {
            closeQuietly(gis);
            closeQuietly(is);
        }
    }
}
