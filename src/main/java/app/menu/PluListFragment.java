/*
 * Shows menu items as expandable group lists, or as a flat list while a search is active. Each row
 * shows the item's name, a subtitle (its set-menu name or "condiment"), its quantity and, when an
 * image folder is configured, a picture. Tapping a row sends the item to host.onItemClick through
 * onChildClick, which the search list reuses by passing a null parent. A long press on a picture
 * offers camera, gallery or delete. pendingItem links the activity that is started to
 * onActivityResult, which stores the picture under the item's file name and drops Picasso's cached
 * copy so the rows redraw.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.layout.ButtonPage.ItemColors;
import app.model.Plu;
import app.model.ProgramConfig;
import app.order.PluItem;
import util.ViewUtils;

import com.squareup.picasso.Picasso;
import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * onChildClick serves both lists: the expandable list calls it directly, and onSearchItemClick
 * calls it with a null parent.
 */
public class PluListFragment extends Fragment implements MenuRefresher, ExpandableListView.OnChildClickListener
{
    private MenuHost host;

    /**
     * Null until onCreateView, so the refresh methods return early before then.
     */
    private ExpandableListView expandableList;
    private ListView searchList;

    /**
     * Read once, when the fragment is created; the value "1" gives the quantity column more width
     * and a fixed text size.
     */
    private final boolean decimalQty = "1".equals(ProgramConfig.instance().getOptions().get("decimal_qty_entry"));
    /**
     * Set just before the camera or gallery activity starts; onActivityResult uses it to build the
     * target file name.
     */
    private Plu pendingItem;

    //------------------------------------------------------------------------

    @SuppressWarnings("checkstyle:MethodLength")
    private class SearchListAdapter extends BaseAdapter
    {
        /**
         * Both fields are read from the host when the adapter is built, so the host must already
         * be set; a new list returned by the host later is not seen until setupSearchList runs
         * again.
         */
        private final List<ItemColors> items = host.getItems();
        private final EditText searchField = host.getSearchField();

        //--------------------------------------------------------------------

        private boolean onImageLongClick(File imageFile, Plu pluItem, View view)
        {
            // Selects the query text, so the next typing replaces it.
            searchField.selectAll();
            showImageDialog(imageFile, pluItem);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        private void onImageClick(File imageFile, View view)
        {
            ViewUtils.hideKeyboard(view);
            if (imageFile.exists()) {
                searchField.selectAll();
                viewImage(imageFile);
            }
        }

        /**
         * Clicking the quantity hides the keyboard and keeps the query selected before the host
         * gets the press.
         */
        private void onQuantityClick(Plu pluItem, View view)
        {
            ViewUtils.hideKeyboard(view);
            searchField.selectAll();

            // The search list checks only isUnpriced; the grouped lists also exclude condiments.
            if (pluItem.isUnpriced()) {
                host.onItemHold(pluItem, view, 1000);
            }
            else {
                host.onItemPress(pluItem, view);
            }
        }

        //--------------------------------------------------------------------

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are the plain row positions.
            return position;
        }

        @Override
        @SuppressWarnings("checkstyle:MethodLength")
        public View getView(int position, View view, ViewGroup parent)
        {
            ItemViewHolder holder;

            // A null path means pictures are off: holder.image stays null and no picture listeners
            // or loads are set up.
            final String imagePath = App.getPluImagePath();
            final Context context = getContext();

            if (view == null) {
                view = View.inflate(context, R.layout.plu_view_item_2, null);
                holder = new ItemViewHolder(view);
                if (imagePath == null) {
                    holder.image = null;
                }
                else {
                    holder.image = view.findViewById(R.id.image);
                    holder.image.setVisibility(View.VISIBLE);
                }
                view.setTag(holder);

                // Widths are given in dp and scaled to pixels; for example, at density 2.0, 75 dp
                // becomes 150 px and 40 dp becomes 80 px.
                final DisplayMetrics d = getResources().getDisplayMetrics();
                if (decimalQty) {
                    holder.quantityView.setWidth((int) (75 * d.density));
                    holder.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }
                else {
                    holder.quantityView.setWidth((int) (40 * d.density));
                }
            }
            else {
                holder = (ItemViewHolder) view.getTag();
            }

            // Set up the PLU item and its representation.

            final ItemColors item = (ItemColors) getItem(position);
            final Plu pluItem = item.getPlu();

            if (holder.image != null) {
                // Same name scheme as in onActivityResult, so a stored picture appears on the
                // item's row.
                final File imageFile = new File(imagePath, App.pluImageName(pluItem.getId()));
                holder.image.setOnLongClickListener((v) -> onImageLongClick(imageFile, pluItem, v));
                holder.image.setOnClickListener((v) -> onImageClick(imageFile, v));
                // Loads the file scaled to 240 by 180 and crops it to fill the view.
                Picasso.get().load(imageFile).resize(240, 180).centerCrop().into(holder.image);
            }

            holder.nameView.setText(item.getText());
            // Starting from null clears a recycled row's old subtitle when the item has neither a
            // set menu nor the condiment flag.
            String subtitle = null;
            if (pluItem.getSetMenu() > 0) {
                final ProgramConfig programConfig = ProgramConfig.instance();
                // Set menus are numbered from 1, so the list is read one-based; a number larger
                // than that list throws.
                subtitle = programConfig.getSetMenus().get(pluItem.getSetMenu() - 1).getName();
            }
            else if (pluItem.isCondiment()) {
                subtitle = getString(R.string.condiment);
            }
            holder.subtitleView.setText(subtitle);
            // Shows the text "<quantity> x" for a positive quantity, and empty text otherwise.
            updateQuantity(pluItem, holder.quantityView);

            holder.quantityView.setOnClickListener((v) -> onQuantityClick(pluItem, v));

            return view;
        }
    }

    //------------------------------------------------------------------------

    private class GroupedListAdapter extends BaseExpandableListAdapter
    {
        /**
         * Parallel lists: children.get(i) holds the items of groups.get(i).
         */
        private List<String> groups;
        private List<List<ItemColors>> children;

        GroupedListAdapter(List<String> groups, List<List<ItemColors>> children)
        {
            this.groups = groups;
            this.children = children;
        }

        //--------------------------------------------------------------------

        private boolean onImageLongClick(File imageFile, Plu pluItem, View view)
        {
            // Unlike the search adapter, this does not touch the search field.
            showImageDialog(imageFile, pluItem);
            return true;
        }

        private void onImageClick(File imageFile, View view)
        {
            ViewUtils.hideKeyboard(view);
            // viewImage does nothing when the file is missing.
            viewImage(imageFile);
        }

        private void onQuantityClick(Plu pluItem, View view)
        {
            ViewUtils.hideKeyboard(view);
            if (pluItem.isUnpriced() && !pluItem.isCondiment()) {
                host.onItemHold(pluItem, view, 1000);
            }
            else {
                host.onItemPress(pluItem, view);
            }
        }

        //--------------------------------------------------------------------

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Reads the child straight from the parallel lists; the positions must be in range.
            return children.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        @SuppressWarnings("checkstyle:MethodLength")
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View view, ViewGroup parent)
        {
            ItemViewHolder holder;

            final String imagePath = App.getPluImagePath();
            final Context context = getContext();

            if (view == null) {
                view = View.inflate(context, R.layout.plu_view_item_2, null);
                holder = new ItemViewHolder(view);
                // Without pictures the right margin is removed so the text fills the space;
                // holder.image is never assigned here and stays null.
                if (imagePath == null) {
                    RelativeLayout layout = view.findViewById(R.id.layout);
                    ((ViewGroup.MarginLayoutParams)layout.getLayoutParams()).rightMargin = 0;
                }
                else {
                    holder.image = view.findViewById(R.id.image);
                    holder.image.setVisibility(View.VISIBLE);
                }
                view.setTag(holder);

                final DisplayMetrics d = getResources().getDisplayMetrics();
                if (decimalQty) {
                    holder.quantityView.setWidth((int) (75 * d.density));
                    holder.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }
                else {
                    holder.quantityView.setWidth((int) (40 * d.density));
                }
            }
            else {
                holder = (ItemViewHolder) view.getTag();
            }

            // Set up the PLU item and its representation.

            final ItemColors item = children.get(groupPosition).get(childPosition);
            final Plu pluItem = item.getPlu();

            // Only rows inflated while a picture path existed get picture bindings.
            if (holder.image != null) {
                final File imageFile = new File(imagePath, App.pluImageName(pluItem.getId()));
                holder.image.setOnLongClickListener((v) -> onImageLongClick(imageFile, pluItem, v));
                holder.image.setOnClickListener((v) -> onImageClick(imageFile, v));
                Picasso.get().load(imageFile).resize(240, 180).centerCrop().into(holder.image);
            }
            holder.nameView.setText(item.getText());
            String subtitle = null;
            if (pluItem.getSetMenu() > 0) {
                final ProgramConfig programConfig = ProgramConfig.instance();
                subtitle = programConfig.getSetMenus().get(pluItem.getSetMenu() - 1).getName();
            }
            else if (pluItem.isCondiment()) {
                subtitle = getString(R.string.condiment);
            }
            holder.subtitleView.setText(subtitle);
            updateQuantity(pluItem, holder.quantityView);

            holder.quantityView.setOnClickListener((v) -> onQuantityClick(pluItem, v));

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return children.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
            View view, ViewGroup parent)
        {
            if (view == null) {
                // Group headers have no holder; the text view is looked up on each call.
                view = View.inflate(getContext(), R.layout.plu_view_item_1, null);
            }
            ((TextView)view.findViewById(R.id.text1)).setText(groups.get(groupPosition));
            return view;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children must be selectable, or the list would not deliver child clicks to
            // onChildClick.
            return true;
        }
    }

    //------------------------------------------------------------------------

    private void onImageChoice(File imageFile, Plu pluItem, DialogInterface dialog, int which)
    {
        // Dismissed first, so the dialog is gone before another activity opens.
        dialog.dismiss();

        final Context context = requireContext();
        final Intent intent = new Intent();

        // The indices follow the order of the choices in showImageDialog; index 2 exists only when
        // the file already exists.
        switch (which) {
            case 0: // camera
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

                Uri photoUri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // From API 24, passing a file URI to another app throws, hence the content URI
                    // from the FileProvider below.
                    photoUri = Uri.fromFile(imageFile);
                }
                else {
                    // Different since API 24.
                    photoUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", imageFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // The capture is started only if some app can handle it; otherwise nothing happens
                // and pendingItem stays as it was.
                if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    // The camera writes straight to imageFile, so case 256 of onActivityResult
                    // only refreshes the views.
                    int requestCode = 256;
                    pendingItem = pluItem;
                    startActivityForResult(intent, requestCode);
                }
                break;

            case 1: // gallery
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/jpeg");
                // The gallery returns a content URI, which case 257 of onActivityResult copies to
                // the item's file.
                int requestCode = 257;
                pendingItem = pluItem;
                startActivityForResult(intent, requestCode);
                break;

            case 2: // delete
                // If the delete fails, the cache and the rows are left as they were.
                if (imageFile.delete()) {
                    Picasso.get().invalidate(imageFile);
                    refreshViews();
                }
                break;

            default:
                break;
        }
    }

    private boolean onExpandableItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        ViewUtils.hideKeyboard(view);
        // Turns the flat adapter position into a packed group/child position, so group headers can
        // be told apart from children.
        long packedPosition = expandableList.getExpandableListPosition(position);

        // If the position is a child, process it.

        if (ExpandableListView.getPackedPositionType(packedPosition)
            == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // For a child position, getItemAtPosition returns the ItemColors child.
            final ItemColors item = (ItemColors) expandableList.getItemAtPosition(position);
            final Plu pluItem = item.getPlu();
            final TextView quantityView = view.findViewById(R.id.quantity);
            return host.onItemLongPress(pluItem, quantityView);
        }
        // Group headers are not consumed, so the list's default long-press handling still applies.
        return false;
    }

    private void onSearchItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ViewUtils.hideKeyboard(view);
        // The null parent makes onChildClick read from the search adapter; the list position is
        // passed as childPosition.
        onChildClick(null, view, 0, position, 0);
    }

    private boolean onSearchItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        ViewUtils.hideKeyboard(view);
        final ListView listView = (ListView) parent;
        final ItemColors item = (ItemColors) listView.getItemAtPosition(position);
        final Plu pluItem = item.getPlu();
        final TextView quantityView = view.findViewById(R.id.quantity);
        return host.onItemLongPress(pluItem, quantityView);
    }

    private void showImageDialog(File imageFile, Plu pluItem)
    {
        CharSequence[] items;
        // Delete is offered only when there is a file, and it comes last so the indices 0 and 1
        // keep the same meaning in both cases.
        if (imageFile.exists()) {
            items = new CharSequence[] {
                getString(R.string.camera),
                getString(R.string.gallery),
                getString(R.string.delete)
            };
        }
        else {
            items = new CharSequence[] {
                getString(R.string.camera),
                getString(R.string.gallery)
            };
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(pluItem.getName());
        builder.setIcon(android.R.drawable.ic_menu_camera);
        // A null listener just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.setItems(items, (dialog, which) -> onImageChoice(imageFile, pluItem, dialog, which));
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void setupExpandableList()
    {
        final List<String> groupNames = host.getGroupNames();
        final List<List<ItemColors>> childItems = host.getChildItems();

        // The adapter keeps the host's lists as given; invalidateViews later redraws from those
        // same lists.
        final GroupedListAdapter groupAdapter = new GroupedListAdapter(groupNames, childItems);
        expandableList.setAdapter(groupAdapter);
        expandableList.setOnChildClickListener(this);
        // The long-press listener is set on the list as a whole, so onExpandableItemLongClick must
        // filter out the group rows.
        expandableList.setOnItemLongClickListener((parent, view, position, id) ->
            onExpandableItemLongClick(parent, view, position, id));
    }

    /** Sets up the list view for showing searched items. */
    private void setupSearchList()
    {
        // A new adapter, so it takes the host's current items and search field.
        searchList.setAdapter(new SearchListAdapter());
        searchList.setOnItemClickListener((parent, view, position, id) ->
            onSearchItemClick(parent, view, position, id));
        searchList.setOnItemLongClickListener((parent, view, position, id) ->
            onSearchItemLongClick(parent, view, position, id));
    }

    private void viewImage(File imageFile)
    {
        if (imageFile.exists()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri photoUri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(imageFile);
            }
            else {
                final Context context = requireContext();
                photoUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", imageFile);
            }
            // Lets the viewer app read the content URI handed to it.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(photoUri, "image/jpeg");
            startActivity(intent);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        final Context context;

        // The codes match those set in onImageChoice: 256 for the camera and 257 for the gallery.
        switch (requestCode) {
            case 256:
                // A cancelled capture leaves the views as they were.
                if (resultCode != Activity.RESULT_OK) return;
                final String imagePath = App.getPluImagePath();
                final String imageName = App.pluImageName(pendingItem.getId());
                final File imageFile = new File(imagePath, imageName);
                // Drops Picasso's cached bitmap so the rows reload the new file.
                Picasso.get().invalidate(imageFile);
                refreshViews();
                break;

            case 257:
                if (resultCode != Activity.RESULT_OK) return;
                context = requireContext();
                final String path = App.getPluImagePath();
                final String filename = App.pluImageName(pendingItem.getId());
                final File targetFile = new File(path, filename);

                // Content URI of the picked picture; it is read through the content resolver.
                final Uri imageUri = data.getData();
                try (final InputStream in = context.getContentResolver()
                            .openInputStream(imageUri);
                    final OutputStream out = new FileOutputStream(targetFile)) {
                    // Copies in 4 KB chunks until read returns -1; the try statement closes both
                    // streams either way.
                    byte[] buf = new byte [4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                catch (IOException ioe) {
                    // On failure the partly written file is dropped; views are still refreshed.
                    ioe.printStackTrace();
                    targetFile.delete();
                }
                // Runs after both success and failure, so a removed partial file also disappears
                // from the rows.
                Picasso.get().invalidate(targetFile);
                refreshViews();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof MenuHost) {
            host = (MenuHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_menu_list, container, false);
        expandableList = rootView.findViewById(R.id.plu_list);
        searchList = rootView.findViewById(R.id.search_list);

        // The host is resolved here, not in onCreate, and must be set before reload because both
        // adapters read it.
        if (host == null) {
            host = (MenuHost) getParentFragment();
        }
        reload(true); // updates the visibility (calls refreshViews)
        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
    }

    /** Holds the views of a list item. */
    class ItemViewHolder
    {
        /**
         * Not final: it stays null when pictures are off.
         */
        ImageView image;
        final TextView nameView;
        final TextView subtitleView;
        final TextView quantityView;

        ItemViewHolder(View rootView)
        {
            nameView = rootView.findViewById(R.id.text1);
            subtitleView = rootView.findViewById(R.id.text2);
            quantityView = rootView.findViewById(R.id.quantity);
        }
    }

    //------------------------------------------------------------------------

    @Override
    public void updateVisibility()
    {
        if (expandableList == null) return;

        if (host.isSearchMode()) {
            expandableList.setVisibility(View.INVISIBLE);
            searchList.setVisibility(View.VISIBLE);
        }
        else {
            searchList.setVisibility(View.INVISIBLE);
            expandableList.setVisibility(View.VISIBLE);
        }
        // Both branches refresh the list that is now shown.
        refreshViews();
    }

    @Override
    public void updateQuantity(Plu pluItem, View view)
    {
        final int quantity = host.getQuantity(pluItem);
        String quantityText = "";
        if (quantity > 0) {
            // For example, a quantity of 2 gives the formatted 2 followed by " x"; zero or less
            // gives empty text, and the view stays visible.
            quantityText = PluItem.formatQuantity(quantity) + " x";
        }
        ((TextView) view).setText(quantityText);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
        final ItemColors item;
        // A null parent marks a call from the search list; childPosition is then the flat search
        // position.
        if (parent == null) {
            final ListAdapter listAdapter = searchList.getAdapter();
            item = (ItemColors) listAdapter.getItem(childPosition);
        }
        else {
            ExpandableListAdapter listAdapter = parent.getExpandableListAdapter();
            item = (ItemColors) listAdapter.getChild(groupPosition, childPosition);
        }
        final View quantityView = view.findViewById(R.id.quantity);
        // The row's quantity view goes along so the host can update it.
        return host.onItemClick(item.getPlu(), quantityView);
    }

    @Override
    public void refreshViews()
    {
        if (expandableList == null) return;

        if (host.isSearchMode()) {
            searchList.invalidateViews();
        }
        else {
            // Rebinds the visible rows, which picks up new quantities and new pictures.
            expandableList.invalidateViews();
        }
    }

    @Override
    public void reload(boolean init)
    {
        if (init) {
            setupExpandableList();
            setupSearchList();
        }
        updateVisibility();
    }

    @Override
    public void onDataChanged()
    {
        // Collapses every group of the current adapter.
        final ExpandableListAdapter listAdapter = expandableList.getExpandableListAdapter();
        final int numGroups = listAdapter.getGroupCount();
        for (int i = 0; i < numGroups; ++i) {
            expandableList.collapseGroup(i);
        }
    }

    @Override
    public void onAdaptersChanged()
    {
        if (host.isSearchMode()) {
            final ListAdapter listAdapter = searchList.getAdapter();
            // Setting the same adapter again makes the list rebuild its rows; the grouped branch
            // does the same for the expandable list.
            searchList.setAdapter(listAdapter);
        }
        else {
            final ExpandableListAdapter listAdapter = expandableList.getExpandableListAdapter();
            expandableList.setAdapter(listAdapter);
        }
    }
}
