/*
 * Shows which of the permissions passed in the PERMISSIONS extra are still not granted, asks for
 * them through VdPermission, and when none is missing starts the activity class named in the CLASS
 * extra and closes itself. updateListPerms rebuilds the missing list on creation, on every resume,
 * on each permission result and on the denied callback, so coming back from the settings screen
 * refreshes it. Both that rebuild and the granted callback lead to granted(), which guards against
 * a second start.
 */
package by.pelroria.dark123us.vdutils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CheckAccessActivity extends Activity {
    private final static String TAG = "vdutils";
    /**
     * Request code handed to VdPermission; onRequestPermissionsResult ignores the code it gets
     * back and rechecks every permission.
     */
    private static final int PERMISSION_RESULT = 100;
    ArrayAdapter<String> adapter;
    ListView lvAccessDenied;
    String[] permissions;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps
     * pointing at the same list.
     */
    final List<String> permissionDenied = new ArrayList<>();
    Class<?> classBack;
    /**
     * Built without a Context, so its saveLog returns at once and messages only reach logcat.
     */
    Logger log = new Logger(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_access);
        lvAccessDenied = (ListView) findViewById(R.id.lvAccessDenied);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, permissionDenied);
        lvAccessDenied.setAdapter(adapter);
        Intent intent = getIntent();
        try {
            // "CLASS" must hold a fully qualified class name. If that class is not found, the
            // screen stays open, lists the missing permissions and granted() never starts anything.
            permissions = intent.getStringArrayExtra("PERMISSIONS");
            classBack = Class.forName(intent.getStringExtra("CLASS"));
            updateListPerms();
            VdPermission.checkPermission(this, permissions, PERMISSION_RESULT, new VdPermission.CallbackResult() {
                @Override
                public void onGranted() {
                    log.e(TAG, "granted");
                    granted();
                }

                @Override
                public void onDenied() {
                    updateListPerms();
                }
            });
        } catch (ClassNotFoundException e) {
            log.e(TAG, e);
            e.printStackTrace();
        }
    }

    void updateListPerms() {
        // Below API 23 permissions are granted at install, so the list stays empty and this method
        // never calls granted().
        if (Build.VERSION.SDK_INT < 23)
            return;
        permissionDenied.clear();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Only the part after the last dot is shown, e.g. "android.permission.CAMERA"
                // becomes "CAMERA not access".
                String[] perms = permission.split(Pattern.quote("."));
                permissionDenied.add(String.format("%s not access", perms[perms.length - 1]));
            }
        }
        if (permissionDenied.size() == 0) granted();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateListPerms();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        updateListPerms();
    }

    public void onGoSettings(View view) {
        VdPermission.gotoSettings(this);
    }

    void granted() {
        // Both updateListPerms and the onGranted callback can reach here; after the first start,
        // finish() makes isFinishing() true, so a second call starts nothing.
        if (classBack != null && !isFinishing()) {
            startActivity(new Intent(this, classBack));
            finish();
        }
    }

}
