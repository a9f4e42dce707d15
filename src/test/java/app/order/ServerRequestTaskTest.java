/*
 * Sends order requests through ServerRequestTask to the local test server and reads the replies
 * with the task's own static parsers. Each test starts the server, loads the program into a
 * BaseActivity, sets clerk 1 and selects a default printer. start runs one request whose listener
 * fills an AtomicReference, and send idles the looper until that reference leaves PENDING. order,
 * list and pickup build a table's order in the OrderTrack singleton, list the table's tracks and
 * pick the first one up again. answer presses OK on the alert that is showing and returns its
 * message.
 */
package app.order;

import static app.order.ServerRequestTask.RequestType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.model.ProgramConfig;
import app.model.TableStyle;
import app.order.ServerRequestTask.RequestResult;
import app.order.ServerRequestTask.RequestType;
import app.printer.PrinterSelector;
import base.BaseActivity;

/**
 * The order requests, sent by ServerRequestTask to the stand-in server and read back as their callers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {

    /**
     * Compared by reference: the listener can receive null on failure, so null cannot mean that no
     * result has come yet.
     */
    private static final RequestResult PENDING = new RequestResult(0, "", "");

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TestSupport.loadProgram(activity);
        OrderTrack.getInstance().setClerk(1);
        PrinterSelector.selectDefault(printer -> { });
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Starts the request; its listener's result is set when it comes (PENDING until then). */
    private AtomicReference<RequestResult> start(RequestType type, boolean print, Bill bill) {
        AtomicReference<RequestResult> result = new AtomicReference<>(PENDING);
        ServerRequestTask task = new ServerRequestTask(activity, type, print);
        // Stores whatever the task reports, including the null the error tests check for.
        task.setListener(result::set);
        task.execute(bill);
        return result;
    }

    private RequestResult send(RequestType type, Bill bill) throws Exception {
        AtomicReference<RequestResult> result = start(type, true, bill);
        TestSupport.idleUntil(() -> result.get() != PENDING);
        return result.get();
    }

    private static Bill journal() {
        return OrderTrack.getInstance().getJournal();
    }

    private static List<OrderItem> items() {
        return OrderTrack.getInstance().getItems();
    }

    /** A new order for the table: a Steak with Ketchup, and a Beer. */
    private static void order(int table) {
        ProgramConfig config = ProgramConfig.instance();
        OrderTrack.getInstance().clear();
        journal().setTable(table);
        PluItem steak = new PluItem(config.findPlu("201"));
        PluItem ketchup = new PluItem(config.findPlu("301"));
        ketchup.setCondiment(true);
        steak.addChild(ketchup);
        items().add(steak);
        items().add(new PluItem(config.findPlu("101")));
    }

    private List<Bill> list(int table) throws Exception {
        return ServerRequestTask.parseTracks(send(LIST, new Bill(table)).getText());
    }

    /** Lists the table and picks up its first track into the order, as the table entry does. */
    private void pickup(int table) throws Exception {
        // Only the first listed track is picked up; the table must have one, or get(0) throws.
        Bill bill = list(table).get(0);
        List<OrderItem> picked = ServerRequestTask.parseOrderItems(send(PICKUP, bill).getText(), bill);
        // The listed bill's header is copied into the journal before the items are replaced, so
        // later requests carry the picked-up bill's number and track.
        journal().copyFrom(bill);
        OrderTrack.getInstance().setItems(picked);
    }

    private static PluItem plu(int index) {
        return (PluItem) items().get(index);
    }

    /** Waits for an AlertDialog (not the progress dialog) to show. */
    private static void awaitAlert() throws Exception {
        // The progress dialog can also be the latest dialog, so the wait requires an AlertDialog
        // that is showing.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The message of the shown AlertDialog, after pressing its OK (or typing the value first, when it has a field). */
    private static String answer(String value) throws Exception {
        awaitAlert();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The view is held before OK is clicked so its text can still be read after the dialog
        // closes.
        TextView message = dialog.findViewById(android.R.id.message);
        if (value != null) {
            TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();
        // A dialog with only an input field has no message view, and then null is returned.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void storedOrderComesBackWithIds() throws Exception {
        order(5);
        // a note drawn under the Beer at twice the size: row 0 packs to FB EF BE, which Base64 writes as "++++"
        Bitmap drawn = Bitmap.createBitmap(384, 128, Bitmap.Config.ARGB_8888);
        for (int col = 0; col < 48; col++) {
            // col / 2 maps each pair of columns to one note column, so pairs 5, 11, 17 and 23 are
            // white; for example, columns 10 and 11 both give 5.
            int color = col / 2 == 5 || col / 2 == 11 || col / 2 == 17 || col / 2 == 23 ? Color.WHITE : Color.BLACK;
            drawn.setPixel(col, 0, color);
            drawn.setPixel(col, 1, color);
        }
        plu(1).addChild(new HandwriteItem(drawn));
        String ticket = ServerRequestTask.extractPrintData(send(STORE, journal()).getText());
        assertTrue(ticket, ticket.contains("Steak") && ticket.contains("Ketchup") && ticket.contains("Beer"));

        pickup(5);
        assertEquals(5, journal().getTable());
        assertNotEquals(0, journal().getBillNumber());
        assertEquals(2, items().size());
        assertEquals("201", plu(0).getMenuItem().getId());
        PluItem ketchup = (PluItem) plu(0).getChildren().get(0);
        assertEquals("301", ketchup.getMenuItem().getId());
        assertTrue(ketchup.isCondiment());
        assertEquals("101", plu(1).getMenuItem().getId());
        assertTrue(plu(0).isSaved() && ketchup.isSaved() && plu(1).isSaved());
        Bitmap note = ((HandwriteItem) plu(1).getChildren().get(0)).getBitmap();
        for (int col = 0; col < 24; col++) {
            // Back at half size, column c of row 0 is transparent exactly when c is 5, 11, 17 or
            // 23, the white pairs drawn above.
            assertEquals(col == 5 || col == 11 || col == 17 || col == 23, note.getPixel(col, 0) == Color.TRANSPARENT);
        }

        // a condiment with no item before it comes back on its own
        OrderTrack.getInstance().clear();
        journal().setTable(6);
        PluItem sauce = new PluItem(ProgramConfig.instance().findPlu("301"));
        sauce.setCondiment(true);
        items().add(sauce);
        // A lone condiment stored for table 6 comes back as one item that is still flagged as a
        // condiment.
        send(STORE, journal());
        pickup(6);
        assertEquals(1, items().size());
        assertTrue(plu(0).isCondiment());
    }

    @Test
    public void soldOutPluThatTheMenuLacksIsNamedByItsCode() throws Exception {
        TestSupport.stopServer();
        order(5);
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            start(STORE, true, journal());
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                // Status 805 with the reason "Sold out,999" and an empty body; output is then shut
                // down, and the request is read to its end before the socket closes.
                client.getOutputStream().write("HTTP/1.1 805 Sold out,999\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                client.shutdownOutput();
                InputStream request = client.getInputStream();
                while (request.read() != -1) {
                    // the rest of the request
                }
            }
            // PLU 999 is not on the menu, so the message shows its code in brackets after the
            // reason.
            assertEquals("805  Sold out\n\n   \n   [999]", answer(null));
        }
    }

    @Test
    public void billFromRecallToClose() throws Exception {
        order(5);
        send(STORE, journal());
        pickup(5);
        // the server holds the Steak's course back; the recall sends it and the next pickup shows it sent
        assertTrue(plu(0).isVoided());
        assertEquals(200, send(KPRECALL, journal()).getCode());
        // The subtotal print shows 23.50, which matches the 2350 that SUBTOTAL writes into the
        // fresh Bill passed to parseOrderItems.
        assertTrue(ServerRequestTask.extractPrintData(send(SUBTOTALBILL, journal()).getText()).contains("23.50"));
        Bill subtotal = new Bill();
        assertNotNull(ServerRequestTask.parseOrderItems(send(SUBTOTAL, journal()).getText(), subtotal));
        assertEquals(2350, subtotal.getSubtotal());

        pickup(5);
        assertTrue(plu(0).isPending());
        assertTrue(journal().isSubtotalBilled());
        // After the Steak is allocated 1000, SPLIT returns a second bill with its own number whose
        // ticket lists the Steak, and the table then lists two tracks.
        plu(0).allocate(1000);
        RequestResult split = send(SPLIT, journal());
        Bill second = ServerRequestTask.parseFirstTrack(split.getText());
        assertNotEquals(journal().getBillNumber(), second.getBillNumber());
        assertTrue(ServerRequestTask.extractPrintData(split.getText()).contains("Steak"));
        assertEquals(2, list(5).size());

        // the cancel reason goes out escaped: unescaped, the request is no XML and the server refuses it
        pickup(5);
        plu(0).setNote("cold & <late>");
        plu(0).markDeleted();
        // The Steak is given a note with XML characters and marked deleted, and the STORE reply
        // prints a CANCEL ticket.
        assertTrue(ServerRequestTask.extractPrintData(send(STORE, journal()).getText()).contains("CANCEL"));

        pickup(5);
        // CLOSE runs with print false. Its reply has no print data, table 5 lists no track
        // afterwards, and the table map reports it, at index 1, as Paid.
        AtomicReference<RequestResult> close = start(CLOSE, false, journal());
        TestSupport.idleUntil(() -> close.get() != PENDING);
        assertNull(ServerRequestTask.extractPrintData(close.get().getText()));
        assertTrue(list(5).isEmpty());
        TableStyle five = ServerRequestTask.parseTables(send(TABLEMAP, new Bill()).getText()).get(1);
        assertEquals(5, five.getNumber());
        assertEquals(TableStyle.Status.Paid, five.getStatus());
    }

    @Test
    public void changesOntoOccupiedTracksGet803AndTransfer() throws Exception {
        order(20);
        send(STORE, journal());
        // Tables 20, 7 and 5 each get an order, and 5 is picked up; bill20 keeps table 20's bill
        // number for the later bill transfer.
        int bill20 = list(20).get(0).getBillNumber();
        order(7);
        send(STORE, journal());
        order(5);
        send(STORE, journal());
        pickup(5);
        AtomicReference<RequestResult> result = new AtomicReference<>(PENDING);

        // The dialog is answered with table 7, which already holds a track. The reply code is 803,
        // and the journal now names table 7.
        journal().showTableDialog(activity, result::set);
        answer("7");
        TestSupport.idleUntil(() -> result.get() != PENDING);
        assertEquals(803, result.get().getCode());
        assertEquals(7, journal().getTable());
        // TABLETRANS returns four items, the two of table 5's order and the two of table 7's.
        List<OrderItem> merged = ServerRequestTask.parseOrderItems(send(TABLETRANS, journal()).getText(), journal());
        assertEquals(4, merged.size());
        OrderTrack.getInstance().setItems(merged);

        result.set(PENDING);
        journal().showBillDialog(activity, result::set);
        // The bill dialog gets table 20's bill number. The reply is again 803, and BILLTRANS
        // returns six items and moves the journal to table 20, location 2.
        answer(String.valueOf(bill20));
        TestSupport.idleUntil(() -> result.get() != PENDING);
        assertEquals(803, result.get().getCode());
        assertEquals(bill20, journal().getBillNumber()); // kept for the transfer, as the table is
        assertEquals(6, ServerRequestTask.parseOrderItems(send(BILLTRANS, journal()).getText(), journal()).size());
        assertEquals(20, journal().getTable());
        assertEquals(2, journal().getLocation());

        // an error puts the table back, after its dialog
        result.set(PENDING);
        // An unknown track id makes the change to table 1 fail. The 404 alert shows, the listener
        // gets null and the journal keeps table 20.
        journal().setTrackId(999);
        journal().showTableDialog(activity, result::set);
        answer("1");
        assertEquals("404  Not Found", answer(null));
        assertNull(result.get());
        assertEquals(20, journal().getTable());
    }

    @Test
    public void serverMustBeAnIpv4Address() throws Exception {
        order(5);
        // An empty server setting and a host name are both refused: the alert reads "Server not
        // found." and the listener receives null.
        for (String server : new String[] {"", "localhost"}) {
            App.getPreferences().edit().putString("server", server).commit();
            AtomicReference<RequestResult> result = start(STORE, true, journal());
            assertEquals("Server not found.", answer(null));
            assertNull(result.get());
        }
        // With the address set back, a LIST for table 0 goes through and finds no tracks.
        App.getPreferences().edit().putString("server", "127.0.0.1").commit();
        assertTrue(list(0).isEmpty());
    }
}
