/*
 * Shows the sub-devices of one Device as rows in a RecyclerView. items is a copy of the sub-device
 * list, taken in the constructor and again in refresh. bindItem fills the icon, the badges and the
 * status line. It also sets a click handler that picks a detail activity by device type and starts
 * it. The intent passes the parent device as a string, the sub-device id, and io_type, which marks
 * whether manager is the app's local backend.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.AcsAeromatVTUpgradeDetailActivity;
import com.garreno.si_comfort.AcsAeroplusWrgDetailActivity;
import com.garreno.si_comfort.AcsDeviceDetailActivity;
import com.garreno.si_comfort.AcsDriveClDetailActivity;
import com.garreno.si_comfort.AcsGeniusDetailActivity;
import com.garreno.si_comfort.AcsIoModuleDetailActivity;
import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter {

        private Context context;

        /**
         * This copy is null when the adapter is built with a null device; getItemCount then
         * reports zero rows.
         */
        private List items;

        private Application_SI app;
        private DeviceManager manager;
        /**
         * Parent whose sub-devices are listed. Its connection type drives badgeTwo, and its string
         * form is sent to the detail screens.
         */
        private final Device device;


        public DeviceRecyclerAdapter(Context context, Application_SI app, DeviceManager manager, Device device){
                this.context = context;
                this.device = device;

                // refresh reads device without this check, so it requires a non-null device.
                if(device != null)
                        this.items = new ArrayList(device.getSubDevices());

                this.app = app;
                this.manager = manager;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Every holder comes from onCreateViewHolder, which creates only DeviceViewHolder
                // instances.
                bindItem((DeviceViewHolder) holder, position);
        }


        public void bindItem(DeviceViewHolder holder, int position) {
                final AcsDevice item = (AcsDevice)this.items.get(position);

                // The first badge shows for the Wi-Fi com master; the second only when the Device's
                // connection type is 1.
                holder.badgeOne.setVisibility(item.isComMaster() ? View.VISIBLE : View.GONE);
                holder.badgeTwo.setVisibility(item.isComMaster() && this.device.getConnectionType() == 1 ? View.VISIBLE : View.GONE);
                // The icon is disabled only for disabled items, while both disabled and invalid
                // items are dimmed to 0.3 alpha.
                holder.icon.setImageResource(item.getIconRes());

                holder.icon.setEnabled(!item.isDisabled());
                holder.icon.setAlpha(item.isDisabled() || item.isInvalid() ? 0.3f : 1.0f);

                // The name view shows the type's resource name; the user-given name goes into the
                // status line.
                holder.nameText.setText(item.getNameRes());

                // Invalid items use the error color and all others use the blue accent.
                holder.statusText.setTextColor(this.context.getColor(item.isInvalid() ? R.color.design_error : R.color.accent_blue_state_device));
                String status_text = "";


                // Invalid takes precedence over disabled. An invalid item named "Kitchen" shows
                // the invalid label, " - ", then "Kitchen". A disabled item with no name shows
                // only the disabled label. Any other item shows just its name, which may be empty.
                if (item.isInvalid()) {
                        status_text = this.context.getString(R.string.acs_device_invalid);

                        if (!item.getName().isEmpty()) {
                                status_text = status_text + " - ";
                        }
                }
                else if(item.isDisabled()) {
                        String status = this.context.getString(R.string.acs_device_state_disabled);

                        status_text = status;

                        if (!item.getName().isEmpty()) {
                                status_text = status_text + " - ";
                        }
                }

                // The name is always appended; the separator is added only when both a label and a
                // name are present.
                status_text = status_text + item.getName();

                holder.statusText.setText(status_text);

                if (item.isInvalid() || item.isVirtual()){
                        // Clearing the listener matters because holders are reused, and a row
                        // could otherwise keep the click handler from an earlier item.
                        holder.container.setOnClickListener(null);
                }
                else {
                        // A new listener is created on each bind for clickable rows.
                        holder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        Intent detail = null;
                                        // The device is read from items at click time via
                                        // holder.getAdapterPosition() rather than from the item captured at bind
                                        // time.
                                        switch(((AcsDevice)items.get(holder.getAdapterPosition())).getType()){
                                                // Unlisted types fall to the default branch, so
                                                // detail is always set after the switch.
                                                case GENIUS_2_2_A:
                                                case GENIUS_2_2_B:
                                                case GENIUS_2_2_12051:
                                                case GENIUS_2_2_PANIK_B:
                                                case GENIUS_2_2_PANIK_E:
                                                case A_OPENER_2_2:
                                                        detail = new Intent(context, AcsGeniusDetailActivity.class);
                                                        break;

                                                case IO_MODULE_2_2:
                                                case IO_MODULE_2_2_SMART:
                                                        detail = new Intent(context, AcsIoModuleDetailActivity.class);
                                                        break;

                                                case DRIVE_CL:
                                                        detail = new Intent(context, AcsDriveClDetailActivity.class);
                                                        break;

                                                case AEROMAT_VT_UPGRADE_A1:
                                                case AEROMAT_VT_UPGRADE_A2:
                                                case AEROMAT_VT_UPGRADE_Z1:
                                                case AEROMAT_VT_UPGRADE_Z2:
                                                case AEROMAT_VT_UPGRADE_A1_Z1:
                                                case AEROMAT_VT_UPGRADE_WRG:
                                                case AEROMAT_VT_UPGRADE_WRG_PLUS:
                                                case AEROMAT_VT_UPGRADE_WRG_D1:
                                                case AEROMAT_VT_UPGRADE_WRG_D2:
                                                case AEROMAT_VT_UPGRADE_WRG_D3:
                                                case AEROMAT_VT_UPGRADE_WRG_PLUS_D1:
                                                case AEROMAT_VT_UPGRADE_WRG_PLUS_D2:
                                                case AEROMAT_VT_UPGRADE_WRG_PLUS_D3:
                                                case AEROMAT_VT_UPGRADE_WRG_A1_D1:
                                                case AEROMAT_VT_UPGRADE_WRG_A1_D2:
                                                case AEROMAT_VT_UPGRADE_WRG_A1_D3:
                                                case AEROMAT_VT_UPGRADE_WRG_Z1_D1:
                                                case AEROMAT_VT_UPGRADE_WRG_Z1_D2:
                                                case AEROMAT_VT_UPGRADE_WRG_Z1_D3:
                                                        detail = new Intent(context, AcsAeromatVTUpgradeDetailActivity.class);
                                                        break;

                                                case AEROPLUS_WRG:
                                                        detail = new Intent(context, AcsAeroplusWrgDetailActivity.class);
                                                        break;

                                                default:
                                                        detail = new Intent(context, AcsDeviceDetailActivity.class);
                                                        break;
                                        }

                                        // device holds the parent's toString output, and device_id
                                        // holds the id of the clicked sub-device.
                                        detail.putExtra("device", device.toString());
                                        detail.putExtra("device_id", ((AcsDevice)items.get(holder.getAdapterPosition())).getId());
                                        // This is a reference comparison: 0 when manager is the
                                        // very object returned by getLocalBackend, otherwise 1.
                                        detail.putExtra("io_type", manager == app.getLocalBackend() ? 0 : 1);

                                        context.startActivity(detail);
                                }
                        });
                }
        }


        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Passing parent with attachToRoot false gives the row layout params from the
                // parent and leaves attaching to the RecyclerView.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.acs_device_list_row, parent, false);

                return new DeviceViewHolder(view);
        }

        public void refresh(){

                // A fresh copy replaces the old list, and every row is rebound; changes to the
                // device's list between refreshes stay hidden until this runs.
                this.items = new ArrayList(this.device.getSubDevices());
                this.notifyDataSetChanged();

        }


        @Override
        public int getItemCount() {
                return this.items != null ? this.items.size() : 0;
        }


        /**
         * Looks each row view up once when the row is inflated; badgeOne is the local Wi-Fi badge
         * and badgeTwo the gateway badge.
         */
        static class DeviceViewHolder extends RecyclerView.ViewHolder {
                ViewGroup container;

                ImageView icon;
                ImageView badgeOne;
                ImageView badgeTwo;
                TextView nameText;
                TextView statusText;


                DeviceViewHolder(View itemView) {
                        super(itemView);

                        this.container = itemView.findViewById(R.id.view_container);
                        this.icon = itemView.findViewById(R.id.device_icon);
                        this.badgeOne = itemView.findViewById(R.id.badge_wifi_local);
                        this.badgeTwo = itemView.findViewById(R.id.badge_wifi_gateway);
                        this.nameText = itemView.findViewById(R.id.device_name_text);
                        this.statusText = itemView.findViewById(R.id.device_status_text);
                }
        }
}
