package com.esri.gw.util.imagescaling;

/**
 * The formats that images are written in; each name is the ImageIO format name.
 */
public enum ImageFormat {
    PNG,
    JPG,
    JPEG,
    GIF,
    BMP;

    /**
     * The format of a file name's extension, or null when it names none of these.
     */
    public static ImageFormat fromFileName(final String fileName) {
        final int dot = (fileName == null) ? -1 : fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        final String extension = fileName.substring(dot + 1).toUpperCase(java.util.Locale.ROOT);
        for (ImageFormat format : values()) {
            if (format.name().equals(extension)) {
                return format;
            }
        }
        return null;
    }
}
