/*
 * Seeds two tasks that share one saved photo file, plus a server photo that has not been
 * downloaded yet. It then opens MapsActivity with a SHOW_TASK launch intent and checks that the
 * details panel shows exactly one thumbnail for the chosen task. The thumbnail's size tells it
 * apart from the full image. Tapping the thumbnail starts ImageActivity with the file name, and
 * that activity's main view then shows the full-size bitmap.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdutils.VdDate;

/**
 * The details panel's thumbnails and the full-screen photo behind them (jobs 4 and 24), drawn as the start draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentDetailsTest {

    @After
    public void tearDown() {
        // Releases the database the test wrote through once the test is over, since each test
        // starts by saving through App.getDb().
        App.getDb().close();
    }

    @Test
    public void thumbnailsOfTheTaskOpenTheFullPhoto() throws Exception {
        // Host.device() grants every permission the app requests and sets the device id before any
        // activity is built.
        Application app = Host.device();
        VdDb db = App.getDb();
        long id = db.save(new Task().setName("meter").setDt(VdDate.getDate()).setLat(53.9f).setLng(27.5f));
        // A second task at another point reuses the same image file, so the panel has to pick
        // photos by task id, not by file name.
        long other = db.save(new Task().setName("gate").setDt(VdDate.getDate()).setLat(53.8f).setLng(27.4f));
        // A 400x300 picture: its thumbnail is 266x200, so the two files tell apart.
        String name = new DataModel().setSettings(App.getSettings())
                .saveImage(app, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        db.save(new Photo().setIdtask(id).setPhotoLocal(name));
        db.save(new Photo().setIdtask(other).setPhotoLocal(name));
        // A server photo whose file has not been downloaded yet shows nothing.
        db.save(new Photo().setIdtask(id).setPhoto("http://127.0.0.1/media/photos/1.jpg"));

        // The way a tapped notification shows a task on the map.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent()
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.SHOW_TASK.name())
                .putExtra(Constants.PARAM.IDTASK.name(), id)).setup().get();
        // Runs the work posted to the main looper so the panel for the launched task is built
        // before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout images = maps.findViewById(R.id.llImages);
        // Only one child is expected: the other task's photo must be left out, and the server
        // photo with no local file adds no view.
        assertEquals(1, images.getChildCount());
        ImageView thumbnail = (ImageView) images.getChildAt(0);
        Bitmap mini = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // Scaling 400x300 to a height of 200 gives a width of 400*200/300 = 266.67, which becomes
        // 266 as a whole pixel count.
        assertEquals(266, mini.getWidth());
        assertEquals(200, mini.getHeight());

        thumbnail.performClick();
        // The tap starts an activity, and the shadow records that intent instead of launching it.
        Intent open = shadowOf(maps).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(name, open.getStringExtra(ImageActivity.IMAGE_NAME));
        // The recorded intent is replayed into a real ImageActivity to see what it draws from the
        // name alone.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        Bitmap full = ((BitmapDrawable) image.ivMain.getDrawable()).getBitmap();
        // Full width and height equal the saved bitmap's, so the full file is loaded, not the
        // thumbnail.
        assertEquals(400, full.getWidth());
        assertEquals(300, full.getHeight());
    }
}
