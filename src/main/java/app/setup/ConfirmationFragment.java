/*
 * Read-only setup step that shows the name and password the host holds, read through
 * ConfirmationListener. onCreateView reuses the confirm layout, hides its IP, subnet and status
 * rows and sets the next-step text, then calls attachListeners to fill the two text views. Any
 * later call to attachListeners refreshes them with the host's current values.
 */
package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreno.si_comfort.R;

public class ConfirmationFragment extends StepFragment {

    private ConfirmationListener listener;

    public TextView ssidText, passwordText;

    public static ConfirmationFragment newInstance() {
        ConfirmationFragment confirmationFragment = new ConfirmationFragment();
        confirmationFragment.setArguments(new Bundle());
        return confirmationFragment;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void detachListeners() {

    }

    @Override
    public void attachListeners() {
        // listener is set in onAttach, which the fragment lifecycle runs before onCreateView, so
        // the call from onCreateView finds it set. After onDetach it is null, and the texts are
        // left unchanged.
        if (listener != null) {
            ssidText.setText(listener.getSsid());
            passwordText.setText(listener.getPassword());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ConfirmationListener) {
            listener = (ConfirmationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm, container, false);

        ssidText = view.findViewById(R.id.text_ssid);
        passwordText = view.findViewById(R.id.text_password);

        View ipAddressRow = view.findViewById(R.id.row_ip_address);
        View subnetRow = view.findViewById(R.id.row_subnet_mask);
        View statusRow = view.findViewById(R.id.row_status);
        View hiddenRow = view.findViewById(R.id.row_status_hidden);
        TextView nextStepText = view.findViewById(R.id.text_next_step);

        ipAddressRow.setVisibility(View.GONE);
        subnetRow.setVisibility(View.GONE);
        statusRow.setVisibility(View.GONE);
        hiddenRow.setVisibility(View.GONE);

        nextStepText.setText(R.string.content_confirm_mod);

        // Called last, once ssidText and passwordText are assigned, because attachListeners writes
        // into them.
        attachListeners();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ConfirmationListener {
        String getSsid();
        String getPassword();
    }
}
