package com.quarera.phoenix2;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

import app.menu.TableMapFragment;

import app.model.ProgramConfig;
import app.model.SeatGroup;

import app.order.Bill;
import app.order.ServerRequestTask;

import com.google.android.material.tabs.TabLayout;

/**
 * Table map of one location at a time; a tab per location, tapping the selected tab reloads it.
 */
public class TableMapActivity extends BaseActivity {
    private TableMapFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_map);
        TabLayout tabs = findViewById(R.id.tab_layout);
        for (SeatGroup location : ProgramConfig.instance().getLocations()) {
            // Tab i stands for location i + 1.
            tabs.addTab(tabs.newTab().setText(location.getName()));
        }
        // The listener is added after the tabs, so adding them starts no loads.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadTables(tab.getPosition() + 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // select() on the tab that is already selected lands here, so this must load as
                // well.
                loadTables(tab.getPosition() + 1);
            }
        });
        // Locations are 1-based; a missing or unknown default falls back to the first one.
        String value = ProgramConfig.instance().getOptions().get("default_location");
        // A value that is present must be a whole number, or parseInt throws.
        int location = value == null ? 1 : Integer.parseInt(value);
        TabLayout.Tab tab = tabs.getTabAt(location - 1);
        if (tab == null)
            tab = tabs.getTabAt(0);
        // With no locations there are no tabs and nothing is loaded.
        if (tab != null)
            tab.select();
    }

    private void loadTables(int location) {
        Bill bill = new Bill();
        bill.setLocation(location);
        ServerRequestTask task = new ServerRequestTask(this, ServerRequestTask.RequestType.TABLEMAP);
        task.setListener(this::onTablesLoaded);
        task.execute(bill);
    }

    private void onTablesLoaded(ServerRequestTask.RequestResult result) {
        // On a failed load the map shown stays as it was.
        if (result == null)
            return;
        // The fragment is created on the first result and updated in place after that.
        if (fragment == null) {
            fragment = TableMapFragment.newInstance(ServerRequestTask.parseTables(result.getText()));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else {
            fragment.setTables(ServerRequestTask.parseTables(result.getText()));
        }
    }

    public void returnSelection(int action, int table) {
        // The caller gets the chosen action and table number as the "action" and "table" extras.
        setResult(RESULT_OK, new Intent().putExtra("action", action).putExtra("table", table));
        finish();
    }
}
