/*
 * Lists the external devices attached to one parent device, taken from the local or cloud backend
 * picked by the "io" extra, and lets the user add, rename and remove them. On resume the activity
 * registers as the backend's event listener and refreshes; matching "ext" or "enocean" events then
 * rebuild the adapter on the main thread from the parent's external devices, or from its connected
 * devices in saved mode. The add button either opens an animated menu of three types that each
 * start EnOceanAddActivity, or reopens this activity in saved mode for the same parent. Swiping a
 * row removes it behind a snackbar undo, and only when the snackbar closes without undo is a
 * removal command sent and the device's images deleted. DeviceAdapter is both the RecyclerView
 * adapter and a List<Device> whose add, set, remove and clear methods post the matching change
 * notifications.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import command.DeviceCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Activity to list and manage external EnOcean devices,
 * scan for devices and confirm them
 */
public class ExternalDevicesActivity extends DrawerActivity implements DeviceManager.EventListener {

	/**
	 * Set in onCreate from the "io" extra, where 0 selects the local backend and 1 the cloud
	 * backend; every later command and listener registration goes through it.
	 */
	DeviceManager backend;
	/**
	 * The parent device whose external devices are shown, the backend's own instance looked up in
	 * onCreate; onEvent ignores events for any other device, and click and swipe handlers send
	 * their commands to it.
	 */
	Device device;

	private RecyclerView deviceList;
	private DeviceAdapter adapter;

	private View coordinator;

	private FloatingActionButton addButton;
	private View menuBackdrop, menuContainer;
	private View optionType0, optionType0Label;
	private View optionType1, optionType1Label;
	private View optionType2, optionType2Label;

	/**
	 * If set to true, this activity shows devices pending confirmation,
	 * otherwise it shows all already confirmed devices
	 */
	boolean savedMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131492913);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		coordinator = findViewById(R.id.coordinator);

		addButton = findViewById(R.id.fab);

		menuBackdrop = findViewById(R.id.menu_backdrop);
		menuContainer = findViewById(R.id.menu_container);
		optionType0 = findViewById(R.id.type_0);
		optionType0Label = findViewById(R.id.type_0_label);
		optionType1 = findViewById(R.id.type_1);
		optionType1Label = findViewById(R.id.type_1_label);
		optionType2 = findViewById(R.id.type_2);
		optionType2Label = findViewById(R.id.type_2_label);


		// A missing extra or a value other than 0 or 1 leaves backend unset.
		if(getIntent().hasExtra("io")) {
			switch (getIntent().getIntExtra("io", 0)) {
				case 0: backend = ((Application_SI) getApplication()).getLocalBackend();
					break;
				case 1: backend = ((Application_SI) getApplication()).getCloudBackend();
					break;
			}
		}

		// retrieve the device via the intent
		if(getIntent().hasExtra("item")) {
			// The decoded JSON only serves as a lookup key. The object kept in device is the one
			// the backend returns, and onEvent drops events for any device not equal to it.
			Device d = Device.fromJson(this, getIntent().getStringExtra("item"));
			device = backend.getDevice(d);
		}

		// Saved mode hides the add button and, in refreshDevices, asks the backend for candidate
		// devices; the other mode shows what the parent already lists.
		if(getIntent().hasExtra("saved")) {
			if(getIntent().getBooleanExtra("saved", false)) {
				getSupportActionBar().setTitle(2131821379);
				savedMode = true;
				addButton.hide();
			} else {
				getSupportActionBar().setTitle(2131821360);
				savedMode = false;
				addButton.show();
			}
		}


		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below the limit, bridges open the menu of the kinds they scan for (sensor, handle,
				// button). Other devices reopen this screen in saved mode for the same parent, where
				// a device is picked from the available ones.
				if (device.getExternalDevices().size() < device.getMaxExternalDevices()) {
					if (device.isBridge()) {
						// bridges must scan for external devices
						setMenuExpanded(true);
					} else {
						// limit has not been reached, add a new external device
						Intent intent = new Intent(ExternalDevicesActivity.this, ExternalDevicesActivity.class);
						intent.putExtra("saved", true);
						intent.putExtra("item", getIntent().getStringExtra("item"));
						intent.putExtra("io", getIntent().getIntExtra("io", 0));
						startActivity(intent);
					}
				} else {
					// limit has been reached
					AlertDialog.Builder box;
					// The check is size against the limit, so with a limit of 1 and one device
					// attached the add is refused; a limit of 1 gets its own title and message,
					// any other limit the shared one.
					if (device.getMaxExternalDevices() == 1) {
						box = new AlertDialog.Builder(ExternalDevicesActivity.this)
								.setTitle(2131821366);
						box.setMessage(2131821365).setPositiveButton(android.R.string.ok, null)
								.show();
					} else {
						box = new AlertDialog.Builder(ExternalDevicesActivity.this)
								.setTitle(2131821438);
						box.setMessage(2131821437).setPositiveButton(android.R.string.ok, null)
								.show();
					}
				}
			}
		});

		menuBackdrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuExpanded(false);
			}
		});

		// The three menu listeners differ only in the "dev_type" they send, 0, 1 or 2; each closes
		// the menu first and forwards the parent's JSON as "parent" together with the same "io"
		// value.
		View.OnClickListener onClick0 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuExpanded(false);
				Intent intent = new Intent(ExternalDevicesActivity.this, EnOceanAddActivity.class);
				intent.putExtra("parent", getIntent().getStringExtra("item"));
				intent.putExtra("io", getIntent().getIntExtra("io", 0));
				intent.putExtra("dev_type", 0);
				startActivity(intent);
			}
		};

		// The icon and its label share one listener so a tap on either starts the same add.
		optionType0.setOnClickListener(onClick0);
		optionType0Label.setOnClickListener(onClick0);

		View.OnClickListener onClick1 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuExpanded(false);
				Intent intent = new Intent(ExternalDevicesActivity.this, EnOceanAddActivity.class);
				intent.putExtra("parent", getIntent().getStringExtra("item"));
				intent.putExtra("io", getIntent().getIntExtra("io", 0));
				intent.putExtra("dev_type", 1);
				startActivity(intent);
			}
		};

		optionType1.setOnClickListener(onClick1);
		optionType1Label.setOnClickListener(onClick1);

		View.OnClickListener onClick2 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuExpanded(false);
				Intent intent = new Intent(ExternalDevicesActivity.this, EnOceanAddActivity.class);
				intent.putExtra("parent", getIntent().getStringExtra("item"));
				intent.putExtra("io", getIntent().getIntExtra("io", 0));
				intent.putExtra("dev_type", 2);
				startActivity(intent);
			}
		};

		optionType2.setOnClickListener(onClick2);
		optionType2Label.setOnClickListener(onClick2);



		deviceList = findViewById(R.id.deviceList);

		adapter = new DeviceAdapter();
		deviceList.setAdapter(adapter);

		// Wiring the adapter through SwipeCallback gives each row swipe-to-remove.
		ItemTouchHelper touchHelper = new SwipeTouchHelper(adapter);
		touchHelper.attachToRecyclerView(deviceList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Hands the activity itself to the backend as the listener's context.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is registered only between onResume and onPause, so events while paused are
		// missed; onResume makes up for them by refreshing.
		backend.removeEventListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		backend.addEventListener(this);
		refreshDevices();
	}

	/**
	 * In saved mode the list arrives later as a backend event in answer to "getDevices"; otherwise
	 * the data already held by device is used at once by calling onEvent with "ext", which posts
	 * the rebuild.
	 */
	private void refreshDevices() {
		if(savedMode)
			backend.sendCommand(device, "getDevices");
		else
			onEvent(device, "ext", null);
	}

	private boolean deleteDeviceImages(Device device) {
		// The three files share the serial as their base name: serial "A1" gives A1.jpg,
		// A1_crop.jpg and A1_thumb.jpg in the app's pictures directory. Files that do not exist
		// are skipped.
		File img = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				device.getSerial() + ".jpg");
		File crop = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				device.getSerial() + "_crop.jpg");
		File thumb = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				device.getSerial() + "_thumb.jpg");

		if(img.exists())
			img.delete();
		if(crop.exists())
			crop.delete();
		if(thumb.exists())
			thumb.delete();

		return true;
	}

	@Override
	public void onEvent(Device dev, String event, Object data) {
		if(!dev.equals(device))
			return;

		// Shared handling in DrawerActivity runs for every matching event before the cases below;
		// events without a case here end after it.
		super.handleDeviceEvent(event);

		switch (event) {
			case "extrem":
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						new AlertDialog.Builder(ExternalDevicesActivity.this).setTitle(2131821362).setMessage(2131821361)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				});
				break;
			case "enocean":
			case "ext":
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// Clearing before adding makes each event a full rebuild, so the rows
						// always mirror the device's current list; a null list leaves the view
						// empty.
						adapter.clear();
						if(savedMode) {
							// Saved mode shows the connected devices, from which one is picked to
							// add; the other mode shows the parent's external devices.
							if (device.getConnectedDevices() != null) {
								for (Device d : (List<Device>) device.getConnectedDevices())
									adapter.addDevice(d);
							}
						} else {
							if (device.getExternalDevices() != null) {
								for (Device d : (List<Device>) device.getExternalDevices()) {
									adapter.addDevice(d);
								}
							}
						}
					}
				});
				break;
			case "error":
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(ExternalDevicesActivity.this,
								2131886093).setTitle(2131821609)
								.setMessage(2131821607)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				});
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The backdrop's visibility serves as the menu-open flag: it turns visible at the start of
		// expanding and gone only when the collapse animation ends.
		if(menuBackdrop.getVisibility() == View.VISIBLE) {
			setMenuExpanded(false);
		} else {
			super.onBackPressed();
		}
	}

	private void setMenuExpanded(boolean expanded) {
		// Expanding rotates the button by 135 degrees, starts the menu at half scale and shifted
		// down, then animates it to full size while the backdrop fades in from transparent;
		// collapsing runs the same steps in reverse.
		if(expanded) {
			addButton.animate()
					.rotation(45 + 90)
					.setInterpolator(new FastOutSlowInInterpolator())
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();

			menuContainer.setScaleY(0.5f);
			menuContainer.setScaleX(0.5f);
			// The pivot is the button's centre in its parent, so the menu grows out of the button:
			// left 900 and width 168 give a pivot x of 900 + 84 = 984.
			menuContainer.setPivotX(addButton.getLeft() + addButton.getWidth()/2);
			menuContainer.setPivotY(addButton.getTop() + addButton.getHeight()/2);
			menuContainer.setTranslationY(getResources().getDimension(2131165297));
			menuBackdrop.setAlpha(0.f);
			// The backdrop is made visible before its fade so that it catches taps at once, and a
			// tap collapses the menu.
			menuBackdrop.setVisibility(View.VISIBLE);
			menuBackdrop.animate()
					.alpha(1.f)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(new FastOutSlowInInterpolator()).start();

			menuContainer.animate()
					.scaleY(1.f)
					.scaleX(1.f)
					.translationY(0)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(new FastOutSlowInInterpolator());
		} else {
			addButton.animate()
					.rotation(0)
					.setInterpolator(new FastOutSlowInInterpolator())
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

			menuBackdrop.setPivotX(addButton.getLeft() + addButton.getWidth()/2);
			menuBackdrop.setPivotY(addButton.getTop() + addButton.getHeight()/2);
			menuBackdrop.animate()
					.alpha(0.f)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(new FastOutSlowInInterpolator());

			menuContainer.animate()
					.scaleY(0.5f)
					.scaleX(0.5f)
					.translationY(getResources().getDimension(2131165297))
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(new FastOutSlowInInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							// Hiding the backdrop only after the collapse ends keeps it covering
							// the screen until the menu has shrunk back.
							menuBackdrop.setVisibility(View.GONE);
						}
					});
		}
	}


	/**
	 * Inner class for ItemTouchHelper which implements callbacks
	 * for swipe-to-dismiss functionality
	 */
	private class SwipeCallback extends ItemTouchHelper.Callback {

		/**
		 * Reset before the confirmation dialog and set when the user confirms; the dismiss handler
		 * reads it to decide whether the row must be redrawn.
		 */
		private boolean undoRequested = false;

		DeviceAdapter adapter;

		public SwipeCallback(DeviceAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView,
		                            RecyclerView.ViewHolder viewHolder) {
			// Rows can be swiped towards either side; no drag direction is given, and onMove
			// returning false means rows are never reordered.
			return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
							  RecyclerView.ViewHolder viewHolder,
		                      RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
			// The position is captured now because the confirmation callback runs later and
			// removes by this index.
			final int position = viewHolder.getAdapterPosition();
			final Device dev = adapter.get(position);

			// if the device has not yet been confirmed, ask user again
			if(!dev.isAssociated() || dev.isConfirmed()) {
				// Unassociated or already confirmed devices go straight to the undoable removal;
				// associated but unconfirmed ones need the dialog first.
				adapter.removeWithUndo(position);
			} else {

				undoRequested = false;

				new AlertDialog.Builder(ExternalDevicesActivity.this).setTitle(2131821364)
						.setMessage(2131821363)
						.setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								undoRequested = true;
								adapter.removeWithUndo(position);
							}
						})
						.setNegativeButton(2131821288, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// reset the device row manually, because swipe was interrupted
								// by the dialog, after a short delay
								new android.os.Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!undoRequested)
											adapter.notifyDataSetChanged();
									}
								}, 100);
							}
						}).show();
			}
		}
	}


	/**
	 * ItemTouchHelper set up with the swipe callback
	 */
	private class SwipeTouchHelper extends ItemTouchHelper {

		public SwipeTouchHelper(DeviceAdapter adapter) {
			// The callback gets the same adapter that backs the list, so swipes act on its
			// positions.
			super(new SwipeCallback(adapter));
		}

	}


	/**
	 * Device adapter.
	 *
	 * This class provides access to a list of devices via RecyclerView,
	 * and implements modification of the underlying collection
	 */
	public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> implements List<Device> {

		public class DeviceViewHolder extends RecyclerView.ViewHolder {

			public ImageView icon;
			public TextView titleView;
			public TextView subtitleView;
			public TextView badgeView;

			/**
			 * Looks up the row's views once, so binding only sets their content.
			 */
			public DeviceViewHolder(View view) {
				super(view);

				this.icon = view.findViewById(R.id.icon);
				this.titleView = view.findViewById(R.id.name);
				this.subtitleView = view.findViewById(R.id.device_info);
				this.badgeView = view.findViewById(R.id.badge);
			}

		}

		/**
		 * The activity this adapter belongs to, used by the row click listeners
		 */
		final ExternalDevicesActivity activity = ExternalDevicesActivity.this;

		/**
		 * The list behind both the RecyclerView and the List interface; every List method
		 * delegates to it.
		 */
		private List<Device> devices;

		/**
		 * If there is a pending undo action, this value will be true
		 */
		private boolean undoPending = false;

		public DeviceAdapter() {
			devices = new ArrayList<Device>();
		}

		@Override
		public DeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(2131492991, parent, false);
			return new DeviceViewHolder(view);
		}

		@Override
		public void onBindViewHolder(DeviceAdapter.DeviceViewHolder holder, final int pos) {
			bindDevice(holder, pos);
		}

		public void bindDevice(DeviceAdapter.DeviceViewHolder holder, final int pos) {
			// Inside the adapter, device is the row's device, while
			// ExternalDevicesActivity.this.device is the parent whose kind picks the layout.
			final Device device = get(pos);

			holder.icon.setImageResource(device.getIconRes());

			if(ExternalDevicesActivity.this.device.isBridge())
				holder.titleView.setText(!device.getName2().isEmpty() ? device.getName2() :
						device.getSerial());
			else
				holder.titleView.setText(device.getTypeName());

			// The badge shows whenever a device is unconfirmed or offline, and hides only when it
			// is both confirmed and online.
			holder.badgeView.setVisibility(device.isConfirmed() && device.isOnline() ? View.GONE : View.VISIBLE);

			if(ExternalDevicesActivity.this.device.isBridge()) {
				String place_seperator = "";
				// The separator is only added when both floor and place are non-empty: floor "1"
				// and place "Kitchen" give "1 - Kitchen", while an empty floor yields just
				// "Kitchen".
				if (!device.getFloor().isEmpty() && !device.getPlace().isEmpty()) {
					place_seperator = " - ";
				}
				holder.subtitleView.setText(getString(2131821683, device.getFloor(), place_seperator, device.getPlace()));
			} else
				holder.subtitleView.setText(getString(2131821826) + ": " + device
						.getSerial() + "   " + getString(2131821825) +
						": " + device.getHost() + "   " +
						(savedMode || !device.isConfirmed() ?
								getString(2131821367) :
								getString(2131821368)
						));

			holder.subtitleView.setVisibility(device.isOnline() ? View.VISIBLE : View.GONE);

			// A fresh listener is attached on every bind and carries the holder, so the rename
			// dialog's save reads the row's current adapter position rather than the bind-time
			// one.
			holder.itemView.setOnClickListener(new DeviceRowClickListener(this, device, holder));
		}

		public boolean addDevice(Device device) {
			boolean result = devices.add(device);
			// The new device sits at the last index, so exactly that position is reported as
			// inserted.
			notifyItemInserted(devices.size() - 1);

			return result;
		}

		public void insertDevice(int position, Device device) {
			devices.add(position, device);
			notifyItemInserted(position);
		}

		public Device replaceDevice(int position, Device device) {
			Device oldDevice = devices.set(position, device);
			notifyItemChanged(position);

			return oldDevice;
		}

		/**
		 * The device leaves the list at once, and the command only goes out when the snackbar
		 * closes. Removing position 2 and tapping undo reinserts the same device at position 2,
		 * and no command is sent.
		 */
		public void removeWithUndo(final int pos) {
			final Device device = remove(pos);

			Snackbar snack = Snackbar.make(coordinator, getString(2131821375, device
							.getTypeName())
					, Snackbar.LENGTH_LONG);
			snack.setAction(2131821301, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertDevice(pos, device);
					undoPending = true;
				}
			});
			snack.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					// The add button was hidden while the snackbar showed; it returns when the
					// snackbar closes, except in saved mode where it stays hidden.
					if(!savedMode)
						addButton.show();
					if(undoPending)
						undoPending = false;
					else {
						// send device removal command
						backend.sendJson(ExternalDevicesActivity.this.device,
								(ExternalDevicesActivity.this.device.isBridge()
										? DeviceCommands.removeDevice(device.getVariant(), device.getSerial())
										: DeviceCommands.removeExternalDevice(device.getSerial())).payload);

						deleteDeviceImages(device);
					}
				}
			});
			snack.show();
			// Hiding the button keeps it clear of the snackbar while the snackbar is shown.
			addButton.hide();
		}



		@Override
		public Object[] toArray() {
			return devices.toArray();
		}

		@Override
		public <T> T[] toArray(T[] ts) {
			return devices.toArray(ts);
		}

		@Override
		public boolean add(Device device) {
			return addDevice(device);
		}

		@Override
		public void add(int i, Device device) {
			insertDevice(i, device);
		}

		@Override
		public boolean addAll(int i, Collection<? extends Device> collection) {
			boolean result;
			result = devices.addAll(i, collection);
			notifyItemRangeInserted(i, collection.size());

			return result;
		}

		@Override
		public boolean addAll(Collection<? extends Device> collection) {
			// The start is read before the add, so with 3 rows and 2 new devices the range
			// reported is positions 3 to 4.
			int start = devices.size();
			boolean result = devices.addAll(collection);
			notifyItemRangeInserted(start, collection.size());

			return result;
		}

		@Override
		public void clear() {
			devices.clear();
			notifyDataSetChanged();
		}

		@Override
		public boolean contains(Object o) {
			return devices.contains(o);
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			return devices.containsAll(collection);
		}

		@Override
		public Device get(int i) {
			return devices.get(i);
		}

		@Override
		public int indexOf(Object o) {
			return devices.indexOf(o);
		}

		@Override
		public boolean isEmpty() {
			return devices.isEmpty();
		}

		@Override
		public Iterator<Device> iterator() {
			return devices.iterator();
		}

		@Override
		public int lastIndexOf(Object o) {
			return devices.lastIndexOf(o);
		}

		@Override
		public ListIterator<Device> listIterator() {
			return devices.listIterator();
		}

		@Override
		public ListIterator<Device> listIterator(int i) {
			return devices.listIterator(i);
		}

		@Override
		public Device remove(int i) {
			Device d = devices.remove(i);
			notifyItemRemoved(i);

			return d;
		}

		@Override
		public boolean remove(Object o) {
			// The index is taken before removing so the notification names the row that was
			// actually removed; -1 means the object is absent, and nothing changes or is notified.
			int pos = indexOf(o);
			if(pos > -1) {
				boolean result = devices.remove(o);
				notifyItemRemoved(pos);

				return result;
			} else
				return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			// The removed positions are not known one by one here, so the whole list is refreshed.
			boolean result = devices.removeAll(collection);
			notifyDataSetChanged();

			return result;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			// As with removeAll, any rows may go, so the whole list is refreshed.
			boolean result = devices.retainAll(collection);
			notifyDataSetChanged();

			return result;
		}

		@Override
		public Device set(int i, Device device) {
			return replaceDevice(i, device);
		}

		@Override
		public int size() {
			return devices.size();
		}

		@Override
		public List<Device> subList(int start, int end) {
			return devices.subList(start, end);
		}

		@Override
		public int getItemCount() {
			return this.size();
		}

	}

}
