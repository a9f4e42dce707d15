/*
 * Lists the order items on one side of a bill split and moves quantities across when rows are
 * tapped. Side 0 shows and draws from what each item still has remaining, while side 1 shows what
 * has been allocated and gives it back; both sides change the same shared `allocate` value, with
 * side 1 passing negative amounts. A tap moves one unit or opens a quantity dialog, a seat moves
 * with all its items, and after every change the host activity is asked to reload. Quantities are
 * in thousandths, so 1000 is one unit.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import theme.ThemeConfig;

import app.menu.DecimalInputFilter;

import app.model.ProgramConfig;

import app.order.HandwriteItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;
import app.order.Seat;
import app.order.Splittable;

import util.ViewUtils;

import java.util.List;

public class SplitItemFragment extends Fragment {

    /**
     * The rows this side lists, taken from the host activity for this side.
     */
    private List<OrderItem> items;
    private Context context;
    private SplitActivity activity;
    private SplitItemAdapter adapter;
    private Toast toast;
    private boolean instantQuantity;
    private boolean decimalQty;
    /**
     * Which side this fragment shows: 0 draws from remaining quantities and 1 from allocated ones.
     */
    private int position;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a `SplitActivity`, otherwise this cast throws.
        this.activity = (SplitActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        //noinspection ConstantConditions
        position = arguments.getInt("position");
        ProgramConfig menuData = ProgramConfig.instance();
        decimalQty = "1".equals(menuData.getOptions().get("decimal_qty_entry"));
        SharedPreferences preferences = App.getPreferences();
        instantQuantity = preferences.getBoolean("instant_quantity", false);
        items = activity.getItems(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split, container, false);
        ListView listView = view.findViewById(R.id.split_list);
        listView.setAdapter(adapter = new SplitItemAdapter());
        listView.setOnItemClickListener(this::onItemClicked);
        listView.setOnItemLongClickListener(this::onItemLongClicked);
        return view;
    }

    /**
     * The adapter exists only after `onCreateView`, so refresh calls made earlier do nothing.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels any earlier toast so quick taps do not stack messages; a negative quantity is shown
     * by its size with a left arrow, meaning it was moved back.
     */
    private void showQuantityToast(OrderItem item, int quantity) {
        if (toast != null) {
            toast.cancel();
        }
        if (quantity >= 0) {
            toast = Toast.makeText(context, "\u21e8    " + PluItem.formatQuantity(quantity) + " x " + item.getText(), Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(context, "\u21e6    " + PluItem.formatQuantity(-quantity) + " x " + item.getText(), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * What this side can move: the remaining amount on side 0, the allocated amount on side 1, and
     * 0 for items that cannot be split.
     */
    private int getRawQuantity(OrderItem item) {
        if (item instanceof Splittable) {
            Splittable splittable = (Splittable) item;
            return position == 0
                    ? splittable.getRemaining()
                    : splittable.getAllocated();
        }
        return 0;
    }

    /**
     * One unit or, if less is available, all of it; 2500 available gives 1000, 400 gives 400.
     */
    private int getStepLimit(OrderItem item) {
        if (item instanceof Splittable) {
            Splittable splittable = (Splittable) item;
            int available = position == 0
                    ? splittable.getRemaining()
                    : splittable.getAllocated();
            return available >= 1000 ? 1000 : available;
        }
        return 0;
    }

    /**
     * Free decimal entry, used for PLUs sold in fractional quantities when the decimal option is
     * on.
     */
    private void showEditQuantityDialog(PluItem item) {
        final EditText editText = new EditText(context);
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(item.getText());
        ab.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> onQuantityEntered(editText, item, dialog, which));
        ab.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = ab.create();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        int quantity = getRawQuantity(item);
        editText.setText(PluItem.formatQuantity(quantity));
        editText.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});
        // The field starts with the full available amount, and selecting it lets new typing
        // replace it.
        editText.selectAll();
        // Forces the soft keyboard to show once the field in the dialog takes focus.
        editText.setOnFocusChangeListener((v, hasFocus) -> showKeyboardOnFocus(dialog, v, hasFocus));
        dialog.setView(editText, 10, 10, 10, 10);
        dialog.show();
    }

    private static void showKeyboardOnFocus(AlertDialog dialog, View view, boolean hasFocus) {
        if (hasFocus) {
            Window window = dialog.getWindow();
            // The dialog may have no window yet, so the null check is needed.
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * An empty field or a lone decimal point means 0 and does nothing. Text such as "1.25" becomes 1250. Input below one
     * step (under 1000 unless less remains) is ignored, and anything above the available amount is
     * clamped to it.
     */
    private void onQuantityEntered(EditText editText, PluItem item, DialogInterface dialog, int which) {
        String text = editText.getText().toString();
        int quantity = 0;
        if (text.length() > 0 && !text.equals(".")) {
            // Converts units to thousandths with rounding, so "0.5" gives 500.
            quantity = (int) Math.round(Double.valueOf(text) * 1000);
        }
        if (quantity != 0 && quantity >= getStepLimit(item)) {
            int rawQuantity = getRawQuantity(item);
            if (quantity > rawQuantity) {
                quantity = rawQuantity;
            }
            // On side 1 the entered amount is given back, so the value is negated; with 3000
            // allocated, entering 5 clamps to 3000 and `allocate(0)` results.
            if (position == 1) {
                quantity = -quantity;
            }
            item.allocate(item.getAllocated() + quantity);
            showQuantityToast(item, quantity);
            activity.reload();
        }
    }

    /**
     * Whole-unit picker: with 2500 available it offers 1 to 2 and starts at 2, and with 400
     * available both bounds are 0.
     */
    private void showQuantityDialog(OrderItem item) {
        if (item instanceof PluItem && decimalQty && ((PluItem) item).getMenuItem().isDecimalQty()) {
            showEditQuantityDialog((PluItem) item);
            return;
        }
        int current = getStepLimit(item) / 1000;
        int remaining = getRawQuantity(item) / 1000;
        NumberPickerDialog picker = new NumberPickerDialog(context, current, remaining, remaining);
        picker.setTitleRes(R.string.quantity).setCancelable(true);
        picker.setOnValueSetListener((cancelled, value, price) -> applyQuantityFromDialog(item, cancelled, value, price))
              .show();
    }

    /**
     * The picker value is in whole units, so it is scaled to thousandths and then negated on side
     * 1.
     */
    private void applyQuantityFromDialog(OrderItem item, boolean cancelled, int value, int price) {
        if (!cancelled) {
            Splittable splittable = (Splittable) item;
            int quantity = value * 1000;
            if (position == 1) {
                quantity = -quantity;
            }
            splittable.allocate(splittable.getAllocated() + quantity);
            showQuantityToast(item, quantity);
            activity.reload();
        }
    }

    /**
     * Selecting a seat moves that seat together with all following items of the same seat number,
     * stopping at the next splittable item that is not one of them.
     */
    private void toggleCourseGroup(OrderItem item) {
        // Works on the shared order list from `OrderTrack`, not this side's rows; the local
        // `position` is an index into that list, while `this.position` is the side.
        if (!(item instanceof Seat)) {
            return;
        }
        Seat seat = (Seat) item;
        List<OrderItem> items = OrderTrack.getInstance().getItems();
        int count = items.size();
        int slot = seat.getSeatNumber();
        int position = items.indexOf(item);
        // A seat moves whole: it is set fully allocated from side 0 and cleared from side 1.
        seat.allocate(this.position == 0 ? 1000 : 0);
        while (++position < count) {
            item = items.get(position);
            if (item instanceof PluItem) {
                PluItem pluItem = (PluItem) item;
                if (pluItem.getSeatNumber() == slot) {
                    // Matching seat items move with their full quantity or return to nothing;
                    // items that cannot be split are stepped over without ending the scan.
                    pluItem.allocate(this.position == 0 ? pluItem.getQuantity() : 0);
                    continue;
                }
            }
            if (item instanceof Splittable) {
                break;
            }
        }
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        OrderItem item = items.get(position);
        ViewUtils.hideKeyboard(view);
        selectItem(item, instantQuantity);
    }

    /**
     * In instant mode a tap moves one unit, so a long press opens the quantity dialog instead; the
     * press is consumed only in that mode.
     */
    private boolean onItemLongClicked(AdapterView parent, View view, int position, long id) {
        OrderItem item = items.get(position);
        ViewUtils.hideKeyboard(view);
        if (instantQuantity) {
            selectItem(item, false);
        }
        return instantQuantity;
    }

    /**
     * Child items and items that cannot be split are ignored; a seat moves as a group,
     * `fullQuantity` moves one step, and an item with children never gets a dialog but moves one
     * step.
     */
    void selectItem(OrderItem item, boolean fullQuantity) {
        if (!(item instanceof Splittable) || item.getParent() != null) {
            return;
        }
        if (item instanceof Seat) {
            toggleCourseGroup(item);
            activity.reload();
        } else if (fullQuantity) {
            int quantity = getStepLimit(item);
            if (position == 1) {
                quantity = -quantity;
            }
            Splittable splittable = (Splittable) item;
            splittable.allocate(splittable.getAllocated() + quantity);
            showQuantityToast(item, quantity);
            activity.reload();
        } else if (item.getChildren() == null) {
            showQuantityDialog(item);
        } else {
            selectItem(item, true);
        }
    }

    /**
     * Stores the side index that `onCreate` reads back.
     */
    public static SplitItemFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        SplitItemFragment fragment = new SplitItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private class SplitItemAdapter extends BaseAdapter {

        private SplitItemAdapter() {
        }

        private void onQuantityClick(PluItem item, View button) {
            ViewUtils.hideKeyboard(button);
            selectItem(item, false);
        }

        /**
         * Child rows cannot be selected, matching the check that `selectItem` makes.
         */
        @Override
        public boolean isEnabled(int position) {
            return ((OrderItem) getItem(position)).getParent() == null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every field is reset on each bind, including text, click listener and image, so recycled
         * rows keep nothing from the item shown before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ejf_row, parent, false);
            }
            OrderItem item = (OrderItem) getItem(position);
            boolean dark = ThemeConfig.FeatureFlags.isDarkTheme();
            int textColor = ContextCompat.getColor(context, dark ? android.R.color.secondary_text_dark : android.R.color.tertiary_text_light);
            if (item instanceof PluItem) {
                PluItem pluItem = (PluItem) item;
                if (pluItem.isLinked()) {
                    textColor = ContextCompat.getColor(context, R.color.md_pink_300);
                }
            }
            int priceColor = ContextCompat.getColor(context, R.color.md_orange_500);
            // Masks the alpha byte: for an opaque color this caps the label's alpha at 0x80 on
            // dark themes and 0xc0 on light ones.
            int labelColor = textColor & (dark ? 0x80ffffff : 0xc0ffffff);
            // Rows that cannot be split are shown dimmed
            if ((item.getParent() != null) || !(item instanceof Splittable)) {
                textColor &= dark ? 0x60ffffff : 0x80ffffff;
                priceColor = textColor;
                labelColor = priceColor;
            }
            TextView text = view.findViewById(R.id.title);
            text.setTextColor(textColor);
            text.setText(item.getText());
            text = view.findViewById(R.id.subtitle);
            text.setTextColor(labelColor);
            text.setText(item.getLabel());
            text = view.findViewById(R.id.price);
            text.setTextColor(priceColor);
            text.setText(null);
            int amount = 0;
            boolean splittable = item instanceof PluItem;
            if (splittable) {
                PluItem pluItem = (PluItem) item;
                amount = pluItem.getPrice();
                if (amount > 0) {
                    text.setText(ProgramConfig.instance().getMedias().get(0).formatAmount(amount));
                }
            }
            text = view.findViewById(R.id.quantity);
            text.setTextColor(textColor);
            text.setText(null);
            text.setOnClickListener(null);
            if (splittable) {
                PluItem pluItem = (PluItem) item;
                int quantity = 0;
                // Same side rule as `getRawQuantity`; the label is clickable only for top-level
                // rows with something left to move.
                quantity = SplitItemFragment.this.position == 0
                        ? pluItem.getRemaining()
                        : pluItem.getAllocated();
                if (quantity > 0) {
                    text.setText(PluItem.formatQuantity(quantity) + " x");
                    if (item.getParent() == null) {
                        text.setOnClickListener((View button) -> onQuantityClick(pluItem, button));
                    }
                }
            }
            text = view.findViewById(R.id.depth);
            StringBuilder sb = new StringBuilder();
            int depth = item.getDepth();
            // Indents two spaces per level of nesting.
            for (int i = 0; i < depth; ++i) {
                sb.append("  ");
            }
            text.setText(sb.toString());
            ImageView imageView = view.findViewById(R.id.bitmap);
            if (item instanceof HandwriteItem) {
                Bitmap bitmap = ((HandwriteItem) item).getBitmap();
                imageView.setImageBitmap(bitmap);
                // The handwritten bitmap is drawn semi-transparent; other rows hide the image and
                // clear it, so a recycled row does not show an old bitmap.
                imageView.setAlpha(120);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageDrawable(null);
            }
            return view;
        }
    }

}
