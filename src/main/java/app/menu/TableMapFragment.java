/*
 * Shows the tables as a grid sorted by table number and turns a tap into a create or pickup
 * command for the hosting TableMapActivity. The list is kept in the arguments bundle, so
 * onCreateView rebuilds the adapter from whatever setTables stored last, while setTables also
 * hands a new list to an adapter that already exists. Occupied statuses yield pickup, or a choice
 * between pickup and create when the multi_bill_per_table option is "1".
 */
package app.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.model.MediaType;
import app.model.ProgramConfig;
import app.model.TableStyle;

import com.quarera.phoenix2.R;
import com.quarera.phoenix2.TableMapActivity;

import util.ViewUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Shows a grid of selectable tables.
 */
public class TableMapFragment extends Fragment
{
	private GridView			gridView;
	private List<TableStyle>	tables;
	/**
	 * Set by a cast in onAttach, so the fragment must be attached to a TableMapActivity; null
	 * after onDetach.
	 */
	private TableMapActivity	activity;
	private boolean				multiBillPerTable;

	/**
	 * Orders tables by ascending number: tables 3 and 7 give -4, so table 3 comes first.
	 */
	private static int compareTables(TableStyle left, TableStyle right)
	{
		return left.getNumber() - right.getNumber();
	}

	public static TableMapFragment newInstance(List<TableStyle> tableStyles)
	{
		TableMapFragment fragment = new TableMapFragment();
		// The bundle must exist before setTables, which writes the list into it.
		fragment.setArguments(new Bundle());
		fragment.setTables(tableStyles);
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (TableMapActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Configuration
		ProgramConfig config = ProgramConfig.instance();
		// The option counts as on only for the exact value "1"; a missing or other value means
		// off.
		multiBillPerTable = "1".equals(config.getOptions().get("multi_bill_per_table"));
		// Reading the list back from the arguments lets a recreated fragment show the list last
		// passed to setTables.
		tables = (List<TableStyle>) getArguments().getSerializable("tableList");
		View view = inflater.inflate(R.layout.table_grid, container, false);
		gridView = view.findViewById(R.id.grid_view);
		gridView.setNumColumns(ViewUtils.getColumnCount());
		TableAdapter adapter = new TableAdapter(activity, R.layout.table_button, tables);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener((parent, tableView, position, id) -> onTableClick(parent, tableView, position, id));
		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		activity = null;
	}

	private void chooseAction(TableStyle table, DialogInterface dlg, int which)
	{
		// The dialog lists pickup first and create second, so which 0 picks up and any other index
		// creates.
		int commandRes = (which == 0) ? R.string.pickup : R.string.create;
		activity.returnSelection(commandRes, table.getNumber());
	}

	/**
	 * Handles a click on a table and, when several bills per table are allowed,
	 * displays the menu for choosing an action to apply on the selected table.
	 *
	 * @param parent   The AdapterView where the click happened
	 * @param view     The view within the AdapterView that was clicked
	 * @param position The position of the view in the adapter
	 * @param id       The row id of the item that was clicked
	 */
	private void onTableClick(AdapterView parent, View view, int position, long id)
	{
		final TableStyle table = tables.get(position);
		// Statuses not listed in this switch fall through with no action.
		switch (table.getStatus())
		{
			case Vacant:
			case Paid:
			case Cleaning:
			case Reserved:
				activity.returnSelection(R.string.create, table.getNumber());
				break;
			case Seated:
			case Ordered:
			case Subtotal:
			case Multi:
			case Delayed:
				// With one bill per table, pickup is requested at once without asking.
				if (!multiBillPerTable) // Default selection
				{
					activity.returnSelection(R.string.pickup, table.getNumber());
				}
				else
				{
					String[] items = new String[] { getString(R.string.pickup), getString(R.string.create) };
					// The title is the table string plus the number, and each chosen entry goes
					// through chooseAction.
					new AlertDialog.Builder(activity).setTitle(getString(R.string.table) + " " + table.getNumber()).setItems(items,
						(dlg, which) -> chooseAction(table, dlg, which)).show();
				}
		}
	}

	/**
	 * Sorts and assigns the tables.
	 */
	public void setTables(List<TableStyle> tables)
	{
		// Sorts the caller's list in place, and that same list becomes the fragment's and, through
		// updateTables, the adapter's.
		Collections.sort(tables, (left, right) -> compareTables(left, right));
		this.tables = tables;
		// The cast requires a list implementation that is Serializable.
		getArguments().putSerializable("tableList", (Serializable) this.tables);
		// Before onCreateView there is no grid; the stored arguments are picked up when it runs.
		if (gridView != null)
		{
			TableAdapter adapter = (TableAdapter) gridView.getAdapter();
			adapter.updateTables(this.tables);
		}
	}

	/**
	 * Adapter for the button layout
	 */
	private static class TableAdapter extends ArrayAdapter<TableStyle>
	{
		private final ProgramConfig		settings;
		private final boolean			showSubtotal;
		private final boolean			showCategory;
		/**
		 * Read by getCount and getView and replaced by updateTables when setTables supplies a new
		 * list.
		 */
		private List<TableStyle>		tables;
		private final LayoutInflater	inflater;
		private int						layoutRes;

		private TableAdapter(Context context, int resource, List<TableStyle> tables)
		{
			super(context, resource, tables);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutRes = resource;
			this.tables = tables;
			settings = ProgramConfig.instance();
			// Both display options are read once per adapter and count as on only for "1".
			showSubtotal = "1".equals(settings.getOptions().get("display_table_subtotal"));
			showCategory = "1".equals(settings.getOptions().get("display_table_category"));
		}

		private void updateTables(List<TableStyle> tables)
		{
			this.tables = tables;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return tables.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = inflater.inflate(layoutRes, parent, false);
			TableViewHolder holder = new TableViewHolder(view);
			view.setTag(holder);
			TableStyle table = tables.get(position);
			holder.image.setBackgroundColor(table.getColor());
			holder.number.setTextColor(table.getTextColor());
			holder.number.setText(String.valueOf(table.getNumber()));
			holder.seat.setTextColor(table.getTextColor());
			// A seat count of 4 shows as "[ 4 ]"; zero or less clears the text.
			if (table.getSeat() > 0)
				holder.seat.setText("[ " + table.getSeat() + " ]");
			else
				holder.seat.setText(null);
			holder.name.setTextColor(table.getTextColor());
			// The label wins when non-empty, else the reserve name; if both are empty the view is
			// GONE and takes no layout space.
			holder.name.setText((table.getLabel().length() > 0) ? table.getLabel() : table.getReserveName());
			holder.name.setVisibility(holder.name.getText().length() > 0 ? View.VISIBLE : View.GONE);
			holder.category.setTextColor(table.getTextColor());
			if (showCategory && table.getServedCategory() != 0)
			{
				// The served category is one-based with 0 meaning none, so category 2 reads index
				// 1 of the category names.
				final String category = settings.getCategoryNames().get(table.getServedCategory() - 1);
				holder.category.setText(category);
				holder.category.setVisibility(View.VISIBLE);
			}
			else
				holder.category.setVisibility(View.GONE);
			holder.subtotal.setTextColor(table.getTextColor());
			if (showSubtotal && table.getSubtotal() != 0)
			{
				// The subtotal is formatted by the first configured media type; a zero subtotal
				// shows nothing.
				MediaType format = settings.getMedias().get(0);
				holder.subtotal.setText(format.formatAmount(table.getSubtotal()));
			}
			else
				holder.subtotal.setText(null);
			return view;
		}

		private class TableViewHolder
		{
			final ImageView			image;
			final TextView			number;
			final TextView			seat;
			final TextView			name;
			final TextView			category;
			final TextView			subtotal;

			TableViewHolder(View view)
			{
				image = view.findViewById(R.id.image);
				number = view.findViewById(R.id.number);
				seat = view.findViewById(R.id.seat);
				name = view.findViewById(R.id.name);
				category = view.findViewById(R.id.category);
				subtotal = view.findViewById(R.id.subtotal);
			}
		}
	}
}
