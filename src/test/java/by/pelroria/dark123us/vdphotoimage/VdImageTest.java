/*
 * Covers VdImage on Robolectric bitmaps written to the app's files directory. The tests save a
 * JPEG and get its Base64 text, load it at full size and scale pictures to cover a box while
 * keeping the aspect ratio. They also check the null or empty results for bad input. Test bitmaps
 * are plain red fills, so only sizes and bytes are compared.
 */
package by.pelroria.dark123us.vdphotoimage;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import by.pelroria.dark123us.vdutils.VdFiles;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class VdImageTest {
    /**
     * ARGB_8888 filled with one colour; VdPhotoActivityTest uses it too.
     */
    static Bitmap picture(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    /**
     * Shared with VdPhotoActivityTest so both agree on where photos are written.
     */
    static String path(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    /**
     * Comparing "WxH" strings reports both sides of a mismatch in one message.
     */
    private static void assertSize(int width, int height, Bitmap b) {
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void job34_saveLoadResizeAndBase64() throws Exception {
        VdImage image = new VdImage();
        String path = path("photo.jpg");
        // The returned text must be the Base64 of exactly the bytes written to disk.
        String saved = image.save(picture(400, 200), path, 80);
        byte[] file = VdFiles.loadFromFile(path);
        assertArrayEquals(file, Base64.decode(saved, Base64.DEFAULT));
        assertSize(400, 200, image.load(path));
        // Covering a 100x100 box with a 400x200 picture takes a factor of 0.5 on both sides,
        // giving 200x100 rather than a fit inside the box.
        assertSize(200, 100, image.getImage(path, 100, 100));
        assertSize(100, 200, image.resizeImage(picture(200, 400), 100, 100));
        byte[] jpeg = Base64.decode(image.getBase64(path, 50), Base64.DEFAULT);
        assertSize(400, 200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    @Test
    public void stretchCoversTheBoxKeepingTheRatio() {
        // Each row holds box width, box height, picture width, picture height and the expected
        // size. In the last row 100/201 beats 100/300, so the factor is about 0.4975, turning 300
        // into 149 after truncation and 201 into 100.
        int[][] cases = {{100, 100, 400, 200, 200, 100}, {100, 100, 200, 400, 100, 200}, {100, 50, 400, 200, 100, 50},
                {100, 100, 300, 201, 149, 100}};
        for (int[] c : cases) {
            VdImage.Rect r = VdImage.stretch(c[0], c[1], c[2], c[3]);
            assertEquals(c[4] + "x" + c[5], r.width + "x" + r.height);
        }
        // A zero box width or a zero picture height gives null instead of a size.
        assertNull(VdImage.stretch(0, 100, 100, 100));
        assertNull(VdImage.stretch(100, 100, 100, 0));
    }

    @Test
    public void qualityIsCappedAndAFailedSaveGivesEmpty() throws Exception {
        VdImage image = new VdImage();
        // A requested quality of 500 yields the same Base64 as the default-quality save.
        assertEquals(image.save(picture(20, 20), path("a.jpg")), image.save(picture(20, 20), path("b.jpg"), 500));
        // Saving into a directory that does not exist returns an empty string rather than
        // throwing.
        assertEquals("", image.save(picture(20, 20), path("missing/dir/c.jpg")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getImageOfAMissingOrNonImageFileGivesNull() throws Exception {
        Files.write(new File(path("text.jpg")).toPath(), "text".getBytes());
        assertNull(new VdImage().getImage(path("text.jpg"), 100, 100));
        assertNull(new VdImage().getImage(path("none.jpg"), 100, 100));
    }
}
