/*
 * Hosts the password-change fragment and answers its PasswordChangeHost queries from the intent
 * extras. It always uses the app's local backend. The device is read from the "item" extra when it
 * is first asked for. The role flags and credentials are read in onCreate, and the fragment reads
 * them back through the getters.
 */
package com.garreno.si_comfort;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SettingsStore;

public class PasswordChangeActivity extends DrawerActivity implements PasswordChangeActivityFragment.PasswordChangeHost {

	private DeviceManager backend;
	private Device device;

	private boolean admin;
	private boolean acsAdmin;
	private boolean acsUser;

	private String password;
	private String username;

	@Override
	public boolean isAcsUser() {
		return acsUser;
	}

	@Override
	public void close() {
		finish();
		
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public boolean isAcsAdmin() {
		return acsAdmin;
	}


	@Override
	public DeviceManager getBackend() {
		return backend;
	}

	/**
	 * Parses and looks up the device on the first call only, then returns the cached one. onCreate
	 * calls this before the layout exists. Without an "item" extra it returns null.
	 */
	@Override
	public Device getDevice() {
		if(device == null && getIntent().getExtras().containsKey("item")) {
			Device tmpDevice = Device.fromJson(this, getIntent().getExtras().getString("item"));
			device = backend.getDevice(tmpDevice);
		}
		return device;
	}

	/**
	 * Picks the old password to prefill, in this order. An ACS admin gets null, and the fragment
	 * hides that field. Another admin gets the "pw" extra. A device with no stored password gets
	 * the default_password string. Any other case gets the device's stored password.
	 */
	@Override
	public String getPasswordValue() {
		if(isAcsAdmin()) {
			return null;
		} else if(isAdmin()) {
			return password;
		} else if(!getDevice().hasPassword()) {
			return getString(R.string.default_password);
		} else {
			return getDevice().getPassword();
		}
	}

	@Override
	public SettingsStore getRequestQueue() {
		return ((Application_SI)getApplication()).getSettingsStore();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application_SI app = (Application_SI) getApplication();
		// The backend is set before getDevice is called below, because getDevice looks the device
		// up in it.
		backend = app.getLocalBackend();

		// Read before setContentView: the layout's fragment builds its view from these flags.
		if (getIntent().getExtras() != null) {
			admin = getIntent().getExtras().getBoolean("admin");
			// Multiuser devices get the same generic title for admins and users. Other devices get
			// the admin or the user title.
			setTitle(getDevice().isMultiUser() ? R.string.title_activity_password : (admin ? R.string.change_admin_password : R.string.change_user_password));
			acsUser = getIntent().getExtras().getBoolean("acs_user");
			acsAdmin = getIntent().getExtras().getBoolean("acs_admin");
			username = getIntent().getExtras().getString("username");
			password = getIntent().getExtras().getString("pw");
		}

		setContentView(R.layout.activity_password_change);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

}
