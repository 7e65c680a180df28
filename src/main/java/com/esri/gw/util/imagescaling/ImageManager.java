package com.esri.gw.util.imagescaling;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectStoreException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes the thumbnails of users and groups from uploaded images: refuses files that are too large
 * or not images, scales the image down with the ImageScaler and keeps it in the object store.
 */
public class ImageManager {

    /** Whose thumbnail an image is. */
    public enum ImageRuleType {
        USER,
        GROUP;

        public static int count;
    }

    private static final Log log = LogFactory.getLog(ImageManager.class);

    private final ImageScaler scaler;

    private final IObjectStore objectStore;

    private final long maxImageBytes;

    /**
     * @param scaler        scales images to the thumbnail size
     * @param objectStore   where thumbnails are kept
     * @param maxImageBytes the largest image file taken
     */
    public ImageManager(final ImageScaler scaler, final IObjectStore objectStore, final long maxImageBytes) {
        this.scaler = scaler;
        this.objectStore = objectStore;
        this.maxImageBytes = maxImageBytes;
    }

    /**
     * Stores the thumbnail of the uploaded image under the key followed by the thumbnail's name.
     *
     * @return the thumbnail's name
     */
    public String createThumbnail(final String key, final FileItem file, final ImageRuleType type)
            throws ImageTooLargeException, InvalidImageException {
        if (file.getSize() > maxImageBytes) {
            throw new ImageTooLargeException(file.getName() + " has " + file.getSize() + " bytes, more than " + maxImageBytes);
        }
        final String thumbName = FilenameUtils.getName(file.getName());
        final ImageFormat format = ImageFormat.fromFileName(thumbName);
        final byte[] bytes = file.get();
        try {
            if (format == null || ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                throw new InvalidImageException(file.getName() + " is not an image");
            }
            InputStream thumbnail = scaler.getScaledImageAsStream(bytes, format);
            if (thumbnail == null) {
                // the image is no larger than a thumbnail
                thumbnail = new ByteArrayInputStream(bytes);
            }
            objectStore.put(key + thumbName, thumbnail);
            log.debug("Stored the " + type + " thumbnail " + key + thumbName);
            return thumbName;
        } catch (InvalidImageException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidImageException(file.getName() + " could not be made a thumbnail", e);
        }
    }

    /**
     * Removes the thumbnail stored under the key.
     */
    public void deleteThumbnail(final String key, final ImageRuleType type) {
        try {
            objectStore.delete(key);
        } catch (ObjectStoreException e) {
            log.warn("Could not delete the " + type + " thumbnail " + key, e);
        }
    }
}
