package by.pelroria.dark123us.vdutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks shared by the libraries and the app's screens.
 */
public class VdPermission {

    public interface CallbackResult {
        void onGranted();

        void onDenied();
    }

    public static List<String> getDeniedAccess(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        return denied;
    }

    public static boolean checkPermission(Context context, String[] permissions) {
        return getDeniedAccess(context, permissions).size() == 0;
    }

    /**
     * Calls onGranted when nothing is missing; otherwise asks the system for the missing ones
     * (the answer reaches the activity's onRequestPermissionsResult) and calls onDenied.
     */
    public static void checkPermission(Activity activity, String[] permissions, int requestCode, CallbackResult callback) {
        List<String> denied = getDeniedAccess(activity, permissions);
        if (denied.size() == 0) {
            callback.onGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        callback.onDenied();
    }

    /**
     * Opens CheckAccessActivity, which lists what is missing and reopens the calling screen once
     * everything is granted.
     */
    public static void showPermissionDenied(Activity activity, String[] permissions) {
        activity.startActivity(new Intent(activity, CheckAccessActivity.class)
                .putExtra("CLASS", activity.getClass().getName())
                .putExtra("PERMISSIONS", permissions));
        activity.finish();
    }

    public static void gotoSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
