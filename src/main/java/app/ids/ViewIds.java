/*
 * Holds three fixed integer view identifiers: a title, a message and a button.
 */
package app.ids;

public final class ViewIds {

    public static final int titleId = 2131361794;

    public static final int messageId = 2131361817;

    public static final int buttonId = 2131361829;

}
