/*
 * Drives RestApiInit and VdOkHttpClient against a MockWebServer bound to the loopback address,
 * with Robolectric supplying the Application, shared preferences and the captured log. One test
 * follows cookies across three calls. The stored set starts from a configured cookie, takes in the
 * Set-Cookie values of each response and is kept in preferences read back through VdSettings.
 * Another shows that without those options no Cookie header is sent and nothing is logged. The
 * last serves HTTPS with a freshly generated self-signed key, which only the client from
 * getUnsafeOkHttpClientBuilder accepts.
 */
package by.pelroria.dark123us.vdnet;

import static org.junit.Assert.*;

import android.app.Application;

import by.pelroria.dark123us.vdutils.VdLog;
import by.pelroria.dark123us.vdutils.VdSettings;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class VdOkHttpClientTest {
    /**
     * Minimal form-encoded endpoint; the email field gives the logging checks a body to look for.
     */
    interface Api {
        @FormUrlEncoded
        @POST("rest-auth/login/")
        Call<ResponseBody> login(@Field("email") String email);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String scheme) {
        return scheme + "://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Scans every message Robolectric has captured from android.util.Log, so a match anywhere in
     * the test counts.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void job29_cookiesHeadersAndLogging() throws Exception {
        // Three queued answers feed the three login calls in order. The first sets two cookies
        // carrying attributes that must not reach the store.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "csrftoken=t1; Path=/")
                .addHeader("Set-Cookie", "sessionid=s1; HttpOnly").setBody("{}"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "csrftoken=t2").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        VdLog log = new VdLog.Builder().setDebug(true).setContext(app).build();
        // The store lives under preference config "cfg" and key "cookies". The initial
        // csrftoken=t0 and the matching header go out on the first call.
        Api api = new RestApiInit().setCookieStore(app, "cfg", "cookies").setCookies("csrftoken=t0")
                .setHeaders(Collections.singletonMap("X-CSRFToken", "t0")).setShowHeader(true).setShowRequest(true)
                .init(url("http"), Api.class, false, log);

        assertEquals(200, api.login("a@b.c").execute().code());
        RecordedRequest request = server.takeRequest();
        // Only the configured cookie is sent, since nothing had been stored yet when the first
        // request left.
        assertEquals("csrftoken=t0", request.getHeader("Cookie"));
        assertEquals("t0", request.getHeader("X-CSRFToken"));
        VdSettings settings = new VdSettings(app).setConfig("cfg");
        // Attributes such as Path and HttpOnly are dropped, leaving only name=value pairs.
        assertEquals(new HashSet<>(Arrays.asList("csrftoken=t1", "sessionid=s1")), settings.loadPrefencesSet("cookies"));
        assertTrue(logged("--> POST " + url("http") + "rest-auth/login/"));
        assertTrue(logged("X-CSRFToken: t0"));
        // The "@" appears as %40, as in the form-encoded body, which shows the request body itself
        // was logged.
        assertTrue(logged("email=a%40b.c"));
        assertTrue(logged("<-- 200 "));

        api.login("x").execute();
        // The new csrftoken replaces the old one by name. sessionid, absent from the second
        // response, is kept.
        assertEquals(new HashSet<>(Arrays.asList("csrftoken=t2", "sessionid=s1")), settings.loadPrefencesSet("cookies"));
        api.login("y").execute();
        // The third response sets no cookie, so the stored set still holds two entries.
        assertEquals(2, settings.loadPrefencesSet("cookies").size());
    }

    @Test
    public void withoutOptionsNoCookieHeaderAndNoLog() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "csrftoken=t1").setBody("{}"));
        // Debug logging is on, yet without setShowRequest the email must not appear in any log
        // line.
        new RestApiInit(new VdLog.Builder().setDebug(true).build()).init(url("http"), Api.class)
                .login("nolog@b.c").execute();
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertFalse(logged("nolog"));
        // Robolectric gives each test fresh preferences, so an empty set shows this call stored no
        // cookie.
        assertTrue(new VdSettings(app).setConfig("cfg").loadPrefencesSet("cookies").isEmpty());
    }

    @Test
    public void unsafeBuilderAcceptsSelfSignedCertificate() throws Exception {
        File store = new File(tmp.getRoot(), "k.p12");
        // keytool from the running JDK writes a PKCS12 store with a new RSA key pair. Its
        // self-signed certificate names a host other than 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "k", "-keyalg", "RSA", "-dname", "CN=other.invalid", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source let the JSSE defaults fill them in; only the key
        // managers matter for serving.
        ssl.init(kmf.getKeyManagers(), null, null);
        // false means the server does not ask the client for a certificate.
        server.useHttps(ssl.getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));

        Request request = new Request.Builder().url(url("https")).build();
        OkHttpClient unsafe = VdOkHttpClient.getUnsafeOkHttpClientBuilder().build();
        assertEquals("ok", unsafe.newCall(request).execute().body().string());
        try {
            // The default builder's client checks the chain against trusted roots, so the
            // self-signed certificate must stop it with SSLHandshakeException.
            VdOkHttpClient.getOkHttpClientBuilder().build().newCall(request).execute();
            fail("a self-signed certificate must fail the default builder");
        } catch (SSLHandshakeException expected) {
        }
    }
}
