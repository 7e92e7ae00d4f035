package com.garreno.si_comfort;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.setup.BlankFragment;
import app.setup.ConfirmationFragment;
import app.setup.NetworkListFragment;
import app.setup.NetworkSettingsFragment;
import app.setup.PasswordFragment;
import app.setup.AccessPointFragment;
import app.setup.StepFragment;
import app.setup.SummaryFragment;
import app.setup.WifiModeFragment;
import command.DeviceCommands;

/**
 * Wi-Fi set-up of a device. The first step picks the mode (0 station, 1 access point, 2 off); the
 * steps of that mode follow, each validated before it is left, and the last one sends the settings
 * to the device. Started with "item" (the device as its string form) and "init" (first-time set-up,
 * which hides the off option). A DrawerActivity like the other screens, so the session lasts
 * while it is open.
 */
public class WiFiWizardActivity extends DrawerActivity
        implements WifiModeFragment.ModeListener, NetworkListFragment.ListListener,
        PasswordFragment.PasswordListener, AccessPointFragment.PasswordListener,
        NetworkSettingsFragment.NetworkSettingsListener, SummaryFragment.SummaryListener,
        ConfirmationFragment.ConfirmationListener, BlankFragment.BlankListener,
        DeviceManager.EventListener {

    private DeviceManager backend;
    private Device device;
    private boolean init;

    // mode step, then the steps of the chosen mode
    private WifiModeFragment modeStep;
    private NetworkListFragment networkListStep;
    private final List<StepFragment> steps = new ArrayList<>();
    private int stepIndex = 0;

    private Button backButton;
    private Button nextButton;

    // the values the steps read and write
    private int mode = 0;
    private boolean modeChanged = false;
    private String defaultSsid = "";
    private String ssid = "";
    private String password = "";
    private boolean dhcpEnabled = true;
    private String ip = "";
    private String subnet = "";
    private String gateway = "";
    private String dns = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_wizard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        init = getIntent().getBooleanExtra("init", false);
        // The extra has no backend marker: the device is looked up in the local backend first.
        Device item = Device.fromJson(this, getIntent().getStringExtra("item"));
        Application_SI app = (Application_SI) getApplication();
        backend = app.getLocalBackend();
        device = backend.getDevice(item);
        if (device == null) {
            backend = app.getCloudBackend();
            device = backend.getDevice(item);
        }
        if (device == null) {
            device = item;
        }

        backButton = findViewById(R.id.button_back);
        nextButton = findViewById(R.id.button_next);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        // The network list needs the location permission to see scan results.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        modeStep = WifiModeFragment.newInstance(!init);
        steps.add(modeStep);
        showStep(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backend.addEventListener(this);
        // the reply carries the device's current Wi-Fi settings ("wifi" event)
        backend.sendCommand(device, "getDeviceParams");
    }

    @Override
    protected void onPause() {
        super.onPause();
        backend.removeEventListener(this);
    }

    @Override
    public void onBackPressed() {
        if (stepIndex == 0) {
            super.onBackPressed();
        } else {
            showStep(stepIndex - 1);
        }
    }

    /**
     * Leaves the current step only when it is valid. From the mode step the steps of the chosen
     * mode are set up; after the last step the settings are sent and the wizard closes.
     */
    private void nextStep() {
        if (!steps.get(stepIndex).isValid()) {
            return;
        }
        if (stepIndex == 0) {
            steps.subList(1, steps.size()).clear();
            switch (mode) {
                case 0:
                    networkListStep = NetworkListFragment.newInstance();
                    steps.add(networkListStep);
                    steps.add(PasswordFragment.newInstance());
                    steps.add(NetworkSettingsFragment.newInstance());
                    steps.add(SummaryFragment.newInstance());
                    break;
                case 1:
                    steps.add(AccessPointFragment.newInstance());
                    steps.add(ConfirmationFragment.newInstance());
                    break;
                default:
                    steps.add(BlankFragment.newInstance());
                    break;
            }
        }
        if (stepIndex < steps.size() - 1) {
            showStep(stepIndex + 1);
            return;
        }
        JSONObject request;
        switch (mode) {
            case 0:
                request = DeviceCommands.setStation(ssid, password, dhcpEnabled, ip, subnet, gateway, dns).payload;
                break;
            case 1:
                request = DeviceCommands.setAccessPoint(ssid, password).payload;
                break;
            default:
                request = DeviceCommands.disableWlan().payload;
                break;
        }
        backend.sendJson(device, request);
        finish();
    }

    /**
     * Detaches the listeners of the step left and attaches those of the step entered, once its
     * views exist. The access point step attaches itself when its view is created.
     */
    private void showStep(int index) {
        steps.get(stepIndex).detachListeners();
        stepIndex = index;
        StepFragment step = steps.get(index);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wizard_container, step)
                .commitNow();
        if (!(step instanceof AccessPointFragment)) {
            step.attachListeners();
        }
        if (step == modeStep) {
            modeStep.setMode(mode);
        }
        backButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(index == steps.size() - 1 && index > 0 ? R.string.wizard_finish : R.string.wizard_next);
    }

    // WifiModeFragment.ModeListener

    @Override
    public void onModeSelected(int mode) {
        if (mode != this.mode) {
            modeChanged = true;
        }
        this.mode = mode;
    }

    // NetworkListFragment.ListListener

    /**
     * Runs on the list's executor thread: scans and hands the found networks to the list.
     * Enterprise networks are listed as refused (type 9).
     */
    @Override
    public void onRefresh() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        List<NetworkListFragment.NetworkItem> networks = new ArrayList<>();
        for (ScanResult result : wifiManager.getScanResults()) {
            if (result.SSID == null || result.SSID.isEmpty()) {
                continue;
            }
            String capabilities = result.capabilities == null ? "" : result.capabilities;
            int type = capabilities.contains("EAP") ? 9
                    : capabilities.contains("WPA") || capabilities.contains("RSN") ? 2
                    : capabilities.contains("WEP") ? 1 : 0;
            NetworkListFragment.NetworkItem item = new NetworkListFragment.NetworkItem(result.SSID, type);
            if (!networks.contains(item)) {
                networks.add(item);
            }
        }
        if (networkListStep != null && networkListStep.getView() != null) {
            networkListStep.updateNetworks(networks);
        }
    }

    @Override
    public void onNetworkSelected(NetworkListFragment.NetworkItem item) {
        // the manual entry (type -1) leaves the name to the user
        defaultSsid = item.type == -1 ? "" : item.name;
    }

    // PasswordFragment.PasswordListener

    @Override
    public String getDefaultSsid() {
        return defaultSsid;
    }

    @Override
    public void onSsidChanged(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void onPasswordChanged(String pw) {
        password = pw;
    }

    // AccessPointFragment.PasswordListener, SummaryFragment.SummaryListener,
    // ConfirmationFragment.ConfirmationListener

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getMode() {
        return mode;
    }

    // NetworkSettingsFragment.NetworkSettingsListener

    @Override
    public void setDhcpEnabled(boolean dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
    }

    @Override
    public boolean isDhcpEnabled() {
        return dhcpEnabled;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    @Override
    public String getSubnet() {
        return subnet;
    }

    @Override
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @Override
    public String getGateway() {
        return gateway;
    }

    @Override
    public void setDns(String dns) {
        this.dns = dns;
    }

    @Override
    public String getDns() {
        return dns;
    }

    // DeviceManager.EventListener

    /**
     * The device's current Wi-Fi settings start the wizard's values, until the user changes the
     * mode on the first step.
     */
    @Override
    public void onEvent(Device device, String eventName, Object object) {
        if (!"wifi".equals(eventName) || !device.equals(this.device) || stepIndex != 0) {
            return;
        }
        JSONObject json = (JSONObject) object;
        String current = json.optString("mode");
        final int currentMode = current.equals("ap") ? 1 : current.equals("off") ? 2 : 0;
        JSONObject station = json.optJSONObject("station");
        JSONObject ap = json.optJSONObject(currentMode == 1 ? "ap" : "station");
        if (ap != null) {
            ssid = ap.optString("ssid", ssid);
            defaultSsid = ssid;
        }
        if (station != null) {
            dhcpEnabled = station.optBoolean("dhcp_enabled", dhcpEnabled);
            ip = station.optString("ip", ip);
            subnet = station.optString("subnetmask", subnet);
            gateway = station.optString("gateway", gateway);
            dns = station.optString("dnsserver", dns);
        }
        if ((currentMode != 2 || !init) && !modeChanged) {
            mode = currentMode;
            modeStep.setMode(currentMode);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
