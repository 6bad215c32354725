/*
 * Logs in with ServerKit, saves a photo file and a task, starts VdForegroundService with LOGIN,
 * and opens MapsActivity. It then taps settings in the buttons fragment and logout in the dialog
 * fragment. The LOGOUT intent the screen starts is handed to the same foreground service. The test
 * then checks that the file and tasks are gone, that ServiceSync and then ServicePosition were
 * stopped, and that the service left the foreground and stopped itself. Finally the map screen
 * must have finished into a LoginActivity that stays open with no saved csrf.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.tasktracker.Service.ServicePosition;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Service.VdForegroundService;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Job 13: logout from the map screen's overlay menu, after a real login. */
public class MapsActivityLogoutServerTest extends ServerCase {

    @Test
    public void job13_logout() throws Exception {
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        // The file is written where Photo.getPathPhoto puts photos, so logout's cleanup has to
        // reach that path.
        File image = new File(new Photo().getPathPhoto(app, "img_kept"));
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        App.getDb().save(new Task().setPk(101).setName("Check the meter").setDt(VdDate.getDate()));
        Intent login = new Intent(app, VdForegroundService.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.LOGIN.name());
        ServiceController<VdForegroundService> foreground =
                Robolectric.buildService(VdForegroundService.class, login).create().startCommand(0, 1);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ServerKit.until(() -> true);

        maps.getSupportFragmentManager().findFragmentById(R.id.frButtons).getView()
                .findViewById(R.id.rlSettings).performClick();
        maps.getSupportFragmentManager().findFragmentById(R.id.frDialog).getView()
                .findViewById(R.id.rlLogout).performClick();
        // The logout tap does not clean up by itself; it starts the foreground service with
        // LOGOUT, and that intent is read back here.
        Intent logout = ServerKit.nextStarted(VdForegroundService.class);
        assertEquals(Constants.ACTION.LOGOUT, Constants.ACTION.getAction(logout));
        foreground.withIntent(logout).startCommand(0, 2);

        assertFalse(image.exists());
        assertEquals(0, App.getDb().query(Task.class).count());
        // Stopped services come back in the order they were stopped: ServiceSync first, then
        // ServicePosition.
        assertEquals(ServiceSync.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServicePosition.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(foreground.get()).isForegroundStopped());
        assertTrue(shadowOf(foreground.get()).isStoppedBySelf());

        assertTrue(maps.isFinishing());
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(new Settings(app).load().getCsrf());
        // Opening the login screen from that intent must not bounce back to the map, because the
        // saved login was cleared.
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ServerKit.until(() -> true);
        assertFalse(shown.isFinishing());
        assertNull(shadowOf(shown).getNextStartedActivity());
    }
}
