/*
 * Shows the tracker settings screen. onCreate binds its text views, keeps the window out of
 * fullscreen, then runs init, which labels the start/stop view from serviceIsStarting. A tap on
 * start/stop writes the "checking" status string, and onBack closes the screen. getStatus turns
 * provider flags, a state string and a listening flag into one multi-line text.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.vdutils.VdLog;

public class SettingsTrackerActivity extends AppCompatActivity {

    VdLog log = App.getLog();
    TextView tvSettingsTrackerDistance, tvSettingsTrackerAngle, tvPosition;
    TextView tvSettingsTrackerTime;
    TextView tvSettingsTrackerStatus;
    TextView tvStartStop;
    /**
     * Decides both the label in onChangeBtnText and the branch taken in onStartStopTracker;
     * starting at false gives the start label when the screen opens.
     */
    boolean serviceIsStarting = false;
    TextView tvSpeed, tvSat, tvDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tracker);
        tvStartStop = findViewById(R.id.tvStartStop);
        tvPosition = findViewById(R.id.tvSettingsTrackerPosition);
        tvSpeed = findViewById(R.id.tvSettingsTrackerPositionSpeed);
        tvSat = findViewById(R.id.tvSettingsTrackerPositionSat);
        tvDate = findViewById(R.id.tvSettingsTrackerPositionTime);
        tvSettingsTrackerAngle = findViewById(R.id.tvSettingsTrackerAngle);
        tvSettingsTrackerDistance = findViewById(R.id.tvSettingsTrackerDistance);
        tvSettingsTrackerTime = findViewById(R.id.tvSettingsTrackerTime);
        tvSettingsTrackerStatus = findViewById(R.id.tvSettingsTrackerStatus);

        // Adding FLAG_FORCE_NOT_FULLSCREEN and clearing FLAG_FULLSCREEN keeps the status bar shown
        // on this screen.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // init has to come after the findViewById calls, because onChangeBtnText writes to
        // tvStartStop.
        init();
    }

    void init(){
        onChangeBtnText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    public void onBack(View v) {
        finish();
    }

    public void onStartStopTracker(View v) {
            if (!serviceIsStarting) {
                log.d("Onstart service");
            tvSettingsTrackerStatus.setText(getResources().getString(R.string.tvSettingsTrackerStatusChecking));
        } else {
            tvSettingsTrackerStatus.setText(getResources().getString(R.string.tvSettingsTrackerStatusChecking));
        }
    }
    void onChangeBtnText() {
            if (serviceIsStarting)
                tvStartStop.setText(R.string.btnStopTracker);
            else tvStartStop.setText(R.string.btnStartTracker);
    }

    void handleAction(Intent intent, int startId) {
    }

    /**
     * Each value goes on its own line: true, false, true, "idle", false gives "[GPS=true]",
     * "[NET=false]", "[FUSED=true]", "state=idle" and "listen=false" joined by newlines.
     */
    private String getStatus(boolean gpsEnabled, boolean netEnabled, boolean fusedEnabled, String state, boolean listening) {
        return String.format(
                "[GPS=%b]\n[NET=%b]\n[FUSED=%b]\nstate=%s\nlisten=%b",
                gpsEnabled,
                netEnabled,
                fusedEnabled,
                state,
                listening
        );
    }
}
