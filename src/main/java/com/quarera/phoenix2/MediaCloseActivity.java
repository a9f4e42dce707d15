/*
 * Settles a sale: the clerk spreads the bill's subtotal over up to three payment rows, each with a
 * media spinner and an amount field, and sees the surcharge and change recomputed after every
 * edit. The arrays m_mediaSpinners, m_amountEdits, m_amounts and m_lines share one row index.
 * applyAmount keeps each row's surcharge line in step with its amount, and computeSurcharge and
 * computeChange rebuild the totals that refreshTotals shows and uses to enable OK. OK picks a
 * printer, then closeSale appends surcharge and media lines to the shared order track and sends a
 * close request whose result either prints and finishes or removes those lines again. An optional
 * destination spinner fetches a new subtotal and resets the form through setBill.
 */
package com.quarera.phoenix2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.model.MediaType;
import app.model.OrderLine;
import app.model.Destination;
import app.model.ProgramConfig;

import app.order.Bill;
import app.order.MediaItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PercentItem;
import app.order.ServerRequestTask;

import app.printer.Printer;
import app.printer.PrinterSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Defines the activity class for handling media, surcharge, and change
 * amounts.
 */
public class MediaCloseActivity extends BaseActivity {

	/**
	 * Index of the media row whose surcharge was derived from the amount due, or -1.
	 */
	private int m_activeIndex = -1;

	/**
	 * One surcharge line per payment row; its value is rewritten by applyAmount, and only rows
	 * with a positive amount have it added to the order in closeSale.
	 */
	private final PercentItem[] m_lines = { new PercentItem(), new PercentItem(), new PercentItem() };

	private TextView m_subtotal;

	private TextView m_surcharge;

	private TextView m_change;

	private Bill m_bill;

	/**
	 * A list of possible destinations. Only used if the destination selector
	 * is shown.
	 */
	private List<Destination> m_destinations = new ArrayList<Destination>();

	private ProgramConfig m_config;

	private Spinner[] m_mediaSpinners = new Spinner[3];

	private EditText[] m_amountEdits = new EditText[3];

	/**
	 * Amount of each row in that row's own media units, already rounded by the media type; 0 means
	 * the row is unused.
	 */
	private int[] m_amounts = new int[3];

	private Button m_okBtn;

	private LinearLayout m_destinationLayout;

	private Spinner m_spinnerDestination;


	/**
	 * OK handler of the amount dialog; stores the typed amount, refreshes the row's surcharge and
	 * the totals, and re-enables the field that onClickAmount disabled.
	 */
	private void applyAmountDialog (final EditText editText, 
									final int position, 
									final MediaType format, 
									final int prevAmount, 
									DialogInterface dlg, 
									int id) {
					
	    dlg.dismiss();
 
		String amtStr = editText.getText().toString();
		// The field accepts only digits and at most nine of them, so the value fits in an int; an
		// empty field counts as 0.
		int amount = amtStr.length() > 0 
							    		   ? Integer.valueOf(amtStr).intValue()
							    		   : 0;
		
	    m_amounts[position] = 
	    		format.roundAmount(amount);

		// A changed amount cancels the active index.
		if (m_amounts[position] != prevAmount) { 
			m_activeIndex = -1;
		}
		
		// With change 0 this only recomputes the row's surcharge line; if the proposed amount was
		// accepted unchanged, the active index survives and the derived surcharge stays fixed.
		applyAmount(position, 0, m_amounts[position]);
		refreshTotals();
		
		m_amountEdits[position].setText(
					format.formatAmount(m_amounts[position]));
		m_amountEdits[position].setEnabled(true);
	}
	

	/**
	 * Cancel handler; restores the active index from before the dialog opened and recomputes the
	 * row from its stored amount, undoing the surcharge that the proposed amount may have set.
	 */
	private void onAmountDialogCancel(	final int activeIndex,
										final int position, 
										DialogInterface dlg) {
		m_activeIndex = activeIndex;

		applyAmount(position, 0, m_amounts[position]);
		refreshTotals();
		m_amountEdits[position].setEnabled(true);
	}
	
	
	/**
	 * A null result means the close request failed; otherwise the returned text carries print data
	 * and the order is done.
	 */
	private void onCloseComplete(ServerRequestTask.RequestResult res) {
		if (res == null) {
			// An error has occurred - remove any media or surcharge line items that
			// might have been added.
			List<OrderItem> items = OrderTrack.getInstance().getItems();
			// Removing through the iterator avoids a ConcurrentModificationException; every media
			// and surcharge item in the track is dropped, not only the ones closeSale added.
			for (Iterator<OrderItem> it = items.iterator(); it.hasNext(); ) {
				OrderItem item = it.next();
				if (item instanceof MediaItem || item instanceof PercentItem) {
					it.remove();
				}
			}
			m_okBtn.setEnabled(true);
			return;
		}
		
	    String content = res.getText();	
        PrinterSelector.print(ServerRequestTask.extractPrintData(content));
		
        // All items have been sent    
        OrderTrack.getInstance().clear();
        finish();
	}
	

	/**
	 * Runs once a printer has been chosen, or with null when none was; a non-null printer is only
	 * checked, not passed on.
	 */
	private void closeSale(Printer printer) {
		if (printer == null) {
			// No printer was selected.
			m_okBtn.setEnabled(true);
			return;
		}
		
		List<OrderItem> items = OrderTrack.getInstance().getItems();
		MediaType format = null;
		for (int i = 0; i < m_mediaSpinners.length; ++i) {
			if (m_amounts[i] > 0) {
				// Each paid row adds its surcharge line followed by a media line holding the
				// amount in that media's units.
				items.add(m_lines[i]);
				int pos = m_mediaSpinners[i].getSelectedItemPosition();
				format = getMediaType(pos);
				// The media line specifies the total amount paid.
			    items.add(new MediaItem(format, m_amounts[i]));
			}
		}
		if (format == null) {
			// No payment amount has been specified, therefore the first media
			// is added with its amount.
			MediaType firstFormat = getMediaType(m_mediaSpinners[0].getSelectedItemPosition());
		    // Here m_amounts[0] is not positive, so the close request still carries one media
		    // line.
		    items.add(new MediaItem(firstFormat, m_amounts[0]));
		}
		
		// The stored receipt preference is passed with the request, and the bill sent is m_bill,
		// which may carry a destination chosen on this screen.
		ServerRequestTask task = new ServerRequestTask(this, ServerRequestTask.RequestType.CLOSE, isReceiptEnabled());
		task.setListener ((res) -> onCloseComplete(res));
		task.execute (m_bill);
	}
	
	
	private void onOkClicked (View v) {
		requestClose();
	}
	
	
	private void onReceiptToggled (CompoundButton buttonView, boolean isChecked) {
		saveReceiptPreference(isChecked);
	}
	
	
	/**
	 * Disables OK so it cannot be pressed twice; closeSale or onCloseComplete re-enable it on
	 * failure.
	 */
	private void requestClose() {
		m_okBtn.setEnabled(false);
		Printer.PrinterCallback cb = (printer) -> closeSale(printer);
		if (isReceiptEnabled()) {
			PrinterSelector.showPrinterChooser(this, 0, cb);
		} else {
			PrinterSelector.selectDefault(cb);
		}
	}
	
	
	/**
	 * Negative surcharge and negative change are shown in red; negative change means money is
	 * still due, so OK stays disabled.
	 */
	private void refreshTotals() {
		int surcharge = computeSurcharge();
		m_surcharge.setTextColor((surcharge < 0) 
				? Color.RED : m_subtotal.getTextColors().getDefaultColor());
		m_surcharge.setText(getMediaType(0).formatAmount(surcharge));
		
		int change = computeChange();
		m_change.setTextColor((change >= 0) 
				? m_subtotal.getTextColors().getDefaultColor() : Color.RED);
		m_change.setText(getMediaType(0).formatAmount(change));
		
		boolean state = change >= 0;
		// With the compulsory_before_close option set to "1", the sale also needs a bill
		// destination other than 0.
		if (state	&& "1".equals(m_config.getOptions().get("compulsory_before_close"))) { 
			state = m_bill.getDestinationCode() != 0;
		} 
		
		m_okBtn.setEnabled(state);
	}


	/**
	 * Builds the destination spinner from the configuration; the spinner's positions index
	 * m_destinations directly, so both are filled in the same order.
	 */
	private void setupDestinations() {
		// The destination selector is only shown when this option is set
		if (!"1".equals(m_config.getOptions().get("only_one_destination"))) {
			m_destinationLayout.setVisibility(View.GONE);
			return;
		} 
		
		ArrayAdapter<CharSequence> adapter = 
		    new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		    
		List<Destination> destinations = m_config.getDestinations();
		int journalDestId = OrderTrack.getInstance().getDestinationCode();
		m_destinations.clear();
		for (Destination destination: destinations) {
			// The track's current destination is listed even when disabled, so the spinner can
			// show it.
			if (destination.isEnabled() || (destination.getCode() == journalDestId)) {
				m_destinations.add(destination);
			    adapter.add(destination.getText());
			}
		}
		if (m_destinations.size() == 0) {
			m_destinationLayout.setVisibility(View.GONE);
			return;
		}
		
		// If the bill has no destination (0) then we provide one that will
		// not trigger any action if 'selected'.
		if (m_bill.getDestinationCode() == 0) {
			// The placeholder goes in at position 0 of both the list and the adapter to keep their
			// indices aligned.
			m_destinations.add(0, new Destination());
			adapter.insert ("---------", 0);
		}
	    adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
	    m_spinnerDestination.setPrompt (getString(R.string.destination));
	    m_spinnerDestination.setAdapter (adapter);
	    m_spinnerDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	int destId = m_destinations.get(position).getCode();
		    	selectDestination (destId);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
	    });
	    // Selecting the track's destination fires the item listener later; selectDestination then
	    // returns early when the bill already has that code.
	    for (int i = 0; i < m_destinations.size(); ++i) {
	    	Destination dest = m_destinations.get(i);
	    	if (dest.getCode() == journalDestId) {
	    		m_spinnerDestination.setSelection(i);
	    		break;
	    	}
	    }
	}


	private void saveReceiptPreference (boolean state) {
		SharedPreferences.Editor editor = m_prefs.edit();
		editor.putBoolean("receipt", state);
		editor.apply();
	}
	
	
	/**
	 * Recomputes the surcharge line of a media row from its amount. A negative
	 * change is the amount still due; if the row has no amount yet, the surcharge
	 * is derived from it and the row becomes the active index.
	 * @param i The media row.
	 * @param change The amount still due (negative), or 0.
	 * @param amount The amount of the media row.
	 * @return The amount that the media correlates to.
	 */
	private int applyAmount (int i, int change, int amount) {
		// Convert to base amount
		MediaType mediaType = 
				getMediaType (m_mediaSpinners[i].getSelectedItemPosition());
		int baseAmount = mediaType.applyRatio(amount);
		double ratio = m_lines[i].getDiscount().getValue();
		// Derived case: the row has no amount, money is due and no later row holds an amount. E.g.
		// change -1000 and ratio 0.05 give a surcharge of 50 and a base amount of 1050, and this
		// row becomes the active index.
		if (change < 0 && baseAmount == 0	&& isAmountAllowed(i)) {
			if (isAmountAllowed (i)) {
				int diff = Math.abs (change);
				int value = (int)(diff * ratio);
				m_lines[i].setValue (value);
				m_activeIndex = i;
				baseAmount = value + diff;
			}
		} else if (m_activeIndex != i || !isAmountAllowed(i) || baseAmount == 0) {
			if (m_activeIndex == i) {
				m_activeIndex = -1;
			}
			// Apply the ratio to the amount to get the corresponding value
			m_lines[i].setValue ((int)(baseAmount * ratio));
		}
		// The base amount goes back into the row's media units and is rounded, giving the amount
		// the field should show.
		return mediaType.roundAmount(mediaType.convertBack(baseAmount));
	}
	
	
	/**
	 * Changes the bill's destination; a subtotal already held by the track is reused, otherwise
	 * the server is asked.
	 */
	private void selectDestination (int destId) {
		if (m_bill.getDestinationCode() == destId) {
			return;
		}
		OrderTrack track = OrderTrack.getInstance();
		if (track.getDestinationCode() == destId) {
			// The track has the required destination. We do not need to
			// ask for a subtotal because we already have it.
			setBill (track.getJournal());
			return;
		}
		// The new destination goes on a copy, so m_bill stays unchanged until the server confirms
		// the subtotal.
		final Bill newBill = new Bill(m_bill);
		newBill.setDestinationCode (destId);
		
		ServerRequestTask task = new ServerRequestTask(this, ServerRequestTask.RequestType.SUBTOTAL);
		task.setListener ((res) -> onSubtotalComplete(newBill, res));
		task.execute (newBill);
	}
	
	
	/**
	 * Replaces the bill and resets the form: all amounts are cleared, then row 0 is prefilled with
	 * what covers the new subtotal.
	 */
	private void setBill (Bill bill) {
		m_bill.copyFrom (bill);
		m_subtotal.setText(getMediaType(0).formatAmount(m_bill.getSubtotal()));
		
		// Reset the form with the new subtotal
		Arrays.fill(m_amounts, 0);
		for (int i = 0; i < m_mediaSpinners.length; ++i) {
			MediaType format = getMediaType(m_mediaSpinners[i].getSelectedItemPosition());
			m_amounts[i] = 0;
			// Only the first row is prefilled, with the amount that covers the subtotal; the other
			// rows are cleared.
			if (i == 0) {
			    // All amounts are 0 here, so row 0 is allowed and takes the derived case; e.g.
			    // subtotal 2000 with ratio 0.1 yields surcharge 200 and a base amount of 2200.
			    m_amounts[i] = applyAmount(i, -m_bill.getSubtotal(), 0);
			}
			m_amountEdits[i].setText(format.formatAmount(m_amounts[i]));
		}
		refreshTotals();
	}
	
	
	/**
	 * The change that is due from the client.
	 */
	private int computeChange() {		
		int subtotal = m_bill.getSubtotal();
		int surcharge = computeSurcharge();

		// Walks the rows, subtracting each payment in base units from subtotal plus surcharge; the
		// negated remainder is the change, positive when overpaid, negative when still due.
		int total2 = subtotal + surcharge;
		for (int i = 0; i < m_amounts.length; ++i) {
			MediaType format = getMediaType (m_mediaSpinners[i].getSelectedItemPosition());
			int amount = m_amounts[i];
			// If a row covers the remainder once it is converted and rounded in that media, the
			// remainder counts as paid exactly and only the excess is converted back, so rounding
			// does not leave a small debt. E.g. with a media whose conversions leave amounts
			// unchanged, remainder 1000 and amount 1500 leave 500 change.
			if (total2 > 0) {
				int amount2 = format.convertBack (total2);
				amount2 = format.roundAmount (amount2);
				if (amount >= amount2) {
					amount -= amount2;
					total2 = 0;
				}
			}
			total2 -= format.applyRatio(amount);
		}
		
		// A remainder with an active row means the derived surcharge no longer fits; clearing the
		// index lets computeSurcharge recompute every line from its amount, and the second call
		// cannot recurse because the index is then -1.
		if (total2 != 0 && m_activeIndex >= 0) {
			// Drop the active index and recompute without it.
			m_activeIndex = -1;
			total2 = -computeChange();
		}
		
		return -total2;
	}
	
	
	/**
	 * Returns null for a position past the configured media list, so callers that use position 0
	 * need at least one media type.
	 */
	private MediaType getMediaType (int i) {
		List<MediaType> formats = m_config.getMedias();
		return (i < formats.size()) ? formats.get(i) : null;
	}
	
	
	/**
	 * Besides summing, this rewrites every row's surcharge line through applyAmount.
	 */
	private int computeSurcharge() {
		int total = 0;
		for (int i = 0; i < m_lines.length; ++i) {
			applyAmount (i, 0, m_amounts[i]);
			total += m_lines[i].getValue();
		}
		return total;
	}
	
	
	private boolean onAmountEditorAction (TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// The keyboard's Done action presses the dialog's OK button, so both paths store the
			// amount.
			m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Opens the amount dialog for the tapped field; the view must be one of the three amount
	 * fields, found by identity.
	 */
	public void onClickAmount (View view) {
		// Stays disabled until the dialog is confirmed or cancelled, so a second dialog cannot
		// open for the same row.
		view.setEnabled(false);
		int pos = 0;
		for (; pos < m_amountEdits.length; ++pos) {
			if (m_amountEdits[pos] == view) {
				break;
			}
		}
		
		EditText editText = new EditText (this);
		final MediaType format = getMediaType (m_mediaSpinners[pos].getSelectedItemPosition());
		// Nine digits keep the value below the int limit for the later parse.
		InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(9) };
		editText.setInputType (InputType.TYPE_CLASS_NUMBER);
		editText.setFilters (inputFilters);
		editText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 22);
		
		int change = computeChange();
		// Captured before the proposal below may make this row active, so a cancel can restore the
		// earlier state.
		final int prevIndex = m_activeIndex;
		final int position = pos;
		int amount = m_amounts[position];
		if (change < 0 && amount == 0) {
			// Nothing entered yet but an amount is still due: propose the
			// amount that covers it.
			amount = applyAmount (position, change, amount);
		}
		editText.setText(String.format(Locale.US, "%d", amount));
		editText.selectAll();
		
		editText.setOnFocusChangeListener ((v,b) -> onAmountFocusChange(v, b));
		editText.setOnEditorActionListener ((v, i, e) -> onAmountEditorAction(v, i, e));
		
		// The value shown in the dialog; applyAmountDialog clears the active index only if the
		// clerk changes it.
		final int prevAmount = amount;
		m_dlg =
			new AlertDialog.Builder(this)
		           .setTitle((String) m_mediaSpinners[pos].getSelectedItem())
				   .setPositiveButton(android.R.string.ok, 
						              (dlg,i) -> applyAmountDialog(editText, position, format, prevAmount, dlg, i))
				   .setOnCancelListener(
						               (dlg) -> onAmountDialogCancel (prevIndex, position, dlg))
				   .create();
		m_dlg.setView (editText, 10, 10, 10, 10);
		m_dlg.show();
	}
	
	
	private void onAmountFocusChange (View v, boolean b) {
		if (b) {
			// Forces the soft keyboard to show as soon as the dialog's field takes focus.
			Window window = m_dlg.getWindow();
		    if (window != null) {
		    	window.setSoftInputMode (
		    		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    }
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity closes at once rather than rebuilding the form from saved state.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		m_prefs = App.getPreferences();
		setContentView(R.layout.activity_media_close);
		m_subtotal = findViewById(R.id.subtotal);
		m_surcharge = findViewById(R.id.surcharge);
		m_change = findViewById(R.id.change);
		m_destinationLayout = findViewById(R.id.destination_layout);
		m_spinnerDestination = findViewById(R.id.destination);
		m_okBtn = findViewById(R.id.media_ok);
		m_okBtn.setOnClickListener((v) -> onOkClicked(v));
	
		m_config = ProgramConfig.instance();
		if (hasSurcharge()) {
			findViewById(R.id.surcharge_layout).setVisibility (View.VISIBLE);
		}
		
		OrderTrack track = OrderTrack.getInstance();
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle (R.string.media_close);
		setSupportActionBar (toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The journal takes the order's destination code before m_bill copies it.
		track.getJournal().setDestinationCode (track.getDestinationCode());
		m_bill = new Bill();
		m_bill.copyFrom (track.getJournal());

		// Clerk numbers start at 1, while the clerk list is indexed from 0.
		OrderLine orderLine = m_config.getClerks().get(track.getClerk() - 1);
		setTitle (orderLine.getName());
				
		m_mediaSpinners[0] = findViewById(R.id.media1);
		m_mediaSpinners[1] = findViewById(R.id.media2);
		m_mediaSpinners[2] = findViewById(R.id.media3);
		m_amountEdits[0] = findViewById (R.id.amount1);
		m_amountEdits[1] = findViewById (R.id.amount2);
		m_amountEdits[2] = findViewById (R.id.amount3);
		
		// Hide the media rows beyond the number of media types
		List<MediaType> mediaTypes = m_config.getMedias();
		for (int i = 0; i < m_mediaSpinners.length; ++i) {
			// INVISIBLE rather than GONE keeps the rows' space in the layout.
			int visibility = i < mediaTypes.size() 
					? View.VISIBLE : View.INVISIBLE;
			m_mediaSpinners[i].setVisibility (visibility);
			m_amountEdits[i].setVisibility (visibility);
		}
		
		// Add media titles to spinners
		for (int i = 0; i < m_mediaSpinners.length; ++i) {
			ArrayAdapter<CharSequence> adapter = 
				new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			for (MediaType format: mediaTypes) {
				adapter.add(format.getLabel());
			}
			adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
			m_mediaSpinners [i].setAdapter (adapter);
			
			m_mediaSpinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	// The same listener serves all three spinners, so the row is found by
			    	// comparing the parent view.
			    	for (int idx = 0; idx < m_mediaSpinners.length; ++idx) {
			    		if (m_mediaSpinners[idx] == parent) {
					    	MediaType newMediaType = getMediaType(position);
					    	m_amounts[idx] = 0;
					    	// A new media resets the row's amount and loads that media's surcharge
					    	// into the row's line.
					    	m_lines[idx].setIndex (newMediaType.getSurcharge());
					    	if (idx == 0 
					    	&&  m_amountEdits[0].getText().length() == 0) {
							    // Row 0 is prefilled with the amount due only while its field is
							    // still empty, as on the first selection after onCreate.
							    m_amounts[0] = applyAmount (0, -m_bill.getSubtotal(), 0);	
					    	}
					    	m_amountEdits[idx].setText(newMediaType.formatAmount(m_amounts[idx]));
							refreshTotals();
							
							SharedPreferences.Editor editor = m_prefs.edit();
							// The chosen media is remembered per row and restored the next time
							// the screen opens.
							editor.putInt("media" + idx, position);
							editor.apply();
	    					break;
	    				}
			    	}
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
		    });
			
			// Default is the row's own index; a stored position past the media list falls back to
			// 0.
			int selection = m_prefs.getInt("media" + i, i);
			if (selection >= mediaTypes.size()) {
				selection = 0;
			}
			m_mediaSpinners[i].setSelection (selection);		
		}
		
		
		// The receipt toggle depends on the receipt printing setting
		ToggleButton rcptButton = findViewById(R.id.receipt);
		String receiptPrint = m_prefs.getString("receipt_print", "switch");
		// "switch" lets the clerk toggle receipts; "on" and "off" hide the toggle and fix the
		// stored preference; any other value changes nothing.
		switch (receiptPrint) {
		case "switch":
			rcptButton.setChecked (m_prefs.getBoolean("receipt", true));
			rcptButton.setOnCheckedChangeListener ((v,b) -> onReceiptToggled(v,b));
			break;
		case "on":
			rcptButton.setVisibility(View.INVISIBLE);
			saveReceiptPreference(true);
			break;
		case "off":
			rcptButton.setVisibility(View.INVISIBLE);
			saveReceiptPreference(false);
			break;
		}
		
		m_subtotal.setText (getMediaType(0).formatAmount(m_bill.getSubtotal()));
		
		setupDestinations();
		
		refreshTotals();
	}
	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The toolbar's up arrow leaves without closing the sale.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * True when any configured media has a positive surcharge, which makes the surcharge row
	 * visible.
	 */
	private boolean hasSurcharge() {
		List<MediaType> types = m_config.getMedias();
		for (MediaType type: types) {
			if (type.getSurcharge() > 0) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * A row may take the derived amount only if no later row holds an amount. E.g. amounts {0,
	 * 500, 0} give maxIndex 1, so rows 1 and 2 are allowed and row 0 is not.
	 */
	private boolean isAmountAllowed (int index) {
		int maxIndex = 0;
		for (int i = 0; i < m_amounts.length; ++i) {
			if (m_amounts[i] != 0) {
				maxIndex = i;
			}
		}
		return maxIndex <= index;
	}
	
	
	private boolean isReceiptEnabled() {
		// Receipts are on when nothing is stored yet.
		return m_prefs.getBoolean("receipt", true);
	}
	
	
	/**
	 * On a failed or unparsable reply the spinner returns to the bill's current destination;
	 * otherwise the new bill and its subtotal replace the form.
	 */
	private void onSubtotalComplete (Bill newBill, ServerRequestTask.RequestResult res) {
		if (res == null
		|| ServerRequestTask.parseOrderItems (res.getText(), newBill) == null) {
			// Get index of current destination
			for (int i = 0; i < m_destinations.size(); ++i) {
				if (m_destinations.get(i).getCode() == m_bill.getDestinationCode()) {
					m_spinnerDestination.setSelection (i);
					break;
				}
			}
		} else {
			setBill (newBill);
		}
	}
	
	/**
	 * Application preferences, set in onCreate and holding media choices and the receipt setting.
	 */
	private SharedPreferences m_prefs;
	/**
	 * The amount dialog last opened by onClickAmount; its OK button is pressed from the editor
	 * action.
	 */
	private AlertDialog m_dlg;

}
