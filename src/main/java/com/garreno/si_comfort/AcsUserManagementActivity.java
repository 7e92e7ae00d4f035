package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import command.DeviceCommands;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.DeviceType;

import java.util.Iterator;
import java.util.List;

/**
 * This activity shows the ACS users configured for the device associated with this Activity and
 * allows to add and delete users.
 */
public class AcsUserManagementActivity extends DrawerActivity
		implements UserListAdapter.UndoCallbacks, DeviceManager.EventListener {

	/** Pull-to-refresh layout used to request the users again */
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView userList;
	private UserListAdapter adapter;
	private Handler uiHandler;

	private FloatingActionButton fab;

	private View rootView;

	private Device device;
	private DeviceManager controller;

	/** Iterates the user IDs whose users are still to be requested */
	private Iterator userIdIterator;
	/** Stores the ID of the user requested last */
	private int currentUserId;
	private Snackbar snackbar;
	private int loadedUsers;
	private int totalUsers;
	private Menu navMenu;

	/**
	 * Requests the next remaining user from the device, if there is one.
	 */
	private void loadNextUser() {
		if (userIdIterator != null && userIdIterator.hasNext()) {
			currentUserId = ((int) userIdIterator.next());
			controller.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", currentUserId).payload);
		}
	}

	/**
	 * Requests all users (or at least a list of all user IDs; actual users will be requested by the
	 * loadNextUser() method) from the associated device.
	 */
	private void requestUsers() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Mode 1 gets all users in one reply, which fires "multiuser". Other modes first
				// get the IDs ("acs_got_user_ids") and then each user in turn.
				if (device.getMode() == 1) {
					controller.sendCommand(device, "getMultiUsers");
				} else {
					controller.sendCommand(device, "getUserIds");
				}
			}
		});
	}

	/** Allows UserListAdapter to get the Context this Activity is using */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Displays an "undo" Snackbar. Will dismiss any earlier one before doing that. Used for the
	 * snackbar actions implemented within UserListAdapter.
	 *
	 * @param text              The text to display in the snackbar
	 * @param args              The argument for the text
	 * @param actionText        The text to be used as button text
	 * @param actionClickListener Usually an UndoCallbacks object for the undo function.
	 * @param callback          The callback for the snackbar's events
	 */
	@Override
	public void showUndoSnackbar(int text, String args, int actionText,
								 View.OnClickListener actionClickListener,
								 Snackbar.Callback callback) {
		// Only one undo snackbar is shown at a time.
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
		snackbar = Snackbar.make(rootView, getString(text, args), Snackbar.LENGTH_LONG);
		snackbar.setAction(actionText, actionClickListener);
		snackbar.addCallback(callback);
		snackbar.show();
	}

	/**
	 * Callback that is invoked when the user is dismissed. Sends the delete command to the device
	 * and requests the users again.
	 *
	 * @param index The ID of the user to delete
	 */
	@Override
	public void deleteUser(int index) {
		// The command name depends on the mode. The list is requested again straight away, without
		// waiting for a reply to the delete.
		controller.sendJson(device, DeviceCommands.paramCommand(
				device.getMode() == 1 ? "deleteMultiUser" : "deleteUser",
				"userid", index).payload);
		if (device.getMode() == 1) {
			controller.sendCommand(device, "getMultiUsers");
		} else {
			controller.sendCommand(device, "getUserIds");
		}
	}

	/**
	 * Handler that takes certain events from the device and updates the interface accordingly.
	 *
	 * @param source The device that sent the event
	 * @param event  The event's type
	 * @param param  An optional parameter for the event
	 */
	@Override
	public void onEvent(Device source, String event, final Object param) {
		// Events from other devices are ignored.
		if (!this.device.equals(source)) return;
		handleDeviceEvent(event);
		switch (event) {
			case "acs_master_type":
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Redraws every row after the master type event.
						adapter.notifyItemRangeChanged(0, adapter.getItemCount());

					}
				});
				break;
			// Fired after we get a reply to "getUserIds"
			case "acs_got_user_ids":
				// Overwrite the iterator with the new IDs from the device
				userIdIterator = device.getUsers().keySet().iterator();
				// Request the first user; the others follow one by one via loadNextUser()
				if (userIdIterator.hasNext()) {
					currentUserId = (int) userIdIterator.next();
					controller.sendJson(device, DeviceCommands.paramCommand("getUser", "userid",
							currentUserId).payload);
				}
				loadedUsers = 0;
				totalUsers = device.getUsers().size();
				break;
			case "multiuser":
				totalUsers = device.getUsers().size();
				// In this mode all users arrive in one reply, so the loaded and total counts are
				// equal and the whole list is reloaded at once.
				loadedUsers = totalUsers;
				Runnable reloadUsersRunnable = new Runnable() {
					@Override
					public void run() {
						adapter.reloadUsers();
					}
				};
				runOnUiThread(reloadUsersRunnable);
				break;
			// Fired for each user received after a "getUser" request
			case "acs_got_user":
				// The count is increased before the check below, so it includes the user just
				// received.
				loadedUsers++;
				// Fire off another request if there are more users to be requested
				loadNextUser();
				// Past the first users, the list is only updated on every fifth and on the last user
				if (totalUsers < 5 || loadedUsers < 5 || loadedUsers % 5 == 0 || loadedUsers == totalUsers) {
					Runnable addOrMoveRunnable = new Runnable() {
						@Override
						public void run() {
							// param carries the ID of the received user and is unboxed as an int.
							adapter.addOrMove(device.getUserCodeList((int) param));
						}
					};
					runOnUiThread(addOrMoveRunnable);
				}
				break;
			case "acs_username_exists":
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(AcsUserManagementActivity.this, 2131886093)
								.setTitle(2131821606).setMessage(getString(2131820855)).setPositiveButton(android.R.string.ok, null).show();
					}
				});
				break;
			case "list_is_full":
				showListFullDialog();
				break;
		}
	}

	/** Shows a dialog that the user list cannot be extended */
	public void showListFullDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Any exception while building or showing the dialog is ignored.
				try {
					new AlertDialog.Builder(AcsUserManagementActivity.this, 2131886093)
							.setTitle(2131820844)
							.setMessage(getString(2131820852)).setPositiveButton(android.R.string.ok, null).show();

				} catch (Exception e) {

				}
			}
		});
	}
	/**
	 * Handles the device's back button, closing the drawer if open or leaving the activity
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawerLayout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492905);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		//noinspection ConstantConditions
		actionBar.setDisplayHomeAsUpEnabled(true);

		uiHandler = new Handler(Looper.getMainLooper());
		rootView = findViewById(R.id.coordinator);
		Bundle extras = getIntent().getExtras();
		Application_SI app = (Application_SI) getApplication();
		if (extras != null) {
			// io_type 0 selects the local backend. Any other value selects the cloud backend.
			controller = extras.getInt("io_type") ==
					0 ? app.getLocalBackend() : app.getCloudBackend();
			Device deviceParam = Device.fromJson(this, extras.getString("device"));
			device = controller.getDevice(deviceParam);
		}

		fab = findViewById(R.id.fabBotton);

		userList = findViewById(R.id.userlistView);
		adapter = new UserListAdapter(this, this, app, controller, device);

		SwipeCallback touchCallback = new SwipeCallback(adapter);

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
		itemTouchHelper.attachToRecyclerView(userList);

		userList.setAdapter(adapter);

		refreshLayout = findViewById(R.id.userlistRefreshLayout);
		refreshLayout.setColorSchemeResources(2131099734, 2131099735);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refreshing is refused while a deletion can still be undone, and the spinner is
				// stopped at once.
				if (adapter.isUndoPending()) {
					refreshLayout.setRefreshing(false);
				} else {
					// Request the users and hide the loading bar after a fixed delay
					requestUsers();
					// The spinner is hidden after a fixed 1500 ms, whether or not the device has
					// answered.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					}, 1500);
				}
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit stays 10 in mode 1 or while the master sub-device is offline. It also
				// stays 10 for device types not listed below.
				int limit = 10;
				if (device.getMode() != 1 && device.getSubDevice(device.getMasterId()).isOnline()) {
					boolean acsOnlyModeWithIoModule = false;
					// A single IO_MODULE_2_2 among the ACS devices is enough to raise the limit to
					// 200, whatever the device type.
					for (AcsDevice acsDevice : (List<AcsDevice>) device.getSubDevices()) {
						if (acsDevice.getType() == DeviceType.IO_MODULE_2_2) {
							acsOnlyModeWithIoModule = true;
						}
					}

					if (!acsOnlyModeWithIoModule) {
						switch (device.getMasterDevice().getType()) {
							case GENIUS_2_2_B: limit = 200;
								break;
							case GENIUS_2_2_A: limit = 50;
								break;
							case A_OPENER_2_2: limit = 30;
								break;
						}
					} else {
						limit = 200;
					}
				}
				// The full dialog is shown only when the user count equals the limit exactly.
				if (device.getUsers().size() == limit) {
					showListFullDialog();
				} else {
					if (device.canAddUser()) {
						Intent startActi = new Intent(getApplicationContext(),
							AcsUserAddActivity.class);
						startActi.putExtra("device", device.toString());
						// Uses the same encoding read in onCreate: 0 for the local backend, 1
						// otherwise.
						startActi.putExtra("io_type", controller == app.getLocalBackend()
								? 0 : 1);
						startActivity(startActi);
					} else {
						new AlertDialog.Builder(AcsUserManagementActivity.this, 2131886093)
								.setTitle(2131821093)
								.setMessage(2131821092).setPositiveButton(android.R.string.ok, null).show();
					}

				}
			}
		});

		NavigationView navigationView = findViewById(R.id.drawer_nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navMenu = navigationView.getMenu();

		// Trigger the call back to request the ACS user list
		requestUsers();
	}

	/**
	 * Handle menu items' click
	 * @param item The selected menu item
	 * @return A boolean indicating whether the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home item acts like the back button
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Handles the pause state by removing the event listener */
	@Override
	public void onPause() {
		super.onPause();
		// Events that arrive while paused are not seen here. onResume catches up by reloading from
		// the device and continuing the load.
		controller.removeEventListener(this);
	}

	/** Handles the resume state by reloading users and adding the event listener */
	@Override
	protected void onResume() {
		super.onResume();
		adapter.reloadUsers();
		controller.addEventListener(this);
		// Continues a one-by-one load that was cut off while paused, from where the iterator
		// stopped.
		loadNextUser();
	}

	/**
	 * Callback class handling the swipe functionality implemented within the user list. Asks for
	 * confirmation before a swiped away user is removed.
	 */
	private class SwipeCallback extends ItemTouchHelper.Callback {

		private final UserListAdapter adapter;

		private SwipeCallback(UserListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
							  RecyclerView.ViewHolder target) {
			return true;
		}

		@Override
		public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
			// The user with ID 0 is never removed by swiping. An information dialog is shown, and
			// the list is reloaded.
			if (adapter.getItem(viewHolder.getAdapterPosition()).getIndex() == 0) {
				new AlertDialog.Builder(AcsUserManagementActivity.this, 2131886093)
						.setTitle(2131820566)
						.setMessage(getString(2131820565))
						.setPositiveButton(android.R.string.ok, null)
						.show();
				adapter.reloadUsers();
			} else {
				new AlertDialog.Builder(AcsUserManagementActivity.this, 2131886093)
						.setTitle(2131820567)
						.setMessage(
								getString(2131820572,
										AcsUserManagementActivity.this.adapter.getItem(viewHolder.getAdapterPosition()).getName()))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The user is removed only after confirmation. Cancelling reloads
								// the list.
								adapter.removeWithUndo(viewHolder.getAdapterPosition());
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								adapter.reloadUsers();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								adapter.reloadUsers();
							}
						}).show();
			}
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView,
									RecyclerView.ViewHolder viewHolder) {
			// Items can always be dragged up and down. Swiping is disabled while an undo is
			// pending.
			return ItemTouchHelper.Callback.makeMovementFlags(
					ItemTouchHelper.UP | ItemTouchHelper.DOWN,
					adapter.isUndoPending() ? 0 :
							ItemTouchHelper.START | ItemTouchHelper.END);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

	}
}
