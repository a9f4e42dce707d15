/*
 * Shows the point-of-sale menu and turns presses on its PLU buttons into PluItem entries in the
 * shared OrderTrack order. The rows of buttons come from one of three sources picked by the
 * "menu_sort" preference, and a child fragment implementing MenuRefresher draws them, reading
 * menuItems, categoryNames and menuRows through getItems, getGroupNames and getChildItems. Taps,
 * long presses and holds open allergen checks and pickers whose callbacks create or change order
 * items; pickers work in whole units and multiply by 1000. A new item then runs a prompt chain:
 * cooking instructions (request 2), condiment groups (request 3), then linked PLUs and a set menu
 * (request 4). The results for requests 2 and 3 resume that chain in onActivityResult. A search
 * box, toggled in place of the major group spinner, refills menuItems by name or by number on each
 * text change.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.model.Category;
import app.model.Counter;
import app.model.ProgramConfig;
import app.model.MajorGroup;
import app.model.OrderLine;
import app.model.Plu;

import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;

import app.menu.DecimalInputFilter;
import app.menu.MenuButtonFragment;
import app.menu.MenuHost;
import app.menu.MenuRefresher;
import app.menu.PluListFragment;

import app.layout.ButtonPage;
import app.layout.CategoryGroup;
import app.layout.PageLayout;
import app.layout.PageTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The press handlers use context and pluFragment, so they rely on onAttach and onCreateView having
 * run first; every order change made here is followed by a call on pluFragment so the child view
 * shows it.
 */
public class MenuFragment extends Fragment implements MenuHost {
    /**
     * Either a new child added by addPluFragment or the child restored by the child fragment
     * manager after recreation; all redraws go through it.
     */
    private MenuRefresher pluFragment;
    /**
     * The option flags below are read from this instance once, when the fragment is built, so a
     * later change to the options does not reach a fragment that already exists.
     */
    private final ProgramConfig posSession = ProgramConfig.instance();
    private Context context;
    /**
     * True while the search box stands in place of the major group spinner; it is written only by
     * setSearchVisible, which keeps the views in step with it.
     */
    private boolean searchActive;
    /**
     * True searches by PLU number and false by name; it starts from the "menu_search" preference
     * and is flipped by a long press on the search button.
     */
    private boolean numberSearch;
    private Spinner majorGroupSpinner;
    private Spinner categorySpinner;
    /**
     * Spinner position of the chosen category, stamped on each new top-level PluItem; position 0
     * is the default category entry, and the value stays 0 unless loadCategorySpinner filled the
     * spinner.
     */
    private int selectedCategory;
    private ToggleButton searchButton;
    private EditText searchEdit;
    private ViewGroup categoryLayout;
    private InputMethodManager inputMethodManager;

    /**
     * Options are held as strings and only the exact value "1" turns a flag on; a missing key
     * gives null, which equals nothing, so the flag stays off.
     */
    private final boolean decimalQtyEntry = "1".equals(posSession.getOptions().get("decimal_qty_entry"));
    /**
     * These three flags and the search mode come from the app preferences in the constructor
     * rather than from the options map.
     */
    private final boolean instantQuantity;
    private final boolean manualPrice = "1".equals(posSession.getOptions().get("manual_price"));
    private final boolean multiPluIndividual = "1".equals(posSession.getOptions().get("multi_plu_ind_cond"));
    private final boolean allergenAskEveryTime = "1".equals(posSession.getOptions().get("allergen_ask_every_time"));
    private final boolean immediateCategoryOnMenu;
    private final boolean condimentToMenu;

    /**
     * Search results, cleared and refilled by searchByName or searchByNumber on every text change.
     */
    private final List<ButtonPage.ItemColors> menuItems;
    /**
     * loadMenuForCategory, loadMenuForMajorGroup and loadMenuBySortOrder add a name with each row
     * they add, so this list and menuRows line up by index; loadMenuForGroup leaves it empty and
     * adds at most one row.
     */
    private final List<String> categoryNames;
    private final List<List<ButtonPage.ItemColors>> menuRows;
    /**
     * Quantity, in thousandths, that the prompt chain has already handled for the current item;
     * addToOrder resets it to 0, each condiment group result adds 1000, and both prompt activities
     * get it as "prev_quantity".
     */
    private int prevQuantity;

    /**
     * No-argument constructor, which Android needs to recreate the fragment; newInstance uses it
     * as well.
     */
    public MenuFragment() {
        final SharedPreferences prefs = App.getPreferences();
        instantQuantity = prefs.getBoolean("instant_quantity", false);
        immediateCategoryOnMenu = prefs.getBoolean("immediate_category_on_menu", false);
        // The default "number" means number search unless the preference holds some other string.
        numberSearch = "number".equals(prefs.getString("menu_search", "number"));
        condimentToMenu = prefs.getBoolean("condiment_to_menu", false);

        menuItems = new ArrayList<>();
        categoryNames = new ArrayList<>();
        menuRows = new ArrayList<>();
    }

    /**
     * Adds every PLU of the linked group, given by the item's link PLU group number (1-based), as a child of
     * the item, each with the whole-unit part of the parent quantity.
     */
    private void addLinkedItems(final PluItem pluItem) {
        final Plu menuItem = pluItem.getMenuItem();
        final int linkGroup = menuItem.getLinkPluGroup();
        // Quantities are in thousandths, so 1000 is one whole unit.
        final int pluQuantity = pluItem.getQuantity();

        // Quantities are kept in thousandths of a unit
        if (linkGroup != 0 && pluQuantity >= 1000) {
            // Linked items get only whole units: 2500 gives 2000, and a quantity below 1000 such
            // as 500 adds nothing because of the check above.
            final int linkQuantity = pluQuantity - pluQuantity % 1000;
            // Group 0 means no linked group, so index group - 1 is the group; a group past the end of
            // the list throws.
            final List<String> linkCodes = posSession.getLinkPluGroups().get(linkGroup - 1).getItems();
            // A code that findPlu cannot resolve is skipped without notice, so a group can add
            // fewer children than it lists.
            for (final String code : linkCodes) {
                final Plu plu = posSession.findPlu(code);
                if (plu != null) {
                    final PluItem linkedItem = new PluItem(plu, linkQuantity);
                    linkedItem.setLinkPlu(linkGroup);
                    pluItem.addChild(linkedItem);
                }
            }
            OrderTrack.setLastItem(null);
            // Redraws after the children are in place so the linked PLUs show under their parent.
            pluFragment.refreshViews();
        }
    }

    /**
     * Starts the prompt chain for a new item with nothing handled yet, so prevQuantity goes back
     * to 0.
     */
    private void addToOrder(final PluItem pluItem) {
        addWithPrompts(pluItem, 0);
    }

    /**
     * Each prompt that starts an activity returns true and ends this call; onActivityResult
     * carries the chain on. Linked items and the set menu are handled here only when the item has
     * neither a cooking group to prompt for nor condiment groups. A zero quantity skips every
     * prompt.
     */
    private void addWithPrompts(final PluItem pluItem, final int prevQuantity) {
        if (pluItem.getQuantity() == 0) {
            return;
        }
        // Stored in the field before any activity starts, because openInstructionIfAny and
        // openCondimentGroupIfAny read it for their extras and onActivityResult adds to it.
        this.prevQuantity = prevQuantity;
        if (openInstructionIfAny(pluItem)) {
            return;
        }
        if (openCondimentGroupIfAny(pluItem)) {
            return;
        }
        addLinkedItems(pluItem);
        openSetMenuIfAny(pluItem);
    }

    /**
     * Price cap for manual entry: when the current clerk's security has isHaloOver set the cap is
     * 999999999, otherwise it is the PLU's own max price; onManualPriceEntered reopens its picker
     * for any price above this.
     */
    private int maxPriceFor(final Plu plu) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        // Clerk numbers are 1-based indexes into the clerk list.
        final OrderLine orderLine = posSession.getClerks().get(orderTrack.getClerk() - 1);
        if (orderLine.getSecurity().isHaloOver()) {
            return 999999999;
        }
        return plu.getMaxPrice();
    }

    /**
     * Sets how many of a condiment PLU sit under the last open order item, using
     * whole units in the picker.
     */
    private void showCondimentQuantityDialog(final Plu plu, final View button) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        // Whole units of this PLU across the order, cut down toward zero: 2500 gives 2.
        final int totalQuantity = orderTrack.countPluQuantity(plu) / 1000;

        // A condiment can only sit under the last top-level item, and only while that item is
        // neither saved nor deleted; otherwise the dialog does not open.
        final PluItem parentItem = findOpenOrderItem(orderTrack.getItems());
        if (parentItem == null) {
            return;
        }
        // The parent's last open child is reused only when it is this same PLU; an older child of
        // this PLU that is not last is left untouched.
        PluItem filterItem = findOpenOrderItem(parentItem.getChildren());
        final int subQuantity;
        if (filterItem != null && filterItem.getMenuItem() == plu) {
            // Units held outside filterItem, which this dialog cannot remove: a total of 3 with 2
            // in filterItem gives 1; it goes to the picker next to 99 and the starting value.
            subQuantity = totalQuantity - filterItem.getQuantity() / 1000;
        } else {
            filterItem = null;
            subQuantity = totalQuantity;
        }

        // With none held yet the picker starts at 1, so confirming it at once adds one unit.
        final int currentQuantity = (totalQuantity == 0) ? 1 : totalQuantity;
        final NumberPickerDialog dialog = new NumberPickerDialog(context, subQuantity, 99, currentQuantity);
        dialog.setTitle(plu.getName()).setCancelable(true);
        // The lambda below needs an effectively final variable, and filterItem may be reassigned
        // above, so its value is copied here.
        final PluItem childItem = filterItem;
        dialog.setOnValueSetListener((canceled, value, price) ->
                        applyQuantityChange(totalQuantity, childItem, plu, button, parentItem, canceled, value, price))
                .show();
    }

    /**
     * The change is worked out against the total seen when the dialog opened. With a total of 2,
     * choosing 5 gives a delta of 3000, added to filterItem or to a new condiment child; choosing
     * 1 gives -1000, taken only from filterItem, and with no filterItem nothing is removed.
     */
    private void applyQuantityChange(final int totalQuantity, final PluItem filterItem, final Plu plu, final View button, final PluItem parentItem, final boolean canceled, final int value, final int price) {
        if (canceled) {
            return;
        }
        final int delta = (value - totalQuantity) * 1000;
        if (delta <= 0) {
            if (filterItem != null) {
                final int quantity = filterItem.getQuantity() + delta;
                if (quantity <= 0) {
                    // Dropping to zero or below marks the child deleted rather than leaving a
                    // zero-quantity line.
                    filterItem.markDeleted();
                } else {
                    filterItem.setQuantity(quantity);
                }
            }
        } else if (filterItem == null) {
            final PluItem condimentItem = new PluItem(plu, delta);
            condimentItem.setCondiment(true);
            parentItem.addChild(condimentItem);
        } else {
            filterItem.setQuantity(filterItem.getQuantity() + delta);
        }

        // Updates the count shown on the pressed button, whichever branch ran.
        pluFragment.updateQuantity(plu, button);
    }

    private void showDecimalDialog(final Plu plu, final View button) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        // Looked up when the dialog opens and used only for condiment PLUs, as the parent of the
        // new child.
        final PluItem filterItem = findOpenOrderItem(orderTrack.getItems());
        // A condiment PLU needs an open last item to attach to, so the dialog is not shown without
        // one.
        if (plu.isCondiment() && filterItem == null) {
            return;
        }
        final EditText input = new EditText(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(plu.getName());
        // The handler reads the EditText created just above, so the text is taken at the moment OK
        // is pressed.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> applyTypedQuantity(input, plu, filterItem, button, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        // Decimal keyboard; the DecimalInputFilter attached below limits what can be typed before
        // applyTypedQuantity parses it.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        input.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});
        // Once the field gets focus the dialog's window asks for the soft keyboard to stay
        // visible.
        input.setOnFocusChangeListener((v, hasFocus) -> showKeyboardOnFocus(alertDialog, v, hasFocus));
        // The four numbers are the spacing in pixels around the field: left, top, right and
        // bottom.
        alertDialog.setView(input, 80, 20, 80, 20);
        alertDialog.show();
    }

    private void applyTypedQuantity(final EditText input, final Plu plu, final PluItem filterItem, final View button, final DialogInterface dialog, final int which) {
        final String text = input.getText().toString();
        // Empty text or a lone decimal point counts as 0 and adds nothing; "1.25" gives 1250.
        final int quantity = (text.length() <= 0 || text.equals(".")) ? 0 : ((int) Math.round(Double.valueOf(text) * 1000.0));
        // A typed value that rounds to 0, such as 0.0004 giving 0.4 and then 0, adds nothing as
        // well.
        if (quantity > 0) {
            final PluItem pluItem = new PluItem(plu, quantity);
            if (plu.isCondiment()) {
                pluItem.setCondiment(true);
                // filterItem was found when the dialog opened; the check in showDecimalDialog
                // keeps it non-null for a condiment PLU.
                filterItem.addChild(pluItem);
            } else {
                // A non-condiment PLU becomes a new top-level line with the chosen category, then
                // goes through the modifier list or straight into the prompt chain.
                pluItem.setCategory(selectedCategory);
                OrderTrack.getInstance().getItems().add(pluItem);
                if (plu.hasChoices()) {
                    showModifierList(pluItem);
                } else {
                    addToOrder(pluItem);
                }
            }
            // Runs for condiments and top-level items alike, before the button count is redrawn.
            OrderTrack.setLastItem(null);
            pluFragment.updateQuantity(plu, button);
        }
    }

    /**
     * Static because it works only on its arguments; nothing happens on losing focus or when the
     * dialog has no window.
     */
    private static void showKeyboardOnFocus(final AlertDialog alertDialog, final View v, final boolean hasFocus) {
        if (hasFocus) {
            final Window window = alertDialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Shows the keyboard for the search box when it gains focus and hides it when focus leaves;
     * onActivityCreated attaches it as the box's focus listener.
     */
    private void toggleKeyboard(final View v, final boolean hasFocus) {
        if (hasFocus) {
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Only the last entry is looked at: it is returned when it is a PluItem that is neither saved
     * nor deleted. A null or empty list, a last entry of another OrderItem type, or a closed last
     * item all give null, even if an earlier item is open.
     */
    private PluItem findOpenOrderItem(final List<OrderItem> items) {
        if (items != null) {
            final int size = items.size();
            if (size > 0) {
                final OrderItem lastItem = items.get(size - 1);
                if (lastItem instanceof PluItem) {
                    final PluItem pluItem = (PluItem) lastItem;
                    if (!pluItem.isSaved() && !pluItem.isDeleted()) {
                        return pluItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A press on a condiment PLU adds it under the open last item, after the allergen check when
     * one is due.
     */
    private boolean onCondimentPress(final Plu plu, final View button) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        final PluItem pluItem = findOpenOrderItem(orderTrack.getItems());
        if (pluItem == null) {
            // True even when nothing was added, so the press still counts as handled.
            return true;
        }

        // One callback serves both paths, so the allergen dialog and the direct call with false
        // (not cancelled) lead to the same step.
        final AllergenDialog.AllergenCallback callback = cancelled -> onCondimentChosen(plu, pluItem, button, cancelled);
        // The allergen dialog is skipped once this PLU is already held as an order item, unless it
        // must be asked every time.
        if (allergenAskEveryTime || !OrderTrack.getInstance().hasPlu(plu)) {
            final AllergenDialog dialog = new AllergenDialog(getContext(), plu, callback);
            dialog.show();
        } else {
            callback.onResult(false);
        }
        return true;
    }

    /**
     * A long press on the search button flips between number and name search only while search is
     * shown. The return value tells Android whether the long click was consumed, so with search
     * hidden it is not consumed.
     */
    private boolean toggleSearchMode(final View v) {
        if (searchActive) {
            setSearchMode(!numberSearch);
        }
        return searchActive;
    }

    private void onSearchToggled(final CompoundButton buttonView, final boolean isChecked) {
        // The ToggleButton's checked state is the one path that shows or hides search;
        // setSearchActive goes through it too.
        setSearchVisible(isChecked);
    }

    /**
     * Callback after the allergen check. A cancelled check ends here without adding anything.
     */
    private void onCondimentChosen(final Plu plu, final PluItem pluItem, final View button, final boolean cancelled) {
        if (cancelled) {
            return;
        }
        // Instant quantity adds one whole unit per tap with no dialog; a decimal-quantity PLU
        // still goes to the dialog below.
        if (instantQuantity && !plu.isDecimalQty()) {
            PluItem filterPlu = null;
            final PluItem lastChild = findOpenOrderItem(pluItem.getChildren());
            // Tapping the same condiment again grows the last child by 1000 instead of adding a
            // second line; any other last child leads to a new one.
            if (lastChild != null && lastChild.getMenuItem() == plu) {
                lastChild.setQuantity(lastChild.getQuantity() + 1000);
                filterPlu = lastChild;
            }
            if (filterPlu == null) {
                filterPlu = new PluItem(plu);
                filterPlu.setCondiment(true);
                pluItem.addChild(filterPlu);
            }
            pluFragment.updateQuantity(plu, button);
        } else {
            // Without instant quantity the tap opens the same dialog as a short press.
            onItemPress(plu, button);
        }
    }

    private void onItemChosen(final Plu plu, final View button, final boolean cancelled) {
        if (cancelled) {
            return;
        }
        // An unpriced PLU goes straight to the manual price dialog.
        if (plu.isUnpriced()) {
            // Goes to the manual price picker starting at one unit; onItemHold opens it only when
            // manualPrice is on, so otherwise nothing is added.
            onItemHold(plu, button, 1000);
        } else if (instantQuantity && !plu.isDecimalQty()) {
            PluItem pluItem = new PluItem(plu);
            pluItem.setCategory(selectedCategory);
            // When the open item accepts a merge, it grows by one unit and pluItem is pointed at
            // it, so the modifier list or prompt chain below runs on the merged line instead of a
            // new one.
            final PluItem openItem = OrderTrack.findOpenItem();
            if (openItem != null && openItem.canMergeWith(pluItem)) {
                openItem.setQuantity(openItem.getQuantity() + 1000);
                pluItem = openItem;
            } else {
                OrderTrack.getInstance().getItems().add(pluItem);
            }
            if (plu.hasChoices()) {
                showModifierList(pluItem);
            } else {
                addToOrder(pluItem);
            }
            pluFragment.updateQuantity(plu, button);
        } else {
            onItemPress(plu, button);
        }
    }

    /**
     * Continues the Quantity option from the long-press menu once the allergen check passes.
     */
    private void onQuantityAllergenChecked(final Plu plu, final View button, final boolean cancelled) {
        if (!cancelled) {
            onItemHold(plu, button, 1000);
        }
    }

    /**
     * which is a position among the named groups only; groupIds turns it back into the 1-based
     * group number. Groups A, unnamed, C give names A, C and ids 1, 3, so picking C sends 3.
     */
    private void onCondimentGroupPicked(final Intent intent, final List<Integer> groupIds, final DialogInterface dialog, final int which) {
        intent.putExtra("group", groupIds.get(which));
        startActivity(intent);
    }

    /**
     * The options list and the dialog labels share positions, so which picks the string resource
     * id that the switch compares.
     */
    private void onItemOptionPicked(final List<Integer> options, final Plu plu, final View button, final PluItem pluItem, final DialogInterface dialog, final int which) {
        final Intent intent;
        switch (options.get(which)) {
            case R.string.condiment:
                intent = new Intent(context, CondimentActivity.class);
                break;
            case R.string.condiment_group:
                intent = new Intent(context, CondimentGroupActivity.class);
                // An item with its own condiment groups goes straight to CondimentGroupActivity
                // with no group extra.
                if (pluItem.getMenuItem().getCondiments().size() == 0) {
                    // The item has no own condiment groups: let the user pick one of all groups
                    final List<String> groupNames = new ArrayList<>();
                    final List<Integer> groupIds = new ArrayList<>();
                    final List<Category> groups = posSession.getCondimentGroups();
                    for (int i = 0; i < groups.size(); i++) {
                        final Category group = groups.get(i);
                        if (group.getName().length() > 0) {
                            groupNames.add(group.getName());
                            // 1-based, matching the numbering used for the "group" extra.
                            groupIds.add(i + 1);
                        }
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final String[] names = groupNames.toArray(new String[0]);
                    builder.setTitle(R.string.condiment_group);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setCancelable(true);
                    builder.setItems(names, (groupDialog, position) -> onCondimentGroupPicked(intent, groupIds, groupDialog, position));
                    builder.show();
                    return;
                }
                break;
            case R.string.cooking_instruction:
                intent = new Intent(context, InstructionActivity.class);
                break;
            case R.string.handwrite_instruction:
                intent = new Intent(context, HandwriteActivity.class);
                break;
            case R.string.quantity:
                // Same rule as a tap: the allergen check is skipped once the PLU is in the order,
                // unless it must be asked every time.
                if (!allergenAskEveryTime && OrderTrack.getInstance().hasPlu(plu)) {
                    onItemHold(plu, button, 1000);
                    return;
                }
                new AllergenDialog(getContext(), plu, cancelled -> onQuantityAllergenChecked(plu, button, cancelled)).show();
                return;
            // A label outside the handled ones opens nothing.
            default:
                return;
        }
        // Started without a request code, so onActivityResult is not called for it and the prompt
        // chain does not carry on from these screens.
        startActivity(intent);
    }

    /**
     * Continues a long press on a PLU not yet in the order once the allergen check passes.
     */
    private void onHoldAllergenChecked(final Plu plu, final View button, final boolean cancelled) {
        if (!cancelled) {
            onItemHold(plu, button, 1000);
        }
    }

    /**
     * Builds the choice list: position 0 is the standard entry with modifier 0, and each
     * modMessages index i for which the PLU has a choice adds that text with modifier i + 1.
     * Choices at indexes 0 and 2 give modIds 0, 1, 3.
     */
    private void showModifierList(final PluItem pluItem) {
        final Plu plu = pluItem.getMenuItem();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        final List<String>[] modMessages = posSession.getModMessages();
        final List<Integer> modIds = new ArrayList<>();

        adapter.add(getString(R.string.standard));
        modIds.add(0);
        for (int i = 0; i < modMessages.length; ++i) {
            final String modChoice = plu.getChoice(i, modMessages);
            if (modChoice != null) {
                adapter.add(modChoice);
                modIds.add(i + 1);
            }
        }
        final ListView listOfChoices = new ListView(context);
        listOfChoices.setAdapter(adapter);
        // Not cancelable, so a choice has to be made, even if only the standard one, before the
        // prompt chain goes on.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(listOfChoices)
                .setCancelable(false)
                .create();
        listOfChoices.setOnItemClickListener((parent, view, position, id) ->
                onModifierPicked(alertDialog, pluItem, modIds, parent, view, position, id));
        alertDialog.show();
    }

    /**
     * A click in the ListView does not close the dialog by itself, so it is dismissed here before
     * the modifier is stored and the chain starts.
     */
    private void onModifierPicked(final AlertDialog alertDialog, final PluItem pluItem, final List<Integer> modIds, final AdapterView<?> parent, final View view, final int position, final long id) {
        alertDialog.dismiss();
        final int modId = modIds.get(position);
        pluItem.setModifier(modId);
        addToOrder(pluItem);
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept for the dialogs, adapters and intents built later by the press handlers and
        // loaders.
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // The search box, spinners and category layout are looked up here and used by every later
        // search and load method.
        inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        majorGroupSpinner = view.findViewById(R.id.major_group);
        categorySpinner = view.findViewById(R.id.category_spinner);
        categoryLayout = view.findViewById(R.id.category_layout);
        searchButton = view.findViewById(R.id.search_button);
        searchEdit = view.findViewById(R.id.search_edit);

        // On first creation a new child is added; after recreation the child fragment manager
        // already holds the old child, so it is looked up rather than adding a second one.
        if (savedInstanceState == null)
            addPluFragment();
        else
            pluFragment = (MenuRefresher) getChildFragmentManager().findFragmentById(R.id.plu_container);

        // Any value other than the two named ones, including the "button_layout" default, builds
        // the menu from the page layout.
        switch (App.getPreferences().getString("menu_sort", "button_layout")) {
            case "major_group":
                loadMajorGroupSpinner();
                break;

            case "sort_plu":
                loadMenuBySortOrder();
                break;

            default:
                loadMajorGroupSpinnerFromSets();
        }

        // Runs after pluFragment is set, because setSearchVisible calls it.
        loadCategorySpinner();
        setSearchVisible(searchActive);
        // setSearchMode also empties the search text.
        setSearchMode(numberSearch);

        return view;
    }

    /**
     * Sets pluFragment; when the fragment is restored from saved state, onCreateView takes the
     * restored child instead.
     */
    public void addPluFragment() {
        final Fragment fragment;
        // The "tile_button" preference picks a button grid or a list; both serve as the
        // MenuRefresher.
        if (App.getPreferences().getBoolean("tile_button", false)) {
            final MenuButtonFragment buttonFragment = new MenuButtonFragment();
            fragment = buttonFragment;
            pluFragment = buttonFragment;
        } else {
            final PluListFragment listFragment = new PluListFragment();
            fragment = listFragment;
            pluFragment = listFragment;
        }
        // replace rather than add, so the container holds a single child.
        getChildFragmentManager().beginTransaction().replace(R.id.plu_container, fragment).commit();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after onCreateView has found the views.
        searchEdit.setOnFocusChangeListener((view, hasFocus) -> toggleKeyboard(view, hasFocus));
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change refills menuItems in the current mode and then redraws the child.
                if (numberSearch) {
                    searchByNumber(s.toString());
                } else {
                    searchByName(s.toString());
                }
                pluFragment.refreshViews();
            }
        });

        // Long press flips the search mode; a normal click toggles the button, and its checked
        // listener shows or hides search.
        searchButton.setOnLongClickListener(view -> toggleSearchMode(view));
        searchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onSearchToggled(buttonView, isChecked));

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw spinner position is stored, so 0 stands for the default category.
                selectedCategory = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each return, since the activities started from here may have changed the
        // order.
        pluFragment.refreshViews();
        requestSearchFocus();
    }

    /**
     * Short press: decimal entry for PLUs that allow it, the condiment quantity dialog for condiment
     * PLUs, else a count picker.
     */
    @Override
    public void onItemPress(final Plu plu, final View button) {
        // Decimal entry needs both the global option and the PLU's own flag; otherwise a
        // decimal-quantity PLU falls through to the pickers below.
        if (decimalQtyEntry && plu.isDecimalQty()) {
            showDecimalDialog(plu, button);
        } else if (plu.isCondiment()) {
            showCondimentQuantityDialog(plu, button);
        } else {
            final OrderTrack orderTrack = OrderTrack.getInstance();
            final int totalQuantity = orderTrack.countPluQuantity(plu) / 1000;
            // A total of exactly 1 gives 0, so that single unit can be picked away; otherwise the
            // confirmed quantity in whole units is passed, so 3 in the order with 2 confirmed
            // gives 2.
            final int specQuantity = (totalQuantity == 1) ? 0 : (orderTrack.countConfirmedQuantity(plu) / 1000);
            final NumberPickerDialog dialog = new NumberPickerDialog(context, specQuantity, 99, totalQuantity == 0 ? 1 : totalQuantity);
            dialog.setTitle(plu.getName()).setCancelable(true);
            dialog.setOnValueSetListener((canceled, value, price) ->
                            onCountChanged(totalQuantity, orderTrack, plu, button, canceled, value, price))
                    .show();
        }
    }

    /**
     * With a total of 2, choosing 5 gives 3000 and adds a separate new line of 3 that then runs
     * the modifier list or prompt chain; choosing 1 gives -1000 and removeQuantity takes 1000 off
     * this PLU. Equal values call removeQuantity with 0.
     */
    private void onCountChanged(final int totalQuantity, final OrderTrack orderTrack, final Plu plu, final View button, final boolean canceled, final int value, final int price) {
        if (canceled) {
            return;
        }
        final int delta = (value - totalQuantity) * 1000;
        if (delta <= 0) {
            orderTrack.removeQuantity(plu, -delta);
        } else {
            final PluItem pluItem = new PluItem(plu, delta);
            pluItem.setCategory(selectedCategory);
            orderTrack.getItems().add(pluItem);
            if (plu.hasChoices()) {
                showModifierList(pluItem);
            } else {
                addToOrder(pluItem);
            }
        }
        pluFragment.updateQuantity(plu, button);
    }

    /**
     * The result code and data are not checked, so a closed or cancelled activity resumes the
     * chain the same way. The selected item was set by the open* method that started the activity
     * and is cast to PluItem.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        final PluItem pluItem = (PluItem) orderTrack.getSelectedItem();
        switch (requestCode) {
            // After instructions the item moves on to condiment groups; if it has none, it falls
            // through to linked items and the set menu.
            case 2: // instructions
                if (!openCondimentGroupIfAny(pluItem)) {
                    break;
                }
                return;

            case 3: // condiment groups
                // Each condiment group round counts one more unit of the item as handled.
                prevQuantity += 1000;
                if (multiPluIndividual) {
                    // Both sides round up to whole units. For a quantity of 3000 the first round
                    // gives 1999 / 1000 = 1 against 3999 / 1000 = 3, so the chain restarts for the
                    // next unit; after the third round it is 3 against 3 and the item moves on. A
                    // quantity of 2500 counts as 3 rounds.
                    final int additionalQuantity = prevQuantity + 999;
                    final int totalQuantity = pluItem.getQuantity();
                    if (additionalQuantity / 1000 < (totalQuantity + 999) / 1000) {
                        addWithPrompts(pluItem, prevQuantity);
                        return;
                    }
                }
                break;

            // The set menu result (request 4) and any other code end here.
            default:
                return;
        }
        // Linked items are only added once the prompts for this item are done.
        addLinkedItems(pluItem);
        openSetMenuIfAny(pluItem);
    }

    @Override
    public List<List<ButtonPage.ItemColors>> getChildItems() {
        return menuRows;
    }

    @Override
    public List<String> getGroupNames() {
        return categoryNames;
    }

    @Override
    public List<ButtonPage.ItemColors> getItems() {
        return menuItems;
    }

    @Override
    public int getQuantity(final Plu plu) {
        final OrderTrack orderTrack = OrderTrack.getInstance();
        final int totalQuantity = orderTrack.countPluQuantity(plu);
        return totalQuantity;
    }

    @Override
    public EditText getSearchField() {
        return searchEdit;
    }

    @Override
    public boolean isSearchMode() {
        return searchActive;
    }

    /**
     * Tap; condiment PLUs are added under the open item instead of as a new line.
     */
    @Override
    public boolean onItemClick(final Plu plu, final View button) {
        if (searchActive) {
            // Selecting the search text lets the next typed key replace it.
            searchEdit.selectAll();
        }
        if (plu.isCondiment()) {
            return onCondimentPress(plu, button);
        }

        final AllergenDialog.AllergenCallback callback = cancelled -> onItemChosen(plu, button, cancelled);
        if (allergenAskEveryTime || !OrderTrack.getInstance().hasPlu(plu)) {
            final AllergenDialog dialog = new AllergenDialog(getContext(), plu, callback);
            dialog.show();
        } else {
            callback.onResult(false);
        }
        return true;
    }

    /**
     * A long press on a condiment opens the same dialog as a short press. On a PLU already in the
     * order it offers an options menu for that line; on one not yet ordered it goes to the manual
     * price picker through the allergen check.
     */
    @Override
    public boolean onItemLongPress(final Plu plu, final View button) {
        if (plu.isCondiment()) {
            onItemPress(plu, button);
            return true;
        }
        final OrderTrack orderTrack = OrderTrack.getInstance();
        final PluItem pluItem = orderTrack.findPluItem(plu);
        if (searchActive) {
            searchEdit.selectAll();
        }
        // Set even when no line was found, so the activities started from the menu work on the
        // line found here.
        orderTrack.setSelectedItem(pluItem);
        if (pluItem != null) {
            // Offer the editing options for the item already in the order
            final List<Integer> options = new ArrayList<>(Arrays.asList(
                    R.string.cooking_instruction,
                    R.string.handwrite_instruction,
                    R.string.condiment_group,
                    R.string.condiment));
            // Quantity is offered only with manual pricing and only for whole-unit PLUs, and it
            // goes first in the list.
            if (manualPrice && !plu.isDecimalQty()) {
                options.add(0, R.string.quantity);
            }
            final String[] labels = new String[options.size()];
            for (int i = 0; i < options.size(); i++) {
                labels[i] = getString(options.get(i));
            }
            new AlertDialog.Builder(context)
                    .setItems(labels, (dialog, which) -> onItemOptionPicked(options, plu, button, pluItem, dialog, which))
                    .show();
            return true;
        }
        // With no line yet, a decimal-quantity PLU does nothing on a long press.
        if (!plu.isDecimalQty()) {
            if (!allergenAskEveryTime && OrderTrack.getInstance().hasPlu(plu)) {
                onItemHold(plu, button, 1000);
            } else {
                new AllergenDialog(getContext(), plu, cancelled -> onHoldAllergenChecked(plu, button, cancelled)).show();
            }
        }
        return true;
    }

    /**
     * Returns whether the manual price picker was shown; with manualPrice off nothing happens and
     * it returns false. oldQuantity is in thousandths and sets the starting count, so 1000 starts
     * at 1.
     */
    @Override
    public boolean onItemHold(final Plu plu, final View button, final int oldQuantity) {
        boolean handled = false;
        if (manualPrice) {
            final int currentQuantity = oldQuantity / 1000;
            final NumberPickerDialog dialog = new NumberPickerDialog(context, 1, 99, currentQuantity);
            dialog.setTitle(plu.getName());
            dialog.setCancelable(true);
            dialog.setShowPrice(true);
            dialog.setOnValueSetListener((canceled, value, price) ->
                    onManualPriceEntered(plu, button, canceled, value, price))
                    .show();
            handled = true;
        }
        return handled;
    }

    /**
     * value is in whole units, so choosing 4 gives 4000.
     */
    private void onManualPriceEntered(final Plu plu, final View button, final boolean canceled, final int value, final int price) {
        if (canceled) {
            return;
        }
        final int quantity = value * 1000;
        // A price above the cap reopens the picker with the chosen count kept, so the loop ends
        // only on a price within the cap or on cancel.
        if (price > maxPriceFor(plu)) {
            onItemHold(plu, button, quantity);
            return;
        }
        PluItem pluItem = new PluItem(plu, quantity);
        pluItem.setCategory(selectedCategory);
        // A negative price skips setPrice, leaving the price the new item starts with.
        if (price >= 0) {
            pluItem.setPrice(price);
        }
        final OrderTrack orderTrack = OrderTrack.getInstance();
        orderTrack.getItems().add(pluItem);
        if (plu.hasChoices()) {
            showModifierList(pluItem);
        } else {
            addToOrder(pluItem);
        }
        pluFragment.updateQuantity(plu, button);
    }

    /**
     * With sortMode true the category spinner is reloaded and the search visibility applied again;
     * the child reloads in either case.
     */
    public void onSearchStateChanged(final boolean sortMode) {
        if (sortMode) {
            loadCategorySpinner();
            setSearchVisible(searchActive);
        }
        pluFragment.reload(sortMode);
    }

    /**
     * Case-insensitive substring match on the name using the default locale; an empty key leaves
     * the list empty.
     */
    private void searchByName(final String searchKey) {
        menuItems.clear();
        if (searchKey.length() != 0) {
            final List<Plu> plus = posSession.getPlus();
            final String name = searchKey.toLowerCase();
            for (final Plu plu : plus) {
                if (isVisibleItem(plu) && plu.getName().toLowerCase().contains(name)) {
                    final ButtonPage.ItemColors menuItem = new ButtonPage.ItemColors(plu.getName(), plu);
                    menuItems.add(menuItem);
                }
            }
        }
    }

    private void searchByNumber(final String searchKey) {
        menuItems.clear();
        // Number mode limits the input type to digits, but pasted text is not filtered: other text
        // finds nothing.
        if (searchKey.matches("\\d{1,18}")) {
            // At most 18 digits stay below Long's limit, so parsing cannot overflow; the match is
            // numeric, so "007" finds a PLU with id "7".
            final long id = Long.parseLong(searchKey);
            final List<Plu> plus = posSession.getPlus();
            // Only the first item with the number counts
            for (final Plu plu : plus) {
                // A PLU id that is not a number never matches.
                if (plu.getId().matches("\\d{1,18}") && id == Long.parseLong(plu.getId())) {
                    if (isVisibleItem(plu)) {
                        final ButtonPage.ItemColors menuItem = new ButtonPage.ItemColors(plu.getName(), plu);
                        menuItems.add(menuItem);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Condiment PLUs are listed only when condiments are to be shown on the menu.
     */
    private boolean isVisibleItem(final Plu plu) {
        // Inactive PLUs are never visible here, and a condiment is visible only when
        // condimentToMenu is on.
        return plu.isActive() && (condimentToMenu || !plu.isCondiment());
    }

    /**
     * Builds rows from the page layout: with no tabs the spinner is hidden and the first category
     * group is shown, or the first page as one unnamed row if that group has no sections. With
     * tabs, each spinner choice loads the category of the tab at that position.
     */
    private void loadMajorGroupSpinnerFromSets() {
        final PageLayout layout = posSession.getPageLayout();
        final List<PageTabs.Tab> options = layout.getTabs().getOptions();
        if (options.isEmpty()) {
            majorGroupSpinner.setVisibility(View.GONE);
            final CategoryGroup categoryGroup = layout.getCategories().get(0);
            if (categoryGroup.getSections().size() == 0) {
                loadMenuForGroup(layout.getPages().get(0));
            } else {
                loadMenuForCategory(categoryGroup);
            }
        } else {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            for (final PageTabs.Tab majorGroup : options) {
                adapter.add(majorGroup.getLabel());
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            majorGroupSpinner.setAdapter(adapter);
            majorGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the tab again by position, which matches the adapter because both
                    // follow the same options list.
                    final PageTabs.Tab majorGroup = layout.getTabs().getOptions().get(position);
                    loadMenuForCategory(majorGroup.getCategory());
                    pluFragment.onAdaptersChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Fills the spinner with the named major groups; groupIds keeps their 1-based positions in the
     * full list, so unnamed groups are skipped without shifting the numbers. Groups A, unnamed, C
     * load as 1 and 3.
     */
    private void loadMajorGroupSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        final List<MajorGroup> groups = posSession.getMajorGroups();
        int index = 1;
        final List<Integer> groupIds = new ArrayList<>();
        for (final MajorGroup majorGroup : groups) {
            if (majorGroup.getText().length() > 0) {
                adapter.add(majorGroup.getText());
                groupIds.add(index);
            }
            ++index;
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        majorGroupSpinner.setAdapter(adapter);
        majorGroupSpinner.setPrompt(getString(R.string.major_group));
        majorGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadMenuForMajorGroup(groupIds.get(position));
                pluFragment.onAdaptersChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only with immediateCategoryOnMenu; the default entry goes first, so spinner position n
     * stands for category name n - 1.
     */
    private void loadCategorySpinner() {
        if (immediateCategoryOnMenu) {
            categoryLayout.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.add(getString(R.string.default_category));
            for (final String name : posSession.getCategoryNames()) {
                adapter.add(name);
            }
            categorySpinner.setAdapter(adapter);
        }
    }

    /**
     * Shows one page as a single unnamed row; an empty result adds no row.
     */
    private void loadMenuForGroup(final ButtonPage menuPage) {
        menuRows.clear();
        categoryNames.clear();
        // This local list of page entries shadows the menuItems field.
        final List<ButtonPage.ItemColors> menuItems = menuPage.getEntries();
        List<ButtonPage.ItemColors> menuChildItems = new ArrayList<>();
        for (final ButtonPage.ItemColors menuItem : menuItems) {
            final Plu plu = menuItem.getPlu();
            // Inactive PLUs are kept here because the first test passes for them; an active PLU is
            // dropped only when it is a condiment and condimentToMenu is off.
            if (!plu.isActive() || isVisibleItem(plu)) {
                menuChildItems.add(menuItem);
            }
        }
        if (menuChildItems.size() > 0) {
            menuRows.add(menuChildItems);
        }
    }

    /**
     * One row per section, named after it; a section with nothing to show adds neither a row nor a
     * name.
     */
    private void loadMenuForCategory(final CategoryGroup category) {
        menuRows.clear();
        categoryNames.clear();
        final List<CategoryGroup.Section> sections = category.getSections();
        for (final CategoryGroup.Section section : sections) {
            final List<ButtonPage.ItemColors> menuChildItems = new ArrayList<>();
            for (final ButtonPage.ItemColors menuItem : section.getPage().getEntries()) {
                final Plu plu = menuItem.getPlu();
                if (!plu.isActive() || isVisibleItem(plu)) {
                    menuChildItems.add(menuItem);
                }
            }
            if (menuChildItems.size() > 0) {
                categoryNames.add(section.getName());
                menuRows.add(menuChildItems);
            }
        }
    }

    /**
     * Adds a row for each counter in the chosen major group, holding the visible PLUs whose group
     * equals that counter's 1-based position, styled from findMajorGroupStyle.
     */
    private void loadMenuForMajorGroup(final int majorGroupId) {
        menuRows.clear();
        categoryNames.clear();
        final List<Counter> counters = posSession.getGroups();
        final List<Plu> plus = posSession.getPlus();
        int index = 0;
        // index is the 1-based position of the counter and is compared with each PLU's group.
        for (final Counter counter : counters) {
            ++index;
            final ButtonPage.ButtonColors majorGroupItem = findMajorGroupStyle(index);
            if (majorGroupId == counter.getMajorGroup()) {
                final List<ButtonPage.ItemColors> menuChildItemList = new ArrayList<>();
                for (final Plu plu : plus) {
                    if (plu.getGroup() == index && isVisibleItem(plu)) {
                        final ButtonPage.ItemColors menuChildItem = new ButtonPage.ItemColors(plu.getName(), plu, majorGroupItem);
                        menuChildItemList.add(menuChildItem);
                    }
                }
                if (menuChildItemList.size() > 0) {
                    categoryNames.add(counter.getName());
                    menuRows.add(menuChildItemList);
                }
            }
        }
    }

    /**
     * Opens the instruction screen as request 2 when the PLU has a cooking group. individual holds
     * when multiPluIndividual is on and the PLU has condiment groups; without it the screen is
     * skipped once the item has a custom child.
     */
    private boolean openInstructionIfAny(final PluItem pluItem) {
        final Plu menuItem = pluItem.getMenuItem();
        final int cookingGroup = menuItem.getCookingGroup();
        if (cookingGroup > 0) {
            final boolean individual = multiPluIndividual && menuItem.getCondiments().size() > 0;
            if (!pluItem.hasCustomChild() || individual) {
                OrderTrack.getInstance().setSelectedItem(pluItem);
                final Intent instrIntent = new Intent(context, InstructionActivity.class);
                instrIntent.putExtra("individual", individual);
                instrIntent.putExtra("prev_quantity", prevQuantity);
                startActivityForResult(instrIntent, 2);
                return true;
            }
        }
        return false;
    }

    /**
     * Any PLU with condiment groups opens the group screen as request 3, with prevQuantity telling
     * it how much has been handled.
     */
    private boolean openCondimentGroupIfAny(final PluItem pluItem) {
        if (pluItem.getMenuItem().getCondiments().size() > 0) {
            OrderTrack.getInstance().setSelectedItem(pluItem);
            final Intent groupIntent = new Intent(context, CondimentGroupActivity.class);
            groupIntent.putExtra("individual", multiPluIndividual);
            groupIntent.putExtra("prev_quantity", prevQuantity);
            startActivityForResult(groupIntent, 3);
            return true;
        }
        return false;
    }

    /**
     * Request 4; onActivityResult does nothing for it, so the chain ends here.
     */
    private void openSetMenuIfAny(final PluItem pluItem) {
        if (pluItem.getMenuItem().getSetMenu() > 0) {
            final OrderTrack orderTrack = OrderTrack.getInstance();
            orderTrack.setSelectedItem(pluItem);
            final Intent setMenuIntent = new Intent(context, SetMenuActivity.class);
            startActivityForResult(setMenuIntent, 4);
        }
    }

    /**
     * The parameter shadows the field it sets.
     */
    private void setSearchMode(final boolean numberSearch) {
        this.numberSearch = numberSearch;
        if (numberSearch) {
            searchEdit.setHint(getString(R.string.number));
            searchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            searchEdit.setHint(getString(R.string.name));
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Once the TextWatcher is attached in onActivityCreated, clearing the text also empties
        // menuItems and redraws the child.
        searchEdit.setText("");
    }

    /**
     * Hides the major group spinner and builds one row per sort name; sort order n is index n - 1
     * of the names, and sorts with no visible PLU are left out.
     */
    private void loadMenuBySortOrder() {
        majorGroupSpinner.setVisibility(View.GONE);
        menuRows.clear();
        categoryNames.clear();
        final List<String> sortNames = posSession.getSortPlu();
        final List<Plu> plus = posSession.getPlus();
        // Sort orders are 1-based and matched to each PLU's sort.
        for (int index = 0; index < sortNames.size(); ++index) {
            final int sortOrder = index + 1;
            final ButtonPage.ButtonColors majorGroupItem = findCategoryStyle(sortOrder);
            final List<ButtonPage.ItemColors> menuChildItemList = new ArrayList<>();
            for (final Plu plu : plus) {
                if (plu.getSort() == sortOrder && isVisibleItem(plu)) {
                    final ButtonPage.ItemColors menuChildItem = new ButtonPage.ItemColors(plu.getName(), plu, majorGroupItem);
                    menuChildItemList.add(menuChildItem);
                }
            }
            if (menuChildItemList.size() > 0) {
                categoryNames.add(sortNames.get(index));
                menuRows.add(menuChildItemList);
            }
        }
    }

    /**
     * Lookup order: the exact id, then key 0, then the first value in the map's iteration order,
     * then a new default style. A missing id of 0 skips both fallbacks and gets the default; with
     * styles {0: X}, id 5 gets X.
     */
    private ButtonPage.ButtonColors findMajorGroupStyle(final int majorGroupId) {
        final Map<Integer, ButtonPage.ButtonColors> groupStyles = posSession.getGroupPlus();
        ButtonPage.ButtonColors majorGroupItem = null;
        if (!groupStyles.isEmpty()) {
            majorGroupItem = groupStyles.get(majorGroupId);
            if (majorGroupItem == null && majorGroupId > 0) {
                majorGroupItem = groupStyles.get(0);
                if (majorGroupItem == null) {
                    majorGroupItem = (ButtonPage.ButtonColors) groupStyles.values().toArray()[0];
                }
            }
        }
        if (majorGroupItem == null) {
            majorGroupItem = new ButtonPage.ButtonColors();
        }
        return majorGroupItem;
    }

    /**
     * Same fallback order as findMajorGroupStyle, keyed by sort order and read from the sort
     * styles.
     */
    private ButtonPage.ButtonColors findCategoryStyle(final int sortOrder) {
        final Map<Integer, ButtonPage.ButtonColors> categoryStyles = posSession.getSortPlus();
        ButtonPage.ButtonColors categoryItem = null;
        if (!categoryStyles.isEmpty()) {
            categoryItem = categoryStyles.get(sortOrder);
            if (categoryItem == null && sortOrder > 0) {
                categoryItem = categoryStyles.get(0);
                if (categoryItem == null) {
                    categoryItem = (ButtonPage.ButtonColors) categoryStyles.values().toArray()[0];
                }
            }
        }
        if (categoryItem == null) {
            categoryItem = new ButtonPage.ButtonColors();
        }
        return categoryItem;
    }

    public void refreshPlu() {
        // Passes a change in the PLU data on to the child view.
        pluFragment.onDataChanged();
    }

    public void setSearchActive(final boolean active) {
        if (searchActive != active) {
            // performClick toggles the ToggleButton, whose checked listener calls
            // setSearchVisible, so the state changes through the same path as a user tap.
            searchButton.performClick();
        }
    }

    void setSearchVisible(final boolean searchActive) {
        this.searchActive = searchActive;
        if (searchActive) {
            // A spinner that is GONE, as loadMenuBySortOrder and a layout with no tabs leave it,
            // stays GONE; otherwise it turns INVISIBLE, keeping its space for the search box.
            if (majorGroupSpinner.getVisibility() != View.GONE) {
                majorGroupSpinner.setVisibility(View.INVISIBLE);
            }
            searchEdit.setVisibility(View.VISIBLE);
        } else {
            searchEdit.setVisibility(View.INVISIBLE);
            if (majorGroupSpinner.getVisibility() != View.GONE) {
                majorGroupSpinner.setVisibility(View.VISIBLE);
            }
        }
        // Lets the child adjust to the new search state after the fields and views are set.
        pluFragment.updateVisibility();
    }

    public void requestSearchFocus() {
        if (searchActive) {
            searchEdit.requestFocus();
            // The posted call asks for focus again and shows the keyboard 100 ms later.
            searchEdit.postDelayed(() -> focusSearch(), 100);
        }
    }

    private void focusSearch() {
        searchEdit.requestFocus();
        inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clearSearchFocus() {
        if (searchActive) {
            searchEdit.clearFocus();
        }
    }
}
