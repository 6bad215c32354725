/*
 * Keeps the device's local database in step with the task server and watches for app updates.
 * After the setters supply a context, database, settings and optional callbacks, init builds the
 * REST api, hands the shared schedulers, database, api and callbacks to one upload helper and two
 * download helpers, snapshots today's tasks and schedules the first version check. start then
 * begins location listening and the polling of profile details, company data and task downloads.
 * Every local edit saves its row, records a Sync entry naming that row and request type, and
 * triggers an upload. Database updates reported by the helpers are diffed against the previous
 * task snapshot so callers can read the newly arrived tasks, and close disposes the timers and
 * helpers.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;
import android.content.Intent;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Rest.CompanyApi;
import by.pelroria.dark123us.tasktracker.Rest.DetailsApi;
import by.pelroria.dark123us.tasktracker.Rest.RequestApi;
import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Details;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Status;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vdfusedlocation.FusedPosition;
import by.pelroria.dark123us.vdsensor.VdPosition;
import by.pelroria.dark123us.vdsensor.VdSensor;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdVersion;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SyncModel {
    ////DB calback
    private ISync.OnUpdateDb onUpdateDb;
    /**
     * Invoked through handleBadLogin when a details or company request gets a 4xx code; the
     * helpers report their failures through the same method; may stay null.
     */
    private ISync.OnBadLogin badLogin;
    private CompositeDisposable cd;
    /**
     * Built by updateApi from settings, context and schedulers; init hands this instance to all
     * three helpers, and setSettings rebuilds it only once it exists.
     */
    private RequestApi api;
    private VdVersion version;
    private Settings settings;
    private VdLog log = new VdLog.Builder().build();
    private VdDb db;
    private DbHelp dbHelp;
    private Context context;
    /**
     * Default to the Android main thread and the RxJava io scheduler; replace them before init,
     * since init passes the current values to the helpers.
     */
    private Scheduler mainThread;
    private Scheduler io;
    /**
     * Holds whichever version step is pending, the delay timer or the fetch itself, so each new
     * step disposes the previous one and close can stop the loop.
     */
    private Disposable dVersion;
    private static final String FORMAT_GET_SERVER = "yyyy-MM-dd%20HH:mm:ss";

    ///POSITION
    private VdPosition vdPosition;
    /**
     * Created in init with the last known position; its updates replace vdPosition through
     * handlePosition, and start and close switch passive listening on and off.
     */
    private FusedPosition fusedPosition;

    public SyncModel setLog(VdLog log) {
        this.log = log;
        return this;
    }

    /**
     * Before init the settings are only stored for initApi; after init the api is rebuilt at once.
     */
    public SyncModel setSettings(Settings settings) {
        this.settings = settings;
        if (api != null)
            updateApi();
        return this;
    }

    /**
     * dbHelp exists from the constructor, so the database can be set at any point before init;
     * init throws if it was never set.
     */
    public SyncModel setDb(VdDb db) {
        this.db = db;
        dbHelp.setDb(db);
        return this;
    }

    public SyncModel setContext(Context context) {
        this.context = context;
        return this;
    }


    public SyncModel setMainThread(Scheduler mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public SyncModel setIo(Scheduler io) {
        this.io = io;
        return this;
    }

    public SyncModel setBadLogin(ISync.OnBadLogin badLogin) {
        this.badLogin = badLogin;
        return this;
    }

    public SyncModel setOnUpdateDb(ISync.OnUpdateDb onUpdateDb) {
        this.onUpdateDb = onUpdateDb;
        return this;
    }


    private Disposable dDetails;
    private Disposable dCompany;
    /**
     * Intervals in seconds: details, company and version checks repeat hourly (60 * 60 = 3600 s),
     * while failed or 5xx details and company requests retry after 60 s.
     */
    private int DELAY_DETAILS;
    private int DELAY_COMPANY;
    private int DELAY_RECONNECT;
    private int DELAY_CHECK_VERSION;

    /**
     * download is started once by start; downloadDay fetches a single given day on demand through
     * addCheckDay. Both report commands and database updates to the same handlers.
     */
    private DownloadHelp download, downloadDay;
    private UploadHelp upload;
    /**
     * Profile key from the last saved details; 0 until then, which makes handleCommand skip the
     * device report.
     */
    private long pkProfile;
    /**
     * Tasks for the current date as last seen; setNewTasks diffs against this list and then
     * replaces it.
     */
    private List<Task> oldTasks;
    /**
     * Tasks found by the latest diff; the getNewTask* methods read it, so their lists share one
     * order and index i in each describes the same task.
     */
    private List<Task> addingNewTasks;


    /**
     * Only sets defaults; nothing talks to the network or database until init and start.
     */
    public SyncModel() {
        this.cd = new CompositeDisposable();
        this.mainThread = AndroidSchedulers.mainThread();
        this.io = Schedulers.io();
        vdPosition = new VdPosition();
        dbHelp = new DbHelp();
        DELAY_DETAILS = 60 * 60;
        DELAY_COMPANY = 60 * 60;
        DELAY_RECONNECT = 60;
        DELAY_CHECK_VERSION = 60 * 60;
        upload = new UploadHelp();
        download = new DownloadHelp();
        downloadDay = new DownloadHelp();
        pkProfile = 0;
        oldTasks = new ArrayList<>();
        addingNewTasks = new ArrayList<>();
    }

    /**
     * Needs context and db set first: initApi builds the api from the context, initDb throws if db
     * is null, and FusedPosition takes the context. The first version check runs 5 seconds later.
     */
    public SyncModel init() {
        initApi();
        initDb();
        fusedPosition = new FusedPosition(context)
                .setLog(log)
                .setOnPosition(this::handlePosition)
                .lastPosition();
        upload
                .setIo(io).setMainThread(mainThread)
                .setContext(context)
                .setDb(db).setApi(api)
                .setLog(log)
                .setBadLogin(this::handleBadLogin)
                .setOnUpdateDb(this::handleUpdateDb);
        download
                .setIo(io)
                .setMainThread(mainThread)
                .setContext(context).setDb(db)
                .setApi(api).setLog(log)
                .setBadLogin(this::handleBadLogin).setOnUpdateDb(this::handleUpdateDb)
                .setOnCommand(this::handleCommand);

        downloadDay
                .setIo(io)
                .setMainThread(mainThread)
                .setContext(context).setDb(db)
                .setApi(api).setLog(log)
                .setBadLogin(this::handleBadLogin).setOnUpdateDb(this::handleUpdateDb)
                .setOnCommand(this::handleCommand);

        version = new VdVersion().setLog(log);

        // Starting snapshot, so the first database update reports only tasks that appear after
        // init.
        oldTasks = dbHelp.getTasks(VdDate.getDate());
        nextCheckVersion(5);
        return this;
    }


    /**
     * Wraps version.getVersion for one application id so the blocking lookup can run inside
     * Single.fromCallable on the io scheduler.
     */
    class CallVersion implements Callable<String> {
        String appId;

        CallVersion(String appId) {
            this.appId = appId;
        }

        @Override
        public String call() {
            return version.getVersion(appId);
        }
    }

    /**
     * Disposes any pending timer or fetch, then fetches the published version off the main thread;
     * success goes to compareVersion and failure to handleErrorVersion, and both schedule the next
     * check, so a single loop stays alive.
     */
    public void checkAppVersion() {
        try {
            if (dVersion != null)
                dVersion.dispose();
        } catch (Exception e) {
            log.e(e);
        }

        try {
            dVersion = Single.fromCallable(new CallVersion("by.pelroria.dark123us.tasktracker"))
                    .subscribeOn(io)
                    .observeOn(mainThread)
                    .subscribe(
                            this::compareVersion,
                            this::handleErrorVersion
                    );
        } catch (Exception e) {
            // If building the chain throws, the loop restarts an hour later instead of stopping.
            log.e(e);
            nextCheckVersion(DELAY_CHECK_VERSION);
        }
    }

    private void handleErrorVersion(Throwable e) {
        log.e(new Exception(e));
        nextCheckVersion(DELAY_CHECK_VERSION);
    }

    /**
     * delay is in seconds; init passes 5 and every later call passes DELAY_CHECK_VERSION, so
     * checks then run about hourly.
     */
    private void nextCheckVersion(int delay) {
        try {
            if (dVersion != null)
                dVersion.dispose();
        } catch (Exception e) {
            log.e(e);
        }

        dVersion = Observable.timer(delay, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        tick -> checkAppVersion(),
                        this::handleErrorVersion
                );
    }

    /**
     * Compares the fetched version with the built-in 2.4.4. MAJOR, MINOR and PATCH map to the
     * matching update PARAM; NEW only logs, and any other result leaves UNKNOWN, so nothing is
     * broadcast.
     */
    private void compareVersion(String inetVersion) {
        try {
            VdVersion.RESULT res = version.compareWithPlay(inetVersion, "2.4.4");
            log.d(String.format("     compareVersion %s %s %s", res.name(), inetVersion, "2.4.4"));

            Constants.PARAM param = Constants.PARAM.UNKNOWN;
            switch (res) {
                case MAJOR:
                    param = Constants.PARAM.MAJOR_UPDATE;
                    break;
                case MINOR:
                    param = Constants.PARAM.MINOR_UPDATE;
                    break;
                case PATCH:
                    param = Constants.PARAM.PATCH_UPDATE;
                    break;
                case NEW:
                    log.d(String.format("  newest version %s %s current=%s ",
                            res.name(), inetVersion, "2.4.4"));
                    break;
            }
            if (param != Constants.PARAM.UNKNOWN) {
                // The broadcast carries ACTION=APP_VERSION, NAME=the update kind and VERSION=the
                // fetched string; a PATCH result, for example, sends NAME=PATCH_UPDATE.
                Intent sendIntent = new Intent("TASKTRACKER_BROADCAST")
                        .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.APP_VERSION.name())
                        .putExtra(Constants.PARAM.NAME.name(), param.name())
                        .putExtra(Constants.PARAM.VERSION.name(), inetVersion);
                context.sendBroadcast(sendIntent);
                log.d("sendBroadcast");
            }

        } catch (Exception e) {
            log.e(e);
        }
        // Runs after success and after a caught exception alike, so a failing comparison still
        // reschedules.
        nextCheckVersion(DELAY_CHECK_VERSION);
    }


    /**
     * Called by FusedPosition; the cached position is what getFusedPosition hands to the status,
     * photo and command handlers.
     */
    private void handlePosition(VdPosition vdPosition) {
        this.vdPosition = vdPosition;
    }

    /**
     * Requires init first, since it uses fusedPosition, the api and the configured helpers;
     * details and company each begin their own hourly poll.
     */
    public void start() {
        fusedPosition.passiveListen();
        getDetails();
        getCompany();
        download.download();
        upload.upload();
    }

    /**
     * Disposes the details, company and version chains so no timer fires after closing; returns
     * this for chaining.
     */
    public SyncModel close() {
        fusedPosition.stopPassiveListen();
        cd.dispose();
        if (dDetails != null) dDetails.dispose();
        if (dCompany != null) dCompany.dispose();
        if (dVersion != null) dVersion.dispose();
        upload.close();
        download.close();
        downloadDay.close();
        return this;
    }

    /**
     * Reads the task fields from intent extras, where a missing DT extra gives 0. The Sync row
     * points at the id returned by save, with type TASK, and upload is then triggered.
     */
    public void addNewTask(Intent intent) {
        Task task = new Task()
                .setName(intent.getStringExtra(Constants.PARAM.NAME.name()))
                .setPhone(intent.getStringExtra(Constants.PARAM.PHONE.name()))
                .setDescription(intent.getStringExtra(Constants.PARAM.DETAILS.name()))
                .setAddress(intent.getStringExtra(Constants.PARAM.ADDRESS.name()))
                .setDt(intent.getLongExtra(Constants.PARAM.DT.name(), 0));
        long id = db.save(task);
        Sync sync = new Sync()
                .setIdrow(id)
                .setTypeRequest(ISync.TYPE_REQUEST.TASK.name());
        db.save(sync);
        upload.upload();
    }

    /**
     * Advances a task one step through the statuses in the order dbHelp returns them: the count of
     * StatusInfo rows already stored is the index of the next status. With 2 rows and 5 statuses,
     * statuses.get(2), the third, is applied; with 5 rows the method logs and returns.
     */
    public void setNextStatus(long idTask) {
        Task task = dbHelp.getTask(idTask);
        if (task == null) {
            log.e("setNextStatus task is null");
            return;
        }
        List<StatusInfo> statusInfos = dbHelp.getStatusInfo(idTask);
        List<Status> statuses = dbHelp.getStatuses();
        if (statusInfos.size() >= statuses.size()) {
            log.e("setNextStatus task is at its last status");
            return;
        }
        // the next status is the one following the already recorded ones
        Status curStatus = statuses.get(statusInfos.size());
        log.d(String.format(Constants.L, "statusInfos %d curStatus=%s", statusInfos.size(), curStatus.toString()));
        // Uses the last cached position; its coordinates are stored with the status change.
        vdPosition = getFusedPosition();
        task.setStatus((int) curStatus.getId());
        db.save(task);

        // Carries both the local ids and the server pk values of task and status, along with the
        // time and coordinates.
        StatusInfo statusInfo = new StatusInfo()
                .setIdTask(idTask)
                .setIdStatus(curStatus.getId())
                .setPkTask(task.getPk())
                .setPkStatus(curStatus.getPk())
                .setDt(VdDate.getDate())
                .setLat(vdPosition.lat).setLng(vdPosition.lng);
        db.save(statusInfo);
        log.d("Statusinfo " + statusInfo.toString());
        // Queued with type STATUS and the StatusInfo id, after the task row itself was saved with
        // the new status.
        Sync sync = new Sync()
                .setIdrow(statusInfo.getId())
                .setTypeRequest(ISync.TYPE_REQUEST.STATUS.name());
        db.save(sync);
        upload.upload();
    }

    /**
     * Requests the tasks of one day, given as dt, through the separate downloadDay helper instead
     * of the main download helper.
     */
    public void addCheckDay(long dt) {
        downloadDay.download(dt);
    }

    /**
     * photoLocal is stored as given; the photo row gets the current date and the cached
     * coordinates and is queued as PHOTO. An unknown task id is logged and nothing is saved.
     */
    public void addPhoto(long idTask, String photoLocal) {
        Task task = dbHelp.getTask(idTask);
        if (task == null) {
            log.e("addPhoto task is null");
            return;
        }
        vdPosition = getFusedPosition();
        Photo photo = new Photo()
                .setType(Constants.IMAGE_TYPE_PHOTO)
                .setIdtask(idTask).setPhotoLocal(photoLocal)
                .setDate(VdDate.getDate())
                .setLat(vdPosition.lat).setLng(vdPosition.lng);
        long idDb = db.save(photo);
        log.d("Photo " + photo.toString());
        log.d("idRow " + idDb);
        Sync sync = new Sync().setIdrow(photo.getId())
                .setTypeRequest(ISync.TYPE_REQUEST.PHOTO.name());
        db.save(sync);
        upload.upload();
    }

    /**
     * Fetches the profile. Codes below 400 are saved and schedule the next hourly fetch; 500 and
     * above, and thrown errors, retry after 60 s; 400 to 499 report a bad login and schedule
     * nothing, so polling stops until start runs again. A 401 calls handleBadLogin, a 503 retries
     * in a minute.
     */
    private void getDetails() {
        dDetails = api.details()
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(detailsResponse -> {
                            if (detailsResponse.code() < 400) {
                                saveDetails(detailsResponse.body());
                            } else if (detailsResponse.code() >= 500) {
                                retryGetDetails(detailsResponse.errorBody().string());
                            } else {
                                log.d(detailsResponse.errorBody().string());
                                handleBadLogin();
                            }
                        },
                        e -> {
                            handleError(e);
                            retryGetDetails(e.getMessage());
                        });
    }

    /**
     * Logs the error text and replaces dDetails with a one-shot timer that calls getDetails again,
     * so close still disposes the current step.
     */
    private void retryGetDetails(String message) {
        log.d(message);
        dDetails = Observable.timer(DELAY_RECONNECT, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        tick -> getDetails()
                );
    }


    /**
     * Updates the first stored Details row, or a new one when none exists, and keeps pkProfile for
     * handleCommand before scheduling the next fetch an hour later.
     */
    private void saveDetails(DetailsApi detailsApi) {
        Details details = db.query(Details.class).first();
        if (details == null) {
            details = new Details();
        }
        pkProfile = detailsApi.getPkProfile();
        details
                .setPk(detailsApi.getPk())
                .setPkProfile(detailsApi.getPkProfile())
                .setName(detailsApi.getName())
                .setSurName(detailsApi.getSurname())
                .setEmail(detailsApi.getEmail())
                .setTasksInPast(detailsApi.getTasksInPast());
        db.save(details);
        dDetails = Observable.timer(DELAY_DETAILS, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        tick -> getDetails()
                );
    }

    /**
     * Saves the comment on the task and queues it with type COMMENT; an unknown id is only logged.
     */
    public void changeComment(long idTask, String comment) {
        Task task = dbHelp.getTask(idTask);
        if (task == null) {
            log.e(String.format(Constants.L, "task %d is null", idTask));
            return;
        }

        task.setComment(comment);
        db.save(task);
        Sync sync = new Sync().setIdrow(task.getId())
                .setTypeRequest(ISync.TYPE_REQUEST.COMMENT.name());
        db.save(sync);
        upload.upload();
    }

    /**
     * vals is stored as given and queued with type TEMPLATE, following the same steps as
     * changeComment.
     */
    public void changeTemplate(long idTask, String vals) {
        Task task = dbHelp.getTask(idTask);
        if (task == null) {
            log.e(String.format(Constants.L, "task %d is null", idTask));
            return;
        }
        task.setVals(vals);
        db.save(task);
        Sync sync = new Sync().setIdrow(task.getId())
                .setTypeRequest(ISync.TYPE_REQUEST.TEMPLATE.name());
        db.save(sync);
        upload.upload();
    }

    /**
     * Handles codes as getDetails does: below 400 saves, 500 and above or a thrown error retries
     * after 60 s, and 400 to 499 reports a bad login without rescheduling.
     */
    private void getCompany() {
        dCompany = api.company()
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(companyApiList -> {
                            if (companyApiList.code() < 400) {
                                saveCompany(companyApiList.body());
                            } else if (companyApiList.code() >= 500) {
                                retryGetCompany(companyApiList.errorBody().string());
                            } else {
                                log.d(companyApiList.errorBody().string());
                                handleBadLogin();
                            }
                        },
                        e -> {
                            handleError(e);
                            retryGetCompany(e.getMessage());
                        });
    }

    private void retryGetCompany(String message) {
        log.d(message);
        dCompany = Observable.timer(DELAY_RECONNECT, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        tick -> getCompany()
                );
    }

    /**
     * Uses only the first entry of the response list, copying its map layers, status group and
     * template data onto the first stored Company row, or a new one; the next fetch follows an
     * hour later.
     */
    private void saveCompany(List<CompanyApi> companyApis) {
        CompanyApi companyApi = companyApis.get(0);
        Company company = db.query(Company.class).first();
        if (company == null) {
            company = new Company();
        }
        company
                .setMapsLayers(companyApi.getMapsLayers())
                .setStatusGroup(companyApi.getStatusGroup())
                .setTemplateGroups(companyApi.getTemplateGroups())
                .setTemplateValues(companyApi.getTemplateValues());
        db.save(company);
        dCompany = Observable.timer(DELAY_COMPANY, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        tick -> getCompany()
                );
    }


    /**
     * Answers a command from the download helpers by sending the device state for the profile; the
     * command text itself is not read. Skipped while pkProfile is 0, that is before details were
     * saved.
     */
    private void handleCommand(String command) {
        if (pkProfile != 0) {
            vdPosition = getFusedPosition();
            boolean wifi = VdSensor.isConnectedViaWifi(context);
            boolean gprs = VdSensor.isConnectedViaGPRS(context);
            boolean gps = VdSensor.isLocationEnabled(context);
            VdSensor.Battery battery = VdSensor.statusBattery(context);
            log.d(String.format("level %d, scale %d, procent =%f ",
                    battery.level, battery.scale, battery.procent));
            // The cast truncates the battery percentage, so 87.6 becomes 87; the payload then
            // looks like {"WIFI":true,"GPS":false,"GPRS":true,"Battery":87}.
            int procent = (int) battery.procent;

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("WIFI", wifi);
            jsonObject.addProperty("GPS", gps);
            jsonObject.addProperty("GPRS", gprs);
            jsonObject.addProperty("Battery", procent);
            upload.sendUpdateProfile(pkProfile,
                    vdPosition.lat, vdPosition.lng, jsonObject.toString());
        }
    }

    /**
     * Returns the position last pushed by FusedPosition; it does not request a fresh fix.
     */
    private VdPosition getFusedPosition() {
        return vdPosition;
    }

    private void handleError(Throwable e) {
        log.e(new Exception(e));
    }

    /**
     * badLogin is optional; without it a 4xx response is only logged.
     */
    private void handleBadLogin() {
        if (badLogin != null)
            badLogin.onBadLogin();
    }

    /**
     * Runs the task diff before notifying onUpdateDb, so the listener already sees the new tasks
     * through the getNewTask* methods.
     */
    private void handleUpdateDb() {
        setNewTasks();
        if (onUpdateDb != null) onUpdateDb.onUpdate();
    }

    /**
     * Builds the api once; later settings changes go through setSettings.
     */
    private void initApi() {
        if (api == null) updateApi();
    }

    /**
     * вызывается при обновлении базы - сравнивает старые таски и новые, формируя массив новых тасков
     */
    private void setNewTasks() {
        // Compares today's tasks with the previous snapshot by id; each current task whose id is
        // absent from the snapshot counts as new. With old ids {1, 2} and current ids {2, 3} the
        // result is [3]; a second update with no change yields an empty list because the snapshot
        // was replaced.
        List<Task> curTasks = dbHelp.getTasks(VdDate.getDate());

        addingNewTasks.clear();
        for (Task task : curTasks) {
            boolean isNew = true;
            for (Task task_old : oldTasks) {
                if (task.id == task_old.id) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) addingNewTasks.add(task);
        }

        oldTasks = curTasks;
    }

    /**
     * возвращает массив id новых тасков, дабы получить таски по id
     *
     * @return массив id новых тасков
     */
    public List<Long> getNewTaskIds() {
        // Builds a new list on each call from the latest diff.
        List<Long> taskIds = new ArrayList<>();
        for (Task task : addingNewTasks
        ) {
            taskIds.add(task.id);
        }
        return taskIds;
    }

    /**
     * возвращает массив name новых тасков, дабы создать нотификации
     *
     * @return массив name новых тасков
     */
    public List<String> getNewTaskNames() {
        List<String> names = new ArrayList<>();
        for (Task task : addingNewTasks) {
            // %s turns a null name into the text "null".
            names.add(String.format("%s", task.getName()));
        }
        return names;
    }


    /**
     * возвращает массив Details новых тасков, дабы создать нотификации
     *
     * @return массив Details новых тасков
     */
    public List<String> getNewTaskDetailss() {
        List<String> details = new ArrayList<>();
        for (Task task : addingNewTasks) {
            details.add(String.format("%s", task.getDescription()));
        }
        return details;
    }

    /**
     * возвращает массив Dts новых тасков, дабы создать нотификации
     *
     * @return массив Dts новых тасков
     */
    public List<String> getNewTaskDts() {
        List<String> dts = new ArrayList<>();
        for (Task task : addingNewTasks) {
            // Formats each task time as hours and minutes, for example 14:05.
            dts.add(String.format("%s", VdDate.longToStrDate(task.getDt(), "HH:mm")));
        }
        return dts;
    }

    /**
     * Builds a new api with header and request logging turned off, from the current context,
     * settings and schedulers, so these should be set before it runs.
     */
    private void updateApi() {
        api = new RestHelp().setContext(context)
                .setLog(log)
                .setShowHeader(false)
                .setShowRequest(false)
                .setMainThread(mainThread)
                .setIo(io)
                .setSettings(settings)
                .getApi();
    }

    /**
     * Fails fast when setDb was not called, before init hands db to the helpers.
     */
    private void initDb() {
        if (db == null)
            throw new NullPointerException("NOT INITIALIZE DB");
    }
}
