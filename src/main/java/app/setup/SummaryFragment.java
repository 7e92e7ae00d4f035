/*
 * Read-only summary step that shows the name, password and network settings the host holds, read
 * through SummaryListener. onCreateView only looks up the views in the confirm layout.
 * attachListeners copies the host's values into them and lets updateDhcpState set the status text
 * and the hidden row. This class never calls attachListeners itself, so a caller has to invoke it
 * after onCreateView, once the text views are assigned.
 */
package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreno.si_comfort.R;

public class SummaryFragment extends StepFragment {

    private SummaryListener listener;

    public TextView ssidText, passwordText, ipText, subnetText, gatewayText, dnsText;
    private TextView statusText;
    private View hiddenRow;

    public static SummaryFragment newInstance() {
        SummaryFragment summaryFragment = new SummaryFragment();
        summaryFragment.setArguments(new Bundle());
        return summaryFragment;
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
        // Skipped after onDetach, when listener is null. Otherwise every call reloads all seven
        // values, so the summary shows the host's latest state.
        if (listener != null) {
            ssidText.setText(listener.getSsid());
            passwordText.setText(listener.getPassword());
            updateDhcpState(listener.isDhcpEnabled());
            ipText.setText(listener.getIp());
            subnetText.setText(listener.getSubnet());
            gatewayText.setText(listener.getGateway());
            dnsText.setText(listener.getDns());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SummaryListener) {
            listener = (SummaryListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm, container, false);

        ssidText = view.findViewById(R.id.text_ssid);
        passwordText = view.findViewById(R.id.text_password);
        statusText = view.findViewById(R.id.row_status);
        hiddenRow = view.findViewById(R.id.row_status_hidden);
        ipText = view.findViewById(R.id.text_ip);
        subnetText = view.findViewById(R.id.text_subnet);
        gatewayText = view.findViewById(R.id.text_gateway);
        dnsText = view.findViewById(R.id.text_dns);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void updateDhcpState(boolean dhcpState) {
        // true sets the status_up text and hides hiddenRow, while false sets item_connection_down
        // and shows the row.
        if (dhcpState) {
            statusText.setText(R.string.status_up);
            hiddenRow.setVisibility(View.GONE);
        } else {
            statusText.setText(R.string.item_connection_down);
            hiddenRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read-only view of the host's stored values, with no setters because the summary never edits
     * anything.
     */
    public interface SummaryListener {
        String getSsid();
        String getPassword();
        String getIp();
        String getSubnet();
        String getGateway();
        String getDns();
        boolean isDhcpEnabled();
    }
}
