/*
 * A background service that, on creation, connects a NetSender identified by this device's IMEI,
 * listens for the location library's broadcast, and starts VdLocationService with both the GPS and
 * network providers. Each SEND_POINT broadcast becomes a saved Point row, and then
 * netSender.nextSend is called. onDestroy undoes these steps: it unregisters the receiver, stops
 * the location service and closes the sender. Commands that NetSender reports are only logged.
 */
package by.pelroria.dark123us.tasktracker.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Models.NetSender;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.vdsensor.Constants;
import by.pelroria.dark123us.vdsensor.VdLocation;
import by.pelroria.dark123us.vdsensor.VdLocationService;
import by.pelroria.dark123us.vdsensor.VdSensor;
import by.pelroria.dark123us.vdutils.VdLog;

/**
 * GPS tracker: every position VdLocationService reports is stored as a Point row, and NetSender
 * sends the unsent rows to the tracking server.
 */
public class ServicePosition extends Service {
    private VdLog log = App.getLog();
    private NetSender netSender;

    private final BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION.getAction(intent) != Constants.ACTION.SEND_POINT)
                return;
            // The row is saved before nextSend, so it is already stored when the sender is asked
            // to send.
            Point point = new Point().setVdPosition(VdLocation.getPositionIntent(intent));
            App.getDb().save(point);
            log.d("point " + point);
            netSender.nextSend();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        log.d(" ******** ServicePosition onCreate  ******** ");
        // netSender must exist before the receiver is registered, because onReceive calls it.
        netSender = new NetSender()
                .setVdDb(App.getDb())
                .setImei(imei())
                .setOnCommand((command, par) -> log.d(String.format("command %s %s", command, par)))
                .connect();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, br, new IntentFilter(Constants.BROADCAST),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        startService(new Intent(this, VdLocationService.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.START_LISTEN.name())
                .putExtra(Constants.PARAM.USE_GPS.name(), true)
                .putExtra(Constants.PARAM.USE_NETWORK.name(), true));
    }

    /**
     * This device's IMEI; the settings' value where the phone state can't be read.
     */
    private String imei() {
        try {
            // A SecurityException from a missing phone-state permission and a null IMEI both fall
            // through to the value in the settings.
            String imei = VdSensor.getImei(this);
            if (imei != null)
                return imei;
        } catch (SecurityException e) {
            log.e(e);
        }
        return App.getSettings().getImei();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered first, so no new point reaches netSender after it is
        // closed.
        unregisterReceiver(br);
        stopService(new Intent(this, VdLocationService.class));
        netSender.close();
        log.d("onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }
}
