/*
 * Drives the Menu tab of MainActivity under Robolectric against the server that setUp starts, with
 * PLU images switched on in the preferences. The first test opens the tile grid and waits for the
 * first tile's image to arrive through Picasso. It then taps two tiles: the first raises that
 * tile's quantity badge, and the second, an inactive PLU, raises a Sold out dialog. The second
 * test works through a PLU row's long-click menu. Picking from the gallery copies the chosen file
 * into the image folder, a plain click opens it through a content URI, the camera gets that same
 * URI as its output, and the delete entry removes the file.
 */
package app.menu;

import static com.quarera.phoenix2.MenuFlowTest.child;
import static com.quarera.phoenix2.MenuFlowTest.dialog;
import static com.quarera.phoenix2.MenuFlowTest.frames;
import static com.quarera.phoenix2.MenuFlowTest.idle;
import static com.quarera.phoenix2.MenuFlowTest.layout;
import static com.quarera.phoenix2.MenuFlowTest.ok;
import static com.quarera.phoenix2.MenuFlowTest.openMenu;
import static com.quarera.phoenix2.MenuFlowTest.pick;
import static com.quarera.phoenix2.MenuFlowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.MainActivity;
import com.quarera.phoenix2.R;
import com.quarera.phoenix2.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.model.ProgramConfig;

/**
 * The PLU pages of the Menu tab: tile buttons with their images from the server, and the PLU
 * photos of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    @Before
    public void setUp() throws Exception {
        // Each test talks to the server started here, and tearDown stops it again, so no test sees
        // another's orders.
        TestSupport.startServer();
        // commit() writes before returning, so the flag is already set when the activity later
        // reads it.
        App.getPreferences().edit().putBoolean("plu_image", true).commit();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void tileButtonsShowTheServersImageAndCountTaps() throws Exception {
        // The callback makes PLU 102 inactive; its tile, the second in the grid, answers a tap
        // with the Sold out dialog instead of counting it.
        MainActivity main = openMenu("1001", () -> ProgramConfig.instance().findPlu("102").setActive(false));
        shadowOf(main).clickMenuItem(R.id.tile_button);
        frames();
        ViewGroup drinks = layout(main.findViewById(R.id.grid_view));
        frames();
        ImageView beer = drinks.getChildAt(0).findViewById(R.id.image);
        // Images load asynchronously, so frames run up to 20 more times until a drawable appears;
        // if none arrives, the next line fails on the null drawable.
        for (int i = 0; i < 20 && beer.getDrawable() == null; i++) {
            frames();
        }
        assertEquals("PicassoDrawable", beer.getDrawable().getClass().getSimpleName());
        // The second tile is expected to have no image at all.
        assertNull(((ImageView) drinks.getChildAt(1).findViewById(R.id.image)).getDrawable());
        beer.performClick();
        idle();
        ok();
        // After the tap and the idle loop, the first tile's badge is visible and reads 1.
        TextView badge = drinks.getChildAt(0).findViewById(R.id.quantity);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        drinks.getChildAt(1).findViewById(R.id.image).performClick();
        idle();
        assertEquals("Sold out", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pluPhotosComeFromGalleryOrCameraAndAreViewedAndDeleted() throws Exception {
        // Reports external storage as mounted and runs onCreate again, so the app sets its PLU
        // image path with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        // The first child of the first group is Beer, whose photo is PLU101.jpg in the PLU image
        // folder.
        int beer = child(list, 0, 0);
        File photo = new File(App.getPluImagePath(), "PLU101.jpg");
        row(list, beer).findViewById(R.id.image).performLongClick();
        pick(1);
        ShadowActivity.IntentForResult gallery;
        // The long-click can start intents without an action before the gallery one. The loop
        // skips them until it reaches the intent with an action.
        do {
            gallery = shadowOf(main).getNextStartedActivityForResult();
        } while (gallery.intent.getAction() == null);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Intent picked = new Intent().setData(Uri.fromFile(new File("stubs/data/1.jpg").getAbsoluteFile()));
        // Hands the file URI back as the gallery's result; the app copies that file to PLU101.jpg,
        // and the copy is checked by its size in bytes.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        assertEquals(773, photo.length());
        row(list, beer).findViewById(R.id.image).performClick();
        // A plain click opens the stored photo through the app's content provider, with read
        // permission granted to the viewer.
        Intent view = shadowOf(main).getNextStartedActivity();
        Uri uri = Uri.parse("content://com.quarera.phoenix2.provider/external/com.quarera.phoenix2/PLU101.jpg");
        assertEquals(uri, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registers an activity for ACTION_IMAGE_CAPTURE before the camera entry, index 0, is
        // chosen; the capture intent must carry the same content URI as EXTRA_OUTPUT.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        row(list, beer).findViewById(R.id.image).performLongClick();
        pick(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(uri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        row(list, beer).findViewById(R.id.image).performLongClick();
        // With the photo present, the long-click menu has three entries, and index 2 deletes the
        // file.
        assertEquals(3, dialog().getListView().getCount());
        pick(2);
        assertFalse(photo.exists());
    }
}
