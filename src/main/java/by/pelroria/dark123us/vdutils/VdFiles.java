/*
 * Static helpers for files on Android storage: paths under the app's internal files directory or
 * the external storage root, reading a whole file or a capped slice from an offset, writing bytes
 * or UTF-8 text, listing and deleting directory entries, and copying. The methods share no state,
 * and each opens and closes its own streams. getFilesDir and getExternalDir return paths ending in
 * "/". The two-argument saveToFile inserts its own separator, but the two-argument loadFromFile
 * does not.
 */
package by.pelroria.dark123us.vdutils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class VdFiles {

    /**
     * The path is appended straight to the external storage root, so it needs a leading "/", as in
     * "/app/data". A failed mkdirs is not reported.
     */
    public static void mkdir(String path) {
        String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        File f = new File(directory);
        if (!f.exists())
            f.mkdirs();
    }

    public static String getFilesDir(Context context) {
            return context.getFilesDir().getAbsolutePath()+"/";

    }
    public static String getExternalDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

    }
	/**
	 * The buffer is sized from File.length(), which is 0 for a missing file, and then
	 * FileInputStream throws FileNotFoundException.
	 */
	public static byte[] loadFromFile(String filename) throws IOException {
        File file = new File(filename);
        byte[] res = new byte[(int) file.length()];
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        inputStream.read(res);
        inputStream.close();
        return res;
    }

    /**
     * The two strings are joined with no separator, so filedir must end in "/", as the values from
     * getFilesDir and getExternalDir do.
     */
    public static byte[] loadFromFile(String filedir, String filename) throws IOException {
        return loadFromFile(filedir+filename);
    }

    /**
     * Returns at most 1,500,000 bytes starting at offset. For a 2,000,000-byte file and offset
     * 100,000, the remaining 1,900,000 bytes are capped to 1,500,000. An offset equal to the
     * length gives an empty array through a zero-length buffer, and a larger offset returns early.
     */
    public static byte[] loadFromFile(String filename, int offset) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(filename, "r");
        raf.seek(offset);
        int lengh = (int) raf.length();
        if (offset > lengh) {
            raf.close();
            return new byte[0];
        }
        int res_length = lengh - offset;
        res_length = (res_length > 1500000) ? 1500000 : res_length;
        byte[] res = new byte[res_length];
        // The stream wraps the RandomAccessFile's descriptor, which shares its file position, so
        // reading starts at the seeked offset.
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(raf.getFD()));
        inputStream.read(res);
        inputStream.close();
        raf.close();
        return res;
    }

    public static void saveToFile(String filedir, String filename, byte[] in) throws IOException {
        File dir =  new File(filedir);
        dir.mkdirs();
        saveToFile(filedir+"/"+filename, in);
    }
    public static void saveToFile(String filedir, String filename, String in) throws IOException {
        File dir =  new File(filedir);
        dir.mkdirs();
        saveToFile(filedir+"/"+filename, in.getBytes(Charset.forName("UTF-8")));
    }
	/**
	 * Opening with append set to false truncates an existing file, so its content is replaced, not
	 * extended.
	 */
	public static void saveToFile(String filename, byte[] data) throws IOException {
        File file = new File(filename);
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file, false);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    /**
     * Tests write access by appending a small file at the external storage root and then deleting
     * it. Returns true only when both the write and the delete succeed, and false on IOException.
     */
    public static boolean checkExternalReadWtrite(){

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tasktracker.test");
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                fos.write("test".getBytes());
            } finally {
                fos.close();
            }
            return file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * listFiles returns null for a missing path or a non-directory, and this method turns that
     * into an empty list. lsFiles below hands the null to the caller instead.
     */
    public static List<String> ls(String directory) {
        List<String> res = new ArrayList<>();

        File f = new File(directory);
        File[] files = f.listFiles();
        if (files == null)
            return res;

        for (File file : files)
            res.add(file.getName());

        return res;
    }

    public static File[] lsFiles(String directory) {
        File f = new File(directory);
        return f.listFiles();
    }

    public static boolean deleteFile(String filename) {
        File f = new File(filename);
        return f.delete();
    }

    public static void deleteFiles(Context context, String path) {
        deleteFiles(getFilesDir(context) + path);
    }

    /**
     * Deletes only the direct entries of the directory. Subdirectories that still hold files stay,
     * and failures are ignored.
     */
    public static void deleteFiles(String directory) {
        File f = new File(directory);
        File[] files = f.listFiles();
        if (files == null)
            return;

        for (File file : files)
            file.delete();
    }
    /**
     * Copies in 1024-byte chunks, overwrites dst and returns the number of bytes copied. Both
     * streams are closed in finally even when the copy throws.
     */
    public static long copyFile(File src, File dst) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        long readed = 0;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                readed += len;
                out.write(buf, 0, len);
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.close();
            }
        }
        return readed;
    }
    public static long copyFile(String src, String dst) throws IOException {
        return copyFile(new File(src), new File(dst));
    }
}
