/*
 * Sets up, at application start, the three shared objects that screens and services read through
 * static getters: a tagged log, loaded settings, and a database opened over ten table classes.
 * Each getter returns whatever onCreate stored. Before onCreate runs, getLog gives a default
 * untagged log and the other two give null. The callback handed to setOnCreate fills the Status
 * table with the three fixed task steps.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.Application;

import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Point;
import by.pelroria.dark123us.tasktracker.Tables.Remark;
import by.pelroria.dark123us.tasktracker.Tables.RemarkPhoto;
import by.pelroria.dark123us.tasktracker.Tables.Status;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdutils.VdLog;

/**
 * Holds what the screens and services share: the log, the settings and the database.
 */
public class App extends Application {
    private static final String DB_NAME = "tasktracker.db";
    private static final int DB_VERSION = 1;

    /**
     * Built when the class loads, so logging works before onCreate replaces it with the tagged
     * log.
     */
    private static VdLog log = new VdLog.Builder().build();
    private static Settings settings;
    private static VdDb db;

    @Override
    public void onCreate() {
        super.onCreate();
        log = new VdLog.Builder().setTAG("tasktracker").setContext(this).build();
        settings = new Settings(this).setLog(log).load();
        db = new VdDb(this, DB_NAME, DB_VERSION, log)
                .setTables(new Class<?>[]{Company.class, Details.class, Photo.class, Point.class,
                        Remark.class, RemarkPhoto.class, Status.class, StatusInfo.class, Sync.class, Task.class});
        // The seed callback is registered before openDb, so it is already in place when the
        // database opens.
        db.setOnCreate(App::seedStatuses).openDb();
    }

    public static VdLog getLog() {
        return log;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static VdDb getDb() {
        return db;
    }

    /**
     * The steps of a task are fixed: go, start, end, with ids 1, 2 and 3 in that order.
     */
    private static void seedStatuses() {
        // Seeding is skipped when any status row exists, so a second run of the callback adds no
        // duplicates.
        if (db.query(Status.class).count() > 0)
            return;
        String[] names = {"Направляемся", "Начата", "Завершена"};
        // Each id also serves as its sort order. names[i] pairs with ids[i], so both arrays must
        // keep the same length and order.
        int[] ids = {Constants.IDSTATUS_GO, Constants.IDSTATUS_START, Constants.IDSTATUS_END};
        for (int i = 0; i < ids.length; i++)
            db.insert(new Status().setPk(ids[i]).setName(names[i]).setIdOrder(ids[i]));
    }
}
