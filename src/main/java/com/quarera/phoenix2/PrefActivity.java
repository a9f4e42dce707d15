package com.quarera.phoenix2;

import android.os.Bundle;

import base.BaseActivity;

/**
 * Hosts the settings screen.
 */
public class PrefActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only on first creation; after a recreate the fragment manager restores the fragment
		// itself.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PrefFragment()).commit();
	}
}
