package util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

public class ViewUtils {

    /**
     * Hides the soft keyboard of the view's window; called first thing in tap handlers.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 means no hide flags are passed.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Max lines of a button name.
     */
    public static int getMaxLines() {
        return 2;
    }

    /**
     * Columns of a button grid: the "button_columns" setting on tablets, 4 on phones.
     */
    public static int getColumnCount() {
        Context context = App.getAppContext();
        if (context.getResources().getBoolean(R.bool.tablet)) {
            // The setting is stored as a string and must parse as a whole number; "6" is used when
            // it is unset.
            return Integer.parseInt(App.getPreferences().getString("button_columns", "6"));
        }
        return 4;
    }

    /**
     * Perceived brightness of a colour, from 0 (black) to 1 (white).
     */
    public static float getBrightness(int color) {
        // The weights sum to 1, so white gives 1 and black 0; pure red gives 0.299.
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * An unshown, non-cancelable "please wait" dialog; the caller shows and dismisses it.
     */
    public static Dialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        // An indeterminate dialog shows a spinner with no progress value.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

}
