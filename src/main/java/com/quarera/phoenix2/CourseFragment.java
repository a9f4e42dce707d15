package com.quarera.phoenix2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.Plu;
import app.model.ProgramConfig;
import app.order.OrderTrack;

import util.ViewUtils;

import java.util.Locale;

/**
 * Condiment-group page in tile mode, the button twin of CourseListFragment.
 */
public class CourseFragment extends Fragment {

    private CondimentGroupActivity activity;
    private CondimentGroupActivity.CondimentGroup course;
    private boolean instantQuantity;
    private boolean askAllergenEveryTime;
    private TextView courseInfoView;
    private GridView gridView;

    public static Fragment newInstance(int groupIndex) {
        CourseFragment fragment = new CourseFragment();
        Bundle args = new Bundle();
        args.putInt("index", groupIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CondimentGroupActivity; any other context makes this cast throw.
        activity = (CondimentGroupActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so activity is set; "index" is the one put there by
        // newInstance.
        course = activity.getGroup(getArguments().getInt("index"));
        instantQuantity = App.getPreferences().getBoolean("instant_quantity", false);
        // Only the exact value "1" turns this on; a missing option counts as off.
        askAllergenEveryTime = "1".equals(ProgramConfig.instance().getOptions().get("allergen_ask_every_time"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_button, container, false);
        courseInfoView = view.findViewById(R.id.course_info);
        gridView = view.findViewById(R.id.grid_view);
        gridView.setNumColumns(ViewUtils.getColumnCount());
        gridView.setAdapter(new ArrayAdapter<Plu>(getContext(), R.layout.menu_button, course.getItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled buttons are reused, so every listener is set again here to point at
                // this position.
                View button = convertView != null ? convertView : inflater.inflate(R.layout.menu_button, parent, false);
                TextView name = button.findViewById(R.id.name);
                TextView quantityView = button.findViewById(R.id.quantity);
                int quantity = course.getQuantity(position);
                name.setMaxLines(ViewUtils.getMaxLines());
                name.setText(course.getItem(position).getName());
                quantityView.setText(String.valueOf(quantity));
                // INVISIBLE rather than GONE keeps the badge's space, so the button layout does
                // not shift.
                quantityView.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
                // Tapping the badge or long-pressing the image opens the picker; a plain tap on
                // the image is the instant path.
                quantityView.setOnClickListener(v -> onItemClick(v, position, true));
                button.findViewById(R.id.image).setOnClickListener(v -> onItemClick(v, position, false));
                button.findViewById(R.id.image).setOnLongClickListener(v -> onItemClick(v, position, true));
                return button;
            }
        });
        refresh();
        return view;
    }

    /**
     * Allergen check first (every time by option, else on the first pick), then the picker, or
     * for a tap the instant quantity.
     */
    private boolean onItemClick(View view, int position, boolean picker) {
        ViewUtils.hideKeyboard(view);
        Plu plu = course.getItem(position);
        AllergenDialog.AllergenCallback callback = cancelled -> {
            if (!cancelled) {
                if (picker) {
                    showQuantityPicker(position);
                } else {
                    adjustInstantQuantity(position);
                }
            }
        };
        // Asks on the first pick only: the PLU is not yet in the order and this row is still
        // empty. The option makes it ask on every tap.
        if (askAllergenEveryTime || (!OrderTrack.getInstance().hasPlu(plu) && course.getQuantity(position) == 0)) {
            new AllergenDialog(getContext(), plu, callback).show();
        } else {
            callback.onResult(false);
        }
        // Returning true consumes the long click.
        return true;
    }

    /**
     * With room left a tap adds one; in a full course a tap clears a row that holds items.
     */
    private void adjustInstantQuantity(int index) {
        if (!instantQuantity) {
            showQuantityPicker(index);
        } else if (course.getMaxCount() - course.getSelectedCount() > 0) {
            setQuantity(index, course.getQuantity(index) + 1);
        } else if (course.getQuantity(index) > 0) {
            setQuantity(index, 0);
        }
    }

    private void showQuantityPicker(int index) {
        int quantity = course.getQuantity(index);
        // The row can go up to its current quantity plus the room left; e.g. max 3, selected 2,
        // this row 1 gives 2. With 0 there is nothing to pick.
        int max = course.getMaxCount() - course.getSelectedCount() + quantity;
        if (max == 0) {
            return;
        }
        // An empty row starts the picker at 1.
        new NumberPickerDialog(getContext(), 0, max, quantity == 0 ? 1 : quantity)
                .setTitle(course.getItem(index).getName()).setCancelable(true)
                .setOnValueSetListener((cancelled, value, price) -> {
                    if (!cancelled) {
                        setQuantity(index, value);
                    }
                }).show();
    }

    /**
     * Keeps the selected count equal to the sum of the row quantities.
     */
    private void setQuantity(int index, int value) {
        // Must run before setQuantity below, since it needs the row's old quantity; e.g. selected
        // 3, row going from 1 to 2, gives 4.
        course.setSelectedCount(course.getSelectedCount() - course.getQuantity(index) + value);
        course.setQuantity(index, value);
        refresh();
    }

    /**
     * Header "selected / min : max", then the buttons.
     */
    private void refresh() {
        // Locale.US keeps the digits ASCII whatever the device language.
        courseInfoView.setText(String.format(Locale.US, "%d / %d : %d",
                course.getSelectedCount(), course.getMinCount(), course.getMaxCount()));
        // Redraws every button so the badges pick up the new quantities.
        gridView.invalidateViews();
    }
}
