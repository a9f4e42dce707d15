/*
 * Drives the menu page of MainActivity under Robolectric the way a clerk would. Each test calls
 * openMenu, which signs on through SignOnActivity, opens table 5 and shows the Menu tab. The test
 * then taps PLU rows, answers the dialogs and builds each follow-up activity that the main screen
 * started. The static helpers share two fields: controller keeps the latest MainActivity
 * controller so a test can recreate the screen, and started keeps the intent found by next so back
 * can return the finished activity's result to its host. Assertions read the OrderTrack
 * singleton's items and the order page rows.
 */
package com.quarera.phoenix2;

import static com.quarera.phoenix2.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import app.model.ProgramConfig;
import app.order.HandwriteItem;
import app.order.InstructionItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;

/**
 * The menu page and item entry as a clerk uses them: sign on, table 5, Menu tab, then taps,
 * dialogs and the follow-up screens, against the stand-in server with the sample program.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {

    /**
     * Written by next and read by back, so back must follow a next for the same activity; it holds
     * null until the first next call, and back would then fail on started.intent.
     */
    private static ShadowActivity.IntentForResult started;
    /**
     * Replaced by every openMenu call; the recreate test rebuilds the screen through it.
     */
    private static ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server runs once per test, and the @After method stops it even when the test fails.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Signs on with the clerk code, opens table 5 and shows the Menu tab; options run after the download. */
    public static MainActivity openMenu(String clerk, Runnable options) throws Exception {
        SignOnActivity signOn = Robolectric.buildActivity(SignOnActivity.class).setup().get();
        // The options callback runs after this load, so findPlu and getOptions work on the program
        // just downloaded, before sign-on and MainActivity read it.
        TestSupport.loadProgram(signOn);
        options.run();
        ((EditText) signOn.findViewById(R.id.clerk_code)).setText(clerk);
        signOn.findViewById(R.id.sign_on).performClick();
        // The sign-on click only records the MainActivity intent in the shadow. The activity is
        // built from that recorded intent so the extras the sign-on put in are kept.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(signOn).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        // The table entry dialog appears only after asynchronous work, so the looper runs until
        // some dialog exists before its fields are touched.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((EditText) dialog().findViewById(R.id.editText)).setText("5");
        // button1 opens the typed table. The wait below passes only once the journal reports table
        // 5, that is, once the server has answered.
        dialog().findViewById(R.id.button1).performClick();
        TestSupport.idleUntil(() -> OrderTrack.getInstance().getJournal().getTable() == 5);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the menu's images and list rows settle before the first tap.
        frames();
        return main;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets frames and background work (Picasso) run. */
    public static void frames() throws InterruptedException {
        // Ten rounds of a 20 ms real sleep plus 50 ms of looper time. Each round lets background
        // threads finish and then runs what they posted; in all that is about 200 ms of wall time
        // and 500 ms of looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
    }

    public static AlertDialog dialog() {
        // The cast fails with ClassCastException when the latest dialog is a platform
        // android.app.AlertDialog. The decimal quantity test reads the condiment entry dialog
        // directly for this reason.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's action runs on a later looper turn, so idle is needed before assertions see
        // its effect.
        idle();
    }

    /** Picks a row of the latest list dialog (or of the modifier dialog's list). */
    public static void pick(int position) {
        // Plain list dialogs expose getListView. The modifier dialog instead puts its ListView as
        // the first child of the custom panel, so the null case looks there.
        ListView list = dialog().getListView();
        if (list == null) {
            list = (ListView) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        }
        // The row view is passed as null, so this suits only listeners that use the position
        // alone; position and id are equal.
        list.performItemClick(null, position, position);
        idle();
    }

    public static <T extends View> T layout(T view) {
        // Fixes the size at exactly 1080 by 1800 pixels and lays the view out, so a list builds
        // its visible rows as child views before a test reads them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
        return view;
    }

    public static View row(AbsListView list, int position) {
        // Converts an adapter position to a child index. For example, position 5 with first
        // visible position 0 is child 5. A row outside the 1800-pixel height has no child, and the
        // result is null.
        return layout(list).getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void click(AbsListView list, int position) {
        // Unlike pick, this passes the real row view, so click listeners that read the view work.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Flat position of a child of the menu list; expands its group. */
    public static int child(ExpandableListView list, int group, int child) {
        // A collapsed group's children have no flat position, so the group is expanded first. For
        // example, if group 0 is expanded with three children, group 1's header is flat position 4
        // and its child 0 is flat position 5.
        list.expandGroup(group);
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    public static void hold(ExpandableListView list, int position) {
        // Calls the long-click listener directly instead of simulating a press, so the list must
        // have one set; the id passed is 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
        idle();
    }

    /** Builds the next activity of that type the host started. */
    public static <T extends Activity> T next(Activity host, Class<T> type) {
        // Drains the host's queue of activities started for result, skipping other types until the
        // class name matches. If none matches, the queue returns null and the loop throws.
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(type.getName()));
        // setup runs the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    public static void back(Activity host, Activity done) {
        // The activity must have finished itself. Its result code and intent are then delivered to
        // the host for the intent remembered by next.
        assertTrue(done.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static PluItem last() {
        List<OrderItem> items = OrderTrack.getInstance().getItems();
        // The last top-level item is cast to PluItem; an empty order or a non-PLU last item
        // throws.
        return (PluItem) items.get(items.size() - 1);
    }

    /** Title, quantity, price of each order page row. */
    static String orderPage(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Selecting tab 0 builds the order page's rows before the layout below.
        idle();
        ExpandableListView list = layout(main.findViewById(R.id.ejf_list));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.title, R.id.quantity, R.id.price}) {
                // Appends a space after the title and quantity and "|" after the price. A row
                // without a price therefore reads, for example, "Beer 1 x |".
                text.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == R.id.price ? "|" : " ");
            }
        }
        return text.toString();
    }

    @Test
    public void tappedPlusShowOnTheOrderPageWithQuantityAndManualPrice() throws Exception {
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        // Each tap opens a quantity dialog, which ok confirms.
        click(list, child(list, 0, 0));
        ok();
        click(list, child(list, 0, 1));
        ok();
        // Group 1, child 4 is the open-price item; its dialog has a price field.
        click(list, child(list, 1, 4));
        ((EditText) dialog().findViewById(R.id.price)).setText("777");
        ok();
        // Prices are kept in cents: the 777 typed shows as $7.77, and Beer and Cola have empty
        // price columns.
        assertEquals(777, last().getPrice());
        assertEquals("Beer 1 x |Cola 1 x |Open food 1 x $7.77|", orderPage(main));
    }

    @Test
    public void searchFindsTheExactNumberOrAPartOfTheName() throws Exception {
        MainActivity main = openMenu("1001", () -> { });
        View search = main.findViewById(R.id.search_button);
        EditText field = main.findViewById(R.id.search_edit);
        ListView results = main.findViewById(R.id.search_list);
        search.performClick();
        assertEquals(View.VISIBLE, results.getVisibility());
        // A lone digit that is no whole PLU number matches nothing; number search is exact.
        field.setText("1");
        assertEquals(0, results.getAdapter().getCount());
        field.setText("1a"); // pasted: no number, nothing found
        assertEquals(0, results.getAdapter().getCount());
        field.setText("101");
        assertEquals("Beer", ((TextView) row(results, 0).findViewById(R.id.text1)).getText().toString());
        // A long click switches to name search. "URG" finds Burger, which contains "urg", so case
        // is ignored.
        search.performLongClick();
        field.setText("URG");
        assertEquals(1, results.getAdapter().getCount());
        click(results, 0);
        ok();
        assertEquals("Burger", last().getText());
    }

    @Test
    public void menuPageWorksAgainAfterTheScreenIsRecreated() throws Exception {
        openMenu("1001", () -> { });
        // recreate destroys and rebuilds MainActivity through the shared controller, and the Menu
        // tab has to be selected again on the new instance.
        MainActivity main = controller.recreate().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        frames();
        main.findViewById(R.id.search_button).performClick();
        ((EditText) main.findViewById(R.id.search_edit)).setText("101");
        ListView results = main.findViewById(R.id.search_list);
        assertEquals("Beer", ((TextView) row(results, 0).findViewById(R.id.text1)).getText().toString());
        click(results, 0);
        ok();
        assertEquals("Beer", last().getText());
    }

    @Test
    public void decimalQuantitiesAreTakenAsTyped() throws Exception {
        MainActivity main = openMenu("1001", () -> {
            // The option and the two markDecimalQty calls run in openMenu's callback, so they
            // apply before sign-on.
            ProgramConfig.instance().getOptions().put("decimal_qty_entry", "1");
            ProgramConfig.instance().findPlu("102").markDecimalQty(); // Cola and Ketchup by the litre
            ProgramConfig.instance().findPlu("301").markDecimalQty();
        });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        click(list, child(list, 0, 1));
        TestSupport.type(find(dialog().getWindow().getDecorView(), EditText.class), ".");
        // The existing comment's case leaves the order empty, as the next assertion checks.
        ok(); // a lone decimal point adds nothing
        assertTrue(OrderTrack.getInstance().getItems().isEmpty());
        click(list, child(list, 0, 1));
        TestSupport.type(find(dialog().getWindow().getDecorView(), EditText.class), "1.005");
        ok();
        // Quantities are held in thousandths, so "1.005" becomes 1005 and one whole unit is 1000.
        assertEquals(1005, last().getQuantity());

        // A long press opens the line menu for the Cola row.
        hold(list, child(list, 0, 1));
        pick(3); // no quantity entry for a decimal PLU
        CondimentActivity condiments = next(main, CondimentActivity.class);
        ((EditText) condiments.findViewById(R.id.search_edit)).setText("3a"); // pasted: no number
        ExpandableListView sauces = condiments.findViewById(R.id.plu_list);
        click(sauces, child(sauces, 0, 0));
        // The condiment quantity entry is a platform AlertDialog, so dialog()'s cast would fail;
        // it is read and confirmed here directly.
        android.app.AlertDialog entry = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.type(find(entry.getWindow().getDecorView(), EditText.class), ".");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // onClickOk is called with a null view; the lone decimal point added no condiment, so the
        // children list stays null.
        condiments.onClickOk(null);
        assertNull(last().getChildren());
    }

    @Test
    public void steakRunsAllergenModifierInstructionAndCondimentGroup() throws Exception {
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        // Group 1, child 0 is the steak. It first shows its allergen message, then a quantity
        // dialog and a modifier list, each answered in turn below.
        click(list, child(list, 1, 0));
        assertEquals("Gluten: Wheat flour", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        ok();
        // Modifier row 1; the final assertions check that the item holds modifier 1.
        pick(1);
        InstructionActivity instruction = next(main, InstructionActivity.class);
        ((EditText) instruction.findViewById(R.id.inst_edit)).setText("Cut in half");
        instruction.onClickOk(null);
        back(main, instruction);
        CondimentGroupActivity groups = next(main, CondimentGroupActivity.class);
        // Confirming with no condiment chosen keeps the screen open behind a dialog; its negative
        // button returns to the list.
        groups.findViewById(R.id.ok_button).performClick();
        idle();
        assertFalse(groups.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Row 1 of the condiment group is Mayonnaise, as the order page shows at the end.
        click(groups.findViewById(R.id.plu_list), 1);
        ok();
        assertEquals("1 / 1 : 2", ((TextView) groups.findViewById(R.id.course_info)).getText().toString());
        groups.findViewById(R.id.ok_button).performClick();
        back(main, groups);
        PluItem steak = last();
        assertEquals(1, steak.getModifier());
        assertEquals("Cut in half", ((InstructionItem) steak.getChildren().get(0)).getInstructionText());
        // The instruction row has empty quantity and price columns, so it reads "Cut in half"
        // followed by two spaces and "|".
        assertEquals("Rare Steak 1 x |Cut in half  |Mayonnaise 1 x |", orderPage(main));
    }

    @Test
    public void burgerGetsItsLinkedFriesAndTheLunchSetTakesItsCourses() throws Exception {
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        click(list, child(list, 1, 1));
        ok();
        // The burger's linked fries arrive as its first child, with no extra dialog.
        PluItem fries = (PluItem) last().getChildren().get(0);
        assertEquals("Fries", fries.getText());
        assertEquals(1, fries.getLinkPlu());
        assertEquals(0, fries.getCondimentIndex());
        click(list, child(list, 1, 2));
        ok();
        SetMenuActivity setMenu = next(main, SetMenuActivity.class);
        // SetMenuActivity holds one fragment per course; index 0 gives the first course and index
        // 1 the second.
        List<Fragment> courses = setMenu.getSupportFragmentManager().getFragments();
        click(courses.get(0).getView().findViewById(R.id.plu_list), 0);
        ok();
        click(courses.get(1).getView().findViewById(R.id.plu_list), 1);
        ok();
        assertEquals("1 / 1", ((TextView) courses.get(1).getView().findViewById(R.id.course_info)).getText().toString());
        setMenu.findViewById(R.id.ok_button).performClick();
        back(main, setMenu);
        List<OrderItem> lunch = last().getChildren();
        assertEquals("Soup", lunch.get(0).getText());
        // The second pick carries course 2, so items keep the course they were chosen from.
        assertEquals(2, ((PluItem) lunch.get(1)).getCourse());
        assertEquals("Pasta", lunch.get(1).getText());
    }

    @Test
    public void longPressAddsAHandwrittenNoteAndCondiments() throws Exception {
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        click(list, child(list, 0, 0));
        ok();
        hold(list, child(list, 0, 0));
        // Row 2 of the line menu opens the handwriting pad.
        pick(2);
        HandwriteActivity pad = next(main, HandwriteActivity.class);
        View image = pad.findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The constants are DOWN 0, UP 1 and MOVE 2, so x becomes 10 for DOWN, 90 for MOVE and
            // 50 for UP, all at y 20, which draws a short stroke.
            image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10 + 40 * action, 20, 0));
        }
        pad.onClickOk(null);
        assertTrue(pad.isFinishing());
        hold(list, child(list, 0, 0));
        // Row 4 of the line menu opens the condiment screen.
        pick(4);
        CondimentActivity condiments = next(main, CondimentActivity.class);
        ExpandableListView sauces = condiments.findViewById(R.id.plu_list);
        click(sauces, child(sauces, 0, 0));
        ok();
        condiments.onClickOk(null);
        List<OrderItem> beer = last().getChildren();
        assertTrue(beer.get(0) instanceof HandwriteItem);
        assertEquals("Ketchup", beer.get(1).getText());
        assertTrue(((PluItem) beer.get(1)).isCondiment());
    }

    @Test
    public void tilePagesServeTheCondimentGroupAndTheSetMenu() throws Exception {
        // The preference is committed before MainActivity is built, so the menu page is built as
        // tiles.
        App.getPreferences().edit().putBoolean("tile_button", true).commit();
        MainActivity main = openMenu("1001", () -> { });
        Fragment buttons = main.getMenuFragment().getChildFragmentManager().getFragments().get(0);
        ViewGroup food = null;
        // The loop keeps the page whose "page" argument is 1; if no page matches, food stays null
        // and the next tap throws.
        for (Fragment page : buttons.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("page") == 1) {
                food = layout(page.getView().findViewById(R.id.grid_view));
            }
        }
        // Tile 2 is the lunch set and leads to SetMenuActivity; tile 0 later runs the steak chain
        // of allergen, quantity, modifier, instruction and condiment group.
        food.getChildAt(2).findViewById(R.id.image).performClick();
        idle();
        ok();
        SetMenuActivity setMenu = next(main, SetMenuActivity.class);
        ViewGroup starters = layout(setMenu.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.grid_view));
        starters.getChildAt(1).findViewById(R.id.image).performClick();
        idle();
        ok();
        setMenu.findViewById(R.id.ok_button).performClick();
        back(main, setMenu);
        assertEquals("Salad", last().getChildren().get(0).getText());
        food.getChildAt(0).findViewById(R.id.image).performClick();
        idle();
        ok();
        ok();
        pick(0);
        InstructionActivity instruction = next(main, InstructionActivity.class);
        instruction.onClickOk(null);
        back(main, instruction);
        CondimentGroupActivity groups = next(main, CondimentGroupActivity.class);
        // The whole fragment view is laid out so both its grid and its course_info text are
        // measured.
        View sauces = layout(groups.getSupportFragmentManager().getFragments().get(0).getView());
        ((ViewGroup) sauces.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.image).performClick();
        idle();
        ok();
        assertEquals("1 / 1 : 2", ((TextView) sauces.findViewById(R.id.course_info)).getText().toString());
        groups.findViewById(R.id.ok_button).performClick();
        back(main, groups);
        assertEquals("Ketchup", last().getChildren().get(0).getText());
    }

    @Test
    public void eachUnitRunsItsOwnChainWithIndividualCondiments() throws Exception {
        // With this option each unit of a multi-unit PLU runs its own instruction and condiment
        // group.
        MainActivity main = openMenu("1001", () -> ProgramConfig.instance().getOptions().put("multi_plu_ind_cond", "1"));
        ExpandableListView list = main.findViewById(R.id.plu_list);
        click(list, child(list, 1, 0));
        ok();
        // Raises the quantity from 1 to 2 before confirming, so the chain below runs twice.
        dialog().findViewById(R.id.plus_button).performClick();
        ok();
        pick(0);
        for (int unit = 1; unit <= 2; unit++) {
            InstructionActivity instruction = next(main, InstructionActivity.class);
            assertEquals("Steak  [" + unit + "/2]", instruction.getSupportActionBar().getTitle().toString());
            instruction.onClickOk(null);
            back(main, instruction);
            CondimentGroupActivity groups = next(main, CondimentGroupActivity.class);
            // Unit 1 picks condiment row 0 and unit 2 picks row 1 (Mayonnaise). Each result
            // records its unit as getSubsidiary: 1 and 2.
            click(groups.findViewById(R.id.plu_list), unit - 1);
            ok();
            groups.findViewById(R.id.ok_button).performClick();
            back(main, groups);
        }
        List<OrderItem> steak = last().getChildren();
        assertEquals(2, steak.size());
        assertEquals(1, ((PluItem) steak.get(0)).getSubsidiary());
        assertEquals("Mayonnaise", steak.get(1).getText());
        assertEquals(2, ((PluItem) steak.get(1)).getSubsidiary());
    }

    @Test
    public void aManualPriceAboveTheClerksLimitIsAskedAgain() throws Exception {
        // Clerk 1002's manual price limit lies between these values: 5001 keeps the dialog open
        // with nothing added for PLU 801, and 5000 is accepted.
        MainActivity main = openMenu("1002", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        click(list, child(list, 1, 4));
        ((EditText) dialog().findViewById(R.id.price)).setText("5001");
        ok();
        assertTrue(dialog().isShowing());
        assertEquals(0, OrderTrack.getInstance().countPluQuantity(ProgramConfig.instance().findPlu("801")));
        ((EditText) dialog().findViewById(R.id.price)).setText("5000");
        ok();
        assertEquals(5000, last().getPrice());
    }

    @Test
    public void aCondimentOnlyPluGoesUnderTheLastOpenItem() throws Exception {
        // instant_quantity adds a unit per tap without a quantity dialog, and condiment_to_menu
        // lists condiments on the menu page.
        App.getPreferences().edit().putBoolean("instant_quantity", true).putBoolean("condiment_to_menu", true).commit();
        MainActivity main = openMenu("1001", () -> { });
        ExpandableListView list = main.findViewById(R.id.plu_list);
        // Group 0 is expanded before ketchup's flat position is taken. The later child(list, 0, 0)
        // calls then leave that position unchanged; otherwise the expansion would shift it.
        list.expandGroup(0);
        int ketchup = child(list, 2, 0);
        click(list, ketchup);
        // With no open item, a condiment-only PLU adds nothing.
        assertNull(OrderTrack.findOpenItem());
        click(list, child(list, 0, 0));
        click(list, child(list, 0, 0));
        click(list, ketchup);
        click(list, ketchup);
        // Two Beer taps give 2000 (two units). The two Ketchup taps add to one child rather than
        // two, and that child's quantity is 2000 as well.
        assertEquals(2000, last().getQuantity());
        assertEquals(1, last().getChildren().size());
        assertEquals(2000, ((PluItem) last().getChildren().get(0)).getQuantity());
        assertEquals("2 x", ((TextView) row(list, ketchup).findViewById(R.id.quantity)).getText().toString());
    }

    @Test
    public void menuSortShowsMajorGroupsOrSortGroups() throws Exception {
        App.getPreferences().edit().putString("menu_sort", "major_group").commit();
        MainActivity main = openMenu("1001", () -> { });
        Spinner majorGroups = main.findViewById(R.id.major_group);
        // With major_group sorting a spinner lists major groups; the first is Beverages, and
        // selecting item 1 shows Food with nine PLUs.
        assertEquals("Beverages", majorGroups.getSelectedItem());
        majorGroups.setSelection(1);
        idle();
        ExpandableListView list = main.findViewById(R.id.plu_list);
        assertEquals("Food", list.getExpandableListAdapter().getGroup(0));
        assertEquals(9, list.getExpandableListAdapter().getChildrenCount(0));
        App.getPreferences().edit().putString("menu_sort", "sort_plu").commit();
        Intent intent = new Intent(main, MainActivity.class);
        // A new MainActivity is built so that it reads the changed menu_sort preference; the
        // spinner is then hidden and the groups come from the sort groups.
        MainActivity sorted = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((TabLayout) sorted.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        assertEquals(View.GONE, sorted.findViewById(R.id.major_group).getVisibility());
        assertEquals("Drinks", ((ExpandableListView) sorted.findViewById(R.id.plu_list)).getExpandableListAdapter().getGroup(0));
        assertEquals("Food", ((ExpandableListView) sorted.findViewById(R.id.plu_list)).getExpandableListAdapter().getGroup(1));
    }
}
