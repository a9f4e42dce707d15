package app.menu;

import android.view.View;
import android.widget.EditText;

import app.layout.ButtonPage.ItemColors;
import app.model.Plu;

import java.util.List;

/**
 * Callbacks a menu fragment needs from its host activity; the fragments cast the attached context
 * to this type.
 */
public interface MenuHost
{
    /** Returns the search field. */
    EditText getSearchField();

    /** Returns the list of menu group names. */
    List<String> getGroupNames();

    /** Returns the list of child items for each menu group. */
    List<List<ItemColors>> getChildItems();

    /** Returns the items shown in search mode. */
    List<ItemColors> getItems();

    /** Returns whether a search query is active. */
    boolean isSearchMode();

    /** Returns the quantity currently assigned to an item. */
    int getQuantity(Plu pluItem);

    /**
     * Called when an item's quantity view is clicked and the item is unpriced and, in the grouped
     * views, not a condiment; the fragments always pass 1000 as the quantity.
     */
    boolean onItemHold(Plu item, View view, int quantity);

    /**
     * Called from a quantity click for every item that does not take the hold path.
     */
    void onItemPress(Plu item, View view);

    /** Handles a click on an item; the item's quantity view is passed
     * along. Returns whether the event has been consumed. */
    boolean onItemClick(Plu item, View outView);

    /** Handles a long press on an item; the item's quantity view is passed
     * along. Returns whether the event has been consumed. */
    boolean onItemLongPress(Plu item, View outView);
}
