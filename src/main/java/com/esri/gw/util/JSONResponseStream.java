package com.esri.gw.util;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * A wrapper for ServletOutputStream that allows JSONP and pretty-printing for JSON.
 */
public class JSONResponseStream extends ServletOutputStream
{
  /* Class members */

  /**
   * The original HttpServletResponse associated with this wrapper.
   */
  protected HttpServletResponse response = null;

  /**
   * The output stream to be used by the servlet.
   */
  protected OutputStream output = null;

  /**
   * The JSONP header. Wrapping the contents of this stream in a callback function.
   */
  protected String header = null;

  /**
   * The JSONP footer. Wrapping the contents of this stream in a callback function.
   */
  protected String footer = null;

  /**
   * True if we have not written anything yet. Used to indicate when to write out the JSONP header.
   */
  protected boolean firstWrite = true;

  /**
   * A count of bytes written. Used to determine whether anything but the JSONP header and footer was written.
   */
  protected long byteCount = 0;

  /**
   * String constants, decoded once when the class is loaded.
   */
  private static final String[] strings;

  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];

    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();

      // Each character is XORed with a key that repeats every five characters
      for (int i = 0; i < chars.length; i++) {
        int key;

        switch (i % 5) {
          case 0:
            key = 100;
            break;
          case 1:
            key = 121;
            break;
          case 2:
            key = 109;
            break;
          case 3:
            key = 100;
            break;
          default:
            key = 5;
            break;
        }

        chars[i] = (char) (chars[i] ^ key);
      }

      decoded[n] = new String(chars).intern();
    }

    strings = decoded;
  }

  //~--- constructors ---------------------------------------------------------

  /**
   * Constructor
   *
   * @param response The HttpServletResponse object to wrap. The output stream will be retrieved by this
   * constructor and used internally.
   * @param header The JSONP header. Null if don't want a header.
   * @param footer The JSONP footer. Null if don't want a footer.
   * @param passthrough Don't apply any pretty, etc. handling
   * @param pretty Whether to pretty-print the data.
   * @throws java.io.IOException if a problem occurs.
   */
  public JSONResponseStream(HttpServletResponse response, String header, String footer, boolean passthrough,
    boolean pretty)
    throws IOException {
    this.response = response;
    this.header = header;
    this.footer = footer;

    try {
      if (passthrough) {
        output = response.getOutputStream();
      } else if (pretty) {
        // Strip the whitespace first, then pretty-print the compacted data
        output = new CompactOutputStream(new PrettyOutputStream(new BufferedOutputStream(response.getOutputStream())));
      } else {
        output = new CompactOutputStream(new BufferedOutputStream(response.getOutputStream()));
      }
    } catch (IOException err) {
      throw err;
    }
  }

  //~--- methods --------------------------------------------------------------

  /** Ready when the wrapped response's stream is. */
  @Override public boolean isReady() {
    try {
      return response.getOutputStream().isReady();
    } catch (IOException err) {
      return false;
    }
  }

  /** Non-blocking writes go to the wrapped response's stream. */
  @Override public void setWriteListener(WriteListener listener) {
    try {
      response.getOutputStream().setWriteListener(listener);
    } catch (IOException err) {
      throw new IllegalStateException(err);
    }
  }

  /**
   * Release all resources and flush any data.
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void close() throws IOException {
    try {
      if ((byteCount == 0) && !GWUtil.isEmpty(header) && !GWUtil.isEmpty(footer)) {    // Both header and footer, nothing written - empty JSON
        output.write(header.getBytes(strings[6]));
        output.write(strings[5].getBytes(strings[2]));
        output.write(footer.getBytes(strings[4]));
      } else if (!GWUtil.isEmpty(footer)) {    // Close the JSONP wrapping
        output.write(footer.getBytes(strings[3]));
      }

      output.close();
    } catch (IOException err) {
      throw err;
    }
  }

  /**
   * Flush all data in the buffer.
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void flush() throws IOException {
    try {
      output.flush();
    } catch (IOException err) {
      throw err;
    }
  }

  /**
   * Write byte. If this is the first thing written to the stream and the header is set, the header is
   * written before the byte.
   * @param b The byte to write.
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void write(int b) throws IOException {
    try {
      if (firstWrite && !GWUtil.isEmpty(header)) {
        output.write(header.getBytes(strings[1]));
        firstWrite = false;
      }

      byteCount++;
      output.write(b);
    } catch (IOException err) {
      throw err;
    }
  }

  /**
   * Write chunk of bytes. If this is the first thing written to the stream and the header is set, the header
   * is written before the bytes.
   * @param b The buffer to write. Can be a string.
   * @param off Offset into the buffer.
   * @param len Number of bytes to write.
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void write(byte[] b, int off, int len) throws IOException {
    try {
      if (firstWrite && !GWUtil.isEmpty(header)) {
        output.write(header.getBytes(strings[0]));
        firstWrite = false;
      }

      byteCount += len;
      output.write(b, off, len);
    } catch (IOException err) {
      throw err;
    }
  }

  /**
   * Write bytes
   * @param b The buffer to write.
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * A worker filter for formatting JSON in a compact way.
   */
  private class CompactOutputStream extends FilterOutputStream
  {
    /* Class members */

    protected OutputStream output;

    /**
     * True if we're not converting any spaces because we're in a quoted string.
     */
    protected boolean inQuote = false;

    /**
     * True if we were in an escape in a previous loop.
     */
    protected boolean escape = false;

    //~--- constructors -------------------------------------------------------

    /**
     * Constructor: Call super and save variables.
     * @param out The output stream.
     */
    public CompactOutputStream(OutputStream out) {
      super(out);
      output = out;
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Close the stream.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void close()
      throws IOException {
      try {
        flush();
        output.close();
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Flush the buffers.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void flush()
      throws IOException {
      try {
        output.flush();
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Write out a byte.
     *
     * @param b The byte to write.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(int b)
      throws IOException {
      char nextChar = (char) b;

      try {
        if ((nextChar <= ' ') &&!inQuote) {    // Suppress all whitespace outside of quotes
          return;
        }

        if ((nextChar == '\"') &&!escape) {
          inQuote = !inQuote;
        }

        if (escape) {
          escape = false;
        } else if (nextChar == '\\') {
          escape = true;
        }

        // Write out the character
        output.write(nextChar);
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Write an array of bytes.
     *
     * @param b Buffer to write.
     * @param off Offset into the buffer.
     * @param len Number of bytes to write.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(byte b[], int off, int len)
      throws IOException {
      for (int i = off; i < (len + off); i++) {
        write(b[i]);
      }
    }

    /**
     * Write bytes
     * @param b The buffer to write.
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
  }


  /**
   * A worker filter for formatting JSON in a prettier way.
   */
  private class PrettyOutputStream extends FilterOutputStream
  {
    /* Class members */

    // Number of spaces to indent each new nested block
    protected final static int indentspacing = 2;

    // The current number of spaces to indent.
    protected int indent = 0;
    protected OutputStream output;

    /**
     * True if we not inserting newlines and spaces because we're in a quoted string.
     */
    protected boolean inQuote = false;

    /**
     * True if we were in an escape in a previous loop.
     */
    protected boolean escape = false;

    //~--- constructors -------------------------------------------------------

    /**
     * Constructor: Call super and save variables.
     * @param out The output stream.
     */
    public PrettyOutputStream(OutputStream out) {
      super(out);
      output = out;
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Close the stream.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void close()
      throws IOException {
      try {
        flush();
        output.close();
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Flush the buffers.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void flush()
      throws IOException {
      try {
        output.flush();
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Write out a byte.
     *
     * @param b The byte to write.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(int b)
      throws IOException {
      char nextChar = (char) b;
      boolean newlineBefore = false;
      boolean newlineAfter = false;
      boolean spaceAfter = false;

      try {
        if ((nextChar == '\"') &&!escape) {
          inQuote = !inQuote;
        }

        if (escape) {
          escape = false;
        } else if (nextChar == '\\') {
          escape = true;
        }

        // Where do we need to add whitespace and newlines
        if (((nextChar == '[') || (nextChar == '{')) &&!inQuote) {
          indent += indentspacing;
          newlineAfter = true;
        }

        if (((nextChar == ']') || (nextChar == '}')) &&!inQuote) {
          indent -= indentspacing;
          newlineBefore = true;
        }

        if ((nextChar == ',') &&!inQuote) {
          newlineAfter = true;
        }

        if ((nextChar == ':') &&!inQuote) {
          spaceAfter = true;
        }

        // Write out any pre newlines and whitespace
        if (newlineBefore) {
          output.write('\n');

          for (int i = 0; i < indent; i++) {
            output.write(' ');
          }
        }

        // Now write out the character
        try {
          output.write(nextChar);

          // Now any post whitespace
          if (spaceAfter) {
            output.write(' ');
          }
        } catch (IOException err) {
          throw err;
        }

        if (newlineAfter) {
          output.write('\n');

          for (int i = 0; i < indent; i++) {
            output.write(' ');
          }
        }
      } catch (IOException err) {
        throw err;
      }
    }

    /**
     * Write an array of bytes.
     *
     * @param b Buffer to write.
     * @param off Offset into the buffer.
     * @param len Number of bytes to write.
     *
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(byte b[], int off, int len)
      throws IOException {
      for (int i = off; i < (off + len); i++) {
        write(b[i]);
      }
    }

    /**
     * Write bytes
     * @param b The buffer to write.
     * @throws java.io.IOException if a problem occurs.
     */
    @Override public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
  }
}
