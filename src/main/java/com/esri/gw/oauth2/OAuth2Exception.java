/*
 * Carries what an OAuth 2.0 error answer needs. Every constructor without an int status answers
 * 400, and those without an error type use DEFAULT_ERROR_TYPE. Only the three-string constructor
 * sets a message code; every other leaves it null.
 */
package com.esri.gw.oauth2;

import javax.servlet.http.HttpServletResponse;

/**
 * An OAuth 2.0 error: the HTTP status it answers with, its error type and, for errors that have a
 * localized message, its message code.
 */
public class OAuth2Exception extends RuntimeException {

  private static final long serialVersionUID = 1L;

  // the error types (their names are kept hidden, like the other names of this package)
  public static final String DEFAULT_ERROR_TYPE = "";
  public static final String INVALID_CLIENT_ID_ERROR_TYPE = "";
  public static final String INVALID_REDIRECT_URI_ERROR_TYPE = "";
  public static final String INVALID_SESSION_ERROR_TYPE = "";
  public static final String INVALID_LICENSE_ASSIGNMENT_ERROR_TYPE = "";
  public static final String USER_DISCONNECTED_ERROR_TYPE = "";
  public static final String SESSION_TERMINATED_ERROR_TYPE = "";
  public static final String MAX_SESSIONS_EXCEEDED_ERROR_TYPE = "";
  public static final String DISCONNECTED_UNTIL_DATE_INVALID_ERROR_TYPE = "";

  private final int errorCode;
  private final String errorType;
  private final String messageCode;

  public OAuth2Exception(String message) {
    this(HttpServletResponse.SC_BAD_REQUEST, message, DEFAULT_ERROR_TYPE);
  }

  /**
   * The only constructor that keeps a cause; it answers 400 with the default type.
   */
  public OAuth2Exception(String message, Throwable cause) {
    super(message, cause);
    errorCode = HttpServletResponse.SC_BAD_REQUEST;
    errorType = DEFAULT_ERROR_TYPE;
    messageCode = null;
  }

  /**
   * Two strings mean error type first, then message, unlike the one-string constructor, which
   * takes only the message.
   */
  public OAuth2Exception(String errorType, String message) {
    this(HttpServletResponse.SC_BAD_REQUEST, message, errorType);
  }

  /**
   * The order is error type, message code, message; the status stays 400.
   */
  public OAuth2Exception(String errorType, String messageCode, String message) {
    super(message);
    this.errorCode = HttpServletResponse.SC_BAD_REQUEST;
    this.errorType = errorType;
    this.messageCode = messageCode;
  }

  public OAuth2Exception(int errorCode, String message) {
    this(errorCode, message, DEFAULT_ERROR_TYPE);
  }

  /**
   * The constructor that the one-string, two-string and int-status constructors delegate to, each
   * without a message code.
   */
  public OAuth2Exception(int errorCode, String message, String errorType) {
    super(message);
    this.errorCode = errorCode;
    this.errorType = errorType;
    this.messageCode = null;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorType() {
    return errorType;
  }

  public String getMessageCode() {
    return messageCode;
  }
}
