/*
 * Starts an app server whose file-backed object store lives under a temporary folder, with a
 * 20000-byte thumbnail limit, and exercises that store and then the image manager that writes into
 * it. Plain objects and streams are stored, read back, sized, listed and deleted, and keys that
 * climb out of the store are refused. A multipart upload is created, filled with numbered parts
 * and committed exactly once. Thumbnails made from generated PNG uploads land in the same store
 * and are read back from it. The scaled result is checked, along with the refusals for oversized,
 * undecodable and transparent-under-JPEG inputs.
 */
package com.esri.gw.content.objectstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.WebAppServer;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.util.imagescaling.ImageManager;
import com.esri.gw.util.imagescaling.ImageManager.ImageRuleType;
import com.esri.gw.util.imagescaling.ImageTooLargeException;
import com.esri.gw.util.imagescaling.InvalidImageException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectStoreAndThumbnailTest
{
    @Test
    void storeKeepsObjectsAndMultipartUploadsAndThumbnailsAreScaled(@TempDir Path dir) throws Exception
    {
        // The limit sits between the two test PNGs: two flat colour halves compress far below it,
        // while 400x300 random pixels stay near 360000 raw RGB bytes.
        try(WebAppServer app = WebAppServer.start(Map.of("objectStoreDir", dir.resolve("store").toString(),
            "thumbnailMaxBytes", "20000")))
        {
            final FileObjectStore store = app.part(FileObjectStore.class);
            // The cast picks the Object overload of put, so the list is stored as an object and
            // comes back through getAsObject.
            store.put("ns/object", (Object)Arrays.asList("a", "b"));
            store.put("ns/text", new ByteArrayInputStream(bytes("text")));
            assertEquals(Arrays.asList("a", "b"), store.getAsObject("ns/object"));
            assertEquals("text", read(store.getAsInputStream("ns/text")));
            assertEquals(4, store.getInfo("ns/text").getSize());
            final String[] keys = store.keys("ns");
            // Listing order is not asserted, so sort first; listed keys carry a leading slash that
            // the stored keys lacked.
            Arrays.sort(keys);
            assertArrayEquals(new String[] {"/ns/object", "/ns/text"}, keys);

            // parts uploaded out of order are joined by their numbers
            final String upload = store.create("ns/big");
            // Each part's length is passed with it: 5 bytes for "three", 4 for "two-" and "one-".
            store.putPart("ns/big", upload, 10, new ByteArrayInputStream(bytes("three")), 5);
            store.putPart("ns/big", upload, 2, new ByteArrayInputStream(bytes("two-")), 4);
            store.putPart("ns/big", upload, 1, new ByteArrayInputStream(bytes("one-")), 4);
            // Parts are listed in numeric order, so 10 follows 2, and the gap from 3 to 9 is
            // allowed.
            assertArrayEquals(new int[] {1, 2, 10}, store.getParts("ns/big", upload));
            store.commit("ns/big", upload);
            assertEquals("one-two-three", read(store.getAsInputStream("ns/big")));
            // Once committed, the upload id cannot be committed again.
            assertThrows(ObjectStoreException.class, () -> store.commit("ns/big", upload));

            store.delete("ns/text");
            assertFalse(store.exists("ns/text"));
            assertThrows(ObjectNotFoundException.class, () -> store.getAsInputStream("ns/text"));
            // A key or upload id with ".." that would leave the store directory is refused, for
            // plain puts and part puts alike.
            assertThrows(ObjectStoreException.class, () -> store.put("../outside", new ByteArrayInputStream(bytes("x"))));
            assertThrows(ObjectStoreException.class, () -> store.putPart("ns/big", "../..", 1, new ByteArrayInputStream(bytes("x")), 1));

            final ImageManager images = app.part(ImageManager.class);
            // The returned name is relative to the prefix passed in, so it is joined to it to read
            // the stored file.
            final String name = images.createThumbnail("users/alice/", item("me.png", png(400, 300, false)), ImageRuleType.USER);
            final BufferedImage thumbnail = ImageIO.read(store.getAsInputStream("users/alice/" + name));
            // The 4:3 source comes back 9 pixels wide and 6 high under the USER rule.
            assertEquals(9, thumbnail.getWidth());
            assertEquals(6, thumbnail.getHeight());
            // The noise PNG is over the 20000-byte limit set at start.
            assertThrows(ImageTooLargeException.class, () -> images.createThumbnail("users/alice/", item("big.png", png(400, 300, true)), ImageRuleType.USER));
            // Bytes that no image reader can decode are refused as invalid.
            assertThrows(InvalidImageException.class, () -> images.createThumbnail("users/alice/", item("text.png", bytes("not an image")), ImageRuleType.USER));
            // a transparent image under a JPEG name: the JPEG writer takes no alpha, so no (empty) thumbnail is stored
            final ByteArrayOutputStream clear = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB), "png", clear);
            assertThrows(InvalidImageException.class, () -> images.createThumbnail("users/alice/", item("clear.jpg", clear.toByteArray()), ImageRuleType.USER));
            assertFalse(store.exists("users/alice/clear.jpg"));
            // Deletion takes the full key, prefix included.
            images.deleteThumbnail("users/alice/" + name, ImageRuleType.USER);
            assertFalse(store.exists("users/alice/" + name));
        }
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws Exception
    {
        // The stream is closed after reading, even when reading fails.
        try(InputStream source = in)
        {
            return new String(source.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A PNG image: plain, or of random pixels (which do not compress). */
    private static byte[] png(int width, int height, boolean noise) throws Exception
    {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same noise on every run, so the noise PNG's size against the limit
        // never changes.
        final Random random = new Random(1);
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                image.setRGB(x, y, noise ? random.nextInt() : (x < width / 2 ? 0xff0000 : 0x0000ff));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static FileItem item(String name, byte[] content) throws Exception
    {
        // The threshold of 1 << 20 = 1048576 bytes keeps these small contents in memory; the
        // content type is always image/png, whatever the file name.
        final DiskFileItem item = new DiskFileItem("file", "image/png", false, name, 1 << 20, null);
        // The output stream must be closed before the item's content can be read.
        try(var out = item.getOutputStream())
        {
            out.write(content);
        }
        return item;
    }
}
