/*
 * Static helpers over LocationManager: checking whether GPS or network is enabled, reading
 * last-known fixes, turning a Location into a VdPosition or intent extras, installing a mock
 * provider named test, and deciding whether a new fix should replace the current best. The isBest
 * overloads for Location and VdPosition screen out missing fixes. They then reduce to one
 * comparison of timestamps and accuracies against a staleness window and an accuracy limit, with
 * MINDELTA and MAXACCURACY as defaults.
 */
package by.pelroria.dark123us.vdsensor;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

public class VdLocation {

    /**
     * MINDELTA is 300000, five minutes in milliseconds, the unit of Location.getTime.
     */
    static final int MINDELTA = 1000*60*5,
                        MAXACCURACY = 50;
    public final static String TEST_PROVIDER = "test";

    VdLog log;

    public static boolean isLocationEnabled(Context context){
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        boolean gps_enabled = false,
                network_enabled = false;

        // A provider whose check throws counts as disabled.
        try {gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {}

        try {network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {}

        return gps_enabled || network_enabled;
    }

    public static VdPosition getCurrentLocation(Context context){
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        Location gpsLocation, networkLocation;
        gpsLocation = null;
        networkLocation = null;
        try {
            // Without location permission, a SecurityException leaves both fixes null and the
            // method returns null. If the GPS call throws, network is not queried.
            gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }catch (SecurityException e){}
        //if there are both values use the latest one
        if(gpsLocation != null && networkLocation != null){
            // On equal timestamps the network fix is returned.
            if(gpsLocation.getTime() > networkLocation.getTime())
                return setPosition(gpsLocation);
            else
                return setPosition(networkLocation);
        }
        if(gpsLocation != null)
            return setPosition(gpsLocation);
        if(networkLocation != null)
            return setPosition(networkLocation);
        return null;
    }

    /**
     * Walks every provider, keeping the last-known fix that isBest prefers. Returns null when
     * there is no location service or no fix, and a SecurityException from getLastKnownLocation
     * propagates.
     */
    public static VdPosition getBestPosition(Context context) throws SecurityException {
        VdLog log = new VdLog.Builder().setTAG(Constants.TAG).build();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        if (manager==null) return null;
        VdPosition result = null;
        Location best = null,
                loc;
        VdPosition p;
        for (String prov: manager.getAllProviders()){
            loc = manager.getLastKnownLocation(prov);
            if (isBest(best, loc)){
                best = loc;
                result = VdLocation.setPosition(loc);            }
            // Logged for every provider, including ones with no fix.
            p = new VdPosition.Builder().setLocation(loc).build();
            log.d("prov "+prov+" "+p.toString());
        }
        return result;
    }

    public static VdPosition setPosition(Location loc){
        if (loc==null) return null;
        return new VdPosition.Builder().setLocation(loc).build();
    }

    public static Intent setPositionIntent(Location loc, Intent intent){
        return new VdPosition.Builder().setLocation(loc).build().getIntent(intent);
    }

    public static VdPosition getPositionIntent(Intent intent){
        return new VdPosition.Builder().setIntent(intent).build();
    }

    public static void setTestProvider(Context context) throws SecurityException{
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        // Any existing test provider is removed first, because adding a provider name that already
        // exists throws. These calls need the app to be allowed to mock locations.
        VdLocation.removeTestProvider(context);
        manager.addTestProvider(TEST_PROVIDER,  //провайдер
                false,                          //поддержка requiresNetwork
                false,                          //поддержка requiresSatellite
                false,                          //поддержка requiresCell
                false,                          //поддержка hasMonetaryCost
                false,                          //поддержка supportsAltitude
                false,                          //поддержка supportsSpeed
                false,                          //поддержка supportsBearing
                Criteria.POWER_LOW,             //потребление энергии
                Criteria.ACCURACY_FINE);        //точность
        manager.setTestProviderEnabled(TEST_PROVIDER, true);
        manager.setTestProviderStatus(TEST_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
    }

    public static void removeTestProvider(Context context){
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        if (manager.getProvider(TEST_PROVIDER)!=null) manager.removeTestProvider(TEST_PROVIDER);
    }

    public static boolean isBest(Location bestLocation, Location location){
        return isBest(bestLocation, location, MINDELTA, MAXACCURACY);
    }

    public static boolean isBest(Location bestLocation, Location location, int minDt, int maxAccurancy) {
        // A null candidate never wins, and a null current best always loses.
        if (location==null) return false;
        if (bestLocation==null) return true;
        return isBest(bestLocation.getTime(), location.getTime(), bestLocation.getAccuracy(), location.getAccuracy(), minDt, maxAccurancy);
    }

    public static boolean isBest(VdPosition bestPosition, VdPosition position){
        return isBest(bestPosition, position, MINDELTA, MAXACCURACY);
    }

    public static boolean isBest(VdPosition bestPosition, VdPosition position, int minDt, int maxAccurancy){
        // A fix at latitude and longitude 0,0 counts as no fix.
        if (position == null || (position.lat == 0 && position.lng == 0)) return false;
        if (bestPosition==null || (bestPosition.lat==0 && bestPosition.lng==0)) return true;
        return isBest(bestPosition.dtGps, position.dtGps, bestPosition.dop, position.dop, minDt, maxAccurancy);
    }

    /**
     * A newer candidate wins if the best is older than now minus minDt, or the candidate's dop is
     * below maxAccuracy, or the best's dop exceeds it. Otherwise it wins only when the best
     * exceeds maxAccuracy and the candidate is at least as accurate. E.g. with limit 50, an older
     * candidate of dop 60 replaces a best of dop 80, while a newer dop 70 does not replace a
     * recent best of dop 20.
     */
    static boolean isBest(long bestDt, long cdt, float bestDop, float cdop, int minDt, int maxAccuracy){
        if (bestDt<cdt){
            if (bestDt<(VdDate.getDate()-minDt)) return true;
            if (cdop<maxAccuracy) return true;
            if (bestDop>maxAccuracy) return true;
        }
        return ((bestDop>maxAccuracy)&&(cdop<=bestDop));
    }

    /**
     * A fix is good when it is a real fix, its dop is at most maxDop, and its time is within mindt
     * of now on either side. E.g. mindt 300000 rejects a fix 400000 old or 400000 ahead.
     */
    public static boolean isGood(VdPosition position, int maxDop, int mindt){
        if (position==null) return false;
        if ((position.lat==0)&&(position.lng==0)) return false;
        if (position.dop>maxDop) return false;
        if (Math.abs(position.dtGps-VdDate.getDate())>mindt) return false;
        return true;
    }

}
