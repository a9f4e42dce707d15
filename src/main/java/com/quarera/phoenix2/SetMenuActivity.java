package com.quarera.phoenix2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.OptionGroup;
import app.model.ProgramConfig;
import app.model.Plu;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;
import base.BaseActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick items for each course of a set menu. Each course is one ViewPager page, and
 * the result is added as children of the selected PluItem.
 */
public class SetMenuActivity extends BaseActivity
{
	private PluItem setMenuItem;
	private OptionGroup menuDefinition;
	private Fragment[] pages;
	private final List<List<PluItem>> courseLists = new ArrayList<>();
	private final List<PluItem> pendingItems = new ArrayList<>();
	private ProgramConfig menuManager;

	private Comparator<PluItem> comparator =
			(item, other) -> compareItems(item, other);

	/**
	 * Drops course values that name an item missing from the model, so later lookups by id never
	 * return null.
	 */
	private void removeUnknownItems()
	{
		for (int i=0; i<menuDefinition.getSlotCount(); ++i)
		{
			OptionGroup.Choice course = menuDefinition.getChoice(i);
			if (course != null)
			{
				List<String> list = course.getValues();
				for (int j=0; j<list.size(); ++j)
				{
					Plu plu = menuManager.findPlu(list.get(j));
					if (plu == null)
					{
						list.remove(j);
						--j;	// the next entry has moved into this slot
					}
				}
			}
		}
	}

	// sum the quantity of the items already ordered in the given course
	private int countOrderedQuantity(List<OrderItem> list, int course)
	{
		// Quantities here are in thousandths, the same scale as PluItem quantities. Course numbers
		// on items are 1-based, course indexes are 0-based.
		int quantity = 0;
		if (list != null)
		{
			for (OrderItem orderItem : list)
			{
				if (orderItem instanceof PluItem && !orderItem.isDeleted())
				{
					PluItem pluItem = (PluItem) orderItem;
					if (pluItem.getCourse() == course + 1)
						quantity += pluItem.getQuantity();
				}
			}
		}
		return quantity;
	}

	private PagerAdapter createPagerAdapter()
	{
		return new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return menuDefinition.getChoice(position).getLabel();
			}

			@Override
			public Fragment getItem(int position)
			{
				return pages[position];
			}
		};
	}

	/**
	 * Orders by course first, then by the item's position in that course's definition. An id not
	 * in the definition gets indexOf -1 and sorts first.
	 */
	private int compareItems(PluItem item, PluItem other)
	{
		int result = item.getCourse() - other.getCourse();
		if (result == 0)
		{
			List<String> value = menuDefinition.getChoice(item.getCourse() - 1).getValues();
			result = value.indexOf(item.getMenuItem().getId()) - value.indexOf(other.getMenuItem().getId());
		}
		return result;
	}

	private void onOkButtonClick(View view)
	{
		processOkAction((Button) view);
	}

	private void processOkAction(Button okButton)
	{
		// Disabled so a second tap cannot add the children twice.
		okButton.setEnabled(false);

		// when set, instructions and condiments are not asked for here
		boolean immediateCondiment = "1".equals(menuManager.getOptions().get("imm_condiment_setmenu"));

		pendingItems.clear();
		for (int i=0; i<courseLists.size(); ++i)
		{
			List<PluItem> items = courseLists.get(i);
			Collections.sort(items, comparator);
			for (PluItem item : items)
			{
				setMenuItem.addChild(item);
				Plu plu = item.getMenuItem();
				// Items with cooking groups or condiment groups still need configuring. They
				// are processed one at a time, in sorted order.
				if (plu.getCookingGroup() > 0 || plu.getCondiments().size() > 0)
					pendingItems.add(item);
			}
		}

		if (!immediateCondiment && pendingItems.size() > 0)
		{
			labelCourseSequence(pendingItems);
			if (startInstruction(pendingItems.get(0)) || startCondimentGroup(pendingItems.get(0)))
				return;
		}

		setResult(RESULT_OK, getIntent());
		finish();
	}

	private boolean startCondimentGroup(PluItem pluItem)
	{
		if (pluItem.getMenuItem().getCondiments().size() > 0 && !pluItem.hasCondimentGroup())
		{
			OrderTrack.getInstance().setSelectedItem(pluItem);

			Intent intent = new Intent(this, CondimentGroupActivity.class);
			intent.putExtra("title", pluItem.getRemark() + "   " + pluItem.getText());
			startActivityForResult(intent, 2);
			return true;
		}

		return false;
	}

	private boolean startInstruction(PluItem pluItem)
	{
		if (pluItem.getMenuItem().getCookingGroup() > 0 && !pluItem.hasCustomChild())
		{
			OrderTrack.getInstance().setSelectedItem(pluItem);

			Intent intent = new Intent(this, InstructionActivity.class);
			intent.putExtra("title", pluItem.getRemark() + "   " + pluItem.getText());
			startActivityForResult(intent, 1);
			return true;
		}

		return false;
	}

	// example: "1/2", "2/2" for a run of 2 identical items
	private void labelCourseSequence(List<PluItem> list)
	{
		List<PluItem> sequence = new ArrayList<>();

		for (PluItem item : list)
		{
			if (!sequence.isEmpty() && !item.getMenuItem().equals(sequence.get(0).getMenuItem()))
			{
				int total = sequence.size();
				if (total > 1)
				{
					for (int j=0; j<total; ++j)
						sequence.get(j).setRemark((j+1) + "/" + total);
				}

				sequence.clear();
			}
			sequence.add(item);
		}

		int total = sequence.size();
		if (total > 1)
		{
			for (int j=0; j<total; ++j)
				sequence.get(j).setRemark((j+1) + "/" + total);
		}
	}

	public OptionGroup.Choice getCourseDefinition(int id)
	{
		return menuDefinition.getChoice(id);
	}

	public List<PluItem> getCourseItems(int id)
	{
		return courseLists.get(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is instructions: afterwards the same item may still need condiments. Request 2
		// is condiments, so the head item is then done. Other codes are ignored.
		switch (requestCode)
		{
			case 1:
				if (startCondimentGroup(pendingItems.get(0)))
					return;
			case 2:
				break;
			default:
				return;
		}

		pendingItems.get(0).setRemark(null);	// item is fully configured, therefore clean up
		pendingItems.remove(0);

		if (pendingItems.size() > 0 && (startInstruction(pendingItems.get(0)) || startCondimentGroup(pendingItems.get(0))))
			return;

		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// disable the back button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// default result is cancelled
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);

		// On recreation after process death the in-memory order state is gone, so the activity
		// closes with the cancelled result.
		if (savedInstanceState != null)
		{
			finish();
			return;
		}

		setContentView(R.layout.activity_set_menu);

		setMenuItem = (PluItem) OrderTrack.getInstance().getSelectedItem();

		Toolbar toolbar = findViewById(R.id.toolbar);
		// Quantity is stored times 1000, so 2000 is shown as "2 x ...".
		toolbar.setTitle((setMenuItem.getQuantity() / 1000) + " x " + setMenuItem.getText());
		setSupportActionBar(toolbar);

		findViewById(R.id.ok_button).setOnClickListener(this::onOkButtonClick);

		// access the data model which includes definitions for all set menus
		menuManager = ProgramConfig.instance();

		// get the current set menu's definition according to its id
		menuDefinition = menuManager.getSetMenus().get(setMenuItem.getSetMenu() - 1);

		// ensure that the menu does not list any items that are missing from the model
		removeUnknownItems();

		// check if any of the courses already have items
		int count = menuDefinition.getSlotCount();
		int[] quantity = new int[count];
		int initialCourse = -1;
		for (int i=0; i<count; ++i)
		{
			// prepare a list to store choices that relate to the current course
			courseLists.add(new ArrayList<>());

			OptionGroup.Choice definition = menuDefinition.getChoice(i);
			if (definition != null && definition.getValues().size() > 0)
			{
				// The choice's max is the per-set quota. For example, max 2 with quantity 3000 allows
				// 6 items. A zero quota means 99.
				quantity[i] = definition.getMax() * (setMenuItem.getQuantity() / 1000);
				if (quantity[i] == 0)
					quantity[i] = 99;	// no quota defined, allow up to 99

				// reduce by how many items already allocated in this course
				int allocated = countOrderedQuantity(setMenuItem.getChildren(), i) / 1000;
				quantity[i] -= allocated;

				// initialCourse ends up as the first empty course that comes after the last course
				// already holding items. If the last defined course has items, it stays -1.
				if (allocated == 0)
				{
					if (initialCourse == -1)
						initialCourse = i;
				}
				else
				{
					// this course already has items
					initialCourse = -1;
				}
			}
		}

		// Every course is filled or none is usable. For a pickup the selection is accepted
		// straight away without showing pages.
		if (initialCourse < 0)
		{
			if (intent.getBooleanExtra("pickup", false))
			{
				setResult(RESULT_OK, intent);
				finish();
				return;
			}

			initialCourse = 0;
		}

		// create a fragment to manage the layout for each course
		boolean imageMode = App.getPreferences().getBoolean("tile_button", false);
		pages = new Fragment[count];
		for (int i=0; i<count; ++i)
		{
			// Unlike the loop above, this reads getChoice(i) without a null check, so every slot
			// must have a choice.
			int quota = menuDefinition.getChoice(i).getMax() * (setMenuItem.getQuantity() / 1000);
			if (quota == 0)
				quota = 99;	// no quota defined, allow up to 99

			int subtotal = countOrderedQuantity(setMenuItem.getChildren(), i) / 1000;
			if (imageMode)
				pages[i] = SetMenuCourseFragment.newInstance(i, quota, subtotal);
			else
				pages[i] = CourseListFragment2.newInstance(i, quota, subtotal);
		}

		// setting up the adapter
		TabLayout tabLayout = findViewById(R.id.tab_layout);
		ViewPager viewPager = findViewById(R.id.pager);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.setAdapter(createPagerAdapter());
		// Only a saved set menu jumps to the first unfilled course. A new one opens on the first
		// tab.
		viewPager.setCurrentItem(setMenuItem.isSaved() ? initialCourse : 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
