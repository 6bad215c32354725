/*
 * Static helpers that query device state through platform services: Wi-Fi and mobile-data
 * connectivity, battery charge, the telephony device id and whether GPS or network location is
 * switched on. Each call fetches its system service fresh and keeps no state between calls.
 */
package by.pelroria.dark123us.vdsensor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class VdSensor {

    public static boolean isConnectedViaWifi(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo for the Wi-Fi type can return null, which is reported as not connected.
        return info != null && info.isConnected();
    }
    public static class Battery{
        public boolean isCharging;
        public boolean usbCharge;
        public boolean acCharge;
        public int level;
        public int scale;
        public float procent;
    }
    public static Battery  statusBattery(Context context){
        Battery battery = new Battery();
        // Passing a null receiver only returns the current sticky battery intent; nothing stays
        // registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still on the charger counts as charging.
        battery.isCharging =  status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        battery.usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        battery.acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        battery.level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        battery.scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        // Percent is level over scale times 100, so level 45 of scale 100 gives 45.0.
        battery.procent = battery.level*100.0f/battery.scale;
        return battery;
    }

    public static String getImei(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null instead of querying the telephony manager when READ_PHONE_STATE has not
        // been granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return  manager.getDeviceId();
    }

    public static boolean isConnectedViaGPRS(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();
        // Only the active network is checked, so this is true just when mobile data is the current
        // default connection.
        return (info != null && info.getType()==ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider whose check throws counts as disabled; the result is true if either GPS or
        // network location is on.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {}
        return (gps_enabled || network_enabled);
    }
}
