/*
 * Runs the main order screen: a two-page pager with the order list on page 0 and the menu on page
 * 1, plus an options menu, a key handler and a gesture overlay that drive the order actions. Every
 * action works on the shared OrderTrack singleton and its journal Bill. Network actions run a
 * ServerRequestTask on that journal, and its listener updates OrderTrack and refreshes the order
 * page when it completes. Gestures and the MENU key go through menu.performIdentifierAction, which
 * reaches onOptionsItemSelected, so they pass the same isMenuItemEnabled check as taps. onCreate
 * must set config before any menu check, and the menu field must be set in onCreateOptionsMenu
 * before keys or gestures use it.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import theme.ThemeConfig;

import app.model.ProgramConfig;
import app.model.ItemFlags;
import app.model.OrderLine;
import app.model.Destination;

import app.order.Bill;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;
import app.order.Seat;
import app.order.ServerRequestTask;
import app.order.ServerRequestTask.RequestResult;

import app.printer.Printer;
import app.printer.PrinterSelector;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
        implements GestureOverlayView.OnGesturePerformedListener
{
    /**
     * Has swiping turned off in onCreate, so pages change only through tabs, the BACK key,
     * gestures and setCurrentPage.
     */
    private CustomViewPager pager;
    /**
     * Null until onCreateOptionsMenu runs; dispatchKeyEvent and onGesturePerformed call into it.
     */
    private Menu menu;
    private MainPagerAdapter pagerAdapter;
    /**
     * Loaded once in onCreate from the raw gestures resource; onGesturePerformed matches drawn
     * gestures against it.
     */
    private GestureLibrary gestureLibrary;   
    /**
     * Enabled on the order page; on the menu page it is turned off while the "tile_button"
     * preference is true.
     */
    private GestureOverlayView gestureView;   
    /**
     * Read from the "demo_mode" preference in onCreate; when true, server actions are skipped or
     * disabled and the order is cleared only on the device.
     */
    private boolean demoMode;
    private ProgramConfig config;

    /**
     * Returns null if page 1 has not been instantiated yet or has been destroyed.
     */
    public MenuFragment getMenuFragment() {
        return (MenuFragment)pagerAdapter.getFragment(1);
    }

    public OrderFragment getOrderFragment() {
        return (OrderFragment)pagerAdapter.getFragment(0);
    }

    /**
     * Keeps a position-to-fragment map so the activity can reach the live page fragments. The map
     * is filled in instantiateItem, not getItem, because FragmentPagerAdapter can reattach a
     * fragment already held by the FragmentManager without calling getItem again.
     */
    private static class MainPagerAdapter extends FragmentPagerAdapter
    {
        private Context context;
        private SparseArray<Fragment> fragments = new SparseArray<>();

        MainPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        /**
         * Dropping the entry here keeps getFragment from handing out a fragment the pager has
         * released.
         */
        public @Override void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
        
        /**
         * Only positions 0 and 1 exist, so getItem and getPageTitle are asked only for those.
         */
        public @Override int getCount() { return 2; }
        
        public @Override CharSequence getPageTitle(int position) {
        	CharSequence title;
            switch (position) {
            case 0:
                title = context.getString(R.string.ordered);
                break;
            case 1:
                title = context.getString(R.string.menu);
                break;
            default:
                // The base PagerAdapter returns null, which leaves the tab with no title.
                title = super.getPageTitle(position);
            }
            return title;
        }
        
        public @Override Object instantiateItem(ViewGroup container, int position) {
            // The base class returns either a new fragment from getItem or one restored from the
            // FragmentManager; both are recorded.
            Fragment f = (Fragment)super.instantiateItem(container, position);
            fragments.put(position, f);
            return f;
        }

        public @Override Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
            case 0:
                fragment = OrderFragment.newInstance();
                break;
            case 1:
                fragment = MenuFragment.newInstance();
                break;
            }
            return fragment;
        }
        
        Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Sends the current journal to the server as a STORE request. Only the presence of a printer
     * matters here: a null printer ends the flow without a request, and printing happens in
     * onStoreDone through PrinterSelector.print.
     */
    private void sendToStore(final OrderTrack orderTrack, Printer printer) {
        if (printer == null) return;
        ServerRequestTask task =
                new ServerRequestTask(this, ServerRequestTask.RequestType.STORE);
        task.setListener((result) -> onStoreDone(orderTrack, result));
        task.execute(orderTrack.getJournal());
    }

    /**
     * Handle network-task completion for store.
     * @param orderTrack The current order context.
     * @param result The result of the AsyncTask.
     */
    private void onStoreDone(final OrderTrack orderTrack, RequestResult result) {
        // A null result skips printing and leaves the order in place, so the user can store again.
        if (result != null) {
            String printData = ServerRequestTask.extractPrintData(result.getText());
            PrinterSelector.print(printData);
            // The order is cleared only after the print data is handed on, so a new order starts
            // from an empty track.
            orderTrack.clear();
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
        }
    }

    /**
     * Decides whether storing should offer the printer chooser. The "auto_bp_at_store" option set
     * to "1" always does. Otherwise "auto_bp_at_store_if_kp" must be "1" and at least one PLU item
     * whose menu item is kitchen printed must have isDeleted() equal to isSaved(): an unsaved item
     * that is not deleted (false, false) counts, and so does a saved item that is deleted (true,
     * true). A saved live item (saved true, deleted false) does not count.
     */
    private boolean shouldAutoBpAtStore() {
        if ("1".equals(config.getOptions().get("auto_bp_at_store"))) {
            return true;
        }
        if (!"1".equals(config.getOptions().get("auto_bp_at_store_if_kp"))) {
            return false;
        }
        for (OrderItem item : OrderTrack.getInstance().getItems()) {
            if (item instanceof PluItem && item.isDeleted() == item.isSaved() &&
                    ((PluItem)item).getMenuItem().isKitchenPrinted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the printer chooser in startSubtotalBillFlow; a null printer ends the flow before
     * any request.
     */
    private void runSubtotalBill(Printer printer) {
        if (printer == null) return;
        final OrderTrack orderTrack = OrderTrack.getInstance();
        ServerRequestTask task =
                new ServerRequestTask(MainActivity.this, ServerRequestTask.RequestType.SUBTOTALBILL);
        task.setListener((result) -> finishSubtotalBill(orderTrack, result));
        task.execute(orderTrack.getJournal());
    }

    /**
     * Handle network-task completion for subtotal bill.
     * @param orderTrack The order context.
     * @param result The result of the AsyncTask.
     */
    private void finishSubtotalBill(final OrderTrack orderTrack, RequestResult result) {
        // Mirrors onStoreDone: on a result, prints the returned data, clears the order and
        // refreshes the order page.
        if (result != null) {
            String printData = ServerRequestTask.extractPrintData(result.getText());
            PrinterSelector.print(printData);
            orderTrack.clear();
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
        }
    }

    /**
     * Starts a chain of STORE, then PICKUP, then the given activity. Each step begins only from
     * the previous step's listener, so the pickup always reads the journal after the store request
     * has completed.
     */
    private void runStoreTaskThen(Intent intent) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        ServerRequestTask task =
                new ServerRequestTask(MainActivity.this, ServerRequestTask.RequestType.STORE, true);
        task.setListener((result) -> runPickup(orderTrack, intent, result));
        task.execute(orderTrack.getJournal());
    }

    /**
     * Handle network-task completion for store and then start a pickup.
     * @param orderTrack The order context.
     * @param intent The intent to start after the pickup.
     * @param result The result of the AsyncTask.
     */
    private void runPickup(final OrderTrack orderTrack, Intent intent, RequestResult result) {
        // A null store result ends the chain, so no pickup runs and the next activity is not
        // started.
        if (result == null) return;
        // The journal is captured as it is now and passed to both the PICKUP request and
        // onPickupResult, which parses the reply against it.
        final Bill bill = orderTrack.getJournal();
        ServerRequestTask task =
                new ServerRequestTask(this, ServerRequestTask.RequestType.PICKUP);
        task.setListener((pickupResult) -> onPickupResult(bill, orderTrack, intent, pickupResult));
        task.execute(bill);
    }

    /**
     * Handle network-task completion for pickup.
     * @param bill The bill object.
     * @param orderTrack The order context.
     * @param intent The intent to start the next activity.
     * @param result The result of the AsyncTask.
     */
	private void onPickupResult(Bill bill, OrderTrack orderTrack,
                                Intent intent, RequestResult result) {
        if (result != null) {
            // The server text is parsed into order items in the context of the captured bill; a
            // null list means parsing gave no items.
            List<OrderItem> items =
                    ServerRequestTask.parseOrderItems(result.getText(), bill);
            if (items != null) {
                // The journal and item list are replaced before startActivity, so the next screen
                // opens on the state the server returned.
                orderTrack.getJournal().copyFrom(bill);
                orderTrack.setItems(items);
                startActivity(intent);
            }
        } else {
            // On a null pickup result only the order page is refreshed; the intent is not started.
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
        }
    }

    private void startStoreFlow() {
        OrderTrack orderTrack = OrderTrack.getInstance();
        Bill bill = orderTrack.getJournal();
        // When the order fragment requires a person count and none is set, the person dialog opens
        // instead and nothing is stored; the user must pick store again.
        if (getOrderFragment().isCompulsory() && bill.getPersons() == 0) {
            bill.showPersonDialog(this, false, true, null);
        } else {
            // Demo mode throws the order away on the device without a server request.
            if (demoMode) {
                orderTrack.clear();
                OrderFragment frag = getOrderFragment();
                frag.refreshView();
                return;
            }
            Printer.PrinterCallback cb = (printer) -> sendToStore(orderTrack, printer);
            // With the auto option the user picks a printer from the chooser; otherwise the
            // default printer is used. Both end in sendToStore through the same callback.
            if (shouldAutoBpAtStore()) {
                PrinterSelector.showPrinterChooser(this, 1, cb);
            } else {
                PrinterSelector.selectDefault(cb);
            }
        }
    }

    private void startSubtotalBillFlow() {
        // Always shows the chooser, with no person-count check, and runRunSubtotalBill ignores a
        // null printer.
        PrinterSelector.showPrinterChooser(this, 1, (printer) -> runSubtotalBill(printer));
    }

    private void startSplitFlow() {
        Bill bill = OrderTrack.getInstance().getJournal();
        // Same person-count rule as startStoreFlow; once it passes, the order is stored and picked
        // up before SplitActivity opens.
        if (getOrderFragment().isCompulsory() && bill.getPersons() == 0) {
            bill.showPersonDialog(this, false, true, null);
		} else {
            runStoreTaskThen(new Intent(this, SplitActivity.class));
        }
    }

    private void startCloseFlow() {
        Bill bill = OrderTrack.getInstance().getJournal();
        // Same person-count rule; once it passes, the order is stored and picked up before
        // MediaCloseActivity opens.
        if (getOrderFragment().isCompulsory() && bill.getPersons() == 0) {
            bill.showPersonDialog(this, false, true, null);
		} else {
            runStoreTaskThen(new Intent(this, MediaCloseActivity.class));
        }
    }
    
    /**
     * Display a dialog menu for the user to choose a destination.
     */
    private void showDestinationDialog() {
		OrderTrack orderTrack = OrderTrack.getInstance();
		int destinationCode = orderTrack.getDestinationCode();
		// When a destination is already set and "only_one_destination" is "1", it cannot be
		// changed, so no dialog opens. isMenuItemEnabled applies the same rule to the menu item.
		if (destinationCode > 0 && "1".equals(config.getOptions().get("only_one_destination"))) {
			return;
		}
		// Only enabled destinations are listed, and their order in available decides the list
		// positions used by onDestinationSelected.
		List<Destination> destinations = config.getDestinations();
		List<Destination> available = new ArrayList<>();
		for (Destination destination : destinations) {
            if (destination.isEnabled()) {
                available.add(destination);
            }
		}
		// With no enabled destination there is nothing to choose, so no dialog is shown.
		if (available.isEmpty()) return;
		
		ListView lv = new ListView(this);
		// The adapter is built on this array before it is filled; ArrayAdapter reads through a
		// list backed by the array, so the names written in the loop below appear when the dialog
		// shows.
		String choices[] = new String[available.size()];
		AlertDialog adlg =new AlertDialog.Builder(this)
    		.setTitle(R.string.destination)
    		.setView(lv)
    		.setNegativeButton(android.R.string.cancel, null)
            .create();
		lv.setAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_single_choice, choices));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The dialog reference is passed so the choice handler can dismiss it.
		lv.setOnItemClickListener((parent, v, position, id) ->
                onDestinationSelected(adlg, available, orderTrack, parent, v, position, id));
        // A transparent cache hint keeps the list background from being painted over while it
        // scrolls.
        lv.setCacheColorHint(Color.TRANSPARENT);
		for (int i = 0; i < available.size(); i++) {
			Destination destination = available.get(i);
			choices[i] = destination.getText();
			// Pre-checks the entry whose code equals the current destination code.
			if (destination.getCode() == destinationCode) {
				lv.setItemChecked(i, true);
			}
		}
		adlg.show();
	}

    /**
     * Callback when a destination is selected in the menu.
     * @param dlg The alert dialog.
     * @param destinations The list of destinations in the menu.
     * @param orderTrack The order context.
     * @param parent The adapter. 
     * @param view The view.
     * @param position The position of the menu item selected.
     * @param id The ID of the menu item selected.
     */
    private void onDestinationSelected(AlertDialog dlg, List<Destination> destinations,
                                       OrderTrack orderTrack,
                                       AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes as soon as one row is tapped, so the negative button is needed only to
        // cancel.
        dlg.dismiss();
        // The position indexes available, the same list the choice names were built from, so row 2
        // maps to the third enabled destination.
        Destination destination = destinations.get(position);
        orderTrack.setDestination(destination);
        OrderFragment frag = getOrderFragment();
        frag.refreshView();
        // On the order page the refreshed list already shows the new destination; on the menu page
        // a toast with its text confirms the change.
        if (pager.getCurrentItem() != 0) {
            Toast.makeText(MainActivity.this, destination.getText(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirm abandoned order.
     */
    private void confirmDiscard() {
		final OrderTrack orderTrack = OrderTrack.getInstance();
		// Demo mode clears the order at once, with no confirmation and no server request.
		if (demoMode) {
            orderTrack.clear();
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.discard)
		.setMessage(R.string.confirm_discard)
		.setPositiveButton(android.R.string.yes, (dialog, which) ->
                onDiscardConfirmed(orderTrack, dialog, which))
        .setNegativeButton(android.R.string.no, null)
        .setCancelable(true)
        .show();
    }

    /**
     * Handle confirmation of abandoned order.
     * @param orderTrack The order context.
     * @param dialog Dialog instance.
     * @param which Always BUTTON_POSITIVE.
     */
    private void onDiscardConfirmed(OrderTrack orderTrack, DialogInterface dialog, int which) {
		// The journal is restored from its parent before the DISCARD request is built, so the
		// request sends the restored journal.
		orderTrack.getJournal().restoreFromParent();
        ServerRequestTask task =
                new ServerRequestTask(this, ServerRequestTask.RequestType.DISCARD);
        task.setListener((result) -> onDiscardDone(orderTrack, result));
		task.execute(orderTrack.getJournal());
	}

    /**
     * Handle network-task completion for discard.
     * @param orderTrack The order context.
     * @param result The result of the AsyncTask.
     */
    private void onDiscardDone(OrderTrack orderTrack, RequestResult result) {
        // Unlike the other completion handlers this one clears the order whatever the result,
        // including null.
        orderTrack.clear();
        OrderFragment frag = getOrderFragment();
        frag.refreshView();
    }

    /**
     * Recall the KP category for this order context.
     */
    private void showKpRecallDialog() {
        final OrderTrack orderTrack = OrderTrack.getInstance();
		// The lowest sequence number in the order; zero means nothing can be recalled, so no
		// dialog opens.
		final int minSeq = orderTrack.getMinSeq();
		if (minSeq == 0) return;
		final EditText et = new EditText(this);
		// Category names are indexed from 0 while sequence numbers start at 1, so minSeq 3 shows
		// the name at index 2.
		et.setText(config.getCategoryNames().get(minSeq - 1));
		// The field is only for display; turning off focus keeps the keyboard from opening and the
		// text from being edited.
		et.setFocusable(false);
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.kp_recall);
		ab.setView(et);
		ab.setPositiveButton(android.R.string.ok, (dialog, which) ->
                onKpRecallConfirmed(orderTrack, minSeq, dialog, which));
        ab.setNegativeButton(android.R.string.cancel, null);
		ab.show();
	}

    /**
     * Handle confirmation of KP recall
     * @param orderTrack The order context.
     * @param minSeq The sequence number to recall.
     * @param dialog Dialog instance.
     * @param which Always BUTTON_POSITIVE.
     */
    private void onKpRecallConfirmed(OrderTrack orderTrack, int minSeq,
                                     DialogInterface dialog, int which) {
        ServerRequestTask task =
                new ServerRequestTask(this, ServerRequestTask.RequestType.KPRECALL);
         // The sequence number is carried into the completion handler so the same sequence is
         // marked after the server replies.
         task.setListener((result) -> onKpRecallDone(orderTrack, minSeq, result));
		task.execute(orderTrack.getJournal());
	}

    /**
     * Handle network-task completion for KP recall.
     * @param orderTrack The order context.
     * @param minSeq The sequence number to recall.
     * @param result The result of the AsyncTask.
     */
    private void onKpRecallDone(OrderTrack orderTrack, int minSeq, RequestResult result) {
        // Items of that sequence are marked pending only after the server accepts the recall.
        if (result != null) {
            orderTrack.markPending(minSeq);
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
        }
    }

    /**
     * Display a dialog for entering a seat number.
     * @param defaultSeat The seat number shown initially.
     */
    private void showSeatDialog(int defaultSeat) {
    	// Opens a dialog where a seat number from 1 to 99 is typed; defaultSeat is shown first and
    	// is reused if the entry is rejected.
    	final EditText et = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.seat)
        .setView(et)
        .setPositiveButton(android.R.string.ok, (d, which) ->
                onSeatEntered(et, defaultSeat, MainActivity.this, d, which))
        .setNegativeButton(android.R.string.cancel, null).create();
        // Two digits at most, so the largest seat is 99.
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        // Number input limits the keyboard to digits, so the parse in onSeatEntered reads a plain
        // digit string.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setText(String.valueOf(defaultSeat));
        // Selecting the default text lets the first keystroke replace it.
        et.selectAll();
        et.setOnFocusChangeListener((v, hasFocus) -> onSeatFocusChanged(dialog, v, hasFocus));
        // Pressing DONE on the keyboard confirms the dialog the same way as its OK button.
        et.setOnEditorActionListener((v, actionId, event) -> onSeatEditorAction(dialog, v, actionId, event));
        dialog.show();
	}

    /**
     * Handle entering a seat number
     * @param et The edittext passed into the dialog.
     * @param defaultSeat The seat number the dialog was opened with.
     * @param context Context.
     * @param dialog Dialog instance.
     * @param which Always BUTTON_POSITIVE.
     */
    private void onSeatEntered(EditText et, int defaultSeat, Context context,
                               DialogInterface dialog, int which) {
        String text = et.getText().toString();
        // Empty text counts as 0; "07" parses to 7, while "0" or "00" parse to 0.
        int number = (text.length() > 0) ? Integer.parseInt(text) : 0;
        if (number == 0) {
            // A zero or empty entry opens a fresh dialog with the same default, so a seat line is
            // added only for numbers 1 to 99.
            showSeatDialog(defaultSeat);
        } else {
            Seat orderItem = new Seat();
            orderItem.setSeatNumber(number);
            OrderTrack orderTrack = OrderTrack.getInstance();
            // The seat is appended straight to the live item list, after every item already in the
            // order.
            orderTrack.getItems().add(orderItem);
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
            // As with destinations, the toast is shown only when the order page is not visible.
            if (pager.getCurrentItem() != 0) {
                Toast.makeText(context, orderItem.getText(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handle gaining or losing focus of the edittext in a seat-number dialog.
     * @param dialog THe dialog containing the edittext.
     * @param v The edittext.
     * @param hasFocus True if edittext now focused, false if lost focus.
     */
    private static void onSeatFocusChanged(AlertDialog dialog, View v, boolean hasFocus) {
        // When the field gains focus, the dialog window is told to keep the soft keyboard visible,
        // so the number can be typed without another tap.
        if (hasFocus) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Handle user pressing "DONE" while editing the seat-number field.
     * @param dialog Dialog containing the edittext.
     * @param v The textview, subclass of edittext.
     * @param actionId The AcionId.
     * @param event The KeyEvent.
     * @return True if actionId is ACTION_DONE, false otherwise.
     */
    private static boolean onSeatEditorAction(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        // Clicking the positive button runs onSeatEntered and closes the dialog, just as a tap on
        // OK would.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

	public void setCurrentPage(int page) {
		// Passing false jumps straight to the page without the scroll animation.
		pager.setCurrentItem(page, false);
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key releases are handled here; key presses and every other key go to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    // MENU opens the overflow options through the saved menu, so it needs
                    // onCreateOptionsMenu to have run.
                    menu.performIdentifierAction(R.id.overflow_options, 0);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // BACK is consumed and always returns to the order page, so it never finishes
                    // the activity through this path.
                    setCurrentPage(0);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Determine whether a menu item should be enabled.
	 * @param id Menu ID.
	 * @return True if item is to be enabled.
	 */
    public boolean isMenuItemEnabled(int id) {
        OrderTrack orderTrack = OrderTrack.getInstance();
        List<OrderLine> clerks = config.getClerks();
        // Clerk numbers start at 1, so clerk 1 reads index 0 of the clerk list. Its security flags
        // then gate split, close and subtotal bill.
        int i = orderTrack.getClerk() - 1;
        OrderLine clerk = clerks.get(i);
        ItemFlags flags = clerk.getSecurity();
        // Ids not listed below, such as discard, store, seat, consolidate and tile_button, stay
        // enabled.
        boolean enabled = true;
        switch (id) {
        case R.id.kprecall:
            // A recall needs a sequence above zero, the same rule showKpRecallDialog checks.
            enabled = !demoMode && orderTrack.getMinSeq() > 0;
            break;
        case R.id.split:
            enabled = !demoMode && flags.isSplitBill() && !orderTrack.isAllDeleted();
            break;
        case R.id.close:
            enabled = !demoMode && flags.isMediaClose();
            break;
        case R.id.destination:
            // With no destination set yet, the item stays enabled whatever the option says.
            if (orderTrack.getDestinationCode() > 0) {
                String s = config.getOptions().get("only_one_destination");
                enabled = !"1".equals(s);
            }
            break;
		case R.id.subtotalbill:
			Bill bill = orderTrack.getJournal();
			enabled = !demoMode && !orderTrack.isAllDeleted() &&
                    flags.isSubtotalBill();
			// Once the bill has been subtotal billed, another subtotal bill is allowed only if the
			// order has changed since then.
			if (enabled && bill.isSubtotalBilled()) {
				enabled = orderTrack.hasPendingChanges();
			}
			break;
        }
        return enabled;
    }
    
	/**
	 * Keeps the order for onCreate, which reloads it when the screen is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		OrderTrack.save(this);
	}

    /* (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // A non-null bundle means the activity is being recreated, so the config and the order
        // saved in onSaveInstanceState are reloaded before anything reads them.
        if (savedInstanceState != null) {
            ProgramConfig.load(this);
            OrderTrack.load(this);
        }
        gestureView = findViewById(R.id.gesture);
        // The pager starts on the order page, where gestures are always on.
        gestureView.setEnabled(true);
        gestureView.addOnGesturePerformedListener(this);
        if (ThemeConfig.FeatureFlags.isDarkTheme()) {
            gestureView.setGestureColor(0x20FFEB38);       // ARGB: translucent yellow
        }
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // The library must be loaded before onGesturePerformed can recognize anything.
        gestureLibrary.load();
	    config = ProgramConfig.instance();
	    SharedPreferences prefs = App.getPreferences();
	    // Missing preference means normal mode.
	    demoMode = prefs.getBoolean("demo_mode", false);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (demoMode) {
            toolbar.setTitle(R.string.demo_mode);
		} else {
			OrderTrack orderTrack = OrderTrack.getInstance();
			// The title comes from the clerk entry at getClerk() - 1, the same 1-based lookup
			// used by isMenuItemEnabled.
			toolbar.setTitle(config.getClerks().get(orderTrack.getClerk() - 1).getName());
		}
		setSupportActionBar(toolbar);
		pager = findViewById(R.id.pager);
        pager.setSwipeEnabled(false);
	    TabLayout tabLayout = findViewById(R.id.tab_layout);
	    tabLayout.setupWithViewPager(pager);
        // The adapter holds this activity as context to look up the tab titles.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public @Override void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            public @Override void onPageScrollStateChanged(int state) { }
            public @Override void onPageSelected(int position) { // on page changed
                // Back on the order page, gestures come back on, the order list is refreshed and
                // the menu's search field gives up focus.
                if (position == 0) {
                    gestureView.setEnabled(true);
                    OrderFragment orderFrag = getOrderFragment();
                    if (orderFrag != null) {
                        orderFrag.refreshView();
                        getMenuFragment().clearSearchFocus();
                    }
                } else if (position == 1) {
                    // On the menu page gestures stay on only when tile buttons are off;
                    // onOptionsItemSelected updates this when the preference changes while the
                    // page is shown.
                    SharedPreferences prefs = App.getPreferences();
                    boolean tileButton = prefs.getBoolean("tile_button", false);
                    gestureView.setEnabled(!tileButton);
                    MenuFragment menuFrag = getMenuFragment();
                    if (menuFrag != null) {
                        // The search field is reset to its inactive state and then given focus, so
                        // typing goes into it.
                        menuFrag.onSearchStateChanged(false);
                        menuFrag.requestSearchFocus();
                    }
                }
            }
        });

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_main, menu);
		// Stored so the MENU key and gestures can run items through performIdentifierAction.
		this.menu = menu;
		return true;
	}

    /* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A disabled item is consumed with no action, which also covers gestures and keys routed
        // through performIdentifierAction.
        if (!isMenuItemEnabled(id)) return true;
        switch (id) {
        case R.id.destination:
            showDestinationDialog();
            break;
        case R.id.discard:
            confirmDiscard();
            break;
        case R.id.store:
            startStoreFlow();
            break;
        case R.id.split:
            startSplitFlow();
            break;
        case R.id.kprecall:
            showKpRecallDialog();
            break;
        case R.id.seat:
            // A seat entered from the menu always starts with 1 as its default.
            showSeatDialog(1);
            break;
        case R.id.subtotalbill:
            startSubtotalBillFlow();
            break;
        case R.id.close:
            startCloseFlow();
            break;
        case R.id.consolidate: {
            // The checked state is flipped by hand and then saved to preferences;
            // onPrepareOptionsMenu reads it back each time the menu is prepared.
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            App.getPreferences().edit().putBoolean("consolidate", item.isChecked()).apply();
            OrderFragment frag = getOrderFragment();
            frag.refreshView();
        }   break;
        case R.id.tile_button: {
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            App.getPreferences().edit().putBoolean("tile_button", item.isChecked()).apply();
            MenuFragment frag = getMenuFragment();
            // The menu fragment is asked to rebuild its PLU view for the new setting.
            frag.addPluFragment();
            // The gesture state is changed here only when the menu page is shown; otherwise
            // onPageSelected applies it when that page is next selected.
            if (pager.getCurrentItem() == 1) {
                gestureView.setEnabled(!item.isChecked());   // disable gestures while tile buttons are shown
            }
        }   break;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences prefs = App.getPreferences();
        // Checked states come from preferences each time the menu is prepared, so they match what
        // onOptionsItemSelected last saved.
        boolean checked = prefs.getBoolean("consolidate", false);
        MenuItem item = menu.findItem(R.id.consolidate);
        item.setChecked(checked);
        checked = prefs.getBoolean("tile_button", false);
        item = menu.findItem(R.id.tile_button);
        item.setChecked(checked);
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed(android.gesture.GestureOverlayView, android.gesture.Gesture)
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        // Only the best match is used, and it must score at least 2.5, so a score of 2.4 is
        // ignored.
        if (predictions.isEmpty()) return;
        Prediction prediction = predictions.get(0);
        if (prediction.score < 2.5) return;
        switch (prediction.name) {
        case "left":
            // Left goes from the order page to the menu page, and only while tile buttons are off.
            if (pager.getCurrentItem() == 0) {
                SharedPreferences prefs = App.getPreferences();
                boolean tileButton = prefs.getBoolean("tile_button", false);
                if (!tileButton) {
                    setCurrentPage(1);
                }
            }
            break;
        case "right":
            if (pager.getCurrentItem() == 1) {
                setCurrentPage(0);
            }
            break;
        case "fold":
            if (pager.getCurrentItem() == 0) {
                OrderFragment frag = getOrderFragment();
                // Setting the flag first makes the order page run a full refresh rather than
                // skipping it.
                frag.refreshNeeded = true;
                frag.refreshView();
            } else {
                MenuFragment frag = getMenuFragment();
                frag.refreshPlu();
            }
            break;
        case "search":
            // Search opens the menu page first if needed, then switches its search on.
            if (pager.getCurrentItem() == 0) {
                setCurrentPage(1);
            }
            MenuFragment frag = getMenuFragment();
            frag.setSearchActive(true);
            break;
        case "store":
            // The remaining names run the matching menu item, so each one passes the
            // isMenuItemEnabled check in onOptionsItemSelected.
            menu.performIdentifierAction(R.id.store, 0);
            break;
        case "subtotalbill":
            menu.performIdentifierAction(R.id.subtotalbill, 0);
            break;
        case "destination":
            // Destination needs a score above 5 instead of 2.5, so a match scoring 4 does nothing.
            if (prediction.score > 5) {
                menu.performIdentifierAction(R.id.destination, 0);
            }
            break;
        case "kprecall":
            menu.performIdentifierAction(R.id.kprecall, 0);
            break;
        case "consolidate":
            menu.performIdentifierAction(R.id.consolidate, 0);
            break;
        case "seat":
            menu.performIdentifierAction(R.id.seat, 0);
            break;
        case "close":
            menu.performIdentifierAction(R.id.close, 0);
            break;
        }
    }

}
