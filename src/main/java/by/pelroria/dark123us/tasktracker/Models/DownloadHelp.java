/*
 * Keeps the local database in step with the server, one pass at a time, with requests on io and
 * results handled on mainThread. A pass starts in download(): if any photo row has a remote name
 * but no local file, it fetches those one by one. Otherwise it asks tasksVer for versions in a
 * date range (the head of daysDownload, or today through two days ahead) and fetches each task
 * whose pk is missing or newer on the server, at most five at a time, storing it with its status
 * entries and photo rows. dDownload marks a pass in flight, and dRetryDownload holds the timer for
 * the next pass: 10 s after an error, or 60 s after a pass when no day is queued. The db, api and
 * context must be set before download().
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Rest.PhotoRespApi;
import by.pelroria.dark123us.tasktracker.Rest.RequestApi;
import by.pelroria.dark123us.tasktracker.Rest.TaskApi;
import by.pelroria.dark123us.tasktracker.Rest.TaskVerApi;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vddb.VdQueryFilter;
import by.pelroria.dark123us.vdphotoimage.VdImage;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Response;

public class DownloadHelp {
    private VdDb db;
    private RequestApi api;
    private Context context;

    private ISync.OnBadLogin badLogin;
    private ISync.OnUpdateDb onUpdateDb;
    private ISync.OnCommand onCommand;

    private VdLog log = new VdLog.Builder().build();

    /**
     * Non-null while a pass has a request in flight; download() returns at once while it is set,
     * which keeps passes from overlapping.
     */
    private Disposable dDownload;
    private Scheduler mainThread = AndroidSchedulers.mainThread();
    private Scheduler io = Schedulers.io();

    /**
     * Seconds before a new pass after a 5xx response, a thrown error or a failed last photo.
     */
    private int DELAY_RECONNECT = 10;
    /**
     * At most this many task requests of one pass run at the same time in the merge.
     */
    private int MAX_CONCURRENT = 5;

    /**
     * Seconds between passes when no day is queued: 1 * 60, one minute.
     */
    private int DELAY_DOWNLOAD = 1 * 60;
    /**
     * Timer that will start the next pass; download() disposes it so a timer cannot start a second
     * pass.
     */
    private Disposable dRetryDownload;

    /**
     * Dates asked for through download(long), oldest first; the head is the day the next version
     * pass syncs, and nextDownload removes it when that pass ends. The same date may be queued
     * twice.
     */
    private List<Long> daysDownload = new ArrayList<>();
    /**
     * Photos of the current pass; the head is the one in flight.
     */
    private List<Photo> photosDownload = new ArrayList<>();
    /**
     * Set when a photo fails, so the next pass syncs task versions before the photos are tried
     * again.
     */
    private boolean photoFailed;

    private static String COL_IDTASK = "idTask";
    private static String COL_PHOTO = "photo";
    private static String COL_PHOTO_LOCAL = "photoLocal";

    public DownloadHelp setDb(VdDb db) {
        this.db = db;
        return this;
    }

    public DownloadHelp setMainThread(Scheduler mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public DownloadHelp setIo(Scheduler io) {
        this.io = io;
        return this;
    }

    public DownloadHelp setApi(RequestApi api) {
        this.api = api;
        return this;
    }

    public DownloadHelp setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public DownloadHelp setBadLogin(ISync.OnBadLogin badLogin) {
        this.badLogin = badLogin;
        return this;
    }

    public DownloadHelp setOnUpdateDb(ISync.OnUpdateDb onUpdateDb) {
        this.onUpdateDb = onUpdateDb;
        return this;
    }

    public DownloadHelp setOnCommand(ISync.OnCommand onCommand) {
        this.onCommand = onCommand;
        return this;
    }

    public DownloadHelp setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Stops both the request in flight and the pending timer, so no further pass starts from them.
     */
    public DownloadHelp close() {
        if (dDownload != null) {
            dDownload.dispose();
        }
        if (dRetryDownload != null) {
            dRetryDownload.dispose();
        }
        return this;
    }

    /**
     * The date is queued even while a pass runs; it is then picked up when that pass reaches
     * nextDownload or the end of the photo path.
     */
    public void download(long date) {
        daysDownload.add(date);
        download();
    }

    public void download() {
        // A pass already in flight wins; this request is served later from the queue or the timer.
        if (dDownload != null) {
            return;
        }
        if (dRetryDownload != null) {
            dRetryDownload.dispose();
        }
        dRetryDownload = null;
        // While any photo still lacks a local file, this pass downloads photos and requests no
        // task versions, unless a photo failed in the pass before.
        photosDownload = photoFailed ? new ArrayList<>() : getPhotoDownloads();
        // The flag skips photos for this one pass only; clearing it here lets the pass after try
        // them again.
        photoFailed = false;
        if (photosDownload.size() > 0) {
            downloadPhoto();
            return;
        }
        long dayFrom;
        long dayTo;
        // A queued date syncs just its own day; otherwise the range runs from the start of today
        // to the end of the day two days later, three days in all.
        if (daysDownload.size() > 0) {
            long date = daysDownload.get(0);
            dayFrom = VdDate.getDateBeginDay(date);
            dayTo = VdDate.getDateEndDay(date);
        } else {
            dayFrom = VdDate.getDateBeginDay(VdDate.getDate());
            dayTo = VdDate.addDays(dayFrom, 2);
            dayTo = VdDate.getDateEndDay(dayTo);
        }
        getTasksVer(dayFrom, dayTo);
    }


    private void getTasksVer(long from, long to) {
        // Both ends use a pattern with %20 in place of the space and are joined as "from,to" for
        // the tasksVer parameter.
        String strFrom = VdDate.longToStrDate(from, "yyyy-MM-dd%20HH:mm:ss");
        String strTo = VdDate.longToStrDate(to, "yyyy-MM-dd%20HH:mm:ss");
        String dt = String.format("%s,%s",strFrom, strTo);
        dDownload = api.tasksVer(dt)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(response -> {
                    // Codes below 400 go on to comparing versions, while 5xx codes and thrown
                    // errors schedule a retry after DELAY_RECONNECT. The remaining 4xx codes
                    // report a bad login and start no new pass on their own.
                    if (response.code() < 400) {
                        checkTaskVer(response.body(), from, to);
                    } else if (response.code() >= 500){
                        retryDownload(response.errorBody().string());
                    } else {
                        log.d(response.errorBody().string());
                        // nothing is in flight any more, so a later download() is not turned away
                        dDownload = null;
                        handleBadLogin();
                    }
                }, throwable -> { handleError(throwable); retryDownload(throwable.getMessage());});
    }

    /**
     * With nothing to fetch, the pass ends at once through nextDownload. Otherwise all task
     * requests are merged, each response is stored by checkTask, and completion notifies
     * onUpdateDb before scheduling the next pass.
     */
    private void checkTaskVer(List<TaskVerApi> tasks, long from, long to) {
        List<Observable<Response<TaskApi>>> downloads = getTasksDownload(tasks, from, to);
        if (downloads.size() == 0) {
            nextDownload(DELAY_DOWNLOAD, from);
            return;
        }
        dDownload = Observable
                .merge(downloads, MAX_CONCURRENT)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        response -> {
                            if (response.code() < 400) {
                                checkTask(response.body(), from, to);
                            } else if (response.code() >= 500){
                                // retryDownload disposes the whole merge, so task requests still
                                // pending in this pass are dropped and come back when versions are
                                // compared again.
                                retryDownload(response.errorBody().string());
                            } else {
                                // A 4xx for one task reports a bad login but leaves the merge
                                // running, so the other tasks are still stored and completion
                                // still ends the pass.
                                log.d(response.errorBody().string());
                                handleBadLogin();
                            }
                        },
                        throwable -> { handleError(throwable); retryDownload(throwable.getMessage());},
                        () -> {
                            log.d("OnComplete");
                            if (onUpdateDb != null) onUpdateDb.onUpdate();
                            nextDownload(DELAY_DOWNLOAD, from);
                        }
                );
    }

    /**
     * Clearing dDownload before starting the timer is needed; otherwise the timer's download()
     * would return at once.
     */
    private void retryDownload(String s) {
        log.e(s);
        if (dDownload != null) {
            dDownload.dispose();
        }
        dDownload = null;
        dRetryDownload = Observable.timer(DELAY_RECONNECT, TimeUnit.SECONDS)
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(v -> download());
    }

    /**
     * With dates queued, the head is dropped if the finished pass (starting at from) was for it,
     * and the next date starts at once. The periodic timer is set only when the queue was empty on
     * entry.
     */
    private void nextDownload(int time, long from) {
        dDownload = null;
        if (daysDownload.size() > 0) {
            // Example: a pass for queued day d ends with from equal to the begin of d, so d is
            // dropped, and if another date waits, download() syncs it at once. A from that matches
            // no queued day leaves the head in place, and that day is synced again at once.
            if (VdDate.getDateBeginDay(daysDownload.get(0)) == from) daysDownload.remove(0);
            if ((daysDownload.size() > 0)) {
                download();
            }
            return;
        } else {
            dRetryDownload = Observable.timer(time, TimeUnit.SECONDS)
                    .subscribeOn(io)
                    .observeOn(mainThread)
                    .subscribe(v -> download());
        }
    }

    /**
     * Returns one task request for each pk the server lists that is missing locally or has a
     * higher server version than a local row in the same date range. Entries that carry a command
     * go to onCommand and are not compared. Example: server pk 7 at version 3 is requested when
     * the local pk 7 row has version 2 or there is no such row, and skipped when that row has
     * version 3.
     */
    private List<Observable<Response<TaskApi>>> getTasksDownload(List<TaskVerApi> lTask, long from, long to) {
        VdQueryFilter queryFilter = new VdQueryFilter();
        queryFilter = queryFilter.and(queryFilter.eqgt("dt", from), queryFilter.eqlt("dt", to));
        List<Task> tasks = db.query(Task.class)
                .filter(queryFilter)
                .all();
        List<Observable<Response<TaskApi>>> downloads = new ArrayList<>();

        List<Long> ids = new ArrayList<>();
        boolean isFind;
        for (TaskVerApi taskVer: lTask) {
            if (taskVer.getCommand() != null) {
                if (onCommand != null) {
                    onCommand.onCommand(taskVer.getCommand());
                }
                continue;
            }

            // a task already seen with the same pk is a duplicate and gets deleted
            isFind = false;
            for (Task task: tasks) {
                // This test runs before isFind is set for the current row, so the first local row
                // with the pk is kept and only later rows with it are deleted.
                if ((taskVer.getPk() == task.getPk()) && isFind) {
                    log.d(String.format(Constants.L, "FIND REPEATE TASK - deleted id=%d", task.getId()));
                    db.delete(task);
                }
                if (taskVer.getPk() == task.getPk()) {
                    if (taskVer.getVer() > task.getVer()) {
                        ids.add(taskVer.getPk());
                    }
                    isFind = true;
                }
            }
            if (!isFind) {
                ids.add(taskVer.getPk());
            }
        }

        for (Long pk: ids) {
            downloads.add(api.task(pk));
        }


        return downloads;
    }

    /**
     * The local row is found by pk within the pass's date range, and reusing its id makes save
     * overwrite it instead of adding a second row. The status entries and photo rows are then
     * linked through the id taskT holds after the save.
     */
    private void checkTask(TaskApi taskApi, long from, long to) {
        VdQueryFilter queryFilter = new VdQueryFilter();
        queryFilter = queryFilter.and(queryFilter.eqgt("dt", from), queryFilter.eqlt("dt", to));
        queryFilter = queryFilter.and(queryFilter, queryFilter.eq("pk", taskApi.getPk()));
        Task task = db.query(Task.class)
                .filter(queryFilter)
                .first();

        Task taskT;
        if (task == null) {
            taskT = taskApi.toTaskTable();
        } else {
            long id = task.getId();
            taskT = taskApi.toTaskTable();
            taskT.setId(id);
        }
        db.save(taskT);

        checkStatus(taskT);
        checkPhoto(taskT.getId(), taskApi.getPhotos());
    }


    /**
     * Each of the go, start and end times above zero adds a status entry with the matching
     * Constants status unless the task already has one; a time of zero or less is skipped.
     */
    private void checkStatus(Task task) {
        List<StatusInfo> statusInfos = db.query(StatusInfo.class).filter(COL_IDTASK, task.getId()).all();

        if (task.getDtGo() > 0) {
            findStatusInfo(task.getId(), task.getDtGo(), Constants.IDSTATUS_GO, statusInfos);
        }
        if (task.getDtStart() > 0) {
            findStatusInfo(task.getId(), task.getDtStart(), Constants.IDSTATUS_START, statusInfos);
        }
        if (task.getDtEnd() > 0) {
            findStatusInfo(task.getId(), task.getDtEnd(), Constants.IDSTATUS_END, statusInfos);
        }
    }

    /**
     * Matches on idStatus alone, so an existing entry keeps its first dt even when the server
     * later sends a different time.
     */
    private void findStatusInfo(long idTask, long dt, long idStatus, List<StatusInfo> statusInfos) {
        boolean find = false;
        for (StatusInfo si: statusInfos) {
            if (si.getIdStatus() == idStatus) {
                find = true;
                break;
            }
        }
        if (!find) {
            StatusInfo statusInfo = new StatusInfo()
                    .setDt(dt)
                    .setIdStatus(idStatus)
                    .setIdTask(idTask);
            db.save(statusInfo);
        }
    }

    /**
     * A null or empty list changes nothing. Each server photo whose remote name matches none of
     * the task's rows becomes a new Photo row for the task; rows with a null remote name never
     * match.
     */
    private void checkPhoto(long idTask, List<PhotoRespApi> lPhoto) {
        if (lPhoto == null) return;
        if (lPhoto.size() == 0) return;

        List<Photo> inDb = db.query(Photo.class).filter(COL_IDTASK, idTask).all();
        boolean find;

        for (PhotoRespApi p: lPhoto) {
            find = false;
            for (Photo pDb: inDb) {
                if (pDb.getPhoto() != null) {
                    if (pDb.getPhoto().equals(p.getPhoto())) {
                        find = true;
                        break;
                    }
                }

            }
            if (!find) {
                Photo photo = p.toPhotoTable();
                photo.setIdtask(idTask);
                db.save(photo);
            }
        }
    }

    /**
     * Covers all tasks: rows with a remote name but no local file, which are what make download()
     * start with photos.
     */
    private List<Photo> getPhotoDownloads() {
        VdQueryFilter q1 = new VdQueryFilter().isNotNull(COL_PHOTO);
        VdQueryFilter q2 = new VdQueryFilter().isNull(COL_PHOTO_LOCAL);
        VdQueryFilter q = new VdQueryFilter().and(q1, q2);

        return db.query(Photo.class).filter(q).all();
    }

    /**
     * Downloads the head of photosDownload. On success or failure it removes the head and calls
     * itself for the next photo.
     */
    private void downloadPhoto() {
        if (photosDownload.size() == 0) return;

        Photo photo = photosDownload.get(0);
        // The body is streamed to the file and the 200 by 200 thumbnail is made from the written
        // file. Only then is photoLocal set and saved, so a failure leaves the row to be picked up
        // again.
        dDownload = api.downloadPhoto(photo.getPhoto())
                .flatMap(response ->
                    Observable.create(subscriber -> {
                        try {
                            String namePhoto = photo.getNamePhoto();
                            String fileName =  photo.getPathPhoto(context, namePhoto);
                            log.d("fileName " + fileName);

                            // try-with-resources closes the sink even when writing throws.
                            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(fileName)))) {
                                sink.writeAll(response.body().source());
                            }

                            String fileNameMini = photo.getPathMiniPhoto(context, namePhoto);
                            VdImage vdImage = new VdImage();

                            vdImage.save(vdImage.resizeImage(vdImage.load(fileName),200,200), fileNameMini);

                            photo.setPhotoLocal(namePhoto);
                            db.save(photo);

                            subscriber.onNext(namePhoto);
                            subscriber.onComplete();
                        } catch (IOException e) {
                            // IOException and NullPointerException both become onError, which
                            // sends the flow to the failure handler below.
                            log.e(e);
                            subscriber.onError(e);
                        } catch (NullPointerException e) {
                            log.e(e);
                            subscriber.onError(e);
                        }
                    })
                )
                .subscribeOn(io)
                .observeOn(mainThread)
                .subscribe(
                        name -> {
                            log.d("File downloaded to " + name);
                            // The list is checked for emptiness before the finished head is
                            // removed; then the next photo starts and replaces dDownload.
                            if (photosDownload.size() == 0) {
                                return;
                            }
                            photosDownload.remove(0);
                            downloadPhoto();
                        },
                        throwable -> {
                            handleError(throwable);
                            // the photo is tried again in a later pass; the rest go on now
                            photoFailed = true;
                            photosDownload.remove(0);
                            // When the failed photo was the last one, retryDownload starts a new
                            // pass after DELAY_RECONNECT, and photoFailed makes that pass sync
                            // task versions first.
                            if (photosDownload.size() > 0) downloadPhoto(); else retryDownload(throwable.getMessage());
                        },
                        () -> {
                            log.d("OnComplete");
                            if (onUpdateDb != null) onUpdateDb.onUpdate();
                            // the next photo is already on its way
                            if (photosDownload.size() > 0) return;
                            // this pass asked for no task versions, so an asked day stays queued
                            dDownload = null;
                            // With the queue empty, the from argument is not used, and
                            // nextDownload only sets the DELAY_DOWNLOAD timer.
                            if (daysDownload.size() > 0) download(); else nextDownload(DELAY_DOWNLOAD, 0);
                        }
                );

    }

    private void handleBadLogin() {
        if (badLogin != null) badLogin.onBadLogin();
    }

    private void handleError(Throwable throwable) {
        // The throwable is wrapped in an Exception for the log call.
        log.e(new Exception(throwable));
    }
}
