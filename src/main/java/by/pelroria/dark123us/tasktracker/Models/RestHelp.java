/*
 * Assembles a RequestApi client for Constants.BASE_URL from the logger, the stored settings and
 * extra headers supplied through the chained setters. getApi() builds a fresh RestApiInit on each
 * call, so the setters must be called before it, and another call is needed to pick up changed
 * settings.
 */
package by.pelroria.dark123us.tasktracker.Models;

import android.content.Context;

import by.pelroria.dark123us.tasktracker.Constants;
import by.pelroria.dark123us.tasktracker.Rest.RequestApi;
import by.pelroria.dark123us.vdnet.RestApiInit;
import by.pelroria.dark123us.vdutils.VdLog;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class RestHelp {
    private RequestApi api;
    /**
     * Default logger; setting it to null turns off request and header logging in getApi().
     */
    private VdLog log = new VdLog.Builder().build();
    private Scheduler mainThread = AndroidSchedulers.mainThread();
    private Scheduler io = Schedulers.io();
    private Settings settings;
    private Context context;
    private Map<String,String> headers;

    /**
     * Preference store and cookie key; they match the defaults Settings uses for its own cookie
     * storage.
     */
    private String nameConfig = "by.pelroria.dark123us.tasktracker_preferences";
    private String cookieKey = Constants.COOKIE_KEY;

    private Boolean showHeader = false;
    private Boolean showRequest = false;


    public RestHelp setApi(RequestApi api) {
        this.api = api;
        return this;
    }

    public RestHelp setMainThread(Scheduler mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    public RestHelp setIo(Scheduler io) {
        this.io = io;
        return this;
    }

    public RestHelp setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public RestHelp setShowHeader(Boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public RestHelp setShowRequest(Boolean showRequest) {
        this.showRequest = showRequest;
        return this;
    }

    public RestHelp setSettings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public RestHelp setContext(Context context) {
        this.context = context;
        return this;
    }

    public RestHelp setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Each call replaces api with a new client built from the current fields, so a client passed
     * to setApi is not what this returns.
     */
    public RequestApi getApi() {
        RestApiInit restInit = new RestApiInit();
        if (log != null)
            restInit.setLog(log).setShowHeader(showHeader).setShowRequest(showRequest);
        if (settings!=null){
            // The cookie store needs context, so setContext must accompany setSettings.
            restInit.setCookieStore(context, nameConfig,cookieKey);
            if (settings.getCsrf()!=null) {
                // The token is sent with a Referer of BASE_URL; neither header is set when no
                // token is stored.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-CSRFToken", settings.getCsrf());
                headers.put("Referer", Constants.BASE_URL);
                restInit.setHeaders(headers);
            }
            if (settings.getCookie()!=null)
                restInit.setCookies(settings.getCookie());
        }
        // Explicit headers are passed after the CSRF ones, in a second setHeaders call.
        if (headers!=null)
            restInit.setHeaders(headers);
        api = restInit
                .init(Constants.BASE_URL, RequestApi.class, Constants.USE_UNSAFE_SSL, Constants.URL_SHOW_LOG);
        return api;
    }


}
