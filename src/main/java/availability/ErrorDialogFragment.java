/*
 * Hosts a caller-supplied Dialog in a DialogFragment and forwards cancellation to an optional
 * listener. newInstance is the entry point that sets the dialog; without one, the fragment falls
 * back to an empty AlertDialog and stops acting as a dialog.
 */
package availability;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private Dialog fallbackDialog = null;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Dialog checkedDialog = (Dialog) Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clearing the dialog's own cancel and dismiss listeners leaves these events to the
        // fragment, whose onCancel calls the stored listener.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        fragment.dialog = checkedDialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = dialog;
        if (result == null) {
            // Reached when dialog is null, as for an instance not built by newInstance;
            // setShowsDialog(false) keeps the fragment from showing the fallback.
            setShowsDialog(false);
            // The fallback is created once and reused on later calls.
            if (fallbackDialog == null) {
                fallbackDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(getContext())).create();
            }
            result = fallbackDialog;
        }
        return result;
    }
}
