/*
 * Holds the shared constants of the networking code: the broadcast and log names, the required
 * permissions, the default server host and port, and enums naming intent actions and extras.
 */
package by.pelroria.dark123us.vdnet;

import android.Manifest;
import android.content.Intent;

public class Constants {
    static final boolean DEBUG = true;
    public static final String BROADCAST = "by.pelroria.dark123us.vdnet";
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
    };
    static final String TAG = "by.pelroria.dark123us.vdnet";
    static final String HOST = "server.example"; static final int PORT = 30030;
    public enum ACTION {
        EMPTY, CONNECT, DISCONNECT, SEND, RECV, ERROR, SET_LOG;
        /**
         * Reads the ACTION extra if present, otherwise the intent's own action string. A null
         * intent, a missing action, or a name that matches no constant yields EMPTY.
         */
        public static ACTION getAction(Intent intent) {
            try {
                if (intent.getStringExtra(PARAM.ACTION.name()) != null)
                    return ACTION.valueOf(intent.getStringExtra(PARAM.ACTION.name()));
                else
                    return ACTION.valueOf(intent.getAction());
            }catch (NullPointerException ex) {
                return ACTION.EMPTY;
            }catch (IllegalArgumentException ex){
                return ACTION.EMPTY;
            }catch (Exception ex) {
                return ACTION.EMPTY;
            }
        }
    }
    /**
     * Names used as intent extra keys, as PARAM.ACTION.name() is in getAction.
     */
    public enum PARAM {
        ACTION, HOST, PORT, LOGIN, LOGINANSWER, BUFFER, BUFFERANSWER;
    }
    public enum PARAM_LOG {TAG, PATH, DEBUG, SAVE_EXTERNAL }
}
