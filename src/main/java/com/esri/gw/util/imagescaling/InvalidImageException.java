package com.esri.gw.util.imagescaling;

/**
 * Thrown when a file is not an image that the gateway can read and scale.
 */
public class InvalidImageException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidImageException(final String message) {
        super(message);
    }

    public InvalidImageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
