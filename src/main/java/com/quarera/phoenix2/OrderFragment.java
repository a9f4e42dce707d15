/*
 * Shows the open order track (a bill or a table) as an expandable list and drives the ordering
 * flow around it. The OrderTrack singleton holds the journal Bill, the order items, the selected
 * item and the clerk. This fragment changes that state and then calls refreshView, which rebuilds
 * visibleItems, a flat depth-ordered list that OrderAdapter splits into top-level groups and their
 * children. A track is chosen through TableEntryDialog or BillEntryDialog, then loaded with
 * ServerRequestTask LIST and PICKUP requests (or copied directly in demo mode) and applied in
 * onPickupResult. A quantity change starts a chain of activities started for a result:
 * instructions (1), condiment group (2) and set menu (0), each resumed in onActivityResult;
 * request code 3 comes back from the table map.
 */
package com.quarera.phoenix2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import theme.ThemeConfig;

import app.menu.DecimalInputFilter;

import app.model.MediaType;
import app.model.Category;
import app.model.ItemFlags;
import app.model.Plu;
import app.model.Destination;
import app.model.ProgramConfig;
import app.model.SeatGroup;

import app.order.Bill;
import app.order.BillEntryDialog;
import app.order.DestinationItem;
import app.order.HandwriteItem;
import app.order.InstructionItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;
import app.order.Seat;
import app.order.ServerRequestTask;
import app.order.TableEntryDialog;

import util.ViewUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderFragment extends Fragment {
    /**
     * Static, so the collapse choice outlives a single fragment instance; refreshView recomputes
     * it through computeCollapseState only on the refreshNeeded path.
     */
    private static boolean collapsed = true;
    private final boolean autoBillNumber;
    private final boolean germanSequence;
    private final boolean multiPluIndividual;
    /**
     * Flattened, pre-order list of the items currently shown, rebuilt on every full refreshView.
     * OrderAdapter treats each depth-0 entry as a group and the following deeper entries as its
     * children, so any reordering here also changes grouping.
     */
    private final  ArrayList<OrderItem> visibleItems;
    private boolean tableMapEnabled;
    /**
     * When set, the next refreshView only toggles the collapse state of saved groups and scrolls
     * to the top instead of rebuilding visibleItems, then clears the flag.
     */
    public   boolean refreshNeeded;
    /**
     * Handles the actions picked in TableEntryDialog, and the action replayed from the table map
     * through onActivityResult code 3; in every case the action bar's up button is enabled
     * afterwards.
     */
    private final TableEntryDialog.TableSelectListener onActionListener = new TableEntryDialog.TableSelectListener() {
        @Override
        public void onSelect(int action, int table) {
            switch (action) {
                case R.string.pickup:
                    // Demo mode fetches nothing: pickup just reopens the table dialog on a 200 ms
                    // Handler delay.
                    if (demoMode) {
                        Handler handler = new Handler();
                        handler.postDelayed(this::showPickupDialog, 200);
                    } else {
                        // Asks the server for the tracks on this table; allowEmpty is false, so an
                        // empty answer only refreshes the view.
                        loadTrackList(new Bill(table), false);
                    }
                    break;
                case R.string.create:
                    // Create skips the track list and picks up a new Bill that carries only the
                    // entered table.
                    pickupTrack(new Bill(table));
                    break;
                case R.string.bill:
                    if (demoMode) {
                        // In demo mode a zero entry reopens the bill dialog after 200 ms, while a
                        // nonzero entry is picked up directly; the entered number is the second
                        // Bill constructor argument, as in the server branch.
                        if (table == 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(this::showBillDialog, 200);
                        } else {
                            pickupTrack(new Bill(1, table));
                        }
                    } else {
                        loadTrackList(new Bill(0, table), false);
                    }
                    break;
                case R.string.table:
                    if (demoMode) {
                        if (table == 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(this::showTableDialog, 200);
                        } else {
                            pickupTrack(new Bill(table));
                        }
                    } else {
                        // allowEmpty is true for any nonzero table, so when the server lists no
                        // tracks onTrackListLoaded creates a new track for that table through
                        // pickupTrack.
                        loadTrackList(new Bill(table), table != 0);
                    }
                    break;
                case R.string.signoff:
                    // OK finishes the activity. Cancel and dismissal both call onResume, which
                    // refreshes the list and, when no track is open and nothing else is showing,
                    // reopens the entry dialog.
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(R.string.confirm_signoff)
                            .setPositiveButton(android.R.string.ok, this::finishActivity)
                            .setNegativeButton(android.R.string.cancel, this::cancelSignoff)
                            .setOnCancelListener(this::dismissSignoff)
                            .create().show();
                    break;
                case R.string.table_map:
                    // The table map setting is reloaded before TableMapActivity starts with
                    // request code 3. tableMapShown is set so isIdle reports busy and refreshView
                    // does not pop up the entry dialog over the map.
                    loadTableMapSetting();
                    Intent intent = new Intent(mainActivity, TableMapActivity.class);
                    OrderFragment.this.startActivityForResult(intent, 3);
                    tableMapShown = true;
                    break;
            }
            // The up button is shown after every action.
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        private void showPickupDialog() {
            // showDialog's boolean result goes into tableMapShown, which isIdle and onResume read.
            tableMapShown = tableMapHelper.showDialog(tableMapEnabled);
        }

        private void showBillDialog() {
            // Opens the BillEntryDialog created in onCreateView.
            trackController.show();
        }

        private void showTableDialog() {
            tableMapShown = tableMapHelper.showDialog(tableMapEnabled);
        }

        private void finishActivity(DialogInterface dialog, int which) {
            // Signing off ends the hosting activity without clearing the session, unlike
            // onForceSignoffConfirm.
            requireActivity().finish();
        }

        private void cancelSignoff(DialogInterface dialog, int which) {
            onResume();
        }

        private void dismissSignoff(DialogInterface dialog) {
            onResume();
        }
    };
    /**
     * Program configuration singleton; option values are strings and each flag in this class
     * counts as on only when it equals "1".
     */
    private final ProgramConfig dataStore = ProgramConfig.instance();
    private final boolean demoMode;
    private boolean sortByCategory;
    private final boolean trackSystem;
    private TableEntryDialog tableMapHelper;
    private BillEntryDialog trackController;
    private OrderAdapter adapter;
    private AlertDialog trackDialog;
    private boolean tableMapShown;
    private ExpandableListView listView;
    private Button trackButton;
    private MainActivity mainActivity;
    /**
     * Quantity in thousandths already handled by the instruction and condiment chain. It is passed
     * to those activities as prev_quantity and grows by 1000 each time request code 2 returns.
     */
    private int prevQuantity;
    /**
     * hashCode of visibleItems taken at the first full refresh after a category-sorted pickup; 0
     * means not yet taken. Any later different hash turns category sorting off.
     */
    private int sortHash;
    /**
     * Current position of the course walk that follows a pickup; findNextPickupCourse searches
     * after this item.
     */
    private PluItem pickupCourse;
    /**
     * Item last scrolled to, so refreshView scrolls only when OrderTrack's last item changes.
     */
    private OrderItem lastScrolledItem;

    /**
     * Preferences and options are read once here into final fields, so later changes to them are
     * not seen by this instance; only the table map setting is reloaded later.
     */
    public OrderFragment() {
        SharedPreferences preferences = App.getPreferences();
        demoMode = preferences.getBoolean("demo_mode", false);
        trackSystem = "1".equals(dataStore.getOptions().get("track_system"));
        autoBillNumber = "1".equals(dataStore.getOptions().get("auto_bill_num"));
        multiPluIndividual = "1".equals(dataStore.getOptions().get("multi_plu_ind_cond"));
        String noNeedCancelReason = dataStore.getOptions().get("no_need_cancel_reason");
        // Both conditions must hold: german_sequence "1" and no_need_cancel_reason "0". With it,
        // deleting a saved PluItem asks for a reason instead of a plain confirmation.
        germanSequence = "1".equals(dataStore.getOptions().get("german_sequence")) && "0".equals(noNeedCancelReason);
        visibleItems = new ArrayList<>();
        loadTableMapSetting();
    }

    /**
     * A clerk flagged halo over lifts the ceiling to 999,999,999. Otherwise the limit comes from the
     * menu item.
     */
    private int getMaxPrice(Plu plu) {
        // The session's clerk number picks the clerk whose security flags decide the limit.
        OrderTrack session = OrderTrack.getInstance();
        // getClerk is 1-based into the clerk list. A value of 0 would index -1 and throw.
        ItemFlags flags = dataStore.getClerks().get(session.getClerk() - 1).getSecurity();
        if (flags.isHaloOver()) {
            return 999_999_999;
        }
        return plu.getMaxPrice();
    }

    /**
     * Edits a line's unit price in a numeric field of at most 9 digits, prefilled and selected
     * when the current price is not negative. The keyboard's done action presses OK, so both paths
     * run the same check.
     */
    private void showUnitPriceDialog(PluItem selectedItem) {
        AlertDialog.Builder alertBuilder;
        AlertDialog alert;
        EditText priceInput = new EditText(mainActivity);
        priceInput.setHint(R.string.unit_price);
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(9);
        priceInput.setFilters(inputFilters);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (selectedItem.getPrice() >= 0) {
            priceInput.setText(String.valueOf(selectedItem.getPrice()));
            priceInput.selectAll();
        }
        alertBuilder = new AlertDialog.Builder(mainActivity);
        alertBuilder.setTitle(PluItem.formatQuantity(selectedItem.getQuantity()) + " x " + selectedItem.getText());
        alertBuilder.setView(priceInput);
        alertBuilder.setPositiveButton(android.R.string.ok, (priceDialog, which) -> {
            priceDialog.dismiss();
            String priceText = priceInput.getText().toString();
            // An empty field stores -1, the same value that leaves the field empty when the dialog
            // opens again. A value above getMaxPrice reopens the dialog with the price unchanged;
            // for example 1500 against a limit of 1000 is refused.
            int priceValue = priceText.isEmpty() ? -1 : Integer.valueOf(priceText);
            if (priceValue > getMaxPrice(selectedItem.getMenuItem())) {
                showUnitPriceDialog(selectedItem);
                return;
            }
            selectedItem.setPrice(priceValue);
            refreshView();
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.setCancelable(true);
        alert = alertBuilder.create();
        // The soft keyboard is forced visible as soon as the field takes focus inside the dialog
        // window.
        priceInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                Window window = alert.getWindow();
                if (window != null)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        priceInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
        alert.show();
    }

    /**
     * Returns the first PluItem after prevItem in the session items whose menu item has a set
     * menu, or null. indexOf gives -1 for null or an absent item, so the scan then starts at index
     * 0.
     */
    private PluItem findNextPickupCourse(OrderItem prevItem) {
        List<OrderItem> items = OrderTrack.getInstance().getItems();
        int itemCount = items.size();
        int startIndex = items.indexOf(prevItem);
        for (int i = startIndex + 1; i < itemCount; i++) {
            OrderItem item = items.get(i);
            if (item instanceof PluItem) {
                PluItem plu = (PluItem) item;
                if (plu.getMenuItem().hasSetMenu())
                    return plu;
            }
        }
        return null;
    }

    /**
     * Only saved PluItem groups are ever collapsed; unsaved items and other group types stay
     * expanded, so new entries remain visible whatever the collapse state.
     */
    private void setGroupsCollapsed(boolean collapse) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            OrderItem item = (OrderItem) adapter.getGroup(i);
            if (collapse && item.isSaved() && item instanceof PluItem) {
                listView.collapseGroup(i);
            } else {
                listView.expandGroup(i);
            }
        }
    }

    private boolean launchCondimentGroup(PluItem selectedItem) {
        // Runs only when the menu item has condiments. The item becomes the session's selected
        // item, which onActivityResult reads back when request code 2 returns.
        if (selectedItem.getMenuItem().getCondiments().size() > 0) {
            OrderTrack session = OrderTrack.getInstance();
            session.setSelectedItem(selectedItem);
            Intent intent = new Intent(mainActivity, CondimentGroupActivity.class);
            intent.putExtra("individual", multiPluIndividual);
            intent.putExtra("prev_quantity", prevQuantity);
            startActivityForResult(intent, 2);
            return true;
        }
        return false;
    }

    /**
     * A single listed track is picked up without a picker only when it is not busy and the
     * instant_pickup preference is on.
     */
    private boolean isInstantPickup(Bill bill) {
        SharedPreferences preferences = App.getPreferences();
        return !bill.isBusy() && preferences.getBoolean("instant_pickup", false);
    }

    private void loadTableMapSetting() {
        // The table map needs both the table_map and show_table_map_at_logon options set to "1".
        tableMapEnabled = "1".equals(dataStore.getOptions().get("table_map"))
                && "1".equals(dataStore.getOptions().get("show_table_map_at_logon"));
    }

    /**
     * An instruction screen opens when the menu item has a cooking group. It is skipped when
     * the item already has a custom child, unless condiments are handled per unit.
     */
    private boolean launchInstructionIfNeeded(PluItem selectedItem) {
        if (selectedItem.getMenuItem().getCookingGroup() > 0) {
            // individual is true only with multi-PLU individual conditions and a menu item that
            // has condiments. A custom child skips the screen unless individual is true: a custom
            // child with individual false returns false, while the same item with individual true
            // still opens instructions.
            boolean individual = multiPluIndividual && selectedItem.getMenuItem().getCondiments().size() > 0;
            if (!(selectedItem.hasCustomChild() && !individual)) {
                OrderTrack.getInstance().setSelectedItem(selectedItem);
                Intent intent = new Intent(mainActivity, InstructionActivity.class);
                intent.putExtra("individual", individual);
                intent.putExtra("prev_quantity", prevQuantity);
                startActivityForResult(intent, 1);
                return true;
            }
        }
        return false;
    }

    private void launchSetMenuIfNeeded(PluItem selectedItem) {
        // Last step of the chain, started with request code 0; nothing runs after it in this class
        // unless pickup mode is set.
        if (selectedItem.getMenuItem().getSetMenu() > 0) {
            OrderTrack.getInstance().setSelectedItem(selectedItem);
            startActivityForResult(new Intent(mainActivity, SetMenuActivity.class), 0);
        }
    }

    private void applyTransferredBill(Bill target, OrderTrack session, ServerRequestTask.RequestResult result) {
        // A null result leaves journal and items untouched. Only when the reply parses into items
        // does the journal take the target's fields and the item list get replaced.
        if (result == null) return;
        List<OrderItem> items = ServerRequestTask.parseOrderItems(result.getText(), target);
        if (items != null) {
            Bill journal = session.getJournal();
            journal.copyFrom(target);
            session.setItems(items);
            refreshView();
        }
    }

    /**
     * Sets the status button text. With the track system it shows the table and, for a location
     * index above 0, the name at index - 1 (location 3 reads element 2); otherwise it shows the
     * bill number, or dashes when the number is 0.
     */
    private void updateTrackStatus() {
        OrderTrack session = OrderTrack.getInstance();
        Bill bill = session.getJournal();
        StringBuilder text = new StringBuilder();
        if (trackSystem) {
            text.append(getString(R.string.table));
            text.append("  ");
            text.append(bill.getTable());
            int index = bill.getLocation();
            if (index > 0) {
                SeatGroup location = dataStore.getLocations().get(index - 1);
                text.append(" @ ");
                text.append(location.getName());
            }
        } else {
            int number = bill.getBillNumber();
            if (number > 0) {
                text.append(getString(R.string.bill));
                text.append("  ");
                text.append(number);
            } else {
                text.append(getString(R.string.bill)).append("  -----");
            }
        }
        trackButton.setText(text);
    }

    private void transferBill(int orig, DialogInterface dialog, int which) {
        OrderTrack session = OrderTrack.getInstance();
        // The target is a copy of the journal carrying the passed number; from
        // onBillTransferResult that is the number the dialog had entered. The journal changes only
        // after the BILLTRANS reply parses.
        Bill target = new Bill(session.getJournal());
        target.setBillNumber(orig);

        ServerRequestTask requestTask = new ServerRequestTask(getContext(), ServerRequestTask.RequestType.BILLTRANS);
        requestTask.setListener(result -> applyTransferredBill(target, session, result));
        requestTask.execute(target);
    }

    private void onCategoryPicked(AlertDialog dialog, PluItem item, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        // List positions are 0-based and categories 1-based: the first row sets category 1.
        item.setCategory(position + 1);
        refreshView();
    }

    private void sortByCategoryGroups(List<OrderItem> items) {
        // Collections.sort is stable, so lines with equal sort keys keep their order. Seats and
        // destination lines are then dropped from the category view entirely.
        Collections.sort(items, this::compareByPosition);
        Iterator<OrderItem> iter = items.iterator();
        while (iter.hasNext()) {
            OrderItem item = iter.next();
            if (item instanceof Seat || item instanceof DestinationItem) {
                iter.remove();
            }
        }
    }

    private void deleteItem(OrderItem item, DialogInterface dialog, int which) {
        // Deletion only marks the item. collectVisible keeps saved deleted items on screen
        // (greyed, with a close icon) and drops unsaved ones with their children.
        item.markDeleted();
        refreshView();
    }

    private void showTransferTableDialog(int orig) {
        // Confirmation step for a table transfer; OK sends the TABLETRANS request for the passed
        // table.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.transfer_table)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> onTableTransferConfirm(orig, dlg, which))
                .show();
    }

    private void saveReason(PluItem plu, EditText editView, DialogInterface dialog, int which) {
        // The reason is kept as the line's note, and bindView shows that note in red as the
        // subtitle of a deleted line.
        plu.markDeleted();
        plu.setNote(editView.getText().toString());
        refreshView();
    }

    private void scrollToPosition(int position) {
        // Called after a 200 ms delay from refreshView with an index into visibleItems.
        listView.setSelection(position);
    }

    private int compareByPosition(OrderItem left, OrderItem right) {
        int leftKey = sortKey(left);
        int rightKey = sortKey(right);
        // Keys are categories or 50, so the difference cannot overflow. For example category 3
        // against a line keyed 50 gives -47, and the category 3 line sorts first.
        return leftKey - rightKey;
    }

    private void applyTableTransfer(Bill target, OrderTrack session, ServerRequestTask.RequestResult result) {
        // Same flow as applyTransferredBill for a table transfer: nothing changes on a null result
        // or an unparsable reply.
        if (result == null)
            return;
        List<OrderItem> items = ServerRequestTask.parseOrderItems(result.getText(), target);
        if (items != null) {
            Bill journal = session.getJournal();
            journal.copyFrom(target);
            session.setItems(items);
            refreshView();
        }
    }

    private void onTableTransferConfirm(int table, DialogInterface dialog, int which) {
        OrderTrack session = OrderTrack.getInstance();
        // The target is a copy of the journal with the table replaced; the journal itself changes
        // only after the server reply parses.
        Bill target = new Bill(session.getJournal());
        target.setTable(table);

        ServerRequestTask requestTask = new ServerRequestTask(getContext(), ServerRequestTask.RequestType.TABLETRANS);
        requestTask.setListener(result -> applyTableTransfer(target, session, result));
        requestTask.execute(target);
    }

    private void addLinkedItems(PluItem parentItem) {
        Plu menuItem = parentItem.getMenuItem();
        int linkGroup = menuItem.getLinkPluGroup();
        int quantity = parentItem.getQuantity();
        // Linked children are only built when there is a linked group (group is 1-based, 0 means
        // none) and at least one whole unit.
        if (linkGroup == 0 || quantity < 1000) {
            return;
        }
        // Earlier linked children are marked deleted rather than removed, so each call replaces
        // the previous set of linked lines.
        if (parentItem.getChildren() != null)
        for (OrderItem child : parentItem.getChildren()) {
            if (child instanceof PluItem) {
                PluItem childPlu = (PluItem) child;
                if (childPlu.getLinkPlu() > 0)
                    childPlu.markDeleted();
            }
        }
        // Linked lines get whole units only: a parent of 2500 adds children of 2000.
        quantity -= quantity % 1000;
        // Link groups are 1-based: group 2 reads list element 1. PLU codes that findPlu cannot
        // resolve are skipped.
        for (String linkPlu : dataStore.getLinkPluGroups().get(linkGroup - 1).getItems()) {
            Plu plu = dataStore.findPlu(linkPlu);

            if (plu != null) {
                PluItem linkedItem = new PluItem(plu, quantity);
                linkedItem.setLinkPlu(linkGroup);
                parentItem.addChild(linkedItem);
            }
        }
        // Clearing the last item stops refreshView from scrolling; invalidateViews redraws the
        // rows without rebuilding visibleItems.
        OrderTrack.setLastItem(null);
        listView.invalidateViews();
    }

    private void onTrackListLoaded(boolean allowEmpty, Bill target, ServerRequestTask.RequestResult result) {
        // A null result, like an empty list without allowEmpty, only refreshes, which can reopen
        // the entry dialog.
        if (result == null) {
            refreshView();
            return;
        }

        List<Bill> trackList = ServerRequestTask.parseTracks(result.getText());
        if (trackList.size() == 0) {
            if (allowEmpty) {
                // With allowEmpty a new Bill is built from the target's table and bill number and
                // picked up.
                pickupTrack(new Bill(target.getTable(), target.getBillNumber()));
            } else {
                refreshView();
            }
        } else if (trackList.size() == 1 && isInstantPickup(trackList.get(0))) {
            pickupTrack(trackList.get(0));
        } else {
            showTrackPicker(trackList);
        }
    }

    private void handleQuantityChange(PluItem plu, int quantity) {
        // A line at zero quantity starts no chain. Otherwise the steps run as instructions, else
        // condiment group, else linked items and then set menu; steps that start an activity
        // continue in onActivityResult.
        if (plu.getQuantity() == 0) {
            return;
        }
        // The handled quantity restarts from the value passed in, which is the quantity before the
        // increase.
        prevQuantity = quantity;
        if (!launchInstructionIfNeeded(plu) && !launchCondimentGroup(plu)) {
            addLinkedItems(plu);
            launchSetMenuIfNeeded(plu);
        }
    }

    private void onPickupResult(ServerRequestTask.RequestResult result) {
        // A null result only refreshes, leaving the previous journal and items in place.
        if (result == null) {
            refreshView();
            return;
        }
        if (App.getPreferences().getBoolean("menu_display", false)) {
            // The menu_display preference moves the pager to page 1 after a pickup.
            mainActivity.setCurrentPage(1);
        }
        loadTableMapSetting();
        OrderTrack session = OrderTrack.getInstance();
        Bill target = new Bill();
        List<OrderItem> items = ServerRequestTask.parseOrderItems(result.getText(), target);
        // The reply is parsed into a fresh Bill, which is then copied into the journal; copyFrom
        // returns the Bill used below.
        Bill bill = session.getJournal().copyFrom(target);
        // Category sorting and its hash are reset on every pickup and switched on only when the
        // reply held items and category_sort is "1".
        sortByCategory = false;
        sortHash = 0;
        if (items != null) {
            sortByCategory = "1".equals(dataStore.getOptions().get("category_sort"));
            session.setItems(items);
        }
        refreshView();
        // Compulsory person count is asked before course offers, which then wait for a later
        // pickup.
        if ("1".equals(dataStore.getOptions().get("compulsions_at_start")) && isCompulsory()
                && bill.getPersons() == 0) {
            bill.showPersonDialog(mainActivity, true, true, null);
            return;
        }
        if ("1".equals(dataStore.getOptions().get("course_offer_pickup"))) {
            // Starts the course walk from the first item; each return with request code 0 moves it
            // on.
            pickupCourse = findNextPickupCourse(null);
            if (pickupCourse != null) {
                session.setSelectedItem(pickupCourse);
                Intent intent = new Intent(mainActivity, SetMenuActivity.class);
                intent.putExtra("pickup", true);
                startActivityForResult(intent, 0);
            }
        }
    }

    private void loadTrackList(Bill target, boolean allowEmpty) {
        // Sends a LIST request for the target; onTrackListLoaded decides between creating a track,
        // picking one up directly and showing the picker.
        ServerRequestTask requestTask = new ServerRequestTask(mainActivity, ServerRequestTask.RequestType.LIST);
        requestTask.setListener(result -> onTrackListLoaded(allowEmpty, target, result));
        requestTask.execute(target);
    }

    /**
     * Keeps the soft keyboard visible while the reason field has focus.
     */
    private static void onSoftInputFocus(AlertDialog dialog, View view, boolean hasFocus) {
        if (hasFocus) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    private void pickupTrack(Bill target) {
        // Demo mode copies the target into the journal and clears the items with null instead of
        // calling the server.
        if (demoMode) {
            OrderTrack session = OrderTrack.getInstance();
            Bill journal = session.getJournal();
            journal.copyFrom(target);
            session.setItems(null);
            refreshView();
            return;
        }
        // Non-demo pickup sends a PICKUP request and handles the reply in onPickupResult.
        ServerRequestTask clientTask = new ServerRequestTask(mainActivity, ServerRequestTask.RequestType.PICKUP);
        clientTask.setListener(this::onPickupResult);
        clientTask.execute(target);
    }

    private static boolean onDoneKeyPressed(EditText reasonInput, AlertDialog reasonDialog, View view
            , int actionId, KeyEvent event) {
        // The done key submits only non-empty text, matching the OK button that stays disabled
        // while the field is empty.
        if (actionId == EditorInfo.IME_ACTION_DONE && reasonInput.getText().length() > 0) {
            reasonDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    private void showTrackPicker(List<Bill> trackList) {
        ListView listView = new ListView(mainActivity);

        // Kept in trackDialog so isIdle can see it. Cancelling refreshes the view, and the search
        // key is consumed.
        trackDialog = new AlertDialog.Builder(mainActivity)
                .setView(listView)
                .setOnCancelListener(this::onTrackDialogDone)
                .setOnKeyListener(OrderFragment::isSearchKey)
                .setCancelable(true).create();

        listView.setFadingEdgeLength(60);
        listView.setDividerHeight(2);
        listView.setCacheColorHint(0);
        listView.setAdapter(new TrackAdapter(trackList));
        listView.setOnItemClickListener((parent, view, position, id) -> onTrackItemClick(trackList, parent, view, position, id));

        trackDialog.show();
    }

    private void onDestinationPicked(AlertDialog dialog, DestinationItem item, List<Destination> pickList, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        // position indexes pickList, which holds only enabled destinations, not the full
        // destination list.
        Destination destination = pickList.get(position);
        item.setDestination(destination);
        refreshView();
    }

    private void onSignoffCancel(DialogInterface dialog) {
        onResume();
    }

    /**
     * Handles actions from BillEntryDialog, where table carries the entered number, passed as the
     * second Bill constructor argument.
     */
    private void onMenuAction(int action, int table) {
        Handler handler;
        switch (action) {
            case R.string.pickup:
                if (!demoMode) {
                    loadTrackList(new Bill(0, table), false);
                } else {
                    handler = new Handler();
                    handler.postDelayed(this::reopenMenuOnPickup, 200);
                }
                break;
            case R.string.create:
                if (demoMode) {
                    // In demo mode a nonzero number is picked up directly; a zero number reopens
                    // the dialog after 200 ms unless bill numbers are automatic, in which case
                    // Bill(0, 1) is picked up.
                    if (table != 0)
                        pickupTrack(new Bill(0, table));
                    else if (!autoBillNumber) {
                        handler = new Handler();
                        handler.postDelayed(this::reopenMenuOnCreate, 200);
                    } else {
                        pickupTrack(new Bill(0, 1));
                    }
                } else {
                    // Outside demo mode only a zero number without automatic numbering reopens the
                    // dialog. Otherwise, including a zero number with automatic numbering, the
                    // Bill goes straight to a PICKUP request.
                    if (table == 0 && !autoBillNumber) {
                        handler = new Handler();
                        handler.postDelayed(this::reopenMenuOnCreateNoPickup, 200);
                    } else {
                        pickupTrack(new Bill(0, table));
                    }
                }
                break;
            case R.string.signoff:
                new AlertDialog.Builder(mainActivity)
                        .setMessage(R.string.confirm_signoff)
                        .setPositiveButton(android.R.string.ok, this::onSignoffConfirm)
                        .setNegativeButton(android.R.string.cancel, this::onSignoffDismiss)
                        .setOnCancelListener(this::onSignoffCancel)
                        .create().show();
                break;
        }
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Posted from onMenuAction on a 200 ms Handler delay; it only shows the bill entry dialog
     * again, like the two methods below.
     */
    private void reopenMenuOnCreate() {
        trackController.show();
    }

    private void reopenMenuOnCreateNoPickup() {
        trackController.show();
    }

    private void reopenMenuOnPickup() {
        trackController.show();
    }

    private void onSignoffConfirm(DialogInterface dialog, int which) {
        // Finishes the hosting activity without clearing the session.
        FragmentActivity activity = requireActivity();
        activity.finish();
    }

    private void onSignoffDismiss(DialogInterface dialog, int which) {
        // Both cancel paths call onResume, so the view refreshes and the entry dialog can reopen
        // when no track is open.
        onResume();
    }

    private void onTableTransferResult(Bill bill, int orig, ServerRequestTask.RequestResult result) {
        // A result with code 803 puts the journal's table back to orig and sends the entered table
        // to a confirmation dialog that can start a TABLETRANS request. Any other result,
        // including null, only refreshes the status button.
        if (result != null && result.getCode() == 803) {
            int table = bill.getTable();
            bill.setTable(orig);
            showTransferTableDialog(table);
        } else {
            updateTrackStatus();
        }
    }

    private void onBillTransferResult(Bill bill, int orig, ServerRequestTask.RequestResult result) {
        // Same as the table case: code 803 restores orig and offers a transfer to the entered
        // number; any other result only updates the status text.
        if (result != null && result.getCode() == 803) {
            int number = bill.getBillNumber();
            bill.setBillNumber(orig);
            showTransferBillDialog(number);
        } else {
            updateTrackStatus();
        }
    }

    private void showTransferBillDialog(int orig) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.transfer_bill)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> transferBill(orig, dlg, which))
                .show();
    }

    private void onLocationDialogDismiss(DialogInterface dialog) {
        updateTrackStatus();
    }

    private void onPersonDialogDismiss(DialogInterface dialog) {
        updateTrackStatus();
    }

    private void onNameDialogDismiss(DialogInterface dialog) {
        updateTrackStatus();
    }

    private void onTrackOptionSelected(AlertDialog dialog, OrderTrack session, List<Map<String, String>> options, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        Bill journal = session.getJournal();
        Map<String, String> map = options.get(position);
        String title = map.get("title");
        // Rows are matched by their title text, which showTrackOptions built from the same string
        // resources. Table and bill capture the current value before the dialog can change the
        // journal.
        if (title.equals(getString(R.string.table))) {
            int orig = journal.getTable();
            journal.showTableDialog(mainActivity, result -> onTableTransferResult(journal, orig, result));
        } else if (title.equals(getString(R.string.bill))) {
            int orig = journal.getBillNumber();
            journal.showBillDialog(mainActivity, result -> onBillTransferResult(journal, orig, result));
        } else if (title.equals(getString(R.string.location))) {
            journal.showLocationDialog(mainActivity, this::onLocationDialogDismiss);
        } else if (title.equals(getString(R.string.person))) {
            journal.showPersonDialog(mainActivity, true, isCompulsory(), this::onPersonDialogDismiss);
        } else if (title.equals(getString(R.string.name))) {
            journal.showNameDialog(mainActivity, this::onNameDialogDismiss);
        }
    }

    private void onTrackStatusClick(View v) {
        // The keyboard is hidden before the track options list opens.
        ViewUtils.hideKeyboard(v);
        showTrackOptions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OrderTrack session = OrderTrack.getInstance();
        // Codes 1 and 2 return for a selected PluItem; code 0 and code 3 do not use it.
        PluItem plu = session.getSelectedItem() instanceof PluItem ? (PluItem) session.getSelectedItem() : null;
        // Used only by request code 2.
        int maxQuantity = 0;
        switch (requestCode) {
            case 0:
                // Code 0 returns from the set menu. In pickup mode it walks on to the next course
                // item that has a set menu, one screen at a time.
                if (data.getBooleanExtra("pickup", false)) {
                    pickupCourse = findNextPickupCourse(pickupCourse);
                    if (pickupCourse != null) {
                        session.setSelectedItem(pickupCourse);
                        Intent intent = new Intent(mainActivity, SetMenuActivity.class);
                        intent.putExtra("pickup", true);
                        startActivityForResult(intent, 0);
                    }
                }
                break;
            // Code 1 returns from instructions. The chain continues in this order: condiment group
            // first, then linked items and the set-menu screen.
            case 1:
                if (launchCondimentGroup(plu))
                    break;
                addLinkedItems(plu);
                launchSetMenuIfNeeded(plu);
                break;
            case 2:
                // One more unit has been through the condiment group screen.
                prevQuantity += 1_000;
                if (multiPluIndividual) {
                    maxQuantity += prevQuantity + 999;
                    // Example: quantity 3000 and handled 1000 gives 1999/1000 = 1, which is less
                    // than 3999/1000 = 3. The next unit is offered. Once handled reaches 3000, the
                    // loop ends and linked items are added.
                    if (maxQuantity / 1_000 < (plu.getQuantity() + 999) / 1_000) {
                        // Reopens the chain for the next unit; handleQuantityChange stores
                        // prevQuantity again and tries instructions before the condiment group.
                        handleQuantityChange(plu, prevQuantity);
                        break;
                    }
                }
                addLinkedItems(plu);
                launchSetMenuIfNeeded(plu);
                break;
            case 3:
                // An OK result replays the chosen action through onActionListener. Any other
                // result turns the table map off for this instance and shows the table dialog
                // without it.
                if (resultCode == Activity.RESULT_OK) {
                    int action = data.getIntExtra("action", 0);
                    int table = data.getIntExtra("table", 0);
                    onActionListener.onSelect(action, table);
                } else {
                    tableMapEnabled = false;
                    tableMapShown = tableMapHelper.showDialog(false);
                }
                break;
        }
    }

    /**
     * A person count is required only for clerks flagged person change, and only when enabled in
     * general or for table tracks with a table set.
     */
    boolean isCompulsory() {
        OrderTrack session = OrderTrack.getInstance();
        ItemFlags flags = dataStore.getClerks().get(session.getClerk() - 1).getSecurity();
        return flags.isPersonChange()
                && ("1".equals(dataStore.getOptions().get("person_compulsory"))
                || ("1".equals(dataStore.getOptions().get("person_compulsory_if_table"))
                && session.getJournal().getTable() != 0));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host fails this cast on attach.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        listView = view.findViewById(R.id.ejf_list);
        trackButton = view.findViewById(R.id.track_status);
        trackButton.setOnClickListener(this::onTrackStatusClick);
        // The dialogs created here take mainActivity, which onAttach has already set before
        // onCreateView runs.
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        // Both click handlers open the item menu and return true, so tapping a group never toggles
        // expansion; that is done by the status icon or by refreshView.
        listView.setOnChildClickListener(this::onChildClick);
        listView.setOnGroupClickListener(this::onGroupClick);
        tableMapHelper = new TableEntryDialog(mainActivity, onActionListener);
        trackController = createTrackController();
        view.setOnKeyListener(this::onKeyPressed);

        return view;
    }

    private boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        OrderItem item = (OrderItem) adapter.getChild(groupPosition, childPosition);
        if (item != null) showItemMenu(item);
        return true;
    }

    private boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        OrderItem item = (OrderItem) adapter.getGroup(groupPosition);
        if (item != null) showItemMenu(item);
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    private void onForceSignoffConfirm(DialogInterface dialog, int which) {
        // Unlike the normal sign-off, the session is cleared before the activity finishes.
        OrderTrack.getInstance().clear();
        requireActivity().finish();
    }

    private boolean onKeyPressed(View view, int keyCode, KeyEvent event) {
        // BACK is always consumed here. The force sign-off dialog appears only when the key event
        // arrives more than 3000 ms after the press began.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Force signoff if the BACK key is still being pressed
            if (event.getEventTime() - event.getDownTime() > 3000) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.force_signoff)
                        .setMessage(R.string.confirm_force_signoff)
                        .setPositiveButton(android.R.string.yes, this::onForceSignoffConfirm)
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true)
                        .show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any leftover request dialog is closed first. show is captured before refreshView, so a
        // map that was open keeps isIdle false during this refresh; the flag is cleared only
        // afterwards.
        ServerRequestTask.dismissDialog();
        boolean show = tableMapShown;
        refreshView();
        if (show)
            tableMapShown = false;
    }

    private void onGroupItemSelected(Intent intent, List groups, DialogInterface dialog, int which) {
        // groups holds 1-based condiment group numbers, so the chosen row's number goes to the
        // activity as a Serializable Integer.
        intent.putExtra("group", (Serializable) groups.get(which));
        startActivity(intent);
    }

    private void onItemOptionSelected(OrderItem selectedItem, List<String> options, DialogInterface optionsDialog, int which) {
        OrderTrack session = OrderTrack.getInstance();
        // The item becomes the session's selected item before any branch runs. The last item is
        // cleared at the end, so the refresh after an option does not scroll.
        session.setSelectedItem(selectedItem);
        PluItem selectedPlu;
        Intent intent;
        String selectedOption = options.get(which);
        if (selectedOption.equals(getString(R.string.delete))) {
            // Only saved PluItems under the german sequence need a reason; every other delete goes
            // through the plain confirmation.
            if (germanSequence && selectedItem.isSaved() && selectedItem instanceof PluItem) {
                selectedPlu = (PluItem) selectedItem;
                showReasonDialog(selectedPlu);
            } else
                confirmDelete(selectedItem);
        } else if (selectedOption.equals(getString(R.string.revival))) {
            selectedItem.clearDeleted();
            refreshView();
        } else if (selectedOption.equals(getString(R.string.condiment))) {
            intent = new Intent(mainActivity, CondimentActivity.class);
            intent.putExtra("condiment", true);
            startActivity(intent);
        } else if (selectedOption.equals(getString(R.string.condiment_group))) {
            Intent groupIntent = new Intent(mainActivity, CondimentGroupActivity.class);
            // When the menu item has no condiments of its own, the clerk picks one of the named
            // condiment groups. Group numbers stay 1-based and unnamed groups are skipped: names
            // at indexes 0 and 2 give the choices 1 and 3.
            if (((PluItem) selectedItem).getMenuItem().getCondiments().size() == 0) {
                List<String> titles = new ArrayList<>();
                List<Integer> groups = new ArrayList<>();

                List<Category> cgroups = dataStore.getCondimentGroups();
                for (int i = 0; i < cgroups.size(); i++) {
                    Category group = cgroups.get(i);
                    if (group.getName().length() > 0) {
                        titles.add(group.getName());
                        groups.add(i + 1);
                    }
                }

                AlertDialog.Builder pickDialog = new AlertDialog.Builder(mainActivity);
                String[] titleArray = titles.toArray(new String[0]);

                pickDialog.setTitle(R.string.condiment_group);
                pickDialog.setNegativeButton(android.R.string.cancel, null);
                pickDialog.setCancelable(true);
                pickDialog.setItems(titleArray, (dialog, index) -> onGroupItemSelected(groupIntent, groups, dialog, index));
                pickDialog.create().show();
            } else {
                startActivity(groupIntent);
            }
        } else if (selectedOption.equals(getString(R.string.setmenu))) {
            intent = new Intent(mainActivity, SetMenuActivity.class);
            startActivity(intent);
        } else if (selectedOption.equals(getString(R.string.cooking_instruction))) {
            intent = new Intent(mainActivity, InstructionActivity.class);
            startActivity(intent);
        } else if (selectedOption.equals(getString(R.string.handwrite_instruction))) {
            intent = new Intent(mainActivity, HandwriteActivity.class);
            startActivity(intent);
        } else if (selectedOption.equals(getString(R.string.category))) {
            selectedPlu = (PluItem) selectedItem;
            showCategoryPicker(selectedPlu);
        } else if (selectedOption.equals(getString(R.string.complimentary))) {
            selectedPlu = (PluItem) selectedItem;
            selectedPlu.markComplimentary();
            refreshView();
        } else if (selectedOption.equals(getString(R.string.substitute))) {
            if (selectedItem instanceof InstructionItem) {
                intent = new Intent(mainActivity, InstructionActivity.class);
                startActivity(intent);
            } else if (selectedItem instanceof HandwriteItem) {
                intent = new Intent(mainActivity, HandwriteActivity.class);
                startActivity(intent);
            } else if (selectedItem instanceof DestinationItem) {
                showDestinationPicker((DestinationItem) selectedItem);
            }
        } else if (selectedOption.equals(getString(R.string.repeat))) {
            // The copy is appended to the end of the session items; a null copy adds nothing.
            OrderItem copy = selectedItem.copy();
            if (copy != null) {
                session.getItems().add(copy);
                refreshView();
            }
        } else if (selectedOption.equals(getString(R.string.unit_price))) {
            selectedPlu = (PluItem) selectedItem;
            showUnitPriceDialog(selectedPlu);
        }
        OrderTrack.setLastItem(null);
    }

    private void showCategoryPicker(PluItem plu) {
        // The row for the line's current category (category - 1) is checked, and tapping a row
        // applies it through onCategoryPicked.
        String[] names = dataStore.getCategoryNames().toArray(new String[0]);
        ListView categoryList = new ListView(mainActivity);
        AlertDialog categoryDialog = new AlertDialog.Builder(mainActivity)
                .setTitle(PluItem.formatQuantity(plu.getQuantity()) + " x " + plu.getText())
                .setView(categoryList)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        categoryList.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_single_choice, names));
        categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setItemChecked(plu.getCategory() - 1, true);
        categoryList.setOnItemClickListener((parent, view, position, id) ->
                onCategoryPicked(categoryDialog, plu, parent, view, position, id));
        categoryList.setCacheColorHint(0);
        categoryDialog.show();
    }

    private void showDestinationPicker(DestinationItem item) {
        List<Destination> destinations = new ArrayList<>();
        // Only enabled destinations are offered; with none enabled no dialog opens.
        for (Destination destination : dataStore.getDestinations()) {
            if (destination.isEnabled()) {
                destinations.add(destination);
            }
        }
        if (destinations.size() == 0) {
            return;
        }
        ListView destinationList = new ListView(mainActivity);
        String[] names = new String[destinations.size()];
        AlertDialog destinationDialog = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.destination)
                .setView(destinationList)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        destinationList.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_single_choice, names));
        destinationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        destinationList.setOnItemClickListener((parent, view, position, id) ->
                onDestinationPicked(destinationDialog, item, destinations, parent, view, position, id));
        destinationList.setCacheColorHint(0);
        // The checked row is the enabled destination whose code equals the item's current code, or
        // the session's destination code when item is null.
        int current = item == null ? OrderTrack.getInstance().getDestinationCode() : item.getDestination().getCode();
        // The adapter shows the names array, which is filled here
        for (int i = 0; i < destinations.size(); i++) {
            Destination destination = destinations.get(i);
            names[i] = destination.getText();
            if (destination.getCode() == current) {
                destinationList.setItemChecked(i, true);
            }
        }
        destinationDialog.show();
    }

    // All saved groups expanded: collapse them; all collapsed: expand them; otherwise toggle
    private boolean computeCollapseState(boolean collapse) {
        // Only saved groups count, and the loop stops as soon as both an expanded and a collapsed
        // one are seen. For example 2 expanded and 1 collapsed returns the opposite of the passed
        // value.
        int expandedCount = 0;
        int collapsedCount = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            OrderItem item = (OrderItem) adapter.getGroup(i);
            if (item.isSaved()) {
                if (listView.isGroupExpanded(i))
                    ++expandedCount;
                else
                    ++collapsedCount;
                if (expandedCount > 0 && collapsedCount > 0)
                    break;
            }
        }

        if (expandedCount > 0 && collapsedCount == 0)
            return true;
        if (collapsedCount > 0 && expandedCount == 0)
            return false;
        return !collapse;
    }

    /**
     * Has two modes: with refreshNeeded it toggles the collapse state of saved groups; otherwise
     * it rebuilds visibleItems from the session. Both then update the track status (or reopen the
     * entry dialog when no track is open) and may scroll to the last added item.
     */
    void refreshView() {
        OrderTrack session = OrderTrack.getInstance();
        if (refreshNeeded) {
            refreshNeeded = false;
            // Under category sorting the toggle path returns before the track status and scrolling
            // steps.
            if (sortByCategory)
                return;
            // Scrolls back to the top after the collapse state flips.
            collapsed = computeCollapseState(collapsed);
            setGroupsCollapsed(collapsed);
            adapter.notifyDataSetChanged();
            listView.setSelectionFromTop(0, 0);
        } else {
            List<OrderItem> items2 = session.getItems();
            // visibleItems is cleared and refilled in place, so the adapter sees the new content
            // at notifyDataSetChanged.
            visibleItems.clear();
            for (int i = 0; i < items2.size(); i++) {
                OrderItem item = items2.get(i);
                collectVisible(visibleItems, item);
                // expandGroup gets the session item index i for each unsaved item.
                if (!item.isSaved()) listView.expandGroup(i);
            }
            if (sortByCategory) { // Validate sort grouping
                // The first rebuild records the hash; for example, adding or deleting a line
                // changes the list, the next hash differs, and category sorting stays off until
                // the next pickup.
                if (sortHash == 0) sortHash = visibleItems.hashCode();
                else if (sortHash != visibleItems.hashCode()) {
                    sortByCategory = false;
                }
            }
            // Category sort and consolidation are exclusive: consolidation runs only when the
            // category sort is off and the consolidate preference is on.
            if (sortByCategory)
                sortByCategoryGroups(visibleItems);
            else if (App.getPreferences().getBoolean("consolidate", false))
                consolidateItems(visibleItems);
            // Under category sort every group is expanded; otherwise the stored collapse choice
            // applies.
            setGroupsCollapsed(sortByCategory ? false : collapsed);
            adapter.notifyDataSetChanged();
        }

        Bill bill = session.getJournal();
        // A journal with both table and bill number 0 means no track: the pager goes to page 0,
        // the status button hides, and when isIdle is true the table dialog (track system) or the
        // bill dialog opens.
        if (bill.getTable() == 0 && bill.getBillNumber() == 0) { // No track
            mainActivity.setCurrentPage(0);
            trackButton.setVisibility(View.INVISIBLE);
            if (isIdle())
                if (trackSystem) {
                    tableMapShown = tableMapHelper.showDialog(tableMapEnabled);
                } else
                    trackController.show();
        } else { // Show track status
            updateTrackStatus();
            trackButton.setVisibility(View.VISIBLE);
        }

        if (!sortByCategory) { // Scroll to the last item
            OrderItem lastItem = OrderTrack.getLastItem();
            // Scrolling happens once per new last item, only when that item is present in
            // visibleItems, and after a 200 ms delay.
            if (lastItem != lastScrolledItem) {
                lastScrolledItem = lastItem;
                if (lastItem != null) {
                    int pos = visibleItems.indexOf(lastItem);
                    if (pos >= 0)
                        listView.postDelayed(() -> scrollToPosition(pos), 200);
                }
            }
        }
    }

    /**
     * Idle means no entry dialog, no table map and no track picker is showing; refreshView opens
     * an entry dialog only then.
     */
    private boolean isIdle() {
        if (tableMapHelper.isShowing())
            return false;
        if (trackController.isShowing())
            return false;
        if (tableMapShown)
            return false;
        return trackDialog == null || !trackDialog.isShowing();
    }

    private static boolean isSearchKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the search key so the track picker ignores it.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }

    /**
     * Every later PluItem up to the next Seat is offered to linkItem on a plain item. Items
     * that end up with a link parent are then removed from the list, so merged lines appear
     * once.
     */
    private void consolidateItems(List<OrderItem> collectedItems) {
        for (int i = 0; i < collectedItems.size(); i++) {
            OrderItem item = collectedItems.get(i);
            if (item instanceof PluItem) {
                PluItem plu = (PluItem) item;
                if (plu.isPlainItem()) {
                    for (int k = i + 1; k < collectedItems.size(); k++) {
                        OrderItem item2 = collectedItems.get(k);
                        if (item2 instanceof PluItem) {
                            plu.linkItem((PluItem) item2);
                        } else if (item2 instanceof Seat) {
                            break;
                        }
                    }
                }
            }
        }
        // Second pass: any line that now has a link parent is dropped, so it appears only through
        // the line it was merged into.
        Iterator<OrderItem> iterator = collectedItems.iterator();
        while (iterator.hasNext()) {
            OrderItem item = iterator.next();
            if (item instanceof PluItem) {
                PluItem plu = (PluItem) item;
                if (plu.getLinkParent() != null)
                    iterator.remove();
            }
        }
    }

    private void onTrackItemClick(List<Bill> tracks, AdapterView parent, View view, int position, long id) {
        // A busy track needs the recover confirmation first; cancelling it refreshes so the entry
        // dialog can come back.
        trackDialog.dismiss();
        Bill bill = tracks.get(position);
        if (bill.isBusy()) {
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.recover)
                    .setMessage(R.string.sure)
                    .setPositiveButton(android.R.string.ok, (dlg, n) -> onRecoverConfirm(bill, dlg, n))
                    .setNegativeButton(android.R.string.cancel, (dlg, n) -> onRecoverCancel(dlg, n))
                    .setCancelable(false)
                    .create().show();
        } else {
            pickupTrack(bill);
        }
    }

    private void onRecoverConfirm(Bill bill, DialogInterface dlg, int n) {
        pickupTrack(bill);
    }

    private void onRecoverCancel(DialogInterface dlg, int n) {
        refreshView();
    }

    private void onTrackDialogDone(DialogInterface dialog) {
        dialog.dismiss();
        refreshView();
    }

    private void confirmDelete(OrderItem selectedItem) {
        // Plain delete confirmation; OK marks the item deleted through deleteItem.
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.delete)
                .setMessage(R.string.sure)
                .setPositiveButton(android.R.string.ok, (dialog2, which2) -> deleteItem(selectedItem, dialog2, which2))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .create().show();
    }

    private void collectVisible(List<OrderItem> visibleItems, OrderItem item) {
        // Links from an earlier consolidation are cleared on every rebuild, so consolidateItems
        // can recompute them.
        if (item instanceof PluItem)
            ((PluItem) item).clearLinks();
        // Pre-order walk: an item comes before its children. An unsaved deleted item is skipped
        // together with its whole subtree, while saved deleted items stay visible.
        if (item.isSaved() || !item.isDeleted()) {
            visibleItems.add(item);
            List<OrderItem> children = item.getChildren();
            if (children != null) {
                for (OrderItem child : children) {
                    collectVisible(visibleItems, child);
                }
            }
        }
    }

    private void showReasonDialog(PluItem selectedPlu) {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog cannot be cancelled by touch or back, so only OK or Cancel closes it.
        assert inflater != null;
        View layout = inflater.inflate(R.layout.dialog_reason, null);
        EditText reason = layout.findViewById(R.id.reason);

        AlertDialog reasonDialog = new AlertDialog.Builder(mainActivity)
                .setTitle(PluItem.formatQuantity(selectedPlu.getQuantity()) + " x " + selectedPlu.getText())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog2, which2) -> saveReason(selectedPlu, reason, dialog2, which2))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false).create();
        reason.setOnFocusChangeListener((view, hasFocus) -> onSoftInputFocus(reasonDialog, view, hasFocus));
        reason.setOnEditorActionListener((view, actionId, event) -> onDoneKeyPressed(reason, reasonDialog, view, actionId, event));
        reason.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                Button okButton = reasonDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(editable.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        reasonDialog.show();
        // Dialog buttons exist only after show, so OK is disabled here; the text watcher then
        // enables it whenever the field is not empty.
        Button okButton = reasonDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    private BillEntryDialog createTrackController() {
        // BillEntryDialog reports its choices to onMenuAction.
        return new BillEntryDialog(mainActivity, this::onMenuAction);
    }

    public static OrderFragment newInstance() {
        return new OrderFragment();
    }

    /**
     * A PluItem sorts by its category. A non-Plu line with a PluItem parent takes its parent's
     * category, so an instruction under a category 2 item gets key 2 and stays next to it. Any
     * other line gets 50.
     */
    private int sortKey(OrderItem item) {
        if (!(item instanceof PluItem)) {
            OrderItem parent = item.getParent();
            if (!(parent instanceof PluItem))
                return 50;
            item = parent;
        }
        PluItem plu = (PluItem) item;
        return plu.getCategory();
    }

    /**
     * Builds the rows of the track options dialog as title and comment pairs, with dashes for
     * unset values. The bill row appears only without the track system, and onTrackOptionSelected
     * dispatches on the title text.
     */
    private void showTrackOptions() {
        OrderTrack session = OrderTrack.getInstance();
        Bill bill = session.getJournal();
        String comment;
        Map<String, String> map;
        List<Map<String, String>> list = new ArrayList<>();

        if (!trackSystem) {
            map = new HashMap<>();
            map.put("title", getString(R.string.bill));
            int number = bill.getBillNumber();
            if (number > 0) {
                comment = "  " + number;
            } else {
                comment = "  -----";
            }
            map.put("comment", comment);
            list.add(map);
        }

        map = new HashMap<>();
        map.put("title", getString(R.string.table));
        int table = bill.getTable();
        if (table > 0) {
            comment = "  " + table;
        } else {
            comment = "  -----";
        }
        map.put("comment", comment);
        list.add(map);

        map = new HashMap<>();
        int index;
        map.put("title", getString(R.string.location));
        index = bill.getLocation();
        if (index > 0) {
            // Locations are 1-based: index 1 reads element 0.
            comment = dataStore.getLocations().get(index - 1).getName();
        } else {
            comment = "-----";
        }
        map.put("comment", "  " + comment);
        list.add(map);

        map = new HashMap<>();
        map.put("title", getString(R.string.person));
        int person = bill.getPersons();
        if (person > 0) {
            comment = "  " + person;
        } else {
            comment = "  -----";
        }
        map.put("comment", comment);
        list.add(map);

        map = new HashMap<>();
        map.put("title", getString(R.string.name));
        String name = bill.getName();
        if (name.length() == 0) {
            comment = "  -----";
        } else {
            comment = "  " + name;
        }
        map.put("comment", comment);
        list.add(map);

        SimpleAdapter optionsAdapter = new SimpleAdapter(mainActivity, list,
                android.R.layout.simple_list_item_2,
                new String[]{"title", "comment"},
                new int[]{android.R.id.text1, android.R.id.text2}) {
            public boolean isEnabled(int position) {
                Map<String, String> map = list.get(position);
                String optName = map.get("title");
                boolean enabled;
                if (optName.equals(getString(R.string.table))) {
                    // Table transfer needs a clerk flagged table change or table trans. A bill
                    // number cannot be changed when numbers are automatic.
                    ItemFlags flags = dataStore.getClerks().get(session.getClerk() - 1).getSecurity();
                    enabled = flags.isTableChange() || flags.isTableTrans();
                } else if (optName.equals(getString(R.string.bill))) {
                    // Bill rows are disabled when bill numbers are automatic; the location, person
                    // and name rows are always enabled.
                    enabled = !autoBillNumber;
                } else {
                    enabled = true;
                }
                return enabled;
            }
        };

        ListView settingsPage = new ListView(mainActivity);
        AlertDialog settingDialog = new AlertDialog.Builder(mainActivity)
                .setView(settingsPage)
                .create();
        settingsPage.setAdapter(optionsAdapter);
        settingsPage.setOnItemClickListener((parent, view, position, id) ->
                onTrackOptionSelected(settingDialog, session, list, parent, view, position, id));
        settingsPage.setCacheColorHint(0);
        settingDialog.show();
    }

    /**
     * Returns the menu entries for one line. A line whose menu item is inactive gets none, and a
     * deleted line gets only revival, and only when the session allows changing it; an empty list
     * makes showItemMenu show nothing.
     */
    private List<String> buildOptions(OrderItem selectedItem) {
        List<String> options = new ArrayList<>();
        OrderTrack session = OrderTrack.getInstance();
        boolean visible = true;
        if (selectedItem instanceof PluItem) {
            PluItem plu = (PluItem) selectedItem;
            if (!plu.getMenuItem().isActive())
                visible = false;
        }
        if (visible) {
            if (selectedItem.isDeleted()) {
                if (session.canModify(selectedItem))
                    options.add(getString(R.string.revival));
                else
                    return options;
            } else {
                ItemFlags flags = dataStore.getClerks().get(session.getClerk() - 1).getSecurity();
                if (selectedItem instanceof PluItem) {
                    PluItem selectedPlu = (PluItem) selectedItem;
                    // Example: an unsaved top-level plain PluItem with manual_price on gets
                    // cooking and handwrite instructions, condiment group, condiment, category,
                    // unit price, complimentary when the clerk has that flag, repeat and delete,
                    // plus set menu first when it has one.
                    if (selectedPlu.getSetMenu() > 0)
                        options.add(getString(R.string.setmenu));
                    if (!selectedPlu.isSaved()) {
                        options.add(getString(R.string.cooking_instruction));
                        options.add(getString(R.string.handwrite_instruction));
                        if (!selectedPlu.isCondiment() && selectedPlu.getCondimentIndex() == 0) {
                            options.add(getString(R.string.condiment_group));
                            options.add(getString(R.string.condiment));
                            options.add(getString(R.string.category));
                        }
                        if (selectedPlu.getParent() == null &&
                                "1".equals(dataStore.getOptions().get("manual_price"))) {
                            options.add(getString(R.string.unit_price));
                        }
                    }
                    if (!selectedPlu.isComplimentary() && flags.isComplimentary()) {
                        options.add(getString(R.string.complimentary));
                    }
                    if (selectedPlu.getParent() == null)
                        options.add(getString(R.string.repeat));
                } else if (selectedItem instanceof InstructionItem
                        || selectedItem instanceof HandwriteItem) {
                    if (!selectedItem.isSaved()) {
                        options.add(getString(R.string.substitute));
                    }
                } else if (selectedItem instanceof DestinationItem && !selectedItem.isSaved()) {
                    options.add(getString(R.string.substitute));
                    options.add(getString(R.string.delete));
                }
                // Saved items can be deleted only by clerks with prev correct. Destination lines add
                // their own delete entry above.
                if (!(selectedItem instanceof DestinationItem) && (!selectedItem.isSaved()
                        || flags.isPrevCorrect())) {
                    options.add(getString(R.string.delete));
                }
            }
        }
        return options;
    }

    private void showItemMenu(OrderItem selectedItem) {
        AlertDialog.Builder itemMenuBuilder = new AlertDialog.Builder(mainActivity);
        if (selectedItem instanceof PluItem) {
            PluItem plu = (PluItem) selectedItem;
            // Linked lines, which consolidation merges into another line, open no menu.
            if (plu.isLinked())
                return;
            itemMenuBuilder.setTitle(PluItem.formatQuantity(plu.getQuantity()) + " x " + selectedItem.getText());
        } else if (selectedItem instanceof HandwriteItem) {
            itemMenuBuilder.setTitle(R.string.handwrite_instruction);
        } else {
            itemMenuBuilder.setTitle(selectedItem instanceof Seat
                    || selectedItem instanceof DestinationItem ?
                    selectedItem.getText() : selectedItem.getLabel());
        }
        // Build options and show the menu
        List<String> options = buildOptions(selectedItem);
        // Without options no dialog is shown at all.
        if (options.size() == 0) return;
        String[] optStrings = options.toArray(new String[0]);
        itemMenuBuilder.setItems(optStrings, (optionsDialog, which) ->
                onItemOptionSelected(selectedItem, options, optionsDialog, which));
        itemMenuBuilder.setNegativeButton(android.R.string.cancel, null);
        itemMenuBuilder.create().show();
    }

    /**
     * Exposes visibleItems as an expandable list: a group is a depth-0 item, and its children are
     * the deeper items that follow it. Every lookup scans visibleItems from the start, so
     * positions always follow the latest rebuild.
     */
    class OrderAdapter extends BaseExpandableListAdapter {
        private final boolean decimalQtyEntry;
        private final boolean darkMode;
        private final SimpleDateFormat timeFormat;
        private final boolean categoryName;

        /**
         * These options and preferences are read once when the adapter is built in onCreateView.
         */
        OrderAdapter() {
            decimalQtyEntry =
                    "1".equals(dataStore.getOptions().get("decimal_qty_entry"));
            darkMode =
                    ThemeConfig.FeatureFlags.isDarkTheme();
            timeFormat = new SimpleDateFormat("H:mm", Locale.US);
            categoryName =
                    App.getPreferences().getBoolean("category_name", false);
        }

        /**
         * Free-form quantity entry used when decimal quantities are allowed. It is prefilled with
         * the current quantity, selected, and keeps the keyboard visible; OK is handled by
         * onQuantityEntered.
         */
        private void showQuantityDialog(PluItem plu, TextView quantityTag) {
            EditText quantityInput = new EditText(mainActivity);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
            alertBuilder.setTitle(plu.getText());
            alertBuilder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                    onQuantityEntered(plu, quantityInput, quantityTag, dialog, which));
            alertBuilder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog qtyDialog = alertBuilder.create();
            quantityInput.setInputType(InputType
                    .TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            quantityInput.setText(PluItem.formatQuantity(plu.getQuantity()));
            InputFilter[] inputFilters = {new DecimalInputFilter(4, 3)};
            quantityInput.setFilters(inputFilters);
            quantityInput.selectAll();
            quantityInput.setOnFocusChangeListener((view, hasFocus) -> onKeyboardFocus(qtyDialog, view, hasFocus));
            qtyDialog.setView(quantityInput, 10, 10, 10, 10);
            qtyDialog.show();
        }

        /**
         * Recycled rows reuse the holder stored in the view's tag; each field is reset below,
         * since a reused row still holds the previous line's values.
         */
        private View bindView(OrderItem item, boolean isExpanded, View convertView) {
            ItemViewHolder holder;
            View view;
            if (convertView == null) {
                view = View.inflate(mainActivity, R.layout.ejf_row, null);
                holder = new ItemViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) view.getTag();
            }

            int textColor = ContextCompat.getColor(mainActivity, darkMode ?
                    android.R.color.secondary_text_dark : android.R.color.tertiary_text_light);
            PluItem plu = (item instanceof PluItem) ? (PluItem) item : null;
            if (plu != null && plu.isLinked())
                textColor = ContextCompat.getColor(mainActivity, R.color.md_pink_300);
            int priceColor = ContextCompat.getColor(mainActivity, R.color.md_orange_500);
            // The mask keeps the colour and caps its alpha: an opaque colour keeps 0x80 alpha in
            // dark mode and 0xC0 in light mode.
            int subtitleColor = textColor & (darkMode ? 0x80ffffff : 0xc0ffffff);
            String prefix = "";
            int titleColor;
            // A collapsed saved group with children gets a "+ " prefix and a blue title.
            if (!isExpanded && item.isSaved() && item.getChildren() != null) {
                prefix = "+ ";
                titleColor = ContextCompat.getColor(mainActivity, R.color.md_blue_300);
            } else {
                titleColor = textColor;
            }
            if (item.isDeleted()) {
                // A deleted line draws every part in the title colour at reduced alpha, 0x60 in
                // dark mode and 0x80 in light mode for an opaque colour.
                subtitleColor = priceColor = titleColor = textColor = titleColor & (darkMode ? 0x60ffffff : 0x80ffffff);
            }
            String titleText = prefix + item.getText();
            holder.titleView.setText(titleText);
            holder.titleView.setTextColor(titleColor);
            // The subtitle shows the label, except under category sort. The category name
            // preference replaces it for ordinary PluItems, and a deleted line's note replaces
            // both.
            holder.subtitleView.setText(!sortByCategory ? item.getLabel() : null);
            if (categoryName && plu != null && !plu.isCondiment()
                    && plu.getCondimentIndex() == 0) {
                int categoryIndex = plu.getCategory();
                if (categoryIndex > 0) {
                    holder.subtitleView.setText(dataStore.getCategoryNames().get(categoryIndex - 1));
                }
            }
            if (plu != null && plu.isDeleted() && plu.getNote() != null) {
                subtitleColor = ContextCompat.getColor(mainActivity, R.color.md_red_200);
                holder.subtitleView.setText(plu.getNote());
            }
            holder.subtitleView.setTextColor(subtitleColor);
            holder.priceView.setText(null);
            holder.priceView.setTextColor(priceColor);
            if (plu != null) {
                if (plu.isComplimentary()) {
                    holder.priceView.setText(R.string.offer);
                } else {
                    int price = plu.getPrice();
                    if (price > 0) {
                        // Amounts use the first media type's format; a price of 0 or below leaves
                        // the field blank.
                        MediaType format = dataStore.getMedias().get(0);
                        holder.priceView.setText(format.formatAmount(price));
                    }
                }
            }
            holder.quantityView.setText(null);
            holder.quantityView.setOnClickListener(null);
            if (plu != null) {
                String quantityText = PluItem.formatQuantity(plu.getTotalQuantity()) + " x";
                holder.quantityView.setText(quantityText);
                holder.quantityView.setTextColor(textColor);
                // Only unsaved top-level PluItems get a tappable quantity.
                if (plu.getParent() == null && !plu.isSaved())
                    holder.quantityView.setOnClickListener((view2) -> onQuantityTagClick(plu, view2));
            }
            int depth = item.getDepth();
            // Under category sort the nesting collapses to two levels: instructions, handwriting
            // and condiment lines are indented once, and all others not at all.
            if (sortByCategory) {
                depth = item instanceof InstructionItem || item instanceof HandwriteItem
                        || plu != null && (plu.isCondiment()
                        || plu.getCondimentIndex() > 0) ? 1 : 0;
            }
            // Indentation is set through the width in ems of the depth view.
            holder.depthView.setEms(depth);
            if (item instanceof HandwriteItem) {
                HandwriteItem handwriteItem = (HandwriteItem) item;
                holder.bitmapView.setImageBitmap(handwriteItem.getBitmap());
                holder.bitmapView.setVisibility(View.VISIBLE);
            } else {
                holder.bitmapView.setVisibility(View.INVISIBLE);
                holder.bitmapView.setImageDrawable(null);
            }
            holder.statusView.setOnClickListener(null);
            holder.timeView.setVisibility(View.GONE);
            if (item.isSaved()) {
                holder.statusView.setVisibility(View.VISIBLE);
                // Saved lines show a check, a close icon when deleted, or the recall icon when a
                // PluItem is pending. Unlinked saved PluItems also show their time, and a saved
                // top-level line with children toggles its group when the icon is tapped.
                int resId = R.drawable.ic_check_24dp;  // Sent
                if (item.isDeleted()) {
                    resId = R.drawable.ic_close_24dp;  // Deleted
                } else if (plu != null) {
                    if (plu.isPending()) {
                        resId = R.drawable.ic_recall_24dp;  // Pending
                    }
                    if (!plu.isLinked()) {
                        holder.timeView.setText(timeFormat.format(plu.getDate()));
                        holder.timeView.setVisibility(View.VISIBLE);
                    }
                }
                holder.statusView.setImageResource(resId);
                if (item.getParent() == null && item.getChildren() != null)
                    holder.statusView.setOnClickListener((view2) -> onGroupTagClick(item, view2));
            } else {
                holder.statusView.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        private void onQuantityEntered(PluItem plu, EditText quantityInput, TextView quantityTag, DialogInterface dlg, int which) {
            int prevQuantity = plu.getQuantity();
            String quantityText = quantityInput.getText().toString();
            // Empty input or a lone decimal point is not treated as zero. The dialog is shown again
            // instead.
            if (quantityText.length() == 0 || quantityText.equals(".")) {
                showQuantityDialog(plu, quantityTag);
                return;
            }
            double quantity = Double.valueOf(quantityText);
            // Quantities are held in thousandths: "1.5" becomes 1500 and "2" becomes 2000.
            int quantityValue = (int) Math.round(quantity * 1_000);
            // Lowering below the previous quantity while the line has an active child is refused
            // and the dialog reopens.
            if (quantityValue < prevQuantity && plu.hasActiveChild()) {
                showQuantityDialog(plu, quantityTag);
                return;
            }
            // Zero deletes the line instead of setting the quantity.
            if (quantityValue == 0) {
                plu.markDeleted();
                refreshView();
            } else {
                plu.setQuantity(quantityValue);
                quantityTag.setText(PluItem.formatQuantity(quantityValue) + " x");
                // Rounds both values up to whole units and starts the chain only when the unit
                // count grows. For example 1000 to 2500 gives 3 - 1 = 2 and calls
                // handleQuantityChange with 1000; 1500 to 1800 gives 2 - 2 = 0 and starts nothing.
                quantityValue += 999;
                prevQuantity += 999;
                if (quantityValue / 1_000 - prevQuantity / 1_000 > 0) {
                    handleQuantityChange(plu, prevQuantity - 999);
                }
            }
        }

        private void onKeyboardFocus(AlertDialog qtyDialog, View view, boolean hasFocus) {
            if (hasFocus) {
                Window window = qtyDialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }

        private void onQuantityTagClick(PluItem plu, View v) {
            // Hides the keyboard before the quantity picker opens.
            ViewUtils.hideKeyboard(v);
            showQuantityPicker(plu, (TextView) v);
        }

        private void onGroupTagClick(OrderItem item, View v) {
            // Groups are matched by identity, so the icon toggles the row of that exact item.
            for (int n = 0; n < getGroupCount(); ++n) {
                if (item == getGroup(n)) {
                    if (listView.isGroupExpanded(n)) {
                        listView.collapseGroup(n);
                    } else {
                        listView.expandGroup(n);
                    }
                    break;
                }
            }
        }

        /**
         * Works in whole units. A lower value shrinks the line, or deletes it at 0; a higher value
         * sets it, selects the line and starts the chain from prevQuantity; an equal value changes
         * nothing.
         */
        private void onQuantityPicked(int prevQuantity, PluItem plu, TextView quantityTag, boolean cancelled, int quantity, int price) {
            if (!cancelled) {
                int quantityValue = quantity * 1_000;
                if (quantityValue < prevQuantity) {
                    if (quantityValue == 0) {
                        plu.markDeleted();
                        refreshView();
                    } else {
                        plu.setQuantity(quantityValue);
                        quantityTag.setText(PluItem.formatQuantity(quantityValue) + " x");
                    }
                } else if (quantityValue > prevQuantity) {
                    plu.setQuantity(quantityValue);
                    OrderTrack session = OrderTrack.getInstance();
                    session.setSelectedItem(plu);
                    quantityTag.setText(PluItem.formatQuantity(quantityValue) + " x");
                    handleQuantityChange(plu, prevQuantity);
                }
            }
        }

        private void showQuantityPicker(PluItem plu, TextView quantityTag) {
            // Decimal entry is used only when both the option and the menu item allow it;
            // otherwise a 0 to 99 picker opens.
            if (decimalQtyEntry && plu.getMenuItem().isDecimalQty()) {
                showQuantityDialog(plu, quantityTag);
                return;
            }
            int prevQuantity = plu.getQuantity();
            int maxQuantity = 99;
            // The picker starts at whole units: 2500 starts at 2.
            NumberPickerDialog qtyPicker = new NumberPickerDialog(mainActivity, 0, maxQuantity, prevQuantity / 1_000);
            qtyPicker.setTitle(plu.getText()).setCancelable(true);
            qtyPicker.setOnValueSetListener((cancelled, quantity, price) -> onQuantityPicked(prevQuantity, plu,
                    quantityTag, cancelled, quantity, price)).show();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Scans forward from the group's own index and stops at the next item with depth 0 or
            // less; childPosition counts only the items in between.
            OrderItem topItem = (OrderItem) getGroup(groupPosition);
            if (topItem == null) return null;
            int position = visibleItems.indexOf(topItem);
            int count = 0;
            while (++position < visibleItems.size()) {
                OrderItem subItem = visibleItems.get(position);
                if (subItem.getDepth() <= 0) break;
                if (count == childPosition) {
                    return visibleItems.get(position);
                }
                ++count;
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, so they change whenever the list changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            OrderItem item = (OrderItem) getChild(groupPosition, childPosition);
            return bindView(item, true, convertView);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            OrderItem topItem = (OrderItem) getGroup(groupPosition);
            if (topItem == null) return 0;
            int position = visibleItems.indexOf(topItem);
            int count = 0;
            // Counts the deeper items that follow the group's item up to the next top-level item.
            while (++position < visibleItems.size() && visibleItems.get(position).getDepth() != 0) {
                ++count;
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the groupPosition-th depth-0 item, or null when the position is past the
            // last group.
            int count = 0;
            for (OrderItem item : visibleItems) {
                if (item.getDepth() == 0) {
                    if (count == groupPosition)
                        return item;
                    ++count;
                }
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            int count = 0;
            for (OrderItem item : visibleItems) {
                if (item.getDepth() == 0) ++count;
            }
            return count;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            OrderItem item = (OrderItem) getGroup(groupPosition);
            return bindView(item, isExpanded, convertView);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, not stable identities.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches the row's views once per inflated row so bindView does not look them up again.
         */
        class ItemViewHolder {
            final TextView titleView;
            final TextView subtitleView;
            final TextView timeView;
            final TextView priceView;
            final TextView quantityView;
            final TextView depthView;
            final ImageView bitmapView;
            final ImageView statusView;

            ItemViewHolder(View view) {
                titleView = view.findViewById(R.id.title);
                subtitleView = view.findViewById(R.id.subtitle);
                timeView = view.findViewById(R.id.time);
                priceView = view.findViewById(R.id.price);
                quantityView = view.findViewById(R.id.quantity);
                depthView = view.findViewById(R.id.depth);
                bitmapView = view.findViewById(R.id.bitmap);
                statusView = view.findViewById(R.id.status_image);
            }
        }
    }

    /**
     * Rows of the track picker. Each row shows a label column and a value column built with the
     * same line order, so both must change together. The bill line appears only without the track
     * system, and the name line only when the bill has a name.
     */
    private class TrackAdapter extends BaseAdapter {
        private List<Bill> list;

        TrackAdapter(List<Bill> list) {
            this.list = list;
        }

        public Bill getItem(int position) {
            return list.get(position);
        }

        public int getCount() {
            return list.size();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = View.inflate(getContext(), R.layout.track_row, null);
            }
            Bill bill = getItem(position);
            int textColor;
            // Busy tracks are drawn in red in both themes.
            if (ThemeConfig.FeatureFlags.isDarkTheme()) {
                textColor = bill.isBusy() ? R.color.md_red_700 : android.R.color.secondary_text_dark;
            } else {
                textColor = bill.isBusy() ? R.color.md_red_500 : android.R.color.secondary_text_light;
            }
            TextView titleView1 = itemView.findViewById(R.id.item);
            titleView1.setTextColor(ContextCompat.getColor(mainActivity, textColor));
            String billText = trackSystem ? "" : getString(R.string.bill) + "\n";
            String contentsFmt = bill.getName().isEmpty()
                    ? String.format("%s\n%s\n%s\n%s\n%s\n%s"
                    , getString(R.string.table)
                    , getString(R.string.location)
                    , getString(R.string.person)
                    , getString(R.string.subtotal)
                    , getString(R.string.created)
                    , getString(R.string.clerk))
                    : String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s",
                    getString(R.string.table)
                    , getString(R.string.location)
                    , getString(R.string.person)
                    , getString(R.string.name)
                    , getString(R.string.subtotal)
                    , getString(R.string.created)
                    , getString(R.string.clerk));
            contentsFmt = billText + contentsFmt;
            titleView1.setText(contentsFmt);
            TextView titleView2 = itemView.findViewById(R.id.contents);
            titleView2.setTextColor(ContextCompat.getColor(mainActivity, textColor));

            billText = String.valueOf(bill.getBillNumber());
            // A bill number or table of 0 shows as dashes, as do a person count of 0 and a
            // location index of 0.
            if (billText.equals("0"))
                billText = "-----";
            String tableText = String.valueOf(bill.getTable());
            if (tableText.equals("0"))
                tableText = "-----";
            int index;
            index = bill.getLocation();
            String locationName;
            if (index > 0) {
                locationName = dataStore.getLocations().get(index - 1).getName();
            } else {
                locationName = "-----";
            }

            MediaType format = dataStore.getMedias().get(0);
            String amountText = format.formatAmount(bill.getSubtotal());
            String personText = String.valueOf(bill.getPersons());
            if (personText.equals("0"))
                personText = "-----";
            String timeText =
                    DateFormat.getTimeFormat(mainActivity).format(bill.getDate());
            String clerkName =
                    dataStore.getClerks().get(bill.getClerk() - 1).getName();
            String contentText = trackSystem ? "" : billText + "\n";
            contentsFmt = bill.getName().isEmpty() ?
                    String.format("%s\n%s\n%s\n%s\n%s\n%s", tableText, locationName,
                            personText, amountText, timeText, clerkName) :
                    String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s", tableText, locationName,
                            personText, bill.getName(), amountText, timeText, clerkName);
            contentsFmt = contentText + contentsFmt;
            titleView2.setText(contentsFmt);
            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {
            OrderTrack session = OrderTrack.getInstance();
            Bill bill = getItem(position);
            // Busy tracks can be chosen only by the clerk who owns them.
            return !bill.isBusy()
                    || bill.getClerk() == session.getClerk();
        }
    }
}
