/*
 * Lets the user pick condiment PLUs and attaches them to the order item currently selected in
 * OrderTrack. onCreate reads the preferences and config options, installs a tile or list fragment
 * and fills groupNames and childItems according to the "menu_sort" preference. The fragment reads
 * these back through the MenuHost getters and reports taps to onItemClick, onItemLongPress and
 * onItemHold. Picks are stored in quantities, and search text rebuilds items. onClickOk turns
 * every picked quantity into a condiment child of the selected item and closes with RESULT_OK.
 * Only active PLUs flagged as condiments are ever listed.
 */
package com.quarera.phoenix2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.menu.DecimalInputFilter;
import app.menu.MenuButtonFragment;
import app.menu.MenuHost;
import app.menu.MenuRefresher;
import app.menu.PluListFragment;

import app.model.ProgramConfig;
import app.model.Counter;
import app.model.MajorGroup;
import app.model.OrderLine;
import app.model.Plu;

import app.order.PluItem;
import app.order.OrderTrack;

import app.layout.CategoryGroup;
import app.layout.ButtonPage;
import app.layout.PageLayout;
import app.layout.PageTabs;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CondimentActivity extends BaseActivity implements MenuHost {
	private ProgramConfig menuRepository;

	/**
	 * Set by setupPluFragment; setSearchActive and the spinner listeners call it, so it must be
	 * assigned before them.
	 */
	private MenuRefresher pluFragment;
	private Spinner groupSpinner;
	private EditText searchEdit;

	/**
	 * groupNames.get(i) is the header for childItems.get(i). loadGroupItems is the exception: it
	 * fills childItems with one list and leaves groupNames empty.
	 */
	private List<String> groupNames = new ArrayList<>();
	private List<List<ButtonPage.ItemColors>> childItems = new ArrayList<>();
	/**
	 * Results of the current search; empty when the search text is empty.
	 */
	private List<ButtonPage.ItemColors> items = new ArrayList<>();
	/**
	 * Maps a PLU id to its quantity in thousandths, where 1000 is one unit. A zero is never
	 * stored; the key is removed instead. Insertion order is kept, so onClickOk adds children in
	 * the order PLUs were first picked.
	 */
	private Map<String,Integer> quantities = new LinkedHashMap<>();

	private boolean searchActive;
	private boolean numberSearch;
	private boolean decimalQty;        /* Can you enter decimal quantities ? */
	private boolean instantQuantity;    /* Set an instant quantity if 0 */
	/**
	 * Read from the "allergen_ask_every_time" option; when on, the allergen dialog is shown on
	 * every tap.
	 */
	private boolean allergenAsk;

	/**
	 * The parsed values are compared, so "007" matches a PLU with id "7". The loop stops at the
	 * first PLU with that number even when it is unavailable, so the result has at most one item.
	 * The 18-digit limit keeps parseLong within the range of a long.
	 */
	private void searchByNumber(String search) {
		items.clear();

		// The search field uses number input in this mode; pasted text that is not a number finds
		// nothing.
		if (search.matches("\\d{1,18}")) {
			long number = Long.parseLong(search);

			for(Plu plu: menuRepository.getPlus()) {
				if (plu.getId().matches("\\d{1,18}") && number == Long.parseLong(plu.getId())) {
					if (isAvailable(plu)) {
						ButtonPage.ItemColors itemColors = new ButtonPage.ItemColors(plu.getName(), plu);
						items.add(itemColors);
					}

					break;
				}
			}
		}
	}

	/**
	 * Case-insensitive substring match on the name.
	 */
	private void searchByName(String search) {
		items.clear();

		if (search.length() != 0) {
			List<Plu> plus = menuRepository.getPlus();
			String lower = search.toLowerCase();

			for(Plu plu: plus) {
				if (isAvailable(plu) && plu.getName().toLowerCase().contains(lower)) {
					ButtonPage.ItemColors item = new ButtonPage.ItemColors(plu.getName(), plu);
					items.add(item);
				}
			}
		}
	}

	/**
	 * With no tabs, the spinner is hidden and the first category is shown: the first page's
	 * entries as one unnamed list if the category has no sections, otherwise one list per section.
	 * With tabs, the lists stay empty until the spinner reports a selection, which loads that
	 * tab's category.
	 */
	private void buildButtonLayout() {
		final PageLayout pageLayout = menuRepository.getPageLayout();
		final List<PageTabs.Tab> tabs = pageLayout.getTabs().getOptions();

		if (tabs.size() == 0) { // Just use the first category
			groupSpinner.setVisibility(View.GONE);

			CategoryGroup group = pageLayout.getCategories().get(0);

			if (group.getSections().size() == 0) {
				loadGroupItems(pageLayout.getPages().get(0));
			} else {
				loadSubgroupItems(group);
			}
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

			for (PageTabs.Tab tab : tabs) {
				adapter.add(tab.getLabel());
			}

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			groupSpinner.setAdapter(adapter);

			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
					PageTabs.Tab tab = pageLayout.getTabs().getOptions().get(position);
					CategoryGroup group = tab.getCategory();

					loadSubgroupItems(group);
					pluFragment.onAdaptersChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	/**
	 * Each counter in major group id becomes a section of its available PLUs. Empty sections are
	 * dropped, so a section's index can differ from its counter's index.
	 */
	private void loadMajorGroup(int id) {
		childItems.clear();
		groupNames.clear();

		List<Counter> groups = menuRepository.getGroups();
		List<Plu> plus = menuRepository.getPlus();

		// A PLU belongs to the group whose position in the list is one less than its group value,
		// so group 1 means the first group.
		for(int j = 0;j < groups.size();j++) {
			Counter group = groups.get(j);

			if (group.getMajorGroup() == id) {
				List<ButtonPage.ItemColors> childList = new ArrayList<>();

				for(Plu plu: plus) {
					if (plu.getGroup() == j + 1 && isAvailable(plu)) {
						childList.add(new ButtonPage.ItemColors(plu.getName(), plu));
					}
				}

				if (childList.size() > 0) {
					groupNames.add(group.getName());
					childItems.add(childList);
				}
			}
		}
	}

	/**
	 * ids holds the 1-based position of each major group with non-empty text. For example, groups
	 * "Hot", "" and "Cold" give spinner entries "Hot" and "Cold" with ids 1 and 3, so choosing
	 * "Cold" loads major group 3.
	 */
	private void setupMajorGroupSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		List<MajorGroup> majorGroups = menuRepository.getMajorGroups();
		List<Integer> ids = new ArrayList<>();
		int index = 1;

		for(MajorGroup group: majorGroups) {
			if (group.getText().length() > 0) {
				adapter.add(group.getText());
				ids.add(index);
			}

			index++;
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter);
		groupSpinner.setPrompt(this.getString(R.string.major_group));

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				loadMajorGroup(ids.get(position));
				pluFragment.onAdaptersChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}


	private void loadGroupItems(ButtonPage group) {
		childItems.clear();
		groupNames.clear();

		List<ButtonPage.ItemColors> temp = group.getEntries();
		List<ButtonPage.ItemColors> availableItems = new ArrayList<>();

		for(ButtonPage.ItemColors itemColors: temp) {
			if (isAvailable(itemColors.getPlu())) {
				availableItems.add(itemColors);
			}
		}

		if (availableItems.size() > 0) {
			childItems.add(availableItems);
		}
	}

	private void loadSubgroupItems(CategoryGroup mainGroup) {
		childItems.clear();
		groupNames.clear();

		List<CategoryGroup.Section> subgroups = mainGroup.getSections();

		for(CategoryGroup.Section subgroup: subgroups) {
			List<ButtonPage.ItemColors> items = new ArrayList<>();

			for(ButtonPage.ItemColors itemColors: subgroup.getPage().getEntries()) {
				if (isAvailable(itemColors.getPlu())) {
					items.add(itemColors);
				}
			}

			if (items.size() > 0) {
				groupNames.add(subgroup.getName());
				childItems.add(items);
			}
		}
	}

	/**
	 * Clearing the text fires afterTextChanged, so the search is rerun with "" and items end up
	 * empty.
	 */
	private void setSearchMode(boolean numberSearch) {
		this.numberSearch = numberSearch;

		if (numberSearch) {
			searchEdit.setHint(getString(R.string.number));
			searchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			searchEdit.setHint(getString(R.string.name));
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		searchEdit.setText("");
	}

	/*
	* Groups the PLUs by their sort-PLU index, one group per sort name
	*/
	private void loadAllByPlu() {
		groupSpinner.setVisibility(View.GONE);
		childItems.clear();
		groupNames.clear();

		List<String> sortNames = menuRepository.getSortPlu();
		List<Plu> plus = menuRepository.getPlus();

		for(int j = 0;j < sortNames.size();j++) {
			List<ButtonPage.ItemColors> childList = new ArrayList<>();

			for(Plu plu: plus) {
				// A PLU's sort value is its 1-based index into the sort names.
				if (plu.getSort() == j + 1) {
					if (isAvailable(plu)) {
						childList.add(new ButtonPage.ItemColors(plu.getName(), plu));
					}
				}
			}

			if (childList.size() > 0) {
				groupNames.add(sortNames.get(j));
				childItems.add(childList);
			}
		}
	}

	private boolean isAvailable(Plu plu) {
		return plu.isActive() && plu.isCondiment();
	}

	@Override
	public List<ButtonPage.ItemColors> getItems() {
		return items;
	}

	/**
	 * The picker gives whole units, so 3 is stored as 3000. Zero removes the entry. Nothing
	 * changes when the picker is cancelled.
	 */
	private void onQuantityPicked(Plu plu, View view, boolean cancelled, int value, int price) {
		if (!cancelled) {
			if (value == 0) {
				quantities.remove(plu.getId());
			} else {
				quantities.put(plu.getId(), value * 1000);
			}

			pluFragment.updateQuantity(plu, view);
		}
	}

	private void applyEnteredQuantity(EditText input, Plu plu, View view, DialogInterface dialog, int which) {
		String text = input.getText().toString();
		int value = 0;

		if (text.length() > 0 && !text.equals(".")) {
			// For example, "1.25" is stored as 1250. Empty text or a lone decimal point is treated
			// as zero, which removes the entry.
			value = (int) Math.round(Double.valueOf(text) * 1000);
		}

		// The Math.round above matters because a decimal times 1000 can land just below the whole
		// number, and a plain cast would lose one thousandth.
		if (value == 0) {
			quantities.remove(plu.getId());
		} else {
			quantities.put(plu.getId(), value);
		}

		pluFragment.updateQuantity(plu, view);
	}

	// Number entry dialog for decimal quantities ▼
	private void showEntryDialog(Plu plu, View view) {
		final EditText input = new EditText(this);
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(plu.getName());

		alert.setPositiveButton(android.R.string.ok, (dialog, which) -> applyEnteredQuantity(input, plu, view, dialog, which));

		alert.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = alert.create();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		Integer currentQuantityInt = quantities.get(plu.getId());
		if (currentQuantityInt != null) {
			String currentQuantity = PluItem.formatQuantity(currentQuantityInt);
			input.setText(currentQuantity);
			input.selectAll();
		}
		input.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});
		// Forces the soft keyboard visible once the input gains focus inside this dialog.
		input.setOnFocusChangeListener((View v, boolean hasFocus) -> showKeyboardOnFocus(dialog, v, hasFocus));
		dialog.setView(input, 10, 10, 10, 10);
		dialog.show();
	}

	private static void showKeyboardOnFocus(AlertDialog dialog, View v, boolean hasFocus) {
		if (hasFocus) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
	// Number entry dialog for decimal quantities ▲

	private void onQuickEntryResult(Plu plu, Integer currentQuantity, View view, boolean cancelled) {
		if (!cancelled) {
			if (instantQuantity) {
				int quantity = 1000;
				if (currentQuantity != null) {
					quantity += currentQuantity;
				}

				quantities.put(plu.getId(), quantity);
				pluFragment.updateQuantity(plu, view);
			} else {
				onItemPress(plu,view);
			}
		}
	}

	private void onPromptResult(Plu plu, View view, boolean cancelled) {
		if (!cancelled) {
			onItemPress(plu, view);
		}
	}

	/**
	 * Decimal entry is used only when both the global option and the PLU allow it. Otherwise a 0
	 * to 99 picker starts at the current whole units, truncated (2500 shows 2), or at 1 when
	 * nothing is picked yet.
	 */
	@Override
	public void onItemPress(final Plu plu, final View view) {
		if (decimalQty && plu.isDecimalQty()) {
			showEntryDialog(plu, view);
			return;
		}

		Integer currentQuantity = quantities.get(plu.getId());
		NumberPickerDialog picker = new NumberPickerDialog(this, 0, 99, currentQuantity == null ? 1 : currentQuantity / 1000);
		picker.setTitle(plu.getName()).setCancelable(true);
		picker.setOnValueSetListener((cancelled, value, price) -> onQuantityPicked(plu, view, cancelled, value, price)).show();
	}

	/**
	 * The held quantity is not used; this opens the same dialog as a press and reports the event
	 * as handled.
	 */
	@Override
	public boolean onItemHold(Plu plu, View view, int quantity) {
		this.onItemPress(plu, view);
		return true;
	}

	/**
	 * Selecting the search text means the next keystroke starts a new search.
	 */
	@Override
	public boolean onItemClick(Plu plu, View view) {
		if (searchActive) {
			searchEdit.selectAll();
		}

		Integer currentQuantity = quantities.get(plu.getId());
		AllergenDialog.AllergenCallback handler = cancelled -> onQuickEntryResult(plu, currentQuantity, view, cancelled);

		// The allergen dialog is shown every time when allergenAsk is set. Otherwise it appears
		// only the first time a PLU is added, unless the order already holds items of it.
		if (allergenAsk || (!OrderTrack.getInstance().hasPlu(plu) && currentQuantity == null)) {
			final AllergenDialog dialog = new AllergenDialog(this, plu, handler);
			dialog.show();
		} else {
			handler.onResult(false);
		}

		return true;
	}

	/**
	 * Goes straight to the quantity dialog, first through the allergen dialog when needed.
	 * Cancelling that dialog does nothing.
	 */
	@Override
	public boolean onItemLongPress(Plu plu, View view) {
		if (searchActive) {
			searchEdit.selectAll();
		}

		Integer currentQuantity = quantities.get(plu.getId());

		// This uses the same rule as onItemClick: skip the allergen prompt only when it was
		// already seen or is not needed.
		if (!allergenAsk && (OrderTrack.getInstance().hasPlu(plu) || currentQuantity != null)) {
			onItemPress(plu, view);
		} else {
			new AllergenDialog(this, plu, cancelled -> onPromptResult(plu, view, cancelled)).show();
		}

		return true;
	}

	@Override
	public int getQuantity(Plu plu) {
		// Returns thousandths, or 0 when the PLU has not been picked.
		Integer qtyInt = quantities.get(plu.getId());
		return qtyInt == null ? 0 : qtyInt;
	}

	@Override
	public EditText getSearchField() {
		return searchEdit;
	}

	private void setKeyboardVisible(boolean shown) {
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		if (manager != null) {
			if (shown) {
				manager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			} else {
				manager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Runs on every text change: it rebuilds items and then asks the fragment to redraw.
	 */
	private void filterItems(String input) {
		if (numberSearch) {
			searchByNumber(input);
		} else {
			searchByName(input);
		}

		pluFragment.refreshViews();
	}

	@Override
	public List<String> getGroupNames() {
		return groupNames;
	}

	@Override
	public List<List<ButtonPage.ItemColors>> getChildItems() {
		return childItems;
	}

	public void setupPluFragment() {
		final MenuRefresher menuFragment;
		final Fragment fragment;

		// The same object serves as both the MenuRefresher callback target and the fragment placed
		// in plu_container.
		if (App.getPreferences().getBoolean("tile_button", false)) {
			MenuButtonFragment buttonFragment = new MenuButtonFragment();
			menuFragment = buttonFragment;
			fragment = buttonFragment;
		} else {
			PluListFragment listFragment = new PluListFragment();
			menuFragment = listFragment;
			fragment = listFragment;
		}

		this.pluFragment = menuFragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.plu_container, fragment).commit();
	}

	private void onSearchToggled(CompoundButton button, boolean checked) {
		setSearchActive(checked);
	}

	private boolean onSearchLongClick(View view) {
		return toggleSearchMode();
	}

	/**
	 * Switches between number and name search only while search is shown. Returning false
	 * otherwise leaves the long click unconsumed.
	 */
	private boolean toggleSearchMode() {
		if (searchActive) {
			setSearchMode(!numberSearch);
			return true;
		} else {
			return false;
		}
	}

	private void onSearchFocusChanged(View view, boolean visible) {
		setKeyboardVisible(visible);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When restored from saved state, the screen closes at once instead of rebuilding;
		// quantities is not saved, so earlier picks are not restored.
		if (savedInstanceState != null) {
		    finish();
		    return;
        }

		menuRepository = ProgramConfig.instance();

		final OrderTrack orderTracker = OrderTrack.getInstance();
		// The clerk number is 1-based into the clerk list.
		final OrderLine clerk = menuRepository.getClerks().get(orderTracker.getClerk() - 1);

		setTitle(clerk.getName());
		setContentView(R.layout.activity_condiment);

		groupSpinner = findViewById(R.id.major_group);
		searchEdit = findViewById(R.id.search_edit);
		searchEdit.setOnFocusChangeListener((view, visible) -> onSearchFocusChanged(view, visible));
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				filterItems(input);
			}
		});
		setupPluFragment();

		final Toolbar toolbar = findViewById(R.id.toolbar);
		PluItem orderItemQ = (PluItem)OrderTrack.getInstance().getSelectedItem();
		// The item quantity is in thousandths, so 2000 shows as "2 x " plus the item text.
		toolbar.setTitle((orderItemQ.getQuantity() / 1000) + " x " + orderItemQ.getText());
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		SharedPreferences prefs = App.getPreferences();
		instantQuantity = prefs.getBoolean("instant_quantity", false);
		// Number search is the default when the preference is unset.
		numberSearch = "number".equals(prefs.getString("menu_search", "number"));
		decimalQty = "1".equals(menuRepository.getOptions().get("decimal_qty_entry"));
		allergenAsk = "1".equals(menuRepository.getOptions().get("allergen_ask_every_time"));
		ToggleButton searchButton = findViewById(R.id.search_button);
		searchButton.setOnCheckedChangeListener((button, checked) -> onSearchToggled(button, checked));
		searchButton.setOnLongClickListener(view -> onSearchLongClick(view));
		searchButton.setChecked(searchActive);
		setSearchMode(numberSearch);

		// "major_group" and "sort_plu" pick the other groupings; any other value uses the button
		// layout.
		String sortMethod = prefs.getString("menu_sort", "button_layout");

		switch (sortMethod) {
			case "major_group":
				this.setupMajorGroupSpinner();
				break;

			case "sort_plu":
				loadAllByPlu();
				break;

			default:
				buildButtonLayout();
				break;
		}

		// At this point searchActive is still false, so setChecked above did not change the button
		// or fire its listener. This call applies the initial visibilities.
		setSearchActive(searchActive);
		setSearchMode(numberSearch);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The spinner is hidden with INVISIBLE so it keeps its space. It is left alone when it is
	 * GONE, which means the layout chose to hide it, so toggling search never brings it back.
	 */
	private void setSearchActive(boolean show) {
		searchActive = show;

		if (show) {
			if (groupSpinner.getVisibility() != View.GONE) {
				groupSpinner.setVisibility(View.INVISIBLE);
			}

			searchEdit.setVisibility(View.VISIBLE);
		} else {
			searchEdit.setVisibility(View.INVISIBLE);
			if (groupSpinner.getVisibility() != View.GONE) {
				groupSpinner.setVisibility(View.VISIBLE);
			}
		}

		pluFragment.updateVisibility();
	}

	@Override
	public boolean isSearchMode() {
		return searchActive;
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.focusSearchIfActive();
	}

	/**
	 * Adds one condiment child per picked PLU, in insertion order, with its quantity in
	 * thousandths. Then it closes with RESULT_OK.
	 */
	public void onClickOk(View view) {
		PluItem parentOrderItem = (PluItem) OrderTrack.getInstance().getSelectedItem();

		for(String pluId: quantities.keySet()) {
			Plu plu = menuRepository.findPlu(pluId);
			// Quantity values are already in thousandths, matching the parent item quantity used in
			// the title.
			int qty = quantities.get(pluId);

			PluItem child = new PluItem(plu, qty);
			child.setCondiment(true);
			parentOrderItem.addChild(child);
		}

		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	private void showSearchKeyboard() {
		searchEdit.requestFocus();

		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (manager != null) {
			manager.showSoftInput(this.searchEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * The keyboard request is posted 100 ms after requestFocus instead of being made in the same
	 * step.
	 */
	public void focusSearchIfActive() {
		if (this.searchActive) {
			searchEdit.requestFocus();

			searchEdit.postDelayed(() -> showSearchKeyboard(), 100);
		}
	}
}
