/*
 * Shows the settings screen, which offers four image quality radio buttons and links to tracker
 * and map settings. Each quality choice is written to Settings and saved on the spot. The screen
 * finishes without a result, so MapsActivity ignores its return and rereads settings in onResume.
 * A report button mails today's log.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.tasktracker.Models.Settings;
import by.pelroria.dark123us.vdutils.VdLog;

public class SettingsActivity extends AppCompatActivity {

    private Settings settings;
    private RadioButton rbtn;

    private VdLog log;

    public SettingsActivity() {
        log = App.getLog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        settings = new Settings(this).load();

        TextView tv = findViewById(R.id.tvVersion);
        // The same hard-coded version appears in the report subject in onSendReport.
        tv.setText("2.4.4");

        setBeginState();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Checks the radio button that matches the saved quality. rbQuality100 stays chosen for any
     * value the switch does not list.
     */
    void setBeginState() {
        int id = R.id.rbQuality100;
        Settings.QUALITY quality = settings.getQualityImage();
        switch (quality) {
            case Q25:
                id = R.id.rbQuality25;
                break;
            case Q50:
                id = R.id.rbQuality50;
                break;
            case Q75:
                id = R.id.rbQuality75;
                break;
            case Q100:
                id = R.id.rbQuality100;
                break;
        }
        rbtn = findViewById(id);
        rbtn.setChecked(true);
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Maps the clicked button's id to a QUALITY value. save runs on every call, even when the id
     * matches no case and nothing changed.
     */
    public void onQuality(View v) {
        switch (v.getId()) {
            case R.id.rbQuality100:
                log.d("onQuality 100%");
                settings.setQualityImage(Settings.QUALITY.Q100);
                break;
            case R.id.rbQuality75:
                log.d("onQuality 75%");
                settings.setQualityImage(Settings.QUALITY.Q75);
                break;
            case R.id.rbQuality50:
                log.d("onQuality 50%");
                settings.setQualityImage(Settings.QUALITY.Q50);
                break;
            case R.id.rbQuality25:
                log.d("onQuality 25%");
                settings.setQualityImage(Settings.QUALITY.Q25);
                break;
        }
        settings.save();
    }

    public void onClearCache(View view) {
        finish();
    }

    public void onSettingsTracker(View v) {
        Intent intent = new Intent(this, SettingsTrackerActivity.class);
        startActivity(intent);
    }

    public void onSendReport(View v) {
        // today's log; the user picks the mail app and the address
        log.sendEmail(this, new String[]{}, "TaskTracker 2.4.4 log", "", null);
    }


    public void onSettingsMap(View view) {

        Intent intent = new Intent(this, SettingsMapActivity.class);
        startActivity(intent);
    }
}
