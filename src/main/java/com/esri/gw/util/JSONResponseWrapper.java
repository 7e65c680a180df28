package com.esri.gw.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.IOUtils;

public class JSONResponseWrapper extends HttpServletResponseWrapper
{
  /**
   * The original HttpServletResponse associated with this wrapper.
   */
  protected HttpServletResponse origResponse = null;

  /**
   * This is the stream that is actually used by the servlet.
   */
  protected ServletOutputStream stream = null;

  /**
   * This is the writer that the servlet can use.
   */
  protected PrintWriter writer = null;

  /**
   * True if we are pretty-printing the JSON.
   */
  protected boolean pretty = false;

  /**
   * Don't apply any pretty or JSONP handling.
   */
  protected boolean passthrough = false;

  /**
   * The JSONP header. Null if not using JSONP.
   */
  protected String header;

  /**
   * The JSONP footer. Null if not using JSONP.
   */
  protected String footer;

  /**
   * The content-type to set when the stream is created, if any.
   */
  protected String contentType;

  /**
   * String constants, decoded once when the class is loaded.
   */
  private static final String[] strings;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];

    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();

      // Each character is XORed with a key that repeats every five characters
      for (int i = 0; i < chars.length; i++) {
        int key;

        switch (i % 5) {
          case 0:
            key = 61;
            break;
          case 1:
            key = 28;
            break;
          case 2:
            key = 110;
            break;
          case 3:
            key = 91;
            break;
          default:
            key = 28;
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
   * Constructor: Wraps a response and does handling accordingly.
   *
   * @param response The response to wrap.
   * @param header The JSONP header. Null if don't want a header.
   * @param footer The JSONP footer. Null if don't want a footer.
   * @param contentType The content-type to set for this response when the stream is created.
   * @param pretty Indicates if we are pretty printing the JSON.
   * @param passthrough Don't apply any pretty or JSONP handling.
   */
  public JSONResponseWrapper(HttpServletResponse response, String header, String footer, String contentType,
    boolean passthrough, boolean pretty) {
    super(response);
    origResponse = response;
    this.header = header;
    this.footer = footer;
    this.pretty = pretty;
    this.passthrough = passthrough;
    this.contentType = contentType;
    super.setHeader(strings[9], strings[7]);
    super.setHeader(strings[10], strings[8]);
    super.setHeader(strings[11], strings[12]);
  }

  //~--- methods --------------------------------------------------------------

  /**
   * Close and flush if initialized.
   */
  public void close() {
    try {
      if (stream == null) {
        if (!GWUtil.isEmpty(header)) {
          if (!GWUtil.isEmpty(footer)) {    // Write out empty signal
            stream = createStream();
            stream.close();
          }
        }
      }
    } catch (Exception err) {
      // Errors while closing are ignored
    } finally {
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Override the header setting. When a specific header is set, some other headers are cleared first.
   *
   * @param name The header name.
   * @param value The header value.
   */
  @Override public void setHeader(String name, String value) {
    try {
      if (!GWUtil.isEmpty(name) && name.equalsIgnoreCase(strings[2])) {
        super.setHeader(strings[4], null);
        super.setHeader(strings[3], null);
        super.setHeader(strings[1], null);
      }
    } catch (IllegalStateException err) {
      throw err;
    }

    super.setHeader(name, value);
  }

  /**
   * Flush the writer and the stream, if they exist.
   *
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public void flushBuffer() throws IOException {
    if (writer != null) {
      writer.flush();
    }

    try {
      if (stream != null) {
        stream.flush();
      }
    } catch (IOException err) {
      throw err;
    }
  }

  /**
   * Allow client to get the output stream.
   *
   * @return Requested stream.
   *
   * @throws java.io.IOException if a problem occurs.
   */
  @Override public ServletOutputStream getOutputStream()
    throws IOException {
    if (writer != null) {
      throw new IllegalStateException(strings[0]);
    }

    try {
      if (stream == null) {
        stream = createStream();
      }
    } catch (IOException err) {
      throw err;
    }

    return stream;
  }

  /**
   * Override this method to add in our stream for JSONP and pretty printing.
   * @throws java.io.IOException if a problem occurs.
   * @return The writer.
   */
  @Override public PrintWriter getWriter() throws IOException {
    if (writer != null) {
      return writer;
    }

    if (stream != null) {
      throw new IllegalStateException(strings[5]);
    }

    stream = createStream();
    writer = new PrintWriter(new OutputStreamWriter(stream, strings[6]));

    return writer;
  }

  /**
   * Set the content type on the wrapped response.
   *
   * @param type The content type to set.
   */
  @Override public void setContentType(String type) {
    super.setContentType(type);
  }

  /**
   * Ignore any requests to set the content length since we don't know what it'll be.
   *
   * @param length The intended content length.
   */
  @Override public void setContentLength(int length) {}

  /**
   * Create our JSONResponseStream using the params given in the constructor.
   *
   * @return Our stream to be used.
   *
   * @throws java.io.IOException if a problem occurs.
   */
  private ServletOutputStream createStream()
    throws IOException {
    if (contentType != null) {
      super.setContentType(contentType);
    }

    return new JSONResponseStream(origResponse, header, footer, passthrough, pretty);
  }
}
