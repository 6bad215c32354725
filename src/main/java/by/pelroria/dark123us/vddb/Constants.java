/*
 * Holds the log tag and debug switch for the default VdDb logger.
 */
package by.pelroria.dark123us.vddb;

public class Constants {
	public static final String TAG = "VdDB";
    public final static boolean DEBUG = true;
}
