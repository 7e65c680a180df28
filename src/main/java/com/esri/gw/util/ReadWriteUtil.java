package com.esri.gw.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Reads streams into memory and copies them to files and responses.
 */
public final class ReadWriteUtil
{
    private static final int BUFFER_SIZE = 8192;

    private ReadWriteUtil()
    {
    }

    /**
     * All the bytes of the stream; the stream is left open.
     */
    public static byte[] readFromStream(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, -1);
        return out.toByteArray();
    }

    /**
     * All the bytes of the stream, refused once there are more than maxBytes; the stream is left open.
     */
    public static byte[] readMaxBytesFromStream(final InputStream in, final long maxBytes) throws IOException, BytesExceededException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(copy(in, out, maxBytes) > maxBytes)
            throw new BytesExceededException("More than " + maxBytes + " bytes");
        return out.toByteArray();
    }

    /**
     * Copies the stream into the response's body and closes the stream.
     */
    public static void writeResponse(final InputStream in, final HttpServletResponse response) throws IOException
    {
        try(InputStream source = in)
        {
            copy(source, response.getOutputStream(), -1);
        }
        response.getOutputStream().flush();
    }

    /**
     * Copies the stream into the file at that path; the stream is left open.
     */
    public static void writeToFileNoInputStreamClose(final InputStream in, final String path) throws IOException
    {
        try(OutputStream out = new FileOutputStream(path))
        {
            copy(in, out, -1);
        }
    }

    /** Copies until the end of the stream, or until more than limit bytes were read (limit < 0: no limit); returns the count. */
    private static long copy(final InputStream in, final OutputStream out, final long limit) throws IOException
    {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while((read = in.read(buffer)) != -1)
        {
            count += read;
            if(limit >= 0 && count > limit)
                return count;
            out.write(buffer, 0, read);
        }
        return count;
    }
}
