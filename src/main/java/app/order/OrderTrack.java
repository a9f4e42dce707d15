/*
 * Keeps the order being entered as a process-wide singleton: a list of OrderItem entries, a Bill
 * journal, the selected item and a number. The list overrides add and clear so that each single
 * add records the newest item in the static lastItem, which findOpenItem inspects; addAll and
 * remove leave it unchanged. save and load round-trip the instance through Java serialization in
 * the private file track.dat, and load then deletes that file. Most queries skip deleted entries,
 * and quantity counts consider only unsaved PLU items.
 */
package app.order;

import android.content.Context;

import app.model.Destination;
import app.model.Plu;

import util.Logger;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class OrderTrack implements java.io.Serializable {

	/** The stored form keeps this id and the field names. */
	private static final long serialVersionUID = 9196069147908565815L;
	private static OrderTrack instance = new OrderTrack();

	private final Bill journal = new Bill();
	/**
	 * Being static, this field is not serialized and is not restored by load.
	 */
	private static OrderItem lastItem;
	private int orderNumber;
	private OrderItem selectedItem;

    private final List<OrderItem> items = new ArrayList<OrderItem>() {
    	@Override
        public void add(int position, OrderItem o) {
            setLastItem(o);
            super.add(position, o);
        }

		@Override
        public boolean add(OrderItem o) {
            setLastItem(o);
            return super.add(o);
        }

		@Override
        public void clear() {
            setLastItem(null);
            super.clear();
        }
    };

	private OrderTrack() {
	}

	/**
	 * Marks every voided PluItem whose category equals seqno, at any depth. Recursion goes only
	 * into the children of PluItems.
	 */
	private void markItemsPending(List<OrderItem> items, int seqno) {
		if (items != null) {
			for (OrderItem item : items) {
				if (item instanceof PluItem) {
					PluItem pitem = (PluItem) item;
					if (pitem.isVoided() && pitem.getCategory() == seqno) {
						pitem.setPending(true);
					}
					markItemsPending(pitem.getChildren(), seqno);
				}
			}
		}
	}

	public static void setLastItem(OrderItem last) {
		lastItem = last;
	}

	/**
	 * Deleted PLU items are skipped together with all of their children.
	 */
	private boolean containsPlu(Plu plu, List<OrderItem> items) {
		if (items != null) {
			for (OrderItem item : items) {
				if (!item.isDeleted() && item instanceof PluItem) {
					PluItem pitem = (PluItem) item;
					if (plu.equals(pitem.getMenuItem()) || containsPlu(plu, pitem.getChildren())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static OrderTrack getInstance() {
		return instance;
	}

	/**
	 * Tracks the smallest category among voided PluItems in the tree. For example, voided
	 * categories 5 and 3 give 3, and no match returns the starting value unchanged.
	 */
	private int findMinSeq(List<OrderItem> items, int min) {
		if (items != null) {
			for (OrderItem item : items) {
				if (item instanceof PluItem) {
					PluItem pitem = (PluItem) item;
					if (pitem.isVoided() && pitem.getCategory() < min) {
						min = pitem.getCategory();
					}
					min = findMinSeq(pitem.getChildren(), min);
				}
			}
		}
		return min;
	}

	public static OrderItem getLastItem() {
		return lastItem;
	}

	/**
	 * Returns the last added item if it is a new, still open PLU item.
	 *
	 * @return The PLU item, or null.
	 */

	public static PluItem findOpenItem() {
		OrderItem item = lastItem;
		if (item != null && item instanceof PluItem) {
			PluItem pitem = (PluItem) item;
			// Open means unsaved, not deleted, price -1 and set menu, course and condiment index
			// all 0.
			return !pitem.isSaved() && !pitem.isDeleted() && pitem.getPrice() == -1 &&
				pitem.getSetMenu() == 0 && pitem.getCourse() == 0 && pitem.getCondimentIndex() == 0 ? pitem : null;
		} else {
			return null;
		}
	}

	public static void load(Context context) {
		Logger.log(null, "Track load");
		try (FileInputStream fis = context.openFileInput("track.dat");
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			// The static instance is replaced, so a caller still holding the object from an
			// earlier getInstance keeps the old one. If reading fails, the current instance stays.
			instance = (OrderTrack) ois.readObject();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		// The file is deleted whether or not reading succeeded, so the same state cannot be loaded
		// twice.
		context.deleteFile("track.dat");
	}

	/**
	 * Writes the order to the file that load() reads, when the screen may be recreated.
	 */
	public static void save(Context context) {
		try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput("track.dat", Context.MODE_PRIVATE))) {
			oos.writeObject(instance);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void markPending(int seqno) {
		markItemsPending(items, seqno);
	}

	public void clear() {
		items.clear();
		journal.reset();
		selectedItem = null;
	}

	public boolean hasPlu(Plu plu) {
		return containsPlu(plu, items);
	}

	public OrderItem getSelectedItem() {
		return selectedItem;
	}

	public int getClerk() {
		return orderNumber;
	}

	public PluItem findPluItem(Plu plu) {
		PluItem found = null;
		// The loop does not stop at the first match, so the last matching unsaved, undeleted item
		// in list order wins.
		for (OrderItem item: items) {
			if (item instanceof PluItem
				&& !item.isDeleted() && !item.isSaved()) {
				PluItem pitem = (PluItem) item;
				if (plu.getId().equals(pitem.getMenuItem().getId())) {
					found = pitem;
				}
			}
		}
		return found;
	}

	/**
	 * Returns the quantity of the specified item.
	 *
	 * @param plu PLU.
	 * @return Quantity.
	 */

	public int countPluQuantity(Plu plu) {
		return countQuantity(items, plu);
	}

	public int getDestinationCode() {
		int dest = 0;
		for (OrderItem item: items) {
			if (!item.isDeleted()) {
				// A later live destination overrides an earlier one, and 0 is returned when there
				// is none.
				if (item instanceof DestinationItem) {
					Destination d = ((DestinationItem) item).getDestination();
					dest = d.getCode();
				}
			}
		}
		return dest;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	public Bill getJournal() {
		return journal;
	}

	public int getMinSeq() {
		// Integer.MAX_VALUE marks "no voided item" and is reported as 0.
		int n = findMinSeq(items, Integer.MAX_VALUE);
		return n == Integer.MAX_VALUE ? 0 : n;
	}

	public int countConfirmedQuantity(Plu plu) {
		int qty = 0;
		for (OrderItem item : items) {
			// Only top-level items are counted, and only those with an active child.
			if (item instanceof PluItem
				&& !item.isDeleted() && !item.isSaved()) {
				PluItem pitem = (PluItem) item;
				if (plu.getId().equals(pitem.getMenuItem().getId())
					&& pitem.hasActiveChild()) {
					qty += pitem.getQuantity();
				}
			}
		}
		return qty;
	}

	/**
	 * Only unsaved, undeleted items are counted. Recursion happens only for condiment PLUs.
	 */
	public int countQuantity(List<OrderItem> items, Plu plu) {
		int qty = 0;
		if (items != null) {
			for (OrderItem item : items) {
				if (item instanceof PluItem &&
					!item.isDeleted() && !item.isSaved()) {
					PluItem pitem = (PluItem) item;
					if (plu.getId().equals(pitem.getMenuItem().getId())) {
						qty += pitem.getQuantity();
					}
					// Children are counted only for condiment PLUs; otherwise only the top level
					// matches.
					if (plu.isCondiment()) {
						qty += countQuantity(pitem.getChildren(), plu);
					}
				}
			}
		}
		return qty;
	}

	public boolean isAllDeleted() {
		// An empty list counts as all deleted.
		boolean del = true;
		for (OrderItem item : items) {
			if (!item.isDeleted()) {
				del = false;
				break;
			}
		}
		return del;
	}

	public boolean hasPendingChanges() {
		// An empty order, a nonzero person delta, or any modified item counts as a pending change.
		return items.size() == 0 || journal.getPersonDelta() != 0
			|| items.stream().anyMatch(item -> item.isModified());
	}

	public boolean canModify(OrderItem refItem) {
		if (refItem instanceof Seat)
			return true;
		OrderItem pitem = refItem.getParent();
		if (pitem != null && pitem.isDeleted())
			return false;
		// Finds the nearest Seat before refItem that is saved or still live. The item can be
		// modified unless that seat is deleted; with no such seat it is always modifiable.
		Seat occurrence = null;
		for (OrderItem item : items) {
			if (item == refItem) {
				break;
			}
			if (item instanceof Seat &&
				(item.isSaved() || !item.isDeleted())) {
				occurrence = (Seat) item;
			}
		}
		return occurrence == null || !occurrence.isDeleted();
	}

	/**
	 * Removes the specified quantity of the specified item from the order.
	 *
	 * @param plu PLU.
	 * @param quantity Quantity.
	 */

	public void removeQuantity(Plu plu, int quantity) {
		if (quantity <= 0) {
			return;
		}
		int total = countPluQuantity(plu);
		// Matching items are inserted at the front, so removal starts from the newest entry.
		List<PluItem> removables = new ArrayList<>();
		for (OrderItem item : items) {
			if (item instanceof PluItem &&
				!item.isDeleted() && !item.isSaved()) {
				PluItem pitem = (PluItem) item;
				if (plu.getId().equals(pitem.getMenuItem().getId()) &&
					(!pitem.hasActiveChild() || total == 1000)) {
					removables.add(0, pitem);
				}
			}
		}
		// For example, quantities 2 then 3 with 4 to remove: the newest 3 is deleted, leaving 1,
		// then the older 2 is reduced to 1.
		for (PluItem pitem : removables) {
			int q = pitem.getQuantity();
			if (q > quantity) {
				pitem.setQuantity(q - quantity);
				break;
			} else {
				pitem.markDeleted();
				quantity -= q;
				if (quantity == 0) {
					break;
				}
			}
		}
	}

	public void setSelectedItem(OrderItem item) {
		selectedItem = item;
	}

	public void setClerk(int clerk) {
		orderNumber = clerk;
	}

	/**
	 * Adds or modifies the Destination at the end of the order.
	 */

	public void setDestination(Destination destination) {
		DestinationItem ditem = null;
		for (OrderItem item : items) {
			// Only the last live DestinationItem is considered.
			if (!item.isDeleted() && item instanceof DestinationItem) {
				ditem = (DestinationItem) item;
			}
		}
		if (ditem == null) {
			items.add(new DestinationItem(destination));
		}
		else if (ditem.getDestination() != destination) {
			// An unsaved destination at the end of the list is replaced in place. Otherwise the
			// old one stays and the newer one wins in getDestinationCode.
			if (!ditem.isSaved() && items.get(items.size() - 1) == ditem) {
				items.remove(items.size() - 1);
			}
			items.add(new DestinationItem(destination));
		}
	}

	public void setItems(List<OrderItem> items) {
		// clear resets lastItem to null, and addAll does not set it again.
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
	}
}
