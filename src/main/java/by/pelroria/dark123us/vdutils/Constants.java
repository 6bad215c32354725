/*
 * Android permission names for reading and writing external storage, shared as one array.
 */
package by.pelroria.dark123us.vdutils;

public class Constants {
    public final static String[] PERMISSIONS={
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
}
