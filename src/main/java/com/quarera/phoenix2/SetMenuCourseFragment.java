/*
 * Shows the choosable dishes of one set-menu course as a grid of buttons and keeps that course's
 * picks within its quantity limit. A button tap goes through an optional allergen dialog, then
 * either adds one unit at once or opens a quantity picker, and the result changes `courseItems`, a
 * list the host activity also holds. Each newly added item is queued in `pendingItems` and, when
 * immediate condiments are on, walked through instruction and condiment screens one at a time via
 * `onActivityResult`. Quantities are kept in thousandths, so one unit is 1000.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.OptionGroup;
import app.model.ProgramConfig;
import app.model.Plu;

import app.order.OrderTrack;
import app.order.PluItem;

import app.layout.ButtonPage;

import util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SetMenuCourseFragment extends Fragment {

    private ProgramConfig menuData;
    private OptionGroup.Choice courseData;
    private Context context;
    private TextView courseInfo;
    private GridView gridView;
    private SetMenuActivity activity;
    /**
     * The host activity's list for this course, shared rather than owned; every add or remove here
     * changes the activity's order for the course.
     */
    private List<PluItem> courseItems;
    /**
     * Items added by the latest pick that still have to pass through the instruction and condiment
     * screens, in order; the head is the one being handled.
     */
    private final List<PluItem> pendingItems = new ArrayList<>();
    private int maxQuantity;
    private int courseIndex;
    /**
     * Units still free in this course; it starts as the maximum minus the base quantity and every
     * add or remove moves it.
     */
    private int remainingQuantity;
    /**
     * Spinner position copied onto new items; position 0 is the default-category entry, so real
     * categories start at 1.
     */
    private int selectedCategory;
    private boolean instantQuantity;
    private boolean immediateCategory;
    private boolean immediateCondiment;

    private boolean askAllergenEveryTime;

    /**
     * Shows used over maximum; with a maximum of 3 and 1 remaining it reads "2 / 3".
     */
    private void updateCourseInfo() {
        courseInfo.setText(String.format(Locale.US, "%d / %d", maxQuantity - remainingQuantity, maxQuantity));
    }

    /**
     * Sums the raw thousandth quantities of every course item whose PLU id matches; callers divide
     * by 1000 when they need whole units.
     */
    private int sumQuantity(List<PluItem> items, String id) {
        int quantity = 0;
        for (PluItem item : items) {
            if ((item.getMenuItem()).getId().equals(id)) {
                quantity += item.getQuantity();
            }
        }
        return quantity;
    }

    /**
     * Instant mode adds exactly one unit while any remain and skips the picker; otherwise the
     * picker decides how many.
     */
    private void onItemAdded(Plu menuItem, String id, boolean cancelled) {
        if (cancelled) {
            return;
        }
        if (instantQuantity) {
            if (this.remainingQuantity > 0) {
                --this.remainingQuantity;
                PluItem item = new PluItem(menuItem);
                item.setCourse(courseIndex + 1);
                item.setCategory(selectedCategory);
                courseItems.add(item);
                // Only the item just added goes into the follow-up chain, so anything left from
                // earlier is dropped.
                pendingItems.clear();
                pendingItems.add(item);
                // Request code 3 starts the instruction and condiment chain for the new item.
                onActivityResult(3, 0, null);
            }
            gridView.invalidateViews();
            updateCourseInfo();
        } else {
            showQuantityPicker(id);
        }
    }

    /**
     * Ignores ids with no PLU, and does nothing when the course is full and this dish has not been
     * chosen yet, because then there is neither anything to add nor anything to reduce.
     */
    private void onMenuButtonClick(int position) {
        String id = courseData.getValues().get(position);
        final Plu menuItem = menuData.findPlu(id);
        if (menuItem == null) {
            return;
        }
        int count = sumQuantity(courseItems, id);
        if ((remainingQuantity > 0) || (count > 0)) {
            AllergenDialog.AllergenCallback callback
                    = (cancelled) -> onItemAdded(menuItem, id, cancelled);
            // The allergen prompt is skipped when the dish is already in the order or in this
            // course, unless the option asks every time.
            if (!askAllergenEveryTime && (OrderTrack.getInstance().hasPlu(menuItem) || (count != 0))) {
                callback.onResult(false);
            } else {
                AllergenDialog dialog = new AllergenDialog(getActivity(), menuItem, callback);
                dialog.show();
            }
        }
    }

    /**
     * `quantity` is the unit count shown when the picker opened and `value` the count chosen; the
     * gap between them is added or removed.
     */
    private void onQuantityChanged(String id, int quantity, boolean cancelled, int value, int price) {
        if (cancelled) {
            return;
        }
        Plu menuItem = menuData.findPlu(id);
        // For example, picking 3 where 1 was already chosen gives delta 2, so remaining drops by 2
        // and two new items are created.
        int delta = value - quantity;
        remainingQuantity -= delta;
        if (delta > 0) {
            pendingItems.clear();
            for (int i = 0; i < delta; ++i) {
                PluItem item = new PluItem(menuItem);
                item.setCourse(courseIndex + 1);
                item.setCategory(selectedCategory);
                // When several units are added at once, each one gets a remark such as "1/3",
                // which is used in the follow-up screen titles.
                if (delta > 1) {
                    item.setRemark((1 + i) + "/" + delta);
                }
                courseItems.add(item);
                pendingItems.add(item);
            }
            onActivityResult(3, 0, null);
        } else if (delta < 0) {
            int count = -delta;
            // Walks from the end so the newest picks go first; for delta -2 over two single-unit
            // items at the end, the last is set to 0 and count drops to 1, then the one before it
            // reaches 0 and the loop breaks.
            for (int i = courseItems.size(); i > 0; --i) {
                PluItem item = courseItems.get(i - 1);
                if (item.getMenuItem().equals(menuItem)) {
                    int q = item.getQuantity() / 1000;
                    if (q >= count) {
                        item.setQuantity((q - count) * 1000);
                        break;
                    }
                    item.setQuantity(0);
                    count -= q;
                }
            }
            // A second pass removes the zeroed items, which keeps removal out of the index loop
            // above.
            for (Iterator<PluItem> iterator = courseItems.iterator(); iterator.hasNext();) {
                PluItem item = iterator.next();
                if (item.getQuantity() == 0) {
                    iterator.remove();
                }
            }
        }
        gridView.invalidateViews();
        updateCourseInfo();
    }

    /**
     * The upper bound is the free units plus the units this dish already holds, so the dish can be
     * raised up to the course limit or lowered to 0; with 2 free and 1 held the range is 0 to 3.
     */
    private void showQuantityPicker(String id) {
        int current = sumQuantity(courseItems, id) / 1000;
        int remaining = remainingQuantity + current;
        // Nothing can be added or removed, so no picker is opened.
        if (remaining == 0) {
            return;
        }
        NumberPickerDialog picker = new NumberPickerDialog(context, 0, remaining, current == 0 ? 1 : current);
        picker.setTitleRes(R.string.quantity).setCancelable(true);
        picker.setOnValueSetListener((cancelled, value, price) -> onQuantityChanged(id, current, cancelled, value, price))
               .show();
    }

    /**
     * Opens the cooking-instruction screen (request 1) only for items in a cooking group that have
     * no custom child yet, and returns whether it did.
     */
    private boolean showInstruction(PluItem item) {
        if ((item.getMenuItem().getCookingGroup() > 0) && !item.hasCustomChild()) {
            OrderTrack.getInstance().setSelectedItem(item);
            Intent intent = new Intent(context, InstructionActivity.class);
            intent.putExtra("title", item.getRemark() + "   " + item.getText());
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

    /**
     * Opens the condiment-group screen (request 2) only for items with condiments and no condiment
     * group yet, and returns whether it did.
     */
    private boolean showCondimentGroup(PluItem item) {
        if ((item.getMenuItem().getCondiments().size() > 0) && !item.hasCondimentGroup()) {
            OrderTrack.getInstance().setSelectedItem(item);
            Intent intent = new Intent(context, CondimentGroupActivity.class);
            intent.putExtra("title", item.getRemark() + "   " + item.getText());
            startActivityForResult(intent, 2);
            return true;
        }
        return false;
    }

    /**
     * Packs the course index, its limit and the units already used into the arguments that
     * `onCreate` reads back.
     */
    public static SetMenuCourseFragment newInstance(int index, int max, int base) {
        Bundle args = new Bundle();
        args.putInt("max_quantity", max);
        args.putInt("base_quantity", base);
        args.putInt("course_index", index);
        SetMenuCourseFragment fragment = new SetMenuCourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The hosting activity must be a `SetMenuActivity`, otherwise this cast throws.
        this.activity = (SetMenuActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuData = ProgramConfig.instance();
        Bundle arguments = getArguments();
        //noinspection ConstantConditions
        maxQuantity = arguments.getInt("max_quantity", 99);
        courseIndex = arguments.getInt("course_index", 0);
        // With a maximum of 3 and a base of 1, the course starts with 2 free units.
        remainingQuantity = maxQuantity - arguments.getInt("base_quantity", 0);
        courseData = activity.getCourseDefinition(courseIndex);
        courseItems = activity.getCourseItems(courseIndex);
        SharedPreferences preferences = App.getPreferences();
        instantQuantity = preferences.getBoolean("instant_quantity", false);
        immediateCategory = preferences.getBoolean("immediate_category_on_menu", false);
        immediateCondiment = "1".equals(menuData.getOptions().get("imm_condiment_setmenu"));
        askAllergenEveryTime = "1".equals(menuData.getOptions().get("allergen_ask_every_time"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_button, container, false);
        courseInfo = view.findViewById(R.id.course_info);
        gridView = view.findViewById(R.id.grid_view);
        gridView.setNumColumns(ViewUtils.getColumnCount());
        Spinner spinner = view.findViewById(R.id.change_category);
        // The listener is always attached, but the spinner only gets choices and becomes visible
        // when immediate category selection is on.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedCategory = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // NOP
            }
        });
        if (immediateCategory) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter.add(getString(R.string.default_category));
            adapter.addAll(menuData.getCategoryNames());
            spinner.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);
        }
        updateCourseInfo();
        MenuButtonAdapter adapter
                = new MenuButtonAdapter(context, R.layout.menu_button, courseData.getValues());
        gridView.setAdapter(adapter);
        return view;
    }

    /**
     * Runs the follow-up chain for `pendingItems` when immediate condiments are on: code 3 starts
     * an item with its instruction screen, else its condiment screen; code 1, after the
     * instruction screen, goes on to the condiment screen; code 2 ends the item. A finished item
     * is removed and the chain restarts on the next one, and any other code stops the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int code, Intent data) {
        if (!immediateCondiment) {
            return;
        }
        if (pendingItems.isEmpty()) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (showCondimentGroup(pendingItems.get(0))) {
                    return;
                }
                break;
            case 2:
                break;
            case 3:
                PluItem item = pendingItems.get(0);
                if (showInstruction(item) || showCondimentGroup(item)) {
                    return;
                }
                break;
            default:
                return;
        }
        // The first pending item is done: clear its numbering and continue with the next one
        pendingItems.get(0).setRemark(null);
        pendingItems.remove(0);
        onActivityResult(3, 0, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity references, so code that runs after detach must not use `context` or
        // `activity`.
        context = null;
        activity = null;
    }

    /**
     * Binds each course value id to a button that shows the PLU name and the units already picked.
     */
    private class MenuButtonAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;
        private final int layoutRes;
        private final ButtonPage.ItemColors style;

        MenuButtonAdapter(Context context, int layoutRes, List<String> values) {
            super(context, layoutRes, values);
            this.style = new ButtonPage.ItemColors(null, null);
            this.layoutRes = layoutRes;
            this.inflater = LayoutInflater.from(context);
        }

        private void onMenuItemChosen(String id, boolean cancelled) {
            if (!cancelled) {
                showQuantityPicker(id);
            }
        }

        /**
         * The image tap follows the main path, which respects instant mode.
         */
        private void onButtonClicked(int position, View button) {
            ViewUtils.hideKeyboard(button);
            onMenuButtonClick(position);
        }

        /**
         * A long press always ends in the quantity picker, even in instant mode, after the same
         * allergen rule as a tap; returning true consumes the press.
         */
        private boolean onButtonLongClicked(Plu menuItem, int quantity, AllergenDialog.AllergenCallback callback, View button) {
            ViewUtils.hideKeyboard(button);
            if (!askAllergenEveryTime && (OrderTrack.getInstance().hasPlu(menuItem) || quantity != 0)) {
                callback.onResult(false);
            } else {
                AllergenDialog dialog = new AllergenDialog(getContext(), menuItem, callback);
                dialog.show();
            }
            return true;
        }

        private void onQuantityButtonClicked(Plu menuItem, int quantity, AllergenDialog.AllergenCallback callback, View button) {
            ViewUtils.hideKeyboard(button);
            if (!askAllergenEveryTime && (OrderTrack.getInstance().hasPlu(menuItem) || quantity != 0)) {
                callback.onResult(false);
            } else {
                AllergenDialog dialog = new AllergenDialog(getContext(), menuItem, callback);
                dialog.show();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder(convertView);
                holder.name.setMaxLines(ViewUtils.getMaxLines());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String id = getItem(position);
            final Plu menuItem = menuData.findPlu(id);
            // Captured when the row is bound, so the listeners use the count from the last
            // `invalidateViews` refresh.
            int quantity = sumQuantity(courseItems, id) / 1000;
            AllergenDialog.AllergenCallback callback = (cancelled) -> onMenuItemChosen(id, cancelled);
            holder.image.setBackgroundColor(style.getBackgroundColor());
            holder.image.setOnClickListener((View button) -> onButtonClicked(position, button));
            holder.image.setOnLongClickListener((View button) -> onButtonLongClicked(menuItem, quantity, callback, button));
            holder.name.setText(menuItem.getName());
            holder.name.setTextColor(style.getTextColor());
            holder.quantity.setText(String.valueOf(quantity));
            holder.quantity.setOnClickListener((View button) -> onQuantityButtonClicked(menuItem, quantity, callback, button));
            // INVISIBLE rather than GONE keeps the button layout the same whether or not the dish
            // has been picked.
            holder.quantity.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        /**
         * Holds the row's views on the tag, so recycled buttons skip the lookups and the max-line
         * setup.
         */
        private class ViewHolder {

            final ImageView image;
            final TextView name;
            final TextView quantity;

            private ViewHolder(View view) {
                this.image = view.findViewById(R.id.image);
                this.name = view.findViewById(R.id.name);
                this.quantity = view.findViewById(R.id.quantity);
            }

        }
    }

}
