/*
 * Background service that serves position requests from VdAsyncGetPosition. onStartCommand handles
 * every intent on the main thread first, so GET_POSITION adds a Worker and CANCEL_GET_POSITION
 * removes one at once; it then passes the intent to the IntentService queue. onHandleIntent, on
 * the service's worker thread, starts VdLocationService and listens on BROADCAST when workers
 * exist. It then polls once a second to expire deadlines until no worker is left, and finally
 * tears listening down and announces STOPING_SERVICE. Points arriving as SEND_POINT are relayed to
 * all requesters as POSITION, and each requester does its own filtering.
 */
package by.pelroria.dark123us.vdsensor;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class VdISLocation extends IntentService {

    /**
     * Defaults used when a request lacks the matching extra. MIN_DT and MAX_ACCURACY are also the
     * VdAsyncGetPosition builder defaults.
     */
    final static long TIMEOUT =  300000;
    final static int MIN_DT = 300000;
    static final int MAX_ACCURACY = 50;

    /**
     * Copy-on-write because the main thread adds and removes workers while the polling thread
     * iterates. Its iterators see a snapshot and cannot remove, hence the collect-then-remove
     * passes below.
     */
    List<Worker> workers;
    BroadcastReceiver br;
    List<String> providers;
    VdLog log;

    public VdISLocation(){
        super("VdISLocation");
        this.workers = new CopyOnWriteArrayList<Worker>();
        this.providers = new ArrayList<String>();
        this.log = new VdLog.Builder().setContext(this).setTAG(Constants.TAG).setDebug(Constants.DEBUG).build();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        log.d("onHandleIntent");
        // Remembers whether listening was set up, so teardown only undoes what this run started.
        boolean isStartServ = false;
        if (workers.size()>0){
            isStartServ = true;
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleAction(intent);
                }
            };

            registerReceiver(br, new IntentFilter(Constants.BROADCAST));
            Intent intentlocation = new Intent(this, VdLocationService.class)
                    .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.START_LISTEN.name())
                    .putExtra(Constants.PARAM.MINDISTANCE.name(), 0)
                    .putExtra(Constants.PARAM.MINANGLE.name(), 0)
                    .putExtra(Constants.PARAM.MINTIME.name(), 0);
            if (providers.size()>0){
                intentlocation.putStringArrayListExtra(Constants.PARAM.PROVIDERS.name(), (ArrayList<String>) providers);
            }else{
                intentlocation.putExtra(Constants.PARAM.USE_GPS.name(), true)
                        .putExtra(Constants.PARAM.USE_NETWORK.name(), true);
            }
            startService(intentlocation);
        }
        // This loop holds the IntentService thread, so queued intents wait. Requests arriving
        // meanwhile are already added by onStartCommand and covered here, and their queued runs
        // repeat the setup only if workers are left by then.
        while (workers.size()>0){
            // A failure in one check is printed, and the loop keeps polling.
            try{
            this.checkTimeout();}
            catch (Exception e){e.printStackTrace();}
            try {
                TimeUnit.SECONDS.sleep(1);
            }catch (InterruptedException e){}
        }
        if (isStartServ){
            log.d("end workers");
            unregisterReceiver(br);
            stopService(new Intent(this, VdLocationService.class));
            this.sendBroadcast(new Intent(Constants.VDIS_BROADCAST)
                    .setPackage(getPackageName())
                    .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.STOPING_SERVICE.name()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStartCommand");
        this.handleAction(intent);
        // super queues the intent for onHandleIntent; START_STICKY replaces its return value.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    void handleAction(Intent intent){
        Constants.ACTION action = Constants.ACTION.getAction(intent);
        List<Worker> rmv;
        VdPosition p;
        long l;
        log.d("handleAction " + action.name());
        switch(action){
            case GET_POSITION:
                Worker w = new Worker();
                w.dt = VdDate.getDate();
                w.mindt = intent.getIntExtra(Constants.PARAM.MIN_DT.name(), MIN_DT);
                w.maxAccuracy = intent.getIntExtra(Constants.PARAM.MAX_ACCURACY.name(), MAX_ACCURACY);
                w.timeout = intent.getLongExtra(Constants.PARAM.TIMEOUT.name(), TIMEOUT);
                // The latest request's provider list replaces earlier ones and is read only when
                // listening starts.
                this.providers = intent.getStringArrayListExtra(Constants.PARAM.PROVIDERS.name());
                workers.add(w);
                break;
            case SEND_POINT:
                p = new VdPosition.Builder().setIntent(intent).build();
                log.d("SEND_POINT " + p.toString());
                Intent i = p.getIntent(new Intent(Constants.VDIS_BROADCAST)
                        .setPackage(getPackageName())
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.POSITION.name()));
                this.sendBroadcast(i);
                break;
            case CANCEL_GET_POSITION:
                // The deadline sent by the requester picks the workers to cancel. Without it the
                // fallback is now plus TIMEOUT, which matches only a worker with exactly that
                // deadline.
                l = intent.getLongExtra(Constants.PARAM.TIMEOUT.name(), VdDate.getDate()+TIMEOUT);
                rmv = new ArrayList<Worker>();
                ListIterator<Worker> it = workers.listIterator();
                while (it.hasNext()){
                    w = it.next();
                    if (w.timeout==l) rmv.add(w);
                }
                for (Worker w1: rmv){
                    if (workers.indexOf(w1)>=0) workers.remove(w1);
                }
                break;
            case STARTING_LISTEN:
                this.sendBroadcast(new Intent(Constants.VDIS_BROADCAST)
                        .setPackage(getPackageName())
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.STARTING_LISTEN.name()));
                break;
        }
    }

    /**
     * E.g. a worker with timeout 1600000 checked at 1600500 gets a TIMEOUT broadcast carrying
     * 1600000, which only its requester accepts, and is then removed.
     */
    void checkTimeout(){
        log.d("checkTimeout count " + workers.size());
        long date = VdDate.getDate();
        List<Worker> rmv = new ArrayList<Worker>();
        ListIterator<Worker> it = workers.listIterator();
        Worker w;
        while (it.hasNext()){
            w = it.next();
            if (w.timeout<date){
                log.d("sendBroadcast TIMEOUT " + w.timeout);
                this.sendBroadcast(new Intent(Constants.VDIS_BROADCAST)
                        .setPackage(getPackageName())
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.TIMEOUT.name())
                        .putExtra(Constants.PARAM.TIMEOUT.name(), w.timeout));
                rmv.add(w);
            }
        }
        for (Worker w1: rmv){
            if (workers.indexOf(w1)>=0) workers.remove(w1);
        }
    }


    /**
     * One pending request. Its timeout is both its deadline and the key matched by cancel and
     * timeout messages.
     */
    class Worker{
        long dt, timeout;
        int mindt, maxAccuracy;
    }
}
