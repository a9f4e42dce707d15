/*
 * Robolectric tests that drive PrefActivity's settings fragment by reading preference summaries,
 * titles and enabled states, and by changing list values the way the list dialog would. A fake
 * system settings package is installed before the activity is built so its label can appear in the
 * settings link. A tablet qualifier is what makes the button column list appear. The theme test
 * switches to the dark theme and checks that both the settings screen and an already running
 * sign-on screen resolve a dark theme once the main looper has run.
 */
package com.quarera.phoenix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /**
     * The fragment is looked up by the content view id, so every test relies on PrefActivity
     * placing its settings fragment there; any other placement makes this return null.
     */
    private static PreferenceFragmentCompat settings(PrefActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Picks a value as the list dialog does. */
    private static void choose(ListPreference preference, String value) {
        // The value is stored only when the change listener accepts it, so a listener returning
        // false leaves the old value and summary in place.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        // With reference resolution on, data holds the isLightTheme boolean of whatever theme the
        // activity currently uses; any nonzero value counts as light.
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void settingsShowTheChoicesTheDeviceAndTheSystemSettingsLink() {
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.settings";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.nonLocalizedLabel = "System settings";
        // A package named com.android.settings is installed under this label so the settings link
        // can show it; the title check below expects a leading space before the label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        PreferenceFragmentCompat fragment = settings(activity);

        assertEquals("Button layout", fragment.findPreference("menu_sort").getSummary());
        assertEquals("Number", fragment.findPreference("menu_search").getSummary());
        assertEquals("Name", fragment.findPreference("plu_sort").getSummary());
        ListPreference receipt = fragment.findPreference("receipt_print");
        assertEquals("Switch by button", receipt.getSummary());
        choose(receipt, "on");
        assertEquals("Always on", receipt.getSummary());
        // The choice is written through to App's shared preferences under the same key, not just
        // shown in the summary.
        assertEquals("on", App.getPreferences().getString("receipt_print", null));

        ListPreference printer = fragment.findPreference("mobile_printer");
        assertEquals("Not used", printer.getSummary());
        // subtotal_mprinter follows mobile_printer: it is disabled while the printer is "Not used"
        // and enabled once bluetooth is chosen, while final_mprinter stays disabled.
        assertFalse(fragment.findPreference("subtotal_mprinter").isEnabled());
        choose(printer, "bluetooth");
        assertEquals("Bluetooth printer", printer.getSummary());
        assertTrue(fragment.findPreference("subtotal_mprinter").isEnabled());
        assertFalse(fragment.findPreference("final_mprinter").isEnabled());
        // Without a tablet qualifier the column setting is not in the screen at all.
        assertNull(fragment.findPreference("button_columns"));

        assertEquals("Version 1.0", fragment.findPreference("about").getTitle());
        // The same identifier appears in the registration message expected by the sign-on tests.
        assertEquals("00:a1:b2:c3:d4:e5", fragment.findPreference("about").getSummary());
        Preference link = fragment.findPreference("settings");
        assertEquals(" System settings", link.getTitle());
        link.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tabletsChooseFiveToEightButtonColumns() {
        // Adding the sw600dp qualifier gives the activity built next tablet resources, which bring
        // in button_columns.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        ListPreference columns = settings(Robolectric.buildActivity(PrefActivity.class).setup().get()).findPreference("button_columns");
        assertEquals("[5, 6, 7, 8]", Arrays.toString(columns.getEntryValues()));
        // Before any choice the summary shows the default of 6.
        assertEquals("6", columns.getSummary());
        choose(columns, "8");
        assertEquals("8", columns.getSummary());
    }

    @Test
    public void darkThemeTurnsTheScreensDarkAtOnce() {
        ActivityController<SignOnActivity> signOn = Robolectric.buildActivity(SignOnActivity.class).setup();
        ActivityController<PrefActivity> prefs = Robolectric.buildActivity(PrefActivity.class).setup();
        assertTrue(isLight(prefs.get()));
        settings(prefs.get()).findPreference("dark_theme").performClick();
        // Idling the main looper runs the work queued by the click before the theme is read again.
        ShadowLooper.shadowMainLooper().idle();
        assertFalse(isLight(prefs.get()));

        // The sign-on screen was started before the switch, so it only picks up the dark theme
        // after a pause and resume plus an idle.
        signOn.pause().resume();
        ShadowLooper.shadowMainLooper().idle();
        assertFalse(isLight(signOn.get()));
    }
}
