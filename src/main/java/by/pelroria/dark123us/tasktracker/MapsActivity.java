/*
 * Runs the main screen, which draws the tasks for one date as markers and opens a detail pane for
 * the selected task. Three sources feed the same handleAction dispatcher: broadcasts from the
 * receiver registered in onResume, the launching intent, and intents returned by child activities.
 * Two fields drive each redraw: curDt picks the tasks and selectIdTask picks the one to center on
 * and detail. showTasks rebuilds the markers from the model each time and then either opens or
 * removes the detail fragment. The receiver is registered only after the permission check passes
 * and is unregistered in onPause.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdPermission;

import java.util.List;

public class MapsActivity extends FragmentActivity {


    /**
     * Request codes for startActivityForResult. onActivityResult ignores them and dispatches only
     * on the action carried by the returned intent.
     */
    private static int TASK_LIST_RESULT = 1;
    private static int SETTINGS_RESULT = 2;

    private VdLog log;
    private Settings settings;
    private DataModel model;

    private FragmentMapMapbox frMapbox;
    private FragmentMainButton frMainButton;
    private FragmentDialogLayers dfLayers;
    private FragmentDetails fragmentDetails;
    private FragmentDialog fragmentDialog;
    private FragmentTransaction fTrans;

    private BroadcastReceiver br;
    private boolean brRegistered = false;

    /**
     * Date whose tasks are shown. onCreate sets it to VdDate.getDate() and onSelectDay replaces
     * it.
     */
    private long curDt = 0;                // текущая дата
    /**
     * 0 means nothing is selected. A positive id makes showTasks center on that task and open its
     * details.
     */
    private long selectIdTask = 0;      // выбраное задание

    /**
     * Every marker operation goes through this Maps reference. initFragments points it at the
     * Mapbox fragment.
     */
    private Maps curMap;


    /**
     * The log and model exist from construction. The model gets its log, settings and database
     * only in onCreate.
     */
    public MapsActivity() {
        log = App.getLog();
        model = new DataModel();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d(" ******** MapsActivity onCreate  ******** ");

        setContentView(R.layout.activity_maps);

        // Settings must be loaded before they are handed to the model on the next line.
        settings = new Settings(this).load();
        model.setLog(log).setSettings(settings).setDb(App.getDb());

        curDt = VdDate.getDate();
        selectIdTask = 0;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Every received broadcast takes the same dispatch path as the launching intent and child
        // results.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAction(intent);
            }
        };

        // Runs after curDt is set, because the button fragment receives curDt through setDate.
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d("onResume");
        // Without permissions the method returns early, so no receiver is registered, no version
        // check starts and no tasks are drawn.
        if (!VdPermission.checkPermission(this, Constants.PERMISSIONS)) {
            log.d("permissions denied");
            VdPermission.showPermissionDenied(this, Constants.PERMISSIONS);
            return;
        }
        log.d("permissions granted");
        // Reloaded here so that changes made in SettingsActivity take effect when the user
        // returns.
        settings.load();

        // Not exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, br, new IntentFilter("TASKTRACKER_BROADCAST"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        brRegistered = true;
        Intent intent = new Intent(this, ServiceSync.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.CHECK_APP_VERSION.name());
        startService(intent);

        // Draws first, so a SHOW_TASK in the launching intent redraws with the selection applied.
        // getIntent returns the launching intent on every resume, so its action is handled again
        // each time.
        showTasks();
        Intent i = getIntent();
        if (i != null) {
            log.d("intent != null");
            handleAction(i);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause");
        // Without the permissions onResume registered nothing.
        if (brRegistered)
            unregisterReceiver(br);
        brRegistered = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // The model is closed only when the activity is destroyed, not on pause.
        model.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Children that finish without setting a result, such as SettingsActivity, return null
        // data, and that case does nothing.
        if (data == null)
            return;
        handleAction(data);
    }

    /**
     * Reads the action from the intent through Constants.ACTION.getAction and reacts to it.
     * Actions without a case here are only logged.
     */
    private void handleAction(Intent data) {
        Constants.ACTION action = Constants.ACTION.getAction(data);
        log.d(String.format("ACTION %s %s", action.name(), data.getAction()));
        Constants.PARAM param;
        String version;
        switch (action) {
            case BAD_LOGIN:
                badLogin();
                break;

            case UPDATE_DB:
                showTasks();
                break;
            case SHOW_TASK:
                // A missing extra reads as 0, so only a positive id changes the selection. For id
                // 42, showTasks centers on task 42 and opens its details.
                long idTask = data.getLongExtra(Constants.PARAM.IDTASK.name(), 0);
                log.d("SHOW_TASK " + idTask);
                if (idTask > 0) {
                    selectIdTask = idTask;
                    showTasks();
                }
                break;
            case APP_VERSION:
                // PATCH_UPDATE only shows a toast with the version. MINOR_UPDATE and MAJOR_UPDATE
                // both open NeedUpdateActivity and close this screen.
                param = Constants.PARAM.getParam(data.getStringExtra(Constants.PARAM.NAME.name()));
                version = data.getStringExtra(Constants.PARAM.VERSION.name());
                switch (param) {
                    case PATCH_UPDATE:
                        Toast.makeText(this, "обнаружена новая версия " + version + " пожалуйста обновитесь", Toast.LENGTH_LONG).show();
                        break;
                    case MINOR_UPDATE:
                        startActivity(new Intent(this, NeedUpdateActivity.class));
                        finish();
                        break;
                    case MAJOR_UPDATE:
                        startActivity(new Intent(this, NeedUpdateActivity.class));
                        finish();
                        break;
                }
                break;
        }
    }

    private void checkVersion() {
    }

    private void initFragments() {
        // Marker callbacks on the map fragment lead to selectTask and hideTask. The details
        // fragment leads to toTask, which opens the task editor.
        frMapbox = new FragmentMapMapbox().setOnHideMarker(() -> hideTask()).setOnSelectMarker(id -> selectTask(id));
        fragmentDetails = new FragmentDetails().setModel(model).setOnToTask(taskid -> toTask(taskid));

        fragmentDialog = new FragmentDialog()
                .setOnLogout(() -> logout())
                .setOnSettings(() -> onSettings());

        dfLayers = new FragmentDialogLayers();

        frMainButton = new FragmentMainButton();
        frMainButton.setModel(model)
                .setDate(curDt)
                .setOnSelectDay(day -> onSelectDay(day))
                .setOnSelectLayers(() -> onSelectLayers())
                .setOnSettings(() -> onShowSettings());

        // curMap must be set before any showTasks call. The map fragment replaces the contents of
        // frMaps, while the button and dialog fragments are added.
        curMap = frMapbox;
        fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.replace(R.id.frMaps, frMapbox);
        fTrans.add(R.id.frButtons, frMainButton);
        fTrans.add(R.id.frDialog, fragmentDialog);
        fTrans.commit();
    }

    /**
     * Records the selection and puts the details fragment for this id into frDetails. Marker
     * clicks call it, and so does showTasks.
     */
    private void selectTask(long idTask) {
        selectIdTask = idTask;
        fragmentDetails.setTaskid(idTask);
        fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.replace(R.id.frDetails, fragmentDetails);
        fTrans.commit();
    }

    /**
     * Clears the selection and removes the details fragment. showTasks also calls it whenever
     * nothing is selected.
     */
    private void hideTask() {
        selectIdTask = 0;
        fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.remove(fragmentDetails);
        fTrans.commit();
    }

    /**
     * Reads the tasks for curDt from the model and clears the markers before adding one per task,
     * so repeated calls never stack duplicates. The last step either centers on the selected task
     * and shows it, or centers by default and hides details.
     */
    private void showTasks() {
        List<Task> tasks = model.getTasks(curDt);
        log.d(String.format(Constants.L, "showTasks %s task.size=%d idTask=%d", VdDate.longToStrDate(curDt), tasks.size(), selectIdTask));
        curMap.clearMarkers();
        for (Task task : tasks)
            curMap.addMarker(task.getId(), task.getLat(), task.getLng(), task.getStatus(), task.getName(), task.getAddress());
        if (selectIdTask > 0) {
            curMap.setCenter(selectIdTask);
            selectTask(selectIdTask);
        } else {
            curMap.setCenter();
            hideTask();
        }
    }

    /**
     * A new day drops the selection. It asks ServiceSync to fetch tasks for that date and redraws
     * at once from local data. An incoming UPDATE_DB action redraws again.
     */
    private void onSelectDay(long dt) {
        curDt = dt;
        selectIdTask = 0;
        Intent intent = new Intent(this, ServiceSync.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.GET_TASK.name())
                .putExtra(Constants.PARAM.DT.name(), curDt);
        startService(intent);
        showTasks();
    }

    public void onShowSettings() {
        fragmentDialog.show();
    }


    /**
     * Clears the stored login, then opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes
     * this activity.
     */
    private void badLogin() {
        log.d("badLogin");

        settings.clearLogin();
        startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Sends LOGOUT to the foreground service, then follows the same path as a rejected login.
     */
    private void logout() {
        log.d("logout");
        Intent intent = new Intent(this, VdForegroundService.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.LOGOUT.name());
        startService(intent);
        badLogin();
    }

    public void onSettings() {
        log.d("onSettings");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_RESULT);
    }

    private void toTask(long idTask) {
        log.d("go to task " + idTask);
        Intent intent = new Intent(this, TaskEditActivity.class);
        intent.putExtra(Constants.PARAM.IDTASK.name(), idTask);
        startActivity(intent);
    }

    /**
     * Passes curDt as CURDT. Whatever the list returns goes through onActivityResult to
     * handleAction, so a SHOW_TASK result selects that task. Failures to start are logged, not
     * thrown.
     */
    public void onTaskList(View v) {
        log.d("onTaskList");
        try {
            Intent intent = new Intent(this, TaskListActivity.class);
            intent.putExtra(Constants.PARAM.CURDT.name(), curDt);
            startActivityForResult(intent, TASK_LIST_RESULT);
        } catch (Exception e) {
            log.e(e);
        }
    }

    public void onSelectLayers() {
        log.d("onSelectLayers");
        dfLayers.show(getSupportFragmentManager(), "dfLayers");
    }
}
