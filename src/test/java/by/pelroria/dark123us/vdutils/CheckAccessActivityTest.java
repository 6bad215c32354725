/*
 * Checks VdPermission and CheckAccessActivity under Robolectric. VdPermission finds which of a
 * list of permissions are missing and can finish the calling activity and start
 * CheckAccessActivity. That screen lists and requests the missing permissions and restarts the
 * caller once they are all granted. The intent between them carries the caller's class name and
 * the permission array, which the second test builds by hand under the keys CLASS and PERMISSIONS.
 */
package by.pelroria.dark123us.vdutils;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckAccessActivityTest {
    /**
     * An empty activity used as the caller that is finished and later restarted by class name.
     */
    public static class Caller extends Activity {
    }

    /**
     * With only location granted beforehand, CAMERA is the single missing entry in the assertions
     * below.
     */
    private final String[] perms = {CAMERA, ACCESS_FINE_LOCATION};

    @Test
    public void job3_listsTheMissingPermissionAndReopensTheCallerOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        assertFalse(VdPermission.checkPermission(caller, perms));
        assertEquals(java.util.Collections.singletonList(CAMERA), VdPermission.getDeniedAccess(caller, perms));
        // showPermissionDenied finishes the caller and queues the start of CheckAccessActivity;
        // that queued intent is taken from the caller's shadow to build the screen.
        VdPermission.showPermissionDenied(caller, perms);
        assertTrue(caller.isFinishing());

        CheckAccessActivity check = Robolectric.buildActivity(CheckAccessActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ListAdapter list = ((ListView) check.findViewById(R.id.lvAccessDenied)).getAdapter();
        assertEquals(1, list.getCount());
        // A missing permission is listed by its short name followed by 'not access', only missing
        // ones are requested, and the request shows up as a started activity whose action ends
        // with REQUEST_PERMISSIONS.
        assertEquals("CAMERA not access", list.getItem(0));
        assertArrayEquals(new String[]{CAMERA}, shadowOf(check).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(check).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));

        // onGoSettings accepts a null view and opens this app's details page in system settings,
        // addressed by a package: URI.
        check.onGoSettings(null);
        Intent settings = shadowOf(check).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + check.getPackageName(), settings.getData().toString());

        // CAMERA is granted before the result callback; the callback with code 100 and result 0
        // (PackageManager's PERMISSION_GRANTED) restarts Caller and finishes this screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        check.onRequestPermissionsResult(100, new String[]{CAMERA}, new int[]{0});
        assertEquals(Caller.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());

        // Once nothing is missing, a newly opened screen restarts the caller at once and starts
        // nothing else.
        VdPermission.showPermissionDenied(caller, perms);
        CheckAccessActivity all = Robolectric.buildActivity(CheckAccessActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(Caller.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(all).getNextStartedActivity());
    }

    @Test
    public void aClassThatNamesNoClassKeepsTheScreenOpenListingTheMissingPermissions() {
        // The class name cannot be resolved, so even after every permission is granted the screen
        // neither starts an activity nor finishes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckAccessActivity.class)
                .putExtra("CLASS", "no.such.Screen").putExtra("PERMISSIONS", perms);
        CheckAccessActivity check = Robolectric.buildActivity(CheckAccessActivity.class, intent).setup().get();
        assertEquals(2, ((ListView) check.findViewById(R.id.lvAccessDenied)).getAdapter().getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        check.onRequestPermissionsResult(100, perms, new int[]{0, 0});
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());
    }

    @Test
    public void checkPermissionAsksOnlyForTheMissingOnes() {
        Activity activity = Robolectric.buildActivity(Caller.class).setup().get();
        StringBuilder result = new StringBuilder();
        // Outcomes are appended in order, so the expected string also shows that onDenied came
        // first.
        VdPermission.CallbackResult callback = new VdPermission.CallbackResult() {
            @Override
            public void onGranted() {
                result.append("granted ");
            }

            @Override
            public void onDenied() {
                result.append("denied ");
            }
        };
        shadowOf(activity).grantPermissions(CAMERA);
        // With CAMERA granted, only ACCESS_FINE_LOCATION is requested, under code 7, and onDenied
        // runs. Once that is granted too, the call with code 8 reports onGranted and requests
        // nothing, so the last request code stays 7.
        VdPermission.checkPermission(activity, perms, 7, callback);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(ACCESS_FINE_LOCATION);
        VdPermission.checkPermission(activity, perms, 8, callback);
        assertEquals("denied granted ", result.toString());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
