/*
 * Shows a dialog that asks for a bill number and reports the user's choice through
 * BillSelectListener. The constructor builds the dialog once from the dialog_table layout, hides
 * the table-map button, and gives the third button no text or handler. Pickup and create read and
 * clear the typed number, dismiss the dialog, then pass their string resource and the number to
 * onSelect. The back key and the toolbar arrow dismiss it and report signoff with 0. Callers
 * display it with show().
 */
package app.order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import theme.ThemeConfig;

import com.quarera.phoenix2.R;

public class BillEntryDialog {

	private final Context context;
	private final BillSelectListener listener;
	private final AlertDialog dialog;

	public interface BillSelectListener {
		void onSelect(int buttonLabel, int billNumber);
	}

	public BillEntryDialog(Context context, BillSelectListener listener) {
		this.context = context;
		this.listener = listener;
		// onEditFocusChange reads this field rather than a captured local, so focus handling
		// depends on the constructor storing the dialog here.
		this.dialog = createDialog();
	}

	private AlertDialog createDialog() {
		View view = View.inflate(context, R.layout.dialog_table, null);

		EditText editText = (EditText) view.findViewById(R.id.editText);
		Button tableMap = (Button) view.findViewById(R.id.tablemap);
		TextView button1 = (TextView) view.findViewById(R.id.button1);
		TextView button2 = (TextView) view.findViewById(R.id.button2);
		TextView button3 = (TextView) view.findViewById(R.id.button3);
		tableMap.setVisibility(View.GONE);
		if (ThemeConfig.FeatureFlags.isDarkTheme()) {
			int blueColor = context.getResources().getColor(ThemeConfig.ThemeColor.BLUE.getColorRes());
			button1.setTextColor(blueColor);
			button2.setTextColor(blueColor);
			button3.setTextColor(blueColor);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Because the dialog is not cancelable, the back key reaches the key listener below, which
		// always notifies the listener instead of closing silently.
		AlertDialog dialog = builder.setCancelable(false).setView(view).create();
		dialog.setOnKeyListener((dlg, keyCode, event) -> onDialogKey(dialog, dlg, keyCode, event));
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.bill);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
		int color = ThemeConfig.FeatureFlags.isDarkTheme() ? Color.WHITE : Color.BLACK;
		toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		toolbar.setNavigationOnClickListener(v -> onNavigationClick(dialog, v));

		editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));
		button1.setText(R.string.pickup);
		button1.setOnClickListener(v -> onPickupClick(editText, dialog, v));
		button2.setText(R.string.create);
		button2.setOnClickListener(v -> onCreateClick(editText, dialog, v));
		return dialog;
	}

	/**
	 * The field is cleared before the value is returned, so the next entry starts empty. An empty
	 * field gives 0, and text that is not an integer makes Integer.valueOf throw.
	 */
	private int readBillNumber(EditText editText) {
		String s = editText.getText().toString();
		editText.setText(null);
		return s.isEmpty() ? 0 : Integer.valueOf(s);
	}

	private boolean onDialogKey(AlertDialog dialog, DialogInterface view, int keyCode, KeyEvent keyEvent) {
		// Only the key-up half of a back press is handled, so one press dismisses the dialog and
		// reports signoff exactly once.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			BillEntryDialog.this.listener.onSelect(R.string.signoff, 0);
			return true;
		}
		return false;
	}

	private void onNavigationClick(AlertDialog dialog, View v) {
		dialog.dismiss();
		BillEntryDialog.this.listener.onSelect(R.string.signoff, 0);
	}

	private void onEditFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}

	private void onPickupClick(EditText editText, AlertDialog dialog, View v) {
		// The number is read before dismissing and is passed on unchecked, so an empty field
		// reaches the listener as 0.
		int billNumber = readBillNumber(editText);
		dialog.dismiss();
		listener.onSelect(R.string.pickup, billNumber);
	}

	private void onCreateClick(EditText editText, AlertDialog dialog, View v) {
		// Same flow as pickup, differing only in the string resource reported.
		int billNumber = readBillNumber(editText);
		dialog.dismiss();
		listener.onSelect(R.string.create, billNumber);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void show() {
		dialog.show();
	}
}
