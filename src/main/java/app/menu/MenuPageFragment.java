/*
 * Shows one page of menu buttons as a grid. The page index in the arguments bundle selects that
 * page's item list from the host's getChildItems, and the nested adapter binds each entry to an
 * image, a name and a quantity badge. Clicks on the image and the badge go to the host, which also
 * supplies each badge's quantity, and refresh rebinds the cells so the badges follow those
 * quantities.
 */
package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.model.Plu;
import app.model.ProgramConfig;

import com.squareup.picasso.Picasso;
import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import app.layout.ButtonPage;

import app.order.PluItem;

import util.ViewUtils;

import java.util.List;

/**
 * GridView Fragment for page type
 */
public class MenuPageFragment extends Fragment
{
	/**
	 * Found in onAttach when the context implements MenuHost, otherwise in onCreateView from the
	 * grandparent fragment; cleared again in onDetach.
	 */
	private MenuHost	listener;
	private GridView	gridView;

	/**
	 * The page index goes into the arguments bundle, which the framework keeps when it recreates
	 * the fragment, and onCreateView reads it back from there.
	 */
	public static MenuPageFragment newInstance(int page)
	{
		MenuPageFragment fragment = new MenuPageFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof MenuHost)
			listener = (MenuHost) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.menu_grid, container, false);
		// Without a MenuHost context, the grandparent fragment must implement MenuHost or this
		// cast throws ClassCastException.
		if (listener == null)
			listener = (MenuHost) getParentFragment().getParentFragment(); // If registered to a child fragment.
		int page = getArguments().getInt("page");
		// The page must be a valid index into the host's list of pages.
		MenuButtonAdapter adapter = new MenuButtonAdapter(getContext(), R.layout.menu_button, listener.getChildItems().get(page), listener);
		gridView = view.findViewById(R.id.grid_view);
		gridView.setNumColumns(ViewUtils.getColumnCount());
		gridView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	/**
	 * Does nothing before onCreateView has built the grid; afterwards notifyDataSetChanged makes
	 * the visible cells rebind and reread their quantities.
	 */
	public void refresh()
	{
		if (gridView != null)
			((MenuButtonAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Adapter for the button layout
	 */
	private static class MenuButtonAdapter extends ArrayAdapter<ButtonPage.ItemColors>
	{
		private final int				layoutRes;
		private final MenuHost			listener;
		private final LayoutInflater	inflater;
		private final boolean			showImages;
		private final String			baseUrl;

		MenuButtonAdapter(Context context, int resource, List<ButtonPage.ItemColors> objects, MenuHost host)
		{
			super(context, resource, objects);
			layoutRes = resource;
			inflater = LayoutInflater.from(context);
			listener = host;
			SharedPreferences prefs = App.getPreferences();
			baseUrl = "http://" + prefs.getString("server", "") + "/phoenix/";
			showImages = prefs.getBoolean("plu_image", false);
		}

		/** Handles a click on the item image */
		private void handleClick(Plu plu, MenuViewHolder holder, View v)
		{
			ViewUtils.hideKeyboard(v);
			// Inactive items never reach the host; the user sees a configured message instead.
			if (plu.isActive())
			{
				listener.onItemClick(plu, holder.quantity);
			}
			else
			{
				showMessage();
			}
		}

		/** Handles a long click on the item image */
		private boolean handleLongClick(Plu plu, MenuViewHolder holder, View v)
		{
			// Bound only for active items; the host's result tells the view whether the long click
			// was consumed.
			return listener.onItemLongPress(plu, holder.quantity);
		}

		/** Handles a click on the quantity badge */
		private void handleQuantityClick(Plu plu, View v)
		{
			ViewUtils.hideKeyboard(v);
			// Unpriced items that are not condiments go to onItemHold with 1000 as its third
			// argument; every other item goes to onItemPress.
			if (plu.isUnpriced() && !plu.isCondiment())
				listener.onItemHold(plu, v, 1000);
			else
				listener.onItemPress(plu, v);
		}

		private void showMessage()
		{
			final CharSequence m = ProgramConfig.instance().getTexts().get(243);
			new AlertDialog.Builder(getContext()).setMessage(m).setPositiveButton(android.R.string.ok, null).show();
		}

		private void bindQuantity(Plu plu, TextView quantity)
		{
			int amount = listener.getQuantity(plu);
			quantity.setText(PluItem.formatQuantity(amount));
			// INVISIBLE rather than GONE keeps the badge's space, so a zero amount hides it
			// without shifting the cell layout.
			quantity.setVisibility(amount > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(layoutRes, parent, false);
				holder = new MenuViewHolder(convertView);
				holder.name.setMaxLines(ViewUtils.getMaxLines());
				convertView.setTag(holder);
			}
			else
			{
				holder = (MenuViewHolder) convertView.getTag();
				// A recycled cell may still have a pending image load for its old item; cancelling
				// it stops that image landing here.
				Picasso.get().cancelRequest(holder.image);
			}
			final ButtonPage.ItemColors item = getItem(position);
			final Plu plu = item.getPlu();
			holder.image.setBackgroundColor(item.getBackgroundColor());
			// Listeners are set on every bind because a recycled view still carries those of the
			// item it showed before.
			holder.image.setOnClickListener(v -> handleClick(plu, holder, v));
			if (plu.isActive())
				holder.image.setOnLongClickListener(v -> handleLongClick(plu, holder, v));
			else
				holder.image.setOnLongClickListener(null);
			// Clearing the image here and the shadow below resets a recycled cell, so an item
			// without an image shows nothing of the previous one.
			holder.image.setImageDrawable(null);
			holder.name.setText(item.getText());
			holder.name.setTextColor(item.getTextColor());
			holder.name.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			holder.name.setShadowLayer(0, 0, 0, 0);
			// Images load only when the plu_image preference is on and the item has a positive
			// image id.
			if (showImages && item.getImageId() > 0)
			{
				// Load the item image and give the name a contrasting shadow.
				String imageUrl = baseUrl + item.getImageFile();
				("fit".equals(item.getScaleType()) ? Picasso.get().load(imageUrl).fit() :
						Picasso.get().load(imageUrl).fit().centerCrop()).into(holder.image);
				// Dark text gets a white shadow and light text a black one: a brightness of 0.3 is
				// below 0.5 and selects white.
				float brightness = ViewUtils.getBrightness(item.getTextColor());
				holder.name.setShadowLayer(2, 2, 2, brightness < 0.5 ? Color.WHITE : Color.BLACK);
			}
			holder.quantity.setBackgroundResource(plu.isCondiment() ?
					R.drawable.quantity_style_condiment : R.drawable.quantity_style);
			holder.quantity.setOnClickListener(v -> handleQuantityClick(plu, v));
			bindQuantity(plu, holder.quantity);
			return convertView;
		}

		private class MenuViewHolder
		{
			final ImageView				image;
			final TextView				name;
			final TextView				quantity;

			private MenuViewHolder(View view)
			{
				image = view.findViewById(R.id.image);
				name = view.findViewById(R.id.name);
				quantity = view.findViewById(R.id.quantity);
			}
		}
	}
}
