package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import theme.ThemeConfig;

/**
 * Base of the app's activities: applies the light or dark theme, and recreates the screen when
 * the theme changed while it was in the background.
 */
public class BaseActivity extends AppCompatActivity {

    private int themeRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeRes = ThemeConfig.getThemeRes();
        // The theme must be set before super.onCreate, which builds the window and views with it.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates only when the theme changed after this screen was created.
        if (themeRes != ThemeConfig.getThemeRes()) {
            recreate();
        }
    }

}
