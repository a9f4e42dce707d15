/*
 * Shows one course of a set menu as a list of PLUs, where each PLU's ordered quantity is kept as
 * PluItem entries in the hosting SetMenuActivity's list for that course. A tap adds an item at
 * once or opens a quantity picker, and a long press always opens the picker; either path can first
 * show an allergen dialog. The course has a cap: remainingQuantity is decreased or increased by
 * every change, and the header label shows used against maximum. When immediate condiments are on,
 * each newly added item is walked through instruction and then condiment screens, one activity
 * result at a time. A long press on a row image lets the user take, pick or delete that PLU's
 * photo.
 */
package com.quarera.phoenix2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import app.model.OptionGroup;
import app.model.ProgramConfig;
import app.model.Plu;

import app.order.OrderTrack;
import app.order.PluItem;

import util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CourseListFragment2 extends Fragment {
	
	// Request codes of the activities started for a result
	private static final int CAMERA = 0;
	private static final int INSTRUCTION = 1;
	private static final int CONDIMENT = 2;
	private static final int MENU = 3;
	private static final int GALLERY = 4;
	
	/**
	 * remainingQuantity starts as maxQuantity minus the base quantity passed in and is the number
	 * of units that can still be added; selectedCategory is the spinner position, where 0 is the
	 * default category entry.
	 */
	private int maxQuantity, remainingQuantity, selectedCategory;
	private int courseIndex;
	/**
	 * The PLU id whose photo is being taken or picked, kept here because the image arrives later
	 * in onActivityResult.
	 */
	private String pendingImageName;
	private boolean instantQuantity, immediateCategory, immediateCondiment, allergenAskEveryTime;
	
	private Context context;
	private SetMenuActivity activity;
	private ProgramConfig catalog;
	private PluAdapter adapter;
	private OptionGroup.Choice course;
	private List<PluItem> courseItems;
	/**
	 * New items that still wait for instruction or condiment screens; processPending works on the
	 * first entry and removes it when done.
	 */
	private final List<PluItem> selectedItems = new ArrayList<>();
	private TextView infoView;
	
	private class PluAdapter extends BaseAdapter {
		
		private final Context context;
		private final LayoutInflater inflater;
		private final ProgramConfig catalog;
		private final Picasso imageLoader;
		
		private PluAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			catalog = ProgramConfig.instance();
			imageLoader = Picasso.get();
		}
		
		@Override
		public int getCount() {
			// Rows follow the course definition's PLU ids, not the order items, so a PLU with
			// nothing ordered still gets a row.
			return course.getValues().size();
		}
		
		@Override
		public Object getItem(int position) {
			return course.getValues().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.course_row, parent, false);
				holder = new RowHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (RowHolder) convertView.getTag();
			}
			
			final String id = (String) getItem(position);
			final Plu plu = catalog.findPlu(id);
			holder.nameView.setText(plu.getName());
			
			// PluItem quantities are kept in thousandths, so a total of 3000 shows as "3 x".
			final int quantity = sumQuantity(courseItems, id) / 1000;
			holder.quantityView.setText(quantity > 0 ? quantity + " x" : null);
			holder.quantityView.setOnClickListener(v -> {
				ViewUtils.hideKeyboard(v);
				// Same rule as a long press on the list: the allergen dialog is skipped when the
				// order already holds this PLU or this course has some of it, unless the option
				// asks every time.
				if (!allergenAskEveryTime && (OrderTrack.getInstance().hasPlu(plu) || quantity != 0)) {
					promptQuantity(id);
				}
				else {
					new AllergenDialog(getContext(), plu, cancelled -> afterAllergen(id, cancelled)).show();
				}
			});
			
			final String path = App.getPluImagePath();
			if (path != null) {
				holder.image.setVisibility(View.VISIBLE);
				
				final File file = new File(path, App.pluImageName(plu.getId()));
				holder.image.setOnLongClickListener(v -> {
					final CharSequence[] entries;
					// The delete entry is offered only when a photo exists, so the which index
					// below maps 0 to camera, 1 to gallery and 2 to delete.
					if (file.exists()) {
						entries = new CharSequence[] {
								getString(R.string.camera), getString(R.string.gallery), getString(R.string.delete)
						};
					}
					else {
						entries = new CharSequence[] {
								getString(R.string.camera), getString(R.string.gallery)
						};
					}
					
					new AlertDialog.Builder(context).setTitle(plu.getName()).setIcon(android.R.drawable.ic_menu_camera).setItems(entries, (dialog, which) -> {
						dialog.dismiss();
						switch (which) {
							// Camera
							case 0: {
								Uri uri;
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									uri = Uri.fromFile(file);
								}
								else {
									uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
								}
								
								Intent intent = new Intent()
										.setAction(MediaStore.ACTION_IMAGE_CAPTURE)
										.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								
								// The capture activity is started only when some app can handle
								// it; otherwise the choice does nothing.
								if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
									pendingImageName = plu.getId();
									
									startActivityForResult(intent, CAMERA);
								}
								
								break;
							}
							
							// Gallery
							case 1: {
								pendingImageName = plu.getId();
								
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_PICK);
								intent.setType("image/jpeg");
								
								startActivityForResult(intent, GALLERY);
								break;
							}
							
							// Delete
							case 2: {
								if (file.delete()) {
									// Picasso caches by file, so the cached bitmap is dropped
									// before the row is redrawn without the photo.
									Picasso.get().invalidate(file);
									adapter.notifyDataSetChanged();
								}
								break;
							}
						}
					}).show();
					
					return true;
				});
				
				holder.image.setOnClickListener(v -> {
					ViewUtils.hideKeyboard(v);
					if (file.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						
						Uri uri;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							uri = Uri.fromFile(file);
						}
						else {
							uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
						}
						// The viewer app needs read permission on the content URI to open the
						// photo.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "image/jpeg");
						
						startActivity(intent);
					}
				});
				
				// Loads the photo into a 240x180 center crop of the row's image view.
				imageLoader.load(file).resize(240, 180).centerCrop().into(holder.image);
			}
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Each refresh of the rows also redraws the used/maximum label.
			super.notifyDataSetChanged();
			updateCountLabel();
		}
		
		private void afterAllergen(String id, boolean cancelled) {
			if (!cancelled) {
				promptQuantity(id);
			}
		}
		
		private class RowHolder {
			final ImageView image;
			final TextView categoryView, quantityView, nameView;
			
			private RowHolder(View view) {
				image = view.findViewById(R.id.image);
				nameView = view.findViewById(R.id.plu_name);
				categoryView = view.findViewById(R.id.category);
				quantityView = view.findViewById(R.id.quantity);
			}
		}
	}
	
	/**
	 * Factory method to create a new instance of {@link CourseListFragment2}
	 * @param index Course index.
	 * @param max Maximum quantity.
	 * @param base Base quantity.
	 * @return {@link CourseListFragment2} instance.
	 */
	public static CourseListFragment2 newInstance(int index, int max, int base) {
		// max is the course cap and base the quantity already counted against it; onCreate reads
		// these keys back.
		Bundle args = new Bundle();
		args.putInt("max_quantity", max);
		args.putInt("base_quantity", base);
		args.putInt("course_index", index);
		
		CourseListFragment2 fragment = new CourseListFragment2();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		File file;
		byte[] buffer;
		
		switch (request) {
			// Capture image
			case CAMERA: {
				// The camera wrote straight into the PLU's image file through EXTRA_OUTPUT, so
				// only the cached bitmap needs dropping.
				if (result == Activity.RESULT_OK) {
					file = new File(App.getPluImagePath(), App.pluImageName(pendingImageName));
					Picasso.get().invalidate(file);
					adapter.notifyDataSetChanged();
				}
				
				break;
			}
			
			// Get image from gallery
			case GALLERY: {
				if (result != Activity.RESULT_OK) {
					return;
				}
				
				file = new File(App.getPluImagePath(), App.pluImageName(pendingImageName));
				
				// The picked image is copied into this PLU's image file, replacing any
				// previous one; a partly written file is dropped.
				try (InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
					OutputStream outputStream = new FileOutputStream(file)) {
					// Copies in 4096-byte chunks until read returns -1 at end of stream.
					buffer = new byte[4096];
					int read;
					while ((read = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, read);
					}
					outputStream.flush();
				}
				catch (IOException e) {
					e.printStackTrace();
					file.delete();
				}
				
				Picasso.get().invalidate(file);
				adapter.notifyDataSetChanged();
				break;
			}
			
			case INSTRUCTION:
			case CONDIMENT:
			case MENU: {
				// An instruction, condiment or menu screen has returned, so the walk over new
				// items goes on.
				processPending(request);
				break;
			}
		}
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be a SetMenuActivity, because course data and item lists are read from it
		// in onCreate.
		activity = (SetMenuActivity) context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		catalog = ProgramConfig.instance();
		
		Bundle args = getArguments();
		assert args != null;
		maxQuantity = args.getInt("max_quantity", 99);
		courseIndex = args.getInt("course_index", 0);
		// With max 5 and base 2, three units can still be added.
		remainingQuantity = maxQuantity - args.getInt("base_quantity", 0);
		
		// course and courseItems come from the hosting SetMenuActivity, so items added here go
		// straight into that activity's list for this course.
		course = activity.getCourseDefinition(courseIndex);
		courseItems = activity.getCourseItems(courseIndex);
		
		SharedPreferences pref = App.getPreferences();
		instantQuantity = pref.getBoolean("instant_quantity", false);
		immediateCategory = pref.getBoolean("immediate_category_on_menu", false);
		// Catalog options are compared with "1", so a missing option counts as off.
		immediateCondiment = "1".equals(catalog.getOptions().get("imm_condiment_setmenu"));
		allergenAskEveryTime = "1".equals(catalog.getOptions().get("allergen_ask_every_time"));
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_list, container, false);
		infoView = view.findViewById(R.id.course_info);
		
		ListView listView = view.findViewById(R.id.plu_list);
		listView.setOnItemClickListener(this::handleItemClick);
		listView.setOnItemLongClickListener(this::handleItemLongClick);
		// The adapter is built here, after infoView is set, because its notifyDataSetChanged
		// writes to that label.
		listView.setAdapter(adapter = new PluAdapter(context));
		
		if (immediateCategory) {
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The default entry takes position 0, so the catalog category names start at spinner
			// position 1.
			categoryAdapter.add(getString(R.string.default_category));
			categoryAdapter.addAll(catalog.getCategoryNames());
			
			Spinner spinner = view.findViewById(R.id.change_category);
			spinner.setAdapter(categoryAdapter);
			spinner.setVisibility(View.VISIBLE);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedCategory = position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				
				}
			});
		}
		
		updateCountLabel();
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Dropped references stop the fragment holding the activity after detach.
		context = null;
		activity = null;
	}
	
	/**
	 * A long press always goes to the quantity picker, after the allergen dialog when it is
	 * needed, whatever the instant quantity option says.
	 */
	private boolean handleItemLongClick(AdapterView parent, View view, int position, long id) {
		ViewUtils.hideKeyboard(view);
		
		final String pluId = course.getValues().get(position);
		final Plu plu = catalog.findPlu(pluId);
		final int quantity = sumQuantity(courseItems, pluId) / 1000;
		if (!allergenAskEveryTime && (OrderTrack.getInstance().hasPlu(plu) || quantity != 0)) {
			promptQuantity(pluId);
		}
		else {
			new AllergenDialog(getContext(), plu, cancelled -> afterAllergenCheck(pluId, cancelled)).show();
		}
		
		return true;
	}
	
	private void handleItemClick(AdapterView parent, View view, int position, long id) {
		ViewUtils.hideKeyboard(view);
		selectPlu(position);
	}
	
	private void afterAllergenCheck(String pluId, boolean cancelled) {
		if (!cancelled) {
			promptQuantity(pluId);
		}
	}
	
	/**
	 * Selects a PLU item for the dish being ordered.
	 * @param position Item index.
	 */
	private void selectPlu(int position) {
		final String id = course.getValues().get(position);
		final Plu plu = catalog.findPlu(id);
		if (plu == null) {
			return;
		}
		
		final int quantity = sumQuantity(courseItems, id);
		// A PLU can be picked when units remain or when some of it is already ordered, which still
		// lets the user lower its quantity.
		if (remainingQuantity > 0 || quantity > 0) {
			final AllergenDialog.AllergenCallback callback = cancelled -> addInstantItem(plu, id, cancelled);
			// The allergen dialog is shown on the first pick of a PLU unless order items already
			// exist for it; with allergenAskEveryTime it is shown on every pick.
			if (allergenAskEveryTime || !OrderTrack.getInstance().hasPlu(plu) && quantity == 0) {
				new AllergenDialog(getContext(), plu, callback).show();
			}
			else {
				callback.onResult(false);
			}
		}
	}
	
	private void addInstantItem(Plu plu, String id, boolean cancelled) {
		if (cancelled) {
			return;
		}
		
		// In instant mode each confirmed tap adds one unit; once the cap is reached a tap only
		// refreshes the rows.
		if (instantQuantity) {
			if (remainingQuantity > 0) {
				--remainingQuantity;
				
				PluItem item = new PluItem(plu);
				// Course numbers on items are 1-based, while courseIndex is 0-based.
				item.setCourse(courseIndex + 1);
				item.setCategory(selectedCategory);
				courseItems.add(item);
				
				selectedItems.clear();
				// Only the item just added goes through the instruction and condiment screens.
				selectedItems.add(item);
				processPending(MENU);
			}
			
			adapter.notifyDataSetChanged();
		}
		else {
			promptQuantity(id);
		}
	}
	
	private boolean openCondimentGroup(PluItem item) {
		// The condiment screen opens only for PLUs with condiments and only if the item has no
		// condiment group yet, so returning through here does not open it twice.
		if (item.getMenuItem().getCondiments().size() > 0 && !item.hasCondimentGroup()) {
			OrderTrack.getInstance().setSelectedItem(item);
			
			Intent intent = new Intent(context, CondimentGroupActivity.class);
			intent.putExtra("title", item.getRemark() + "   " + item.getText());
			
			startActivityForResult(intent, CONDIMENT);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Puts up a quantity input dialog.
	 */
	private void promptQuantity(final String pluId) {
		final int quantity = sumQuantity(courseItems, pluId) / 1000;
		// The picker can reach the current quantity plus what remains; with 2 ordered and 3
		// remaining it runs 0 to 5, starting at 2, or at 1 when nothing is ordered yet.
		final int max = remainingQuantity + quantity;
		// Nothing ordered and nothing left means there is nothing to change.
		if (max == 0) {
			return;
		}
		
		NumberPickerDialog dialog = new NumberPickerDialog(context, 0, max, quantity == 0 ? 1 : quantity);
		dialog.setTitleRes(R.string.quantity).setCancelable(true);
		dialog.setOnValueSetListener((cancelled, value, price) -> applyQuantityChange(pluId, quantity, cancelled, value, price)).show();
	}
	
	private void applyQuantityChange(String pluId, int currentQuantity, boolean cancelled, int value, int price) {
		if (cancelled) {
			return;
		}
		
		final Plu plu = catalog.findPlu(pluId);
		final int diff = value - currentQuantity;
		// A lower value gives units back to the course, so remainingQuantity rises by the same
		// amount.
		remainingQuantity -= diff;
		
		if (diff > 0) {
			selectedItems.clear();
			
			for (int i = 0; i < diff; i++) {
				PluItem item = new PluItem(plu);
				item.setCourse(courseIndex + 1);
				item.setCategory(selectedCategory);
				if (diff > 1) {
					// With diff 3 the new items are marked 1/3, 2/3 and 3/3; a single item gets no
					// remark.
					item.setRemark((i + 1) + "/" + diff);
				}
				courseItems.add(item);
				
				selectedItems.add(item);
			}
			
			processPending(MENU);
		}
		else if (diff < 0) {
			int toReduce = -diff;
			
			// Units are taken from the newest items first: going from 3 to 1 on items of 1000 each
			// sets the last one to 0 (toReduce 2 to 1), then the one before it to 0, and stops.
			for (int i = courseItems.size(); i > 0; --i) {
				PluItem item = courseItems.get(i - 1);
				if (!item.getMenuItem().equals(plu)) {
					continue;
				}
				
				final int q = item.getQuantity() / 1000;
				if (q >= toReduce) {
					item.setQuantity((q - toReduce) * 1000);
					break;
				}
				else {
					item.setQuantity(0);
					toReduce -= q;
				}
			}
			
			// Remove any quantity 0 PLUs
			Iterator<PluItem> iterator = courseItems.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getQuantity() == 0) {
					iterator.remove();
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void processPending(int reqCode) {
		// With the option off the queue is never worked through, and the empty check also ends the
		// recursion below.
		if (!immediateCondiment || selectedItems.isEmpty()) {
			return;
		}
		
		// A CONDIMENT result falls through to the removal below, since condiments are the last
		// step for an item.
		switch (reqCode) {
			// Come back from instruction activity: condiments come next
			case INSTRUCTION: {
				// Back from instructions, only the condiment screen can still be needed for the
				// same item.
				if (openCondimentGroup(selectedItems.get(0))) {
					return;
				}
				break;
			}
			
			// New item: instructions first, then condiments
			case MENU: {
				PluItem item = selectedItems.get(0);
				// The short-circuit opens at most one screen per call; its result brings control
				// back here.
				if (openInstructions(item) || openCondimentGroup(item)) {
					return;
				}
				break;
			}
		}
		
		// The first item is done, continue with the next one
		selectedItems.remove(0);
		processPending(MENU);
	}
	
	private boolean openInstructions(PluItem item) {
		// Instructions are needed when the PLU has a cooking group and the item has no custom
		// child yet.
		if (item.getMenuItem().getCookingGroup() > 0 && !item.hasCustomChild()) {
			OrderTrack.getInstance().setSelectedItem(item);
			
			Intent intent = new Intent(context, InstructionActivity.class);
			intent.putExtra("title", item.getRemark() + "   " + item.getText());
			
			startActivityForResult(intent, INSTRUCTION);
			return true;
		}
		else {
			return false;
		}
	}
	
	private void updateCountLabel() {
		// Shows units used against the cap, for example "2 / 5" with max 5 and 3 remaining.
		infoView.setText(String.format(Locale.US, "%d / %d", maxQuantity - remainingQuantity, maxQuantity));
	}
	
	/**
	 * Returns the raw total in thousandths for items whose PLU id matches; callers divide by 1000
	 * to get units, and an empty list gives 0.
	 */
	private int sumQuantity(List<PluItem> items, String pluId) {
		int total = 0;
		for (PluItem item : items) {
			if (item.getMenuItem().getId().equals(pluId)) {
				total += item.getQuantity();
			}
		}
		
		return total;
	}
}
