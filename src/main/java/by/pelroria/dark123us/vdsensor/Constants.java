/*
 * Shared keys and codes for the location components: broadcast action strings, the runtime
 * location permissions, and enums whose name() strings serve as intent actions and extra keys, so
 * sender and receiver must use the same constant.
 */
package by.pelroria.dark123us.vdsensor;

import android.Manifest;
import android.content.Intent;

import by.pelroria.dark123us.vdutils.Logger;

public class Constants {

    public static final boolean DEBUG = true;
    /**
     * Action that VdISLocation registers its receiver for while it is listening.
     */
    public final static String BROADCAST =      "by.pelroria.dark123us.vdsensor.BROADCAST";
    public final static String TAG =            "by.pelroria.dark123us.vdsensor";
    /**
     * Action VdISLocation uses for the broadcasts it sends (POSITION, TIMEOUT, STARTING_LISTEN,
     * STOPING_SERVICE), which VdAsyncGetPosition listens for.
     */
    public final static String VDIS_BROADCAST = "by.pelroria.dark123us.vdsensor.VDIS_BROADCAST";

    public static String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };



    public enum ACTION {
        EMPTY,
        SEND_POINT,                 //new point
        SEND_CHANGES,               //changes providers
        START_LISTEN,
        STOP_LISTEN,
        REQUEST_STAT,
        RESPONSE_STAT,
        SET_LOG,
        START_PASSIVE,

        STARTING_LISTEN,
        STOPING_LISTEN,
        STARTING_PASSIVE,
        GET_POSITION,               //request position
        POSITION,                   //one position(scan) in continues listener
        TIMEOUT,
        CANCEL_GET_POSITION,
        STOPING_SERVICE;
        /**
         * Prefers the ACTION extra over the intent's own action. A null intent, an unknown name or
         * a missing value (valueOf throws on null) all give EMPTY; e.g. an extra of POSITION
         * returns POSITION, while an unrelated system action string returns EMPTY.
         */
        public static ACTION getAction(Intent intent){
            if (intent==null) return EMPTY;
            try{
                if (intent.getStringExtra(PARAM.ACTION.name())!=null) return ACTION.valueOf(intent.getStringExtra(PARAM.ACTION.name()));
                return ACTION.valueOf(intent.getAction());
            }catch (NullPointerException e){Logger.e(TAG, e, DEBUG);}
            catch (IllegalArgumentException e){Logger.e(TAG, e, DEBUG);}
            catch (Exception e){Logger.e(TAG, e, DEBUG);}
            return EMPTY;
        }
    }


    public enum PARAM_LOG {
        TAG,
        PATH,
        DEBUG,
        SAVE_EXTERNAL,

    }

    /**
     * Each constant's name() is used as an intent extra key.
     */
    public enum PARAM {
        ACTION,
        PROVIDER,
        PROVIDER_ENABLED,
        PROVIDER_LOCATION,
        PROVIDERS,
        PROVIDERS_ENABLED,
        PROVIDERS_LOCATION,
        MINDISTANCE,
        MINANGLE,
        MINTIME,
        USE_NETWORK,
        USE_GPS,
        USE_PASSIVE,
        STATUS_CHANGED,

        MIN_DT,
        MAX_ACCURACY,
        TIMEOUT

    }

    public enum PARAM_POS {
        LAT,
        LNG,
        DT,
        SAT,
        SPEED,
        ALT,
        DOP,
        ANGLE,
        PROVIDER
    }

}
