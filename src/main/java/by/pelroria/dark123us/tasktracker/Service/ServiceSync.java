/*
 * Runs a SyncModel for as long as the service lives: onCreate loads settings, wires the model with
 * the database and two callbacks, and starts it, and onDestroy closes it. Each start intent is
 * mapped to an ACTION and passed to the matching model method, with extras read from the intent.
 * Database changes reach this app's receivers as a TASKTRACKER_BROADCAST carrying the new tasks. A
 * bad login is broadcast as BAD_LOGIN and then the service stops itself.
 */
package by.pelroria.dark123us.tasktracker.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Models.SyncModel;
import by.pelroria.dark123us.vdutils.VdArrayStreamUtils;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.ArrayList;
import java.util.List;

public class ServiceSync extends Service {
    private VdLog                           log = App.getLog();
    private Settings                     settings = App.getSettings();
    private SyncModel                        model;

    @Override
    public void onCreate() {
        super.onCreate();
        log.d(" ******** ServiceSync onCreate  ******** ");

        // Settings are loaded before they are handed to the model, so the model starts with the
        // stored values.
        settings.load();

        // init() is called on the fully configured builder before start(). badLogin and updateDB
        // are handed over as callbacks, so the model can also trigger them on its own.
        model = new SyncModel()
                .setLog(log)
                .setContext(this)
                .setSettings(settings)
                .setDb(App.getDb())
                .setBadLogin(this::badLogin)
                .setOnUpdateDb(this::updateDB)
                .init();

        model.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what start() began in onCreate; model is only ever assigned there.
        model.close();
        log.d("onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent arrives when the system recreates this sticky service after killing it;
        // nothing is dispatched then.
        if (intent!=null) handleAction(intent);

        return START_STICKY;
    }

    private void handleAction(Intent intent) {
        ACTION action = ACTION.getAction(intent);
        log.d( "handleAction " + action.name());

        switch (action){
            case NEW_TASK:
                model.addNewTask(intent);
                // Only NEW_TASK and NEXT_STATUS broadcast an update directly from here; the other
                // actions only change the model.
                updateDB();
                break;
            case NEXT_STATUS:
            {
                // A missing IDTASK extra yields 0, so the model call is skipped. For NEXT_STATUS
                // the update broadcast is still sent, e.g. IDTASK absent gives 0, no status
                // change, then updateDB().
                long idTask = intent.getLongExtra(PARAM.IDTASK.name(), 0);
                if (idTask>0)
                    model.setNextStatus(idTask);

                updateDB();
            }
                break;
            case TAKE_PHOTO:
            {
                long idTask = intent.getLongExtra(PARAM.IDTASK.name(), 0);
                String photo = intent.getStringExtra(PARAM.NAME.name());
                if (idTask>0)
                    model.addPhoto(idTask, photo);
            }
            break;

            case COMMENT_UPDATE:
            {
                long idTask = intent.getLongExtra(PARAM.IDTASK.name(), 0);
                String comment = intent.getStringExtra(PARAM.COMMENT.name());
                if (idTask>0)
                    model.changeComment(idTask, comment);
            }
                break;

            case TEMPLATE_UPDATE:
            {
                long idTask = intent.getLongExtra(PARAM.IDTASK.name(), 0);
                String template = intent.getStringExtra(PARAM.TEMPLATE.name());
                if (idTask>0)
                    model.changeTemplate(idTask, template);
            }
                break;

            case CHECK_APP_VERSION:
                model.checkAppVersion();
                break;

            case GET_TASK:
                {
                    // DT defaults to 0 when absent, so only a positive value is passed on to
                    // addCheckDay.
                    long dt = intent.getLongExtra(PARAM.DT.name(), 0);
                    if (dt>0)
                        model.addCheckDay(dt);
                }
                break;


            default:
                break;
        }


    }

    /**
     * Tells receivers in this package of every database update, with today's new tasks (the lists
     * may be empty). The four lists are parallel: the receiver reads index i from each, so they must have equal
     * length and matching order.
     */
    private void updateDB() {
        log.d("UpdateDb");

            List<String> taskNames = model.getNewTaskNames();
            List<String> taskDetails = model.getNewTaskDetailss();
            List<String> taskDts = model.getNewTaskDts();

            List<Long> taskIds = model.getNewTaskIds();
            // A null id list means nothing is sent at all; empty lists still produce a broadcast.
            if (taskIds!=null) {

                // The boxed Long list is unboxed to long[] because that is the array type the
                // intent extra is read back as.
                long[] taskIdArray = VdArrayStreamUtils.toPrimitive(taskIds.toArray(new Long[taskIds.size()]));
                log.d( String.format("  SENDING data taskIds.size %d  taskNames.size %d", taskIds.size(), taskNames.size()));

                // setPackage limits delivery to this app. The ArrayList casts succeed only if the
                // model returns ArrayList instances.
                sendBroadcast(new Intent("TASKTRACKER_BROADCAST")
                        .setPackage(getPackageName())
                        .putExtra(PARAM.ACTION.name(), ACTION.UPDATE_DB.name())
                        .putExtra(PARAM.NEW_TASK_IDS.name(), taskIdArray)
                        .putStringArrayListExtra(PARAM.NEW_TASK_NAMES.name(), (ArrayList<String>) taskNames)
                        .putStringArrayListExtra(PARAM.NEW_TASK_DTBEGIN.name(), (ArrayList<String>) taskDts)
                        .putStringArrayListExtra(PARAM.NEW_TASK_DETAILS.name(), (ArrayList<String>) taskDetails)
                );
            }
    }

    /**
     * Called by the model as its bad-login callback. The broadcast is sent before stopSelf() so
     * the foreground service can react to BAD_LOGIN.
     */
    private void badLogin() {
        log.d( "badLogin - stop");
        sendBroadcast(new Intent("TASKTRACKER_BROADCAST")
                .setPackage(getPackageName())
                .putExtra(PARAM.ACTION.name(), ACTION.BAD_LOGIN.name()));
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

}
