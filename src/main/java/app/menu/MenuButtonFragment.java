/*
 * Shows menu items as coloured buttons, either on tabbed pages with one MenuPageFragment per menu
 * group or, while a search is active, in a single grid of the search results. The MenuHost is
 * taken from the context in onAttach or from the parent fragment in onCreate. onCreateView binds
 * the views and then calls reload(true), which builds the pages and the grid before
 * updateVisibility picks the layout and refreshes it. Button taps and long presses go to the host.
 * Quantities are always read back from host.getQuantity, so the host owns all order state.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.layout.ButtonPage.ItemColors;
import app.model.Plu;
import app.order.PluItem;
import util.ViewUtils;

import com.google.android.material.tabs.TabLayout;
import com.quarera.phoenix2.R;

import java.util.List;

public class MenuButtonFragment extends Fragment implements MenuRefresher
{
    /**
     * Also tells whether the view exists: updateVisibility and refreshViews do nothing while it is
     * null, which covers calls made before onCreateView.
     */
    private ViewGroup groupLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewGroup searchLayout;
    private GridView searchGrid;

    /**
     * One page per group name, in tab order; setupPages replaces the whole array.
     */
    private MenuPageFragment[] pages;
    /**
     * Set in onAttach or onCreate and cleared in onDetach; every adapter callback and refresh
     * reads it.
     */
    private MenuHost host;

    //------------------------------------------------------------------------

    private class MenuButtonAdapter extends ArrayAdapter<ItemColors>
    {
        /**
         * Layout resource that is inflated for each new button cell.
         */
        private final int resource;
        private final LayoutInflater inflater;

        MenuButtonAdapter(Context context, int resource, List<ItemColors> items)
        {
            super(context, resource, items);
            this.resource = resource;
            inflater = LayoutInflater.from(context);
        }

        //--------------------------------------------------------------------

        private void onImageClick(Plu pluItem, ButtonViewHolder holder,
            View view)
        {
            ViewUtils.hideKeyboard(view);
            // The quantity view goes along so the host can update the count on this very button.
            host.onItemClick(pluItem, holder.quantityView);
        }

        private boolean onImageLongClick(Plu pluItem, ButtonViewHolder holder,
            View view)
        {
            // The result tells Android whether the long press was consumed; if it is false, the
            // normal click still follows when the finger lifts.
            return host.onItemLongPress(pluItem, holder.quantityView);
        }

        private void onQuantityClick(Plu pluItem, View view)
        {
            ViewUtils.hideKeyboard(view);
            if (pluItem.isUnpriced() && !pluItem.isCondiment()) {
                // Unpriced items that are not condiments go to the hold callback with this quantity
                // instead of a plain press.
                host.onItemHold(pluItem, view, 1000);
            }
            else {
                host.onItemPress(pluItem, view);
            }
        }

        //--------------------------------------------------------------------

        private class ButtonViewHolder
        {
            final ImageView image;
            final TextView nameView;
            final TextView quantityView;

            ButtonViewHolder(View rootView)
            {
                image = rootView.findViewById(R.id.image);
                nameView = rootView.findViewById(R.id.name);
                quantityView = rootView.findViewById(R.id.quantity);
            }
        }

        //--------------------------------------------------------------------

        @Override
        @SuppressWarnings("checkstyle:MethodLength")
        public View getView(int index, View view, ViewGroup parent)
        {
            // The holder lives in the view's tag, so a recycled cell skips the findViewById
            // lookups.
            ButtonViewHolder holder; // view holder pattern

            if (view == null) {
                view = inflater.inflate(resource, parent, false);
                holder = new ButtonViewHolder(view);
                // Set only on inflation because the line limit does not depend on the item.
                holder.nameView.setMaxLines(ViewUtils.getMaxLines());
                view.setTag(holder);
            }
            else {
                holder = (ButtonViewHolder) view.getTag();
            }

            // Set up the PLU object and its representation.

            final ItemColors item = getItem(index);
            final Plu pluItem = item.getPlu();

            holder.image.setBackgroundColor(item.getBackgroundColor());
            // The listeners are bound again on every call, so a recycled cell acts on the item it
            // now shows and not on its previous one.
            holder.image.setOnClickListener(v -> onImageClick(pluItem, holder, v));
            holder.image.setOnLongClickListener(v -> onImageLongClick(pluItem, holder, v));
            holder.nameView.setText(item.getText());
            holder.nameView.setTextColor(item.getTextColor());

            // Condiment items get a separate quantity background; both branches set it so recycled
            // views do not keep the old style.
            if (pluItem.isCondiment()) {
                holder.quantityView.setBackgroundResource(R.drawable.quantity_style_condiment);
            }
            else {
                holder.quantityView.setBackgroundResource(R.drawable.quantity_style);
            }
            holder.quantityView.setOnClickListener(v -> onQuantityClick(pluItem, v));

            // Sets the count text, and hides the count when the quantity is zero or less.
            updateQuantity(pluItem, holder.quantityView);

            return view;
        }
    }

    //------------------------------------------------------------------------

    /** Sets up the page-view fragments. */
    private void setupPages()
    {
        // The number of pages is fixed here; a later change in the group count only shows up after
        // setupPages runs again, as onAdaptersChanged does.
        final List<String> groupNames = host.getGroupNames();
        final int numGroups = groupNames.size();

        pages = new MenuPageFragment[numGroups];
        for (int i = 0; i < numGroups; ++i) {
            pages[i] = MenuPageFragment.newInstance(i);
        }

        // Uses the child fragment manager because the pages are nested inside this fragment.
        final FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager())
            {
                @Override
                public int getCount()
                {
                    return pages.length;
                }

                @Override
                public CharSequence getPageTitle(int position)
                {
                    // The title is read from the host's current list, not from a copy taken at
                    // setup.
                    return host.getGroupNames().get(position);
                }

                @Override
                public Fragment getItem(int position)
                {
                    // Returns the instances already built, so each page keeps its own group index.
                    return pages[position];
                }

                @Override
                public void notifyDataSetChanged()
                {
                    // After the pager's own update, each page refreshes itself, so refreshViews
                    // outside search mode reaches every page and not only the visible one.
                    super.notifyDataSetChanged();

                    for (MenuPageFragment page : pages) {
                        page.refresh();
                    }
                }
            };

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /** Sets up the grid view for showing searched items. */
    private void setupSearchGrid()
    {
        // The grid is filled from the list the host returns at setup time; later redraws read that
        // same list.
        final MenuButtonAdapter arrayAdapter =
            new MenuButtonAdapter(getContext(), R.layout.menu_button, host.getItems());
        searchGrid.setAdapter(arrayAdapter);
    }

    //------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that is not a MenuHost is left null here and resolved in onCreate.
        if (context instanceof MenuHost) {
            host = (MenuHost) context;
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (host == null) {
            // Fallback for when this fragment is nested in another fragment instead of being
            // attached straight to the hosting activity.
            host = (MenuHost) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_menu_button,
            container, false);
        groupLayout = rootView.findViewById(R.id.group_layout);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
        searchLayout = rootView.findViewById(R.id.search_layout);
        searchGrid = rootView.findViewById(R.id.search_grid);

        searchGrid.setNumColumns(ViewUtils.getColumnCount());

        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);

        // Must run after the view lookups above, because setupPages and updateVisibility use
        // viewPager, tabLayout and groupLayout.
        reload(true); // updates the visibility (calls refreshViews)

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
    }

    //------------------------------------------------------------------------

    @Override
    public void updateVisibility()
    {
        if (groupLayout == null) return;

        if (host.isSearchMode()) {
            // INVISIBLE keeps the hidden layout's space, so the two layouts swap in place.
            groupLayout.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        }
        else {
            searchLayout.setVisibility(View.INVISIBLE);
            final int numGroups = host.getGroupNames().size();
            // With no groups, for example an empty menu, the tab area stays hidden.
            groupLayout.setVisibility(numGroups > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        refreshViews();
    }

    @Override
    public void updateQuantity(Plu pluItem, View view)
    {
        final int quantity = host.getQuantity(pluItem);
        ((TextView) view).setText(PluItem.formatQuantity(quantity));
        // A quantity of zero hides the badge; for example, 3 shows the formatted 3.
        view.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void refreshViews()
    {
        if (groupLayout == null) return;

        if (host.isSearchMode()) {
            // Rebinds the visible grid cells through getView, which refreshes their quantities.
            searchGrid.invalidateViews();
        }
        else {
            final PagerAdapter pagerAdapter = viewPager.getAdapter();
            // Goes through the overridden notifyDataSetChanged, which also refreshes every page.
            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reload(boolean init)
    {
        if (init) {
            setupPages();
            setupSearchGrid();
        }
        // Runs on every reload, so the shown layout always follows the current search mode.
        updateVisibility();
    }

    /**
     * This fragment shows tabs, not expandable groups, so it has nothing to collapse.
     */
    @Override
    public void onDataChanged()
    {
    }

    @Override
    public void onAdaptersChanged()
    {
        if (host.isSearchMode()) {
            final ListAdapter buttonAdapter = searchGrid.getAdapter();
            // Setting the same adapter again makes the grid rebuild all of its cells from it.
            searchGrid.setAdapter(buttonAdapter);
        }
        else {
            // Builds a new page array and a new pager adapter from the current group names.
            setupPages();

            final int numGroups = host.getGroupNames().size();
            // Only the group area is updated here; the search layout's visibility is left as it
            // was.
            groupLayout.setVisibility(numGroups > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
