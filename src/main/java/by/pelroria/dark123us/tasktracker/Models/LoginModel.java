/*
 * Checks a stored session and logs in through the REST API that RestHelp builds, answering each
 * call through one of three callbacks on mainThread. The api is built on the first call from the
 * context, log, schedulers and settings set so far, and setSettings rebuilds it once it exists, so
 * the other setters belong before the first call. Every subscription goes into one
 * CompositeDisposable, which close() disposes.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Rest.LoginApi;
import by.pelroria.dark123us.tasktracker.Rest.RequestApi;
import by.pelroria.dark123us.vdutils.VdLog;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

public class LoginModel {
    private RequestApi api;
    private Settings settings;
    private Context context;
    private VdLog log = new VdLog.Builder().build();
    /**
     * Subscriptions added after close() are disposed at once by the CompositeDisposable, so a
     * closed model reports nothing.
     */
    private CompositeDisposable cd = new CompositeDisposable();
    private Scheduler mainThread = AndroidSchedulers.mainThread();
    private Scheduler io = Schedulers.io();
    private String nameConfig = "by.pelroria.dark123us.tasktracker_preferences";
    private String cookieKey = Constants.COOKIE_KEY;

    public interface OnError {
        void onError(String msg);
    }

    public interface OnBadLogin {
        /**
         * Unlike ISync's callback of the same name, this one receives the server's error text.
         */
        void onBadLogin(String msg);
    }

    public interface OnSucces {
        void onSuccess();
    }

    /**
     * A null argument falls back to a default log, so log is never null.
     */
    public LoginModel setLog(VdLog log) {
        if (log ==null) {
            this.log = new VdLog.Builder().build();
        } else {
            this.log = log;
        }
        return this;
    }

    public LoginModel setSettings(Settings settings) {
        this.settings = settings;
        // Before the first call there is nothing to rebuild; initApi will build with these
        // settings.
        if (api != null) {
            updateApi();
        }
        return this;
    }

    public LoginModel setContext(Context context) {
        this.context = context;
        return this;
    }

    public LoginModel setMainThread(Scheduler mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public LoginModel setIo(Scheduler io) {
        this.io = io;
        return this;
    }

    /**
     * Disposes all login subscriptions, so no callback fires afterwards.
     */
    public LoginModel close() {
        cd.dispose();
        return this;
    }


    /**
     * Any code below 400 counts as success. For example, 401 goes to the bad-login callback with
     * the error body, while 503 and thrown errors go to onError.
     */
    public void checkLogin(OnSucces succes, OnError e, OnBadLogin b) {
        initApi();
        log.d("checkLogin");
        cd.add(
            api.details()
                    .subscribeOn(io)
                    .observeOn(mainThread)
                    .subscribe(
                            response -> {
                                if (response.code() < 400) {
                                    succes.onSuccess();
                                } else if (response.code() >= 500) {
                                    e.onError(response.errorBody().string());
                                } else {
                                    b.onBadLogin(response.errorBody().string());
                                }
                            },
                            throwable -> e.onError(throwable.getMessage())
                    )
        );
    }


    public void login(String username, String password, OnSucces succes, OnError e, OnBadLogin b) {
        initApi();
        log.d("login");
        cd.add(
            api.login(new LoginApi(username, password))
                    .subscribeOn(io)
                    .observeOn(mainThread)
                    .subscribe(
                            response -> {
                                if (response.code() < 400) {
                                    settings.load();
                                    Set<String> cookie = settings.getCookies();
                                    String[] sCookie;
                                    // Each cookie is split on =; for "csrftoken=abc" the value abc
                                    // becomes the csrf setting.
                                    for (String s: cookie) {
                                        sCookie = s.split("=");
                                        if (sCookie[0].equals("csrftoken")) {
                                            settings.setCsrf(sCookie[1]);
                                        }
                                    }
                                    // The key from the response body joins the same cookie set as
                                    // "token=" plus the key before the whole set is saved.
                                    cookie.add("token=" + response.body().getKey());
                                    settings.setCookies(cookie);
                                    settings.save();
                                    succes.onSuccess();
                                } else if (response.code() >= 500) {
                                    e.onError(response.errorBody().string());
                                } else {
                                    b.onBadLogin(response.errorBody().string());
                                }
                            },
                            throwable -> e.onError(throwable.getMessage())
                    )
        );
    }

    /**
     * Builds the api once; later calls reuse it until setSettings rebuilds it.
     */
    private void initApi() {
        if (api != null) return;

        updateApi();
    }

    private void updateApi() {
        // Header and request display are turned off for this api.
        api = new RestHelp()
                .setContext(context)
                .setLog(log)
                .setShowHeader(false)
                .setShowRequest(false)
                .setMainThread(mainThread)
                .setIo(io)
                .setSettings(settings)
                .getApi();
    }

}
