/*
 * Holds the state of one bill and shows the dialogs that edit it. The location, name and person
 * dialogs change fields locally and then report through a dismiss listener. The table and bill
 * dialogs set the new number at once, send a change request carrying this object, and put the old
 * number back if the reply does not confirm it. copyFrom keeps the source as a parent, so
 * getPersonDelta can report the change in persons and restoreFromParent can roll edits back.
 */
package app.order;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.ProgramConfig;
import app.model.SeatGroup;

import com.quarera.phoenix2.NumberPickerDialog;
import com.quarera.phoenix2.R;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class Bill implements Serializable
{
  /** The stored form keeps this id and the field names. */
  private static final long serialVersionUID = 6284437000492407034L;

  /**
   * Accessors use other names than the fields: getTrackId reads timestamp, getClerk reads pages,
   * getPersons reads guests, getDestinationCode reads seats and getSubtotal reads rate.
   */
  private long timestamp;
  private int pages;
  private int guests;
  private int table;
  private int bill;
  private int location;
  private int seats;
  /**
   * Read through isBusy and set to true by markBusy; only reset or copying from another bill
   * clears it again.
   */
  private boolean sealed;
  /**
   * Read through isSubtotalBilled and written by setSubtotalBilled.
   */
  private boolean active;

  /**
   * setName maps null to the empty string, so this stays non-null when set through it; copies
   * share the same string.
   */
  private String name = "";
  private int rate;
  public int getTable()
  {
    return table;
  }

  public boolean isBusy()
  {
    return sealed;
  }

  public boolean isSubtotalBilled()
  {
    return active;
  }

  public void showLocationDialog(Context context, DialogInterface.OnDismissListener onDismiss)
  {
    List<SeatGroup> gs = ProgramConfig.instance().getLocations();
    // There is one entry per configured location, in configuration order, so list row i stands for
    // location i + 1.
    String[] entries = new String[gs.size()];
    for (int i = 0; i < gs.size(); i++) {
      entries[i] = gs.get(i).getName();
    }
    ListView list = new ListView(context);
    AlertDialog dlg = new AlertDialog.Builder(context)
              .setTitle(R.string.location)
              .setView(list)
              .setOnDismissListener(onDismiss)
              .setNegativeButton(android.R.string.cancel, null)
              .create();

    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries));
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The location is 1-based and 0 means none, so nothing is checked then; for example, location
    // 3 checks row 2.
    if (location > 0) {
      list.setItemChecked(location - 1, true);
    }

    // Picking a row stores it and dismisses the dialog, which runs onDismiss; Cancel also
    // dismisses but leaves the location unchanged.
    list.setOnItemClickListener((parent, view, position, id) -> onLocationSelected(dlg, parent, view, position, id));
    list.setCacheColorHint(0);
    dlg.show();
  }

  public void showNameDialog(Context context, DialogInterface.OnDismissListener onDismiss)
  {
    EditText edit = new EditText(context);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    AlertDialog dlg = builder.setTitle(R.string.name)
              .setView(edit)
              .setOnDismissListener(onDismiss)
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(android.R.string.ok, (dialog, which) -> onNameEntered(edit, dialog, which))
              .create();
    // The text is capped at 20 characters and starts fully selected, so typing replaces the
    // current name.
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    edit.setInputType(InputType.TYPE_CLASS_TEXT);
    edit.setText(name);
    edit.selectAll();
    // Focus forces the soft keyboard visible, and the keyboard's Done action presses OK.
    edit.setOnFocusChangeListener((v, hasFocus) -> onNameFocusChange(dlg, v, hasFocus));
    edit.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(dlg, v, actionId, event));
    dlg.show();
  }

  public void showPersonDialog(Context context, boolean cancelable, boolean validated,
                        DialogInterface.OnDismissListener onDismiss)
  {
    // The lower bound is 1 when validated and 0 otherwise, and a stored count below it starts at
    // the bound. For example, guests 0 with validated opens at 1. Only the lower bound is applied
    // here; the picker's maximum is 99.
    int g = (guests < (validated ? 1 : 0)) ? (validated ? 1 : 0) : guests;
    NumberPickerDialog dialog = new NumberPickerDialog(context, validated ? 1 : 0, 99, g);
    dialog.setTitleRes(R.string.person);
    dialog.setCancelable(cancelable);
    dialog.setValueEditable(true);
    dialog.setOnValueSetListener((cancelled, value, formValue) -> onPersonPicked(onDismiss, cancelled, value, formValue));
    dialog.show();
  }

  public final void setBillNumber(int bill)
  {
    this.bill = bill;
  }

  public final void markBusy()
  {
    this.sealed = true;
  }

  public final void setClerk(int clerk)
  {
    this.pages = clerk;
  }

  private Date date;

  public final void setDate(Date date)
  {
    this.date = date;
  }

  public final void setSubtotal(int subtotal)
  {
    this.rate = subtotal;
  }

  public final void setSubtotalBilled(boolean billed)
  {
    this.active = billed;
  }

  public final void setTrackId(long trackId)
  {
    this.timestamp = trackId;
  }

  public void setLocation(int location)
  {
    this.location = location;
  }

  public void setName(String name)
  {
    this.name = (name == null) ? "": name;
  }

  public void setPersons(int persons)
  {
    this.guests = persons;
  }

  public final void setDestinationCode(int code)
  {
    this.seats = code;
  }

  public void setTable(int table)
  {
    this.table = table;
  }

  /**
   * onChange receives the server result only when a new, non-zero number is sent; Cancel or an
   * unchanged number never calls it.
   */
  public void showTableDialog(Context context, ServerRequestTask.ResultCallback onChange)
  {
    EditText edit = new EditText(context);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    AlertDialog dlg = builder.setTitle(R.string.table)
              .setView(edit)
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(android.R.string.ok, (dialog, which) -> onTableEntered(edit, context, onChange, dialog, which))
              .create();
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The current table is shown even when it is 0, whereas the bill dialog leaves the field empty
    // for 0.
    edit.setText(String.valueOf(getTable()));
    edit.selectAll();
    edit.setOnFocusChangeListener((v, hasFocus) -> onTableFocusChange(dlg, v, hasFocus));
    edit.setOnEditorActionListener((v, actionId, event) -> onTableEditorAction(dlg, v, actionId, event));
    dlg.show();
  }

  /**
   * Copies back the values taken from the copy source. The date is not touched and the parent
   * stays set, so this can be called repeatedly.
   */
  public void restoreFromParent()
  {
    if (this.parent != null) {
      this.timestamp = parent.timestamp;
      this.pages = parent.pages;
      this.guests = parent.guests;
      this.table = parent.table;
      this.bill = parent.bill;
      this.location = parent.location;
      this.seats = parent.seats;
      this.rate = parent.rate;
      this.name = parent.name;
      this.sealed = parent.sealed;
      this.active = parent.active;
    }
  }

  public void showBillDialog(Context context, ServerRequestTask.ResultCallback onChange)
  {
    EditText edit = new EditText(context);
    AlertDialog dlg = new AlertDialog.Builder(context)
              .setTitle(R.string.bill)
              .setView(edit)
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(android.R.string.ok, (dialog, which) -> onBillEntered(edit, context, onChange, dialog, which))
              .create();
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    // With bill 0 the field starts empty, and pressing OK on an empty field counts as 0 and
    // reopens the dialog.
    if (bill > 0) {
      edit.setText(String.valueOf(bill));
    }
    edit.selectAll();
    edit.setOnFocusChangeListener((v, hasFocus) -> onBillFocusChange(dlg, v, hasFocus));
    edit.setOnEditorActionListener((v, actionId, event) -> onBillEditorAction(dlg, v, actionId, event));
    dlg.show();
  }

  public Bill()
  {
  }

  public Bill(int table)
  {
    this.table = table;
  }

  public Bill(int table, int bill)
  {
    this.table = table;
    this.bill = bill;
  }

  /**
   * The new bill's parent is the argument, so its person delta starts at 0.
   */
  public Bill(Bill bill)
  {
    copyFrom(bill);
  }

  /**
   * The date is left as it is; only the other fields and the parent are cleared.
   */
  public void reset()
  {
    this.timestamp = 0;
    this.pages = 0;
    this.guests = 0;
    this.table = 0;
    this.bill = 0;
    this.location = 0;
    this.seats = 0;
    this.rate = 0;
    this.name = "";
    this.sealed = false;
    this.active = false;
    // Clearing parent makes getPersonDelta return the whole person count again.
    this.parent = null;
  }

  public Bill copyFrom(Bill b)
  {
    // A null source clears this bill instead of throwing.
    if (b == null) {
      reset();
    } else {
      this.timestamp = b.timestamp;
      this.pages = b.pages;
      this.guests = b.guests;
      this.table = b.table;
      this.bill = b.bill;
      this.location = b.location;
      this.seats = b.seats;
      this.rate = b.rate;
      this.name = b.name;
      this.sealed = b.sealed;
      this.active = b.active;
      // The source becomes the parent, so getPersonDelta and restoreFromParent measure against it.
      this.parent = b;
    }
    return this;
  }

  public int getBillNumber()
  {
    return bill;
  }

  public int getClerk()
  {
    return pages;
  }

  public Date getDate()
  {
    return date;
  }

  public int getSubtotal()
  {
    return rate;
  }

  public long getTrackId()
  {
    return timestamp;
  }

  /**
   * This field is not transient, so serializing a copy also writes the bill it was copied from,
   * and that bill's parent in turn.
   */
  private Bill parent;

  public int getLocation()
  {
    return location;
  }

  public String getName()
  {
    return name;
  }

  public int getPersons()
  {
    return guests;
  }

  public int getPersonDelta()
  {
    // With a parent, this is the change since the copy; for example, parent guests 3 and current
    // guests 5 give 2.
    return (parent != null) ? (guests - parent.guests) : guests;
  }

  public int getDestinationCode()
  {
    return seats;
  }

  /**
   * The value passed in is the bill before the edit. It is put back unless the response is an
   * error or parses into a track.
   */
  private void onBillChanged(int value, ServerRequestTask.ResultCallback onChange, ServerRequestTask.RequestResult result)
  {
    // Decides whether the number entered by the user stays; a null result counts as failure.
    boolean success = false;
    if (result != null) {
      if (result.isError()) {
        // an error result leaves the entered bill in place
        success = true;
      } else {
      // A reply that parses into a track also updates this bill's location from the server.
      Bill track = ServerRequestTask.parseTrack(result.getText());
      if (track != null) {
        success = true;
        location = track.getLocation();
      }
      }
    }
    if (!success) {
      bill = value;
    }
    // The callback runs on every outcome, after the field has been settled, so it sees the final
    // bill number.
    onChange.onResult(result);
  }

  private void onBillEntered(EditText edit, Context context, ServerRequestTask.ResultCallback onChange, DialogInterface dialog, int which)
  {
    String txt = edit.getText().toString();
    // An empty field counts as 0, which is then rejected below.
    if (txt.isEmpty()) {
      txt = "0";
    }
    int value = Integer.parseInt(txt);
    // Zero is not accepted. OK has already closed this dialog, so a fresh one is opened.
    if (value == 0) {
      showBillDialog(context, onChange);
    } else if (value != bill) {
      int orig = bill;
      // The new number is set before execute so the request sent with this bill carries it; orig
      // is kept for the restore.
      bill = value;
      ServerRequestTask task = new ServerRequestTask(context, ServerRequestTask.RequestType.BILLCHANGE);
      task.setListener(res -> onBillChanged(orig, onChange, res));
      task.execute(this);
    }
  }

  private static void onBillFocusChange(AlertDialog dlg, View v, boolean hasFocus)
  {
    if (hasFocus) {
      Window window = dlg.getWindow();
      if (window != null) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
    }
  }

  private static boolean onBillEditorAction(AlertDialog dlg, TextView v, int id, KeyEvent e)
  {
    // The method returns true only for Done, which consumes that action; other actions are left to
    // the default handling.
    boolean done = id == EditorInfo.IME_ACTION_DONE;
    if (done) {
      dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    return done;
  }

  private void onLocationSelected(AlertDialog dlg, AdapterView parent, View view, int which, long rowId)
  {
    // Converts the 0-based row to the 1-based location; for example, row 0 gives location 1.
    location = which + 1;
    dlg.dismiss();
  }

  private static void onNameFocusChange(AlertDialog dlg, View v, boolean hasFocus)
  {
    if (hasFocus) {
      Window window = dlg.getWindow();
      if (window != null) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
    }
  }

  private static boolean onNameEditorAction(AlertDialog dlg, TextView v, int id, KeyEvent e)
  {
    boolean done = id == EditorInfo.IME_ACTION_DONE;
    if (done) {
      dlg.getButton(AlertDialog.BUTTON_POSITIVE)
         .performClick();
    }
    return done;
  }

  private void onNameEntered(EditText edit, DialogInterface dialog, int which)
  {
    // Runs only on OK. The 20-character filter bounds the stored name.
    setName(edit.getText().toString());
  }

  private void onPersonPicked(DialogInterface.OnDismissListener onDismiss, boolean cancelled, int value, int formValue)
  {
    // The person count changes only when not cancelled; the listener still runs either way.
    if (!cancelled) {
      guests = value;
    }
    if (onDismiss != null) {
      // The listener receives a null dialog here, so it must not use its argument.
      onDismiss.onDismiss(null);
    }
  }

  /**
   * Follows the same keep-or-restore rules as onBillChanged, but reads the reply with
   * parseFirstTrack.
   */
  private void onTableChanged(int value, ServerRequestTask.ResultCallback onChange, ServerRequestTask.RequestResult result)
  {
    boolean success = false;
    if (result != null) {
      if (result.isError()) {
        // an error result leaves the entered table in place
        success = true;
      } else {
        // On success, the first track in the reply supplies the new location.
        Bill track = ServerRequestTask.parseFirstTrack(result.getText());
        if (track != null) {
          success = true;
          location = track.getLocation();
        }
      }
    }
    if (!success) {
      table = value;
    }
    onChange.onResult(result);
  }

  private void onTableEntered(EditText edit, Context context, ServerRequestTask.ResultCallback onChange, DialogInterface dialog, int which)
  {
    String txt = edit.getText().toString();
    if (txt.isEmpty()) {
      txt = "0";
    }
    int value = Integer.parseInt(txt);
    // As with the bill, 0 reopens the dialog and an unchanged table sends nothing.
    if (value == 0) {
      showTableDialog(context, onChange);
    } else if (value != table) {
      int orig = table;
      // The new table is set before execute, so the request carries it; orig is restored if the
      // reply does not confirm it.
      table = value;
      ServerRequestTask task = new ServerRequestTask(context, ServerRequestTask.RequestType.TABLECHANGE);
      task.setListener(res -> onTableChanged(orig, onChange, res));
      task.execute(this);
    }
  }

  private static void onTableFocusChange(AlertDialog dlg, View v, boolean hasFocus)
  {
    if (hasFocus) {
      Window window = dlg.getWindow();
      if (window != null) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
    }
  }

  private static boolean onTableEditorAction(AlertDialog dlg, TextView v, int id, KeyEvent e)
  {
    boolean done = id == EditorInfo.IME_ACTION_DONE;
    if (done) {
      dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    return done;
  }
}
