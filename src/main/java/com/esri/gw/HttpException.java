/*
 * Unchecked exception that carries an HTTP status and an optional message code along with the
 * message and cause. All eight constructors lead to the four-argument one. Those without a status
 * use 400 Bad Request, and those without a message code leave it null.
 */
package com.esri.gw;

import javax.servlet.http.HttpServletResponse;

/**
 * An error that ends a request with an HTTP status code, an optional message code
 * (the id of the error's message) and a message.
 */
public class HttpException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept exactly as passed; any int is accepted, including values that are not HTTP statuses.
     */
    private final int errorCode;
    private final String messageCode;

    public HttpException(int errorCode, String messageCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
        this.messageCode = messageCode;
    }

    public HttpException(int errorCode, String messageCode, String message)
    {
        this(errorCode, messageCode, message, null);
    }

    /**
     * The int or String type of the first argument picks the overload: new HttpException(404,
     * "text", e) sets status 404 with no message code, while new HttpException("code", "text", e)
     * sets status 400 with message code "code".
     */
    public HttpException(int errorCode, String message, Throwable cause)
    {
        this(errorCode, null, message, cause);
    }

    public HttpException(int errorCode, String message)
    {
        this(errorCode, null, message, null);
    }

    /**
     * Both String-first forms with a message code end with status 400 and keep the code for
     * getMessageCode.
     */
    public HttpException(String messageCode, String message, Throwable cause)
    {
        this(HttpServletResponse.SC_BAD_REQUEST, messageCode, message, cause);
    }

    public HttpException(String messageCode, String message)
    {
        this(HttpServletResponse.SC_BAD_REQUEST, messageCode, message, null);
    }

    public HttpException(String message, Throwable cause)
    {
        this(HttpServletResponse.SC_BAD_REQUEST, null, message, cause);
    }

    public HttpException(String message)
    {
        this(HttpServletResponse.SC_BAD_REQUEST, null, message, null);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessageCode()
    {
        return messageCode;
    }
}
