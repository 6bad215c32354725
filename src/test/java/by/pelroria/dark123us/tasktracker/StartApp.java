/*
 * Launches one activity under Robolectric in the environment Host prepares, prints its view tree
 * and saves a PNG of its decor view. Host.device() and Host.servers() run first so the activity
 * starts against the local REST and tracking servers. The activity comes from the "activity"
 * system property; when that is empty, the first LAUNCHER activity the package manager resolves
 * for this package is used. The database is closed and the servers stopped at the end.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the app's start. It does the host's part (permissions, media info, both servers'
 * stand-ins with the app pointed at them), launches the manifest's LAUNCHER activity, prints its
 * view tree and saves target/screenshots/<Activity>.png. Its name is outside surefire's default
 * includes, so only an explicit run picks it up:
 *   mvn -B test -Dtest=StartApp [-Dactivity=by.pelroria.dark123us.tasktracker.MapsActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.device();
        Host.servers();
        System.out.println("REST server stand-in " + Host.rest.baseUrl()
                + ", tracking server stand-in " + Host.tracking.host() + ":" + Host.tracking.port());
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) throws when the package declares no LAUNCHER activity.
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            name = ri.activityInfo.name;
        }
        // The generic cast is unchecked, so a class that is not an Activity gets past this line
        // and fails later inside buildActivity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + name + ", view tree:");
        dump(root, "  ");
        // setup() has laid the decor view out; a zero width or height would make createBitmap
        // throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory.
        File out = new File("target/screenshots/" + cls.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + out.getAbsolutePath());
        App.getDb().close();
        Host.stopServers();
    }

    /**
     * Prints depth-first, two more spaces per level; a view whose visibility is anything but
     * VISIBLE (INVISIBLE or GONE) is marked hidden.
     */
    private static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Ids with no resource entry make getResourceEntryName throw, so the raw number is printed
     * instead.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }
}
