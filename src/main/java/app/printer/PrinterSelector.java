package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.BluetoothConnection;
import app.model.ProgramConfig;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * Chooses the printer of the next store, subtotal bill or close, and prints what the server
 * returns when that printer is the mobile printer.
 */
public class PrinterSelector {

    /**
     * Static, so the choice outlives the dialog and is read later by getSelectedName and print. It
     * starts as the default printer.
     */
    private static Printer selected = new Printer("", false);

    /**
     * Lists the server's printers, and the mobile printer when the settings offer it for this
     * mode (1 = subtotal bill, 0 = final receipt); the choice goes to the callback, a cancel gives
     * null. With no printer to choose, the default printer is taken.
     */
    public static void showPrinterChooser(Context activity, int mode, Printer.PrinterCallback cb) {
        List<Printer> printers = new ArrayList<>();
        for (String name : ProgramConfig.instance().getPrinters()) {
            printers.add(new Printer(name, false));
        }
        SharedPreferences preferences = App.getPreferences();
        // Any mode other than 1 reads the final receipt setting.
        if (!"not_used".equals(preferences.getString("mobile_printer", "not_used"))
                && preferences.getBoolean(mode == 1 ? "subtotal_mprinter" : "final_mprinter", false)) {
            printers.add(new Printer(activity.getString(R.string.mobile_printer), true));
        }
        // The callback still gets an answer without a dialog.
        if (printers.isEmpty()) {
            selectDefault(cb);
            return;
        }
        String[] names = new String[printers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = printers.get(i).getName();
        }
        // A cancel leaves the earlier selection in place.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.printer)
                .setItems(names, (dialog, which) -> {
                    // Stored before the callback, so the callback already sees it through
                    // getSelectedName.
                    selected = printers.get(which);
                    cb.onPrinterSelected(selected);
                })
                .setOnCancelListener(dialog -> cb.onPrinterSelected(null))
                .show();
    }

    public static void selectDefault(Printer.PrinterCallback cb) {
        selected = new Printer("", false);
        cb.onPrinterSelected(selected);
    }

    public static String getSelectedName() {
        return selected.getName();
    }

    /**
     * Sends the print data (ISO-8859-1 characters) to the mobile printer when it is the selected
     * one; a server printer has printed already. Null means nothing to print.
     */
    public static void print(String data) {
        if (data == null || !selected.isMobile()) {
            return;
        }
        // Failures, including no paired printer, are only logged; the caller is not told.
        try {
            BluetoothConnection connection = BluetoothConnection.getInstance();
            // An open connection is reused; only a closed one looks up the paired printer.
            if (!connection.isConnected()) {
                connection.connect(findMobilePrinter());
            }
            // Characters outside ISO-8859-1 are sent as '?'.
            connection.write(data.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException ex) {
            Logger.error(null, "Mobile printer: " + ex.getMessage());
        }
    }

    /**
     * The address of the paired printer (a bonded device of the imaging class).
     */
    private static String findMobilePrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                // The first bonded imaging device in iteration order is taken; devices without a
                // class are skipped.
                if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    return device.getAddress();
                }
            }
        }
        throw new IOException("no paired printer");
    }

}
