package app.menu;

import android.view.View;

import app.model.Plu;

/**
 * Refresh contract shared by the menu fragments, so the host can drive either layout without
 * knowing which one is shown.
 */
public interface MenuRefresher
{
    /** Switches between the grouped view and the search view depending on
     * whether a search is active, then refreshes the views. */
    void updateVisibility();

    /** Updates the quantity displayed for the specified item view. */
    void updateQuantity(Plu item, View view);

    /** Refreshes the items on the page, without reloading or removing the
     * data. For instance by invalidating the respective view(s). */
    void refreshViews();

    /** Sets up the adapters anew if init is set, then updates the
     * visibility. */
    void reload(boolean init);

    /** Collapses the expanded menu groups, where the view has any. */
    void onDataChanged();

    /** Applies the adapters to the views again, or rebuilds them. */
    void onAdaptersChanged();
}
