/*
 * Split allocation contract for order lines such as PluItem and Seat.
 */
package app.order;

public interface Splittable {
	int getAllocated();
	void allocate(int quantity);
	int getRemaining();
}
