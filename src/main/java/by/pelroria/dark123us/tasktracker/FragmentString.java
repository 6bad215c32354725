/*
 * Asks the user for a line of text in an alert dialog. The title comes from setHeader, with a
 * default if it is not set, and the starting text comes from setValue. Save passes the field's
 * current text to OnSuccess and Cancel calls OnCancel. The setters must run before the dialog is
 * shown, because onCreateDialog reads them.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class FragmentString extends DialogFragment {

    public interface OnSuccess{void onSucces(String value);}
    public interface OnCancel{void OnCancel();}

    private OnSuccess onSucces;
    private OnCancel onCancel;
    private String header="Введите число";
    private String value="";

    private EditText editText;

    public FragmentString(){
    }
    public FragmentString setOnSuccess(OnSuccess onSucces){
        this.onSucces=onSucces;return this;}
    public FragmentString setOnCancel(OnCancel onCancel){
        this.onCancel=onCancel;return this;}
    public FragmentString setHeader(String header){
        this.header=header;return this;}
    public FragmentString setValue(String value){
        this.value=value; return this;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(header)
        .setPositiveButton(R.string.btnSave, (dialog, id) -> {
            // The text is read when Save is pressed, so it includes the user's edits. With no
            // callback set, the dialog simply closes.
            if(onSucces!=null) onSucces.onSucces(editText.getText().toString());
        }).setNegativeButton(R.string.btnCancel, (dialog, id) -> {
            if(onCancel!=null) onCancel.OnCancel();
        });
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because the AlertDialog places the view itself.
        View view=inflater.inflate(R.layout.fragment_dialog_number, null);
        editText=view.findViewById(R.id.etValue);
        editText.setText(value);

        builder.setView(view);

        return builder.create();
    }
}//class
