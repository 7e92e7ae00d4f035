/*
 * Binds a list of SlotEntry objects to RecyclerView rows, each showing the entry's icon, its
 * toString text and a divider under every row except the last. The constructor keeps the caller's
 * list itself, so removeItem and moveItem change that list, while setItems swaps in a private
 * copy. Each change is followed by the matching RecyclerView notification, so row animations stay
 * in step with the data.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.SlotEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private Context context;
    /**
     * If the constructor receives null, getItemCount reports zero rows until setItems supplies a
     * list.
     */
    private List<SlotEntry> items;

    public DeviceListAdapter(Context context, List<SlotEntry> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_device_list_item, parent,false);
        return new DeviceViewHolder(v);
    }

    public SlotEntry getItem(int i) {
        return items.get(i);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder viewHolder, int i) {
        SlotEntry item = items.get(i);

        viewHolder.icon.setImageResource(item.getIconRes());
        viewHolder.nameText.setText(item.toString());
        // The divider is hidden only on the row at the last adapter position, so with three items
        // only the row at position 2 has none.
        viewHolder.divider.setVisibility(viewHolder.getAdapterPosition()+1 == getItemCount()? View.GONE : View.VISIBLE);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Moves one item through a chain of adjacent swaps, so the items in between each shift one
     * step: moving 1 to 3 in [A,B,C,D] gives [A,C,D,B], which is what notifyItemMoved animates.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setItems(List<SlotEntry> items) {
        // The argument must not be null, because the ArrayList copy constructor reads it; later
        // changes by the caller do not reach the adapter.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        View divider;
        View container;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.settings_device_list_item_icon);
            nameText = itemView.findViewById(R.id.settings_device_list_item_name_text);
            container = itemView.findViewById(R.id.settings_device_list_item_container);
            divider = itemView.findViewById(R.id.settings_device_list_item_divider);
        }
    }
}
