package com.quarera.phoenix2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;

import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.ServerRequestTask;
import app.order.Splittable;

import app.printer.PrinterSelector;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the picked-up order: page 0 lists what remains, page 1 what is moved to the split bill.
 */
public class SplitActivity extends BaseActivity {
    private final List<OrderItem> remaining = new ArrayList<>();
    private final List<OrderItem> split = new ArrayList<>();

    /**
     * The fragments keep these lists, so they are refilled in place.
     */
    List<OrderItem> getItems(int position) {
        return position == 0 ? remaining : split;
    }

    void reload() {
        remaining.clear();
        split.clear();
        for (OrderItem item : OrderTrack.getInstance().getItems()) {
            // A non-splittable item always stays in the remaining list. A splittable one can
            // appear in both lists when it is partly allocated.
            if (!(item instanceof Splittable) || ((Splittable) item).getRemaining() > 0)
                addRows(remaining, item);
            if (item instanceof Splittable && ((Splittable) item).getAllocated() > 0)
                addRows(split, item);
        }
        // Every fragment in the manager is cast to SplitItemFragment, so no other fragment may be
        // added here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            ((SplitItemFragment) fragment).refreshList();
        }
    }

    private static void addRows(List<OrderItem> rows, OrderItem item) {
        // A deleted item is skipped together with all its children.
        if (item.isDeleted())
            return;
        rows.add(item);
        // Children follow their parent, depth first, so rows keep the order's tree order.
        if (item.getChildren() != null) {
            for (OrderItem child : item.getChildren()) {
                addRows(rows, child);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split);
        // The lists are filled before the pager exists, so the fragments find them ready.
        reload();
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.ordered : R.string.split);
            }

            @Override
            public Fragment getItem(int position) {
                return SplitItemFragment.newInstance(position);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    public void onClickOk(View view) {
        ServerRequestTask task = new ServerRequestTask(this, ServerRequestTask.RequestType.SPLIT);
        task.setListener(this::onSplitDone);
        task.execute(OrderTrack.getInstance().getJournal());
    }

    private void onSplitDone(ServerRequestTask.RequestResult result) {
        // A null result means the request failed: the screen stays and the order and its
        // allocations are kept.
        if (result != null) {
            PrinterSelector.print(ServerRequestTask.extractPrintData(result.getText()));
            // The order is cleared only after a successful split and its printout.
            OrderTrack.getInstance().clear();
            finish();
        }
    }

    /**
     * Leaving without a split puts every allocation back, or the next store would send it.
     */
    @Override
    public void onBackPressed() {
        for (OrderItem item : OrderTrack.getInstance().getItems()) {
            if (item instanceof Splittable)
                ((Splittable) item).allocate(0);
        }
        super.onBackPressed();
    }
}
