/*
 * Level-filtered logging that sends each message to Android's log and, for the d, i and instance e
 * methods, also appends it to a daily file. Instances come from Builder, which fixes the level
 * flags, tag, storage root, relative log folder, context and number of days to keep. A logged
 * message passes through trace, then Log, then saveLog, which resolves path(), creates the folder
 * and appends a timestamped line to the file named by getFilename. clear removes files outside the
 * kept days, and sendEmail attaches today's file or puts its text in the body. The static helpers
 * write only to Android's log or to stdout.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Класс логирования:
 * Настройки через конструктор:
 *   D - [Debug] пишим сообщения с уровнем
 *       отладочной информации;
 *   W - [Warning] пишим сообщения с уровнем
 *       предупреждений;
 *   I - [Information] пишим сообщения с уровнем
 *       информации;
 *   E - [Error] пишим сообщения с уровнем ошибок.
 **/
public class VdLog {
    private static final String CODE_FORMAT = "[%1$s.%2$s:%3$s]";
    /**
     * Pads the message to 60 columns and the file position to 30, so the code location lines up in
     * a column.
     */
    private static final String LOG_FORMAT = "%1$-60s %2$-30s %3$s";
    private static final String TAG_FORMAT = "%1$-12s";
    private static final String FILE_FORMAT = "%1$s(%2$s)";
    private static final String FORMAT_MILLISECONDS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FORMAT_DAY = "yyyy-MM-dd";
    private static final int TYPE_UPLOAD_FILE = 2;
    public static final int REQUEST_EMAIL = 1;

    /**
     * Level switches: w also runs under DEBUG, i under DEBUG or WARNING, while e depends on ERROR
     * alone.
     */
    private boolean DEBUG = false;
    private boolean WARNING = false;
    private boolean INFO = false;
    private boolean ERROR = false;
    /**
     * Relative folder appended after the storage root and "/". sendEmail joins it directly with
     * the file name, so it needs a trailing "/".
     */
    public String LOG_PATH = "log/";
    private String TAG = null;


    private boolean SAVE_EXTERNAL = false;
    private Context context;
    /**
     * How many daily files, today's included, clear() keeps.
     */
    private Integer countDayLeft;

    /**
     * By default only errors are logged, under a fixed tag, to internal storage, and seven days of
     * files are kept. Without setContext, internal storage has no path, so file writes print an
     * error instead.
     */
    public static class Builder {
        private boolean DEBUG = false;
        private boolean WARNING = false;
        private boolean INFO = false;
        private boolean ERROR = true;
        private String TAG = "by.pelroria.dark123us";
        private boolean SAVE_EXTERNAL = false;
        private String LOG_PATH = "log/";
        private Context context = null;
        private Integer countDayLeft = 7;

        public Builder setDebug(boolean debug) {
            this.DEBUG = debug;
            return this;
        }
        public Builder setWarning(boolean warn) {
            this.WARNING = warn;
            return this;
        }
        public Builder setInfo(boolean info) {
            this.INFO = info;
            return this;
        }
        public Builder setError(boolean error) {
            this.ERROR = error;
            return this;
        }
        public Builder setTAG(String tag) {
            this.TAG = tag;
            return this;
        }
        public Builder setSaveExternal(boolean saveExternal) {
            this.SAVE_EXTERNAL = saveExternal;
            return this;
        }
        public Builder setPathSave(String pathSave) {
            this.LOG_PATH = pathSave;
            return this;
        }
        public Builder setContext (Context context) {
            this.context = context;
            return this;
        }
        public Builder setCountDayLeft(Integer countDay) {
            this.countDayLeft = countDay;
            return this;
        }
        public VdLog build() {
            return new VdLog(this);
        }
    }

    private VdLog() {}


    private VdLog(Builder builder) {
        this.DEBUG = builder.DEBUG;
        this.WARNING = builder.WARNING;
        this.INFO = builder.INFO;
        this.ERROR = builder.ERROR;
        // Left-justifies the tag to at least 12 characters so Logcat columns align. Longer tags
        // are kept whole.
        this.TAG = String.format(TAG_FORMAT, builder.TAG);
        this.LOG_PATH = builder.LOG_PATH;
        this.SAVE_EXTERNAL = builder.SAVE_EXTERNAL;
        this.context = builder.context;
        this.countDayLeft = builder.countDayLeft;
    }

    public static void print(String text) {
        System.out.print(String.format("%s\n", text));
    }

    public void d(String msg) {
        if (DEBUG) {
            msg = trace(Thread.currentThread().getStackTrace(), msg);
            Log.d(TAG, msg);
            saveLog( msg);
        }
    }
    /**
     * Warnings go only to Android's log and are not appended to the file.
     */
    public void w(String msg) {
        if (DEBUG || WARNING) {
            msg = trace(Thread.currentThread().getStackTrace(), msg);
            Log.w(TAG, msg);
        }
    }
    public void i(String tag, String msg) {
        if (DEBUG || WARNING || INFO) {
            msg = trace(Thread.currentThread().getStackTrace(), msg);
            Log.i(TAG, msg);
            saveLog( msg);
        }
    }

    /**
     * These static variants skip the level flags and the file. This one logs only when flag is
     * true, and s always logs.
     */
    public static void d(String tag, String msg, Boolean flag) {
        if (flag) {
            msg = trace(Thread.currentThread().getStackTrace(), msg);
            Log.d(String.format(TAG_FORMAT, tag), msg);
        }
    }

    public static void s(String tag, String msg) {
            msg = trace(Thread.currentThread().getStackTrace(), msg);
            Log.d(String.format(TAG_FORMAT, tag), msg);
    }


    public void e(String msg) {
        if (!ERROR)
            return;
        msg = trace(Thread.currentThread().getStackTrace(), msg);
        Log.e(TAG, msg);
        saveLog( msg);
    }
    public static void e(String tag, Exception e) {
        e(tag, e, true);
    }
    /**
     * Builds the same text as e(Exception) below: the exception text, the caller position from
     * trace, then the exception's frames one per line. If Log.e throws, the text is printed to
     * stdout instead, and nothing is saved to a file.
     */
    public static void e(String tag, Exception e, boolean print_to_log) {
        if (!print_to_log)
            return;

        String result = trace(Thread.currentThread().getStackTrace(), "");
        StringBuilder stack = new StringBuilder();

        if (e != null) {
            StackTraceElement[] elements = e.getStackTrace();
            for (StackTraceElement el : elements)
                stack.append(el.toString() + "\r\n");
        }

        if (e != null) {
            result = String.format("%s\r\n%s\r\n%s", e.toString(), result, stack.toString());
        } else {
            result = String.format("%s\r\n%s", result, stack.toString());
        }

        try {
            Log.e(tag, result, e);
        } catch (Exception ex) {
            print(result);
        }
    }
    /**
     * With a null exception, the text holds only the caller position followed by an empty stack
     * section.
     */
    public void e(Exception e) {
        if (!ERROR)
            return;
        String result = trace(Thread.currentThread().getStackTrace(), "");
        StringBuilder stack = new StringBuilder();

        if (e != null) {
            StackTraceElement[] elements = e.getStackTrace();
            for (StackTraceElement el : elements)
                stack.append(el.toString() + "\r\n");
        }

        if (e != null) {
            result = String.format("%s\r\n%s\r\n%s", e.toString(), result, stack.toString());
        } else {
            result = String.format("%s\r\n%s", result, stack.toString());
        }
        Log.e(TAG, result, e);
        saveLog( result);
    }



    static long getDate() {

        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        return currentLocalTime.getTime();


    }


    public static final String longToStrDate(long date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }
    /**
     * Builds a daily name in the form yyyy-MM-dd.log from the default-locale clock, so every
     * message of one day appends to the same file.
     */
    public static String getFilename() {

        return String.format("%s.log", longToStrDate(getDate(), FORMAT_DAY));
    }

    public static String getFilename(String jobName) {
        return String.format("%s_%s.log", jobName, longToStrDate(getDate(), FORMAT_DAY));
    }

    /**
     * Получить имя файла для даты.
     * @param date - длинная дата
     * @return - имя файла
     */
    public static String getFileName(long date) {
        return String.format("%s.log", longToStrDate(date, FORMAT_DAY));
    }
    /**
     * Catches any failure from saveLogData and prints it to stdout, so a logging call never throws
     * because of file problems.
     */
    public void saveLog (String msg) {
        try {
            saveLogData(msg);
        } catch (Exception e){
            print(e.toString());
        }
    }

    /**
     * Appends one line that starts with a millisecond timestamp and ends with CRLF. The bytes use
     * the platform default charset.
     */
    public void saveToFile(File file, String msg) throws Exception {

        long date = getDate();
        String data = String.format("[%s] %s\r\n", longToStrDate(date, FORMAT_MILLISECONDS), msg);

        FileOutputStream fos = new FileOutputStream(file, true);
        try {
            fos.write(data.getBytes());
        } finally {
            fos.close();
        }
    }

    public void saveToFile(String filename, String msg) throws Exception {
        File file = new File(filename);
        saveToFile(file, msg);
    }
    /**
     * When path() returns null, the File constructor throws NullPointerException, which saveLog
     * catches.
     */
    public void saveLogData(String msg) throws Exception{
            getDate();
            String filename = getFilename();

            String path = path();
            File a = new File(path);
            if(!a.exists())
                a.mkdirs();

            saveToFile(path + "/" + filename, msg);

    }

    /**
     * External storage takes precedence. Internal storage needs a context, and without one the
     * method returns null. The result ends with LOG_PATH.
     */
    public String path() {
        File src = null;
        if (SAVE_EXTERNAL) {
            src = Environment.getExternalStorageDirectory();
        } else {

            if (context == null)
                return null;
            src = context.getFilesDir();
        }

        return src.getAbsolutePath() + "/" + LOG_PATH;
    }

    public File pathname(String filename) {
        return new File(path() + "/" + filename);
    }

    /**
     * Always opens from internal storage, even when SAVE_EXTERNAL is set, and returns null without
     * a context.
     */
    public InputStream inputStream(String filename) throws FileNotFoundException {

        if (context == null)
            return null;
        String path = context.getFilesDir().getAbsolutePath() + "/" + LOG_PATH;
        File file = new File(path + "/" + filename);
        InputStream inputStream = new FileInputStream(file);

        return inputStream;

    }

    /**
     * Copies in 1024-byte chunks and overwrites dst. The nested finally blocks close the output
     * before the input.
     */
    public void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
    public static void copyFile(String src, String dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    public void clear() {
        clear(countDayLeft);
    }

    /**
     * Keeps only files whose names equal the daily names of the last countDay days, today
     * included, and deletes everything else in the log folder. With countDay 3, the files for
     * today and the two days before stay. Names made by getFilename(jobName) never match, so those
     * files are removed. A countDay of 0 or less removes every file.
     */
    public void clear(int countDay) {
        // Internal storage without a context has no log directory, so there is nothing to delete.
        if (path() == null) return;
        File directory = new File(path());
        File[] files = directory.listFiles();
        List<File> rm = new ArrayList<>();
        // log file names of the last days that are kept
        List<String> outLog = new ArrayList<>();

        long now = VdDate.getDate();
        for (int i = 0; i < countDay; i++) {
            // Each kept name comes from getFileName, which uses the same pattern as getFilename
            // when writing.
            outLog.add(getFileName(VdDate.addDays(now, -i)));

        }

        if (files == null)
            return;

        for (File file : files){
            String fname = file.getName();
            Boolean find = false;
            for (String day : outLog) {
                if (day.equals(fname)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                rm.add(file);
            }

        }
        for(File file : rm)
            file.delete();
    }

    public boolean rmFile(File file) {
        return file.delete();
    }

    public boolean rmFile(String filename) {
        return rmFile(new File(filename));
    }

    /**
     * Takes frame index 3 of the array as the calling site and formats it as file(line) and
     * [class.method:line] beside the message.
     */
    public static String trace(StackTraceElement[] elements, String msg) {
        if (elements == null || elements.length < 3 || elements[3] == null)
            return msg;

        String file = String.format(FILE_FORMAT, elements[3].getFileName(), elements[3].getLineNumber());
        String code = String.format(CODE_FORMAT, elements[3].getClassName(), elements[3].getMethodName(), elements[3].getLineNumber());
        msg = String.format(LOG_FORMAT, msg, file, code);

        // Prefixes the second within the minute and the milliseconds. For a clock of 1,234,567 ms,
        // ms is 567, seconds is 1,234 and then 34, giving "[34:567] ...".
        long now = System.currentTimeMillis();
        long ms = now % 1000;
        long seconds = (now - ms) / 1000;
        seconds = seconds %60;
        return String.format("[%1$02d:%2$03d] %3$s", seconds, ms, msg);
    }
    public void sendEmail(Activity act,  String[] emails, String subject, String body, String attacmenet) {
        sendEmail(act, emails, subject,  body,  attacmenet, LOG_PATH, SAVE_EXTERNAL);

    }

    /**
     * Copies today's log to "tmp_" plus its name at the external storage root and attaches that
     * copy by file Uri. If the copy fails, the log's text is appended to the body instead, and if
     * reading it also fails, no body text is set. The chooser is started with REQUEST_EMAIL, so
     * the result comes back to the activity under that code.
     */
    public static void sendEmail(Activity act,  String[] emails, String subject, String body, String attacmenet, String LOG_PATH, boolean SAVE_EXTERNAL) {
        String filename = getFilename();

        File src = act.getFilesDir();
        if (SAVE_EXTERNAL) {
            src = Environment.getExternalStorageDirectory();
        }

        // No separator is added before the file name, so LOG_PATH must end in "/", as its default
        // does.
        String path = src.getAbsolutePath()+"/"+LOG_PATH;
        String pathTo = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        String tmp = "tmp_"+ filename;
        boolean copy = false;
        try{
            copyFile(path+filename, pathTo+tmp);
            copy = true;
        }catch (IOException e) {

        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, emails);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        Uri uri = null;
        if (copy) {
            File ff = new File(pathTo+tmp);
            ff.setReadable(true);
             uri = Uri.fromFile(ff);
             i.putExtra(Intent.EXTRA_TEXT, body);
             i.putExtra(Intent.EXTRA_STREAM, uri);
             i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {

            try {
                byte[] data = VdFiles.loadFromFile(path, filename);
                body += "\r\n" + new String(data, "UTF-8");
                i.putExtra(Intent.EXTRA_TEXT, body);
            }catch (IOException e) {e.printStackTrace();}
        }

        act.startActivityForResult(Intent.createChooser(i, "Отправка письма с логами"), REQUEST_EMAIL);
    }

}
