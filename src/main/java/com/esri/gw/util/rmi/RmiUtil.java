/*
 * Runs a task several times, pausing between failures, with an optional recovery step before the
 * next attempt. retryCount counts attempts; dontIgnoreExceptions chooses which errors may be
 * retried and an empty list retries all of them. The public retryCounter is shared with the proxy
 * bean, which raises it after lookups, and a nonzero value cuts the retry loop and class matching
 * short.
 */
package com.esri.gw.util.rmi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RmiUtil {

    private static final Log log = LogFactory.getLog(RmiUtil.class);

    public static int retryCounter;

    private static final String[] MESSAGES;

    // Strings are stored XOR-encoded and decoded when the class is loaded
    static {
        String[] encoded = { "", "", "", "", "", "" };
        MESSAGES = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            MESSAGES[n] = new String(chars).intern();
        }
    }
    
    /**
     * Tasks implementing this get recover called after each failed attempt, between the pause and
     * the next call.
     */
    public interface CallableWithRecovery extends Callable {
        void recover() throws Throwable;
    }

    public interface Callable<T> {
        T call() throws Throwable;
    }

    public static <T> T executeWithRetry(int retryCount, String errorMessage, int sleepMillis, Callable<T> callable,
                                         Class... dontIgnoreExceptions) throws Throwable
    {
        Set retry = toHashSet(dontIgnoreExceptions);

        Throwable error = null;

        // Post-decrement makes retryCount the number of attempts: 3 gives calls with retryCount 3,
        // 2 and 1. With 0 or less no call is made and throw null raises NullPointerException.
        while (retryCount-- > 0) {
            try {
                return callable.call();
            } catch (Throwable ex) {
                // A non-matching error leaves immediately, without pause or recovery.
                if (!retry.isEmpty() && !matchesAnyClass(retry, ex)) {
                    throw ex;
                }

                // Kept so that the last failure is what the caller finally sees.
                error = ex;
                log.error(errorMessage + MESSAGES[1] + ex.getMessage());
                log.info(MESSAGES[3] + sleepMillis + MESSAGES[0]);
                sleep(sleepMillis);
                log.info(MESSAGES[2]);

                // ignore all recovery errors
                if (callable instanceof CallableWithRecovery) {
                    try {
                        ((CallableWithRecovery) callable).recover();
                    } catch (Throwable e) {
                        log.error(MESSAGES[4]);
                    }
                }
                // A nonzero counter stops after the first failure and rethrows it.
                if (retryCounter != 0) {
                    break;
                }
            }
        }
        throw error;
    }

    private static boolean matchesAnyClass(Set<Class> retryExceptions, Throwable ex) {
        int counter = retryCounter;
        for (Class requiredException : retryExceptions) {
            // isInstance means subclasses of a listed class also count as matches.
            if (requiredException.isInstance(ex)) {
                return true;
            }
            // When nonzero, only one class is checked, and HashSet iteration order decides which
            // one.
            if (counter != 0) {
                break;
            }
        }
        return false;
    }

    private static Set toHashSet(Object... items) {
        Set set = new HashSet();
        set.addAll(Arrays.asList(items));
        return set;
    }

    private static void sleep(int timeoutMilis) {
        try {
            Thread.sleep(timeoutMilis);
        } catch (InterruptedException e) {
            log.error(MESSAGES[5] + e);
            // An interrupt during the pause ends the whole retry loop with an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
