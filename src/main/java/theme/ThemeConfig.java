package theme;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.quarera.phoenix2.R;

/**
 * The app theme: light (indigo and pink) or dark (indigo and blue). The choice is saved and
 * restored at start-up; BaseActivity applies it.
 */
public class ThemeConfig {

    private static final String KEY_DARK = "theme_dark";

    /**
     * Used only by init when nothing is saved yet, so Defaults.dark must run before init.
     */
    private static boolean defaultDark;

    private static boolean dark;

    public enum ThemeColor {
        INDIGO(R.color.md_indigo_500), PINK(R.color.md_pink_500), BLUE(R.color.md_blue_500);

        private final int colorRes;

        ThemeColor(int colorRes) {
            this.colorRes = colorRes;
        }

        public int getColorRes() {
            return colorRes;
        }
    }

    public static class FeatureFlags {

        public static boolean isDarkTheme() {
            return dark;
        }
    }

    /**
     * The theme style to apply.
     */
    public static int getThemeRes() {
        return dark ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public static Defaults defaults() {
        return new Defaults();
    }

    public static void init(Context context) {
        // Until init runs, dark is false and every screen gets the light theme.
        dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DARK, defaultDark);
    }

    public static Editor with(Context context) {
        return new Editor(context);
    }

    /**
     * The fallback theme; the colours of each theme are fixed in its style.
     */
    public static class Defaults {

        /**
         * Does nothing and returns this only so calls can be chained.
         */
        public Defaults primaryColor(ThemeColor color) {
            return this;
        }

        public Defaults accentColor(ThemeColor color) {
            return this;
        }

        public Defaults translucent(boolean translucent) {
            return this;
        }

        public Defaults dark(boolean value) {
            defaultDark = value;
            return this;
        }
    }

    /**
     * Changes and saves the theme; the colours of each theme are fixed in its style.
     */
    public static class Editor {

        private final Context context;

        /**
         * Starts false, so apply without a call to dark saves the light theme.
         */
        private boolean darkTheme;

        Editor(Context context) {
            this.context = context;
        }

        public Editor primary(ThemeColor color) {
            return this;
        }

        public Editor accent(ThemeColor color) {
            return this;
        }

        public Editor coloredNavigationBar(boolean colored) {
            return this;
        }

        public Editor dark(boolean value) {
            darkTheme = value;
            return this;
        }

        public void apply() {
            // The in-memory value changes at once; screens that resume later see the difference in
            // BaseActivity and recreate.
            dark = darkTheme;
            // SharedPreferences.apply writes in the background; the value read in memory is
            // already the new one.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_DARK, dark).apply();
        }
    }

}
