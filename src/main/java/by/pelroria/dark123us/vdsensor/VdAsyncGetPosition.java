/*
 * Requests one fresh, accurate position, driven by broadcasts from VdISLocation. Construction
 * seeds position with the best last-known fix, registers a receiver for VDIS_BROADCAST, then
 * starts VdISLocation with GET_POSITION and the limits. Each POSITION that beats the current one
 * either reports progress or, when recent and accurate enough, ends the request through done and
 * stop. A TIMEOUT carrying this request's deadline calls timeout and closes. The absolute deadline
 * in timeout also acts as the request's identity in both directions.
 */
package by.pelroria.dark123us.vdsensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.ArrayList;
import java.util.List;

public class VdAsyncGetPosition {

    public interface Callback{
        void progress(VdAsyncGetPosition getPosition, VdPosition position);
        void done(VdAsyncGetPosition getPosition, VdPosition position);
        void timeout(VdAsyncGetPosition getPosition);
    }

    Callback callback;

    Context context;

    VdLog log;

    /**
     * minTime is the maximum age of an accepted fix, and maxAccuracy is the dop it must stay
     * below.
     */
    int minTime, maxAccuracy;
    public long dt;
    /**
     * Absolute deadline: creation time plus the builder's relative timeout, e.g. dt 1000000 with
     * 600000 gives 1600000.
     */
    long timeout;

    List<String > providers;

    public VdPosition position, startPosition;

    BroadcastReceiver br;
    /**
     * Tracks registration so unregisterReceiver is not called twice, which Android rejects with an
     * exception.
     */
    boolean registered;

    private VdAsyncGetPosition(){}

    VdAsyncGetPosition(Builder builder){
        this.callback = builder.callback;
        this.context = builder.context;
        this.log = new VdLog.Builder().setContext(this.context).setTAG(Constants.TAG).setDebug(Constants.DEBUG).build();
        this.minTime = builder.minTime;
        this.maxAccuracy = builder.maxAccuracy;
        this.dt = VdDate.getDate();
        this.timeout = this.dt+builder.timeout;
        this.providers = builder.providers;
        // With no provider set, GPS and network are requested. The list is the builder's
        // ArrayList, which also makes the cast in the service intent valid.
        if (this.providers.size()==0){
            this.providers.add(LocationManager.GPS_PROVIDER);
            this.providers.add(LocationManager.NETWORK_PROVIDER);
        }
        position = VdLocation.getBestPosition(context);
        this.startPosition = position;
        this.br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAction(intent);
            }
        };
        // Registered before the service is started so its first broadcasts are not missed.
        registerReceiver();
        context.startService(new Intent(context, VdISLocation.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.GET_POSITION.name())
                .putExtra(Constants.PARAM.MIN_DT.name(), minTime)
                .putExtra(Constants.PARAM.MAX_ACCURACY.name(), maxAccuracy)
                .putExtra(Constants.PARAM.TIMEOUT.name(), timeout)
                .putStringArrayListExtra(Constants.PARAM.PROVIDERS.name(), (ArrayList<String>) providers));
    }

    void registerReceiver(){
        this.context.registerReceiver(br, new IntentFilter(Constants.VDIS_BROADCAST));
        this.registered = true;
    }
    void unregisterReceiver(){
        if (!this.registered) return;
        this.registered = false;
        this.context.unregisterReceiver(br);
    }
    void handleAction(Intent intent) {
        Constants.ACTION action = Constants.ACTION.getAction(intent);
        log.d("handleAction " + action.name());
        switch (action) {
            case POSITION:
                VdPosition pos = new VdPosition.Builder().setIntent(intent).build();
                if (VdLocation.isBest(this.position, pos)) {
                    // The fix is final only if it is fresh and accurate: with minTime 300000 and
                    // now 2000000, dtGps must exceed 1700000 and dop must be below maxAccuracy.
                    if ((pos.dtGps > VdDate.getDate() - this.minTime) && (pos.dop < this.maxAccuracy)) {
                        this.position = pos;
                        if (this.callback!=null) this.callback.done(this, pos);
                        this.stop();
                    }else{
                        this.position = pos;
                        if (this.callback!=null) this.callback.progress(this, pos);
                    }
                }
                break;
            case TIMEOUT:
                    // VDIS_BROADCAST is shared by all requests, so only a TIMEOUT carrying this
                    // request's deadline is handled.
                    if (intent.getLongExtra(Constants.PARAM.TIMEOUT.name(), 0) == this.timeout) {
                        if (this.callback!=null) this.callback.timeout(this);
                        // Uses close, not stop, because the service has already dropped the worker
                        // before sending TIMEOUT.
                        this.close();
                    }
                break;
        }
    }

    public VdPosition getPosition(){
        return this.position;
    }

    /**
     * Cancels the service worker whose deadline matches, then closes. Does nothing once the
     * context has been removed.
     */
    public void stop(){
        if (this.context==null) return;
        context.startService(new Intent(context, VdISLocation.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.CANCEL_GET_POSITION.name())
                .putExtra(Constants.PARAM.TIMEOUT.name(), timeout));
        this.close();
    }

    void close(){
        this.callback = null;
        this.unregisterReceiver();
    }

    public void removeContext(){
        this.unregisterReceiver();
        this.context = null;
    }

    /**
     * Reattaches only when detached, and registers the receiver again.
     */
    public void setContext(Context context){
        if (this.context==null){
            this.context = context;
            this.registerReceiver();
        }
    }

    public static class Builder{
        Context context;
        Callback callback;
        /**
         * timeout here is relative; the constructor adds it to the creation time.
         */
        int minTime=VdISLocation.MIN_DT, maxAccuracy=VdISLocation.MAX_ACCURACY, timeout=600000;
        List<String> providers;

        public Builder(Context context){
            this.providers = new ArrayList<String>();
            this.context = context;
        }
        public Builder setMinTime(int minTime){
            this.minTime = minTime;
            return this;
        }
        public Builder setCallback(Callback callback){
            this.callback = callback;
            return this;
        }
        public Builder setMaxAccuracy(int maxAccuracy){
            this.maxAccuracy = maxAccuracy;
            return this;
        }
        public Builder setTimeout(int timeout){
            this.timeout = timeout;
            return this;
        }
        public Builder setProvider(String provider){
            this.providers.add(provider);
            return this;
        }
        /**
         * Building has side effects: it registers a receiver and starts the service immediately.
         */
        public VdAsyncGetPosition build(){
            return new VdAsyncGetPosition(this);
        }
    }
}
