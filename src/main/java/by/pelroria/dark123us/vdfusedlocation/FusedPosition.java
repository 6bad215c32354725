/*
 * Reports device positions to one OnPosition callback without starting a location session of its
 * own. lastPosition reports the best fix already known. passiveListen subscribes to the passive
 * provider on the main looper, so each fix another app obtains arrives through the listener;
 * stopPassiveListen removes that subscription. Every report goes through report, which drops null
 * positions and does nothing while no callback is set. A missing permission in lastPosition or
 * passiveListen is logged and otherwise ignored.
 */
package by.pelroria.dark123us.vdfusedlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import by.pelroria.dark123us.vdsensor.VdLocation;
import by.pelroria.dark123us.vdsensor.VdPosition;
import by.pelroria.dark123us.vdutils.VdLog;

/**
 * Positions without a GPS session of its own: the best last known fix, and the fixes other apps
 * ask for (the passive provider), each reported as a VdPosition.
 */
public class FusedPosition {

    public interface OnPosition {
        void onPosition(VdPosition position);
    }

    private final Context context;
    /**
     * This default log is used until setLog replaces it, so errors are logged even when setLog is
     * never called.
     */
    private VdLog log = new VdLog.Builder().build();
    private OnPosition onPosition;
    /**
     * Only location changes are used; the provider status callbacks are left empty.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(VdLocation.setPosition(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public FusedPosition(Context context) {
        this.context = context;
    }

    public FusedPosition setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public FusedPosition setOnPosition(OnPosition onPosition) {
        this.onPosition = onPosition;
        return this;
    }

    /**
     * Reports the best last known fix of all providers, if there is one.
     */
    public FusedPosition lastPosition() {
        try {
            report(VdLocation.getBestPosition(context));
        } catch (SecurityException e) {
            log.e(e);
        }
        return this;
    }

    public void passiveListen() {
        try {
            // A minimum time and distance of 0 pass on every fix the passive provider delivers,
            // and the main looper runs the callbacks on the UI thread. IllegalArgumentException,
            // which LocationManager throws for bad arguments, is logged the same way.
            manager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            log.e(e);
        }
    }

    public void stopPassiveListen() {
        manager().removeUpdates(listener);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void report(VdPosition position) {
        if (position != null && onPosition != null)
            onPosition.onPosition(position);
    }
}
