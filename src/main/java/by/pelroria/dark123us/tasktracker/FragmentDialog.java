/*
 * Runs an in-screen settings overlay. show() widens the full-screen backdrop rlMain and plays
 * fade-in and width animations. hide() plays the reverse pair and shrinks rlMain to 1 pixel wide
 * when the fade ends. Tapping the backdrop or the settings row hides the overlay, and the settings
 * row calls OnSettings first; the logout row only calls OnLogout and leaves the overlay as it is.
 * hide() also runs on attach, but the views only exist after onCreateView, so on a first attach it
 * returns at once.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import by.pelroria.dark123us.vdutils.VdLog;

public class FragmentDialog extends Fragment {
    private VdLog log = App.getLog();

    private RelativeLayout rlMain;
    private LinearLayout llMain;
    private RelativeLayout rlSettings;
    private LinearLayout llSettings;
    private RelativeLayout rlLogout;
    private OnSettings onSettings;
    private OnLogout onLogout;

    public FragmentDialog setOnSettings(OnSettings o) {
        this.onSettings = o;
        return this;
    }

    public FragmentDialog setOnLogout(OnLogout o) {
        this.onLogout = o;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_dialog, container, false);
        rlMain = mainView.findViewById(R.id.rlMain);
        llMain = mainView.findViewById(R.id.llMain);
        llSettings = mainView.findViewById(R.id.llSettings);
        rlSettings = mainView.findViewById(R.id.rlSettings);
        rlSettings.setOnClickListener(v -> handleSettings(v));
        rlLogout = mainView.findViewById(R.id.rlLogout);
        rlLogout.setOnClickListener(v -> handleLogout(v));
        // Makes the backdrop take taps, so a touch outside the panel closes the overlay.
        rlMain.setClickable(true);
        rlMain.setOnClickListener(v -> {
            log.d("onCancel");
            hide();
        });

        return mainView;
    }

    private void handleLogout(View v) {
        if (onLogout != null) {
            onLogout.onLogout();
        }
    }

    /**
     * The listener runs before the hide animation starts.
     */
    private void handleSettings(View v) {
        if (onSettings != null) {
            onSettings.onSettings();
        }
        hide();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hide();
    }

    /**
     * Uses rlMain and llMain without null checks, so it must only run after onCreateView.
     */
    public void show() {
        ViewGroup.LayoutParams params = rlMain.getLayoutParams();
        // Undoes the 1-pixel width that hide() leaves on the backdrop.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rlMain.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alfa);
        llMain.startAnimation(animation);
        // All callbacks are empty; the fade-in needs no follow-up step.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.transform_width);
        llSettings.startAnimation(animation2);
    }

    public void hide() {
        // There are no views before onCreateView, so there is nothing to animate.
        if (llMain == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alfa2);
        llMain.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // collapse the overlay once it has faded out
                ViewGroup.LayoutParams params = rlMain.getLayoutParams();
                // The width stays 1 until show() sets MATCH_PARENT again.
                params.width = 1;
                rlMain.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Plays alongside the fade; only the fade's end collapses the backdrop.
        Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.transform_width2);
        llSettings.startAnimation(animation2);
    }

    public interface OnSettings {
        void onSettings();
    }

    public interface OnLogout {
        void onLogout();
    }
}
