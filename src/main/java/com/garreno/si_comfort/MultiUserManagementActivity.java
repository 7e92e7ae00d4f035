/*
 * Shows a device's users in a list where a row can be swiped away to delete it or dragged to
 * reorder it, the list can be pulled to refresh, and a floating button opens
 * MultiUserDetailActivity to add a user. The intent extras pick the local or cloud backend and
 * carry the device as JSON, which is looked up in that backend. In onResume the activity registers
 * as the backend's event listener, and in onPause it removes itself. A "multiuser" event for this
 * device reloads the adapter on the UI thread, and "list_is_full" shows a dialog.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.UserListAdapter;

import command.DeviceCommands;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

public class MultiUserManagementActivity extends DrawerActivity implements DeviceManager.EventListener  {

	/**
	 * Kept as a field because onResume parses the "device" JSON from these extras again each time
	 * the activity resumes.
	 */
	private Bundle extras;
	private DeviceManager backend;
	private Device device;

	private RecyclerView userList;
	private UserListAdapter adapter;

	private SwipeRefreshLayout refreshLayout;
	private FloatingActionButton addButton;

	/**
	 * Main-looper handler made in onCreate. refreshUsers and the timeout that stops the refresh
	 * spinner both post through it.
	 */
	private Handler handler;

	private Menu menu;

	/**
	 * Gets this {@link Activity}'s {@link Context}
	 *
	 * @return the {@link Context} of this {@link Activity}
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Only sends "getMultiUsers" and does not wait for a reply. The list changes only when onEvent
	 * reloads the adapter.
	 */
	private void refreshUsers() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				backend.sendCommand(device, "getMultiUsers");
			}
		});
	}

	/**
	 * Posts to the main looper so the dialog is built on the UI thread whichever thread onEvent
	 * runs on. Any exception thrown while building or showing the dialog is swallowed, so a
	 * failure shows nothing and does not crash.
	 */
	public void showListFullDialog() {
		final Handler handler = new Handler(
				Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					new AlertDialog.Builder(MultiUserManagementActivity.this, R.style.BasicDialog)
							.setTitle(R.string.info_title)
							.setMessage(getString(R.string.list_is_full))
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} catch (Exception ignored) {
				};
			}
		});
	}



	@Override
	public void onEvent(Device device, String eventName,
							   Object data) {
		// Events for any other device are dropped before the base class sees them. The match uses
		// Device.equals against the instance loaded in onCreate or onResume.
		if(!this.device.equals(device)) {
			return;
		}
		// Every event for this device goes to DrawerActivity's handling first, and only then to
		// the cases below.
		super.handleDeviceEvent(eventName);

		switch (eventName) {
			case "multiuser":
				// Changes to the adapter are made on the UI thread, because onEvent may be called
				// from another thread.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.reloadUsers();
					}
				});
				break;
			case "list_is_full":
				showListFullDialog();
				break;

		}

	}

	@Override
	public void onBackPressed() {
		// Close the navigation drawer, if opened
		DrawerLayout drawer =  findViewById(R.id.drawer);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiuser_management);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must exist before onResume runs, because onResume calls refreshUsers, which posts
		// through this handler.
		handler = new Handler(Looper.getMainLooper());

		// Unpack all args
		extras = getIntent().getExtras();
		Application_SI app = ((Application_SI) getApplication());
		// An io_type of 0 picks the local backend, and any other value picks the cloud one. The
		// add button writes this mapping back when it starts the detail screen.
		if(extras != null) {
			// Select local or cloud backend
			backend = extras.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
			// Load associated device from backend
			Device tmpDevice = Device.fromJson(this, extras.getString("device"));
			// The parsed JSON device is used only to ask the backend for its device, and the
			// backend's result is kept.
			device = backend.getDevice(tmpDevice);
		}

		addButton =  findViewById(R.id.fab);

		userList =  findViewById(R.id.user_list);
		userList.setHasFixedSize(true);

		adapter = new UserListAdapter(this, app, backend, device);
		// The callback gets the same adapter as the list, so drags and swipes change the rows that
		// are on screen.
		UserSwipeCallback itemTouchHelperCallback = new UserSwipeCallback(adapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
		itemTouchHelper.attachToRecyclerView(userList);
		userList.setAdapter(adapter);

		refreshLayout =  findViewById(R.id.user_refresh);
		refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshUsers();
				// The spinner stops after 1500 ms whether or not a reply has come, so the refresh
				// gesture never leaves it spinning.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}
				}, 1500);
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the device refuses another user, only an info dialog is shown and no screen
				// is opened.
				if(device.canAddUser()) {
					Intent config = new Intent(getApplicationContext(), MultiUserDetailActivity.class);
					config.putExtra("device", device.toString());
					// Compares instances: 0 only if this activity holds the app's local backend
					// object, and 1 otherwise.
					config.putExtra("io_type", backend == app.getLocalBackend() ? 0 : 1);
					config.putExtra("add_user", true);
					startActivity(config);
				} else {
					new AlertDialog.Builder(MultiUserManagementActivity.this, R.style.BasicDialog)
							.setTitle(R.string.cannot_add_user)
							.setMessage(R.string.cannot_add_user_message)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}
		});
		NavigationView navigationView =  findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		menu = navigationView.getMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Paired with the registration in onResume, so no events reach this activity while it is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Deregister listener while paused
		backend.removeEventListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes first, then reloads the device, then registers the listener. Events sent
		// before addEventListener runs are not seen here.
		refreshUsers();
		// Reload device from backend
		Device tmpDevice = Device.fromJson(this, extras.getString("device"));
		device = backend.getDevice(tmpDevice);
		// Register device listener to receive device events
		backend.addEventListener(this);
	}

	/**
	 * Lets a row be dragged up or down to reorder it and swiped left or right to delete it.
	 */
	private class UserSwipeCallback extends ItemTouchHelper.Callback {
		private final UserListAdapter adapter;

		public UserSwipeCallback(UserListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView,
									RecyclerView.ViewHolder viewHolder) {
			// Drag vertically, swipe horizontally
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
					ItemTouchHelper.START | ItemTouchHelper.END);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
							  RecyclerView.ViewHolder source,
							  RecyclerView.ViewHolder target) {
			// Reorders only the adapter. This callback sends no command to the device.
			adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
			// A user with index 0 counts as the admin and can't be deleted. reloadUsers redraws
			// the list so the row that was swiped away comes back.
			if(adapter.getItem(viewHolder.getAdapterPosition()).getIndex() ==0) {
				// Do not allow deleting admin!
				new AlertDialog.Builder(MultiUserManagementActivity.this, R.style.BasicDialog)
						.setTitle(R.string.cannot_delete_admin_title)
						.setMessage(getString(R.string.cannot_delete_admin_message))
						.setPositiveButton(android.R.string.ok, null)
						.show();
				adapter.reloadUsers();
			} else {
				// Sends "deleteMultiUser" with the user's index as "userid", then removes the row
				// at once without waiting for a reply.
				backend.sendJson(device, DeviceCommands.paramCommand("deleteMultiUser",
						"userid", adapter.getItem(viewHolder.getAdapterPosition())
								.getIndex()).payload);
				adapter.removeItem(viewHolder.getAdapterPosition());
			}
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
