/*
 * Holds the debug flag and log tag given to each activity's logger.
 */
package by.pelroria.dark123us.vdphotoimage;

public class Constants {
    final static boolean DEBUG = true;
    final static String TAG = "by.pelroria.dark123us.vdphotoimage";
}
