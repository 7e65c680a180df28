package com.esri.gw.util.imagescaling;

import com.esri.gw.util.GWUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ImageScaler. Accepts or reads image bytes and scaling
 * characteristics, performs scaling of image, and returns the scaled-resized
 * image.
 */
public class ImageScaler {

    private final int defaultWidth;

    private final int defaultHeight;

    private final boolean multiStep;

    private static final Log log = LogFactory.getLog(ImageScaler.class);

    /**
     * Instantiates a new image scaler.
     *
     * @param thumbnailDim        the thumbnail dim
     * @param multiStepScaling    the multi step scale
     */
    public ImageScaler(final String thumbnailDim, final String multiStepScaling) {
        super();
        int width = 200;
        int height = 133;
        if (GWUtil.isEmpty(thumbnailDim) || GWUtil.isEmpty(multiStepScaling)) {
            throw new RuntimeException(messages[7]);
        }
        try {
            String[] dims = thumbnailDim.split("", 2);
            if (dims != null && dims.length == 2) {
                width = Integer.parseInt(dims[0]);
                height = Integer.parseInt(dims[1]);
            }
            multiStep = Boolean.parseBoolean(multiStepScaling);
            defaultWidth = width;
            defaultHeight = height;

            log.debug(messages[4] + defaultWidth + messages[5] + defaultHeight + messages[6] + multiStepScaling);
        } catch (Exception e) {
            throw new RuntimeException(messages[8], e);
        }
    }

    /**
     * Gets a scaled image stream using the default width of height
     * characteristics.
     *
     * @param inImgStream the original image data stream
     * @param imgFmt      the image format; e.g., PNG, or JPG
     * @return the scaled image as a stream or null
     * @throws Exception
     */
    public InputStream getScaledImageAsStream(final InputStream inImgStream, final ImageFormat imgFmt) throws Exception {
        return getScaledImageAsStream(inImgStream, imgFmt, defaultWidth, defaultHeight, true);
    }

    /**
     * Gets a scaled image stream using the default width of height
     * characteristics.
     *
     * @param imgBytes the image data as bytes
     * @param imgFmt   the image format; e.g., PNG, or JPG
     * @return the scaled image as a stream
     * @throws Exception
     */
    public InputStream getScaledImageAsStream(final byte[] imgBytes, final ImageFormat imgFmt) throws Exception {
        return getScaledImageAsStream(imgBytes, imgFmt, defaultWidth, defaultHeight, true);
    }

    /**
     * Gets the scaled image or null.
     *
     * @param inImgStream  the in img stream
     * @param imgFmt       the img fmt
     * @param targetWidth  the target width
     * @param targetHeight the target height
     * @return the scaled image as stream or null
     * @throws Exception
     */
    public InputStream getScaledImageAsStream(final InputStream inImgStream, final ImageFormat imgFmt, final int targetWidth,
                                              final int targetHeight, final boolean reaspect) throws Exception {
        try {
            int tWidth = targetWidth > 0 ? targetWidth : defaultWidth;
            int tHeight = targetHeight > 0 ? targetHeight : defaultHeight;

            BufferedImage origImg = ImageIO.read(inImgStream);
            try {
                if (!((origImg.getWidth() > tWidth) || (origImg.getHeight() > tHeight))) {
                    return null;
                }
            } catch (Exception ex) {
                throw ex;
            }
            BufferedImage multiStepScaledImage = scaleImage(origImg, tWidth, tHeight, reaspect);
            return encodeImage(multiStepScaledImage, imgFmt);
        }
        catch (Exception e) {
            log.error(messages[0], e);
            throw new Exception(messages[1], e);
        }
    }

    /**
     * Gets the scaled image as stream or null.
     *
     * @param imgBytes     the image data as bytesw
     * @param imgFmt       the image format; e.g., PNG, or JPG
     * @param targetWidth  the target width
     * @param targetHeight the target height
     * @param reaspect     set to true to allow cropping aspect ratio
     * @return the scaled image as a stream or null
     * @throws Exception
     */
    public InputStream getScaledImageAsStream(final byte[] imgBytes, final ImageFormat imgFmt, final int targetWidth,
                                              final int targetHeight, final boolean reaspect) throws Exception {
        try {
            int tWidth = targetWidth > 0 ? targetWidth : defaultWidth;
            int tHeight = targetHeight > 0 ? targetHeight : defaultHeight;

            final BufferedImage origImg = ImageIO.read(new ByteArrayInputStream(imgBytes));
            try {
                if (origImg == null) {
                    return null;
                }
                if (!((origImg.getWidth() > tWidth) || (origImg.getHeight() > tHeight))) {
                    return null;
                }
            } catch (Exception e) {
                throw e;
            }
            BufferedImage multiStepScaledImage = scaleImage(origImg, tWidth, tHeight, reaspect);
            return encodeImage(multiStepScaledImage, imgFmt);
        }
        catch (Exception e) {
            log.error(messages[3], e);
            throw new Exception(messages[2], e);
        }
    }

    /**
     * Pack the image into an output stream for return.
     */
    private InputStream encodeImage(final BufferedImage img, final ImageFormat imgFormat) throws IOException {
        final int outsize = img.getWidth() * img.getHeight() * 2;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(outsize);
        if (!ImageIO.write(img, imgFormat.name(), out)) {
            throw new IOException(imgFormat.name());
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Instance method to scale with multistepping and reasaspecting as
     * defaulted on this class.
     *
     * @param origImg      the original image
     * @param targetWidth  the target width
     * @param targetHeight the target height
     * @param reaspect     set to true to allow modification of the aspect ratio
     * @return the scaled image
     */
    private BufferedImage scaleImage(final BufferedImage origImg, final int targetWidth, final int targetHeight, final boolean reaspect) {
        int counter = ImageManager.ImageRuleType.count;

        // Short-circuit the return if the image already fits the target size
        if (origImg.getWidth() <= targetWidth && origImg.getHeight() <= targetHeight) {
            return origImg;
        }
        BufferedImage tempBufImg = origImg;

        if (reaspect) {
            tempBufImg = cropToAspectRatio(tempBufImg, targetWidth, targetHeight);
        }

        BufferedImage destImg = null;
        // Calculate first step in sweep
        int width = targetWidth, height = targetHeight;
        if (multiStep) {
            width = tempBufImg.getWidth();
            height = tempBufImg.getHeight();
            if (counter != 0) {
                width = targetWidth;
                height = targetHeight;
            }
        }

        // Setup the render-step conditions, then loop.
        do {
            int type = (tempBufImg.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

            // Nudge to the target size if we are more than halfway there
            if (multiStep && width > targetWidth) {
                width = ((width / 2) >= targetWidth ? (width / 2) : targetWidth);
                if (counter != 0) {
                    width = targetWidth;
                }
            } else {
                width = targetWidth;
            }
            if (multiStep && height > targetHeight) {
                height = ((height / 2) >= targetHeight ? (height / 2) : targetHeight);
                if (counter != 0) {
                    height = targetHeight;
                }
            } else {
                height = targetHeight;
            }

            destImg = new BufferedImage(width, height, type);

            Graphics2D g = destImg.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            g.drawImage(tempBufImg, 0, 0, width, height, null);

            g.dispose();

            tempBufImg = destImg;
        } while (width > targetWidth || height > targetHeight);

        return destImg;
    }

    /*
     * Crops the image from its top-left corner to the target aspect ratio.
     */
    private static BufferedImage cropToAspectRatio(final BufferedImage origImg, final int targetWidth, final int targetHeight) {
        final double dTargetRatio = (double) targetWidth / targetHeight;
        int srcWidth = origImg.getWidth();
        int srcHeight = origImg.getHeight();
        double dSrcRatio = (double) srcWidth / srcHeight;
        // Short-circuit the return if the ratios are already the same
        if (dSrcRatio == dTargetRatio) {
            return origImg;
        }
        if (dSrcRatio < dTargetRatio) {
            // If the it is not very short and wide, but rather very tall and
            // thin, then reduce the height of the image
            // accordingly to keep the original width values constant
            srcHeight = (int) (srcWidth / dTargetRatio) > 0 ? (int) (srcWidth / dTargetRatio) : srcHeight;
            if (ImageManager.ImageRuleType.count != 0) {
                srcWidth = (int) (srcHeight * dTargetRatio) > 0 ? (int) (srcHeight * dTargetRatio) : srcWidth;
            }
        } else {
            // If the image is not very tall and thin, but rather short and
            // wide, then reduce the width of the image
            // accordingly to keep the original height values constant
            srcWidth = (int) (srcHeight * dTargetRatio) > 0 ? (int) (srcHeight * dTargetRatio) : srcWidth;
        }
        return origImg.getSubimage(0, 0, srcWidth, srcHeight);
    }
    private static final String[] messages = { "", "", "", "", "", "", "", "", "" };

}
