/*
 * Dialog with a multiple-choice list built from the saMingas string-array resource, one checkable
 * row per entry. The OK row dismisses it. onDismiss then logs each stored position with its
 * checked flag and calls OnExit, which receives no selection.
 */
package by.pelroria.dark123us.tasktracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import by.pelroria.dark123us.vdutils.VdLog;

public class FragmentDialogLayers extends DialogFragment implements DialogInterface.OnClickListener {
    private VdLog log = App.getLog();

    private ListView lvLayers;
    private OnExit onExit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View root = inflater.inflate(R.layout.fragment_dialog_layers, null);

            RelativeLayout rlOk = root.findViewById(R.id.rlOk);
            rlOk.setOnClickListener(v -> onOk(v));

            lvLayers = root.findViewById(R.id.lvLayers);
            // Multiple choice lets several rows stay checked at once; their states are read back
            // in onDismiss.
            lvLayers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.saMingas, R.layout.item_multiple_choise);
            lvLayers.setAdapter(adapter);

            return root;
        } catch (Exception e) {
            log.e(e);
            throw e;
        }
    }

    public FragmentDialogLayers setOnExit(OnExit o) {
        onExit = o;

        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Holds one boolean per position whose check state the list has stored, keyed by row
        // position.
        SparseBooleanArray sp = lvLayers.getCheckedItemPositions();

        for (int i = 0; i < sp.size(); i++) {
            int k = sp.keyAt(i);
            log.d("key " + k + " " + sp.get(k));
        }

        // Runs after the logging on every dismissal, whether it came from OK or otherwise.
        if (onExit != null) {
            onExit.onExit();
        }
    }

    void onOk(View v) {
        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    public interface OnExit {
        void onExit();
    }
}
