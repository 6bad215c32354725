/*
 * Runs as a started, unbound Android service that turns incoming command intents into
 * location-listener registrations and reports results back as broadcasts. onStartCommand passes
 * each intent to handleAction, which dispatches on the Constants.ACTION read from it: START_LISTEN
 * stores settings then calls startListen, START_PASSIVE and STOP_LISTEN swap or drop listeners,
 * REQUEST_STAT reports every provider the location manager lists, and SET_LOG rebuilds the logger.
 * Every registered listener is kept in the listeners list so removeListeners can unregister all of
 * them before a new set is registered and when the service is destroyed. Each fix reaches
 * receivers through VdPosition.getIntent.
 */
package by.pelroria.dark123us.vdsensor;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Started service that registers location listeners and reports everything through
 * "by.pelroria.dark123us.vdsensor.BROADCAST" intents, each tagged with a Constants.ACTION name in the
 * ACTION extra.
 */
public class VdLocationService extends Service {
    /**
     * TAG, DEBUG, PATH_LOG and SAVE_TO_EXTERNAL hold the logger settings; onCreate builds the
     * logger from these defaults, and SET_LOG replaces them and rebuilds it.
     */
    String TAG = "by.pelroria.dark123us.vdsensor";
    boolean DEBUG = true;
    String PATH_LOG = "";
    boolean SAVE_TO_EXTERNAL = false;
    VdLog log;
    /**
     * mintime is in milliseconds and minDistance in metres, as requestLocationUpdates takes them,
     * so the defaults ask for updates no more often than every 10 seconds and 10 metres.
     */
    int minDistance     = 10;
    int minAngle        = 0;
    int mintime         = 10000;
    boolean useGps      = false;
    boolean useNetwork  = false;
    boolean usePassive  = false;
    /**
     * When non-empty this list of provider names overrides the three use flags in startListen;
     * handleAction replaces it wholesale, so it becomes null when START_LISTEN carries no
     * PROVIDERS extra.
     */
    List<String> providers = new ArrayList<>();   //network,gps,passive

    LocationManager locationManager = null;
    /**
     * Every listener passed to requestLocationUpdates is added here; removeListeners relies on
     * this list to unregister them.
     */
    List<LocationListener> listeners= new ArrayList<>();
    /**
     * Builds a new listener for each registration; all four callbacks turn the event into a
     * broadcast.
     */
    LocationListener getListener(){
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                log.d("onLocationChanged "+location);
                // The fix broadcast is limited to this app's package with setPackage, unlike the
                // provider status broadcasts below.
                Intent intent = new Intent ("by.pelroria.dark123us.vdsensor.BROADCAST").setPackage(getPackageName()).putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.SEND_POINT.name());
                // getIntent adds the VdPosition fields as extras onto this same intent, so the
                // ACTION extra set above is kept.
                intent = new VdPosition.Builder().setLocation(location).build().getIntent(intent);
                sendBroadcast(intent);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // STATUS_CHANGED carries the raw status code the platform passes in.
                sendBroadcast(new Intent ("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.SEND_CHANGES.name())
                        .putExtra(Constants.PARAM.PROVIDER.name(),provider).putExtra(Constants.PARAM.STATUS_CHANGED.name(),status));
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Enable and disable events share SEND_CHANGES and differ only in the
                // PROVIDER_ENABLED boolean.
                sendBroadcast(new Intent ("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.SEND_CHANGES.name())
                        .putExtra(Constants.PARAM.PROVIDER.name(),provider).putExtra(Constants.PARAM.PROVIDER_ENABLED.name(),true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                sendBroadcast(new Intent ("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.SEND_CHANGES.name())
                        .putExtra(Constants.PARAM.PROVIDER.name(),provider).putExtra(Constants.PARAM.PROVIDER_ENABLED.name(),false));
            }
        };
    }
    /**
     * Returning null means the service can only be started, not bound; commands arrive through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {return null;}
    @Override
    public void onCreate() {
        super.onCreate();
        log = new VdLog.Builder().setContext(this).setDebug(DEBUG).setTAG(TAG).build();
        // The location manager is fetched once here and reused by every registration and by
        // REQUEST_STAT.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStartCommand "+Constants.ACTION.getAction(intent));
        handleAction(intent);
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // listening stays off until a new command arrives.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps listeners from outliving the service; stopListen does nothing
        // if the permission check fails.
        stopListen();
        log.d("onDestroy");
    }

    void handleAction(Intent intent){
        Constants.ACTION action = Constants.ACTION.getAction(intent);
        switch (action){
            case START_LISTEN:
                // Each missing extra falls back to the field defaults, so a bare START_LISTEN uses
                // 10 m, 10 s and all three flags false; with no PROVIDERS either, startListen
                // registers nothing but still broadcasts STARTING_LISTEN.
                minDistance = intent.getIntExtra(Constants.PARAM.MINDISTANCE.name(), 10);
                minAngle    = intent.getIntExtra(Constants.PARAM.MINANGLE.name(), 0);
                mintime     = intent.getIntExtra(Constants.PARAM.MINTIME.name(), 10000);
                useGps      = intent.getBooleanExtra(Constants.PARAM.USE_GPS.name(),false);
                useNetwork  = intent.getBooleanExtra(Constants.PARAM.USE_NETWORK.name(),false);
                usePassive  = intent.getBooleanExtra(Constants.PARAM.USE_PASSIVE.name(),false);
                providers   = intent.getStringArrayListExtra(Constants.PARAM.PROVIDERS.name());
                startListen();
                break;
            case START_PASSIVE:
                startPassive();
                break;
            case STOP_LISTEN :
                stopListen();
                break;
            case REQUEST_STAT :
                // Three parallel lists filled in one loop, so index i in each describes the same
                // provider.
                List<String> names = new ArrayList<String>();
                List<Boolean> enabled = new ArrayList<Boolean>();
                List<String> locations = new ArrayList<String>();
                for (String str : locationManager.getAllProviders()) {
                    names.add(str);
                    // A provider that throws on the enabled check is reported as disabled.
                    try { enabled.add(locationManager.isProviderEnabled(str));}
                    catch (Exception e) { enabled.add(false); }
                    // A null last-known location gives a VdPosition with lat and lng 0, whose
                    // toString is "position unknown"; only an exception yields the string "null".
                    try {locations.add(new VdPosition.Builder().setLocation(locationManager.getLastKnownLocation(str)).build().toString());}
                    catch (SecurityException e) { locations.add("null"); }
                    catch (Exception e) { locations.add("null"); }
                }
                String[] statProviders = names.toArray(new String[names.size()]);
                // Intent extras take a primitive boolean[], so the Boolean list is unboxed element
                // by element.
                boolean[] statProvidersEnabled = new boolean[enabled.size()];
                for (int i=0; i<enabled.size(); i++) statProvidersEnabled[i] = enabled.get(i);
                String [] statProvidersLocation = locations.toArray(new String[locations.size()]);
                Intent intentstat = new Intent("by.pelroria.dark123us.vdsensor.BROADCAST")
                        .setPackage(getPackageName())
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.RESPONSE_STAT.name())
                        .putExtra(Constants.PARAM.PROVIDERS.name(), statProviders)
                        .putExtra(Constants.PARAM.PROVIDERS_ENABLED.name(),statProvidersEnabled)
                        .putExtra(Constants.PARAM.PROVIDERS_LOCATION.name(),statProvidersLocation)
                        .putExtra(Constants.PARAM.USE_GPS.name(),useGps)
                        .putExtra(Constants.PARAM.USE_NETWORK.name(), useNetwork)
                        .putExtra(Constants.PARAM.USE_PASSIVE.name(), usePassive);
                sendBroadcast(intentstat);
                log.d("send stat by.pelroria.dark123us.vdsensor.BROADCAST");
                break;
            case SET_LOG:
                TAG         = intent.getStringExtra(Constants.PARAM_LOG.TAG.name());
                PATH_LOG    = intent.getStringExtra(Constants.PARAM_LOG.PATH.name());
                SAVE_TO_EXTERNAL   = intent.getBooleanExtra(Constants.PARAM_LOG.SAVE_EXTERNAL.name(), false);
                DEBUG       = intent.getBooleanExtra(Constants.PARAM_LOG.DEBUG.name(), false);
                VdLog.Builder builder = new VdLog.Builder().setDebug(DEBUG).setTAG(TAG);
                // Only a non-empty path gives the builder the context, save path and external
                // flag; otherwise the logger gets just the debug flag and tag.
                if(PATH_LOG.length()>0) builder.setContext(this).setPathSave(PATH_LOG).setSaveExternal(SAVE_TO_EXTERNAL);
                log = builder.build();
                log.d("initlog");
                break;
        }
    }

    void startPassive (){
        // Without the permissions in Constants.PERMISSIONS the method returns silently and no
        // STARTING_PASSIVE broadcast is sent.
        if (!VdPermission.checkPermission(this,Constants.PERMISSIONS)) return;
        // The flags are set so that REQUEST_STAT reports passive-only mode.
        usePassive = true;
        useGps = false;
        useNetwork = false;
        // Existing listeners are dropped first so passive replaces, rather than adds to, the
        // current set.
        removeListeners();
        LocationListener listener = getListener();
        listeners.add(listener);
        // With zero time and distance the passive provider forwards every fix other apps obtain,
        // with no throttling here.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);

        sendBroadcast( new Intent("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.STARTING_PASSIVE.name()));
    }

    /**
     * Unregisters every listener recorded in listeners and empties the list, so calling it twice
     * is harmless.
     */
    void removeListeners(){
        for(LocationListener listener : listeners){
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        log.d("removeListeners ");
    }
    void startListen() {
        if (!VdPermission.checkPermission(this,Constants.PERMISSIONS)) return;
        // Clearing first means a repeated START_LISTEN replaces the registrations instead of
        // stacking duplicates.
        removeListeners();
        // An explicit provider list wins; the use flags are consulted only when the list is null
        // or empty, so providers ["gps"] with useNetwork true registers gps alone.
        if (providers != null && providers.size() > 0) {
            for (String provider : providers) {
                LocationListener listener = getListener();
                listeners.add(listener);
                // Each listed name gets mintime and minDistance, including "passive" if listed,
                // unlike the flag branch which registers passive with 0, 0.
                locationManager.requestLocationUpdates(provider, mintime, minDistance, listener);
                log.d("register "+provider);
            }
        } else {
            if(useGps){
                LocationListener listener = getListener();
                listeners.add(listener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,     mintime, minDistance, listener);
                log.d("register gps");
            }
            if(useNetwork){
                LocationListener listener = getListener();
                listeners.add(listener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mintime, minDistance, listener);
                log.d("register network");
            }
            if(usePassive){
                LocationListener listener = getListener();
                listeners.add(listener);
                // Passive uses zero thresholds so it forwards every fix it sees regardless of
                // mintime and minDistance.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
                log.d("register passive");
            }
        }
        // STARTING_LISTEN is sent even when no listener was registered.
        sendBroadcast( new Intent("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.STARTING_LISTEN.name()));
    }

    void stopListen(){
        // On a failed permission check the listeners stay registered and no STOPING_LISTEN is
        // sent.
        if (!VdPermission.checkPermission(this,Constants.PERMISSIONS)) return;
        removeListeners();
        sendBroadcast( new Intent("by.pelroria.dark123us.vdsensor.BROADCAST").putExtra(Constants.PARAM.ACTION.name(),Constants.ACTION.STOPING_LISTEN.name()));
    }
}
