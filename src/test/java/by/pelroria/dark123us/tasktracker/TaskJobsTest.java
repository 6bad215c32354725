/*
 * Checks the task screens through Robolectric without a long-running service. Screens are driven
 * through their handlers and views, and each intent they start for ServiceSync is taken with
 * nextService. `deliver` feeds that intent to a short-lived ServiceSync created after noServer(),
 * so what it stores and queues can be read back; `queued` asserts the single resulting Sync row.
 * Tasks, company templates and details are put straight into the database through AppCase helpers.
 * Only the add-task test later brings the servers up and logs in, so that a new ServiceSync
 * empties the queue against them.
 */
package by.pelroria.dark123us.tasktracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.List;

import by.pelroria.dark123us.tasktracker.Constants.ACTION;
import by.pelroria.dark123us.tasktracker.Constants.PARAM;
import by.pelroria.dark123us.tasktracker.Models.ISync;
import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.tasktracker.Tables.Company;
import by.pelroria.dark123us.tasktracker.Tables.Photo;
import by.pelroria.dark123us.tasktracker.Tables.Sync;
import by.pelroria.dark123us.tasktracker.Tables.Task;
import by.pelroria.dark123us.vdutils.VdDate;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * The task screens' jobs: 6 (task list), 7 (add task, stored and queued by ServiceSync), 11 (drawing) and
 * 12 (template values); then the rules they rest on (list colours, the form's defaults, the template screen).
 */
public class TaskJobsTest extends AppCase {

    /**
     * Formats a millisecond time in the local zone so it can be compared with the labels the
     * screens show.
     */
    static String local(long dt, String pattern) {
        return VdDate.longToStrDate(dt, pattern, VdDate.TZ_LOCAL);
    }

    /** ServiceSync gets the intent as the app started it; with no server its uploads fail and wait. */
    void deliver(Intent intent) throws Exception {
        // The intent goes to buildService, so the service receives it through startCommand just as
        // a started intent. Firing timers and idling let its delayed steps run, and destroy ends
        // it before the caller checks the tables.
        noServer();
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class, intent).create().startCommand(0, 1);
        timers.triggerActions();
        idle();
        sync.destroy();
    }

    /** The only queued Sync row, which must be of this type. */
    static long queued(ISync.TYPE_REQUEST type) {
        // Fails unless exactly one Sync row exists and it has the given type; returns its idrow,
        // the local id of the row it refers to.
        List<Sync> rows = App.getDb().query(Sync.class).all();
        assertEquals(1, rows.size());
        assertEquals(type.name(), rows.get(0).getTypeRequest());
        return rows.get(0).getIdrow();
    }

    @Test
    public void job6_taskListShowsTheDayWithCountsAndFollowsTheApp() {
        // Two tasks are today and one is tomorrow. Opened for today at 12:00, the list shows only
        // today's two; tvAll counts 2 and tvDone counts 1, the status-3 task. Status 3 is drawn in
        // statusEnd and status 1 in statusGo.
        task("Утро", today(8, 5), 3, 53.9f, 27.5f);
        Task day = task("День", today(13, 40), 1, 53.9f, 27.6f);
        task("Завтра", VdDate.addDay(today(9, 0)), 0, 53.9f, 27.7f);
        Intent open = new Intent().putExtra(PARAM.CURDT.name(), today(12, 0));
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        MapJobsTest.assertNotExported(TaskListActivity.class);
        ListView rows = list.findViewById(R.id.lvTaskList);
        assertEquals(2, rows.getCount());
        Object[][] shown = {{"Утро", "08:05", R.color.statusEnd}, {"День", "13:40", R.color.statusGo}};
        for (int i = 0; i < shown.length; i++) {
            View row = row(rows, i);
            assertEquals(shown[i][0], text(row, R.id.label));
            assertEquals(shown[i][1], text(row, R.id.time));
            assertEquals(app.getColor((Integer) shown[i][2]),
                    ((ColorDrawable) row.findViewById(R.id.color).getBackground()).getColor());
        }
        assertEquals("2", text(list, R.id.tvAll));
        assertEquals("1", text(list, R.id.tvDone));

        // The add screen is opened with the list's current day as CURDT.
        list.findViewById(R.id.btnAddTask).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(today(12, 0), add.getLongExtra(PARAM.CURDT.name(), 0));

        // A task written straight to the database shows only after the UPDATE_DB broadcast, when
        // the list reloads to 3 rows.
        task("Вечер", today(19, 0), 0, 53.9f, 27.8f);
        app.sendBroadcast(new Intent("TASKTRACKER_BROADCAST").putExtra(PARAM.ACTION.name(), ACTION.UPDATE_DB.name()));
        idle();
        assertEquals(3, rows.getCount());
        assertEquals("3", text(list, R.id.tvAll));

        // Tapping row 1 opens the card with that task's local id and finishes the list.
        row(rows, 1).findViewById(R.id.rlToTask).performClick();
        Intent card = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), card.getComponent().getClassName());
        assertEquals((long) day.id, card.getLongExtra(PARAM.IDTASK.name(), 0));
        assertTrue(list.isFinishing());

        // A BAD_LOGIN broadcast finishes a list that is open.
        TaskListActivity other = Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
        app.sendBroadcast(new Intent("TASKTRACKER_BROADCAST").putExtra(PARAM.ACTION.name(), ACTION.BAD_LOGIN.name()));
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void job7_newTaskIsSentToServiceSyncWhichStoresAndQueuesIt() throws Exception {
        // The CURDT passed in sets both the date and the time buttons.
        long curDt = VdDate.getDate(2031, 5, 20, 8, 30, 0, VdDate.TZ_LOCAL);
        TaskAddActivity add = Robolectric.buildActivity(TaskAddActivity.class,
                new Intent().putExtra(PARAM.CURDT.name(), curDt)).setup().get();
        assertEquals("2031-05-20", text(add, R.id.btnDate));
        assertEquals("08:30", text(add, R.id.btnTime));
        // onNextDay and onNextNextDay count from the current time, not from the day shown, giving
        // today plus 1 and then today plus 2.
        add.onNextDay(null);
        assertEquals(local(VdDate.addDay(VdDate.getDate()), "yyyy-MM-dd"), text(add, R.id.btnDate));
        add.onNextNextDay(null);
        assertEquals(local(VdDate.addDays(VdDate.getDate(), 2), "yyyy-MM-dd"), text(add, R.id.btnDate));

        String[][] fields = {{"edName", "Замена счётчика"}, {"edPhone", "+375291234567"},
                {"edDetails", "Счётчик в подвале"}, {"edAddress", "ул. Гикало, 9"}};
        // Ids are looked up by name, so each pair gives both the field and the text put into it;
        // the order matches the PARAM keys checked after saving.
        for (String[] field : fields)
            ((EditText) add.findViewById(app.getResources().getIdentifier(field[0], "id", app.getPackageName())))
                    .setText(field[1]);
        add.onDate(null);
        idle();
        // DatePickerDialog months are zero-based.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 10, 15); // the picker's November
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.onTime(null);
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 35);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2031-11-15", text(add, R.id.btnDate));
        assertEquals("14:35", text(add, R.id.btnTime));

        // onSave finishes the screen and sends NEW_TASK to ServiceSync with the four texts and DT,
        // the chosen date and time in milliseconds.
        add.onSave(null);
        assertTrue(add.isFinishing());
        Intent save = nextService(ServiceSync.class, ACTION.NEW_TASK);
        PARAM[] keys = {PARAM.NAME, PARAM.PHONE, PARAM.DETAILS, PARAM.ADDRESS};
        for (int i = 0; i < keys.length; i++) assertEquals(fields[i][1], save.getStringExtra(keys[i].name()));
        long dt = save.getLongExtra(PARAM.DT.name(), 0);
        assertEquals("2031-11-15 14:35", local(dt, "yyyy-MM-dd HH:mm"));

        // Offline, ServiceSync stores the task from the intent, putting the details text into
        // description, and queues one TASK row pointing at it.
        deliver(save);
        Task stored = App.getDb().query(Task.class).filter("name", "Замена счётчика").first();
        assertEquals(dt, stored.getDt());
        assertEquals("+375291234567", stored.getPhone());
        assertEquals("Счётчик в подвале", stored.getDescription());
        assertEquals("ул. Гикало, 9", stored.getAddress());
        assertEquals((long) stored.id, queued(ISync.TYPE_REQUEST.TASK));

        // back online, the queue posts it and stores the server's copy, which keeps the chosen time
        RxJavaPlugins.setIoSchedulerHandler(null);
        Host.servers();
        ServerKit.login(ServerKit.EMAIL, ServerKit.PASSWORD);
        // A new ServiceSync after login posts the queued TASK row; timers are fired on every poll
        // until the queue is empty.
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class).create();
        ServerKit.until(() -> {
            timers.triggerActions();
            return App.getDb().query(Sync.class).count() == 0;
        });
        Task uploaded = App.getDb().query(Task.class).filterId(stored.id).first();
        // The server has assigned a pk, and the stored copy keeps the time chosen on the form.
        assertTrue(uploaded.getPk() > 0);
        assertEquals(dt, uploaded.getDt());
        sync.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job11_drawingIsSavedWithItsThumbnailAndTheCardSendsItAsAPhoto() throws Exception {
        details(1);
        Task task = task("Схема", today(9, 0), 2, 53.9f, 27.5f);
        TaskEditActivity card = Robolectric.buildActivity(TaskEditActivity.class,
                new Intent().putExtra(PARAM.IDTASK.name(), task.id)).setup().get();
        // onCanvas starts DrawCanvasActivity for result; that same intent then builds the drawing
        // screen, as the system would.
        card.onCanvas(null);
        ShadowActivity.IntentForResult started = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(DrawCanvasActivity.class.getName(), started.intent.getComponent().getClassName());

        DrawCanvasActivity draw = Robolectric.buildActivity(DrawCanvasActivity.class, started.intent).setup().get();
        // The content root's first child holds the sheet at index 0 and the save control at index
        // 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0);
        View sheet = layout.getChildAt(0);
        // Down at (20,20), move to (120,20), up at (120,120), with event times 0, 1 and 2. The
        // pixels at (70,20) and (120,70) lie on the two segments and must be dark; (60,80) lies
        // off the stroke and must stay light.
        float[][] stroke = {{20, 20}, {120, 20}, {120, 120}};
        for (int i = 0; i < stroke.length; i++)
            sheet.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
        // Saving sets RESULT_OK and returns the image's file name as NAME.
        layout.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Intent result = shadowOf(draw).getResultIntent();
        String name = result.getStringExtra(PARAM.NAME.name());
        Bitmap image = decode(new Photo().getPathPhoto(app, name));
        assertEquals(sheet.getWidth(), image.getWidth());
        assertTrue("the stroke", Color.red(image.getPixel(70, 20)) < 100 && Color.red(image.getPixel(120, 70)) < 100);
        assertTrue("the sheet", Color.red(image.getPixel(60, 80)) > 200);
        Bitmap mini = decode(new Photo().getPathMiniPhoto(app, name));
        // the thumbnail covers a 200x200 box and keeps the sheet's shape (VdImage.stretch)
        assertEquals(200, Math.min(mini.getWidth(), mini.getHeight()));
        // Worked example: for a 480x800 sheet the shorter side is 480, so the thumbnail is 200 by
        // 800*200/480 = 333, within 1 px.
        assertEquals(image.getWidth() * 200 / Math.min(image.getWidth(), image.getHeight()), mini.getWidth(), 1);
        assertEquals(image.getHeight() * 200 / Math.min(image.getWidth(), image.getHeight()), mini.getHeight(), 1);

        // Handing the result back to the card makes it send TAKE_PHOTO with the task's local id
        // and the drawing's name.
        shadowOf(card).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent take = nextService(ServiceSync.class, ACTION.TAKE_PHOTO);
        assertEquals((long) task.id, take.getLongExtra(PARAM.IDTASK.name(), 0));
        assertEquals(name, take.getStringExtra(PARAM.NAME.name()));
        deliver(take);
        Photo photo = App.getDb().query(Photo.class).first();
        assertEquals(name, photo.getPhotoLocal());
        assertEquals((long) task.id, photo.getIdtask());
        assertEquals((long) photo.id, queued(ISync.TYPE_REQUEST.PHOTO));
    }

    static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Opens the row's editor, types the value and saves it. */
    static void edit(ListView rows, int i, String value) {
        // Opens the value dialog for row i; the dialog checked is always the latest one shown.
        row(rows, i).findViewById(R.id.btnValue).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etValue)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void job12_templateFieldsAreEditedInDialogsAndSentOnLeaving() throws Exception {
        // The template is a JSON array of [label, type] pairs with the types number, text and
        // time. Values are a JSON object keyed by label, so Заметка, which has no value, shows as
        // empty.
        company("[[\"Показание\",\"number\"],[\"Заметка\",\"text\"],[\"Прибытие\",\"time\"]]");
        Task task = task("Поверка", today(9, 0), 1, 53.9f, 27.5f);
        App.getDb().save(task.setVals("{\"Показание\":5,\"Прибытие\":\"09:15\"}"));
        TemplateTaskActivity template = Robolectric.buildActivity(TemplateTaskActivity.class,
                new Intent().putExtra(PARAM.IDTASK.name(), task.id)).setup().get();
        ListView rows = template.findViewById(R.id.lvTemplateList);
        String[][] shown = {{"Показание", "5"}, {"Заметка", ""}, {"Прибытие", "09:15"}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(row(rows, i), R.id.tvLabel));
            assertEquals(shown[i][1], text(row(rows, i), R.id.btnValue));
        }

        // "12a" is not a number, so a toast is shown and the row keeps 5.
        edit(rows, 0, "12a");
        assertEquals("Не удалось преобразовать в число", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(row(rows, 0), R.id.btnValue));
        edit(rows, 0, "42");
        edit(rows, 1, "ключ у охраны");
        // A time field opens a TimePickerDialog instead of the text dialog.
        row(rows, 2).findViewById(R.id.btnValue).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] edited = {"42", "ключ у охраны", "07:05"};
        for (int i = 0; i < edited.length; i++) assertEquals(edited[i], text(row(rows, i), R.id.btnValue));

        // onBack finishes the screen and sends TEMPLATE_UPDATE holding every value, the number as
        // JSON 42 rather than a string. Both sides are compared as parsed JSON, so key order and
        // spacing do not matter.
        template.onBack(null);
        assertTrue(template.isFinishing());
        Intent update = nextService(ServiceSync.class, ACTION.TEMPLATE_UPDATE);
        assertEquals((long) task.id, update.getLongExtra(PARAM.IDTASK.name(), 0));
        JsonObject expected = JsonParser.parseString("{\"Показание\":42,\"Заметка\":\"ключ у охраны\",\"Прибытие\":\"07:05\"}")
                .getAsJsonObject();
        assertEquals(expected, JsonParser.parseString(update.getStringExtra(PARAM.TEMPLATE.name())));
        // ServiceSync writes the JSON into the task's vals and queues one TEMPLATE row pointing at
        // the task.
        deliver(update);
        assertEquals(expected, App.getDb().query(Task.class).filterId(task.id).first().getValsJson());
        assertEquals((long) task.id, queued(ISync.TYPE_REQUEST.TEMPLATE));
    }

    @Test
    public void rules_taskListAndAddTaskDefaults() {
        // Status 7 gets no colour and is not counted as done. Under MINGAS the add button is
        // hidden, and a list opened without CURDT shows an empty date.
        task("Статус 7", today(9, 0), 7, 53.9f, 27.5f);
        Constants.USE_MODIFY = Constants.MODIFY.MINGAS;
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent().putExtra(PARAM.CURDT.name(), today(12, 0))).setup().get();
        View row = row((ListView) list.findViewById(R.id.lvTaskList), 0);
        assertEquals("a status outside 0..3 has no colour", null, row.findViewById(R.id.color).getBackground());
        assertEquals("0", text(list, R.id.tvDone));
        assertEquals("MINGAS adds no tasks", View.INVISIBLE, list.findViewById(R.id.btnAddTask).getVisibility());
        TaskListActivity noDay = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        assertEquals("", text(noDay, R.id.tvDate));

        // Without CURDT the form starts at the current time, to the minute.
        TaskAddActivity add = Robolectric.buildActivity(TaskAddActivity.class).setup().get();
        assertEquals("no day given: now", local(VdDate.getDate(), "yyyy-MM-dd HH:mm"),
                text(add, R.id.btnDate) + " " + text(add, R.id.btnTime));
        add.onDate(null);
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 0 is the first month. onNextDay then ignores the picked day and gives today
        // plus 1.
        date.updateDate(2031, 0, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2031-01-31", text(add, R.id.btnDate));
        add.onNextDay(null);
        assertEquals("+1 day counts from now", local(VdDate.addDay(VdDate.getDate()), "yyyy-MM-dd"), text(add, R.id.btnDate));
    }

    @Test
    public void rules_templateScreenWithoutValuesUnknownTaskAndNoEdits() {
        company("[[\"Заметка\",\"text\"]]");
        // A task with no vals shows an empty value. Saving an empty value still counts as an edit,
        // so leaving sends TEMPLATE_UPDATE.
        Task added = task("Добавлена на телефоне", today(9, 0), 0, 0f, 0f); // no values until the server sends them
        TemplateTaskActivity template = Robolectric.buildActivity(TemplateTaskActivity.class,
                new Intent().putExtra(PARAM.IDTASK.name(), added.id)).setup().get();
        ListView rows = template.findViewById(R.id.lvTemplateList);
        assertEquals("", text(row(rows, 0), R.id.btnValue));
        edit(rows, 0, "");
        template.onBack(null);
        nextService(ServiceSync.class, ACTION.TEMPLATE_UPDATE);

        // Reopening without edits, or opening the unknown id 99 (which shows a not-found toast),
        // and then leaving must start no service.
        for (long id : new long[]{added.id, 99}) {
            TemplateTaskActivity other = Robolectric.buildActivity(TemplateTaskActivity.class,
                    new Intent().putExtra(PARAM.IDTASK.name(), id)).setup().get();
            if (id == 99) assertEquals("NOT FOUND TASK WITH 99", ShadowToast.getTextOfLatestToast());
            other.onBack(null);
            assertEquals("leaving with no edit sends nothing", null, shadowOf(app).getNextStartedService());
        }

        // a type other than the three is read as text, and the fields after it keep their types
        Company.TemplateValues values = new Company().setTemplateValues("[[\"Марка\",\"Text\"],[\"Число\",\"number\"]]")
                .templateValues().setData("{\"Марка\":\"МАЗ\",\"Число\":7}");
        assertEquals("МАЗ", values.strData("Марка"));
        assertEquals("7", values.strData("Число"));
    }
}
