/*
 * Lets the user pick condiments for the order's selected PLU, one tab per condiment group, and
 * writes the picks back as child items of that PLU. onCreate reads the item and the intent extras.
 * buildGroups turns the PLU's condiment entries, or the single group named by the "group" extra,
 * into CondimentGroup objects that hold limits and a count of condiments already attached. The
 * pager shows one fragment per group. OK runs tryFinish, which warns about the first group below
 * its minimum, and saveSelections turns each positive quantity into a new child PluItem.
 */
package com.quarera.phoenix2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import util.Logger;
import app.model.Category;
import app.model.ProgramConfig;
import app.model.Plu;

import com.google.android.material.tabs.TabLayout;

import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CondimentGroupActivity extends BaseActivity {
    private ViewPager pager;
    private Fragment[] fragments;
    private Toolbar toolbar;

    private CondimentGroup[] groups;
    /**
     * Units already handled before this screen, rounded up from thousandths. It is zero unless the
     * item's quantity is above one unit, and a nonzero value makes buildGroups skip counting
     * existing children.
     */
    private int prevCount;
    /**
     * When true, limits apply to a single unit and new children are tagged with that unit's
     * number. It is only read from the intent when the quantity is above one unit.
     */
    private boolean individual;
    private PluItem item;
    /**
     * Item quantity in whole units, rounded up from thousandths. When not in per-unit mode it
     * scales the group limits.
     */
    private int quantity;

    private PagerAdapter createAdapter()
    {
        // Pages come straight from the prebuilt fragments array, so fragments and groups must keep
        // the same length and order.
        return new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return groups[position].getName();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        };
    }

    private void onOkClick(View view)
    {
        tryFinish((Button) view);
    }

    /**
     * Runs when the user accepts the minimum warning, and saves whatever was chosen even though a
     * minimum is unmet.
     */
    private void onConfirm(DialogInterface dialog, int which)
    {
        saveSelections();
        finish();
    }

    private CondimentGroup[] buildGroups(PluItem item)
    {
        List<Plu.PluModifier> groupEntries = item.getMenuItem().getCondiments();
        // A nonzero "group" extra replaces the PLU's own condiment list with a single entry for
        // that group id.
        int groupId = getIntent().getIntExtra("group", 0);
        if (groupId != 0) {
            Plu.PluModifier groupEntry = new Plu.PluModifier();
            groupEntry.setCondimentGroup(groupId);
            groupEntries = new ArrayList<>();
            groupEntries.add(groupEntry);
        }

        CondimentGroup[] condimentGroups = new CondimentGroup[groupEntries.size()];
        // Outside per-unit mode the limits cover the whole line, so min 1 and max 2 with quantity
        // 3 become 3 and 6.
        int multFac = individual ? 1 : quantity;

        for (int i=0; i < groupEntries.size(); ++i) {
            Plu.PluModifier groupEntry = groupEntries.get(i);
            int group = groupEntry.getCondimentGroup();
            int minCount = groupEntry.getMinQuantity() * multFac;
            int maxCount = groupEntry.getMaxQuantity() * multFac;
            // A zero maximum is taken as having no set limit and is capped at 99.
            if (maxCount == 0)
                maxCount = 99;
            condimentGroups[i] = new CondimentGroup(group, minCount, maxCount);
            int selected = 0;

            // Compute the number of items selected in each group
            if (item.getChildren() != null && prevCount == 0) {
                // This only runs when prevCount is zero. A child counts toward group i when its
                // condiment index equals the group id and its priority equals i + 1, the same tags
                // that saveSelections writes. Quantities are thousandths, so integer division
                // turns 2000 into 2 and 1500 into 1.
                for (OrderItem child : item.getChildren()) {
                    if (!child.isDeleted() && child instanceof PluItem) {
                        PluItem condiment = (PluItem) child;
                        if (condiment.getCondimentIndex() == group && condiment.getPriority() == i + 1) {
                            selected += condiment.getQuantity() / 1000;
                        }
                    }
                }
            }
            condimentGroups[i].setSelectedCount(selected);
        }

        return condimentGroups;
    }

    /**
     * Checks the groups in tab order and stops at the first one with a positive minimum that its
     * selected count does not reach. If there is none, it saves and closes at once.
     */
    private void tryFinish(Button button)
    {
        for (int i = 0; i < groups.length; ++i) {
            CondimentGroup group = groups[i];
            int minCount = group.getMinCount();

            if (minCount > 0 && group.getSelectedCount() < minCount) {
                // Disable button while the confirmation is shown
                button.setEnabled(false);
                // Switches to the short group's tab without animation, so that tab is showing when
                // the dialog appears.
                pager.setCurrentItem(i, false);
                // Yes saves and closes through onConfirm, while No only dismisses, leaving the
                // user on this tab.
                Dialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.confirm_min) + "\n" + getString(R.string.sure))
                        .setPositiveButton(android.R.string.yes, (dialog1, which) -> onConfirm(dialog1, which)).setNegativeButton(android.R.string.no, null).create();
                // Dismissal follows either button, so the button comes back whether or not the
                // user confirmed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Re-enable the button disabled above
                        Logger.log(this, "onDismiss");
                        button.setEnabled(true);
                    }
                });

                dialog.show();
                // Only one warning is shown per press, and later groups are not checked.
                return;
            }
        }

        saveSelections();
        finish();
    }

    /**
     * Adds a new child PluItem for each item with a positive quantity in each group, converting
     * whole units back to thousandths, so 2 becomes 2000. Children that already exist are left
     * untouched here.
     */
    private void saveSelections()
    {
        for (int i=0; i < groups.length; ++i) {
            CondimentGroup group = groups[i];
            for (int j=0; j < group.getItemCount(); ++j) {
                int quantity = group.getQuantity(j);
                if (quantity > 0) {
                    PluItem condiment = new PluItem(group.getItem(j), quantity * 1000);
                    condiment.setModifier(item.getModifier());    // Same modifier as parent PLU
                    // Without a "group" extra, children are tagged with priority i + 1 and the
                    // group id so that buildGroups can count them on a later visit. With the
                    // extra, they are only marked as condiments.
                    if (getIntent().getIntExtra("group", 0) == 0) {
                        condiment.setPriority(i + 1);
                        condiment.setCondimentIndex(group.getGroupId());
                    } else {
                        condiment.setCondiment(true);
                    }
                    // Ties the condiment to the unit being edited, numbered from 1, so prevCount 2
                    // gives 3.
                    if (individual)
                        condiment.setSubsidiary(prevCount + 1);
                    item.addChild(condiment);
                }
            }
        }
    }

    private void updateTitle()
    {
        String title = getIntent().getStringExtra("title");
        String qty = PluItem.formatCount(item.getQuantity() + 999);
        if (title == null) {
            if (individual)
                title = item.getText();
            else
                title = qty + " x " + item.getText();
        }

        // In per-unit mode the title ends with the unit number and the formatted quantity, such as
        // "  [2/...]" for prevCount 1. Locale.US keeps the digits ASCII.
        if (individual)
            title += String.format(Locale.US, "  [%d/%s]", prevCount + 1, qty);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }

    public CondimentGroup getGroup(int index)
    {
        return groups[index];
    }

    @Override
    public void onBackPressed()
    {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A restored instance closes with RESULT_CANCELED instead of rebuilding its state.
        if (savedInstanceState != null) {
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }
        // Set before any other work, so every later finish reports RESULT_OK, including the path
        // where the warning is confirmed.
        setResult(RESULT_OK, intent);

        setContentView(R.layout.activity_set_menu);
        pager = findViewById(R.id.pager);
        findViewById(R.id.ok_button).setOnClickListener(e -> onOkClick(e));

        // The cast assumes the selected order item is a PluItem.
        item = (PluItem) OrderTrack.getInstance().getSelectedItem();
        // Quantities are thousandths and adding 999 rounds up, so 1500 gives 2 and 1000 gives 1.
        quantity = (item.getQuantity() + 999) / 1000;
        if (quantity > 1) {
            individual = intent.getBooleanExtra("individual", false);
            prevCount = (intent.getIntExtra("prev_quantity", 0) + 999) / 1000;
        }
        // Must come after quantity, individual and prevCount are set, because buildGroups reads
        // all three.
        groups = buildGroups(item);
        boolean useTile = App.getPreferences().getBoolean("tile_button", false);

        fragments = new Fragment[groups.length];
        // Each fragment gets its page index, which is the same index getGroup takes. The tile
        // preference only picks which fragment class is used.
        for (int i=0; i < fragments.length; ++i) {
            if (useTile)
                fragments[i] = CourseFragment.newInstance(i);
            else
                fragments[i] = CourseListFragment.newInstance(i);
        }

        toolbar = findViewById(R.id.toolbar);
        updateTitle();

        TabLayout tabs = findViewById(R.id.tab_layout);
        tabs.setupWithViewPager(pager);
        pager.setAdapter(createAdapter());
    }

    /**
     * Holds one condiment group's limits, its PLUs and a quantity for each PLU, plus a selected
     * count that buildGroups seeds from existing children.
     */
    static class CondimentGroup {
        private int groupId;
        private int minCount;
        private int maxCount;
        private Plu[] items;
        private int[] quantities;
        private String name;
        private int selectedCount;

        CondimentGroup(int groupId, int minCount, int maxCount)
        {
            this.groupId = groupId;
            this.minCount = minCount;
            this.maxCount = maxCount;

            ProgramConfig dataStore = ProgramConfig.instance();
            // Group ids are 1-based positions in the config's condiment group list.
            Category condimentGroup = dataStore.getCondimentGroups().get(groupId - 1);
            name = condimentGroup.getName();
            List<String> partCodes = condimentGroup.getEntries();
            // Drops part codes that have no matching PLU. The i-- keeps the index on the element
            // that slid into the removed slot, so for A, B, C with B missing, C is still checked.
            for (int i = 0; i < partCodes.size(); ++i) {
                if (dataStore.findPlu(partCodes.get(i)) == null) {
                    partCodes.remove(i--);
                }
            }

            // The arrays are sized after filtering, so items and quantities stay index-aligned and
            // every quantity starts at zero.
            items = new Plu[partCodes.size()];
            quantities = new int[partCodes.size()];

            int count = 0;
            for (String partCode : partCodes) {
                items[count] = dataStore.findPlu(partCode);
                if (items[count] != null)
                    ++count;
            }
        }

        int getGroupId() { return groupId; }

        int getMaxCount() { return maxCount; }

        int getMinCount() { return minCount; }

        String getName() { return name; }

        public Plu getItem(int index)
        {
            // An index past the end gives null rather than throwing.
            return index < items.length ? items[index] : null;
        }

        public Plu[] getItems()
        {
            return items;
        }

        public int getItemCount()
        {
            return items.length;
        }

        public int getQuantity(int index)
        {
            // An index past the end reads as zero.
            return index < quantities.length ? quantities[index] : 0;
        }

        int getSelectedCount() {
            return selectedCount;
        }

        public void setQuantity(int index, int qty)
        {
            // An index past the end is ignored.
            if (index < quantities.length)
                quantities[index] = qty;
        }

        void setSelectedCount(int selected)
        {
            selectedCount = selected;
        }
    }
}
