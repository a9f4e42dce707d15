/*
 * Shows one condiment group of the hosting CondimentGroupActivity as a list of items with per-item
 * quantities, a summary line of selected, minimum and maximum counts, and optional item photos.
 * The group is looked up by an index kept in the fragment arguments, so the fragment must be made
 * through newInstance and attached to a CondimentGroupActivity before onCreate runs. Taps and long
 * presses may first pass through an AllergenDialog, then either change the quantity directly or
 * open a NumberPickerDialog. Both paths write the item quantity and the group's selected count
 * back to the group and notify the adapter, which also refreshes the summary. Photo long presses
 * start camera or gallery activities whose results come back through onActivityResult, keyed by
 * selectedItem.
 */
package com.quarera.phoenix2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import app.model.ProgramConfig;
import app.model.Plu;

import app.order.OrderTrack;

import util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class CourseListFragment extends Fragment {

    private Context context;
    /**
     * Group whose items, per-item quantities and selected count this fragment reads and writes;
     * resolved from the activity in onCreate.
     */
    private CondimentGroupActivity.CondimentGroup course;
    private CourseAdapter adapter;
    /**
     * Read from preferences in onCreate; when true, a plain tap changes the quantity directly
     * instead of opening the picker.
     */
    private boolean instantQuantity;
    /**
     * Item whose photo a camera or gallery activity was started for; onActivityResult builds the
     * image file name from it, so it has to be set before startActivityForResult.
     */
    private Plu selectedItem;
    private CondimentGroupActivity activity;
    /**
     * True only when the program option allergen_ask_every_time is exactly the string "1".
     */
    private boolean askAllergenEveryTime;
    /**
     * Assigned in onCreateView; updateCourseInfo writes to it, so summary updates can only happen
     * once the view exists.
     */
    private TextView courseInfoView;

    /**
     * Request codes that tell onActivityResult which photo flow returned.
     */
    private static final int GALLERY_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 1;

    /**
     * Rows are recycled, and each row keeps its views in a RowHolder stored as the view tag.
     */
    private class CourseAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final Picasso picasso;

        private CourseAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            picasso = Picasso.get();
        }

        @Override
        public int getCount() {
            return course.getItemCount();
        }

        @Override
        public Object getItem(int i) {
            // Returns the whole group for every position; the click handlers in this file read
            // items by index from course instead.
            return course;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("CheckResult")
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final RowHolder holder;
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // from its tag, so findViewById runs once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.course_row, viewGroup, false);
                holder = new RowHolder(view);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            final Plu plu = course.getItem(i);
            final int quantity = course.getQuantity(i);

            holder.nameView.setText(plu.getName());
            // A quantity of 3 shows "3 x"; 0 clears the label.
            holder.quantityView.setText(quantity > 0 ? quantity + " x" : null);
            // The listener captures this row's position and quantity at bind time; it is replaced
            // whenever the row is rebound, so after notifyDataSetChanged it sees current values.
            holder.quantityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.hideKeyboard(v);
                    // The allergen dialog comes first when the option asks every time, or when the
                    // order has no items of it and this row is still empty. The quantity picker
                    // opens only if that dialog was not cancelled.
                    if (askAllergenEveryTime || (!OrderTrack.getInstance().hasPlu(plu) && quantity == 0)) {
                        AllergenDialog dialog = new AllergenDialog(getContext(), plu, new AllergenDialog.AllergenCallback() {
                            @Override
                            public void onResult(boolean cancelled) {
                                if (!cancelled) {
                                    showQuantityPicker(i);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        showQuantityPicker(i);
                    }
                }
            });

            // Photos are wired only when an image directory is configured; the file path is built
            // from that directory and the item id whether or not the file exists yet.
            final String imagePath = App.getPluImagePath();
            if (imagePath != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                final File imageFile = new File(imagePath, App.pluImageName(plu.getId()));
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPhotoMenu(imageFile, plu);
                        return true;
                    }
                });
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.hideKeyboard(v);
                        viewPhoto(imageFile);
                    }
                });
                // Picasso loads the file scaled and centre-cropped to 240 by 180; every place that
                // changes the file also invalidates this cache entry, so the new image appears on
                // the next bind.
                picasso.load(imageFile)
                        .resize(240, 180)
                        .centerCrop()
                        .into(holder.imageView);
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateCourseInfo();
        }

        private class RowHolder {
            final ImageView imageView;
            final TextView nameView;
            final TextView quantityView;

            private RowHolder(View view) {
                imageView = view.findViewById(R.id.image);
                nameView = view.findViewById(R.id.plu_name);
                quantityView = view.findViewById(R.id.quantity);
            }
        }
    }

    /**
     * The group index travels in the arguments under "index", which survive fragment re-creation;
     * onCreate reads it back.
     */
    public static CourseListFragment newInstance(int groupIndex) {
        CourseListFragment fragment = new CourseListFragment();
        Bundle args = new Bundle();
        args.putInt("index", groupIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (CondimentGroupActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        assert args != null;
        int groupIndex = args.getInt("index");
        course = activity.getGroup(groupIndex);
        instantQuantity = App.getPreferences().getBoolean("instant_quantity", false);
        askAllergenEveryTime = "1".equals(ProgramConfig.instance().getOptions().get("allergen_ask_every_time"));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_course_list, viewGroup, false);
        courseInfoView = view.findViewById(R.id.course_info);
        ListView listView = view.findViewById(R.id.plu_list);
        // Both handlers forward to the fragment methods below; the long-click handler returns
        // true, which consumes the press so it is not also taken as a click.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                CourseListFragment.this.onItemClick(adapterView, view, pos, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                return CourseListFragment.this.onItemLongClick(adapterView, view, pos, id);
            }
        });
        adapter = new CourseAdapter(context);
        listView.setAdapter(adapter);
        // The summary is filled once here; later changes reach it through the adapter's
        // notifyDataSetChanged.
        updateCourseInfo();
        return view;
    }

    private void updateCourseInfo() {
        // Reads selected / min : max, e.g. 2 selected in a group of 1 to 4 shows "2 / 1 : 4";
        // Locale.US keeps the number format fixed whatever the device locale.
        courseInfoView.setText(String.format(Locale.US, "%d / %d : %d",
                course.getSelectedCount(), course.getMinCount(), course.getMaxCount()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled or failed activity leaves the image untouched and skips the refresh.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                // The camera app wrote straight into the item's file through EXTRA_OUTPUT, so only
                // Picasso's cached copy has to be dropped.
                String path = App.getPluImagePath();
                String name = App.pluImageName(selectedItem.getId());
                Picasso.get().invalidate(new File(path, name));
                break;
            case GALLERY_REQUEST_CODE:
                String imageName = App.pluImageName(selectedItem.getId());
                String targetPath = App.getPluImagePath();
                File targetFile = new File(targetPath, imageName);
                // The chosen image is copied over the item's image file in 4 KB chunks. On an
                // IOException the partly written file is dropped and the cache is still cleared.
                try (InputStream in = context.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(targetFile)) {
                    assert in != null;
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    targetFile.delete();
                }
                Picasso.get().invalidate(targetFile);
                break;
            default:
                return;
        }

        // Rebinding the rows makes Picasso reload the changed file and refreshes the summary.
        adapter.notifyDataSetChanged();
    }

    /**
     * Delete is offered only when the photo file exists; in both menus positions 0, 1 and 2 mean
     * camera, gallery and delete, which the switch below relies on.
     */
    private void showPhotoMenu(final File file, final Plu plu) {
        final CharSequence[] itemArray;
        if (file.exists()) {
            itemArray = new CharSequence[] {
                    getString(R.string.camera),
                    getString(R.string.gallery),
                    getString(R.string.delete)
            };
        } else {
            itemArray = new CharSequence[] {
                    getString(R.string.camera),
                    getString(R.string.gallery)
            };
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(plu.getName());
        dialog.setIcon(android.R.drawable.ic_menu_camera);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setCancelable(true);
        dialog.setItems(itemArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                switch (which) {
                    case 0: // Camera
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
                        }
                        // The camera starts only if some app can handle the capture intent;
                        // otherwise the choice does nothing and selectedItem stays as it was.
                        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                            selectedItem = plu;
                            startActivityForResult(intent, CAMERA_REQUEST_CODE);
                        }
                        break;
                    case 1: // Gallery
                        // Set before the gallery starts so onActivityResult knows which item's
                        // file to overwrite.
                        selectedItem = plu;
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType("image/jpeg");
                        startActivityForResult(intent, GALLERY_REQUEST_CODE);
                        break;
                    case 2: // Delete
                        // The cache and list are refreshed only when the file was actually
                        // removed.
                        if (file.delete()) {
                            Picasso.get().invalidate(file);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs the same allergen check as the row's quantity label, then goes straight to the quantity
     * picker, bypassing the instant-quantity preference. Returning true consumes the press.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
        ViewUtils.hideKeyboard(view);
        final Plu plu = course.getItem(pos);
        int quantity = course.getQuantity(pos);
        if (askAllergenEveryTime || (!OrderTrack.getInstance().hasPlu(plu) && quantity == 0)) {
            AllergenDialog dialog = new AllergenDialog(getContext(), plu, new AllergenDialog.AllergenCallback() {
                @Override
                public void onResult(boolean cancelled) {
                    if (!cancelled) {
                        showQuantityPicker(pos);
                    }
                }
            });
            dialog.show();
        } else {
            showQuantityPicker(pos);
        }
        return true;
    }

    /**
     * Called when an item in the course is clicked.
     */
    private void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
        ViewUtils.hideKeyboard(view);
        Plu plu = course.getItem(pos);
        int quantity = course.getQuantity(pos);
        // Same allergen check as the long press, but an accepted result goes through
        // adjustInstantQuantity, so the instant-quantity preference decides between direct
        // counting and the picker.
        if (askAllergenEveryTime || (!OrderTrack.getInstance().hasPlu(plu) && quantity == 0)) {
            AllergenDialog dialog = new AllergenDialog(getContext(), plu, new AllergenDialog.AllergenCallback() {
                @Override
                public void onResult(boolean cancelled) {
                    if (!cancelled) {
                        adjustInstantQuantity(pos);
                    }
                }
            });
            dialog.show();
        } else {
            adjustInstantQuantity(pos);
        }
    }

    /**
     * With instant quantity on, each tap adds one to the item and the group while the group has
     * room. Once the group is full, tapping an item that holds a quantity clears it and gives its
     * count back: max 3, selected 3, item at 2 becomes item 0, selected 1. Tapping an empty item
     * in a full group does nothing. With the option off, the picker opens.
     */
    private void adjustInstantQuantity(final int index) {
        if (instantQuantity) {
            if (course.getMaxCount() - course.getSelectedCount() > 0) {
                course.setQuantity(index, course.getQuantity(index) + 1);
                course.setSelectedCount(course.getSelectedCount() + 1);
            } else {
                if (course.getQuantity(index) > 0) {
                    course.setSelectedCount(course.getSelectedCount() - course.getQuantity(index));
                    course.setQuantity(index, 0);
                } else {
                    // Nothing changed, so the refresh is skipped.
                    return;
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            showQuantityPicker(index);
        }
    }

    private void showQuantityPicker(final int index) {
        Plu plu = course.getItem(index);
        if (plu == null) {
            return;
        }

        int quantity = course.getQuantity(index);
        // The ceiling is the room left in the group plus what this item already holds, e.g. max 5,
        // selected 4, this item 1 gives 2. A ceiling of 0 means the group is full and this item
        // holds none, so no picker opens.
        int max = course.getMaxCount() - course.getSelectedCount() + quantity;
        if (max == 0) {
            return;
        }

        NumberPickerDialog dialog = new NumberPickerDialog(context, 0, max,
                quantity == 0 ? 1 : quantity);
        dialog.setTitle(plu.getName()).setCancelable(true)
                .setOnValueSetListener(new NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onValueSet(boolean cancelled, int confirmed, int price) {
                        if (!cancelled) {
                            // The old quantity is removed from the selected count and the
                            // confirmed one added, e.g. selected 4, old 1, confirmed 2 gives 5.
                            int selectedCount = course.getSelectedCount() - quantity;
                            course.setQuantity(index, confirmed);
                            selectedCount += confirmed;
                            course.setSelectedCount(selectedCount);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).show();
    }

    private void viewPhoto(File file) {
        // A missing file makes the tap do nothing.
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        // Gives the viewer app temporary read access to the content URI built above.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/jpeg");
        startActivity(intent);
    }
}
