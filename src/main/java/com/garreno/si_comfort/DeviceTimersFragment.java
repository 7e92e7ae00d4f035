/*
 * Shows the timers of one device in a swipeable list and keeps the list in step with backend
 * events. onCreate picks the local or cloud backend from the "io" argument and resolves the device
 * from the "item" JSON. The adapter built in onCreateView needs both, so that order is required.
 * While the fragment is resumed it listens to backend events; a timer event schedules a reload 1.5
 * s later on a single background thread, cancelling any earlier one, and the reload itself is
 * posted to the main thread. Tapping a row opens TimerDetailsActivity, and swiping a row removes
 * its timer.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceTimersFragment extends Fragment implements DeviceManager.EventListener {

    /**
     * Callbacks the hosting activity must implement. onCreate casts the activity to this type, and
     * onEvent also casts it to DrawerActivity.
     */
    interface TimerHost {
        Context getHostContext();
        void refreshDevice();
        void showSnackbar(int text, int action, View.OnClickListener listener, Snackbar.Callback callback);
        void notifyDataChanged();
        void refreshTimers();
    }

    private class SwipeTouchHelper extends ItemTouchHelper {
        public SwipeTouchHelper(TimerAdapter adapter) {
            super(new SwipeCallback(adapter));
        }
    }

    /**
     * Swipe-only callback: onMove refuses every move, so dragging never reorders rows.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        TimerAdapter adapter;

        public SwipeCallback(TimerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // There are no drag directions. Swiping left or right is allowed only while the
            // adapter has no removal pending, so a second swipe cannot begin while one is pending.
            return ItemTouchHelper.Callback.makeMovementFlags(0, adapter.isPendingRemoval() ? 0 : (ItemTouchHelper.START | ItemTouchHelper.END));
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The swiped row's current adapter position selects the timer to remove.
            adapter.removeTimer(viewHolder.getAdapterPosition());
        }
    }

    private RecyclerView recyclerView;
    private TimerAdapter timerAdapter;
    private boolean timersLoaded = false;
    private TimerHost host;
    private DeviceManager backend;
    private ScheduledExecutorService scheduler;
    /**
     * refreshTask is the last reload built by onEvent. pendingRefresh is its scheduled future and
     * stays non-null from scheduling until the posted reload finds it done.
     */
    private Runnable refreshTask;
    private ScheduledFuture pendingRefresh;
    private Device device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An "io" of 0 selects the local backend and 1 the cloud backend.
        if (getArguments().containsKey("io")) {
            switch (getArguments().getInt("io")) {
                case 0:
                    backend = ((Application_SI)getActivity().getApplication()).getLocalBackend();
                    break;
                case 1:
                    backend = ((Application_SI)getActivity().getApplication()).getCloudBackend();
                    break;
            }
        }

        host = (TimerHost)getActivity();

        // A single thread, so scheduled reloads run one at a time; onDestroy shuts it down.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        if (getArguments().containsKey("item")) {
            // The JSON gives a device description, and the backend returns its own Device for it.
            // The adapter and the event filter then use that Device.
            Device conf = Device.fromJson(getContext(), getArguments().getString("item"));
            device = backend.getDevice(conf);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = (ViewGroup) inflater.inflate(R.layout.fragment_schedule, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.timers);
        setupRecyclerView(recyclerView);
        return rootView;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {

        // Needs the backend and device resolved in onCreate.
        timerAdapter = new TimerAdapter(host, backend, device);

        timerAdapter.setListener(new TimerAdapter.TimerListener() {
            @Override
            public void onTimerClicked(int index) {
                host.notifyDataChanged();
                Intent detailsIntent = new Intent(getContext(), TimerDetailsActivity.class);
                detailsIntent.putExtra("io", getArguments().getInt("io"));
                detailsIntent.putExtra("item", getArguments().getString("item"));
                detailsIntent.putExtra("timer", index);
                startActivity(detailsIntent);
            }

            @Override
            public void onTimerToggled() {
                // A toggle pushes the reload back a full 1.5 s only when a reload is already
                // waiting. For example, a reload due at 1500 ms followed by a toggle at 1000 ms
                // now runs at 2500 ms. With nothing waiting, a toggle schedules nothing.
                if (pendingRefresh != null) {
                    pendingRefresh.cancel(false);
                    pendingRefresh = scheduler.schedule(refreshTask, 1500, TimeUnit.MILLISECONDS);
                }
            }
        });

        recyclerView.setAdapter(timerAdapter);
        (new SwipeTouchHelper(timerAdapter)).attachToRecyclerView(recyclerView);

        // Returning true lets changed rows animate in their existing view holder rather than
        // cross-fading with a new one.
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onEvent(final Device eventDevice, String event, Object data) {
        // Events for any other device are ignored; the match uses Device.equals.
        if (!device.equals(eventDevice)) return;

        ((DrawerActivity) host).handleDeviceEvent(event);

        switch (event) {
            case "timers":
            case "timer":
                // Each timer event cancels the waiting reload and starts a new 1.5 s wait. Events
                // arriving 500 ms apart therefore produce a single reload 1.5 s after the last
                // one.
                if (pendingRefresh != null) pendingRefresh.cancel(false);
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                host.refreshTimers();
                                timerAdapter.reloadTimers();
                                timerAdapter.refreshActiveTimer();
                                timerAdapter.notifyDataSetChanged();

                                // The future is cleared only once it has finished, so a newer
                                // reload scheduled meanwhile is kept.
                                if (pendingRefresh != null && pendingRefresh.isDone()) pendingRefresh = null;
                            }
                        });
                    }
                };
                pendingRefresh = scheduler.schedule(refreshTask, 1500, TimeUnit.MILLISECONDS);
                break;

            case "fw_update":
                // Only firmware update states 2 and 3 make the host refresh the device.
                if (device.getFirmwareUpdate() == 2 || device.getFirmwareUpdate() == 3) {
                    host.refreshDevice();
                }
                break;

            case "login":
                // A login event for a device that is not connected shows an error dialog on the
                // main thread. Dismissing the dialog makes the host refresh the device.
                if (!eventDevice.getConnection().connected) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            (new AlertDialog.Builder(host.getHostContext(), R.style.AppAlertDialogStyle))
                                    .setTitle(R.string.loginError)
                                    .setMessage(getString(R.string.deviceError, eventDevice.getName2(), eventDevice.getSerial()) + getString(R.string.sessionTimeoutMessage))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            host.refreshDevice();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause. The device parameters are
        // requested again each time the screen returns.
        backend.addEventListener(this);
        backend.sendCommand(device, "getDeviceParams");
    }

    @Override
    public void onPause() {
        super.onPause();
        backend.removeEventListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also drops any reload still waiting.
        scheduler.shutdownNow();
    }
}
