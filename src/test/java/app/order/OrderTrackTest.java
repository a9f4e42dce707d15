/*
 * Builds an order in the OrderTrack singleton: a seat, then a Steak with a Ketchup condiment as
 * its child. It saves the order, clears the singleton and loads it back. It then checks the
 * journal's table and track id, the item id, the child's PLU code, and that the child's parent
 * link is the loaded Steak. It also checks that track.dat is gone after the load.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Plu;

@RunWith(RobolectricTestRunner.class)
public class OrderTrackTest {

    @Test
    public void orderOutlivesTheProcessThroughTrackDat() {
        Context context = RuntimeEnvironment.getApplication();
        OrderTrack order = OrderTrack.getInstance();
        order.clear();
        order.getJournal().setTable(5);
        order.getJournal().setTrackId(12);
        Seat seat = new Seat();
        seat.setSeatNumber(2);
        order.getItems().add(seat);
        PluItem steak = new PluItem(new Plu("Steak", "201"));
        steak.setId(7);
        PluItem ketchup = new PluItem(new Plu("Ketchup", "301"));
        ketchup.setCondiment(true);
        steak.addChild(ketchup);
        order.getItems().add(steak);

        OrderTrack.save(context);
        // Clearing before load makes every checked value come from the file rather than from
        // objects still in memory.
        order.clear();
        OrderTrack.load(context);

        OrderTrack loaded = OrderTrack.getInstance();
        assertEquals(5, loaded.getJournal().getTable());
        assertEquals(12, loaded.getJournal().getTrackId());
        assertEquals(2, ((Seat) loaded.getItems().get(0)).getSeatNumber());
        PluItem item = (PluItem) loaded.getItems().get(1);
        assertEquals(7, item.getId());
        OrderItem child = item.getChildren().get(0);
        assertEquals("301", ((PluItem) child).getMenuItem().getId());
        // assertSame requires the parent link to point at the loaded object itself, not at an
        // equal copy.
        assertSame(item, child.getParent());
        assertFalse(context.getFileStreamPath("track.dat").exists());
    }
}
