package app.order;

import java.util.List;

/**
 * Abstract class for representing an item in the order.
 */

public abstract class OrderItem implements java.io.Serializable {

	private long id;
	private boolean deleted;
	private String remark;
	private OrderItem parent;

	/**
	 * Marks the whole subtree deleted.
	 */
	public void markDeleted() {
		deleted = true;
		List<OrderItem> children = getChildren();
		if (children != null) {
			for (OrderItem child : children) {
				child.markDeleted();
			}
		}
	}

	/**
	 * Unsaved items become deleted and saved ones restored, through the whole subtree.
	 */
	public void resetDeleted() {
		deleted = !isSaved();
		List<OrderItem> children = getChildren();
		if (children != null) {
			for (OrderItem child: children) {
				child.resetDeleted();
			}
		}
	}

	/**
	 * Returns a copy of this item.
	 *
	 * @return The copy, or null.
	 */

	public OrderItem copy() {
		return null;
	}

	/**
	 * Returns the children of this item.
	 *
	 * @return The children.
	 */

	public List<OrderItem> getChildren() {
		return null;
	}

	public int getDepth() {
		int depth = 0;
		OrderItem item = this;
		while (item.getParent() != null) {
			item = item.getParent();
			depth++;
		}
		return depth;
	}

	public long getId() {
		return id;
	}

	public abstract String getLabel();

	public String getRemark() {
		return remark == null ? "" : remark;
	}

	public OrderItem getParent() {
		return parent;
	}

	public abstract String getText();

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Modified when a saved item is deleted or an unsaved one is not, or when any descendant is
	 * modified.
	 */
	public boolean isModified() {
		if (deleted == isSaved()) {
			return true;
		}
		List<OrderItem> children = getChildren();
		if (children != null) {
			for (OrderItem child : children) {
				if (child.isModified()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An id of 0 means the item has not been saved yet.
	 */
	public boolean isSaved() {
		return id != 0;
	}

	public void clearDeleted() {
		deleted = false;
		List<OrderItem> children = getChildren();
		if (children != null) {
			for (OrderItem child : children) {
				child.clearDeleted();
			}
		}
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setParent(OrderItem parent) {
		this.parent = parent;
	}

	/**
	 * Converts this object to an XML string.
	 *
	 * @return The converted string.
	 */

	public abstract String toXml();
}
