package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for a ListView of AcsDevice rows; the Device passed in supplies connection type and
 * version info shared by every row.
 */
public class AcsDeviceListAdapter extends ArrayAdapter {
    private final Device device;
    /**
     * Constructs a DeviceList Adapter, to provide a ListView with data from a list of AcsDevices
     * @param context getContext()
     * @param devices list of AcsDevices
     */
    public AcsDeviceListAdapter(Context context, ArrayList<AcsDevice> devices, Device device){
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, devices);

        this.device = device;
    }

    /**
     * Adds an AcsDevice to the underlying data set.
     * (Should be used instead of original add method)
     * @param device the AcsDevice to add
     */
    public void addDevice(AcsDevice device) {

            super.add(device);

        notifyDataSetChanged();
    }

    /**
     * Adds an object to the underlying data set.
     * (call @see addDevice instead)
     * @param object the object to add
     */
    @Override
    public void add(Object object) { addDevice((AcsDevice)object); }

    /***
     * fills the ListView with the data from the underlying data set
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceRowHolder holder;
        View device_row_view;

        // This local shadows the field: "device" is the row's AcsDevice, while "this.device" is
        // the Device given to the constructor.
        final AcsDevice device = (AcsDevice)getItem(position);

        if(convertView == null) {

            holder = new DeviceRowHolder();

            // inflate the required layout
            device_row_view = LayoutInflater.from(getContext()).inflate(R.layout.acs_device_list_row2, parent, false);

            holder.icon = (ImageView) device_row_view.findViewById(R.id.device_row_icon);

            holder.statusText = (TextView)device_row_view.findViewById(R.id.device_row_status_text);
            holder.idText = (TextView)device_row_view.findViewById(R.id.device_ID_text);
            holder.valueText = (TextView)device_row_view.findViewById(R.id.dev_key_value);
            holder.modelText = (TextView)device_row_view.findViewById(R.id.dev_key_lblvalue);
            holder.locationText = (TextView)device_row_view.findViewById(R.id.device_location_text);

            device_row_view.setTag(holder);
        }
        else {
            device_row_view = convertView;
            holder = (DeviceRowHolder) convertView.getTag();
        }

        // Builds e.g. "ID: 5 - Kitchen - " followed by the type name, or the not-saved text in
        // place of the number when the id is -1; the name part is skipped when empty.
        String id_text = "ID: ";
        if (device.getId() == -1){
            id_text += String.format(Locale.getDefault(),"%s - ", getContext().getString(R.string.acs_device_not_saved));
        }
        else{
            id_text += String.format(Locale.getDefault(),"%d - ", device.getId());
        }

        String newid_text = id_text;

        if (!device.getName().isEmpty()){
            newid_text += device.getName() + " - ";
        }
        newid_text += getContext().getString(device.getNameRes());

        holder.idText.setText(newid_text);

        // An unknown type replaces the whole ID line with the undefined text.
        if (device.getType() == DeviceType.UNKNOWN_TYPE){
            holder.idText.setText(R.string.acs_device_undefined);
        }

        holder.icon.setImageResource(device.getIconRes());
        // Off takes precedence over not saved, which takes precedence over connected.
        String status_text = device.isDisabled() ? getContext().getString(R.string.acs_device_state_off) : (
                device.getId() == -1 ? getContext().getString(R.string.acs_device_not_saved) : getContext().getString(R.string.acs_device_state_connected));

        // The Wi-Fi com master gets a suffix chosen by the Device's connection type: 1 shows gateway, any
        // other value shows local.
        if (device.isComMaster()){
            status_text = status_text +  " (" + (this.device.getConnectionType() == 1 ? getContext().getString(R.string.gateway) : getContext().getString(R.string.local)) + ")";
        }

        holder.statusText.setText(status_text);

        if (device.getSerialNumber() != null) {
            holder.valueText.setText(device.getSerialNumber());
        }

        holder.modelText.setText(String.format("%s.%s", device.getSoftwareVersion(), device.getSoftwareRevision()));

        // Software and wifi hardware versions are appended under the model line for wifi devices
        // on connection type 1 (the com master), or when either info flag of the Device is set.
        if ((device.isComMaster() && this.device.getConnectionType() == 1) || this.device.isVersionInfoVisible() || this.device.isDeviceInfoVisible()) {
            holder.modelText.append("\n(" + this.device.getSoftwareVersion() + " - ID " + this.device.getHardwareVersionWifi() + ")");
        }

        holder.locationText.setText(device.getHardwareVersion());
        return device_row_view;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /***
     * View holder for the views of a device row
     */
    private static class DeviceRowHolder{
        TextView statusText;
        TextView idText;
        TextView valueText;
        TextView modelText;
        TextView locationText;
        ImageView icon;
    }
}
