/*
 * Checks two rules against the REST server. A login answered by a single 500 ends in the error
 * callback, not the bad-login one, and saves no csrf. After a real login, clearLogin removes the
 * csrf and the cookie while the image quality saved earlier stays. Settings is loaded fresh from
 * storage for every check, so only saved values count.
 */
package by.pelroria.dark123us.tasktracker.Models;

import static by.pelroria.dark123us.tasktracker.ServerKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import by.pelroria.dark123us.tasktracker.App;
import by.pelroria.dark123us.tasktracker.Host;
import by.pelroria.dark123us.tasktracker.ServerCase;
import by.pelroria.dark123us.tasktracker.ServerKit;

import org.junit.Test;

/** Rules the login jobs (1, 2, 13) rest on: LoginModel's reading of a 5xx, and what clearLogin keeps. */
public class LoginModelServerTest extends ServerCase {

    @Test
    public void serverErrorIsNoBadLoginAndClearLoginKeepsTheQuality() throws Exception {
        // A one-element array records which of the three callbacks fired; it stays null until one
        // does.
        String[] result = new String[1];
        Host.rest.failNext(1);
        new LoginModel().setContext(app).setSettings(App.getSettings()).login(ServerKit.EMAIL, ServerKit.PASSWORD,
                () -> result[0] = "success", e -> result[0] = "error", b -> result[0] = "bad login");
        until(() -> result[0] != null);
        assertEquals("error", result[0]);
        assertNull(new Settings(app).load().getCsrf());

        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        // The quality is saved after login so that there is a stored value to check once the login
        // is cleared.
        App.getSettings().setQualityImage(Settings.QUALITY.Q25).save();
        assertNotNull(new Settings(app).load().getCookie());
        new Settings(app).load().clearLogin();
        Settings after = new Settings(app).load();
        assertNull(after.getCsrf());
        assertNull(after.getCookie());
        assertEquals(Settings.QUALITY.Q25, after.getQualityImage());
    }
}
