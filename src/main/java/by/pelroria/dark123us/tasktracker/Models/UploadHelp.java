/*
 * Sends locally queued changes to the server one request at a time. upload() takes the Sync row
 * with the lowest id and hands it to the sender for its request type. Each sender loads the
 * referenced row and posts it. On success the reply is stored, the Sync row is deleted and
 * nextUpload(0) schedules upload() again, so the queue drains row after row. When no Sync row is
 * left, upload() scans for photos that have a local file but no server URL and sends them through
 * the same chain. A 5xx response or a thrown error waits DELAY_RECONNECT seconds, while a 4xx
 * stops the chain and reports a bad login.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Rest.NewTaskApi;
import by.pelroria.dark123us.tasktracker.Rest.PhotoApi;
import by.pelroria.dark123us.tasktracker.Rest.ProfileApi;
import by.pelroria.dark123us.tasktracker.Rest.RequestApi;
import by.pelroria.dark123us.tasktracker.Rest.ResponseApi;
import by.pelroria.dark123us.tasktracker.Rest.StatusApi;
import by.pelroria.dark123us.tasktracker.Rest.TaskApi;
import by.pelroria.dark123us.tasktracker.Rest.TaskCommentApi;
import by.pelroria.dark123us.tasktracker.Rest.TaskTemplateApi;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.StatusInfo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vddb.VdDb;
import by.pelroria.dark123us.vddb.VdQueryFilter;
import by.pelroria.dark123us.vdphotoimage.VdImage;
import by.pelroria.dark123us.vdutils.VdLog;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class UploadHelp {
    private VdLog log = new VdLog.Builder().build();
    private RestHelp rest = new RestHelp();
    private CompositeDisposable cd = new CompositeDisposable();
    private Scheduler mainThread = AndroidSchedulers.mainThread();
    private Scheduler ioScheduler = Schedulers.io();
    private VdDb db;
    private RequestApi api;
    private Context context;

    /**
     * dUpload is non-null while a queue request is in flight, and upload() returns early then.
     * dRetryUpload holds the timer that will call upload() again. nextUpload() clears the first
     * and sets the second.
     */
    private Disposable dUpload, dRetryUpload;
    /**
     * Seconds to wait before the next pass after a 5xx response or a thrown error.
     */
    private int DELAY_RECONNECT = 60;
    private int MAX_CONCURRENT = 5;
    /**
     * The Sync row being sent, read again at the start of each pass. It is null while photos from
     * the getPhotoUploads() scan are sent, which sendingPhoto() checks before deleting anything.
     */
    private Sync curSync;
    private ISync.OnBadLogin badLogin;
    private ISync.OnUpdateDb onUpdateDb;

    /**
     * Photos found by the last scan. uploadPhoto() sends only the first one it can; the rest are
     * found again by the next scan once that upload completes.
     */
    private List<Photo> photosUpload = new ArrayList<>();

    /**
     * Builder-style setters that return this. db and api must be set before upload() is called,
     * and context must be set before any photo file is read.
     */
    public UploadHelp setDb(VdDb db) {
        this.db = db;
        return this;
    }

    /**
     * Replacing the schedulers changes where requests run and where their results and timer ticks
     * are delivered.
     */
    public UploadHelp setMainThread(Scheduler s) {
        mainThread = s;
        return this;
    }

    public UploadHelp setIo(Scheduler s) {
        ioScheduler = s;
        return this;
    }

    public UploadHelp setApi(RequestApi v) {
        api = v;
        return this;
    }

    public UploadHelp setLog(VdLog v) {
        log = v;
        return this;
    }

    public UploadHelp setBadLogin(ISync.OnBadLogin v) {
        badLogin = v;
        return this;
    }

    public UploadHelp setOnUpdateDb(ISync.OnUpdateDb v) {
        onUpdateDb = v;
        return this;
    }

    public UploadHelp setContext(Context v) {
        context = v;
        return this;
    }

    /**
     * Runs one pass of the queue. It does nothing while a request is in flight, and it cancels a
     * waiting timer so the same pass is not started twice.
     */
    public UploadHelp upload() {
        if (dUpload != null) return this;
        if (dRetryUpload != null) {
            dRetryUpload.dispose();
            dRetryUpload = null;
        }
        // Ordering by id sends rows in ascending id order, one per pass.
        curSync = db.query(Sync.class).orderBy("id").first();
        // An empty queue switches to the photo scan. If no photo can be sent, the chain stops here
        // until upload() is called again.
        if (curSync == null) {
            photosUpload = getPhotoUploads();
            log.w("photosUpload "+photosUpload.size());
            if (photosUpload.size() > 0) uploadPhoto();
            return this;
        }
        log.d(curSync.toString());
        switch (ISync.TYPE_REQUEST.getType(curSync.getTypeRequest())) {
            // An unknown type is only logged. No request starts and the Sync row is kept, so every
            // later pass stops on this same row.
            case UNKNOWN:
                log.e("UNKNOWN type request sync=" + curSync.toString());
                break;
            case TASK:
                sendTask();
                break;
            case STATUS:
                sendStatusInfo();
                break;
            case PHOTO:
                sendPhoto();
                break;
            case COMMENT:
                sendComment();
                break;
            case TEMPLATE:
                sendTemplate();
                break;
        }

        return this;
    }

    /**
     * Posts the location outside the queue. The request is not stored in dUpload, so upload() does
     * not wait for it and close() does not cancel it. A 5xx or an error does not resend the
     * profile; it schedules a queue pass after DELAY_RECONNECT seconds, and through nextUpload()
     * that also disposes any queue request in flight.
     */
    public void sendUpdateProfile(long id, float lat, float lng, String dt) {
        api.profileUpdate(id, new ProfileApi(lat, lng, dt))
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(responseBodyResponse -> {
                    if (responseBodyResponse.code() < 400) {
                        log.d(String.format("%s", responseBodyResponse.body().toString()));
                        return;
                    }
                    if (responseBodyResponse.code() >= 500) {
                        retryUpload(responseBodyResponse.code(), responseBodyResponse.errorBody().string());
                        return;
                    }
                    if (responseBodyResponse.errorBody() != null) {
                        handleBadLogin(responseBodyResponse.errorBody().string());
                    }
                }, e -> {
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
    }

    /**
     * Cancels the queue request in flight and the waiting timer. A request started by
     * sendUpdateProfile() is not tracked here.
     */
    public UploadHelp close() {
        if (dUpload != null) dUpload.dispose();
        if (dRetryUpload != null) dRetryUpload.dispose();
        return this;
    }

    /**
     * Returns photos whose server URL column is empty but which have a local file. sendingPhoto()
     * fills in the URL, which takes the photo out of this result on the next scan.
     */
    private List<Photo> getPhotoUploads() {
        VdQueryFilter f1 = new VdQueryFilter().isNull(COL_PHOTO);
        VdQueryFilter f2 = new VdQueryFilter().isNotNull(COL_PHOTO_LOCAL);
        VdQueryFilter f = new VdQueryFilter().and(f1, f2);
        return db.query(Photo.class)
                .filter(f)
                .all();
    }

    /**
     * Sends the first photo that can be sent; the chain then comes back through nextUpload(). A
     * photo whose task has no pk yet or whose file cannot be read is skipped and waits for a later
     * pass.
     */
    private void uploadPhoto() {
        for (Photo photo : photosUpload)
            if (postPhoto(photo)) return;
    }

    /**
     * err is the HTTP code, or -1 for a thrown error; it is only logged.
     */
    private void retryUpload(int err, String body) {
        log.d(String.format(Constants.L, "retryUpload [%d] %s", err, body));
        nextUpload(DELAY_RECONNECT);
    }

    /**
     * Clearing dUpload lets the upload() fired by the timer pass its in-flight check. Because the
     * tick is delivered on mainThread, even sec = 0 starts the next row in a later callback rather
     * than inside the current one.
     */
    private void nextUpload(int sec) {
        if (dUpload != null) {
            dUpload.dispose();
            dUpload = null;
        }
        dRetryUpload = Observable.timer(sec, TimeUnit.SECONDS)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(aLong -> upload());
    }

    private void sendTask() {
        // For TASK rows, idrow is the local id of the Task.
        Task task = db.query(Task.class).filterId(curSync.getIdrow()).first();
        if (task == null) {
            log.e("TASK IS NULL " + curSync.toString());
            badSync();
            return;
        }

        NewTaskApi ta = new NewTaskApi(task);
        dUpload = api.newtask(ta)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(responseApiResponse -> {
                    // Any code below 400 counts as success, and the body is handed on to be
                    // stored.
                    if (responseApiResponse.code() < 400) {
                        sendingTask(responseApiResponse.body());
                        return;
                    }
                    // The Sync row stays in the table, so the pass after DELAY_RECONNECT seconds
                    // sends this same row again.
                    if (responseApiResponse.code() >= 500) {
                        retryUpload(responseApiResponse.code(), responseApiResponse.errorBody().string());
                        return;
                    }
                    // A 4xx ends the chain because no timer is set and the Sync row stays. For
                    // example, a 404 clears dUpload and fires badLogin if there is an error body;
                    // the row is sent again only when upload() is next called.
                    dUpload = null;
                    if (responseApiResponse.errorBody() != null) {
                        handleBadLogin(responseApiResponse.errorBody().string());
                    }
                }, e -> {
                    // A thrown error, such as a failed connection, is handled like a 5xx with code
                    // -1.
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
    }

    private void sendStatusInfo() {
        // For STATUS rows, idrow points at a StatusInfo, which in turn names its task.
        StatusInfo statusInfo = db.query(StatusInfo.class).filterId(curSync.getIdrow()).first();
        if (statusInfo == null) {
            log.e("statusInfo id null");
            badSync();
            return;
        }
        log.d(statusInfo.toString());
        Task task = db.query(Task.class).filterId(statusInfo.getIdTask()).first();
        if (task == null) {
            log.e("TASK IS NULL " + statusInfo.getIdTask());
            badSync();
            return;
        }
        // A pk of 0 means the task has no server key, so the status endpoint cannot be addressed.
        // The row is dropped, not retried.
        if (task.getPk() == 0) {
            log.e("TASK with id pk is 0 " + task.toString());
            badSync();
            return;
        }

        Single<Response<TaskApi>> single = null;

        // Status ids map to endpoints as 1 = go, 2 = start, 3 = end. Any other id leaves single
        // null, and the row is dropped.
        if (statusInfo.getIdStatus() == Constants.IDSTATUS_GO) {
            StatusApi.Go ta = new StatusApi.Go(statusInfo.getDt(), statusInfo.getLat(), statusInfo.getLng());
            single = api.statusGo(task.getPk(), ta);
        } else if (statusInfo.getIdStatus() == Constants.IDSTATUS_START) {
            StatusApi.Start ta = new StatusApi.Start(statusInfo.getDt(), statusInfo.getLat(), statusInfo.getLng());
            single = api.statusStart(task.getPk(), ta);
        } else if (statusInfo.getIdStatus() == Constants.IDSTATUS_END) {
            StatusApi.End ta = new StatusApi.End(statusInfo.getDt(), statusInfo.getLat(), statusInfo.getLng());
            single = api.statusEnd(task.getPk(), ta);
        }
        if (single == null) {
            log.e("single is null " + statusInfo.toString());
            badSync();
            return;
        }

        dUpload = single.subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(respStatusResponse -> {
                    if (respStatusResponse.code() < 400) {
                        sendingStatusInfo(respStatusResponse.body());
                        return;
                    }
                    if (respStatusResponse.code() >= 500) {
                        retryUpload(respStatusResponse.code(), respStatusResponse.errorBody().string());
                        return;
                    }
                    dUpload = null;
                    if (respStatusResponse.errorBody() != null) {
                        handleBadLogin(respStatusResponse.errorBody().string());
                    }
                }, e -> {
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
    }

    private void sendComment() {
        // For COMMENT rows, idrow is the Task itself, and the request body is built from that
        // Task.
        Task task = db.query(Task.class).filterId(curSync.getIdrow()).first();
        if (task == null) {
            log.e("TASK IS NULL " + curSync.toString());
            badSync();
            return;
        }
        if (task.getPk() == 0) {
            log.e("TASKPK IS NULL " + curSync.toString());
            badSync();
            return;
        }

        dUpload = api.comment(task.getPk(), new TaskCommentApi(task))
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(responseApiResponse -> {
                    if (responseApiResponse.code() < 400) {
                        sendingComment(responseApiResponse.body());
                        return;
                    }
                    if (responseApiResponse.code() >= 500) {
                        retryUpload(responseApiResponse.code(), responseApiResponse.errorBody().string());
                        return;
                    }
                    dUpload = null;
                    if (responseApiResponse.errorBody() != null) {
                        handleBadLogin(responseApiResponse.errorBody().string());
                    }
                }, e -> {
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
    }

    private void sendTemplate() {
        // Makes the same checks as sendComment(); the body is built from the Task by
        // TaskTemplateApi.
        Task task = db.query(Task.class).filterId(curSync.getIdrow()).first();
        if (task == null) {
            log.e("TASK IS NULL " + curSync.toString());
            badSync();
            return;
        }
        if (task.getPk() == 0) {
            log.e("TASKPK IS NULL " + curSync.toString());
            badSync();
            return;
        }

        dUpload = api.template(task.getPk(), new TaskTemplateApi(task))
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(responseApiResponse -> {
                    if (responseApiResponse.code() < 400) {
                        sendingTemplate(responseApiResponse.body());
                        return;
                    }
                    if (responseApiResponse.code() >= 500) {
                        retryUpload(responseApiResponse.code(), responseApiResponse.errorBody().string());
                        return;
                    }
                    dUpload = null;
                    if (responseApiResponse.errorBody() != null) {
                        handleBadLogin(responseApiResponse.errorBody().string());
                    }
                }, e -> {
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
    }

    private void sendPhoto() {
        // For PHOTO rows, idrow is the local id of the Photo.
        Photo photo = db.query(Photo.class).filterId(curSync.getIdrow()).first();
        if (photo == null) {
            log.e("Photo is null");
            badSync();
            return;
        }
        // A photo whose task has no pk or whose file cannot be read or encoded will never upload,
        // so its Sync row is dropped instead of retried.
        if (!postPhoto(photo)) badSync();
    }

    /**
     * Posts one photo. Returns false, sending nothing, when its task has no pk or its file cannot
     * be read or encoded.
     */
    private boolean postPhoto(Photo photo) {
        // The photo request carries the task's server pk, so a task that is missing or has pk 0
        // holds the photo back.
        Task task = db.query(Task.class).filterId(photo.getIdtask()).first();
        if (task == null || task.getPk() == 0) {
            log.e("TASK with id pk is 0 " + task);
            return false;
        }
        log.d(photo.toString());
        VdImage vdImage = new VdImage().setLog(log);
        String base64 = "";
        try {
            // The file is read and encoded on the calling thread, before the request is handed to
            // ioScheduler.
            base64 = vdImage.getBase64(photo.getPathPhoto(context, photo.getPhotoLocal()));
        } catch (Exception e) {
            log.e(e);
            return false;
        }
        PhotoApi pa = new PhotoApi(task.getPk(), photo, base64);
        dUpload = api.photo(pa)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread)
                .subscribe(responseApiResponse -> {
                    if (responseApiResponse.code() < 400) {
                        // The local id is passed so that sendingPhoto() reads the current row
                        // again before writing the URL.
                        sendingPhoto(photo.getId(), responseApiResponse.body());
                        return;
                    }
                    if (responseApiResponse.code() >= 500) {
                        retryUpload(responseApiResponse.code(), responseApiResponse.errorBody().string());
                        return;
                    }
                    dUpload = null;
                    if (responseApiResponse.errorBody() != null) {
                        handleBadLogin(responseApiResponse.errorBody().string());
                    }
                }, e -> {
                    handleError(e);
                    retryUpload(-1, e.getMessage());
                });
        // true only means a request was started; its outcome arrives later in the callback.
        return true;
    }


    /**
     * Deletes a Sync row that cannot be sent and moves straight on to the next one.
     */
    private void badSync() {
        log.e("badSync " + curSync.toString());
        db.delete(curSync);
        nextUpload(0);
    }

    /**
     * The reply is only logged; success just removes the row from the queue.
     */
    private void sendingStatusInfo(TaskApi tApi) {
        log.d("sendingStatusInfo" + tApi.toString());
        db.delete(curSync);
        nextUpload(0);
    }

    /**
     * Loads the local task again so the server's copy can be written under the same local id.
     */
    private void sendingTask(TaskApi tApi) {
        Task task = db.query(Task.class).filterId(curSync.getIdrow()).first();
        if (task == null) {
            log.e("TASK IS NULL " + curSync.toString());
            badSync();
            return;
        }
        log.d(tApi.toString());
        try {
            Task serverTask = tApi.toTaskTable();
            // The saved row keeps the local id that Sync, StatusInfo and Photo rows use to find
            // this task.
            serverTask.setId(task.getId());
            db.save(serverTask);
            // The delete runs only after the save succeeds. If conversion or save throws, the Sync
            // row is kept and the next pass sends the task again.
            db.delete(curSync);
            log.d(serverTask.toString());
            log.d(curSync.toString());
        } catch (Exception e) {
            log.e(e);
        }

        nextUpload(0);
    }

    /**
     * curSync is null when the photo came from getPhotoUploads() rather than the queue.
     */
    private void sendingPhoto(long idPhoto, ResponseApi photoApi) {
        log.d("sendingPhoto " + photoApi.toString());
        Photo photo = db.query(Photo.class).filterId(idPhoto).first();
        if (photo == null) {
            log.e("Photo is null");
            if (curSync != null) badSync(); else nextUpload(0);
            return;
        }
        // Storing the server URL takes the photo out of the getPhotoUploads() scan.
        photo.setPhoto(photoApi.getUrl());
        db.save(photo);
        if (curSync != null) db.delete(curSync);
        nextUpload(0);
    }

    /**
     * The reply is only logged, as for status rows.
     */
    private void sendingComment(TaskApi tApi) {
        log.d("sendingComment " + tApi.toString());
        db.delete(curSync);
        nextUpload(0);
    }

    private void sendingTemplate(TaskApi tApi) {
        log.d("sendingTemplate" + tApi.toString());
        db.delete(curSync);
        nextUpload(0);
    }

    /**
     * Called for any 4xx response that has an error body, not only for authentication codes. err
     * is not used.
     */
    private void handleBadLogin(String err) {
        if (badLogin != null) badLogin.onBadLogin();
    }

    /**
     * Wraps the Throwable so the logger receives an Exception.
     */
    private void handleError(Throwable e) {
        log.e(new Exception(e));
    }

    /**
     * Column names used by getPhotoUploads(): photo holds the server URL set by sendingPhoto(),
     * and photoLocal holds the local file reference.
     */
    private static String COL_PHOTO="photo";
    private static String COL_PHOTO_LOCAL="photoLocal";
}
