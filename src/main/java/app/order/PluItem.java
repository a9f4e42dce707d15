/*
 * Models one menu item line in an order, with quantity kept in thousandths of a unit and a tree of
 * child items such as condiments, set menu courses and instructions. addChild gives children the
 * parent's category and complimentary flag and keeps them sorted. linkItem groups equal plain
 * items so that totals, split allocation and remaining counts span the whole group. Labels, text
 * and the XML sent for the order come from indexes into the shared ProgramConfig lists, most of
 * them stored 1-based with 0 for none.
 */
package app.order;

import app.model.Category;
import app.model.Course;
import app.model.OptionGroup;
import app.model.ProgramConfig;
import app.model.Plu;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PluItem extends OrderItem implements Splittable {
	/** The stored form keeps this id and the field names. */
	private static final long serialVersionUID = -8174927549953479033L;

	private Plu menuItem;		// what is being ordered
	private ArrayList<OrderItem> children;
	/**
	 * Head of the link group when another item's linkItem added this one; null for a group head or
	 * an unlinked item.
	 */
	private PluItem parent2;
	private int quantity;		// quantity * 1000
	private int allocated;		// quantity allocated by split
	private boolean voided;		// mutually exclusive with pending
	private boolean pending;
	private int price = -1;		// item price, less than zero means default
	private int category;		// menu category, 0 means default from the menu item
	private boolean complimentary;
	private int modifier;		// modifier message index + 1, 0 for none
	private int linkPlu;		// link PLU group index + 1, 0 for none
	private int priority;		// selection priority for sort
	private boolean condiment;
	private int condimentIndex;	// condiment group index + 1, 0 for none
	private int course;			// set menu course index + 1, 0 for none
	/**
	 * Holds the seat number read and written by getSeatNumber and setSeatNumber.
	 */
	private int timeSlot;
	private Date date;
	private int subsidiary;
	/**
	 * Plain items linked to this one, created on the first successful linkItem; their quantities
	 * and allocations count into this item's totals.
	 */
	private ArrayList<PluItem> linkedItems;
	private String note;

	public PluItem() {
		// 1000 is one whole unit. No menu item is set, so the methods that read menuItem need
		// setMenuItem first.
		setQuantity(1000);
	}

	public PluItem(Plu plu) {
		setMenuItem(plu);
		// setMenuItem runs first so the category defaults from the menu item.
		quantity = 1000;
	}

	public PluItem(Plu plu, int value) {
		setMenuItem(plu);
		quantity = value;
	}

	/**
	 * Chooses by option: when decimal_qty_entry is "0" the fraction is dropped, so 2500 gives "2".
	 * Otherwise, when zero_suppress_dec_qty is "0", 2500 gives "2.500". Any other value, including
	 * a missing option, gives "2.5".
	 */
	public static String formatQuantity(int quantity) {
		ProgramConfig config = ProgramConfig.instance();
		if ("0".equals(config.getOptions().get("decimal_qty_entry"))) {
			return String.valueOf(quantity / 1000);
		} else if ("0".equals(config.getOptions().get("zero_suppress_dec_qty"))) {
			return new DecimalFormat("0.000").format(quantity / 1000.0);
		} else {
			return new DecimalFormat("0.###").format(quantity / 1000.0);
		}
	}

	/**
	 * Whole units of a quantity in thousandths, fraction dropped: the caller adds 999 to round up.
	 */
	public static String formatCount(int quantity) {
		return String.valueOf(quantity / 1000);
	}

	// compare two arbitrary items for sort order
	private static int compareItems(boolean standard, OrderItem a, OrderItem b) {
		int x = a instanceof PluItem ? 1 : 0;
		int y = b instanceof PluItem ? 1 : 0;
		if (x == 1 && y == 1) {
			// both menu items: order by condiment flag, priority and link group
			PluItem ma = (PluItem)a;
			PluItem mb = (PluItem)b;
			x += ma.isCondiment() ? 1 : 0;
			y += mb.isCondiment() ? 1 : 0;
			if (!standard) {
				x += ma.getPriority() * 10;
				y += mb.getPriority() * 10;
			}
			x += ma.getLinkPlu() * 50;
			y += mb.getLinkPlu() * 50;
		} else if (standard) {
			// otherwise keep the order when standard, else other items come first
			return 0;
		}
		return x - y;
	}

	/**
	 * Takes up to this item's own quantity and returns what is left for the next item. With
	 * quantity 2000 and amount 3000, allocated becomes 2000 and 1000 is returned.
	 */
	private int allocateAmount(int amount) {
		allocated = Math.min(quantity, amount);
		return amount - allocated;
	}

	/**
	 * Test if this item is saved, active and has no parent, children or links.
	 */
	public boolean isPlainItem() {
		return isSaved() &&
			!isDeleted() && getParent() == null &&
			children == null && linkedItems == null && parent2 == null;
	}

	public boolean isVoided() {
		return voided;
	}

	/**
	 * Clears only this item's own references; items that were in the list keep their parent2.
	 */
	public void clearLinks() {
		linkedItems = null;
		parent2 = null;
	}

	/**
	 * Link an equal plain item to this one; returns true if the items match.
	 */
	public boolean linkItem(PluItem item) {
		// Only a different plain item with the same menu item, price, seat number, modifier,
		// category and complimentary flag links; a repeat link still returns true without adding
		// twice.
		if (this != item && item.isPlainItem() &&
			menuItem.getId().equals(item.getMenuItem().getId()) &&
			price == item.getPrice() &&
			timeSlot == item.getSeatNumber() &&
			modifier == item.getModifier() &&
			category == item.getCategory() &&
			complimentary == item.isComplimentary()) {
			// Setting item.parent2 makes the item no longer plain, so it cannot join a second
			// group.
			if (linkedItems == null) {
				linkedItems = new ArrayList<PluItem>();
			}
			if (!linkedItems.contains(item)) {
				item.parent2 = this;
				linkedItems.add(item);
			}
			return true;
		}
		return false;
	}

	public String getNote() {
		return note;
	}

	public int getCategory() {
		return category;
	}

	public int getCondimentIndex() {
		return condimentIndex;
	}

	public int getPriority() {
		return priority;
	}

	public PluItem getLinkParent() {
		return parent2;
	}

	/**
	 * A head of 1000 with two linked items of 1000 each gives 3000.
	 */
	public int getTotalQuantity() {
		int total = quantity;
		if (linkedItems != null) {
			for (PluItem item : linkedItems) {
				total += item.quantity;
			}
		}
		return total;
	}

	public int getCourse() {
		return course;
	}

	public Date getDate() {
		return date;
	}

	public int getLinkPlu() {
		return linkPlu;
	}

	public int getModifier() {
		return modifier;
	}

	public Plu getMenuItem() {
		return menuItem;
	}

	public int getPrice() {
		return price;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getSeatNumber() {
		return timeSlot;
	}

	/**
	 * Only a top-level item reports its menu item's set menu; a child always returns 0.
	 */
	public int getSetMenu() {
		int setMenu = 0;
		if (getParent() == null) {
			setMenu = getMenuItem().getSetMenu();
		}
		return setMenu;
	}

	public int getSubsidiary() {
		return subsidiary;
	}

	public boolean hasActiveChild() {
		if (children != null) {
			for (OrderItem item : children) {
				if (!item.isDeleted()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasCondimentGroup() {
		if (children != null) {
			for (OrderItem item : children) {
				if (item instanceof PluItem) {
					PluItem child = (PluItem)item;
					if (child.getCondimentIndex() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean hasCustomChild() {
		if (children != null) {
			for (OrderItem item : children) {
				if (item instanceof InstructionItem) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isComplimentary() {
		return complimentary;
	}

	public boolean isCondiment() {
		return condiment;
	}

	/**
	 * Adds the allocations of linked items to this item's own, matching getRemaining and allocate.
	 */
	@Override public int getAllocated() {
		int value = allocated;
		if (linkedItems != null) {
			for (PluItem item : linkedItems) {
				value += item.allocated;
			}
		}
		return value;
	}

	public boolean isLinked() {
		return linkedItems != null || parent2 != null;
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Recurses through PluItem children so the whole subtree becomes complimentary; other children
	 * are not changed.
	 */
	public void markComplimentary() {
		complimentary = true;
		if (getChildren() != null) {
			for (OrderItem item : getChildren()) {
				if (item instanceof PluItem) {
					((PluItem)item).markComplimentary();
				}
			}
		}
	}

	/**
	 * With quantity 3000 and allocated 1000, plus one linked item of 1000 with nothing allocated,
	 * the result is 3000.
	 */
	@Override public int getRemaining() {
		int value = quantity - allocated;
		if (linkedItems != null) {
			for (PluItem item : linkedItems) {
				value += item.quantity - item.allocated;
			}
		}
		return value;
	}

	public void setNote(String text) {
		note = text;
	}

	/**
	 * 0 selects the menu item's category. The result passes down recursively to condiment children
	 * and condiment-group children, so they always share the parent's category.
	 */
	public void setCategory(int cat) {
		category = cat == 0 ? menuItem.getCategory() : cat;
		if (children != null) {
			for (OrderItem child : children) {
				if (child instanceof PluItem) {
					PluItem gChild = (PluItem)child;
					if (gChild.isCondiment() || gChild.getCondimentIndex() != 0) {
						gChild.setCategory(category);
					}
				}
			}
		}
	}

	/**
	 * Deleted items, and deleted children, are not copied; ids, linked items, split, date, seat number
	 * and note are left out.
	 */
	@Override public OrderItem copy() {
		if (isDeleted()) {
			return null;
		}
		// The constructor defaults the category from the menu item; the copied category below then
		// overrides it.
		PluItem copy = new PluItem(menuItem, quantity);
		copy.condimentIndex = condimentIndex;
		copy.linkPlu = linkPlu;
		copy.course = course;
		copy.priority = priority;
		copy.condiment = condiment;
		copy.modifier = modifier;
		copy.category = category;
		copy.price = price;
		// The flag is set before children are added, so the child list's add marks each copied
		// PluItem child complimentary as well.
		copy.complimentary = complimentary;

		List<OrderItem> children = getChildren();
		if (children != null) {
			for (OrderItem item : children) {
				OrderItem child = item.copy();
				if (child != null) {
					copy.addChild(child);
				}
			}
		}
		return copy;
	}

	//--------------------------------------------------
	// OrderItem interface

	@Override public List<OrderItem> getChildren() {
		return children;
	}

	//--------------------------------------------------
	// Splittable interface

	@Override public void allocate(int quantity) {
		quantity = allocateAmount(quantity);
		if (linkedItems != null) {
			for (PluItem item : linkedItems) {
				quantity = item.allocateAmount(quantity);
			}
		}
	}

	//--------------------------------------------------

	public void setCondiment(boolean val) {
		condiment = val;
	}

	public void setCondimentIndex(int value) {
		condimentIndex = value;
	}

	public void setPriority(int value) {
		priority = value;
	}

	public void setCourse(int value) {
		course = value;
	}

	public void setDate(Date value) {
		date = value;
	}

	//--------------------------------------------------

	@Override public String getLabel() {
		// Only a PluItem parent is expected here; any other parent type fails the cast.
		PluItem parent = (PluItem)getParent();
		ProgramConfig config = ProgramConfig.instance();
		String text = "";
		if (parent == null) {
			// For a top level item the menu item's set menu value picks the set menu, 1-based.
			int setMenu = menuItem.getSetMenu();
			// 0 means no set menu and leaves the label empty.
			if (setMenu > 0) {
				List<OptionGroup> groups = config.getSetMenus();
				text = groups.get(setMenu - 1).getName();
			}
		} else {
			// test if set menu first
			int setMenu = parent.getSetMenu();
			// Inside a set menu the 1-based course picks the choice label. The remaining branches
			// are checked only when this is not a set menu course.
			if (setMenu > 0 && course > 0) {
				List<OptionGroup> groups = config.getSetMenus();
				OptionGroup group = groups.get(setMenu - 1);
				OptionGroup.Choice choice = group.getChoice(course - 1);
				if (choice != null) {
					text = choice.getLabel();
				}
			} else {
				// then condiment group, condiment or link group
				if (condimentIndex > 0) {
					List<Category> groups = config.getCondimentGroups();
					text = groups.get(condimentIndex - 1).getName();
				} else if (isCondiment()) {
					text = App.getAppContext().getString(R.string.condiment);
				} else if (linkPlu > 0) {
					List<Course> groups = config.getLinkPluGroups();
					text = groups.get(linkPlu - 1).getName();
				}
			}
		}
		return text;
	}

	public void setVoided(boolean value) {
		voided = value;
		// Voided and pending exclude each other; setting one clears the other.
		if (voided) {
			pending = false;
		}
	}

	/**
	 * Get displayable item description
	 */
	@Override public String getText() {
		// The 1-based modifier selects a choice among the configured message groups. When no
		// message is found, the plain menu item name is used.
		if (modifier > 0) {
			ProgramConfig config = ProgramConfig.instance();
			List<String>[] messageGroups = config.getModMessages();
			String message = menuItem.getChoice(modifier - 1, messageGroups);
			if (message != null) {
				return message + " " + menuItem.getName();
			}
		}
		return menuItem.getName();
	}

	public void setLinkPlu(int value) {
		linkPlu = value;
	}

	public void setModifier(int value) {
		modifier = value;
	}

	public void setMenuItem(Plu plu) {
		// The category is defaulted only while it is still 0, so an explicit category survives a
		// later setMenuItem.
		menuItem = plu;
		// default category from the menu item
		if (category == 0) {
			category = plu.getCategory();
		}
	}

	public void setPrice(int value) {
		price = value;
	}

	@Override public void clearDeleted() {
		// Drops the note, which toXml otherwise sends as a cancelled entry for a deleted saved
		// item.
		note = null;
		super.clearDeleted();
	}

	public void setQuantity(int value) {
		quantity = value;
	}

	public void setSeatNumber(int value) {
		timeSlot = value;
	}

	public void setPending(boolean value) {
		pending = value;
		if (pending) {
			voided = false;
		}
	}

	public void setSubsidiary(int value) {
		subsidiary = value;
	}

	@Override public String toString() {
		return menuItem.toString();
	}

	@Override public String toXml() {
		StringBuilder xml = new StringBuilder();
		// A deleted item that was never saved writes nothing, and neither do its children. A saved
		// one writes only a delete element plus its note.
		if (isDeleted()) {
			if (isSaved()) {
				xml.append(String.format(
					Locale.US, "<plu id=\"%d\" delete=\"true\">%s</plu>\n", getId(), menuItem.getId()));
				if (note != null) {
					xml.append(String.format("<nonadd id=\"0\" canceled=\"true\">%s</nonadd>\n", ServerRequestTask.escapeXml(note)));
				}
			}
		} else {
			xml.append(String.format(Locale.US, "<plu id=\"%d\" quantity=\"%d\"", getId(), getQuantity()));
			if (price >= 0) {
				xml.append(String.format(Locale.US, " price=\"%d\"", price));
			}
			// The category is sent only for an unsaved item, and only when it differs from the
			// menu item's own.
			if (!isSaved() && category != menuItem.getCategory()) {
				xml.append(String.format(Locale.US, " category=\"%d\"", category));
			}
			if (getModifier() > 0) {
				xml.append(String.format(Locale.US, " modifier=\"%d\"", modifier));
			}
			if (isComplimentary()) {
				xml.append(" complimentary=\"true\"");
			}
			if (getSubsidiary() > 0) {
				xml.append(String.format(Locale.US, " subsidiary=\"%d\"", getSubsidiary()));
			}
			// Only the first of condiment, link group, course, condiment group or split applies,
			// so an item never carries two of these attributes.
			if (isCondiment()) {
				xml.append(" condiment=\"true\">");
			} else if (getLinkPlu() > 0) {
				xml.append(" linkPlu=\"true\">");
			} else if (getCourse() > 0) {
				xml.append(String.format(Locale.US, " course=\"%d\">", getCourse()));
			} else if (getCondimentIndex() > 0) {
				xml.append(String.format(Locale.US, " condimentGroup=\"%d\">", getCondimentIndex()));
			} else if (getAllocated() > 0) {
				xml.append(String.format(Locale.US, " split=\"%d\">", getAllocated()));
			} else {
				xml.append('>');
			}
			xml.append(menuItem.getId());
			xml.append("</plu>\n");
			// Children follow the item as separate elements, written recursively.
			if (children != null) {
				for (OrderItem item : children) {
					xml.append(item.toXml());
				}
			}
		}
		return xml.toString();
	}

	public void addChild(OrderItem child) {
		child.setParent(this);
		if (child instanceof PluItem) {
			PluItem gChild = (PluItem)child;
			if (gChild.isCondiment() || gChild.getCondimentIndex() > 0) {
				// Condiment children take this item's category, recursively through setCategory.
				gChild.setCategory(category);
			}
		}
		if (children == null) {
			// The overridden add methods record the added item as the track's last item and mark a
			// PluItem complimentary while this parent is.
			children = new ArrayList<OrderItem>() {
				@Override public void add(int location, OrderItem object) {
					OrderTrack.setLastItem(object);
					if (complimentary && object instanceof PluItem) {
						((PluItem)object).markComplimentary();
					}
					super.add(location, object);
				}

				@Override public boolean add(OrderItem object) {
					OrderTrack.setLastItem(object);
					if (complimentary && object instanceof PluItem) {
						((PluItem)object).markComplimentary();
					}
					return super.add(object);
				}
			};
		}
		children.add(child);
		ProgramConfig config = ProgramConfig.instance();
		// A value of "1" keeps non-menu children in insertion order. Any other value moves them
		// ahead of menu items and weighs priority too. Collections.sort is stable, so ties keep
		// insertion order.
		final boolean standard = "1".equals(config.getOptions().get("multi_plu_ind_cond"));
		Collections.sort(children, (a, b) -> compareItems(standard, a, b));
	}

	/**
	 * Merging needs the same Plu instance (compared by reference), no choices on it, the same
	 * category and no condiments on the menu item.
	 */
	public boolean canMergeWith(PluItem item) {
		if (item != null) {
			Plu plu = item.getMenuItem();
			if (plu == menuItem) {
				if (!menuItem.hasChoices()) {
					if (item.getCategory() == category) {
						return menuItem.getCondiments().isEmpty();
					}
				}
			}
		}
		return false;
	}
}
