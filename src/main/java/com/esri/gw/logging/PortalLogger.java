/*
 * Writes log lines through a commons-logging Log, each built from fixed text fragments, a log code
 * value, the current user name from UserContext and a message. The fragments are computed once,
 * when the class initialises, by passing literals through decode. log maps each Level one step
 * more severe onto the commons-logging methods (SEVERE to fatal, INFO to warn, DEBUG to trace).
 * The three debug overloads always write at trace with the GENERIC code.
 */
package com.esri.gw.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Portal logger
 */
public class PortalLogger {

    /** The Constant portal. */
    public static final boolean portal = true;
    
    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(PortalLogger.class);
    
    /** The Constant textB. */
    private static final String textB = decode("");
    
    /** The Constant textC. */
    private static final String textC = decode("");
    
    /** The Constant textD. */
    private static final String textD = decode("");
    
    /** The message fragments. */
    private static final String[] TEXTS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes an XOR-obfuscated string literal.
     *
     * @param text the encoded text
     * @return the decoded text
     */
    private static String decode(final String text) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so the
        // keys repeat every five characters; for index 7, 7 % 5 = 2 selects the case 2 key. XOR is
        // its own inverse, so applying the routine twice returns the input.
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern hands back the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Log.
     *
     * @param level the level
     * @param logCode the log code
     */
    public static void log(final Level level, final LogCode logCode) {
        // A null user name becomes empty text so the concatenation does not insert the word null.
        String user = UserContext.getUserName();
        if(user == null)
            user = "";
        // The fragments are used out of index order: 3, code value, 5, user, 4, message.
        final String message = TEXTS[3] + logCode.value()+ TEXTS[5] + user + TEXTS[4] + logCode.message();
        // A null level makes the enum switch throw NullPointerException; any Level value not
        // listed here logs nothing.
        switch(level)
        {
            case SEVERE:
                LOG.fatal(message);
                break;
            case WARNING:
                LOG.error(message);
                break;
            case INFO:
                LOG.warn(message);
                break;
            case FINE: 
                LOG.info(message); 
                break;
            case VERBOSE:
                LOG.debug(message);
                break;
            case DEBUG:
                LOG.trace(message);

                break;
        }  
    }
    
    /**
     * Debug.
     *
     * @param t the t
     */
    public static void debug(final Throwable t) {
        // A null throwable is ignored and nothing is logged.
        if (t == null) {
            return;
        }
        String user = UserContext.getUserName();
        if(user == null)
            user = "";
        // getLocalizedMessage may return null, which then appears as the text null in the line.
        final String message = TEXTS[2] + GWLogCode.GENERIC.value() + TEXTS[0] + user + TEXTS[1] + t.getLocalizedMessage();
        // Passing t attaches its stack trace to the trace entry.
        LOG.trace(message, t);
    }

    /**
     * Debug.
     *
     * @param msg the msg
     */
    public static void debug(final String msg) {
        // A null or empty message is dropped silently.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        String user = UserContext.getUserName();
        if(user == null)
            user = "";
        final String message = TEXTS[10] + GWLogCode.GENERIC.value() + TEXTS[9] + user + TEXTS[11] + msg;
        LOG.trace(message);
    }

    /**
     * Debug.
     *
     * @param msg the msg
     * @param t the t
     */
    public static void debug(final String msg, final Throwable t) {
        // Only msg is guarded: a null t with a non-empty msg still logs, while any t with an empty
        // msg is dropped.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        String user = UserContext.getUserName();
        if(user == null)
            user = "";
        final String message = TEXTS[6] + GWLogCode.GENERIC.value() + TEXTS[8] + user + TEXTS[7] + msg;
        LOG.trace(message, t);
    }
}
