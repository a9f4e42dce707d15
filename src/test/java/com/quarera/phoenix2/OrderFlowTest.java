/*
 * Drives MainActivity's order page and the bill screens end to end as a clerk would. signOn loads
 * the program, applies option pairs, signs clerk 1001 on and builds MainActivity. Each test then
 * opens a table or bill through the entry dialog, adds PLUs straight into OrderTrack with order,
 * and works menu items, dialogs and follow-up activities. The idle helper runs the looper and
 * waits while a ProgressDialog is showing, so each assertion sees the server's answer. rows, icon
 * and text read the order list; controller and main are set by signOn for each test.
 */
package com.quarera.phoenix2;

import static com.quarera.phoenix2.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.bluetooth.BluetoothConnection;
import app.model.ProgramConfig;
import app.order.MediaItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PercentItem;
import app.order.PluItem;
import app.printer.PrinterSelector;

/**
 * The order page and the bill flows as a clerk uses them, against the stand-in order server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    /**
     * Kept so a test can pause and resume the screen, as the split test does after returning.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // a device reports a spinner's selection at layout, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The server runs once per test; tests that mean to see a server failure stop it and start
        // it again themselves.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Clearing the property leaves other test classes with Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Puts the printer choice back to the default with a callback that does nothing, so a
        // mobile printer chosen in one test does not carry into the next.
        PrinterSelector.selectDefault(printer -> { });
        TestSupport.stopServer();
    }

    // region Helpers

    /** Loads the program, sets the option pairs, signs Anna on and opens the order page. */
    private void signOn(String... options) throws Exception {
        SignOnActivity signOn = Robolectric.buildActivity(SignOnActivity.class).setup().get();
        TestSupport.loadProgram(signOn);
        // Options come as key and value pairs: i steps by two, and an odd count throws. For
        // example, signOn("decimal_qty_entry", "1") sets one option.
        for (int i = 0; i < options.length; i += 2) {
            ProgramConfig.instance().getOptions().put(options[i], options[i + 1]);
        }
        ((EditText) signOn.findViewById(R.id.clerk_code)).setText("1001");
        signOn.findViewById(R.id.sign_on).performClick();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(signOn).getNextStartedActivity()).setup();
        main = controller.get();
        // Runs the looper so the table entry dialog is showing before enter types into it.
        idle();
    }

    /** Runs the looper (dialog buttons act a turn later) until no request is on its way, then a moment more. */
    private static void idle() throws InterruptedException {
        ShadowLooper.shadowMainLooper().idle();
        // A ProgressDialog is showing while a request is under way, so the wait ends once it is
        // gone or hidden.
        TestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // The extra 300 ms of looper time runs work that was posted with a delay.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(300));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String title() {
        return text(dialog().getWindow().getDecorView(), R.id.alertTitle);
    }

    /** The latest dialog's items, or the list it shows. */
    private static ListView list() {
        ListView items = dialog().getListView();
        // Custom-view dialogs have no getListView, so the first ListView found in the dialog's
        // view tree is used.
        return items != null ? items : find(dialog().getWindow().getDecorView(), ListView.class);
    }

    private static void click(ListView list, int row) throws Exception {
        // The row view comes fresh from the adapter rather than from layout, so this works on
        // lists that were never laid out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private static void pick(String label) throws Exception {
        ListView options = list();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            Object item = options.getAdapter().getItem(i);
            // Adapter items are either plain strings or maps whose "title" entry holds the label.
            // If no row matches, an AssertionError carrying the label is thrown.
            if (label.equals(item instanceof Map ? ((Map<?, ?>) item).get("title") : item)) {
                click(options, i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    private static EditText field() {
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** Types a table or bill number into the entry dialog and presses one of its buttons. */
    private void enter(int number, int button) throws Exception {
        ((EditText) dialog().findViewById(R.id.editText)).setText(String.valueOf(number));
        // The button chooses the action: per the tests, button1 opens or picks up a table or bill
        // and button2 starts a new bill.
        dialog().findViewById(button).performClick();
        idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** Adds a PLU to the order as the menu page does. */
    private PluItem order(String code) throws Exception {
        // Quantity 1000 is one unit in thousandths. The item bypasses the menu page and its
        // dialogs, so refreshView is needed for the row to show.
        PluItem item = new PluItem(ProgramConfig.instance().findPlu(code), 1000);
        OrderTrack.getInstance().getItems().add(item);
        main.getOrderFragment().refreshView();
        idle();
        return item;
    }

    /** Orders the PLUs on a new table 7, stores them and picks the table up again. */
    private void storedTable7(String... codes) throws Exception {
        enter(7, R.id.button1);
        for (String code : codes) {
            order(code);
        }
        // Storing empties the page; the second entry of table 7 lists its stored tracks, and row 0
        // picks the first one up.
        menu(R.id.store);
        enter(7, R.id.button1);
        click(list(), 0);
    }

    private View row(int i) {
        // Returns null past the last child, which ends the loop in rows.
        return ((ViewGroup) main.findViewById(R.id.ejf_list)).getChildAt(i);
    }

    /** The order page's lines as "title quantity|". */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; row(i) != null; i++) {
            // For example, "Beer 2 x|Cola 1 x|".
            sb.append(text(row(i), R.id.title)).append(' ').append(text(row(i), R.id.quantity)).append('|');
        }
        return sb.toString();
    }

    private void tap(int line) {
        ((ExpandableListView) main.findViewById(R.id.ejf_list)).performItemClick(row(line), line, line);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int icon(View row) {
        // Gives the drawable resource the status image was built from, to compare with R.drawable
        // ids.
        return shadowOf(((ImageView) row.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    /** Draws the named gesture of raw/gestures as a hand does, each point a little off. */
    private void gesture(String name) throws Exception {
        GestureLibrary library = GestureLibraries.fromRawResource(main, R.raw.gestures);
        library.load();
        Gesture drawn = new Gesture();
        // Only the first stored gesture of that name is used. Its points array holds x and y
        // pairs, hence the step of two.
        for (GestureStroke stroke : library.getGestures(name).get(0).getStrokes()) {
            ArrayList<GesturePoint> points = new ArrayList<>();
            for (int i = 0; i < stroke.points.length; i += 2) {
                // Shifts x by +3 when i % 4 is 0 and by -3 otherwise, and y by +2 when i % 8 is
                // below 4 and by -2 otherwise. Pairs at i 0, 2, 4 and 6 thus move by (+3,+2),
                // (-3,+2), (+3,-2) and (-3,-2), so the recogniser sees a near copy instead of the
                // stored one.
                points.add(new GesturePoint(stroke.points[i] + (i % 4 == 0 ? 3 : -3),
                        stroke.points[i + 1] + (i % 8 < 4 ? 2 : -2), i));
            }
            drawn.addStroke(new GestureStroke(points));
        }
        // Calls the handler directly with the gesture overlay view, skipping touch events.
        main.onGesturePerformed(main.findViewById(R.id.gesture), drawn);
        idle();
    }

    private int page() {
        // Page 0 is the order page and page 1 the menu page.
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    // endregion

    @Test
    public void newTableIsStoredWithPersonsAndPickedUpAgain() throws Exception {
        signOn();
        enter(7, R.id.button1); // no track at table 7 yet: a new one
        order("101");
        order("102");
        order("701");
        // One plus click below raises Beer from 1 to 2.
        row(0).findViewById(R.id.quantity).performClick(); // Beer 1 -> 2 in the number picker
        View plus = dialog().findViewById(R.id.plus_button);
        plus.performLongClick(); // held, then the gesture is taken away: the repeats stop
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        idle();
        plus.performClick();
        ok();
        main.findViewById(R.id.track_status).performClick();
        pick("Persons"); // 0 -> 2
        assertTrue(shadowOf(dialog()).isCancelable());
        // Two plus clicks raise persons from 0 to 2.
        dialog().findViewById(R.id.plus_button).performClick();
        dialog().findViewById(R.id.plus_button).performClick();
        ok();
        main.findViewById(R.id.track_status).performClick();
        pick("Location");
        // Row 1 of the locations is Terrace, as the status line shows.
        click(list(), 1);
        main.findViewById(R.id.track_status).performClick();
        pick("Name");
        field().setText("Smith");
        ok();
        assertEquals("Table  7 @ Terrace", text(main, R.id.track_status));
        menu(R.id.store);
        assertEquals("", rows());

        enter(7, R.id.button1);
        String track = text(list().getAdapter().getView(0, null, list()), R.id.contents);
        // The track summary begins with the table, location, persons, name and total, one per
        // line.
        assertTrue(track, track.startsWith("7\nTerrace\n2\nSmith\n$15.50\n"));
        click(list(), 0);
        assertEquals("Beer 2 x|Cola 1 x|Fries 1 x|", rows());
        // A picked-up saved line shows the check icon, and the persons count survives the store.
        assertEquals(R.drawable.ic_check_24dp, icon(row(0)));
        assertEquals(2, OrderTrack.getInstance().getJournal().getPersons());
    }

    @Test
    public void subtotalBillPrintsOnTheMobilePrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The imaging device class is what lets the bonded device be offered as a printer.
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        signOn();
        App.getPreferences().edit().putString("mobile_printer", "bluetooth").putBoolean("subtotal_mprinter", true).commit();
        storedTable7("101", "102");
        menu(R.id.subtotalbill);
        assertEquals("Printer", title());
        click(list(), 2); // Kitchen, Counter, Mobile printer
        assertEquals("", rows());

        // The connection's socket is private, so reflection reaches it; the shadow socket's output
        // sink yields the bytes the app wrote.
        Field socket = BluetoothConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        InputStream in = shadowOf((BluetoothSocket) socket.get(BluetoothConnection.getInstance())).getOutputStreamSink();
        StringBuilder printed = new StringBuilder();
        // Polls up to 50 times at 20 ms, about one second, until "TOTAL" arrives. ISO-8859-1 maps
        // each byte to one character.
        for (int i = 0; i < 50 && !printed.toString().contains("TOTAL"); i++) {
            Thread.sleep(20);
            byte[] bytes = new byte[in.available()];
            printed.append(new String(bytes, 0, in.read(bytes, 0, bytes.length), StandardCharsets.ISO_8859_1));
        }
        BluetoothConnection.getInstance().disconnect();
        // The regex needs "BILL" and the table line first, allows any lines in between via (?s),
        // and ends with TOTAL, spaces and 7.50.
        assertTrue(printed.toString(), printed.toString().matches("BILL\nTable 7  Bill 1\n(?s).*\nTOTAL +7\\.50\n"));
    }

    @Test
    public void splitMovesOneItemToASecondBill() throws Exception {
        signOn();
        storedTable7("101", "102");
        menu(R.id.split); // store, pick up, then the split screen
        ActivityController<SplitActivity> first = Robolectric.buildActivity(SplitActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        click(first.get().findViewById(R.id.split_list), 0); // Beer: the picker offers its one unit
        ok();
        first.get().onBackPressed(); // leaving puts it back
        menu(R.id.split);
        SplitActivity split = Robolectric.buildActivity(SplitActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView remaining = split.findViewById(R.id.split_list);
        // Beer and Cola remain; moving row 1 (Cola) leaves one.
        assertEquals(2, remaining.getAdapter().getCount());
        click(remaining, 1);
        ok();
        assertEquals(1, remaining.getAdapter().getCount());
        // The first Button on the split screen finishes it.
        find(split.getWindow().getDecorView(), Button.class).performClick();
        idle();
        assertTrue(split.isFinishing());
        // Pause and resume let MainActivity refresh after the split screen closes.
        controller.pause().resume();
        idle();

        enter(7, R.id.button1);
        // Table 7 now lists two bills; row 1 is bill 2, holding the Cola.
        assertEquals(2, list().getAdapter().getCount());
        click(list(), 1);
        assertEquals("Cola 1 x|", rows());
        assertEquals(2, OrderTrack.getInstance().getJournal().getBillNumber());
    }

    @Test
    public void closeWithTwoMediaShowsChangeAndKeepsTheOrderWhenItFails() throws Exception {
        signOn("only_one_destination", "1", "compulsory_before_close", "1");
        storedTable7("101", "101", "201");
        menu(R.id.close); // store, pick up, then the payment screen
        MediaCloseActivity close = Robolectric.buildActivity(MediaCloseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("$27.50", text(close, R.id.subtotal));
        assertFalse(close.findViewById(R.id.media_ok).isEnabled()); // a destination first
        ((Spinner) close.findViewById(R.id.destination)).setSelection(2); // ---, Eat in, Take away
        idle(); // its subtotal from the server
        assertTrue(close.findViewById(R.id.media_ok).isEnabled());
        close.findViewById(R.id.amount1).performClick();
        // Amounts are typed in cents: 1000 is 10.00.
        field().setText("1000"); // Cash 10.00
        ok();
        close.findViewById(R.id.amount2).performClick();
        // The second row is prefilled with what is still due plus the card surcharge: 27.50 -
        // 10.00 = 17.50, and 3 % of that is 0.525, giving 18.02.
        assertEquals("1802", field().getText().toString());
        field().setText("2000"); // Card 20.00, 3 % surcharge
        ok();
        assertEquals("$0.60", text(close, R.id.surcharge));
        // Surcharge 0.60 is 3 % of 20.00. Paid 30.00 against 27.50 + 0.60 = 28.10 leaves change of
        // 1.90.
        assertEquals("$1.90", text(close, R.id.change));

        // With the server stopped, the close request fails.
        TestSupport.stopServer();
        close.findViewById(R.id.media_ok).performClick(); // receipt on: choose its printer
        click(list(), 1);
        assertEquals(main.getString(R.string.server_notfound), text(dialog().getWindow().getDecorView(), android.R.id.message));
        ok();
        // The failed close must leave no payment or surcharge lines in the order.
        for (OrderItem item : OrderTrack.getInstance().getItems()) {
            assertFalse(item instanceof MediaItem || item instanceof PercentItem);
        }
        assertTrue(close.findViewById(R.id.media_ok).isEnabled());

        TestSupport.startServer();
        close.findViewById(R.id.receipt).performClick(); // receipt off: no printer to choose
        close.findViewById(R.id.media_ok).performClick();
        idle();
        assertTrue(close.isFinishing());
        // With the server back, the close succeeds and the order is emptied.
        assertTrue(OrderTrack.getInstance().getItems().isEmpty());
    }

    @Test
    public void cardInTheFirstRowKeepsItsSurchargeAndWhatIsStillDue() throws Exception {
        App.getPreferences().edit().putInt("media0", 1).commit(); // Card, 3 % surcharge, in the first row
        signOn("only_one_destination", "1");
        storedTable7("101", "101", "201");
        menu(R.id.close);
        MediaCloseActivity close = Robolectric.buildActivity(MediaCloseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // 3 % of 27.50 is 0.825 and is kept as 0.82, so the card row shows 27.50 + 0.82 = 28.32
        // both before and after the destination's subtotal arrives.
        assertEquals("$28.32", text(close, R.id.amount1));
        ((Spinner) close.findViewById(R.id.destination)).setSelection(2); // the destination's subtotal
        idle();
        assertEquals("$28.32", text(close, R.id.amount1));
        assertEquals("$0.82", text(close, R.id.surcharge));
        assertEquals("$0.00", text(close, R.id.change));

        // Cash 10.00 first, Card takes the rest; then the first row turns Card too: 10.02 is still due
        ((Spinner) close.findViewById(R.id.media1)).setSelection(0);
        idle();
        close.findViewById(R.id.amount1).performClick();
        field().setText("1000");
        ok();
        close.findViewById(R.id.amount2).performClick();
        assertEquals("1802", field().getText().toString());
        ok();
        ((Spinner) close.findViewById(R.id.media1)).setSelection(1);
        idle();
        assertEquals("- $10.02", text(close, R.id.change));
        // OK stays disabled while an amount is still due.
        assertFalse(close.findViewById(R.id.media_ok).isEnabled());
    }

    @Test
    public void decimalQuantitiesAreTakenAsTypedAndSplitRowsMoveOnlyTheirOwnItem() throws Exception {
        signOn("decimal_qty_entry", "1");
        ProgramConfig.instance().findPlu("102").markDecimalQty(); // Cola by the litre
        enter(7, R.id.button1);
        PluItem cola = order("102");
        PluItem steak = order("201");
        PluItem ketchup = new PluItem(ProgramConfig.instance().findPlu("301"), 1000);
        ketchup.setCondiment(true);
        // The Ketchup is added as a condiment child of the Steak, giving the split screen three
        // rows.
        steak.addChild(ketchup);
        row(0).findViewById(R.id.quantity).performClick();
        TestSupport.type(field(), ".");
        ok(); // a lone decimal point: asked again
        TestSupport.type(field(), "1.005");
        ok();
        // "1.005" becomes 1005 thousandths.
        assertEquals(1005, cola.getQuantity());

        menu(R.id.split); // store, pick up, then the split screen
        SplitActivity split = Robolectric.buildActivity(SplitActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView remaining = split.findViewById(R.id.split_list);
        click(remaining, 0);
        TestSupport.type(field(), ".");
        ok(); // moves nothing
        // A lone decimal point moved nothing, so Cola, Steak and Ketchup all remain.
        assertEquals(3, remaining.getAdapter().getCount());
        // the Steak's row view, reused for its Ketchup: its quantity moves nothing
        PluItem picked = (PluItem) remaining.getAdapter().getItem(1);
        // Builds row 2 by passing row 1's view as the view to reuse. The quantity click must act
        // on the Ketchup bound last, so the Steak taken from item 1 keeps 0 allocated.
        View reused = remaining.getAdapter().getView(2, remaining.getAdapter().getView(1, null, remaining), remaining);
        reused.findViewById(R.id.quantity).performClick();
        idle();
        assertEquals(0, picked.getAllocated());
    }

    @Test
    public void kpRecallSendsTheWaitingCategoryAndDiscardDropsUnsentChanges() throws Exception {
        signOn();
        storedTable7("101", "201"); // the Food category (Steak) waits for a recall
        menu(R.id.kprecall);
        // The entry field is prefilled with the waiting category's name.
        assertEquals("Food", field().getText().toString());
        ok();
        assertEquals(R.drawable.ic_check_24dp, icon(row(0)));
        // After sending, the Beer row shows the check icon and the Steak row the recall icon.
        assertEquals(R.drawable.ic_recall_24dp, icon(row(1)));

        // The Cola is never stored, so discarding drops it, and picking the table up again brings
        // back only Beer and Steak.
        order("102");
        menu(R.id.discard);
        ok();
        assertEquals("", rows());
        enter(7, R.id.button1);
        click(list(), 0);
        assertEquals("Beer 1 x|Steak 1 x|", rows());
    }

    @Test
    public void tableChangeOntoAnOccupiedTableOffersTheTransfer() throws Exception {
        signOn();
        storedTable7("101");
        menu(R.id.store);
        // Table 5 is new and gets the Cola; changing it to the occupied table 7 asks to transfer.
        enter(5, R.id.button1);
        order("102");
        main.findViewById(R.id.track_status).performClick();
        click(list(), 0); // Table
        field().setText("7");
        ok();
        assertEquals(main.getString(R.string.transfer_table), title());
        ok();
        // After the transfer both orders sit on table 7.
        assertEquals("Beer 1 x|Cola 1 x|", rows());
        assertEquals(7, OrderTrack.getInstance().getJournal().getTable());
    }

    @Test
    public void billChangeOntoAnOccupiedBillTransfersToIt() throws Exception {
        // Tracks are bills here, and with auto_bill_num off each bill number is typed by hand.
        signOn("track_system", "0", "auto_bill_num", "0");
        enter(12, R.id.button2); // New bill 12
        order("101");
        menu(R.id.store);
        enter(13, R.id.button2);
        order("102");
        main.findViewById(R.id.track_status).performClick();
        click(list(), 0); // Bill
        field().setText("12");
        ok();
        // Bill 12 already holds a stored order, so moving bill 13 onto it asks to transfer.
        assertEquals(main.getString(R.string.transfer_bill), title());
        ok();
        assertEquals(12, OrderTrack.getInstance().getJournal().getBillNumber());
        menu(R.id.store);
        enter(12, R.id.button1); // Pickup
        click(list(), 0);
        assertEquals("Beer 1 x|Cola 1 x|", rows());
    }

    @Test
    public void tableMapShowsTable7OrderedAndPicksItUp() throws Exception {
        signOn();
        storedTable7("101");
        menu(R.id.store);
        // The entry dialog's table map button starts TableMapActivity for a result.
        dialog().findViewById(R.id.tablemap).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TableMapActivity map = Robolectric.buildActivity(TableMapActivity.class, started.intent).setup().get();
        idle();
        GridView grid = find(map.getWindow().getDecorView(), GridView.class);
        TabLayout locations = map.findViewById(R.id.tab_layout);
        // Tab 1 is the Terrace, whose first table is 20; tab 0 lists table 7 as its third cell.
        locations.getTabAt(1).select();
        idle();
        assertEquals("20", text(grid.getChildAt(0), R.id.number)); // Terrace
        locations.getTabAt(0).select();
        idle();
        View seven = grid.getChildAt(2);
        assertEquals("7", text(seven, R.id.number));
        assertEquals(0xFFEF9A9A, ((ColorDrawable) seven.findViewById(R.id.image).getBackground()).getColor());
        // Choosing the cell finishes the map with a result, which is handed to MainActivity to
        // list table 7's tracks.
        grid.performItemClick(seven, 2, 2);
        shadowOf(main).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        idle();
        click(list(), 0); // the track of table 7
        assertEquals("Beer 1 x|", rows());
    }

    @Test
    public void storeAsksForCompulsoryPersonsFirstAndKeepsTheOrderWhenItFails() throws Exception {
        signOn("person_compulsory", "1");
        enter(7, R.id.button1);
        order("101");
        menu(R.id.store);
        // person_compulsory makes store ask for persons first.
        assertEquals("Persons", title());
        assertFalse(shadowOf(dialog()).isCancelable()); // compulsory: only OK closes it
        ok(); // the picker starts at 1
        // Stopping the server makes the next store fail, and the order must stay on the page.
        TestSupport.stopServer();
        menu(R.id.store);
        ok(); // "Server not found."
        assertEquals("Beer 1 x|", rows());
        TestSupport.startServer();
        menu(R.id.store);
        // Once the server is back, the store goes through and the page empties.
        assertEquals("", rows());
    }

    @Test
    public void gesturesTriggerTheirActions() throws Exception {
        signOn();
        enter(7, R.id.button1);
        order("101");
        order("201");
        PluItem burger = order("202");
        PluItem fries = new PluItem(ProgramConfig.instance().findPlu("701"), 1000);
        fries.setLinkPlu(1);
        // The linked Fries under the Burger give group 2 a child that the fold gesture can open or
        // close.
        burger.addChild(fries);
        menu(R.id.store);
        enter(7, R.id.button1);
        click(list(), 0);

        gesture("left");
        // left shows the menu page, right returns to the order page, and search also opens the
        // menu page.
        assertEquals(1, page());
        gesture("right");
        assertEquals(0, page());
        gesture("search");
        assertEquals(1, page());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // BACK: the order page
        assertEquals(0, page());
        menu(R.id.tile_button);
        gesture("left"); // no menu page while tile buttons take the touches
        assertEquals(0, page());
        ExpandableListView lines = main.findViewById(R.id.ejf_list);
        boolean expanded = lines.isGroupExpanded(2);
        gesture("fold");
        // fold toggles group 2, whichever state it started in.
        assertEquals(!expanded, lines.isGroupExpanded(2));
        gesture("consolidate");
        assertTrue(App.getPreferences().getBoolean("consolidate", false));
        for (String name : new String[] {"destination", "kprecall", "subtotalbill"}) {
            Dialog before = ShadowDialog.getLatestDialog();
            gesture(name);
            // Each gesture must open a new dialog, checked by identity against the one before.
            // Dismissing it leaves the next gesture a clean comparison.
            assertTrue(name, dialog() != before && dialog().isShowing());
            dialog().dismiss();
        }
        gesture("seat");
        field().setText("2");
        ok();
        // The seat gesture asks for a number, and the order ends with a seat 2 separator line.
        assertTrue(rows(), rows().endsWith("|------- Seat  2 ------- |"));
        gesture("close");
        assertEquals(MediaCloseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        gesture("store");
        assertEquals("", rows());
    }

    @Test
    public void lineMenuChangesUnsavedLines() throws Exception {
        // With category_name set, each row's subtitle shows its category.
        App.getPreferences().edit().putBoolean("category_name", true).commit();
        signOn();
        enter(7, R.id.button1);
        // PLU 801 is the open-price item, whose unit price is then set to 725 cents, $7.25.
        order("801");
        order("102");
        tap(0);
        pick("Unit price");
        field().setText("725");
        ok();
        assertEquals("$7.25", text(row(0), R.id.price));
        String[] picks = {"Complimentary", "Repeat", "Category", "Cooking instruction", "Handwritten note", "Condiment",
                "Condiment group"};
        // Each pick works on the Cola line. Repeat adds the second Cola, Complimentary makes it
        // Free, and Category row 2 sets Dessert.
        for (String pick : picks) {
            tap(1);
            pick(pick);
            if (pick.equals("Category")) {
                click(list(), 2);
            }
        }
        assertEquals("Sauces", list().getAdapter().getItem(0)); // the group picker: Cola has no condiments of its own
        click(list(), 0);
        assertEquals("Open food 1 x|Cola 1 x|Cola 1 x|", rows());
        assertEquals("Free", text(row(1), R.id.price));
        assertEquals("Dessert", text(row(1), R.id.subtitle));
        // Listed newest first, the reverse of the picks, since getNextStartedActivity hands out
        // the most recently started activity first.
        String[] started = {"CondimentGroupActivity", "CondimentActivity", "HandwriteActivity", "InstructionActivity"};
        for (String activity : started) {
            assertEquals("." + activity, shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        }
    }

    @Test
    public void savedLineIsDeletedWithAReasonAndRestored() throws Exception {
        // With these options a cancel reason is required, so OK stays disabled until one is typed.
        signOn("german_sequence", "1", "no_need_cancel_reason", "0");
        storedTable7("201");
        tap(0);
        pick("Delete");
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field().setText("Burnt");
        ok();
        assertEquals("Burnt", text(row(0), R.id.subtitle));
        // The deleted line keeps its reason as the subtitle and shows the close icon; undoing
        // brings back the check icon.
        assertEquals(R.drawable.ic_close_24dp, icon(row(0)));
        tap(0);
        pick("Undo delete");
        assertEquals(R.drawable.ic_check_24dp, icon(row(0)));
    }

    @Test
    public void raisedQuantityRenewsLinkedItemsAndChainsInstructionAndCondiments() throws Exception {
        signOn();
        enter(7, R.id.button1);
        PluItem burger = order("202");
        order("201");
        // Two rounds raise the Burger from 1 to 2 and then to 3.
        for (int quantity = 2; quantity <= 3; quantity++) {
            row(0).findViewById(R.id.quantity).performClick();
            dialog().findViewById(R.id.plus_button).performClick();
            ok();
        }
        assertEquals(2, burger.getChildren().size()); // Fries for 2 (deleted), then Fries for 3
        assertTrue(burger.getChildren().get(0).isDeleted());
        assertEquals(3000, ((PluItem) burger.getChildren().get(1)).getQuantity());

        main.getOrderFragment().refreshView();
        idle();
        // Raising the Steak starts its instruction and condiment screens in turn. Each is answered
        // at once with RESULT_OK and an empty intent.
        row(2).findViewById(R.id.quantity).performClick(); // Steak: cooking instruction, then sauces
        dialog().findViewById(R.id.plus_button).performClick();
        ok();
        IntentForResult instruction = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InstructionActivity.class.getName(), instruction.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(instruction.intent, Activity.RESULT_OK, new Intent());
        IntentForResult condiments = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CondimentGroupActivity.class.getName(), condiments.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(condiments.intent, Activity.RESULT_OK, new Intent());

        tap(0);
        pick("Repeat"); // the copy's Fries stay linked to it
        PluItem copy = (PluItem) OrderTrack.getInstance().getItems().get(OrderTrack.getInstance().getItems().size() - 1);
        assertEquals(1, ((PluItem) copy.getChildren().get(0)).getLinkPlu());
    }

    @Test
    public void busyTrackIsRecoveredByItsClerkAfterAForcedSignOff() throws Exception {
        signOn();
        storedTable7("101"); // picked up: busy on the server
        View page = main.getOrderFragment().getView();
        page.requestFocus();
        // The event time of 3500 ms after a down time of 0, with 30 repeats, makes this a held
        // BACK key.
        main.dispatchKeyEvent(new KeyEvent(0, 3500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 30)); // BACK held
        assertEquals(main.getString(R.string.force_signoff), title());
        ok();
        assertTrue(main.isFinishing());

        // A fresh MainActivity stands for the clerk returning; the track is still busy on the
        // server, so picking it up asks to recover it.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup().get();
        idle();
        enter(7, R.id.button1);
        click(list(), 0);
        assertEquals(main.getString(R.string.recover), title());
        ok();
        assertEquals("Beer 1 x|", rows());
    }

    @Test
    public void demoModeKeepsTheOrderLocal() throws Exception {
        App.getPreferences().edit().putBoolean("demo_mode", true).commit();
        signOn();
        // The server is stopped after sign-on, yet in demo mode ordering and storing still work.
        TestSupport.stopServer();
        assertEquals("Demo mode", main.getSupportActionBar().getTitle());
        enter(5, R.id.button1);
        order("101");
        assertEquals("Beer 1 x|", rows());
        menu(R.id.store);
        assertEquals("", rows());
        find(dialog().findViewById(R.id.toolbar), ImageButton.class).performClick(); // the back arrow
        idle();
        assertEquals(main.getString(R.string.confirm_signoff), text(dialog().getWindow().getDecorView(), android.R.id.message));
        ok();
        assertTrue(main.isFinishing());
    }
}
