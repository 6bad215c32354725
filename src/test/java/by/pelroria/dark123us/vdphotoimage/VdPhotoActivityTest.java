/*
 * Runs VdPhotoActivity and VdImageViewActivity under Robolectric and checks the request-and-answer
 * exchange between them and a calling activity. A request intent names the action, the class and
 * action to answer with, and an id. The answer is an intent started toward that class carrying the
 * id and the photo path, or a null path on cancel or back, after which the answering screen
 * finishes. Taking a photo goes through a camera intent that must resolve. Showing an image hands
 * the path on to the viewer, which scales the bitmap down to its view.
 */
package by.pelroria.dark123us.vdphotoimage;

import static by.pelroria.dark123us.vdphotoimage.VdPhotoActivity.PARAM.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VdPhotoActivityTest {
    /**
     * The class the answers are addressed to; the tests only read the intents aimed at it.
     */
    public static class Caller extends Activity {
    }

    /**
     * The id 5 and the action PHOTO_DONE are what answer expects to see echoed back.
     */
    private static Intent request(VdPhotoActivity.ACTION action) {
        return new Intent(RuntimeEnvironment.getApplication(), VdPhotoActivity.class).putExtra(ACTION.name(), action.name())
                .putExtra(RESPONSE_CLASS.name(), Caller.class.getName()).putExtra(RESPONSE_ACTION.name(), "PHOTO_DONE")
                .putExtra(RESPONSE_ID.name(), 5L);
    }

    /**
     * Takes the next started activity and checks that it echoes the caller class, action, id and
     * expected path, and that the answering screen is finishing.
     */
    private static Intent answer(Activity activity, String path) {
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(Caller.class.getName(), back.getComponent().getClassName());
        assertEquals("PHOTO_DONE", back.getAction());
        assertEquals(5L, back.getLongExtra(RESPONSE_ID.name(), -1));
        assertEquals(path, back.getStringExtra(PATH.name()));
        assertTrue(activity.isFinishing());
        return back;
    }

    @Test
    public void job33_takePhotoAsksTheCameraAndAnswersACancelOrTheSavedPhoto() {
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes a camera appear installed; without
        // it the photo screen starts nothing.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        VdPhotoActivity activity = Robolectric.buildActivity(VdPhotoActivity.class,
                request(VdPhotoActivity.ACTION.TAKE_PHOTO).putExtra(QUALITY.name(), 70)).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(VdPhotoActivity.REQUEST_IMAGE_CAPTURE, capture.requestCode);
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The output URI handed to the camera is the same one the activity keeps in photoURI.
        assertEquals(activity.photoURI, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A cancelled capture answers with a null path.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        answer(activity, null);

        VdPhotoActivity ok = Robolectric.buildActivity(VdPhotoActivity.class,
                request(VdPhotoActivity.ACTION.TAKE_PHOTO)).setup().get();
        // A successful capture answers with the path of myphoto.jpg in the files directory.
        shadowOf(ok).receiveResult(shadowOf(ok).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        answer(ok, VdImageTest.path("myphoto.jpg"));
        // Robolectric's MediaStore hands back a 100x100 camera picture, so both files are 100 wide.
        assertEquals(100, BitmapFactory.decodeFile(VdImageTest.path("myphoto.jpg")).getWidth());
        assertEquals(100, BitmapFactory.decodeFile(VdImageTest.path("myphoto_mini.jpg")).getWidth());
    }

    @Test
    public void withoutCameraTheScreenWaitsAndBackAnswersTheCaller() {
        VdPhotoActivity activity = Robolectric.buildActivity(VdPhotoActivity.class,
                request(VdPhotoActivity.ACTION.TAKE_PHOTO)).setup().get();
        // No camera resolves here, so nothing is started and the screen stays open until back is
        // pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        answer(activity, null);
    }

    @Test
    public void showImageOpensTheViewerWhichFitsThePhotoAndAnswersTheCaller() {
        String path = VdImageTest.path("shown.jpg");
        // A 2600x5400 picture is far larger than the view, so the viewer has to scale it down.
        new VdImage().save(VdImageTest.picture(2600, 5400), path);
        VdPhotoActivity photo = Robolectric.buildActivity(VdPhotoActivity.class,
                request(VdPhotoActivity.ACTION.SHOW_IMAGE).putExtra(PATH.name(), path)).setup().get();
        // SHOW_IMAGE forwards straight to the viewer and finishes the photo screen.
        Intent show = shadowOf(photo).getNextStartedActivity();
        assertEquals(VdImageViewActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(photo.isFinishing());

        ActivityController<VdImageViewActivity> viewer = Robolectric.buildActivity(VdImageViewActivity.class, show).setup();
        // Window focus comes before the checks below, which rely on the ImageView having a width
        // and height.
        viewer.windowFocusChanged(true);
        ImageView iv = viewer.get().findViewById(R.id.ivPhoto);
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The shown bitmap is reduced by a whole-number factor, the smaller of the two integer
        // ratios. For a 400x800 view that factor would be min(6, 6) = 6, for a width of 433.
        int scale = Math.min(2600 / iv.getWidth(), 5400 / iv.getHeight());
        assertTrue(scale > 1);
        assertEquals(2600 / scale, shown.getWidth());
        // onBack answers the caller with the shown path, just as the photo screen would.
        viewer.get().onBack(null);
        answer(viewer.get(), path);

        // Without a response class in the intent, back only finishes the viewer.
        VdImageViewActivity plain = Robolectric.buildActivity(VdImageViewActivity.class,
                new Intent().putExtra(PATH.name(), path)).setup().get();
        plain.onBackPressed();
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertTrue(plain.isFinishing());
    }

    @Test
    public void withoutReturnClassBackAndThePhotoOnlyClose() {
        // With no extras at all, back still finishes the screen.
        VdPhotoActivity empty = Robolectric.buildActivity(VdPhotoActivity.class).setup().get();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        VdPhotoActivity noClass = Robolectric.buildActivity(VdPhotoActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), VdPhotoActivity.class).putExtra(ACTION.name(), "TAKE_PHOTO")).setup().get();
        // Calling onActivityResult directly skips the camera. With no class to answer, the screen
        // finishes and starts nothing.
        noClass.onActivityResult(VdPhotoActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertTrue(noClass.isFinishing());
        assertNull(shadowOf(noClass).getNextStartedActivity());
    }

    @Test
    public void recreatedWhileTheCameraIsInFrontAnswersForItsRow() {
        ActivityController<VdPhotoActivity> c = Robolectric.buildActivity(VdPhotoActivity.class,
                request(VdPhotoActivity.ACTION.TAKE_PHOTO)).setup();
        // Held as a plain Object because only equality across recreation is checked.
        Object row = c.get().photoURI;
        // recreate tears the activity down and builds a new one, so photoURI must survive for the
        // later result to answer with myphoto.jpg.
        VdPhotoActivity again = c.recreate().get();
        assertEquals(row, again.photoURI);
        again.onActivityResult(VdPhotoActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        answer(again, VdImageTest.path("myphoto.jpg"));
    }
}
