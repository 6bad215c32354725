/*
 * Writes tagged messages to logcat, each prefixed with the seconds and milliseconds of the current
 * time and followed by the file, class, method and line of the calling site. Instance methods log
 * only when DEBUG is true and, once a Context is set, also append the text to a per-day file. The
 * static variants take the flag on each call and write to logcat only. sendEmail hands today's log
 * file to a mail app, either as an attachment copied to external storage or as text inlined into
 * the body.
 */
package by.pelroria.dark123us.vdutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

    /**
     * Callback pair: onDone on success, onError with the exception that stopped the work.
     */
    public interface OnSendTcp{
        void onDone();
        void onError(Exception e);
    }

    /**
     * Request code that sendEmail gives to startActivityForResult, so the calling activity can
     * recognise the return.
     */
    public final static int REQUEST_EMAIL = 1;
    private final static int TYPE_UPLOAD_FILE = 2;
    private static final String FORMAT_MILLISECONDS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FORMAT_DAY          = "yyyy-MM-dd";
    /**
     * Tag left-aligned and padded to 12 characters; longer tags stay whole.
     */
    private static final String TAG_FORMAT          = "%1$-12s";
    /**
     * Message padded to 60 columns and the file reference to 30, so the code location lines up in
     * one column.
     */
    private static final String LOG_FORMAT          = "%1$-60s %2$-30s %3$s";
    private static final String CODE_FORMAT         = "[%1$s.%2$s:%3$s]";
    private static final String FILE_FORMAT         = "%1$s(%2$s)";

    /**
     * While null, saveLog returns at once, so the instance methods reach logcat only.
     */
    private Context context     = null;
    private String  LOG_PATH    = "log/";
    private String  TAG         = null;
    private boolean SAVE_EXTERNAL = false;
    boolean DEBUG = false;

    /**
     * Leaves DEBUG false, so the instance logging methods do nothing until the flag is changed.
     */
    Logger() {
    }

    public Logger(boolean debug) {
        this.DEBUG = debug;
    }

    public Logger(boolean debug, Context context, String path, String tag, boolean save_external) {
        this.DEBUG=debug;
        this.context=context;
        LOG_PATH=path;
        TAG=tag;
        SAVE_EXTERNAL=save_external;
    }

    public static void print(String str){
        System.out.print(String.format("%s\n",str));
    }

    public void setContext(Context context){
        this.context=context;
    }

    public void setPath(String path){
        LOG_PATH=path;
    }

    public void setTag(String tag){
        TAG=tag;
    }

    public void setSave(Context context, String path, boolean SAVE_EXTERNAL){
        this.context=context;
        LOG_PATH=path;
        this.SAVE_EXTERNAL=SAVE_EXTERNAL;
    }

    /**
     * Static variants never write to a file; the Boolean flag is unboxed, so it must not be null.
     */
    public static void d(String TAG, String msg, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.d(String.format(TAG_FORMAT, TAG), trace);
    }

    /**
     * Logs with no debug flag at all.
     */
    public static void s(String TAG, String msg) {
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.d(String.format(TAG_FORMAT, TAG), trace);
    }

    public void d(String tag, String msg) {
        if (DEBUG) {
            String trace = trace(Thread.currentThread().getStackTrace(), msg);
            Log.d(String.format(TAG_FORMAT, tag), trace);
            saveLog(trace);
        }
    }

    public void i(String tag, String msg) {
        if (DEBUG) {
            String trace = trace(Thread.currentThread().getStackTrace(), msg);
            Log.i(String.format(TAG_FORMAT, tag), trace);
            saveLog(trace);
        }
    }

    public static void w(String TAG, String msg, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.w(String.format(TAG_FORMAT, TAG), trace);
    }

    public static void w(String TAG, String msg, Exception e, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.w(String.format(TAG_FORMAT, TAG), trace, e);
    }

    public static void e(String TAG, String msg, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.e(String.format(TAG_FORMAT, TAG), trace);
    }

    public void e(String tag, String msg) {
        if (!DEBUG) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.e(String.format(TAG_FORMAT, tag), trace);
        saveLog(trace);
    }

    public void e(String tag, Exception e){
        if (!DEBUG) return;
        // With an empty message the trace holds just the time prefix and the caller location; the
        // exception text goes first, then that line, then one line per stack frame.
        String trace = trace(Thread.currentThread().getStackTrace(), "");
        StringBuilder str = new StringBuilder();
        if (e!=null) for (StackTraceElement el: e.getStackTrace()) str.append(el.toString()+"\r\n");
        if (e!=null) trace=String.format("%s\r\n%s\r\n%s",e.toString(),trace,str.toString());
        else trace=String.format("%s\r\n%s",trace,str.toString());
        Log.e(String.format(TAG_FORMAT, tag), trace, e);
        saveLog(trace);
    }

    public void e(String tag, String msg, Exception e) {
        if (!DEBUG) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.e(String.format(TAG_FORMAT, tag), trace, e);
        // The file gets an ERROR marker and the exception's toString, without its stack frames.
        saveLog("ERROR\r\n"+trace+"\r\n"+e.toString());
    }

    public static void e(String TAG, String msg, Exception e, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), msg);
        Log.e(String.format(TAG_FORMAT, TAG), trace, e);
    }

    public static void e(String TAG, Exception e, Boolean debug) {
        if (!debug) return;
        String trace = trace(Thread.currentThread().getStackTrace(), "");
        Log.e(String.format(TAG_FORMAT, TAG), trace, e);
    }

    static long getDate(){
        return Calendar.getInstance().getTime().getTime();
    }

    /**
     * Formats in the device's default time zone, so file names follow the local day.
     */
    public static final String longToStrDate(long timestamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(timestamp);
    }

    /**
     * Today's name, yyyy-MM-dd.log; saveLog and sendEmail both call this overload, so the mail
     * refers to the file being written today.
     */
    static String getFilename(){
        return String.format("%s.log", longToStrDate(getDate(),FORMAT_DAY));
    }

    static String getFilename(String tag){
        return String.format("%s_%s.log", tag, longToStrDate(getDate(),FORMAT_DAY));
    }

    /**
     * Name of the file for the day that contains date, in the same pattern saveLog writes.
     */
    public static String getFileName(long date){
        return String.format("%s.log",longToStrDate(date,FORMAT_DAY));
    }

    public void saveLog(final String msg) {
        if (context == null) return;
        long date = getDate();
        String filename = getFilename();
        // The directory is the chosen storage root plus LOG_PATH; missing folders are created
        // before the file is opened.
        String dir = (SAVE_EXTERNAL ? Environment.getExternalStorageDirectory() : context.getFilesDir()).getAbsolutePath() + "/" + LOG_PATH;
        File folder = new File(dir);
        if (!folder.exists()) folder.mkdirs();
        File flog = new File(dir + "/" + filename);
        try {
            // Each entry is one line: local time to the millisecond in brackets, the message, then
            // CRLF.
            String str = String.format("[%s] %s\r\n", longToStrDate(date, FORMAT_MILLISECONDS), msg);
            // The true flag opens the file in append mode, so each call adds to the day's file;
            // write failures are printed and dropped.
            FileOutputStream out = new FileOutputStream(flog, true);
            try {
                out.write(str.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendEmail(Activity activity, String[] address, String subject, String text, String serverEmail){
        // Uses this logger's folder and storage choice, so the mailed file is the one saveLog
        // writes.
        sendEmail(activity, address, subject, text, serverEmail, LOG_PATH, SAVE_EXTERNAL);
    }

    /**
     * Copies byte for byte and replaces any existing output file; the nested finally blocks close
     * both streams even when a read or write fails.
     */
    static void copyFile(String inputPath, String outputPath) throws IOException {
        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void sendEmail(Activity activity, String[] address, String subject, String text, String serverEmail, String path, boolean SAVE_EXTERNAL) {
        String filename = getFilename();
        // This must match the directory saveLog builds from the same path and storage flag, or the
        // copy finds no file.
        String dir_log = (SAVE_EXTERNAL ? Environment.getExternalStorageDirectory() : activity.getFilesDir()).getAbsolutePath()+"/"+path;
        String dir_extstorage = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        // The copy goes to the external storage root with a tmp_ prefix, outside the app's own
        // files directory, and the file Uri attached below points to it.
        String filename_temp = "tmp_" + filename;
        boolean exist_file_copy=false;
        try {
            copyFile(dir_log + "" + filename, dir_extstorage + filename_temp);
            exist_file_copy=true;
        } catch (IOException e) { }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,address);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
        if (exist_file_copy) {
            File f = new File(dir_extstorage + filename_temp);
            f.setReadable(true);
            Uri uri = Uri.fromFile(f);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Fallback: the log is read and appended to the body as UTF-8 text; if that read fails
            // too, EXTRA_TEXT is never set, so even the given text is dropped.
            byte[] buf= null;
            try {
                buf = VdFiles.loadFromFile(dir_log,filename);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text+"\r\n"+new String(buf,"UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        activity.startActivityForResult(Intent.createChooser(emailIntent, "Отправка письма с логами"), REQUEST_EMAIL);
    }

    /**
     * Frame 3 is taken as the caller; this holds only when a Logger method calls
     * Thread.getStackTrace itself and passes the array straight here, so adding one more wrapper
     * layer reports the wrong frame. With three or fewer frames the message is returned unchanged.
     */
    public static String trace(StackTraceElement[] element, String msg){
        String str = msg;
        if (element!=null && element.length>3)
            if (element[3]!=null){
                String file         = String.format(FILE_FORMAT,element[3].getFileName(),element[3].getLineNumber());
                String code         = String.format(CODE_FORMAT,element[3].getClassName(),element[3].getMethodName(),element[3].getLineNumber());
                str                 = String.format(LOG_FORMAT, msg,file,code);
                long   ms           = System.currentTimeMillis();
                // The prefix is the seconds within the minute and the milliseconds, e.g. ms =
                // 125123 gives msec 123 and sec 125 % 60 = 5, so "[05:123] ".
                long   msec         = ms%1000;
                long   sec          = ((ms-msec)/1000)%60;
                str                 = String.format("[%1$02d:%2$03d] %3$s",sec,msec,str);
            }
        return str;
    }

}
