package com.quarera.phoenix2;

import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app under Robolectric: a device always has an ANDROID_ID, the host has none, so one is set
 * before the app reads it; and each test creates the app again in the same class loader, so
 * Picasso's singleton and FileProvider's paths (each test has its own storage folder) of the
 * previous test are dropped.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Written before super.onCreate so that App reads it. Its last twelve hex digits appear as
        // the device address 00:a1:b2:c3:d4:e5.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00a1b2c3d4e5");
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException ex) {
            // App creation then fails, so tests never run with the previous test's state.
            throw new IllegalStateException(ex);
        }
        super.onCreate();
    }
}
