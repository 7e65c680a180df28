/*
 * Builds a GWRequest for a servlet request, stores it as a request attribute, and returns an
 * already stored attribute value when one is present. getGWRequest reads any multipart body
 * through parseUploadRequest, picks the response format from a parameter, parses the URI, and
 * copies identity fields from the security manager's request handler. getGWRequestWithNoUser does
 * only the format and URI steps. parseUploadRequest chooses a byte limit from the URI, and for
 * some proxy requests hands off to collectFormFields, which streams only form fields. Messages and
 * patterns come from lookupStrings, which the static block fills once when the class loads.
 */
package com.esri.gw;

import com.esri.gw.content.ContentUtil;
import com.esri.gw.content.GWFileItem;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AuthenticatedUser;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.util.GWUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWRequestFactory {
  private static final Log log = LogFactory.getLog(GWRequestFactory.class);
  private final GWSecurityManager securityManager;
  /**
   * Makes disk-backed items for parsed uploads with a 10240-byte threshold, so smaller parts stay
   * in memory and larger ones are written under tempDir.
   */
  private final DiskFileItemFactory fileItemFactory;
  /**
   * Upload limit in megabytes for URIs matching table patterns 7 or 8; parseUploadRequest
   * multiplies it by 1024 twice, so 100 becomes 104857600 bytes.
   */
  private final long maxUploadSize;
  /**
   * Megabyte limit for every other upload, and also for those URIs when GWException.flowGuard is
   * set.
   */
  private final long defaultMaxFileSize;

  public GWRequestFactory(GWSecurityManager securityManager, long maxUploadSize, long defaultMaxFileSize, String tempDir) {
    this.securityManager = securityManager;
    this.fileItemFactory = new DiskFileItemFactory(10240, new File(tempDir));
    this.maxUploadSize = maxUploadSize;
    this.defaultMaxFileSize = defaultMaxFileSize;
  }

  /**
   * Builds a new request only when no stored one is found, and stores it before any parsing. It
   * then fills it in order: upload items, format, URI tokens, then user fields. Any exception from
   * parseUploadRequest for a bad or oversized body propagates.
   */
  public GWRequest getGWRequest(HttpServletRequest request, HttpServletResponse response) {
    GWRequest gwRequest = (GWRequest)request.getAttribute(lookupStrings[1]);
    if (gwRequest != null) {
      return gwRequest;
    } else {
      gwRequest = new GWRequest();
      request.setAttribute(lookupStrings[0], gwRequest);
      if (ContentUtil.isMultipartRequest(request)) {
        gwRequest.multipartRequestItems = this.parseUploadRequest(request);
      }

      String formatParam = GWUtil.getParamIgnoreCase("", request);
      // A missing parameter falls back to a default format name from the table; a name GWFormat
      // does not recognise gives null, which is replaced by unknown below, so format is never
      // null.
      GWFormat gwFormat = GWFormat.getFormat(formatParam == null ? lookupStrings[2] : formatParam);
      if (gwFormat == null) {
        gwFormat = GWFormat.unknown;
      }

      gwRequest.format = gwFormat;
      gwRequest.parseRequestUri(request);
      // The handler may return null, and then username, token and the other identity fields keep
      // their defaults.
      AuthenticatedUser authenticatedUser = this.securityManager.getSecurityRequestHandler().extractUserFromRequest(request, response);
      if (authenticatedUser != null) {
        gwRequest.username = authenticatedUser.getUsername();
        gwRequest.userImpersonated = authenticatedUser.isImpersonated();
        gwRequest.clientId = authenticatedUser.getClientId();
        gwRequest.deviceId = authenticatedUser.getDeviceId();
        gwRequest.weakToken = authenticatedUser.isWeakToken();
        gwRequest.serverId = authenticatedUser.getServerId();
        gwRequest.authTier = authenticatedUser.getAuthTier();
        gwRequest.token = authenticatedUser.getToken();
      }

      return gwRequest;
    }
  }

  /**
   * The request's format and path tokens, without its user and without reading its upload: what the
   * filters before the servlet need. The request made by getGWRequest is taken when there is one.
   */
  public GWRequest getGWRequestWithNoUser(HttpServletRequest request, HttpServletResponse response) {
    // Unlike getGWRequest, this method neither stores the new object as an attribute nor reads the
    // body, so when nothing is stored each call builds a fresh one.
    GWRequest gwRequest = (GWRequest)request.getAttribute(lookupStrings[1]);
    if (gwRequest != null) {
      return gwRequest;
    }
    gwRequest = new GWRequest();
    String formatParam = GWUtil.getParamIgnoreCase("", request);
    GWFormat gwFormat = GWFormat.getFormat(formatParam == null ? lookupStrings[2] : formatParam);
    gwRequest.format = gwFormat == null ? GWFormat.unknown : gwFormat;
    gwRequest.parseRequestUri(request);
    return gwRequest;
  }

  /**
   * Parses a multipart body into items under a total size limit, turning failures into GWException
   * or an HTTP 413 HttpException.
   */
  public List<FileItem> parseUploadRequest(HttpServletRequest request) {
    ServletFileUpload upload = new ServletFileUpload(this.fileItemFactory);

    upload.setHeaderEncoding(lookupStrings[3]);
    // Two URI patterns get the larger maxUploadSize, but when GWException.flowGuard is set the
    // default limit overrides it, so both branches then end at defaultMaxFileSize.
    if (request.getRequestURI().matches(lookupStrings[8]) || request.getRequestURI().matches(lookupStrings[7])) {
      upload.setSizeMax(this.maxUploadSize * 1024L * 1024L);
      if (GWException.flowGuard) {
        upload.setSizeMax(this.defaultMaxFileSize * 1024L * 1024L);
      }
    } else {
      upload.setSizeMax(this.defaultMaxFileSize * 1024L * 1024L);
    }

    // When the method equals table entry 4 and ContentUtil reports a service-proxy URI, the body
    // is streamed and only form fields are kept; any failure there is logged and rethrown as
    // GWException.
    if (lookupStrings[4].equalsIgnoreCase(request.getMethod()) && ContentUtil.isServiceProxyUri(request.getRequestURI())) {
      try {
        return this.collectFormFields(request, upload);
      } catch (Exception e) {
        log.error(lookupStrings[11], e);
        throw new GWException(lookupStrings[6], e);
      }
    }

    try {
      return upload.parseRequest(request);
    } catch (FileUploadBase.SizeLimitExceededException e) {
      PortalLogger.debug(e);
      PortalLogger.log(Level.SEVERE, GWLogCode.MAXIMUM_FILE_SIZE_EXCEEDED_FAILED_TO_UPLOAD_ITEM.params(e.getLocalizedMessage()));
      log.error(lookupStrings[9] + e.getMessage());
      throw new HttpException(413, lookupStrings[5]);
    } catch (Exception e) {
      throw new GWException(lookupStrings[10], e);
    }
  }

  /**
   * Walks the body as a stream, so parts are not stored through the disk item factory. Each form
   * field becomes a GWFileItem holding its value as a string with size -1, and file parts are
   * skipped. A null iterator yields an empty list.
   */
  private List<FileItem> collectFormFields(HttpServletRequest request, ServletFileUpload upload) throws Exception {
    boolean stopAfterFirst = GWException.flowGuard;
    List<FileItem> items = new ArrayList<>();
    FileItemIterator iterator = upload.getItemIterator(request);
    if (iterator == null) {
      return items;
    }

    while (iterator.hasNext()) {
      FileItemStream item = iterator.next();
      if (item != null && item.isFormField()) {
        String id = item.getFieldName();
        String value = Streams.asString(item.openStream());
        items.add(new GWFileItem(item.getFieldName(), id, item.getName(), -1L, null, value, true));
      }
      // With flowGuard set, the loop ends after the first part whether or not it was a form field,
      // so at most one item is returned.
      if (stopAfterFirst) {
        break;
      }
    }
    return items;
  }

  /**
   * Twelve entries, read by index in the methods above; assigned only once the static block has
   * filled every slot.
   */
  private static String[] lookupStrings;

  // Decodes the class's string table.
  static {
    // Each outer pass turns encoded into value and stores it at slot, and the switch on current
    // then picks the next slot and case. The first pass has current -1, so default fills slot 0,
    // case 0 fills slot 1, and so on until case 10 fills slot 11 and publishes the table.
    String[] table = new String[12];
    String[] target = table;
    int slot = 0;
    String encoded = "";
    int next = -1;
    outer:
    while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int ready;
      if (length == 1) {
        ready = 0;
      } else {
        ready = 1;
      }
      while (true) {
        if (ready == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // The key depends on the character's index mod 5, so index 7 gets key 50 and index 10
            // gets key 100.
            switch (pos % 5) {
              case 0:
                key = 100;
                break;
              case 1:
                key = 43;
                break;
              case 2:
                key = 50;
                break;
              case 3:
                key = 101;
                break;
              default:
                key = 61;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            // end is the buffer length, so for a non-empty buffer one character is processed per
            // entry before control returns to the end check.
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          ready = 1;
          continue;
        }
        if (end <= pos) {
          // Interning makes equal table strings share one instance.
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[slot] = value;
              target = table;
              slot = 2;
              encoded = "";
              next = 1;
              continue outer;
            case 1:
              target[slot] = value;
              target = table;
              slot = 3;
              encoded = "";
              next = 2;
              continue outer;
            case 2:
              target[slot] = value;
              target = table;
              slot = 4;
              encoded = "";
              next = 3;
              continue outer;
            case 3:
              target[slot] = value;
              target = table;
              slot = 5;
              encoded = "";
              next = 4;
              continue outer;
            case 4:
              target[slot] = value;
              target = table;
              slot = 6;
              encoded = "";
              next = 5;
              continue outer;
            case 5:
              target[slot] = value;
              target = table;
              slot = 7;
              encoded = "";
              next = 6;
              continue outer;
            case 6:
              target[slot] = value;
              target = table;
              slot = 8;
              encoded = "";
              next = 7;
              continue outer;
            case 7:
              target[slot] = value;
              target = table;
              slot = 9;
              encoded = "";
              next = 8;
              continue outer;
            case 8:
              target[slot] = value;
              target = table;
              slot = 10;
              encoded = "";
              next = 9;
              continue outer;
            case 9:
              target[slot] = value;
              target = table;
              slot = 11;
              encoded = "";
              next = 10;
              continue outer;
            case 10:
              target[slot] = value;
              lookupStrings = table;
              break outer;
            default:
              target[slot] = value;
              target = table;
              slot = 1;
              encoded = "";
              next = 0;
              continue outer;
          }
        }
        ready = 0;
      }
    }
  }
}
