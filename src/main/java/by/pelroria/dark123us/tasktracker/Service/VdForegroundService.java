/*
 * Keeps the app in the foreground and controls the two worker services, ServiceSync and
 * ServicePosition. Commands reach handleAction either as start intents or through a
 * TASKTRACKER_BROADCAST receiver that is registered only while running. start() marks the service
 * running, shows the persistent notification, registers the receiver and starts both workers;
 * stop() undoes each step. The isStart flag makes repeated start or stop calls no-ops, so the
 * receiver is never registered or unregistered twice. UPDATE_DB broadcasts become one notification
 * per new task, and tapping one sends a SHOW_TASK broadcast back.
 */
package by.pelroria.dark123us.tasktracker.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.MapsActivity;
import by.pelroria.dark123us.tasktracker.R;
import by.pelroria.dark123us.vdutils.VdFiles;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.List;

public class VdForegroundService extends Service {
    private final static boolean USE_POWER_MANAGMENT = false;

    private PowerManager pm;
    private PowerManager.WakeLock wl;


    private VdLog log = App.getLog();
    private static final String BROADCAST_ALARMTIMER = "by.pelroria.dark123us.tasktracker.ALARMTIMER";
    private static final int DEFAULT_NOTIFICATION_ID = 133;

    private BroadcastReceiver br;

    /**
     * Incremented before each task notification and used as both its notification id and its
     * PendingIntent request code; it starts at 0, so the first id is 1.
     */
    private int NEW_TASK_NOTIFICATION_ID = 0;
    private NotificationManager notificationManager;

    /**
     * True between start() and stop(); both methods check it first.
     */
    private Boolean isStart = false;

    @Override
    public void onCreate() {
        super.onCreate();
        log.d(" ******** VdForegroundService onCreate  ******** ");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Created here but registered only in start() and unregistered in stop(), so broadcasts
        // are handled only while running.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAction(intent);
            }
        };
    }

    private void handleAction(Intent intent) {
        ACTION action = ACTION.getAction(intent);
        log.d("onStartCommand " + action);

        switch (action){
            case START:
            case LOGIN:
            case ON_REBOOT:
                start();
                break;
            // Tears everything down and rebuilds it: the notification, the receiver registration
            // and both worker services.
            case RESTART:
                stop();
                start();
                break;

            case LOGOUT:
            case BAD_LOGIN:
                // drop local data, then stop like STOP does
                clear();
            case STOP:
                // Only STOP ends the service; RESTART's stop() keeps it running.
                if (isStart)
                    stopSelf();
                // stopSelf() does not destroy the service at once; onDestroy later calls stop()
                // again, which returns early because isStart is already false.
                stop();
                break;

            case UPDATE_DB:
                checkNotify(intent);
                break;

            default:
                break;
        }
    }

    /**
     * The four extras are parallel lists filled by ServiceSync; entry i of each describes one
     * task.
     */
    private void checkNotify(Intent intent) {
        try{

            long[] taskIds = intent.getLongArrayExtra(PARAM.NEW_TASK_IDS.name());
            List<String> taskNames = intent.getStringArrayListExtra(PARAM.NEW_TASK_NAMES.name());
            List<String> taskDts = intent.getStringArrayListExtra(PARAM.NEW_TASK_DTBEGIN.name());
            List<String> taskDetails = intent.getStringArrayListExtra(PARAM.NEW_TASK_DETAILS.name());

            // A missing or empty id array means there are no new tasks, so no notification is
            // shown.
            if (taskIds == null || taskIds.length==0)
                return;

            for (int i=0; i < taskIds.length; i++){
                // Title is "begin-time name", e.g. "09:00 Repair" for taskDts "09:00" and
                // taskNames "Repair". The same fixed ticker text is used for every task.
                String msg = String.format("%s %s", taskDts.get(i), taskNames.get(i));
                String details = String.format("%s", taskDetails.get(i));
                notifyMessage(taskIds[i], "\u041d\u043e\u0432\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430", msg, details);
            }
        }

        catch (Exception e){
            // Any failure, such as a list shorter than taskIds, is logged, and the remaining tasks
            // of that broadcast get no notification.
            log.e(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            handleAction(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // then null.
        return START_STICKY;
    }

    private void start() {
        if (isStart)
            return;

        isStart = true;

        log.d("start");

        // The foreground notification is shown before the receiver is registered and the workers
        // are started.
        initForeground();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; ServiceSync's
        // broadcasts reach it because they carry this app's package.
        ContextCompat.registerReceiver(this, br, new IntentFilter("TASKTRACKER_BROADCAST"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        startService(new Intent(this, ServiceSync.class));
        startService(new Intent(this, ServicePosition.class));
    }

    /**
     * Runs only for LOGOUT and BAD_LOGIN. It deletes stored files under "image/" and empties the
     * database before the service stops.
     */
    private void clear() {
        VdFiles.deleteFiles(this, "image/");
        App.getDb().clear();
    }

    private void stop() {
        if ( ! isStart)
            return;

        isStart = false;
        log.d("stop");

        unregisterReceiver(br);
        // true also removes the persistent notification.
        stopForeground(true);

        stopService(new Intent(this, ServiceSync.class));
        stopService(new Intent(this, ServicePosition.class));
    }

    private void initForeground() {

        Intent notificationIntent = new Intent(this, MapsActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the persistent notification opens MapsActivity as the launcher entry point.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,notificationIntent,0);

        String channelId;
        NotificationCompat.Builder builder;
        // Notification channels exist only from Android O, so older versions build without a
        // channel id.
        if (Constants.sdkVersion >= Build.VERSION_CODES.O) {
            channelId = createNotifyChannel();
            builder = new NotificationCompat.Builder(this, channelId);

        } else {
            builder = new NotificationCompat.Builder(this);
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int smallIcon;
        Bitmap bMp;
        // Icons follow the build variant chosen by Constants.USE_MODIFY.
        if (Constants.USE_MODIFY == Constants.MODIFY.MINGAS) {
            smallIcon = R.drawable.ic_stat_mingas;
            bMp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_mingas);
        }else{
            smallIcon = R.drawable.ic_stat_name;
            bMp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        builder.setContentIntent(pendingIntent)
                .setColor(Color.WHITE)
                .setSmallIcon(smallIcon)
                .setLargeIcon(bMp)
                .setTicker(getString(R.string.msgServiceStartForeground))
                .setContentTitle(getString(R.string.msgServiceTitle))
                .setContentText(getString(R.string.msgServiceText))
                .setSound(notificationSound)
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        // If startForeground throws, the error is logged and the service keeps running as an
        // ordinary service.
        try {
            startForeground(DEFAULT_NOTIFICATION_ID, notification);

        }
        catch (Exception e){
            log.e(e);
        }
    }

    private void initPower() {
        try{
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                log.d("getSystemService(Context.POWER_SERVICE) is null");
                return;
            }

            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:Power tag");
            wl.acquire();
        }
        catch (Exception e){
            log.e(e);
        }
    }

    /**
     * Called for every notification, but the id is fixed, so repeated calls reuse the one
     * "TaskTracker" channel instead of adding new ones.
     */
    String createNotifyChannel() {
        String channelName = getResources().getString(R.string.msgServiceStartForeground);
        String channelId = "TaskTracker";

        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLightColor(Color.BLUE);
        // The value set last before createNotificationChannel is the one registered.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    void notifyMessage(long idTask, String ticker, String title, String text){

        NEW_TASK_NOTIFICATION_ID++;

        log.d(String.format("notifyMessage [%d] %s %s %s", idTask, ticker, title, text));

        Intent intent = new Intent("TASKTRACKER_BROADCAST")
                .setPackage(getPackageName())
                .putExtra(PARAM.ACTION.name(), ACTION.SHOW_TASK.name())
                .putExtra(PARAM.IDTASK.name(), idTask);

        // The request code differs for each notification, so FLAG_UPDATE_CURRENT never overwrites
        // another task's idTask extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                NEW_TASK_NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId;
        NotificationCompat.Builder builder;
        if (Constants.sdkVersion >= Build.VERSION_CODES.O) {
            channelId = createNotifyChannel();
            builder = new NotificationCompat.Builder(this, channelId);

        } else {
            builder = new NotificationCompat.Builder(this);
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int smallIcon;
        Bitmap bMp;
        if (Constants.USE_MODIFY == Constants.MODIFY.MINGAS) {
            smallIcon = R.drawable.ic_stat_mingas;
            bMp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_mingas);
        }else{
            smallIcon = R.drawable.ic_stat_name;
            bMp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        // Auto-cancel removes the notification once it is tapped and its SHOW_TASK broadcast has
        // been sent.
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setLargeIcon(bMp)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(notificationSound)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        notificationManager.notify(NEW_TASK_NOTIFICATION_ID, notification);
    }

   @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() is guarded by isStart, so this is a no-op when STOP or LOGOUT already stopped
        // everything.
        stop();
        log.d( "onDestroy ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
