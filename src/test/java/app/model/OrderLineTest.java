/*
 * Checks that a clerk's security comes from the config's list: with only a Manager entry added,
 * Anna (third argument 1) gets its media-close right and Carl (3), who has no entry, gets none.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderLineTest {

    @Test
    public void clerkWithoutSecurityEntryHasNoRights() {
        ProgramConfig config = ProgramConfig.instance();
        config.clear();
        ItemFlags manager = new ItemFlags("Manager");
        manager.setMediaClose("1");
        config.getSecurities().add(manager);
        assertTrue(new OrderLine("Anna", "1001", 1, 1, 1).getSecurity().isMediaClose());
        assertFalse(new OrderLine("Carl", "1003", 3, 1, 1).getSecurity().isMediaClose());
    }
}
