/*
 * Copies data between strings, byte arrays and streams in fixed-size chunks. Reads build their
 * result in memory until end of stream; writes buffer the output, flush it and then close the
 * caller's stream as well. Character conversions use charset names held in the decoded string
 * table, and the null checks throw NullPointerException with messages from the same table.
 */
package com.esri.gw.collaboration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {

    private static final String tag;

    /**
     * Chunk size for character reads and stream copies, and the default byte chunk size.
     */
    private static final int bufferSize = 1024;

    private static final String[] strings;

    // decodes the XOR-masked string constants
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[index] = new String(chars).intern();
        }
        // The first decoded value becomes tag, so strings[n] below holds decoded entry n + 1.
        tag = decoded[0];
        String[] values = new String[7];
        System.arraycopy(decoded, 1, values, 0, 7);
        strings = values;
    }

    public static String readStringFromStream(InputStream inStream) throws Exception {
        if (inStream == null) {
            // Reading stops at end of stream; the input stream is left open for the caller to
            // close.
            throw new NullPointerException(strings[1]);
        }

        InputStreamReader is = new InputStreamReader(inStream, strings[2]);
        BufferedReader rd = new BufferedReader(is);

        StringBuilder sb = new StringBuilder();
        char buffer[] = new char[bufferSize];
        int amountRead;
        while ((amountRead = rd.read(buffer, 0, buffer.length)) != -1) {
            sb = sb.append(buffer, 0, amountRead);
        }
        return sb.toString();
    }

    public static byte[] readBytesFromStream(InputStream inStream, int length) throws Exception {
        if (inStream == null) {
            throw new NullPointerException(strings[4]);
        }

        // A negative length means no chunk size was given: a FileInputStream uses available(), any
        // other stream uses 1024.
        if (length < 0) {
            if (inStream instanceof FileInputStream) {
                FileInputStream fis = (FileInputStream) inStream;
                length = fis.available();
            } else {
                length = bufferSize;
            }
        }

        // Returns an empty array without reading, which also happens when available() reports 0
        // for a file.
        if (length == 0) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            final BufferedInputStream bin = new BufferedInputStream(inStream, 64 * 1024 - 1);
            final BufferedOutputStream bout = new BufferedOutputStream(baos, 64 * 1024 - 1);
            // length sets only the chunk size, not a limit; for example length 4096 reads
            // 4096-byte chunks until end of stream, so the result can be longer than length.
            byte buffer[] = new byte[length];
            int amountRead;
            while ((amountRead = bin.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, amountRead);
            }
            bout.flush();
            return baos.toByteArray();
        } finally {
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }
    }

    public static byte[] readBytesFromStream(InputStream inStream) throws Exception {
        // Passes -1 so the chunk size is chosen from the stream type as above.
        return readBytesFromStream(inStream, -1);
    }

    public static void writeStringToStream(String data, OutputStream outStream) throws Exception {
        if (outStream == null || data == null) {
            throw new NullPointerException(strings[5]);
        }

        final BufferedOutputStream out = new BufferedOutputStream(outStream);
        out.write(data.getBytes(Charset.forName(strings[6])));
        out.flush();
        // Closing the wrapper closes outStream too, so the caller's stream cannot be written to
        // after this call.
        out.close();
        outStream.close();
    }

    public static void writeBytesToStream(byte[] data, OutputStream outStream) throws Exception {
        if (outStream == null || data == null) {
            throw new NullPointerException(strings[3]);
        }

        // Same close behaviour as writeStringToStream, but the bytes are written as given with no
        // charset conversion.
        final BufferedOutputStream out = new BufferedOutputStream(outStream);
        out.write(data);
        out.flush();
        out.close();
        outStream.close();
    }

    public static void writeToStream(InputStream inStream, OutputStream outStream) throws Exception {
        byte buffer[] = new byte[bufferSize];
        final BufferedOutputStream bos = new BufferedOutputStream(outStream);
        final BufferedInputStream bis = new BufferedInputStream(inStream);
        int amountRead;
        while ((amountRead = bis.read(buffer)) != -1) {
            bos.write(buffer, 0, amountRead);
        }
        bos.flush();
        // Both streams are closed only after a full copy; if read or write throws, neither is
        // closed here.
        bos.close();
        bis.close();
    }

    /**
     * Copies 1024 bytes at a time straight between the caller's streams without extra buffering,
     * then flushes and closes both.
     */
    public static void writeToStreamNoBuffer(InputStream inStream, OutputStream outStream) throws Exception {
        byte buffer[] = new byte[bufferSize];
        int amountRead;
        while ((amountRead = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, amountRead);
        }
        outStream.flush();
        outStream.close();
        inStream.close();
    }

    public static InputStream convertToStream(String data) throws Exception {
        // A null data argument throws NullPointerException from getBytes; the returned stream
        // needs no closing to free resources.
        return new ByteArrayInputStream(data.getBytes(strings[0]));
    }

}
