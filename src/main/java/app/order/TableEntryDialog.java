/*
 * Shows a dialog for entering a table or bill number, with its buttons chosen from two program
 * options and one preference read once in the constructor. With multi_bill_per_table the first two
 * buttons are create and pickup; without it there is a single table button. The bill_entry
 * preference adds a bill button, and table_map shows the map button. Each button reads and clears
 * the typed number, checks its range, then dismisses and reports its string resource and number
 * through TableSelectListener. The back key and the toolbar arrow report signoff with 0.
 */
package app.order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import theme.ThemeConfig;
import app.model.ProgramConfig;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

public class TableEntryDialog {

	private final Context context;
	private final boolean multiBillPerTable;
	private final boolean tableMapEnabled;
	private final boolean billEntryEnabled;
	private final TableSelectListener listener;
	private final AlertDialog dialog;

	public interface TableSelectListener {
		void onSelect(int buttonLabel, int number);
	}

	public TableEntryDialog(Context context, TableSelectListener listener) {
		ProgramConfig pcfg = ProgramConfig.instance();
		this.context = context;
		// Only the exact string "1" enables an option, so a missing key means disabled.
		multiBillPerTable = "1".equals(pcfg.getOptions().get("multi_bill_per_table"));
		tableMapEnabled = "1".equals(pcfg.getOptions().get("table_map"));
		billEntryEnabled = App.getPreferences().getBoolean("bill_entry", false);
		this.listener = listener;
		this.dialog = createDialog();
	}

	private AlertDialog createDialog() {
		View view = View.inflate(context, R.layout.dialog_table, null);

		EditText editText = (EditText) view.findViewById(R.id.editText);
		TextView button1 = (TextView) view.findViewById(R.id.button1);
		TextView button2 = (TextView) view.findViewById(R.id.button2);
		TextView button3 = (TextView) view.findViewById(R.id.button3);
		if (ThemeConfig.FeatureFlags.isDarkTheme()) {
			int blueColor = context.getResources().getColor(ThemeConfig.ThemeColor.BLUE.getColorRes());
			button1.setTextColor(blueColor);
			button2.setTextColor(blueColor);
			button3.setTextColor(blueColor);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog = builder.setCancelable(false).setView(view).create();
		dialog.setOnKeyListener((dlg, keyCode, event) -> onDialogKey(dialog, dlg, keyCode, event));
		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.table);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
		int color = ThemeConfig.FeatureFlags.isDarkTheme() ? Color.WHITE : Color.BLACK;
		toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		toolbar.setNavigationOnClickListener(v -> onNavigationClick(dialog, v));

		editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));
		if (multiBillPerTable) {
			button1.setText(R.string.create);
			button1.setOnClickListener(v -> onCreateClick(editText, dialog, v));
			button2.setText(R.string.pickup);
			button2.setOnClickListener(v -> onPickupClick(editText, dialog, v));
			// The keyboard Done action goes through performClick, so the same range check applies
			// as for a tap.
			editText.setOnEditorActionListener((v, actionId, event) -> onPickupEditorAction(button2, v, actionId, event));
		} else {
			button1.setText(R.string.table);
			button1.setOnClickListener(v -> onTableClick(editText, dialog, v));
			editText.setOnEditorActionListener((v, actionId, event) -> onTableEditorAction(button1, v, actionId, event));
		}
		// When bill entry is off, the third button gets no click handler.
		if (billEntryEnabled) {
			button3.setText(R.string.bill);
			button3.setOnClickListener(v -> onBillClick(editText, dialog, v));
		}
		Button tableMap = (Button) view.findViewById(R.id.tablemap);
		if (tableMapEnabled) {
			tableMap.setOnClickListener(v -> onTableMapClick(dialog, v));
		}
		// Visibility is set in both cases, whatever the layout declares.
		tableMap.setVisibility(tableMapEnabled ? View.VISIBLE : View.GONE);
		return dialog;
	}

	private int readTableNumber(EditText editText) {
		String s = editText.getText().toString();
		editText.setText(null);
		// An empty field gives 0, and text that is not an integer makes parseInt throw.
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private boolean onDialogKey(AlertDialog dialog, DialogInterface view, int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			TableEntryDialog.this.listener.onSelect(R.string.signoff, 0);
			return true;
		}
		return false;
	}

	private void onTableMapClick(AlertDialog dialog, View v) {
		dialog.dismiss();
		TableEntryDialog.this.listener.onSelect(R.string.table_map, 0);
	}

	private void onNavigationClick(AlertDialog dialog, View v) {
		dialog.dismiss();
		TableEntryDialog.this.listener.onSelect(R.string.signoff, 0);
	}

	private void onEditFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}

	private void onCreateClick(EditText editText, AlertDialog dialog, View v) {
		int tableNumber = readTableNumber(editText);
		// Create accepts 1 to 9999. Otherwise the dialog stays open with the field already
		// cleared.
		if (tableNumber > 0 && tableNumber < 10000) {
			dialog.dismiss();
			listener.onSelect(R.string.create, tableNumber);
		}
	}

	private void onPickupClick(EditText editText, AlertDialog dialog, View v) {
		int tableNumber = readTableNumber(editText);
		// Pickup accepts any value below 10000, including 0 from an empty field.
		if (tableNumber < 10000) {
			dialog.dismiss();
			listener.onSelect(R.string.pickup, tableNumber);
		}
	}

	private static boolean onPickupEditorAction(TextView button2, TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			button2.performClick();
			return true;
		} else {
			return false;
		}
	}

	private void onTableClick(EditText editText, AlertDialog dialog, View v) {
		int tableNumber = readTableNumber(editText);
		// Same range rule as pickup, reported as a table selection.
		if (tableNumber < 10000) {
			dialog.dismiss();
			listener.onSelect(R.string.table, tableNumber);
		}
	}

	private static boolean onTableEditorAction(TextView button1, TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			button1.performClick();
			return true;
		} else {
			return false;
		}
	}

	private void onBillClick(EditText editText, AlertDialog dialog, View v) {
		int billNumber = readTableNumber(editText);
		// Any positive number is accepted, with no upper bound.
		if (billNumber > 0) {
			dialog.dismiss();
			listener.onSelect(R.string.bill, billNumber);
		}
	}

	private void notifyTableMapRequested() {
		listener.onSelect(R.string.table_map, 0);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public boolean showDialog(boolean tableMapRequested) {
		if (tableMapRequested) {
			// Posting delays the table-map callback until after showDialog has returned true, and
			// the dialog itself is not shown.
			new Handler().post(() -> notifyTableMapRequested());
		} else {
			dialog.show();
		}
		return tableMapRequested;
	}
}
