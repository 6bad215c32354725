package by.pelroria.dark123us.tasktracker;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

public class Constants {
    /**
     * Fixed locale for String.format, so numbers always print with a dot.
     */
    public static final Locale L = Locale.US;
    /**
     * Preference key of the cookie set kept by the REST client's cookie store.
     */
    public static final String COOKIE_KEY = "COOKIES";
    /**
     * The company's REST server; the system property "tasktracker.base_url" points it elsewhere
     * (runs and tests point it at this machine).
     */
    public static String BASE_URL = System.getProperty("tasktracker.base_url", "https://tasktracker.example/api/");
    public static final boolean USE_UNSAFE_SSL = false;
    public static final boolean URL_SHOW_LOG = true;

    /**
     * Build variants: MINGAS is the customer build with the layers dialog, TASKTRACKER the plain one.
     */
    public enum MODIFY {TASKTRACKER, MINGAS}

    public static MODIFY USE_MODIFY = MODIFY.TASKTRACKER;

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Status ids of the three steps of a task.
     */
    public static final int IDSTATUS_GO = 1;
    public static final int IDSTATUS_START = 2;
    public static final int IDSTATUS_END = 3;

    public static final int IMAGE_TYPE_PHOTO = 1;

    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Extra keys are the constant names, taken with name().
     */
    public enum PARAM {
        ACTION, IDTASK, NAME, PHONE, DETAILS, ADDRESS, DT, CURDT, VERSION, COMMENT, TEMPLATE,
        NEW_TASK_IDS, NEW_TASK_NAMES, NEW_TASK_DTBEGIN, NEW_TASK_DETAILS,
        UNKNOWN, MAJOR_UPDATE, MINOR_UPDATE, PATCH_UPDATE;

        /**
         * A missing or unknown name gives UNKNOWN.
         */
        public static PARAM getParam(String name) {
            try {
                return PARAM.valueOf(name);
            } catch (Exception e) {
                return UNKNOWN;
            }
        }
    }

    public enum ACTION {
        EMPTY, LOGIN, LOGOUT, BAD_LOGIN, UPDATE_DB, SHOW_TASK, APP_VERSION, CHECK_APP_VERSION,
        GET_TASK, NEW_TASK, NEXT_STATUS, TAKE_PHOTO, COMMENT_UPDATE, TEMPLATE_UPDATE,
        START, RESTART, STOP, ON_REBOOT;

        /**
         * An ACTION extra wins over the intent action. A null intent, a missing name or an
         * unknown name all give EMPTY.
         */
        public static ACTION getAction(Intent intent) {
            try {
                if (intent.getStringExtra(PARAM.ACTION.name()) != null)
                    return ACTION.valueOf(intent.getStringExtra(PARAM.ACTION.name()));
                return ACTION.valueOf(intent.getAction());
            } catch (Exception e) {
                return EMPTY;
            }
        }
    }
}
