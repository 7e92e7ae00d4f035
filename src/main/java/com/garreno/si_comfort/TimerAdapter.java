/*
 * Keeps a filtered copy of a device's timers and turns row actions into device commands.
 * reloadTimers copies the timer list and keeps only chained timers. bindTimer renders time,
 * duration, days, fan or button action and running status, and sends a setTimer payload when a
 * row's switch is toggled. removeTimer drops a timer locally at once, offers undo through the
 * host's snackbar and sends the delete command on dismissal. refreshActiveTimer rebinds the row of
 * the timer the device reports as running.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import command.DeviceCommands;

import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Displays the chained timers of a device and lets the user enable, disable or remove them.
 */
public class TimerAdapter extends RecyclerView.Adapter {
    /**
     * Carries both the setTimer and the delete payloads, always addressed to the device field.
     */
    private DeviceManager backend;
    private Device device;
    /**
     * The host cast to Context, so the host passed in must be a Context.
     */
    private Context context;
    private DeviceTimersFragment.TimerHost snackbarHost;
    /**
     * Raw list of BaseTimer, a copy owned by this adapter; adapter positions index into it.
     */
    private List timers;
    /**
     * The toggle handler checks this for null but the row click handler does not, so setListener
     * must be called before rows can be tapped.
     */
    private TimerAdapter.TimerListener listener;
    /**
     * True from removeTimer until its snackbar is dismissed.
     */
    private boolean pendingRemoval = false;

    interface TimerListener {
        /**
         * Receives the timer id, not the adapter position.
         */
        void onTimerClicked(int id);
        /**
         * Called before the timer is changed and before its payload is sent.
         */
        void onTimerToggled();
    }

    public void setListener(TimerAdapter.TimerListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the views of one timer_item row, looked up once when the holder is created.
     */
    public static class TimerViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText, summaryText, daysText, conditionText, modeText, statusText;
        public ProgSwitch enabledSwitch;

        public TimerViewHolder(View v) {
            super(v);
            timeText = (TextView) v.findViewById(R.id.timeText);
            summaryText = (TextView) v.findViewById(R.id.summaryText);
            daysText = (TextView) v.findViewById(R.id.daysText);
            conditionText = (TextView) v.findViewById(R.id.conditionText);
            modeText = (TextView) v.findViewById(R.id.modeText);
            enabledSwitch = (ProgSwitch) v.findViewById(R.id.enabledSwitch);
            statusText = (TextView) v.findViewById(R.id.timerStatusText);
        }

    }

    public TimerAdapter(DeviceTimersFragment.TimerHost host, DeviceManager backend, Device device) {
        super();
        this.context = (Context) host;
        this.snackbarHost = host;
        this.backend = backend;
        this.device = device;

        // Fills timers before the first getItemCount call.
        reloadTimers();
    }

    @NonNull
    @Override
    public TimerAdapter.TimerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timer_item, parent, false);
        return new TimerViewHolder(v);
    }

    public void bindTimer(TimerViewHolder holder, int pos) {
        // pos indexes the filtered copy built by reloadTimers.
        final BaseTimer t = (BaseTimer) timers.get(pos);

        Date time = null;
        try {
            // Hour and minute are joined and parsed with the fixed "H-m" pattern; hour 7 and
            // minute 5 give "7-5", parsed as 07:05. Locale.ROOT keeps the parse independent of the
            // user's locale.
            time = new SimpleDateFormat("H-m", Locale.ROOT).parse(t.getPoweronHour() + "-" + t.getPoweronMinute());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Formatted with the system's 12 or 24 hour preference through DateFormat.getTimeFormat.
        holder.timeText.setText(DateFormat.getTimeFormat(context).format(time));

        // The checked state is set before the listener below replaces any listener a recycled
        // holder still carries from its previous timer.
        holder.enabledSwitch.setSilentChecked(t.isEnabled());
        holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onTimerToggled();
                }

                // The timer object itself is changed, then the whole timer is sent in one setTimer
                // payload.
                t.setEnabled(isChecked);
                backend.sendJson(device, DeviceCommands.setTimer(t).payload);
            }
        });

        // Display the duration, if available
        if (t.hasDuration()) {
            holder.summaryText.setVisibility(View.VISIBLE);
            holder.summaryText.setText(context.getString(R.string.timer_summary, t.getDurationHour(), t.getDurationMinute()));
        } else {
            holder.summaryText.setVisibility(View.GONE);
        }

        // Days are added from Sunday back to Monday. showMonday turns true once any day is added,
        // and after that a delimiter comes before each further day; Sunday plus Wednesday gives
        // the Sunday text, the delimiter, then the Wednesday text.
        String days = "";
        boolean showMonday = false;
        if (t.isSunday()) {
            days += context.getString(R.string.sunday);
            showMonday = true;
        }
        if (t.isSaturday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.saturday);
        }
        if (t.isFriday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.friday);
        }
        if (t.isThursday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.thursday);
        }
        if (t.isWednesday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.wednesday);
        }
        if (t.isTuesday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.tuesday);
        }
        if (t.isMonday()) {
            if (showMonday) {
                days += context.getString(R.string.list_delimiter);
            } else {
                showMonday = true;
            }

            days += context.getString(R.string.monday);
        }
        // With no day set at all, the all_days text is shown instead of an empty string.
        if (!showMonday) {
            days = context.getString(R.string.all_days);
        }
        holder.daysText.setText(days);

        if (t.hasFan()) {
            holder.conditionText.setVisibility(View.VISIBLE);
            // The device converts fan power to a percentage, which is rounded before formatting.
            String condLabel = context.getString(R.string.fan_level)
                    + ": "
                    + context.getString(R.string.set_fan_speed_format,
                    Math.round(device.toFanPercent(t.getFanPower()))
            );

            // Fan mode 5 keeps the same percentage but uses the cooker_hood label instead of
            // fan_level.
            if (t.getFanMode() == 5) {
                condLabel = context.getString(R.string.cooker_hood)
                        + ": "
                        + context.getString(R.string.set_fan_speed_format,
                        Math.round(device.toFanPercent(t.getFanPower()))
                );
            }

            holder.conditionText.setText(condLabel);

            String[] fanNames;
            // The mode names depend on the model number; model 8 and the default case both use
            // ventilation_modes.
            switch (device.getModelNumber()) {
                case 5:
                    fanNames = context.getResources().getStringArray(R.array.ventilation_modes_80_93);
                    break;
                case 8:
                    fanNames = context.getResources().getStringArray(R.array.ventilation_modes);
                    break;
                case 12:
                    fanNames = context.getResources().getStringArray(R.array.ventilation_modes_zwave);
                    break;
                case 14:
                    fanNames = context.getResources().getStringArray(R.array.ventilation_modes_80_93_82);
                    break;
                default:
                    fanNames = context.getResources().getStringArray(R.array.ventilation_modes);
            }

            // Mode 0 or below hides the mode line.
            if (t.getFanMode() > 0) {
                int modeIndex = 0;

                // The index depends on fan type. On a six-step fan mode 5 gives 2 and other modes
                // subtract 6, so mode 7 gives 1. On a three-step fan mode 6 gives 0 and other
                // modes are used as they are. Otherwise the index is mode minus 1 (mode 3 gives
                // 2), except model 8 with mode 5, which gives 3. The result must fall inside the
                // chosen array.
                if (device.isSixStepFan()) {
                    if (t.getFanMode() == 5) {
                        modeIndex = t.getFanMode() - 3;
                    } else {
                        modeIndex = t.getFanMode() - 6;
                    }
                } else if (device.isThreeStepFan()) {
                    if (t.getFanMode() == 5) {
                        modeIndex = t.getFanMode();
                    } else if (t.getFanMode() == 6) {
                        modeIndex = t.getFanMode() - 6;
                    } else {
                        modeIndex = t.getFanMode();
                    }
                } else {
                    modeIndex = t.getFanMode() - 1;

                    if (device.getModelNumber() == 8 && t.getFanMode() == 5) {
                        modeIndex = t.getFanMode() - 2;
                    }
                }

                holder.modeText.setVisibility(View.VISIBLE);
                holder.modeText.setText(context.getString(R.string.mode, fanNames[modeIndex]));
            } else {
                holder.modeText.setVisibility(View.GONE);
            }
        } else {
            holder.conditionText.setVisibility(View.GONE);
            holder.modeText.setVisibility(View.GONE);
        }

        // Runs after the fan block, so a button action overwrites any mode text set there and
        // makes the line visible again; getButtonAction indexes wired_switch_action directly.
        if (t.hasButtonAction()) {
            holder.modeText.setVisibility(View.VISIBLE);

            String[] array = context.getResources().getStringArray(R.array.wired_switch_action);
            holder.modeText.setText(context.getString(R.string.mode, array[t.getButtonAction()]));
        }

        // Show status text if the timer is running
        if (t.hasSecondDuration() && device.getActiveTimer() == t.getId()) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(context.getString(R.string.timer_status, device.getActiveHour(), device.getActiveMinute()));
        } else {
            holder.statusText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTimerClicked(t.getId());
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTimer((TimerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list only.
        return timers.size();
    }

    public void removeTimer(int position) {
        final int pos = position;
        // The timer leaves the list before any command is sent; the device still holds it until
        // the snackbar is dismissed.
        final BaseTimer tmpTimer = (BaseTimer) timers.remove(position);

        notifyItemRemoved(position);
        // The host is told to refresh right after the local removal.
        snackbarHost.refreshTimers();

        pendingRemoval = true;

        snackbarHost.showSnackbar(
                R.string.timer_removed,
                R.string.undo,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the same object back at its old index, and nothing is sent to the
                        // device.
                        timers.add(pos, tmpTimer);
                        notifyItemInserted(pos);
                    }
                },
                new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Cleared on every dismissal event. The delete payload carries the timer
                        // id in both timer_id and timer_delete.
                        pendingRemoval = false;

                        // Delete the timer after the snackbar is removed, unless Undo removed it
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) backend.sendJson(
                                device,
                                DeviceCommands
                                        .nestedParamCommand("setDeviceParams", "timer", "timer_id", tmpTimer.getId(), "timer_delete", tmpTimer.getId())
                                        .payload
                        );
                    }
                }
        );
    }

    public boolean isPendingRemoval() {
        return pendingRemoval;
    }

    /**
     * Reload the timer list from the device
     */
    public void reloadTimers() {
        // Copies the device's list, so removals here and in removeTimer leave the device's own
        // list untouched.
        timers = new ArrayList<>(device.getTimers());

        // Hide non-chain timers
        int i = 0;
        // i advances only when an element is kept, because after a removal the next element has
        // moved into index i. For example, [chained, plain, plain, chained] checks index 1 three
        // times and ends with two entries.
        while (i < timers.size()) {
            BaseTimer t = (BaseTimer) timers.get(i);

            if (!t.isChained()) {
                timers.remove(t);
                continue;
            }

            i++;
        }
    }

    public void refreshActiveTimer() {
        // Stops at the first running timer with a second duration and rebinds only that row; with
        // no match nothing is notified.
        for (int i = 0; i < timers.size(); i++) {
            BaseTimer t = (BaseTimer) timers.get(i);

            if (t.hasSecondDuration() && t.getId() == device.getActiveTimer()) {
                notifyItemChanged(i);
                break;
            }
        }
    }

}
