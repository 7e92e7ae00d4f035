/*
 * Builds a modal dialog with two text fields and hands both values to a listener when OK is
 * pressed. onCreateDialog inflates the layout and wires OK to the listener given through
 * setListener. It also makes the soft keyboard appear whenever either field takes focus. Cancel
 * and a touch outside the dialog just close it.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AccessCodeDialogFragment extends DialogFragment {

    public interface CodeEntryListener {
        void onCodeEntered(String code, int index);
    }

    private CodeEntryListener listener;

    public static AccessCodeDialogFragment newInstance() {
        return new AccessCodeDialogFragment();
    }

    public void setListener(CodeEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_acscode, null, false);
        final EditText codeText = (EditText) view.findViewById(R.id.pinEdit);
        final EditText pinText = (EditText) view.findViewById(R.id.numberEdit);
        final Dialog dialog = (new AlertDialog.Builder(getContext(), R.style.AppAlertDialogStyle))
                .setTitle(R.string.enter_code)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first argument is the code text as typed. The second is the number
                        // field parsed to an int, or -1 when it is blank or longer than seven
                        // characters, so "42" gives 42 and "12345678" gives -1. The listener must
                        // already be set through setListener.
                        listener.onCodeEntered(codeText.getText().toString(), (pinText.getText().toString().equals("") || pinText.getText().length() > 7) ? -1 : Integer.parseInt(pinText.getText().toString()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // ADJUST_PAN keeps the focused field visible above the keyboard.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        };
        codeText.setOnFocusChangeListener(focusListener);
        pinText.setOnFocusChangeListener(focusListener);
        // Starts input in the code field; its focus change asks for the keyboard.
        codeText.requestFocus();
        return dialog;
    }
}
