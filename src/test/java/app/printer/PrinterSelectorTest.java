/*
 * Tests PrinterSelector's chooser and how it prints. The chooser lists the config's printers. For
 * mode 1 with "mobile_printer" set to bluetooth, it also adds a "Mobile printer" entry. Picking
 * that entry makes print write to a bonded Bluetooth device, whose bytes are read back through
 * Robolectric's socket sink. Choosing a server printer sends nothing over Bluetooth. setUp sets
 * the mobile printer preferences. tearDown disconnects the shared BluetoothConnection and stops
 * the server that the first test starts.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.bluetooth.BluetoothConnection;
import app.model.ProgramConfig;
import app.order.OrderTrack;
import app.order.PluItem;
import app.order.ServerRequestTask;
import base.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class PrinterSelectorTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        App.getPreferences().edit().putString("mobile_printer", "bluetooth").putBoolean("subtotal_mprinter", true)
                .putBoolean("final_mprinter", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        // BluetoothConnection is reached through getInstance, so disconnecting here keeps one
        // test's connection out of the next.
        BluetoothConnection.getInstance().disconnect();
        TestSupport.stopServer();
    }

    private static BluetoothDevice bonded(String address, int deviceClass) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The BluetoothClass is built by reflection from the raw class value and set on the shadow
        // device.
        shadowOf(device).setBluetoothClass(BluetoothClass.class.getConstructor(int.class).newInstance(deviceClass));
        return device;
    }

    /** Bytes written to the socket: waits until that many came. */
    private static byte[] received(InputStream sink, int count) throws Exception {
        // Polls up to 200 × 50 ms = 10 s for count bytes, then reads whatever is available, which
        // may be fewer, so the caller's comparison fails rather than this method.
        for (int i = 0; i < 200 && sink.available() < count; i++) {
            Thread.sleep(50);
        }
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return data;
    }

    /** The printers the chooser lists; the one named is picked (null: the chooser is cancelled). */
    private List<String> choose(int mode, String pick, AtomicReference<Printer> chosen) {
        PrinterSelector.showPrinterChooser(activity, mode, chosen::set);
        // The chooser is read right after the call, so it must already be the latest dialog.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.getListView();
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getItemAtPosition(i);
        }
        if (pick == null) {
            chooser.cancel();
        } else {
            // Clicks the entry by its position in the listed names; a name that is not listed
            // gives -1.
            shadowOf(list).performItemClick(Arrays.asList(names).indexOf(pick));
        }
        // Idling runs the click or cancel callback before the caller reads chosen.
        ShadowLooper.shadowMainLooper().idle();
        return Arrays.asList(names);
    }

    @Test
    public void storeOnMobilePrinterWritesTicketToBluetooth() throws Exception {
        TestSupport.startServer();
        TestSupport.loadProgram(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The printer is an imaging-class device bonded next to a phone.
        BluetoothDevice printer = bonded("00:11:22:33:44:02", BluetoothClass.Device.Major.IMAGING | 0x80);
        shadowOf(adapter).setBondedDevices(Set.of(bonded("00:11:22:33:44:01", BluetoothClass.Device.PHONE_SMART), printer));
        OrderTrack order = OrderTrack.getInstance();
        order.clear();
        order.setClerk(1);
        order.getJournal().setTable(5);
        order.getItems().add(new PluItem(ProgramConfig.instance().findPlu("201")));
        AtomicReference<String> ticket = new AtomicReference<>();

        // as the store with auto bill printing does
        PrinterSelector.showPrinterChooser(activity, 1, chosen -> {
            ServerRequestTask task = new ServerRequestTask(activity, ServerRequestTask.RequestType.STORE);
            task.setListener(result -> {
                ticket.set(ServerRequestTask.extractPrintData(result.getText()));
                PrinterSelector.print(ticket.get());
            });
            task.execute(order.getJournal());
        });
        // Clicks the chooser's third entry; the callback then runs STORE and prints the ticket
        // from its reply.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        TestSupport.idleUntil(() -> ticket.get() != null);

        // The shadow socket for the printer device exposes everything written to it as an
        // InputStream.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        // ISO-8859-1 maps each char to one byte, so the ticket's length is also its byte count.
        assertArrayEquals(ticket.get().getBytes(StandardCharsets.ISO_8859_1), received(sink, ticket.get().length()));
        // more than a packet: 512-byte packets, the last one as long as what is left
        String text = "x".repeat(600);
        PrinterSelector.print(text);
        // The 600 bytes go out as one packet of 512 and one of 600 − 512 = 88.
        assertEquals(text, new String(received(sink, 600), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void chooserOffersMobilePrinterForItsBillOnly() {
        ProgramConfig.instance().clear();
        ProgramConfig.instance().getPrinters().addAll(List.of("Kitchen", "Counter"));
        AtomicReference<Printer> chosen = new AtomicReference<>();

        // Mode 0 lists only the two config printers. Picking Counter makes it the selected name,
        // and printing to it leaves Bluetooth unconnected.
        assertEquals(List.of("Kitchen", "Counter"), choose(0, "Counter", chosen));
        assertEquals("Counter", chosen.get().getName());
        assertEquals("Counter", PrinterSelector.getSelectedName());
        PrinterSelector.print("server printer: nothing to send");
        assertFalse(BluetoothConnection.getInstance().isConnected());

        // Mode 1 adds "Mobile printer", and cancelling hands null to the callback.
        assertEquals(List.of("Kitchen", "Counter", "Mobile printer"), choose(1, null, chosen));
        assertNull(chosen.get());

        ProgramConfig.instance().clear();
        App.getPreferences().edit().putString("mobile_printer", "not_used").commit();
        // With no config printers and the mobile printer "not_used", the callback gets a printer
        // with an empty name without any click.
        PrinterSelector.showPrinterChooser(activity, 1, chosen::set);
        assertEquals("", chosen.get().getName());
        assertEquals("", PrinterSelector.getSelectedName());
    }
}
