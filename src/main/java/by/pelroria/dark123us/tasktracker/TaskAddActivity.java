/*
 * Collects a new task's name, phone, details, address and moment, hands them to ServiceSync as a
 * NEW_TASK request and closes. The moment is kept in dt as one long value. It starts from the
 * CURDT extra. The date and time dialogs each replace one half of it while keeping the other, and
 * the next-day buttons set it from the current moment. After each change, setTextDateTime shows dt
 * on the date and time buttons in local time.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import by.pelroria.dark123us.tasktracker.Service.ServiceSync;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

public class TaskAddActivity extends FragmentActivity {

    private VdLog log = App.getLog();
    private EditText edName, edPhone, edDetails, edAddress;
    private Button btnDate, btnTime;
    private EditText edDate, edTime;
    /**
     * The chosen moment in VdDate's long form; every handler that changes it calls setTextDateTime
     * afterwards so the buttons stay in step.
     */
    private long dt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_add);
        edName = findViewById(R.id.edName);
        edPhone = findViewById(R.id.edPhone);
        edDetails = findViewById(R.id.edDetails);
        edAddress = findViewById(R.id.edAddress);
        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);

        // getLongExtra yields 0 when CURDT is absent, so a missing or non-positive value falls
        // back to the current moment.
        dt = getIntent().getLongExtra(Constants.PARAM.CURDT.name(), 0);
        if (dt <= 0)
            dt = VdDate.getDate();
        setTextDateTime();

    }

    void setTextDateTime() {
        btnDate.setText(VdDate.longToStrDate(dt, "yyyy-MM-dd", VdDate.TZ_LOCAL));
        btnTime.setText(VdDate.longToStrDate(dt, "HH:mm", VdDate.TZ_LOCAL));
    }

    public void onSave(View view) {
        log.d("onSave");
        String name = edName.getText().toString();
        String phone = edPhone.getText().toString();
        String details = edDetails.getText().toString();
        String address = edAddress.getText().toString();
        // Nothing is checked before sending: empty fields reach the service as empty strings, and
        // the activity closes at once without waiting for the service.
        startService(new Intent(TaskAddActivity.this, ServiceSync.class)
                .putExtra(Constants.PARAM.ACTION.name(), Constants.ACTION.NEW_TASK.name())
                .putExtra(Constants.PARAM.NAME.name(), name)
                .putExtra(Constants.PARAM.PHONE.name(), phone)
                .putExtra(Constants.PARAM.DETAILS.name(), details)
                .putExtra(Constants.PARAM.ADDRESS.name(), address)
                .putExtra(Constants.PARAM.DT.name(), dt));
        log.d(
                String.format("save name=%1$s phone=%2$s details=%3$s address=%4$s date=%5$s",
                        name, phone, details, address, VdDate.longToStrDateTZ(dt, VdDate.TZ_LOCAL)));
        finish();
    }

    public void onCancel(View view) {
        log.d("onCancel");
        finish();
    }

    public void onDate(View view) {
        log.d("onDate");
        FragmentDateDialog dlg = new FragmentDateDialog();
        // The dialog gets dt shifted to local time, so it opens on the day the date button shows.
        dlg.setDate(VdDate.fromTz(dt, VdDate.TZ_LOCAL));
        dlg.setCallback((year, month, dayOfMonth) -> {
            // Keeps the time of day: if the buttons showed 14:30, the picked day is rebuilt at
            // 14:30 with seconds set to 0.
            long dt1 = VdDate.fromTz(dt, VdDate.TZ_LOCAL);
            int hour = VdDate.getHour(dt1);
            int minute = VdDate.getMinute(dt1);
            dt = VdDate.getDate(year, month, dayOfMonth, hour, minute, 0, VdDate.TZ_LOCAL);
            log.d(VdDate.longToStrDate(dt));
            setTextDateTime();
        });
        dlg.show(getSupportFragmentManager(), "datePicker");
    }

    public void onTime(View view) {
        log.d("onTime");
        FragmentTimeDialog dlg = new FragmentTimeDialog();
        dlg.setTime(VdDate.fromTz(dt, VdDate.TZ_LOCAL));
        dlg.setCallback((hourOfDay, minute) -> {
            // Keeps the day and swaps only the hour and minute, again with seconds set to 0.
            long dt1 = VdDate.fromTz(dt, VdDate.TZ_LOCAL);
            int year = VdDate.getYear(dt1);
            int month = VdDate.getMonth(dt1);
            int dayOfMonth = VdDate.getDay(dt1);
            dt = VdDate.getDate(year, month, dayOfMonth, hourOfDay, minute, 0, VdDate.TZ_LOCAL);
            log.d(VdDate.longToStrDate(dt));
            setTextDateTime();
        });
        dlg.show(getSupportFragmentManager(), "timePicker");
        log.d("onTime");
    }

    public void onNextDay(View view) {
        log.d("onNextDay");
        // Counts from the current moment rather than from dt, so a date or time picked earlier is
        // dropped.
        dt = VdDate.addDay(VdDate.getDate());
        setTextDateTime();
    }

    public void onNextNextDay(View view) {
        log.d("onNextNextDay");
        dt = VdDate.addDays(VdDate.getDate(), 2);
        setTextDateTime();
    }
}
