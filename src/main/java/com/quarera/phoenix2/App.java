/*
 * Sets up process-wide state when the application starts and exposes it through static getters, so
 * those getters only return useful values after onCreate has run. onCreate stores the application
 * context, applies the theme defaults, builds a device address from the Android ID, prepares a
 * storage folder and installs a Picasso singleton whose memory cache is kept so it can be cleared
 * later. The storage folder becomes the PLU image path only while the "plu_image" preference is
 * on.
 */
package com.quarera.phoenix2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;

import theme.ThemeConfig;

public class App extends Application {

	private static Context appContext;
	private static LruCache picasso;
	private static String deviceAddress;
	private static String storageDir;

	/**
	 * Returns a folder named after the package under the external storage root and creates it if
	 * it is missing. The result is null when storage is not mounted or mkdirs fails. It reads
	 * appContext, so it must run after onCreate sets it.
	 */
	private String ensureStorageDir() {
		String installPath = null;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String basePath = Environment.getExternalStorageDirectory().getPath();

			installPath = basePath + File.separator + appContext.getPackageName();

			File installDir = new File(installPath);
			if (!installDir.exists()) {
				if (!installDir.mkdirs()) {
					installPath = null;
				}
			}
		}

		return installPath;
	}

	public static String getDeviceAddress() {
		return deviceAddress;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Also null when ensureStorageDir failed, even with the preference on.
	 */
	public static String getPluImagePath() {
		if (getPreferences().getBoolean("plu_image", false)) {
			return storageDir;
		} else {
			return null;
		}
	}

	public static String pluImageName(String pluId) {
		return "PLU" + pluId + ".jpg";
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public static void clearImageCache() {
		picasso.clear();
	}

	// Builds a colon-separated address from the last 12 characters of the Android ID
	private static void initDeviceAddress() {
		String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		String addressString = androidId.substring(androidId.length() - 12).toLowerCase();
		StringBuilder builder = new StringBuilder();

		// For example, last 12 characters "A1B2C3D4E5F6" give "a1:b2:c3:d4:e5:f6": six pairs, with
		// a colon after every pair but the last.
		for (int i = 0;i < 6;i++) {
			builder.append(addressString.substring(i * 2, i * 2 + 2));
			if (i != 5) {
				builder.append(":");
			}
		}

		deviceAddress = builder.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because initDeviceAddress, ensureStorageDir and getPreferences all read
		// appContext.
		appContext = getApplicationContext();
		// Theme setup

		ThemeConfig.defaults()
				.primaryColor(ThemeConfig.ThemeColor.INDIGO)
				.accentColor(ThemeConfig.ThemeColor.PINK)
				.translucent(false)
				.dark(false);
		ThemeConfig.init(this);

		initDeviceAddress();
		storageDir = ensureStorageDir();
		Picasso.Builder builder = new Picasso.Builder(appContext);
		// The reference is kept so clearImageCache can empty the same cache Picasso uses.
		builder.memoryCache(picasso = new LruCache(this));
		Picasso.setSingletonInstance(builder.build());
	}
}
