/*
 * Feeds a device's user code entries to a RecyclerView, one row per entry. Each row shows status,
 * name and credential counts, and tapping it opens the user's detail screen. The rows come from a
 * copy of the device's user map values, which reloadUsers replaces wholesale, while insertItem and
 * addOrMove edit the copy and notify the matching rows. Deletion is deferred: removeWithUndo drops
 * the row at once and shows an undo snackbar. Only if the snackbar closes without undo is
 * deleteUser called with the user's index, on a background worker.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.UserCodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    private Context context;
    /**
     * Host hooks: deleteUser performs the real deletion and showUndoSnackbar displays the undo
     * prompt.
     */
    private UndoCallbacks callback;
    private final Device device;
    /**
     * Working copy in the map's value order; adding and removing entries here leaves the device's
     * map unchanged.
     */
    private List<UserCodeList> users;
    private Application_SI app;
    private DeviceManager backend;
    private ExecutorService executor;

    /**
     * True from a removal until 250 ms after its snackbar is dismissed.
     */
    private boolean undoPending = false;
    /**
     * Set by the undo button and consumed by the dismiss callback, which then skips the deletion.
     */
    private boolean undoRequested = false;

    public interface UndoCallbacks {
        void deleteUser(int position);

        void showUndoSnackbar(int text, String user, int undo, View.OnClickListener listener, Snackbar.Callback callback);
    }

    public UserListAdapter(Context context, UserListAdapter.UndoCallbacks callback, Application_SI app, DeviceManager backend, Device device) {
        this.context = context;
        this.callback = callback;
        this.device = device;
        // Copied so that list edits here do not touch the device's map.
        this.users = new ArrayList<>(device.getUsers().values());
        this.app = app;
        this.backend = backend;
        // At most one worker, so deletes stay in order; it ends as soon as the queue is empty.
        this.executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        bindUserRow(holder, position);
    }

    @Override
    public int getItemCount() {
        // A missing or empty list shows no rows.
        return users != null ? users.size() : 0;
    }

    public void insertItem(int position, UserCodeList code) {
        users.add(position, code);
        notifyItemInserted(position);
    }

    /**
     * Matches entries with equals. An unknown entry is appended at the end, and a known one
     * replaces the old instance in place. For example, [A, B, C] with a B' equal to B becomes [A,
     * B', C], and every row rebinds.
     */
    public void addOrMove(UserCodeList code) {
        int pos = users.indexOf(code);
        if (pos == -1) {
            users.add(code);
            notifyItemInserted(users.size() - 1);
        } else {
            users.remove(code);
            users.add(pos, code);
            notifyDataSetChanged();
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.user_row, parent, false);

        return new UserViewHolder(itemView);
    }

    public void reloadUsers() {
        // Replaces the copy from the device's current map and rebinds every row.
        this.users = new ArrayList<>(device.getUsers().values());
        notifyDataSetChanged();
    }

    public UserCodeList getItem(int position) {
        return users.get(position);
    }

    /**
     * The position is captured so that undo can put the entry back at the same index.
     */
    public void removeWithUndo(int position) {
        final UserCodeList removed = users.remove(position);
        notifyItemRemoved(position);

        undoPending = true;

        callback.showUndoSnackbar(R.string.deleting_template, removed.getName(), R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertItem(position, removed);
                undoRequested = true;
            }
        }, new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // clear the pending flag shortly after the snackbar is gone
                (new Handler(Looper.myLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        undoPending = false;
                    }
                }, 250);

                // After an undo, the flag is reset for the next removal and nothing is deleted.
                if (undoRequested) {
                    undoRequested = false;
                    return;
                }
                // The worker deletes by the user's own index, not the row position, which shifts
                // as rows change.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.deleteUser(removed.getIndex());
                    }
                });
            }
        });
    }

    public boolean isUndoPending() {
        return undoPending;
    }

    public void bindUserRow(UserViewHolder holder, int position) {

        UserCodeList code = users.get(position);
        final Locale locale = Locale.getDefault();

        // status icon
        holder.statusIcon.setColorFilter(code.isActive()
                ? context.getResources().getColor(R.color.triggerActive, context.getTheme())
                : context.getResources().getColor(R.color.colorInactive, context.getTheme()));
        if (code.isFlag()) {
            holder.statusIcon.setColorFilter(context.getResources().getColor(R.color.colorLocked, context.getTheme()));
        }
        holder.statusText.setEnabled(code.isActive());

        // status text
        String prefix = code.isFlag() ? context.getString(R.string.locked_by_my_key) + " - " : emptyText;
        // The first matching state wins: active, then one-time, then interval, otherwise schedule.
        // A flagged one-time entry reads as the locked text, then " - ", then the once text.
        String statusText = prefix + (code.isActive()
                ? context.getString(R.string.permanently)
                : code.isOneTime()
                ? context.getString(R.string.once)
                : code.isInterval()
                ? context.getString(R.string.intervally)
                : context.getString(R.string.schedule));
        holder.statusText.setText(statusText);

        // user name
        holder.nameText.setText(code.getName());

        // Each count shows nothing and disables its icon when it is zero. A count of 3 shows as 3,
        // formatted for the default locale.
        holder.incrementIcon.setEnabled(code.getFingerprintCount() != 0);
        holder.primaryCountText.setText(code.getFingerprintCount() == 0 ? emptyText :
                String.format(locale, "%d", code.getFingerprintCount()));

        holder.decrementIcon.setEnabled(code.getRfidCount() != 0);
        holder.secondaryCountText.setText(code.getRfidCount() == 0 ? emptyText :
                String.format(locale, "%d", code.getRfidCount()));

        holder.resetIcon.setEnabled(code.getPinCount() != 0);
        holder.tertiaryCountText.setText(code.getPinCount() == 0 ? emptyText :
                String.format(locale, "%d", code.getPinCount()));

        holder.deleteIcon.setEnabled(code.getBtCount() != 0);
        // Any non-zero BT count switches the label from the card text to the key text.
        holder.accessLabelText.setText(code.getBtCount() != 0 ?
                context.getString(R.string.access_user_label_key) :
                context.getString(R.string.access_user_label_card));

        // Flagged entries show a disabled status icon.
        holder.statusIcon.setEnabled(!code.isFlag());

        // The separator's visibility depends on whether the device mode differs from 1.
        holder.separator.setVisibility(ViewUtils.toVisibility(device.getMode() != 1));

        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AcsUserDetailActivity.class);
                intent.putExtra("device", device.toString());
                // The position is read at click time, so the intent carries the right user even
                // after rows above it were inserted or removed.
                intent.putExtra("user_id", users.get(holder.getAdapterPosition()).getIndex());
                // 0 marks the local backend and 1 any other, the same numbers the "io" argument
                // uses in DeviceTimersFragment.
                intent.putExtra("io_type", backend == app.getLocalBackend() ? 0 : 1);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Looks up each row's views once, so binding only sets their values.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rowContainer;
        ImageView statusIcon;
        View separator;
        ImageView incrementIcon;
        ImageView decrementIcon;
        ImageView resetIcon;
        ImageView deleteIcon;
        TextView nameText;
        TextView statusText;
        TextView primaryCountText;
        TextView secondaryCountText;
        TextView tertiaryCountText;
        TextView accessLabelText;

        UserViewHolder(View view) {
            super(view);
            rowContainer = view.findViewById(R.id.row_container);
            statusIcon = view.findViewById(R.id.status_icon_image);
            separator = view.findViewById(R.id.separator_view);
            incrementIcon = view.findViewById(R.id.template_primary_icon);
            decrementIcon = view.findViewById(R.id.template_secondary_icon);
            resetIcon = view.findViewById(R.id.template_tertiary_icon);
            deleteIcon = view.findViewById(R.id.template_quartary_icon);
            nameText = view.findViewById(R.id.user_name_text);
            statusText = view.findViewById(R.id.user_status_text);
            primaryCountText = view.findViewById(R.id.primary_count_label);
            secondaryCountText = view.findViewById(R.id.secondary_count_label);
            tertiaryCountText = view.findViewById(R.id.tertiary_count_label);
            accessLabelText = view.findViewById(R.id.template_quartary_icon_label);
        }
    }

    /**
     * Used for blank count fields and as the status prefix when the entry is not flagged.
     */
    private final String emptyText = "";
}
