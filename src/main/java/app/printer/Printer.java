package app.printer;

/**
 * A printer the order server prints on (named in AX.cfg), or the mobile printer that the app
 * prints on over Bluetooth. The default printer has the name "".
 */
public class Printer {

    public interface PrinterCallback {
        /**
         * Called with the chosen printer, or null when nothing was chosen.
         */
        void onPrinterSelected(Printer printer);
    }

    private final String name;

    /**
     * True only for the Bluetooth printer; PrinterSelector.print sends data only then, since a
     * server printer prints on its own.
     */
    private final boolean mobile;

    public Printer(String name, boolean mobile) {
        this.name = name;
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public boolean isMobile() {
        return mobile;
    }

}
