/*
 * Drives the top button bar. The arrows step the selected day back or forward, and the calendar
 * button opens a date picker and shows the date with its weekday. The settings and layers buttons
 * forward their taps to listeners. curDt holds the selected day: each arrow or picker change sets
 * it, then updateDate() redraws the label and reports the new value through OnSelectDay. setDate()
 * only stores a value and does not notify, which suits setting the initial date. The layers button
 * works only in the MINGAS build and is collapsed otherwise.
 */
package by.pelroria.dark123us.tasktracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import by.pelroria.dark123us.tasktracker.Models.DataModel;
import by.pelroria.dark123us.vdutils.VdDate;
import by.pelroria.dark123us.vdutils.VdLog;

public class FragmentMainButton extends Fragment {
    private VdLog log = App.getLog();

    private DataModel model;
    private long curDt;
    private RelativeLayout rlSettings;
    private LinearLayout llRight;
    private LinearLayout llLeft;
    private Button btnCalendar;
    private RelativeLayout rlLayers;
    private OnSelectDay onSelectDay;
    private OnSelectLayers onSelectLayers;
    private OnSettings onSettings;

    public FragmentMainButton setModel(DataModel model) {
        this.model = model;

        return this;
    }

    /**
     * Does not redraw; the label picks the value up in onCreateView or on the next showDate()
     * call.
     */
    public FragmentMainButton setDate(long curDt) {
        this.curDt = curDt;

        return this;
    }

    public FragmentMainButton setOnSelectDay(OnSelectDay o) {
        onSelectDay = o;

        return this;
    }

    public FragmentMainButton setOnSelectLayers(OnSelectLayers o) {
        onSelectLayers = o;

        return this;
    }

    public FragmentMainButton setOnSettings(OnSettings o) {
        onSettings = o;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_buttons, container, false);

        llLeft = root.findViewById(R.id.llLeft);
        btnCalendar = root.findViewById(R.id.btnCalendar);
        llRight = root.findViewById(R.id.llRight);
        llLeft.setOnClickListener(v -> handleDecDay(v));
        llRight.setOnClickListener(v -> handleAddDay(v));
        btnCalendar.setOnClickListener(v -> handleSelectDay(v));

        rlSettings = root.findViewById(R.id.rlSettings);
        rlSettings.setOnClickListener(v -> handleSettings(v));

        rlLayers = root.findViewById(R.id.rlLayers);
        // the layers button is only used by the MINGAS build
        if (Constants.USE_MODIFY != Constants.MODIFY.MINGAS) {
            // Zero width and height make the button take no space, which INVISIBLE alone would not
            // do.
            rlLayers.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = rlLayers.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = 0;
            rlLayers.setLayoutParams(layoutParams);

        } else {
            rlLayers.setOnClickListener(v -> handleSelectLayers(v));
        }
        showDate();
        return root;
    }

    private void handleSelectDay(View v) {
        FragmentDateDialog fragmentDateDialog = new FragmentDateDialog();
        fragmentDateDialog.setCallback((year, month, dayOfMonth) -> {
            // The picker's year, month and day become the new curDt, then the label and listener
            // are updated.
            curDt = VdDate.getDate(year, month, dayOfMonth);
            updateDate();
        });
        fragmentDateDialog.setDate(curDt);

        // The dialog is built first, but nothing is shown if the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        fragmentDateDialog.show(fragmentManager, "datePicker");
    }

    private void handleSettings(View v) {
        if (onSettings != null) {
            onSettings.onSettings();
        }
    }

    private void handleAddDay(View v) {
        // Moves curDt through VdDate.addDay; the left arrow does the same with decDay.
        curDt = VdDate.addDay(curDt);
        updateDate();
    }

    private void handleDecDay(View v) {
        curDt = VdDate.decDay(curDt);
        updateDate();
    }

    private void updateDate() {
        showDate();

        if (onSelectDay != null) {
            onSelectDay.onSelectDay(curDt);
        }
    }

    private void handleSelectLayers(View v) {
        if (onSelectLayers != null) {
            onSelectLayers.onSelectLayers();
        }
    }

    public void showDate() {
        // Formats curDt in the local time zone, for example the fifth of March becomes 05/03.
        String s = VdDate.longToStrDate(curDt, "dd/MM", VdDate.TZ_LOCAL);
        int n = VdDate.dayOfWeek(curDt);
        final String[] SCH_MASS = {"Воскресенье", "Понедельник", "Вторник", "Среда",
                "Четверг", "Пятница", "Суббота"};

        // Puts the date and the weekday name on two lines. dayOfWeek must return 1 to 7: 1 picks
        // the first name in SCH_MASS, and any value outside that range throws
        // ArrayIndexOutOfBoundsException.
        s = String.format("%1$s\n%2$s", s, SCH_MASS[n - 1]);
        // showDate is public, so it may be called before onCreateView; setting the label is then
        // skipped.
        if (btnCalendar != null) {
            btnCalendar.setText(s);
        }
    }

    public interface OnSelectDay {
        void onSelectDay(long curDt);
    }

    public interface OnSelectLayers {
        void onSelectLayers();
    }

    public interface OnSettings {
        void onSettings();
    }
}
