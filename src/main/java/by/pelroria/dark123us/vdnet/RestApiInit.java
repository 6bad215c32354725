/*
 * Builds Retrofit service proxies over an OkHttp client that is configured from settings collected
 * by the chained setters. Each init call starts a fresh OkHttpClient.Builder from VdOkHttpClient
 * and adds an interceptor only for each setting that is present. It then wires the client into a
 * Retrofit instance with RxJava2 call adaptation and Gson conversion. The settings stay on this
 * object, so later init calls on the same instance reuse them.
 */
package by.pelroria.dark123us.vdnet;

import android.content.Context;

import by.pelroria.dark123us.vdutils.VdLog;

import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestApiInit {
    private Map<String, String> headers;
    private Boolean showHeader = false;
    private Boolean showRequest = false;
    private String cookies;
    private Context context;
    private String nameConfig;
    private String nameKey;

    private VdLog log = null;

    public RestApiInit() {
    }

    public RestApiInit(VdLog log) {
        this.log = log;
    }

    public RestApiInit setLog(VdLog log) {
        this.log = log;
        return this;
    }

    public RestApiInit setShowHeader(Boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public RestApiInit setShowRequest(Boolean showRequest) {
        this.showRequest = showRequest;
        return this;
    }

    public RestApiInit setHeaders(Map<String, String> Headers) {
        this.headers = Headers;
        return this;
    }

    public RestApiInit setCookies(String cookies) {
        this.cookies = cookies;
        return this;
    }

    /**
     * All three values must be non-null for init to add the cookie-store interceptor; if only some
     * are set, they are ignored.
     */
    public RestApiInit setCookieStore(Context context, String nameConfig, String nameKey) {
        this.context = context;
        this.nameConfig = nameConfig;
        this.nameKey = nameKey;
        return this;
    }

    public <T> T init(String url, Class<T> service) {
        return init(url, service, false, false);
    }

    public <T> T init(String url, Class<T> service, boolean isFirst) {
        return init(url, service, isFirst, false);
    }

    /**
     * Replaces the stored logger, even with null, and always asks for logging; with a null log the
     * logging interceptor is still skipped.
     */
    public <T> T init(String url, Class<T> service, boolean isFirst, VdLog log) {
        this.log = log;
        return init(url, service, isFirst, true);
    }

    /**
     * isFirst selects which VdOkHttpClient builder is used. The two- and three-argument overloads
     * pass useLog as false, so a logger given through the constructor or setLog is used only when
     * this overload gets true.
     */
    public <T> T init(String url, Class<T> service, boolean isFirst, boolean useLog) {
        OkHttpClient.Builder builder;
        if (isFirst)
            builder = VdOkHttpClient.getUnsafeOkHttpClientBuilder();
        else
            builder = VdOkHttpClient.getOkHttpClientBuilder();


        if (context != null && nameConfig != null && nameKey != null) {
            builder.addInterceptor(new VdOkHttpClient.CookieInterceptor(context, nameConfig, nameKey));
        }

        if (cookies != null) {
            builder.addInterceptor(new VdOkHttpClient.SetCookieInterceptor(cookies));
        }

        // An empty map is treated the same as no map.
        if (headers != null && headers.size() > 0) {
            builder.addInterceptor(new VdOkHttpClient.HeadersInterceptor(headers));
        }

        // Added last, so in OkHttp's interceptor chain it runs after the cookie and header
        // interceptors above.
        if (useLog && log != null) {
            builder.addInterceptor(new VdOkHttpClient.LoggingInterceptor(log, showHeader, showRequest));
        }

        OkHttpClient client = builder.build();

        // Retrofit rejects a base URL whose path does not end in a slash, and create needs service
        // to be an interface.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(service);
    }

}
