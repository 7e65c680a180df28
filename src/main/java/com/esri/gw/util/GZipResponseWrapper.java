/*
 * Wraps a response so its body goes through gzip. The first call to getOutputStream() or
 * getWriter() creates one compressing stream over the real output. After that, getWriter() throws
 * once getOutputStream() has been used, and getOutputStream() throws once getWriter() has.
 * flushBuffer() pushes the data written so far to the client, and close() must be called at the
 * end to finish the gzip stream.
 */
package com.esri.gw.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is compressed with gzip; close() ends the compressed stream.
 */
public class GZipResponseWrapper extends HttpServletResponseWrapper
{
    /**
     * Created on first use and shared by both output paths; the writer, when present, writes into
     * it.
     */
    private ServletOutputStream stream;
    private PrintWriter writer;

    public GZipResponseWrapper(final HttpServletResponse response)
    {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        // Repeated getOutputStream() calls return the same stream, but not once a writer exists.
        if(writer != null)
            throw new IllegalStateException("getWriter() was called already");
        return gzipStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
        if(writer == null)
        {
            if(stream != null)
                throw new IllegalStateException("getOutputStream() was called already");
            // The writer encodes characters with the response's encoding before they are
            // compressed.
            writer = new PrintWriter(new OutputStreamWriter(gzipStream(), getCharacterEncoding()));
        }
        return writer;
    }

    /** The length is that of the compressed body, which is not known beforehand. */
    @Override
    public void setContentLength(final int length)
    {
    }

    /** The length is that of the compressed body, which is not known beforehand. */
    @Override
    public void setContentLengthLong(final long length)
    {
    }

    @Override
    public void flushBuffer() throws IOException
    {
        // Only one of writer and stream is ever used; flushing the writer also flushes the stream
        // under it.
        if(writer != null)
            writer.flush();
        else if(stream != null)
            stream.flush();
    }

    /**
     * Writes the rest of the compressed body.
     */
    public void close() throws IOException
    {
        // Closing ends the gzip data by writing its trailer; without this the client gets a
        // truncated body.
        if(writer != null)
            writer.close();
        else if(stream != null)
            stream.close();
    }

    private ServletOutputStream gzipStream() throws IOException
    {
        if(stream == null)
        {
            final HttpServletResponse response = (HttpServletResponse)getResponse();
            // The header is set before the real output stream is taken, while the response can
            // still change headers.
            response.setHeader("Content-Encoding", "gzip");
            final ServletOutputStream target = response.getOutputStream();
            // With syncFlush set to true, flush() pushes the compressed data written so far to the
            // client instead of holding it in the compressor.
            final GZIPOutputStream gzip = new GZIPOutputStream(target, true);
            stream = new ServletOutputStream()
            {
                @Override
                public void write(final int b) throws IOException
                {
                    gzip.write(b);
                }

                @Override
                public void write(final byte[] b, final int off, final int len) throws IOException
                {
                    gzip.write(b, off, len);
                }

                @Override
                public void flush() throws IOException
                {
                    gzip.flush();
                }

                @Override
                public void close() throws IOException
                {
                    gzip.close();
                }

                // isReady and setWriteListener pass through to the real stream, so non-blocking
                // writes follow its state.
                @Override
                public boolean isReady()
                {
                    return target.isReady();
                }

                @Override
                public void setWriteListener(final WriteListener listener)
                {
                    target.setWriteListener(listener);
                }
            };
        }
        return stream;
    }
}
