/*
 * Drives LoginActivity through its send button and through the session check it runs at start,
 * waiting with ServerKit.until for the asynchronous network answers. job1 covers a rejected
 * password, a failed connection and a good login that saves the csrftoken, sessionid and token
 * cookies. job2 starts from a saved login and covers a session the server rejects, a server error
 * and no connection. Success is judged the same way each time: the screen finishes after starting
 * VdForegroundService with LOGIN and then MapsActivity.
 */
package by.pelroria.dark123us.tasktracker;

import static by.pelroria.dark123us.tasktracker.ServerKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 (log in) and 2 (saved session) against the REST server's stand-in. */
public class LoginActivityServerTest extends ServerCase {

    @Test
    public void job1_logIn() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View send = a.findViewById(R.id.rlSend);
        TextView error = a.findViewById(R.id.tvError);
        ((EditText) a.findViewById(R.id.etEmail)).setText(ServerKit.EMAIL);
        ((EditText) a.findViewById(R.id.etPassword)).setText("wrong-pass");
        send.performClick();
        // The button is disabled while a request runs and enabled again once an answer arrives, so
        // its state serves as the wait condition.
        assertFalse(send.isEnabled());
        until(send::isEnabled);
        assertEquals(a.getString(R.string.msgBadLogin), error.getText().toString());

        // The working BASE_URL is kept so it can be restored for the last attempt;
        // ServerKit.closedUrl() must yield msgBadConnect.
        String base = Constants.BASE_URL;
        Constants.BASE_URL = ServerKit.closedUrl();
        send.performClick();
        until(send::isEnabled);
        assertEquals(a.getString(R.string.msgBadConnect), error.getText().toString());
        // Neither failed attempt may start another screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        Constants.BASE_URL = base;
        ((EditText) a.findViewById(R.id.etPassword)).setText(ServerKit.PASSWORD);
        send.performClick();
        until(a::isFinishing);
        Settings saved = new Settings(app).load();
        // The csrf value stored in settings must equal the value of the csrftoken cookie.
        assertTrue(saved.getCookies().contains("csrftoken=" + saved.getCsrf()));
        assertTrue(saved.getCookies().stream().anyMatch(c -> c.startsWith("sessionid=")));
        assertTrue(saved.getCookies().stream().anyMatch(c -> c.startsWith("token=")));
        assertOpensMap(a);
    }

    @Test
    public void job2_savedSession() throws Exception {
        // After ServerKit.login the cookies are in saved settings, so a fresh LoginActivity checks
        // the session at start and goes straight to the map.
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        assertOpensMap(started());

        // a session the server does not know: 403
        Settings settings = new Settings(app).load();
        Set<String> cookies = new HashSet<>();
        // Only the sessionid cookie is replaced; csrftoken and token stay, so the 403 comes from
        // the session alone.
        for (String c : settings.getCookies()) cookies.add(c.startsWith("sessionid=") ? "sessionid=unknown" : c);
        settings.setCookies(cookies).save();
        LoginActivity a = started();
        assertEquals(a.getString(R.string.msgBadCheckedLogin), ((TextView) a.findViewById(R.id.tvError)).getText().toString());
        // After a rejected session the form is usable again and the screen stays open.
        assertTrue(a.findViewById(R.id.rlSend).isEnabled());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // One forced server failure: a 500 on the details request still lets the saved session
        // through to the map.
        Host.rest.failNext(1);
        assertOpensMap(started());
        assertTrue(Host.rest.requests().get(Host.rest.requests().size() - 1).startsWith("GET /details/ -> 500"));

        // With no connection at all, the saved session is trusted as well.
        Constants.BASE_URL = ServerKit.closedUrl();
        assertOpensMap(started());
    }

    private static LoginActivity started() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits until the startup check either closes the screen or fills in the error text.
        until(() -> a.isFinishing() || ((TextView) a.findViewById(R.id.tvError)).getText().length() > 0);
        return a;
    }

    private static void assertOpensMap(LoginActivity a) throws Exception {
        until(a::isFinishing);
        // The service intent must target VdForegroundService and carry the LOGIN action.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(VdForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.ACTION.LOGIN, Constants.ACTION.getAction(service));
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
