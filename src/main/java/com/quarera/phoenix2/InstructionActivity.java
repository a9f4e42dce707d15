/*
 * Lets the user type or pick a cooking instruction of up to 20 characters for the selected order
 * item. In edit mode the selected item is an InstructionItem and its text is replaced. Otherwise
 * the selected item is a PLU, and a new InstructionItem is added as its child. The pick list comes
 * from the config's cooking instructions, narrowed to the PLU's cooking group when it has one, and
 * choosing an entry only fills the text box.
 */
package com.quarera.phoenix2;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import util.Logger;
import app.model.ProgramConfig;
import app.model.SeatSelection;

import app.order.InstructionItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstructionActivity extends BaseActivity {
    private PluItem item;
    private boolean individual;
    private int prevCount;

    /**
     * The keyboard's Next action acts as OK, and other actions are left to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            onClickOk(null);
            return true;
        }
        return false;
    }

    private static void onItemSelected(List<String> entries, EditText editText, AdapterView parent,
                                       View view, int position, long id)
    {
        // Copies the tapped entry into the box and puts the cursor at its end. The position
        // indexes the same list the adapter shows.
        String entry = entries.get(position);
        editText.setText(entry);
        editText.setSelection(entry.length());
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void  onClickOk(View view)
    {
        String instruction = ((EditText)findViewById(R.id.inst_edit)).getText().toString().trim();
        int resultCode = RESULT_CANCELED;
        // Blank or whitespace-only text returns RESULT_CANCELED and changes nothing, even when
        // editing an existing instruction.
        if (instruction.length() > 0) {
            resultCode = RESULT_OK;
            OrderItem orderItem = OrderTrack.getInstance().getSelectedItem();
            if (orderItem instanceof InstructionItem) {
                ((InstructionItem) orderItem).setInstructionText(instruction);
            } else {
                InstructionItem instructionItem = new InstructionItem(instruction);
                // In per-unit mode the instruction belongs to unit prevCount + 1. Otherwise it
                // takes the PLU's own subsidiary.
                instructionItem.setSubsidiary(individual ? prevCount + 1 : item.getSubsidiary());
                item.addChild(instructionItem);
            }
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.log(this, "onCreate");
        super.onCreate(savedInstanceState);

        // A restored instance closes at once instead of rebuilding its state.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        ProgramConfig dataStore = ProgramConfig.instance();
        OrderTrack orderTrack = OrderTrack.getInstance();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.cooking_instruction);

        OrderItem orderItem = orderTrack.getSelectedItem();
        boolean edit = orderItem instanceof InstructionItem;
        // In edit mode individual stays false, so the title shows no unit number.
        if (edit)
            item = (PluItem) orderItem.getParent();
        else {
            item = (PluItem)orderItem;
            // Quantity is in thousandths and rounded up, so 2500 means 3 units. The per-unit
            // extras are read only when there is more than one unit.
            if ((item.getQuantity() + 999) / 1000 > 1) {
                individual = getIntent().getBooleanExtra("individual", false);
                prevCount = (getIntent().getIntExtra("prev_quantity", 0) + 999) / 1000;
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("title");
        int qty = (item.getQuantity() + 999) / 1000;
        if (title == null) {
            if (individual)
                title = item.getText();
            else {
                title = qty + " x " + item.getText();
            }
        }

        // For prevCount 1 with 3 units, the suffix reads "  [2/3]".
        if (individual)
            title += String.format(Locale.US, "  [%d/%d]", prevCount + 1, qty);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        EditText editText = findViewById(R.id.inst_edit);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(20);
        editText.setFilters(filters);

        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        if (edit)
            editText.setText(((InstructionItem)orderItem).getInstructionText());

        int cookingGroup = item.getMenuItem().getCookingGroup();
        List<String> entries = dataStore.getCookingInstructions();
        // A positive cooking group selects that group, whose cook messages are 1-based indexes into
        // the instruction list.
        if (cookingGroup > 0) {
            List<String> filtered = new ArrayList<String>();
            SeatSelection seatSelection = dataStore.getCookingGroups().get(cookingGroup - 1);
            // Cook messages 3 and 1 yield the entries at positions 2 and 0, in that order.
            for (Integer index : seatSelection.getCookMessages()) {
                filtered.add(entries.get(index - 1));
            }
            entries = filtered;
        }

        List<String> list = new ArrayList<String>();
        // Blank entries are skipped, but the entries that are kept are not trimmed.
        for (String entry : entries) {
            if (entry.trim().length() > 0)
                list.add(entry);
        }

        ListAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(R.id.inst_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(
                list, editText, parent, view, position, id));
    }
}
