/*
 * Gives the app's screens read access to the task database and saves camera pictures. Setters wire
 * a log, settings and a VdDb, and setDb also passes the db to an internal DbHelp, which runs most
 * of the queries. Each query method first calls initDb, so setDb must come before any query;
 * saveImage needs settings set.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;
import android.graphics.Bitmap;

import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Status;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdphotoimage.VdImage;
import by.pelroria.dark123us.vdutils.VdLog;

import java.util.List;

public class DataModel {
    private VdLog log = new VdLog.Builder().build();
    private Settings settings;
    private VdDb db;
    private DbHelp dbHelp = new DbHelp();

    public static final int STATUS_PLAN = 0;
    public static final int STATUS_GO = 1;
    public static final int STATUS_BEGIN = 2;
    public static final int STATUS_END = 3;

    public DataModel setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public DataModel setSettings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public DataModel setDb(VdDb db) {
        this.db = db;
        // DbHelp keeps its own reference, so this line keeps both in step; without it the
        // delegated queries would run with no db.
        dbHelp.setDb(db);
        return this;
    }

    public List<Task> getTasks(long date) {
        initDb();
        return dbHelp.getTasks(date);
    }

    public Task getTask(long id) {
        initDb();
        return dbHelp.getTask(id);
    }

    public List<StatusInfo> getStatusInfo(long idTask) {
        initDb();
        return dbHelp.getStatusInfo(idTask);
    }

    public List<Photo> getPhotos(long idTask) {
        initDb();
        return dbHelp.getPhotos(idTask);
    }

    public List<Status> getStatuses() {
        initDb();
        return dbHelp.getStatuses();
    }

    public int getTasksInPast() {
        initDb();
        // Reads only the first Details row; the count comes from that stored row, not from
        // counting tasks.
        Details details = db.query(Details.class).first();
        return details.getTasksInPast();
    }

    public Company getCompany() {
        initDb();
        return db.query(Company.class).first();
    }

    /**
     * Q25, Q50 and Q75 map to qualities 25, 50 and 75, and any other setting keeps 100. Unlike the
     * queries, this method does not call initDb.
     */
    public String saveImage(Context context, Bitmap bitmap) {
        int quality = 100;
        switch (settings.getQualityImage()) {
            case Q25:
                quality = 25;
                break;
            case Q50:
                quality = 50;
                break;
            case Q75:
                quality = 75;
                break;
            default:
                break;
        }
        Photo photo = new Photo();
        // Both paths are derived from one generated name, so the full image and its thumbnail
        // share it, and the returned name locates either.
        String name = photo.getNamePhoto();
        String fileName = photo.getPathPhoto(context, name);
        String fileNameMini = photo.getPathMiniPhoto(context, name);

        VdImage vdImage = new VdImage().setLog(log);
        vdImage.save(bitmap, fileName, quality);
        // The thumbnail is the bitmap resized to 200 by 200 and saved through the overload that
        // takes no quality argument.
        vdImage.save(vdImage.resizeImage(bitmap,200,200), fileNameMini);

        return name;
    }

    private void initDb() {
        if (db == null) {
            throw new NullPointerException("NOT INITIALIZE DB");
        }
    }

    public DataModel close() {
        return this;
    }
}
