/*
 * Shows the map source screen, with the Google option checked on open. SettingsOfflineMap builds
 * the rows for offline maps inside rbgMap. A row selection is only logged here, and nothing from
 * this screen is saved.
 */
package by.pelroria.dark123us.tasktracker;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import by.pelroria.dark123us.vdutils.VdLog;

public class SettingsMapActivity extends AppCompatActivity {

    SettingsOfflineMap offlineMap;
    RadioGroup rbgMap;
    RadioButton rbtn;

    VdLog log;

    public SettingsMapActivity() {
        log = App.getLog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_map);

        // The offline rows go into rbgMap before the Google button is checked.
        addOfflineMap();
        setBeginState();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void setBeginState() {
        rbtn = findViewById(R.id.rbMapGoogle);
        rbtn.setChecked(true);
    }

    public void onMapOffline(View v) {
        log.d("Map offline");
    }

    public void onMap(View v) {

    }

    public void onBack(View v) {
        finish();
    }


    /**
     * The listener only logs the chosen map name, which is an enum name such as BELARUS_9.
     */
    void addOfflineMap() {
        offlineMap = new SettingsOfflineMap(this);
        rbgMap = findViewById(R.id.rbgMap);
        offlineMap.addRadioButtons(rbgMap, new SettingsOfflineMap.OnClickListener() {
            @Override
            public void onSelect(String map) {
                log.d("SELECT " + map);
            }
        });
    }

}
