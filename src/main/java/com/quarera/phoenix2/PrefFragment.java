/*
 * Builds the app's settings screen from an XML preference layout and keeps each entry's summary
 * line showing its current value. onCreatePreferences loads the layout, sets each summary from the
 * stored value and registers this fragment as the change listener. onPreferenceChange then
 * refreshes the summary, the enabled state of the two mobile-printer checkboxes, or the app theme
 * whenever the user picks a new value. Label helpers turn stored list values into localized text,
 * and the system Settings and About entries are filled in from the package manager.
 */
package com.quarera.phoenix2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import theme.ThemeConfig;

public class PrefFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
	/**
	 * Maps a stored menu_sort value to its display text; any value outside the three known keys
	 * yields an empty summary.
	 */
	private String menuSortLabel(String value)
	{
		switch (value)
		{
			case "button_layout":
				return getString(R.string.button_layout);

			case "major_group":
				return getString(R.string.major_group);

			case "sort_plu":
				return getString(R.string.sort_plu);
		}

		return "";
	}

	/**
	 * Maps a stored menu_search value to display text, or an empty string for an unknown value.
	 */
	private String menuSearchLabel(String value)
	{
		switch (value)
		{
			case "number":
				return getString(R.string.number);

			case "name":
				return getString(R.string.name);
		}

		return "";
	}

	private String pluSortLabel(String value)
	{
		switch (value)
		{
			case "number":
				return getString(R.string.number);

			case "name":
				return getString(R.string.name);
		}

		return "";
	}

	/**
	 * Finds the position of the value among the list's entry values and returns the entry at that
	 * position. For example, if the entry values are {"not_used", "p1"}, then "p1" gives the
	 * second entry. An unmatched value is returned as it is instead of as an empty string.
	 */
	private String mobilePrinterLabel(String value)
	{
		ListPreference listPreference = (ListPreference) findPreference("mobile_printer");
		CharSequence[] values = listPreference.getEntryValues();
		for (int i = 0; i < values.length; ++i)
		{
			if (values[i].equals(value))
				return listPreference.getEntries()[i].toString();
		}

		return value;
	}

	/**
	 * Maps a stored receipt_print value to its display text, or to an empty string if the value is
	 * unknown.
	 */
	private String receiptPrintLabel(String value)
	{
		switch (value)
		{
			case "off":
				return getString(R.string.always_off);

			case "switch":
				return getString(R.string.switch_by_button);

			case "on":
				return getString(R.string.always_on);
		}

		return "";
	}

	/**
	 * Runs each time the edit dialog binds its text field: the field is kept to one line and the
	 * cursor is placed after the existing text.
	 */
	private static void formatServerField(EditText editText)
	{
		editText.setSingleLine();
		editText.setSelection(editText.getText().length());
	}

	private static void formatUserField(EditText editText)
	{
		editText.setSingleLine();
		editText.setSelection(editText.getText().length());
	}

	private static void formatPasswordField(EditText editText)
	{
		editText.setSingleLine();
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Returning true marks the click as handled.
	 */
	private boolean openSystemSettings(Preference preference)
	{
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		switch (preference.getKey())
		{
			case "dark_theme":
				// Both branches use an indigo primary color and differ only in accent and dark
				// mode. The activity is recreated so the new theme takes effect, and returning
				// true lets the new value be stored.
				boolean darkMode = (Boolean) newValue;
				(darkMode ? ThemeConfig
						.with(getContext())
						.primary(ThemeConfig.ThemeColor.INDIGO)
						.accent(ThemeConfig.ThemeColor.BLUE)
						.coloredNavigationBar(false)
						.dark(true) : ThemeConfig
						.with(getContext())
						.primary(ThemeConfig.ThemeColor.INDIGO)
						.accent(ThemeConfig.ThemeColor.PINK)
						.coloredNavigationBar(false)
						.dark(false)
				).apply();
				requireActivity().recreate();
				return true;

			case "mobile_printer":
				preference.setSummary(mobilePrinterLabel(newValue.toString()));

				// The subtotal checkbox is enabled for any printer choice except "not_used"; the
				// final checkbox follows whether the subtotal box is currently checked.
				CheckBoxPreference asSubtotal = (CheckBoxPreference) findPreference("subtotal_mprinter");
				asSubtotal.setEnabled(!"not_used".equals(newValue.toString()));

				CheckBoxPreference asFinal = (CheckBoxPreference) findPreference("final_mprinter");
				asFinal.setEnabled(asSubtotal.isChecked());

				return true;

			case "receipt_print":
				preference.setSummary(receiptPrintLabel(newValue.toString()));
				return true;

			case "menu_sort":
				preference.setSummary(menuSortLabel(newValue.toString()));
				return true;

			case "menu_search":
				preference.setSummary(menuSearchLabel(newValue.toString()));
				return true;

			case "plu_sort":
				preference.setSummary(pluSortLabel(newValue.toString()));
				return true;

			// The column count is its own label, so the raw value becomes the summary.
			case "button_columns":
				preference.setSummary(newValue.toString());
				return true;

			case "server":
			case "user":
				// The trimmed text is stored through setText. The case then falls through to
				// return false, which stops the framework from also storing the untrimmed value.
				EditTextPreference editText = (EditTextPreference) preference;
				String str = newValue.toString().trim();
				editText.setText(str);
				editText.setSummary(str);
				break;
		}

		return false;
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s)
	{
		// Every findPreference cast below assumes the key exists in this layout with the matching
		// preference type.
		setPreferencesFromResource(R.xml.preferences, s);

		EditTextPreference preference = (EditTextPreference) findPreference("server");
		preference.setOnBindEditTextListener(PrefFragment::formatServerField);
		preference.setSummary(preference.getText());
		preference.setOnPreferenceChangeListener(this);

		preference = (EditTextPreference) findPreference("user");
		preference.setOnBindEditTextListener(PrefFragment::formatUserField);
		preference.setSummary(preference.getText());
		preference.setOnPreferenceChangeListener(this);

		preference = (EditTextPreference) findPreference("password");
		preference.setOnBindEditTextListener(PrefFragment::formatPasswordField);

		// Each list entry's summary is set from the stored value before the listener is attached,
		// so the screen shows current values on first display.
		ListPreference listPreference = (ListPreference) findPreference("menu_sort");
		listPreference.setSummary(menuSortLabel(listPreference.getValue()));
		listPreference.setOnPreferenceChangeListener(this);

		listPreference = (ListPreference) findPreference("menu_search");
		listPreference.setSummary(menuSearchLabel(listPreference.getValue()));
		listPreference.setOnPreferenceChangeListener(this);

		listPreference = (ListPreference) findPreference("plu_sort");
		listPreference.setSummary(pluSortLabel(listPreference.getValue()));
		listPreference.setOnPreferenceChangeListener(this);

		listPreference = (ListPreference) findPreference("receipt_print");
		listPreference.setSummary(receiptPrintLabel(listPreference.getValue()));
		listPreference.setOnPreferenceChangeListener(this);

		listPreference = (ListPreference) findPreference("mobile_printer");
		// The printer list is disabled when the device has no Bluetooth adapter.
		listPreference.setEnabled(BluetoothAdapter.getDefaultAdapter() != null);
		listPreference.setSummary(mobilePrinterLabel(listPreference.getValue()));
		listPreference.setOnPreferenceChangeListener(this);

		Resources resources = requireContext().getResources();
		// On tablets, the column list is given the choices 5 to 8. On other devices the entry is
		// removed from its category, so it never reaches onPreferenceChange.
		if (resources.getBoolean(R.bool.tablet))
		{
			ListPreference columnsPreference = (ListPreference) findPreference("button_columns");
			CharSequence[] columnOptions = { "5", "6", "7", "8" };
			columnsPreference.setEntries(columnOptions);
			columnsPreference.setEntryValues(columnOptions);
			columnsPreference.setSummary(columnsPreference.getValue());
			columnsPreference.setOnPreferenceChangeListener(this);
		}
		else
		{
			((PreferenceCategory) findPreference("category_display")).removePreference(findPreference("button_columns"));
		}

		Preference nestedPreference = findPreference("subtotal_mprinter");
		nestedPreference.setTitle("  " + nestedPreference.getTitle());	// indent the label
		// listPreference still refers to the mobile_printer entry from above; moving or
		// reassigning it before this line would base this state on the wrong list.
		nestedPreference.setEnabled(!"not_used".equals(listPreference.getValue()));

		nestedPreference = findPreference("final_mprinter");
		nestedPreference.setTitle("  " + nestedPreference.getTitle());	// indent the label
		nestedPreference.setEnabled(((CheckBoxPreference) findPreference("subtotal_mprinter")).isChecked());

		findPreference("dark_theme").setOnPreferenceChangeListener(this);

		// create a link to the system's 'Settings'
		PackageManager packageManager = requireContext().getPackageManager();
		Preference openSettings = findPreference("settings");
		// If the Settings package is not found, the entry keeps its layout title and gets no click
		// listener.
		try
		{
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.android.settings", 0);
			openSettings.setTitle(" " + applicationInfo.loadLabel(packageManager));
			openSettings.setIcon(applicationInfo.loadIcon(packageManager));
			openSettings.setOnPreferenceClickListener(this::openSystemSettings);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// on the 'About' entry show the version name and the device address
		Preference aboutInfo = findPreference("about");
		try
		{
			Context context = requireContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The title shows the installed version name and the summary shows the address that
			// App reports.
			aboutInfo.setTitle("Version " + packageInfo.versionName);
			aboutInfo.setSummary(App.getDeviceAddress());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
