package com.esri.gw.util.imagescaling;

/**
 * Thrown when an image file is larger than the gateway takes.
 */
public class ImageTooLargeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImageTooLargeException(final String message) {
        super(message);
    }
}
