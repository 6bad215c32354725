/*
 * Builds OkHttp clients and the interceptors used on them: a builder with default settings, a
 * builder whose TLS layer accepts any certificate and host, and four interceptors.
 * CookieInterceptor stores the cookies from responses in a preference set. SetCookieInterceptor
 * and HeadersInterceptor add headers to each request, and LoggingInterceptor writes request and
 * response lines to a VdLog. The interceptors share no state. SetCookieInterceptor sends only the
 * fixed string it was constructed with, not the stored set.
 */
package by.pelroria.dark123us.vdnet;

import android.content.Context;

import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdSettings;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * OkHttp client builders and the interceptors RestApiInit puts on them.
 */
public class VdOkHttpClient {

    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        return new OkHttpClient.Builder();
    }

    /**
     * Trusts every certificate and every host name.
     */
    public static OkHttpClient.Builder getUnsafeOkHttpClientBuilder() {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            // SSLContext.getInstance and init throw checked exceptions; they are rethrown
            // unchecked, so the builder method needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the "name=value" part of each Set-Cookie of a response in the preference file
     * nameConfig under nameKey, replacing an older cookie of the same name.
     */
    public static class CookieInterceptor implements Interceptor {
        private final Context context;
        private final String nameConfig;
        private final String nameKey;

        public CookieInterceptor(Context context, String nameConfig, String nameKey) {
            this.context = context;
            this.nameConfig = nameConfig;
            this.nameKey = nameKey;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // The request runs first; cookies are handled only on the response.
            Response response = chain.proceed(chain.request());
            List<String> headers = response.headers("Set-Cookie");
            // A response without Set-Cookie leaves the stored set untouched and skips reading the
            // preferences.
            if (headers.isEmpty())
                return response;
            VdSettings settings = new VdSettings(context).setConfig(nameConfig);
            // The loaded set is copied into a new HashSet so that it can be changed and then saved
            // as a whole.
            Set<String> cookies = new HashSet<>(settings.loadPrefencesSet(nameKey));
            for (String header : headers) {
                // Only the part before the first ';' is kept, which drops attributes. For example,
                // "sid=abc; Path=/; HttpOnly" gives the cookie "sid=abc" and the name "sid". A
                // cookie with no '=' uses its whole text as the name.
                String cookie = header.split(";")[0].trim();
                String name = cookie.split("=")[0];
                Set<String> old = new HashSet<>();
                // Matches are collected first and removed afterwards, so the set is not changed
                // while it is being iterated. Each name in this response ends up with exactly one
                // stored value.
                for (String c : cookies)
                    if (c.split("=")[0].equals(name)) old.add(c);
                cookies.removeAll(old);
                cookies.add(cookie);
            }
            // The set is saved once, after all headers have been applied in order, so a later
            // header with the same name wins.
            settings.savePrefences(nameKey, cookies);
            return response;
        }
    }

    /**
     * Sends the given cookie string as the Cookie header.
     */
    public static class SetCookieInterceptor implements Interceptor {
        private final String cookies;

        public SetCookieInterceptor(String cookies) {
            this.cookies = cookies;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // header() replaces any Cookie header the request already had instead of adding a
            // second one.
            return chain.proceed(chain.request().newBuilder().header("Cookie", cookies).build());
        }
    }

    public static class HeadersInterceptor implements Interceptor {
        private final Map<String, String> headers;

        public HeadersInterceptor(Map<String, String> headers) {
            this.headers = headers;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // header() replaces, so a map entry overrides a header of the same name that is
            // already on the request.
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.header(header.getKey(), header.getValue());
            return chain.proceed(builder.build());
        }
    }

    /**
     * Logs each call's method, url and answer code; with showHeader also the headers, with
     * showRequest also the request body.
     */
    public static class LoggingInterceptor implements Interceptor {
        private final VdLog log;
        private final boolean showHeader;
        private final boolean showRequest;

        public LoggingInterceptor(VdLog log, Boolean showHeader, Boolean showRequest) {
            this.log = log;
            // A null Boolean flag counts as false instead of failing on unboxing.
            this.showHeader = showHeader != null && showHeader;
            this.showRequest = showRequest != null && showRequest;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            log.d(String.format("--> %s %s", request.method(), request.url()));
            if (showHeader)
                log.d(request.headers().toString());
            if (showRequest && request.body() != null) {
                // The body is copied into a separate buffer and decoded as UTF-8 for the log.
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                log.d(buffer.readUtf8());
            }
            Response response = chain.proceed(request);
            // If proceed throws, this line is never reached, so a failed call logs only the
            // request line.
            log.d(String.format("<-- %d %s", response.code(), request.url()));
            if (showHeader)
                log.d(response.headers().toString());
            return response;
        }
    }
}
