/*
 * Edits the DHCP switch and the manual IP, subnet, gateway and DNS fields for a setup step,
 * writing each change straight to the host through NetworkSettingsListener. onCreateView looks up
 * the widgets, installs the switch listener, restores widget state from a saved Bundle and only
 * then adds the four text watchers. onSaveInstanceState writes the same five keys that are read
 * back there. attachListeners copies the host's values into the widgets, and because the watchers
 * are already in place, those copies are echoed back to the host.
 */
package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.garreno.si_comfort.R;

public class NetworkSettingsFragment extends StepFragment {

    private NetworkSettingsListener listener;
    private SwitchCompat dhcpSwitch;
    private EditText ipField;
    private EditText subnetField;
    private EditText gatewayField;
    private EditText dnsField;
    /**
     * Rows wrapping the four manual fields, hidden together by the switch listener while DHCP is
     * on.
     */
    private View ipRow, subnetRow, gatewayRow, dnsRow;

    public static NetworkSettingsFragment newInstance() {
        NetworkSettingsFragment networkSettingsFragment = new NetworkSettingsFragment();
        networkSettingsFragment.setArguments(new Bundle());
        return networkSettingsFragment;
    }

    @Override
    public boolean isValid() {
        // No field is checked, so any text, including an empty or malformed address, is accepted.
        return true;
    }

    /**
     * Empty because the switch and text listeners added in onCreateView stay registered for the
     * life of the view.
     */
    @Override
    public void detachListeners() {

    }

    @Override
    public void attachListeners() {
        if (listener != null) {
            // setChecked notifies the switch listener only when the state actually changes. If the
            // host's value matches the current switch position, the rows keep whatever visibility
            // they already have.
            dhcpSwitch.setChecked(listener.isDhcpEnabled());
            // Each setText fires that field's watcher, which stores the same string back into the
            // host.
            ipField.setText(listener.getIp());
            subnetField.setText(listener.getSubnet());
            gatewayField.setText(listener.getGateway());
            dnsField.setText(listener.getDns());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NetworkSettingsListener) {
            listener = (NetworkSettingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_settings, container, false);

        dhcpSwitch = view.findViewById(R.id.switch_dhcp);
        ipField = view.findViewById(R.id.field_ip);
        subnetField = view.findViewById(R.id.field_subnet);
        gatewayField = view.findViewById(R.id.field_gateway);
        dnsField = view.findViewById(R.id.field_dns);

        ipRow = view.findViewById(R.id.row_ip);
        subnetRow = view.findViewById(R.id.row_subnet);
        gatewayRow = view.findViewById(R.id.row_gateway);
        dnsRow = view.findViewById(R.id.row_dns);

        dhcpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // manual address rows are only shown when DHCP is off
                ipRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                subnetRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                gatewayRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                dnsRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);

                // The host's flag follows every toggle, whether it comes from the user, from
                // restored state or from attachListeners.
                listener.setDhcpEnabled(isChecked);
            }
        });

        // Runs after the switch listener is installed but before the text watchers, so a restored
        // DHCP change reaches the host while restored field texts do not. A Bundle without the
        // dhcp key defaults to DHCP on.
        if (savedInstanceState != null) {
            dhcpSwitch.setChecked(savedInstanceState.getBoolean("dhcp", true));
            ipField.setText(savedInstanceState.getString("ip"));
            subnetField.setText(savedInstanceState.getString("subnet"));
            gatewayField.setText(savedInstanceState.getString("gateway"));
            dnsField.setText(savedInstanceState.getString("dns"));
        }

        ipField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the raw text on every edit, and an empty field stores an empty string.
                listener.setIp(s.toString());
            }
        });

        subnetField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.setSubnet(s.toString());
            }
        });

        gatewayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.setGateway(s.toString());
            }
        });

        dnsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.setDns(s.toString());
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must stay identical to the ones read back in onCreateView.
        outState.putBoolean("dhcp", dhcpSwitch.isChecked());
        outState.putString("ip", ipField.getText().toString());
        outState.putString("subnet", subnetField.getText().toString());
        outState.putString("gateway", gatewayField.getText().toString());
        outState.putString("dns", dnsField.getText().toString());
    }

    /**
     * Implemented by the host, which holds the network values between steps. Each setter is driven
     * by a widget callback, and each getter by attachListeners.
     */
    public interface NetworkSettingsListener {
        void setDhcpEnabled(boolean dhcpEnabled);
        boolean isDhcpEnabled();

        void setIp(String ip);
        String getIp();

        void setSubnet(String subnet);
        String getSubnet();

        void setGateway(String gateway);
        String getGateway();

        void setDns(String dns);
        String getDns();
    }
}
