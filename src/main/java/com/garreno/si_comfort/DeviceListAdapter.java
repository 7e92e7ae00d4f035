/*
 * Backs a RecyclerView of devices and also serves as a List<Device> and as a listener on a
 * DeviceManager backend. Most additions go into pendingItems at once and into items through
 * runnables posted to the main thread, where each is followed by a row notify or a full
 * sortAndGroup(). sortAndGroup() copies items into sortedItems with a header entry at each group
 * boundary, and filter() copies matching devices into filteredItems. getItemCount() and bindItem()
 * pick the filtered list first, then the sorted one, then items. switchMode() picks the source:
 * the local backend in mode 0, the cloud backend in mode 2, and the stored ignored devices with no
 * backend in mode 1, while removals through removeWithUndo() become permanent only when their
 * snackbar is dismissed without undo.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.Verdict;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SettingsStore;
import com.garreno.si_comfort.backend.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Index arguments and results of the List methods refer to items, while RecyclerView positions
 * refer to whichever list is displayed; the two differ whenever sorting has added header rows or a
 * filter is active.
 */
@SuppressWarnings({"WeakerAccess"})
public class DeviceListAdapter extends RecyclerView.Adapter implements List<Device>, DeviceManager.DeviceChangeListener, DeviceManager.EventListener {

    final private DrawerActivity activity;
    final private Application_SI app;
    final private AdapterCallbacks listener;

    // Display mode set by switchMode(): 0 shows the local backend, 2 the cloud backend, 1 the
    // ignored devices from the settings store. It changes inside a runnable posted to the main
    // thread, after the new collection is set.
    private int mode = 0;
    // Backend whose changes and events feed the list; switchMode(1) sets it to null.
    private DeviceManager collection;
    // Set after the first remotefail snackbar, so later remotefail events show nothing; nothing in
    // the adapter clears it.
    private boolean remoteFailShown;

    // Borderless selectable background resolved from the theme on the first highlighted bind and
    // reused after that; 0 means not yet resolved.
    private int highlightRes = 0;

    // switchMode() sets this. The undo callback in removeWithUndo() for modes other than 0 and 1
    // clears it when the snackbar is shown and reinserts the device on dismissal only while it is
    // still false, so a mode switch in between drops the reinsert.
    private boolean inTransition = false;
    // True from a removeWithUndo() call until 750 ms after its snackbar is dismissed; read through
    // recentlyRemoved().
    private boolean recentlyRemoved = false;
    // Set by the undo action so the dismiss callback that follows skips the permanent removal and
    // then resets the flag.
    private boolean undoRequested = false;
    // Null or empty means no filter; see isFiltering().
    private String searchText = null;
    // 0 means unsorted; 1 sorts by name, 2 by place, 3 by floor and 4 by type name in
    // sortAndGroup().
    private int sortMode = 0;

    // all items
    final private List<Verdict> items;
    // waiting to go to "items"
    final private List pendingItems;
    // items sorted for display
    private List<Verdict> sortedItems;
    // items filtered for display
    private List<Device> filteredItems;

    // Runs list updates and notify calls on the main looper in the order they were posted, so a
    // clear() posted before a batch of adds runs first.
    private Handler mainHandler;
    // Single background thread for deleting a removed device's files after its removal is
    // committed.
    private ExecutorService worker;

    // Row holder for the group headers that sortAndGroup() inserts. getItem() casts to
    // Verdict.MessageVerdict, so only header entries may be bound to it.
    public static class HeaderViewHolder extends BaseViewHolder {
        public final TextView titleText;
        @Override
        public Verdict.MessageVerdict getItem() {
            return (Verdict.MessageVerdict) super.getItem();
        }

        public HeaderViewHolder(View view) {
            super(view);
            titleText = view.findViewById(2131296681);
        }
    }

    // Row holder for devices; the views are looked up once here and reconfigured on each bind.
    public static class DeviceViewHolder extends BaseViewHolder {

        public final View root;
        public final ImageView icon;
        public final TextView nameText;
        public final TextView detailText;
        public final TextView valueText;
        public final View actionButton;
        public final View infoView;
        public final ProgSwitch switchView;
        public final AirQualityView qualityView;
        public final View clickArea;
        public final View stateIcon1, stateIcon2, stateIcon3, stateIcon4;
        public final View separator;
        public final ImageView badge;
        public final AnimatedVectorDrawable spinner;
        public final View selectionOverlay;

        @Override
        public Device getItem() {
            return (Device) super.getItem();
        }

        public DeviceViewHolder(View view) {
            super(view);
            root = view.findViewById(2131296812);
            icon = view.findViewById(R.id.icon);
            badge = view.findViewById(2131296758);
            // The badge's drawable must be an AnimatedVectorDrawable or this cast throws;
            // bindItem() starts and stops it while the device is connecting.
            spinner = (AnimatedVectorDrawable) badge.getDrawable();
            nameText = view.findViewById(2131297750);
            detailText = view.findViewById(2131297753);
            valueText = view.findViewById(2131297781);
            infoView = view.findViewById(2131297195);
            separator = view.findViewById(2131296665);
            actionButton = view.findViewById(2131296848);
            switchView = view.findViewById(2131297561);
            qualityView = view.findViewById(2131296348);
            clickArea = view.findViewById(2131297018);
            stateIcon1 = view.findViewById(2131297197);
            stateIcon2 = view.findViewById(2131297194);
            stateIcon3 = view.findViewById(2131297198);
            stateIcon4 = view.findViewById(2131297196);
            selectionOverlay = view.findViewById(2131296787);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }

    // Type 1 gives a header row; any other type gives a device row. getItemViewType() only returns 0 or 1.
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            default: view = LayoutInflater.from(parent.getContext()).inflate(2131492957, parent, false);
                return new DeviceViewHolder(view);
            case 1: view = LayoutInflater.from(parent.getContext()).inflate(2131492958, parent, false);
                return new HeaderViewHolder(view);
        }
    }

    // Binds the entry at a display position. A header gets its title; a device row gets icon,
    // texts, badge, keyless button, data area, click handlers, highlight and dimming. Most
    // visibilities are set on both sides of each test because a recycled holder keeps the state of
    // the row it showed before.
    public void bindItem(final BaseViewHolder holder, int position) {

        // Must read the same list that getItemCount() counts and getItemViewType() inspects, in the same order of
        // precedence.
        holder.setItem(isFiltering() ? filteredItems.get(position) : isSorted() ? sortedItems.get(position) : items.get(position));

        // isValid() marks header entries in this adapter. getItemViewType() returns type 1 on the same test, so
        // the cast matches the holder that onCreateViewHolder() created.
        if (holder.getItem().isValid()) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(headerHolder.getItem().getMessage());
            return;
        }

        final DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;

        // A saved thumbnail in the external pictures directory replaces the type icon; the name is
        // the serial plus _thumb.jpg, e.g. serial 1234 gives 1234_thumb.jpg. The file is decoded
        // on the binding thread at every bind.
        File file = new File(getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), deviceHolder.getItem().getSerial() + "_thumb.jpg");
        if (file.exists()) {
            Bitmap bmp = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
            deviceHolder.icon.setImageBitmap(bmp);
        } else {
            deviceHolder.icon.setImageResource(deviceHolder.getItem().getIconRes());
        }

        // The icon background is tinted with the device colour; only ShapeDrawable and
        // GradientDrawable backgrounds are handled, any other background stays as it is.
        Drawable drawableBack = deviceHolder.icon.getBackground();
        if (drawableBack instanceof ShapeDrawable) {
            ((ShapeDrawable) drawableBack).getPaint().setColor(getAppContext().getResources().getColor(deviceHolder.getItem().getColorRes(), getAppContext().getTheme()));
        } else if (drawableBack instanceof GradientDrawable) {
            ((GradientDrawable) drawableBack).setColor(getAppContext().getResources().getColor(deviceHolder.getItem().getColorRes(), getAppContext().getTheme()));
        }

        deviceHolder.nameText.setText(deviceHolder.getItem().getName2());

        // The badge shows only for devices with a certificate file. It is enabled only with an E2E
        // object and animates while isConnecting is set.
        if (deviceHolder.getItem().hasCertificateFile()) {
            deviceHolder.badge.setVisibility(View.VISIBLE);
            deviceHolder.badge.setEnabled(deviceHolder.getItem().getDeviceE2E() != null);
            if (deviceHolder.getItem().isConnecting()) {
                deviceHolder.spinner.start();
            } else {
                deviceHolder.spinner.stop();
            }
        } else {
            deviceHolder.badge.setVisibility(View.GONE);
        }

        // Mode 1 shows serial and type name and hides the value text; the other modes show floor
        // and place plus a status value.
        if (getMode() == 1) {
            deviceHolder.detailText.setText(getAppContext().getString(2131821267,
                    deviceHolder.getItem().getSerial(),
                    deviceHolder.getItem().getTypeName()));
            deviceHolder.valueText.setText(null);
            deviceHolder.valueText.setVisibility(View.GONE);
        } else {
            // The joining dash appears only when both floor and place are non-empty, e.g. floor
            // Ground and place Hall give " - ", while an empty place gives an empty connector.
            String connector = !deviceHolder.getItem().getFloor().isEmpty() && !deviceHolder.getItem().getPlace().isEmpty() ? " - " : "";
            deviceHolder.detailText.setText(getAppContext().getString(2131821683, deviceHolder.getItem().getFloor(), connector, deviceHolder.getItem().getPlace()));
            // Precedence of the status text: firmware update states 1, 2 and 3 first, then locked,
            // then the first item code, else no text.
            if (deviceHolder.getItem().getFirmwareUpdate() == 1) {
                deviceHolder.valueText.setText(2131822178);
            } else if (deviceHolder.getItem().getFirmwareUpdate() == 2) {
                deviceHolder.valueText.setText(2131822179);
            } else if (deviceHolder.getItem().getFirmwareUpdate() == 3) {
                deviceHolder.valueText.setText(2131822180);
            } else if (deviceHolder.getItem().isLocked()) {
                deviceHolder.valueText.setText(2131821395);
            } else if (deviceHolder.getItem().getItems().size() > 0) {
                // The first item code picks the text: a code below 500000, e.g. 12, goes through
                // Device.getMessageResId(12), while any code of 500000 or more shows one fixed
                // string.
                deviceHolder.valueText.setText((int) deviceHolder.getItem().getItems().get(0) < 500000 ? Device.getMessageResId((int) deviceHolder.getItem().getItems().get(0)) : 2131821018);
            } else {
                deviceHolder.valueText.setText(null);
            }
            deviceHolder.valueText.setVisibility(View.VISIBLE);
        }

        // Reset on every bind because holders are reused. The button that stops the keyless
        // service appears outside mode 1 for a device with entry supported and enabled; on a
        // disconnected isSetupDone device it takes the place of the info view.
        boolean keyless = getMode() != 1 && deviceHolder.getItem().supportsEntry() && deviceHolder.getItem().isKeylessEnabled();
        deviceHolder.actionButton.setVisibility(keyless ? View.VISIBLE : View.GONE);
        // A new listener is made on each bind so it holds the current holder; null removes the one
        // a previous row left behind.
        deviceHolder.actionButton.setOnClickListener(keyless ? new ShowStopDialogListener(this, holder) : null);
        if (deviceHolder.getItem().isSetupDone()) {
            if (deviceHolder.getItem().getConnection().connected || getMode() == 1 || keyless) {
                deviceHolder.infoView.setVisibility(View.GONE);
            } else {
                deviceHolder.infoView.setVisibility(View.VISIBLE);
            }
        }

        // set visibility of data area
        if (deviceHolder.getItem().getFirmwareUpdate() == 2 || deviceHolder.getItem().getFirmwareUpdate() == 3) {
            deviceHolder.switchView.setVisibility(View.GONE);
            deviceHolder.qualityView.setVisibility(View.GONE);
            deviceHolder.stateIcon1.setVisibility(View.GONE);
            deviceHolder.stateIcon2.setVisibility(View.GONE);
            deviceHolder.stateIcon4.setVisibility(View.GONE);
            deviceHolder.stateIcon3.setVisibility(View.GONE);
            deviceHolder.infoView.setVisibility(View.GONE);
            deviceHolder.separator.setVisibility(View.GONE);
        } else {
            // Devices without isSetupDone show no data area, only the separator when they have a
            // session.
            if (!deviceHolder.getItem().isSetupDone()) {
                deviceHolder.switchView.setVisibility(View.GONE);
                deviceHolder.qualityView.setVisibility(View.GONE);
                deviceHolder.stateIcon1.setVisibility(View.GONE);
                deviceHolder.stateIcon2.setVisibility(View.GONE);
                deviceHolder.stateIcon4.setVisibility(View.GONE);
                deviceHolder.stateIcon3.setVisibility(View.GONE);
                deviceHolder.infoView.setVisibility(View.GONE);
                deviceHolder.separator.setVisibility(deviceHolder.getItem().getSession() == null ? View.GONE : View.VISIBLE);
            } else {
                // True only when the switchable branch shows lock icons; in every other case all
                // four state icons and the separator are hidden after the chain.
                boolean stateShown = false;
                if (deviceHolder.getItem().isTogglable()) {
                    deviceHolder.switchView.setVisibility(deviceHolder.getItem().getConnection().connected ? View.VISIBLE : View.GONE);
                    deviceHolder.switchView.setSilentChecked(deviceHolder.getItem().isActive());
                    // The listener reads deviceHolder.getItem() when toggled, so it sends the
                    // active request for whatever device the holder shows at that moment, through
                    // the collection current at that moment.
                    deviceHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            getCollection().sendJson(deviceHolder.getItem(), deviceHolder.getItem().buildActiveRequest(isChecked));
                        }
                    });
                    deviceHolder.qualityView.setVisibility(View.GONE);
                } else if (deviceHolder.getItem().isStateIndicator()) {
                    deviceHolder.switchView.setVisibility(View.GONE);
                    deviceHolder.qualityView.setVisibility(deviceHolder.getItem().getConnection().connected ? View.VISIBLE : View.GONE);
                    deviceHolder.qualityView.setState(deviceHolder.getItem().getAirQuality());
                } else if (deviceHolder.getItem().isSwitchable() && deviceHolder.getItem().getConnection().connected) {
                    stateShown = true;
                    deviceHolder.switchView.setVisibility(View.GONE);
                    deviceHolder.qualityView.setVisibility(View.GONE);
                    deviceHolder.separator.setVisibility(View.GONE);

                    final int stateCode = deviceHolder.getItem().getLockState();
                    final int resOn, resOff, stateIcon3Res;

                    // Primary-icon devices use their own icon set, and their stateIcon1 image also
                    // depends on whether the device is on with lock state 1.
                    if (deviceHolder.getItem().isPrimaryIcon()) {
                        stateIcon3Res = 2131231025;
                        if (deviceHolder.getItem().isOn() && deviceHolder.getItem().getLockState() == 1) {
                            ((TintableImageView) deviceHolder.stateIcon1).setImageResource(2131231024);
                        } else {
                            ((TintableImageView) deviceHolder.stateIcon1).setImageResource(2131231025);
                        }

                        ((TintableImageView) deviceHolder.stateIcon2).setImageResource(2131231022);
                    } else {
                        stateIcon3Res = 2131231023;
                        ((TintableImageView) deviceHolder.stateIcon1).setImageResource(2131231023);
                        ((TintableImageView) deviceHolder.stateIcon2).setImageResource(2131231020);
                    }

                    ((TintableImageView) deviceHolder.stateIcon3).setImageResource(stateIcon3Res);
                    // On and off tints, read from the application resources, for stateIcon1 in the
                    // default case below.
                    resOn = getApp().getResources().getColor(2131099830, getApp().getApplicationContext().getTheme());
                    resOff = getApp().getResources().getColor(2131099831, getApp().getApplicationContext().getTheme());

                    // State codes pick the icon: -1, 0 and 17 show stateIcon3; 3 and 19 show only
                    // stateIcon4; 2 and 14 show stateIcon2; 8 shows none; any other code shows
                    // stateIcon1, tinted with the on colour when the device is on with lock state
                    // 1 and with the off colour otherwise.
                    switch (stateCode) {
                        case -1:
                        case 0:
                        case 17:
                            deviceHolder.stateIcon1.setVisibility(View.GONE);
                            deviceHolder.stateIcon2.setVisibility(View.GONE);
                            deviceHolder.stateIcon3.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                        case 19:
                            deviceHolder.stateIcon1.setVisibility(View.GONE);
                            deviceHolder.stateIcon2.setVisibility(View.GONE);
                            deviceHolder.stateIcon3.setVisibility(View.GONE);
                            deviceHolder.stateIcon4.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                        case 14:
                            deviceHolder.stateIcon1.setVisibility(View.GONE);
                            deviceHolder.stateIcon2.setVisibility(View.VISIBLE);
                            deviceHolder.stateIcon3.setVisibility(View.GONE);
                            break;
                        case 8:
                            deviceHolder.stateIcon1.setVisibility(View.GONE);
                            deviceHolder.stateIcon2.setVisibility(View.GONE);
                            deviceHolder.stateIcon3.setVisibility(View.GONE);
                            break;
                        default:
                            deviceHolder.stateIcon1.setVisibility(View.VISIBLE);

                            if (deviceHolder.getItem().isOn() && deviceHolder.getItem().getLockState() == 1) {
                                ((TintableImageView) deviceHolder.stateIcon1).setColorFilter(resOn);
                            } else {
                                ((TintableImageView) deviceHolder.stateIcon1).setColorFilter(resOff);
                            }

                            deviceHolder.stateIcon2.setVisibility(View.GONE);
                            deviceHolder.stateIcon3.setVisibility(View.GONE);
                    }

                    // the error states keep stateIcon4 visible
                    if (stateCode != 3 && stateCode != 19) {
                        deviceHolder.stateIcon4.setVisibility(View.GONE);
                    }
                } else {
                    deviceHolder.switchView.setVisibility(View.GONE);
                    deviceHolder.qualityView.setVisibility(View.GONE);
                }
                if (!stateShown) {
                    deviceHolder.stateIcon1.setVisibility(View.GONE);
                    deviceHolder.stateIcon2.setVisibility(View.GONE);
                    deviceHolder.stateIcon4.setVisibility(View.GONE);
                    deviceHolder.stateIcon3.setVisibility(View.GONE);
                    deviceHolder.separator.setVisibility(View.GONE);
                }
            }
        }

        // Row clicks, in order: mode 1 only shows a message; in mode 0 a device without a session
        // gets a snackbar; firmware states 2 and 3 get a message; anything else opens the item
        // menu. The index passed is the device's position in items, not the display row.
        deviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mode at click time, not at bind time.
                if (mode == 1) {
                    listener.showUndoSnackbar(2131821269, null);
                    return;
                }

                if ((deviceHolder.getItem().getSession() == null) && (mode == 0)) {
                    listener.showSnackbar(2131821692, null, 2131821302, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Devices with a certificate file lead to the doctor dialog; the
                            // others get a fixed alert.
                            if (deviceHolder.getItem().hasCertificateFile()) {
                                listener.showDoctorDialog();
                            } else {
                                new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), 2131886093)
                                    .setTitle(2131821659)
                                    .setMessage(2131821658)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                            }
                        }
                    }, null);
                    return;
                }

                if (deviceHolder.getItem().getFirmwareUpdate() == 2 || deviceHolder.getItem().getFirmwareUpdate() == 3) {
                    listener.showUndoSnackbar(2131821246, null);
                    return;
                }
                listener.onItemMenu(indexOf(deviceHolder.getItem()), deviceHolder);
            }
        });

        // Sends triggerButtonAction for the device and then reports the action with its index in
        // items. The area is only clickable when the highlight branch below enables it.
        deviceHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String commandName = "triggerButtonAction";
                getCollection().sendCommand(deviceHolder.getItem(), commandName);

                listener.onItemAction(indexOf(deviceHolder.getItem()), deviceHolder);
            }
        });

        // Highlighting needs a device that is selectable, highlighted and connected; the selection
        // overlay then follows isChecked().
        if (deviceHolder.getItem().isSelectable() && deviceHolder.getItem().isHighlighted() && deviceHolder.getItem().getConnection().connected) {
            deviceHolder.selectionOverlay.setVisibility(deviceHolder.getItem().isChecked() ? View.VISIBLE : View.GONE);
            // Resolved once through the theme of the first highlighted row and reused for every
            // later row.
            if (highlightRes == 0) {
                TypedValue tv = new TypedValue();
                deviceHolder.clickArea.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, tv, true);
                highlightRes = tv.resourceId;
            }
            deviceHolder.clickArea.setBackgroundResource(highlightRes);
            deviceHolder.clickArea.setClickable(true);
            deviceHolder.clickArea.setFocusable(true);
        } else {
            deviceHolder.selectionOverlay.setVisibility(View.GONE);
            deviceHolder.clickArea.setBackground(null);
            deviceHolder.clickArea.setClickable(false);
            deviceHolder.clickArea.setFocusable(false);
        }

        // In mode 0 a device without a session is drawn at 30% opacity with its switch disabled;
        // every other row is drawn fully opaque with the switch enabled.
        if ((deviceHolder.getItem().getSession() == null) && (mode == 0)) {
            deviceHolder.root.setAlpha(0.3f);
            deviceHolder.switchView.setEnabled(false);
        } else {
            deviceHolder.root.setAlpha(1);
            deviceHolder.switchView.setEnabled(true);
        }
    }

    // Null leaves the adapter with no backend, as mode 1 does; a non-null backend gets the
    // listeners registered by attachCollection().
    protected void setCollection(DeviceManager collection) {
        this.collection = collection;
        if (this.collection != null) {
            this.attachCollection();
        }
    }

    // Starts in mode 0 on the local backend with empty lists. A stored non-zero sort order is
    // applied at once.
    public DeviceListAdapter(DrawerActivity a, AdapterCallbacks l) {
        activity = a;
        app = (Application_SI) activity.getApplication();
        listener = l;

        collection = app.getLocalBackend();

        // Each list is a synchronized wrapper, so single calls from other threads lock it.
        items = Collections.synchronizedList(new ArrayList<Verdict>());
        pendingItems = Collections.synchronizedList(new ArrayList());
        sortedItems = Collections.synchronizedList(new ArrayList<Verdict>());
        filteredItems = Collections.synchronizedList(new ArrayList<Device>());
        mainHandler = new Handler(Looper.getMainLooper());
        worker = Executors.newSingleThreadExecutor();

        // Runs after the lists and the handler exist, since the callbacks it registers use them.
        attachCollection();
        int sortOrder = getApp().getSettingsStore().getSortOrder();
        // Runs while items is still empty; devices added later are grouped by the sortAndGroup()
        // call their posted runnables make.
        if (sortOrder != 0) {
            sortAndGroup(sortOrder);
        }
    }

    // Callbacks to the hosting screen for snackbars, dialogs, row actions and device notices; the
    // idx arguments are positions in items.
    public interface AdapterCallbacks {
        void showSnackbar(int msgId, String msgText, int actionId, View.OnClickListener listener, Snackbar.Callback callback);
        void showActionSnackbar(int msgId, int actionId, View.OnClickListener listener, Snackbar.Callback callback);
        void showUndoSnackbar(int msgId, Snackbar.Callback callback);
        void onItemAction(int idx, BaseViewHolder holder);
        void onItemMenu(int idx, BaseViewHolder holder);
        void showDoctorDialog();
        void onStateCode(Device d, int code);
        void onDeviceNotice(Device d, boolean inFallback);
    }

    // The cast holds because onCreateViewHolder() only creates BaseViewHolder subclasses.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    // Keeps the entry bound to a row. bindItem() sets it first, and the click listeners read it at
    // click time.
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        private Verdict item;

        public Verdict getItem() {
            return item;
        }

        public void setItem(final Verdict item) {
            this.item = item;
        }

        public BaseViewHolder(final View view) {
            super(view);
        }
    }

    // Header rows exist only in sortedItems, so a filtered or unsorted list reports device rows
    // (type 0) for every position.
    @Override
    public int getItemViewType(int position) {
        if (isFiltering() || !isSorted()) {
            return 0;
        }
        Verdict v = sortedItems.get(position);
        return v.isValid() ? 1 : 0;
    }

    // Both add variants follow the same path as insertItem() and addItem(): pendingItems at once,
    // items on the main thread.
    @Override
    public void add(int position, Device e) {
        insertItem(position, e);
    }

    @Override
    public boolean add(Device e) {
        return addItem(e);
    }

    // index is taken before removal. A missing object (result false) or a sorted list regroups
    // instead of calling notifyItemRemoved with -1.
    @Override
    public boolean remove(Object o) {
        // items and pendingItems both lose the object at once; only the notify is posted.
        final int index = items.indexOf(o);
        boolean result = items.remove(o);
        pendingItems.remove(o);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!result || isSorted()) {
                    sortAndGroup(getSortMode());
                    return;
                }
                notifyItemRemoved(index);
            }
        });
        return result;
    }

    // Removes from items at once. The posted update regroups when sorted, or notifies the removal
    // and redraws the following rows.
    @Override
    public Device remove(int index) {
        Device result = (Device) items.remove(index);
        pendingItems.remove(index);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isSorted()) {
                    sortAndGroup(getSortMode());
                } else {
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, items.size());
                }
            }
        });
        return result;
    }

    // pendingItems gets the devices now and items gets them on the main thread, so contains() sees
    // them first. With sort mode 0, sortAndGroup() only calls notifyDataSetChanged(), so the whole
    // list is redrawn. Returns true even for an empty collection.
    @Override
    public boolean addAll(int index, Collection<? extends Device> c) {
        pendingItems.addAll(index, c);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                items.addAll(index, c);
                sortAndGroup(getSortMode());
            }
        });
        return true;
    }

    // Searches items, the full list, so the result is not a display row.
    @Override
    public int indexOf(Object o) {
        return items.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return items.lastIndexOf(o);
    }

    @Override
    public boolean addAll(Collection<? extends Device> c) {
        pendingItems.addAll(c);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                items.addAll(c);
                sortAndGroup(getSortMode());
            }
        });
        return true;
    }

    // Same precedence as bindItem(): the filtered list, then the sorted list, then items.
    @Override
    public int getItemCount() {
        return (isFiltering()) ? filteredItems.size() : (isSorted()) ? sortedItems.size() : size();
    }

    public boolean recentlyRemoved() {
        return recentlyRemoved;
    }

    // pendingItems gets the entry now and items on the main thread. The index must be valid for
    // each list when it is used, or the add throws IndexOutOfBoundsException.
    public void insertItem(final int index, final Verdict item) {
        pendingItems.add(index, item);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                items.add(index, item);
                if (isSorted()) {
                    sortAndGroup(getSortMode());
                } else {
                    notifyItemInserted(index);
                }
            }
        });
    }

    // A device already in items replaces its entry and its stored copy, which is saved at once;
    // only the redraw is posted. A device not in items is added as a new entry.
    @Override
    public void onDeviceReplaced(Device d) {
        final int index = items.indexOf(d);
        if (index >= 0) {
            items.set(index, d);
            getApp().getSettingsStore().updateDevice(d);
            getApp().getSettingsStore().save();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSorted()) {
                        sortAndGroup(getSortMode());
                    } else {
                        notifyItemChanged(index);
                    }
                }
            });
            return;
        }
        addItem(d);
    }

    // Always returns true. Unsorted, the new row is the last one, so with 3 entries before the add
    // it appears at position 3, which is items.size() - 1 afterwards.
    public boolean addItem(final Verdict item) {
        pendingItems.add(item);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                items.add(item);
                if (isSorted()) {
                    sortAndGroup(getSortMode());
                } else {
                    notifyItemInserted(items.size() - 1);
                }
            }
        });
        return true;
    }

    // Deletes serial.pem and serial.key.pem in internal storage, e.g. 1234.pem and 1234.key.pem
    // for serial 1234. The device's certificate is cleared only when the first file is deleted;
    // failures are only logged.
    static void deleteCertificate(Context appContext, Device d) {
        File mPrivateKey = new File(appContext.getFilesDir(), d.getSerial() + ".pem");
        File mPrivateKeyStore = new File(appContext.getFilesDir(), d.getSerial() + ".key.pem");
        if (mPrivateKey.exists()) {
            if (mPrivateKey.delete()) {
                d.clearCertificate();
            } else {
                Log.e("SASH100", "Couldn't delete certificate.");
            }
        }
        if (mPrivateKeyStore.exists()) {
            if (!mPrivateKeyStore.delete()) {
                Log.e("SASH100", "Couldn't delete private key.");
            }
        }
    }

    // Deletes serial.jpg in the external pictures directory, which is a different name from the
    // _thumb.jpg file that bindItem() reads; returns true only if the file existed and was
    // deleted.
    static boolean deletePhoto(Context appContext, Device d) {
        File mPicture = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), d.getSerial() + ".jpg");
        return mPicture.exists() && mPicture.delete();
    }

    // index is a display position. The device is taken out of the list currently on screen and out
    // of items. restoreIndex is its position in items, so undo puts it back there. It also leaves
    // pendingItems.
    public void removeWithUndo(int index) {

        Device removed;
        int originalIndex = index;
        // Sorted without a filter: the row comes out of sortedItems by display position, and its
        // position in items is looked up before it is removed there.
        if (isSorted() && !isFiltering()) {
            removed = (Device) sortedItems.remove(index);
            notifyItemRemoved(index);
            originalIndex = items.indexOf(removed);
            items.remove(removed);
        } else if (isFiltering()) {
            removed = filteredItems.remove(index);
            originalIndex = items.indexOf(removed);
            notifyItemRemoved(index);
            items.remove(removed);
            sortedItems.remove(removed);
        } else {
            removed = (Device) items.remove(index);
            notifyItemRemoved(index);
        }
        pendingItems.remove(removed);
        final int restoreIndex = originalIndex;

        // Cleared 750 ms after the snackbar below is dismissed, in whichever branch runs.
        recentlyRemoved = true;

        // Mode 1: undo reinserts the device; dismissal without undo removes it from the stored
        // ignored devices and saves. If the mode has become 0 by then, switchMode() reloads the
        // list.
        if (mode == 1) {
            listener.showSnackbar(2131821270, removed.getName2(), 2131821301, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertItem(restoreIndex, removed);
                    undoRequested = true;
                }
            }, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar obj, int event) {
                    onUndoDismissed((Snackbar) obj, event);
                }

                public void onUndoDismissed(Snackbar snackbar, int event) {
                    // The reset runs on the looper of the thread that calls the dismiss callback.
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recentlyRemoved = false;
                        }
                    }, 750);
                    if (undoRequested) {
                        undoRequested = false;
                        return;
                    }
                    getApp().getSettingsStore().getIgnoredDevices().remove(removed);
                    getApp().getSettingsStore().save();
                    if (getMode() == 0) {
                        switchMode(getMode());
                    }
                }
            });
            return;
        }

        // Mode 0: dismissal without undo removes the device from the backend and the stored
        // devices and deletes its photo and certificate files on the worker thread. A device with
        // a session is also added to the ignored list, where mode 1 can show it again.
        if (mode == 0) {
            // Taken at removal time; it picks the snackbar message and decides later whether the
            // device joins the ignored list.
            final boolean hasSession = removed.getSession() != null;

            listener.showSnackbar(hasSession ? 2131821691 : 2131821693, removed.getName2(), 2131821301, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertItem(restoreIndex, removed);
                    undoRequested = true;
                }
            }, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar obj, int event) {
                    onUndoDismissed((Snackbar) obj, event);
                }

                public void onUndoDismissed(Snackbar snackbar, int event) {
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recentlyRemoved = false;
                        }
                    }, 750);

                    if (undoRequested) {
                        undoRequested = false;
                        return;
                    }
                    getApp().getLocalBackend().removeDevice(removed);
                    getApp().getSettingsStore().getDevices().remove(removed);
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            deletePhoto(getAppContext(), removed);
                            deleteCertificate(getAppContext(), removed);
                        }
                    });
                    // The contains() check keeps the ignored list free of duplicates; the list is
                    // reloaded only if mode 1 is active by then.
                    if (hasSession && !getApp().getSettingsStore().getIgnoredDevices().contains(removed)) {
                        getApp().getSettingsStore().getIgnoredDevices().add(removed);
                        if (getMode() == 1) {
                            switchMode(getMode());
                        }
                    }
                    getApp().getSettingsStore().save();
                }
            });
        } else {
            // Other modes offer no undo action: the device is only hidden and comes back when the
            // snackbar is dismissed, unless switchMode() has set inTransition in the meantime.
            inTransition = false;
            listener.showUndoSnackbar(2131821591, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar obj, int event) {
                    onUndoDismissed((Snackbar) obj, event);
                }

                public void onUndoDismissed(Snackbar snackbar, int event) {
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recentlyRemoved = false;
                        }
                    }, 750);
                    if (!inTransition) {
                        insertItem(restoreIndex, removed);
                    }
                }
            });
        }
    }

    // Indexes items, not the displayed list.
    @Override
    public Device get(int index) {
        return (Device) items.get(index);
    }

    @Override
    public Device set(int index, Device element) {
        return (Device) setItem(index, element);
    }

    // Replaces the entry at the same index in items and pendingItems at once and returns the old
    // entry; only the redraw is posted.
    public Verdict setItem(final int index, Verdict item) {
        Device result = (Device) items.set(index, item);
        pendingItems.set(index, item);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isSorted()) {
                    sortAndGroup(getSortMode());
                } else {
                    notifyItemChanged(index);
                }
            }
        });
        return result;
    }

    // Iterators and subList views go straight to items, so changes made through them send no
    // notifications and leave pendingItems as it is.
    @Override
    public ListIterator<Device> listIterator(int index) {
        return (ListIterator) items.listIterator(index);
    }

    // Both lists lose the entries now and the full regroup is posted; the result reports only
    // whether items changed.
    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        boolean result = items.removeAll(c);
        pendingItems.removeAll(c);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sortAndGroup(getSortMode());
            }
        });
        return result;
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <T> T[] toArray(@NonNull T[] a) {
        return items.toArray(a);
    }

    // Reads pendingItems, which also holds entries whose posted add to items has not run yet.
    @Override
    public boolean containsAll(@NonNull Collection<?> c) {
        return pendingItems.containsAll(c);
    }

    @Override
    public ListIterator<Device> listIterator() {
        return (ListIterator) items.listIterator();
    }

    // Reads items, so entries still waiting in pendingItems are not counted.
    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    @NonNull
    @Override
    public Iterator<Device> iterator() {
        return (Iterator) items.iterator();
    }

    // Reads pendingItems, so a device whose add is still posted counts as present; onDeviceAdded()
    // relies on this to avoid adding it twice.
    @Override
    public boolean contains(Object o) {
        return pendingItems.contains(o);
    }

    // Both lists keep only the given entries now and the regroup is posted; the result reports
    // only whether items changed.
    @Override
    public boolean retainAll(@NonNull Collection<?> c) {
        boolean result = items.retainAll(c);
        pendingItems.retainAll(c);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sortAndGroup(getSortMode());
            }
        });
        return result;
    }

    @Override
    public List<Device> subList(int fromIndex, int toIndex) {
        return (List) items.subList(fromIndex, toIndex);
    }

    public int getSortMode() {
        return sortMode;
    }

    // Rebuilds sortedItems from items for the given mode and stores the mode in the settings when
    // it differs. Mode 0 leaves sortedItems empty, which getItemCount() then ignores. It ends in
    // notifyDataSetChanged(), so it belongs on the main thread.
    public void sortAndGroup(final int sortMode) {
        this.sortMode = sortMode;
        if (getApp().getSettingsStore().getSortOrder() != this.sortMode) {
            getApp().getSettingsStore().setSortOrder(this.sortMode);
        }

        sortedItems.clear();

        if (sortMode == 0) {
            notifyDataSetChanged();
            return;
        }

        sortedItems.addAll(items);

        // Do the sorting
        Collections.sort(sortedItems, new Comparator<Verdict>() {
            @Override
            public int compare(Verdict o1, Verdict o2) {
                // String.compareTo is case sensitive, so uppercase letters sort before lowercase.
                // Any other mode returns 0, and since Collections.sort is stable the order of
                // items is kept.
                String left, right;
                Device l = (Device) o1, r = (Device) o2;
                switch (sortMode){
                    case 2:
                        left = l.getPlace(); right = r.getPlace(); break;
                    case 3:
                        left = l.getFloor(); right = r.getFloor(); break;
                    case 4:
                        left = l.getTypeName(); right = r.getTypeName(); break;
                    case 1:
                        left = l.getName2(); right = r.getName2(); break;
                    default:
                        return 0;
                }
                return left.compareTo(right);
            }
        });

        // Do the grouping
        for (int i = 0; i < sortedItems.size(); i++) {
            // After a header is inserted at i, the next pass sees it as prev and skips. E.g. Alex,
            // Anna, Ben sorted by name: i=0 inserts A, i=1 skips, i=2 compares Alex and Anna with
            // no change, i=3 inserts B before Ben, i=4 skips, giving A, Alex, Anna, B, Ben.
            Verdict prev = (i > 0) ? sortedItems.get(i - 1) : null;

            if (prev != null && prev.isValid()) {
                continue;
            }

            String changed = null;
            switch (sortMode) {
                case 1:
                    // Name groups use the first character, and a null or empty name groups under a
                    // single space.
                    if (i <= 0) {
                        String name = ((Device) sortedItems.get(i)).getName2();
                        changed = (name == null || name.isEmpty()) ? " " : name.substring(0, 1);
                    } else {
                        String prevName = ((Device) prev).getName2();
                        if (prevName == null || prevName.isEmpty()) prevName = " ";
                        prevName = prevName.substring(0, 1);
                        String thisName = ((Device) sortedItems.get(i)).getName2();
                        if (thisName == null || thisName.isEmpty()) thisName = " ";
                        thisName = thisName.substring(0, 1);
                        changed = !prevName.equals(thisName) ? thisName : null;
                    }
                    break;
                case 2:
                    // Place, floor and type name groups use the whole string as the header text.
                    if (i <= 0) {
                        changed = ((Device) sortedItems.get(i)).getPlace();
                    } else {
                        String prevPlace = ((Device) prev).getPlace();
                        changed = (!prevPlace.equals(((Device) sortedItems.get(i)).getPlace())) ? ((Device) sortedItems.get(i)).getPlace() : null;
                    }
                    break;
                case 3:
                    if (i <= 0) {
                        changed = ((Device) sortedItems.get(i)).getFloor();
                    } else {
                        String prevFloor = ((Device) prev).getFloor();
                        changed = (!prevFloor.equals(((Device) sortedItems.get(i)).getFloor())) ? ((Device) sortedItems.get(i)).getFloor() : null;
                    }
                    break;
                case 4:
                    if (i <= 0) {
                        changed = ((Device) sortedItems.get(i)).getTypeName();
                    } else {
                        String prevTypename = ((Device) prev).getTypeName();
                        changed = (!prevTypename.equals(((Device) sortedItems.get(i)).getTypeName())) ? ((Device) sortedItems.get(i)).getTypeName() : null;
                    }
                    break;
            }

            if (changed != null) {
                sortedItems.add(i, new Verdict.MessageVerdict(changed));
            }
        }

        notifyDataSetChanged();
    }

    // Backend removals are ignored here; rows leave only through the adapter's own methods.
    @Override
    public void onDeviceRemoved(Device device) {
    }

    // Unregisters from the current backend, empties the list, refreshes both backends, then on the
    // main thread attaches the source for the new mode and sets mode. Until that runnable runs,
    // mode still holds the old value.
    public void switchMode(final int newMode) {
        if (getCollection() != null) {
            getCollection().removeChangeListener(this);
            detachListener();
        }

        inTransition = true;
        // The clear is posted before the mode runnable below, so items is already empty when the
        // new devices arrive.
        clear();
        getApp().getLocalBackend().refresh();
        getApp().getCloudBackend().refresh();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (newMode) {
                    case 1:
                        setCollection(null);
                        restoreDevices();
                        break;
                    case 0:
                        setCollection(app.getLocalBackend());
                        break;
                    case 2:
                        setCollection(app.getCloudBackend());
                        break;
                    default:
                        break;
                }
                mode = newMode;
            }
        });
    }

    // Null or empty text means the unfiltered list is shown.
    public boolean isFiltering() {
        return searchText != null && !searchText.equals("");
    }

    public boolean isSorted() {
        return getSortMode() != 0;
    }

    // Matches the text case-insensitively against name, place, floor and type name of each entry
    // in items, e.g. kit matches place Kitchen. Empty text puts every device into filteredItems,
    // but isFiltering() is then false, so that list is not shown. Devices added to items later
    // reach filteredItems only through another filter() call.
    public void filter(final String text) {
        searchText = text;
        filteredItems.clear();

        for (Verdict verdict : items) {
            Device pushButton = (Device) verdict;
            if (pushButton.getName2().toLowerCase().contains(text.toLowerCase()) ||
                pushButton.getPlace().toLowerCase().contains(text.toLowerCase()) ||
                pushButton.getFloor().toLowerCase().contains(text.toLowerCase()) ||
                pushButton.getTypeName().toLowerCase().contains(text.toLowerCase())) {
                filteredItems.add(pushButton);
            }
        }
        notifyDataSetChanged();
    }

    // keeps the backend list and the stored order in step with a moved row
    public void moveItem(int fromPosition, int toPosition) {
        SettingsStore settings = getApp().getSettingsStore();
        // Adjacent swaps shift the entries in between by one, e.g. moving 1 to 3 swaps (1,2) then
        // (2,3), so the entry at 1 ends at 3 and the entries at 2 and 3 move up. The same
        // positions are used in items, in the backend's device list and, in mode 0, in the stored
        // devices, so all three must be in the same order.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
                Collections.swap(getCollection().getDevices(), i, i + 1);
                if (getMode() == 0) {
                    Collections.swap(settings.getDevices(), i, i + 1);
                }
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
                Collections.swap(getCollection().getDevices(), i, i - 1);
                if (getMode() == 0) {
                    Collections.swap(settings.getDevices(), i, i - 1);
                }
            }
        }
        settings.save();
        // A single move notification matches the net effect of the swaps.
        notifyItemMoved(fromPosition, toPosition);
    }

    // Registers for device changes and events, clears the backend's device snapshots, then calls
    // startSync() and stopSync() in that order.
    public void attachCollection() {
        getCollection().addChangeListener(this);

        getCollection().addEventListener(this);
        getCollection().getDeviceSnapshots().clear();
        getCollection().startSync();
        getCollection().stopSync();
    }

    // Removes only the change listener; detachListener() removes the event listener, and
    // switchMode() does both.
    public void detachCollection() {
        if (getCollection() == null) {
            return;
        }
        getCollection().removeChangeListener(this);
    }

    public void detachListener() {
        if (getCollection() == null) {
            return;
        }
        getCollection().removeEventListener(this);
    }

    public Application_SI getApp() {
        return app;
    }

    // Resets each ignored device's state with updateState(false, false, null) and adds it through
    // addItem(), so each add is posted to the main thread.
    public void restoreDevices() {
        for (Device device : (List<Device>) getApp().getSettingsStore().getIgnoredDevices()) {
            device.updateState(false, false, null);
            addItem(device);
        }
    }

    // Acts only in mode 1: the adapter itself is passed as the collection to remove from the
    // stored ignored devices, then the list is cleared and the settings saved.
    public void removeAllDevices() {
        if (mode != 1) {
            return;
        }
        getApp().getSettingsStore().getIgnoredDevices().removeAll(this);
        clear();
        getApp().getSettingsStore().save();
    }

    public Context getAppContext() {
        return app.getApplicationContext();
    }

    // Null in mode 1.
    public DeviceManager getCollection() {
        return collection;
    }

    // pendingItems empties at once, items on the main thread, after the adds posted before.
    @Override
    public void clear() {
        pendingItems.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read before clearing so the range removed covers every row that the unsorted
                // list showed.
                int size = size();
                items.clear();
                if (isSorted()) {
                    sortAndGroup(getSortMode());
                } else {
                    notifyItemRangeRemoved(0, size);
                }
            }
        });
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onDeviceAdded(Device device) {
        // A device still waiting in pendingItems counts as present, so it only triggers a regroup
        // instead of a second add.
        if (!contains(device)) {
            addItem(device);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sortAndGroup(getSortMode());
                }
            });
        }
    }

    @Override
    public void onEvent(final Device device, final String topic, final Object arg) {
        // The three lookups run on the calling thread, before the posted redraw uses them.
        final int fullIndex = items.indexOf(device);
        final int sortedIndex = sortedItems.indexOf(device);
        final int filteredIndex = filteredItems.indexOf(device);

        // When the device is in items and, if sorted, sits past the first sorted slot, its row is
        // redrawn on the main thread. Otherwise the extfail and remotefail topics raise snackbars.
        if (fullIndex > -1 && (isSorted() && sortedIndex > 0 || !isSorted())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Row chosen with the same precedence as getItemCount(); -1 means the device
                    // is absent from the shown list, e.g. it does not match the filter.
                    int row = isFiltering() ? filteredIndex : isSorted() ? sortedIndex : fullIndex;
                    if (row > -1) {
                        notifyItemChanged(row);
                    }
                }
            });
        } else if (topic.equals("extfail")) {
            listener.showSnackbar(2131821374, (String) arg, 2131821302, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new androidx.appcompat.app.AlertDialog.Builder(v.getContext(), 2131886093)
                        .setTitle(2131821657)
                        .setMessage(2131821656)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                }
            }, null);
        } else if (topic.equals("remotefail")) {
            // Shown only once for the adapter's lifetime because remoteFailShown is never cleared
            // here.
            if (!remoteFailShown) {
                listener.showActionSnackbar(2131822045, 2131821302, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.showDoctorDialog();
                        }
                    }
                }, null);
                remoteFailShown = true;
            }
        }

        // Runs whichever branch above was taken, so these topics always reach the callbacks.
        switch (topic) {
            case "fallback":
                final int state = (int) arg;
                // Fallback states 250 and 254 are not reported; any other state goes to
                // onStateCode() on the main thread. The arg must be an Integer, or the cast
                // throws.
                if (state != 250 && state != 254) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStateCode(device, (int) arg);
                        }
                    });
                }
                break;
            // Both firmware failure notices go to onDeviceNotice() on the calling thread, unlike
            // fallback states; the flag is true only for fw_il_fail.
            case "fw_il_fail": listener.onDeviceNotice(device, true); break;
            case "fw_dl_fail": listener.onDeviceNotice(device, false); break;
        }

    }

}
