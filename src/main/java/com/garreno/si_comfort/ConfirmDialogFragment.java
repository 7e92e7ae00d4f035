/*
 * Builds a yes/no dialog asking whether to remove an item, whose type, name and serial travel in
 * the fragment arguments. newInstance stores the three strings and onCreateDialog reads them back
 * into the message. The positive and negative buttons report the choice to the ConfirmListener
 * given to setListener, while the neutral button only closes the dialog. onDismiss passes each
 * dismissal, whatever caused it, on to the optional dismiss listener.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Receives true from the positive button and false from the negative one; the neutral button
     * never calls it, so closing through it gives no answer here.
     */
    public interface ConfirmListener {
        void onConfirm(boolean delete);
    }

    private ConfirmListener listener;
    private OnDismissListener dismissListener;

    public static ConfirmDialogFragment newInstance(String item, String name, String serial) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", item);
        args.putString("name", name);
        args.putString("serial", serial);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String item = getArguments().getString("type");
        String name = getArguments().getString("name");
        String serial = getArguments().getString("serial");

        // The message nests two formatted strings: type_description is filled with name and
        // serial, and that text becomes the second argument of detail_remove_message after item.
        return new AlertDialog.Builder(getContext(), R.style.AppAlertDialogStyle)
                .setTitle(R.string.detail_delete_title)
                .setMessage(getString(R.string.detail_remove_message, item, getString(R.string.type_description, name, serial)))
                .setPositiveButton(R.string.button_positive, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setNeutralButton(R.string.button_hide, null)
                .setNegativeButton(R.string.button_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss listener is optional, hence the null check; super runs first so the
        // fragment's own dismissal handling happens before the callback.
        if(dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
