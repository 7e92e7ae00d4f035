/*
 * Lists a device's access-code users in a RecyclerView. Each row gets an avatar tint, a status
 * line built from the user's active flag and type, and a tap that opens MultiUserDetailActivity
 * for that user. The list copies the device entry map's values at construction and again in
 * reloadUsers. removeItem and moveItem change only this copy, so the next reload shows the map's
 * contents again.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.MultiUserDetailActivity;
import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.DefaultCodeEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    private Context context;
    /**
     * Compared by reference with app.getLocalBackend() when a row is tapped, to tell the detail
     * screen which backend applies.
     */
    private DeviceManager ioType;
    private List<DefaultCodeEntry> users;
    private final Device device;
    private Application_SI app;

    public UserListAdapter(Context context, Application_SI app, DeviceManager ioType, Device device) {
        this.context = context;
        this.device = device;
        // A missing entry map gives an empty list here, whereas reloadUsers requires the map to be
        // present.
        users = device.getEntryMap() != null
                ? new ArrayList<>(device.getEntryMap().values())
                : new ArrayList<>();
        this.app = app;
        this.ioType = ioType;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_user_list_item, parent,false);
        return new UserViewHolder(v);
    }

    public DefaultCodeEntry getItem(int i) {
        return users.get(i);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder viewHolder, final int i) {
        DefaultCodeEntry item = users.get(i);
        Resources res = context.getResources();
        Locale locale = Locale.getDefault();

        // Admins are tinted green and others black, but for an active user the gray tint set next
        // replaces either colour.
        viewHolder.avatar.setColorFilter(item.isAdmin()
                ? res.getColor(R.color.light_green, context.getTheme())
                : res.getColor(R.color.black, context.getTheme()));

        if (item.isActive()) {
            viewHolder.avatar.setColorFilter(res.getColor(R.color.gray, context.getTheme()));
        }

        viewHolder.statusText.setEnabled(item.isAdmin());

        // Builds an optional active prefix followed by the type label. An active interval user
        // gets the active string, " - ", then the interval string; any type other than admin,
        // one-time or interval is labelled recurrent.
        String status = "";
        if (item.isActive()) {
            status = context.getString(R.string.global_user_active) + " - ";
        }
        if (item.getType() == AccessEntry.UserType.ADMIN) {
            status += context.getString(R.string.global_user_admin);
        } else if(item.getType() == AccessEntry.UserType.ONETIME) {
            status += context.getString(R.string.global_user_onetime);
        } else if (item.getType() == AccessEntry.UserType.INTERVAL) {
            status += context.getString(R.string.global_user_interval);
        } else {
            status += context.getString(R.string.global_user_recurrent);
        }

        viewHolder.statusText.setText(status);
        viewHolder.nameText.setText(item.getName());
        viewHolder.avatar.setEnabled(!item.isActive());

        viewHolder.container.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MultiUserDetailActivity.class);
                intent.putExtra("device", device.toString());
                // Reads the row's position at tap time rather than the bound index i, so after
                // moves or removals the extra names the user now shown in that row.
                intent.putExtra("user_id", users.get(viewHolder.getAdapterPosition()).getIndex());
                // The value is 0 only when this adapter's DeviceManager is the very object
                // returned by getLocalBackend, otherwise 1.
                intent.putExtra("io_type", ioType == app.getLocalBackend() ? 0 : 1);
                intent.putExtra("add_user", false);
                context.startActivity(intent);
            }
        } );

    }

    public void removeItem(int position) {
        users.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Adjacent swaps shift the users in between by one: moving 0 to 2 in [A,B,C] gives [B,C,A],
     * matching notifyItemMoved.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(users, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(users, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public void reloadUsers() {
        // Rebuilding from the map drops any order set by moveItem and restores entries removed by
        // removeItem that are still in the map.
        users = new ArrayList<>(device.getEntryMap().values());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView avatar;
        TextView nameText;
        TextView statusText;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.settings_user_list_item_container);
            avatar = itemView.findViewById(R.id.settings_user_list_item_avatar);
            nameText = itemView.findViewById(R.id.settings_user_list_item_name_text);
            statusText = itemView.findViewById(R.id.settings_user_list_item_status_text);
        }
    }
}
