package app.ids;

public final class ViewIds {

    public static final int titleId;

    public static final int messageId;

    public static final int buttonId;

    static {
        // The resource ids are collected in one array and assigned by position, so the order here
        // sets which field gets which id.
        int[] ids = new int[]{
                2131361794,
                2131361817,
                2131361829
        };

        titleId = ids[0];
        messageId = ids[1];
        buttonId = ids[2];
    }

}
