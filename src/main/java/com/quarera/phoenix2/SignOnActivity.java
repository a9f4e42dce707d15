/*
 * Runs the sign-on screen, where a clerk types a code that is checked against the clerks in the
 * loaded program configuration. A match resets order tracking and opens the main screen. The
 * options menu opens preferences, downloads the configuration, starts an update after a storage
 * permission check, or sends a registration request. Each time the screen resumes, the shared
 * Bluetooth connection is closed.
 */
package com.quarera.phoenix2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.bluetooth.BluetoothConnection;
import app.menu.ApkDownloadTask;
import app.model.ConfigDownloadTask;
import app.model.OrderLine;
import app.model.ProgramConfig;
import app.order.Bill;
import app.order.OrderTrack;
import app.order.ServerRequestTask;
import base.BaseActivity;

import java.io.IOException;
import java.util.List;

public class SignOnActivity extends BaseActivity
{
	/**
	 * Kept from onCreateOptionsMenu so the hardware Menu key can open the overflow entry; it stays
	 * null until the menu has been created.
	 */
	private Menu optionsMenu;
	private EditText clerkCodeField;
	private Button signOnButton;

	private void onSignOnClick(View view)
	{
		signIn();
	}

	private void onClerkFocusChanged(View view, boolean hasFocus)
	{
		if (hasFocus)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private boolean onClerkEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		// The Go key goes through the button's click, which is the same path as tapping Sign On.
		// Returning true consumes every editor action, including ones other than Go.
		if (actionId == EditorInfo.IME_ACTION_GO)
			signOnButton.performClick();

		return true;
	}

	public void startApkDownload(String[] params)
	{
		new ApkDownloadTask(this, params);
	}

	/**
	 * The clerk code is compared with each clerk's code. The matching clerk's 1-based position
	 * becomes the clerk number. The field is cleared whether or not a clerk matched.
	 */
	public void signIn()
	{
		String password = clerkCodeField.getText().toString();
		// Empty input returns early, before the clear below runs.
		if (password.isEmpty())
			return;

		List<OrderLine> clerks = ProgramConfig.instance().getClerks();
		for (int i=0; i<clerks.size(); ++i)
		{
			if (password.equals(clerks.get(i).getCode()))
			{
				OrderTrack orderTrack = OrderTrack.getInstance();
				// Existing order state is cleared before the clerk number is set, so nothing from
				// a previous session carries over.
				orderTrack.clear();
				orderTrack.setClerk(i + 1);

				startActivity(new Intent(this, MainActivity.class));
				// The first clerk with a matching code wins; later clerks with the same code are
				// never reached.
				break;
			}
		}

		clerkCodeField.setText("");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent)
	{
		// see if the option menu is activated via the keyboard's 'Menu' key
		int action = keyEvent.getAction();
		if (action == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			if (optionsMenu != null)
				optionsMenu.performIdentifierAction(R.id.overflow_options, 0);

			// The Menu key release is consumed even when no menu exists yet.
			return true;
		}

		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	public void onBackPressed()
	{
		// disable the back button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_on);

		setSupportActionBar(findViewById(R.id.toolbar));

		signOnButton = findViewById(R.id.sign_on);
		signOnButton.setOnClickListener(this::onSignOnClick);

		clerkCodeField = findViewById(R.id.clerk_code);
		clerkCodeField.setOnFocusChangeListener(this::onClerkFocusChanged);
		clerkCodeField.setOnEditorActionListener(this::onClerkEditorAction);

		// data model
		ProgramConfig.load(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.menu_signon, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.settings:
				startActivity(new Intent(this, PrefActivity.class));
				break;

			case R.id.download:
			case R.id.update:
				SharedPreferences prefs = App.getPreferences();
				// The server, user and password are read from preferences, with an empty string
				// when unset, and are passed in that order to both tasks.
				String[] params = { prefs.getString("server", ""), prefs.getString("user", ""), prefs.getString("password", "") };
				if (item.getItemId() == R.id.download)
				{
					// The image cache is cleared before a full configuration download.
					App.clearImageCache();
					new ConfigDownloadTask(this, params);
				}
				else
					StoragePermissions.requestStoragePermission(this, params);
				break;

			case R.id.registration:
				// The registration request runs with an array holding one null bill.
				new ServerRequestTask(this, ServerRequestTask.RequestType.REGIST).execute(new Bill[] { null });
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Grant results are forwarded so StoragePermissions can go on with a pending update.
		StoragePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Returning to this screen closes any open Bluetooth connection; an IOException is
			// only logged.
			BluetoothConnection.getInstance().disconnect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
