/*
 * Holds the whole program configuration in one process-wide object: PLUs, clerks, groups, set
 * menus, media, discounts, security levels, locations, texts and the button page layout. parseXml
 * fills it from an XML export. It first clears everything, then walks the pull-parser events once,
 * keeping "current" objects in locals so that each child tag changes whatever its parent tag
 * created last. readPrinters adds enabled printer names from a separate device XML stream. load
 * and save move the same data through Java serialization in app-private storage, and load swaps
 * the static instance for the deserialized one. Callers reach the data through instance() and
 * getters that hand out the live collections themselves.
 */
package app.model;

import android.content.Context;
import android.util.Xml;

import com.quarera.phoenix2.App;

import app.layout.ButtonPage;
import app.layout.CategoryGroup;
import app.layout.PageLayout;
import util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the central store of all data on the system.
 * It has a reference to all {@link Plu}s, all {@link OrderLine}s, etc.
 * It's using the singleton pattern and there is exactly one instance.
 * The data is loaded from and saved to the file {@code AX-3000.dat}.
 */
public class ProgramConfig implements Serializable {

    /**
     * Created eagerly when the class loads. load can swap in a deserialized object, so a reference
     * taken from instance() before load may differ from one taken after it.
     */
    private static ProgramConfig instance = new ProgramConfig();

    /**
     * The initial capacity of 100 only sizes the backing array. After a successful parseXml the
     * list is ordered by sortPlus, and findPlu scans it in that order.
     */
    private final List<Plu> plus = new ArrayList<>(100);
    private final List<OrderLine> clerks = new ArrayList<>();
    private final List<Counter> groups = new ArrayList<>();
    private final List<MajorGroup> majorGroups = new ArrayList<>();
    private final List<OptionGroup> setMenus = new ArrayList<>();
    private final List<MediaType> medias = new ArrayList<>();
    private final List<Discount> percents = new ArrayList<>();
    private final List<String> cookingInstructions = new ArrayList<>();
    private final List<String> sortPlu = new ArrayList<>();
    private final List<SeatSelection> cookingGroups = new ArrayList<>();
    private final List<Category> condimentGroups = new ArrayList<>();
    private final List<Course> linkPluGroups = new ArrayList<>();
    private final List<ItemFlags> securities = new ArrayList<>();
    /**
     * Keyed by the XML tag name. The value is the raw attribute string, taken from "en", "type" or
     * "num" depending on the tag, and is null when that attribute is absent.
     */
    private final Map<String, String> options = new HashMap<>();
    private final List<String> printers = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    private final List<Destination> destinations = new ArrayList<>();
    private final List<SeatGroup> locations = new ArrayList<>();
    /**
     * Filled only by funcb buttons of type groupplu, keyed by the button's subject number.
     * LinkedHashMap keeps the order in which buttons appear in the file, and a repeated subject
     * overwrites the earlier colours.
     */
    private final Map<Integer, ButtonPage.ButtonColors> groupPlus = new LinkedHashMap<>();
    /**
     * Filled the same way as groupPlus, but from funcb buttons of type sortplu.
     */
    private final Map<Integer, ButtonPage.ButtonColors> sortPlus = new LinkedHashMap<>();

    /**
     * Modifier messages, indexed by the modifier number minus one.
     */
    @SuppressWarnings("unchecked")
    private final List<String>[] modMessages = new List[4];
    /**
     * Each pair holds an allergen's name and info attributes, in file order.
     */
    private final List<StringPair> allergens = new ArrayList<>();
    /**
     * Only receives ut_m texts whose number is one of the three values accepted in parseXml, keyed
     * by that number.
     */
    private final Map<Integer, String> texts = new HashMap<>();
    /**
     * Taken from the system attribute of the program tag. It stays null until such a tag is parsed
     * and is reset to null by clear.
     */
    private String systemName;
    /**
     * Replaced with a fresh object by clear rather than emptied, so a PageLayout reference held
     * from before a clear no longer reflects the store.
     */
    private PageLayout pageLayout = new PageLayout();

    /**
     * Allocates all four modifier message lists up front, so modMessages never holds a null. clear
     * later empties these lists but keeps the same list objects.
     */
    private ProgramConfig() {
        for (int i = 0; i < modMessages.length; i++)
            modMessages[i] = new ArrayList<>();
    }

    /**
     * Uses String.compareTo, so the order is by UTF-16 code unit and upper-case letters sort
     * before lower-case ones. A PLU whose name is null makes the comparison throw
     * NullPointerException.
     */
    private static int compareNames(Plu plu1, Plu plu2) {
        return plu1.getName().compareTo(plu2.getName());
    }

    /**
     * Codes are compared as strings, not numbers. For example "10" sorts before "9", because '1'
     * is less than '9'.
     */
    private static int compareCodes(Plu plu1, Plu plu2) {
        return plu1.getId().compareTo(plu2.getId());
    }

    /**
     * Load data from file and de-serialize it.
     */
    public static void load(Context context) {
        // Reads the serialized store only when the current instance holds no clerks. A store
        // already filled by parseXml, or by an earlier load that produced clerks, is left as it
        // is.
        Logger.log(null, "Program load");
        ProgramConfig store = ProgramConfig.instance();
        if (store.clerks.isEmpty()) {
            ObjectInputStream in = null;
            try (FileInputStream fis = context.openFileInput("AX-3000.dat")) {
                in = new ObjectInputStream(fis);
                // On success the static field points to the deserialized object. The local store,
                // which was the previous instance, is not changed or copied into it.
                instance = (ProgramConfig) in.readObject();

            } catch (Exception ex) {
                // Any failure, such as a missing file, a stream error or a wrong class, ends up
                // here. It empties store, the object that was current when load began, and returns
                // without retrying.
                ex.printStackTrace();
                store.clear();
                return;

            } finally {
                // The object stream is closed separately because it was opened inside the try
                // block. The try-with-resources on fis closes the file stream as well.
                if (in != null) {
                    try {
                        in.close();

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Converts a palette index into an opaque colour. The index is read as three base-6 digits,
     * lowest first as red, then green, then blue, each digit scaled by 0x33 so 0..5 maps to
     * 0..255. Example: 7 gives r = 1*0x33 = 0x33, g = 1*0x33 = 0x33, b = 0, result 0xff333300.
     */
    private int toColor(int colorCode) {
        int r = (colorCode % 6) * 0x33;
        colorCode /= 6;
        int g = (colorCode % 6) * 0x33;
        colorCode /= 6;
        int b = (colorCode % 6) * 0x33;
        // Red is placed in the high byte and blue in the low byte, with full alpha added by the
        // 0xff000000 mask.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Serialize internal data to a file.
     */
    public static void save(Context context) {
        Logger.log(null, "Program save");
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE creates the file in app-private storage, or truncates it if it exists.
            // The whole object graph reachable from instance is then written, so every type it
            // holds must be Serializable or writeObject throws.
            FileOutputStream fos = context.openFileOutput("AX-3000.dat", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(instance);

        } catch (Exception ex) {
            // Failures are only printed. The caller gets no result or exception, and the file may
            // be left truncated or partly written.
            ex.printStackTrace();

        } finally {
            if (out != null) {
                try {
                    // Closing the object stream flushes any buffered data and also closes the file
                    // stream beneath it.
                    out.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns whichever object is current. After load this can be the deserialized replacement
     * rather than the object created at class load.
     */
    public static ProgramConfig instance() {
        return instance;
    }

    /**
     * These getters return the store's own collections, not copies. Changes made through them are
     * seen by every caller and are included in the next save.
     */
    public Map<Integer, ButtonPage.ButtonColors> getSortPlus() {
        return sortPlus;
    }

    public String getSystemName() {
        return systemName;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public Map<Integer, String> getTexts() {
        return texts;
    }

    /**
     * Read the enabled printer devices from an XML stream.
     */
    boolean readPrinters(InputStream stream) {
        // Set by whichever catch block runs, then logged after the try.
        String message;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events. The name is only compared inside
                // the START_TAG branch, where it is set.
                String tag = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each device element needs type and en attributes, since equals is called
                    // directly on their values. Only devices of type printer with en equal to "1"
                    // are kept.
                    if (tag.equals("device") &&
                            parser.getAttributeValue(null, "type").equals("printer") &&
                            parser.getAttributeValue(null, "en").equals("1")) {
                        String name = parser.getAttributeValue(null, "name");
                        // Names are appended without clearing the list first, so the same stream
                        // read twice lists each printer twice unless clear ran in between.
                        printers.add(name);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
            return true;

        } catch (XmlPullParserException ex) {
            message = ex.getMessage();
        } catch (IOException ex) {
            message = ex.getMessage();
        }
        Logger.error(this, message);
        // A parse or I/O error clears the entire store, not just the printer list, and the method
        // reports false.
        clear();
        return false;
    }

    /**
     * Parse the program data from an XML stream.
     */
    boolean parseXml(InputStream stream) {
        boolean success = false;
        // Clearing first makes a parse replace the earlier data instead of adding to it. The same
        // clear also wipes printers added by readPrinters before this call.
        clear();
        try {
            String tag;
            int eventType;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            eventType = parser.getEventType();
            // The cur* locals and their siblings below hold the object opened most recently. Child
            // tags change that object, so each child must come after its parent tag in the file.
            Plu curPlu = null;
            Plu.PluModifier modifier = null;
            MediaType media = null;
            OptionGroup curSetMenu = null;
            OptionGroup.Choice curSetMenuCourse = null;
            Category curCondimentGroup = null;
            Course curLinkPluGroup = null;
            SeatSelection curCookingGroup = null;
            ItemFlags security = null;
            Discount curPercent = null;
            SeatGroup location = null;
            int state = 0;
            String pageType = null;
            String data = null;
            String type = null;
            String subject = null;
            String caption = null;
            // num is a scratch value shared by many tags. The value left by modifier is later read
            // by message, and the value left by modifier_message is read by mod_mess, so the file
            // keeps those tags next to each other.
            int num = 0;
            int page = 0;
            // color, textColor, caption, image and align are not reset per button. A button
            // lacking a caption or image element reuses the values from the previous button.
            int color = 0, textColor = 0;
            // Set by area tags. A page type whose area has not been read yet has a null size, and
            // every one of its buttons is treated as invalid.
            Size plupgSize = null, plupSize = null, plubSize = null, funcbSize = null;
            boolean validButton = false;
            int image = 0;
            String align = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tag = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (tag) {
                    case "program":
                        systemName = parser.getAttributeValue(null, "system");
                        break;

                    case "plu":
                        String code = parser.getAttributeValue(null, "code");
                        String name = parser.getAttributeValue(null, "name");
                        // A new PLU becomes the target of all PLU child tags that follow, until
                        // another tag reassigns curPlu.
                        curPlu = new Plu(name, code);
                        plus.add(curPlu);
                        break;
                    case "price":
                        // Price numbers are 1-based in the file. For example, num 2 with text 450
                        // stores 450 at index 1.
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        int price = Integer.parseInt(parser.nextText());
                        curPlu.setPrice(num - 1, price);
                        break;
                    case "deactivate":
                        // This flag and the ones that follow are only set when en is "1". Any
                        // other value leaves the PLU's default.
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            curPlu.setActive(false);
                        break;
                    case "zero_price":
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            curPlu.markZeroPrice();
                        break;
                    case "ind_cond":
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            curPlu.markIndividualCondiment();
                        break;
                    case "only_sold_as_cond":
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            curPlu.markOnlySoldAsCondiment();
                        break;
                    case "decimal_qty":
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            curPlu.markDecimalQty();
                        break;
                    case "set_menu":
                        // The set menu number is read from the element text, and only when en is
                        // "1".
                        if (parser.getAttributeValue(null, "en").equals("1")) {
                            curPlu.setSetMenu(Integer.parseInt(parser.nextText()));
                        }
                        break;
                    case "group":
                        curPlu.setGroup(Integer.parseInt(parser.nextText()));
                        break;
                    case "category":
                        curPlu.setCategory(Integer.parseInt(parser.nextText()));
                        break;
                    case "link_plu_group":
                        curPlu.setLinkPluGroup(Integer.parseInt(parser.nextText()));
                        break;
                    case "max_price":
                        curPlu.setMaxPrice(Integer.parseInt(parser.nextText()));
                        break;
                    case "condiment":
                        // Starts a pending modifier only when en is "1". The cond_group and
                        // quantity tags that follow do nothing while no modifier is pending.
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            modifier = new Plu.PluModifier();
                        break;
                    case "cond_group":
                        if (modifier == null)
                            break;
                        num = Integer.parseInt(parser.nextText());
                        // A group number of zero or less discards the pending modifier, so the
                        // following quantity tag adds nothing to the PLU.
                        if (num <= 0) {
                            modifier = null;
                            break;
                        }
                        modifier.setCondimentGroup(num);
                        break;
                    case "quantity":
                        if (modifier == null)
                            break;
                        num = Integer.parseInt(parser.getAttributeValue(null, "min"));
                        modifier.setMinQuantity(num);
                        num = Integer.parseInt(parser.getAttributeValue(null, "max"));
                        modifier.setMaxQuantity(num);
                        // The modifier is attached only here, once both quantities are set. The
                        // modifier is then cleared, so a second quantity tag without a new
                        // condiment does nothing.
                        curPlu.getCondiments().add(modifier);
                        modifier = null;
                        break;
                    case "cook":
                        curPlu.setCookingGroup(Integer.parseInt(parser.nextText()));
                        break;
                    case "kp":
                    case "kp2":
                        // Either tag marks the PLU as kitchen printed when its value is above
                        // zero. A zero or negative value leaves the mark unchanged.
                        if (Integer.parseInt(parser.nextText()) > 0)
                            curPlu.markKitchenPrinted();
                        break;
                    case "sort":
                        curPlu.setSort(Integer.parseInt(parser.nextText()));
                        break;
                    case "cond_plu_code":
                        code = parser.nextText();
                        // curPlu is reassigned to the looked-up PLU, which may be null. Only PLUs
                        // parsed earlier can be found, and unknown or inactive codes are left out
                        // of the current condiment group.
                        curPlu = findPlu(code);
                        if (curPlu != null && curPlu.isActive()) {
                            List<String> codes = curCondimentGroup.getEntries();
                            codes.add(code);
                        }
                        break;
                    case "modifier":
                        // Leaves the 1-based modifier number in num, or 0 when disabled. The next
                        // message tag uses this value.
                        if (parser.getAttributeValue(null, "en").equals("1"))
                            num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        else
                            num = 0;
                        break;
                    case "message":
                        // The index is num minus one. For example, modifier num 3 followed by a
                        // message of 12 calls setChoiceIndex(2, 12), while num 0 skips the
                        // message.
                        if (num > 0) {
                            curPlu.setChoiceIndex(num - 1, Integer.parseInt(parser.nextText()));
                        }
                        break;
                    case "link_allergen":
                        // The num attribute is a space-separated list. For example, "3 7" adds 3
                        // and then 7, while two spaces in a row give an empty entry that parseInt
                        // rejects.
                        String[] allergenNumbers = parser.getAttributeValue(null, "num").split(" ");
                        for (String number : allergenNumbers)
                            curPlu.getAllergenNumbers().add(Integer.parseInt(number));
                        break;
                    case "clerk":
                        name = parser.getAttributeValue(null, "name");
                        code = parser.getAttributeValue(null, "code");
                        // The security, location and destination attributes must all be integers,
                        // or parseInt throws NumberFormatException.
                        num = Integer.parseInt(parser.getAttributeValue(null, "security"));
                        int locationNumber = Integer.parseInt(parser.getAttributeValue(null, "location"));
                        int destinationNumber = Integer.parseInt(parser.getAttributeValue(null, "destination"));
                        OrderLine clerk = new OrderLine(name, code, num, locationNumber, destinationNumber);
                        clerks.add(clerk);
                        break;
                    case "grp":
                        name = parser.getAttributeValue(null, "name");
                        // Each group stores the number of its major group, as written in the file.
                        num = Integer.parseInt(parser.getAttributeValue(null, "major_grp"));
                        groups.add(new Counter(name, num));
                        break;
                    case "major_group":
                        name = parser.getAttributeValue(null, "name");
                        majorGroups.add(new MajorGroup(name));
                        break;
                    case "s_menu":
                        name = parser.getAttributeValue(null, "name");
                        curSetMenu = new OptionGroup(name);
                        setMenus.add(curSetMenu);
                        break;
                    case "s_menu_course":
                        num = Integer.parseInt(parser.getAttributeValue(null, "max"));
                        boolean offer = parser.getAttributeValue(null, "offer_next").equals("1");
                        // A new choice is appended to the set menu opened last. It also becomes
                        // the target for the s_menu_plu_code tags that follow.
                        curSetMenuCourse = new OptionGroup.Choice(num, offer);
                        curSetMenu.addChoice(curSetMenuCourse);
                        break;
                    case "s_menu_plu_code":
                        code = parser.nextText();
                        // Same lookup as for condiment codes. Only active PLUs defined earlier in
                        // the file are added to the current choice.
                        curPlu = findPlu(code);
                        if (curPlu != null && curPlu.isActive()) {
                            List<String> codes = curSetMenuCourse.getValues();
                            codes.add(code);
                        }
                        break;
                    case "ut_s":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        // Numbers 0x96 to 0x9b become choice indexes 0 to 5. For example, 0x98
                        // gives index 2, and the text becomes that choice's label on every set
                        // menu parsed so far.
                        if (num >= 0x96 && num <= 0x9b) {
                            num -= 0x96;
                            String label = parser.nextText();
                            for (OptionGroup menu : setMenus)
                                menu.getChoice(num).setLabel(label);
                        }
                        break;
                    case "ut_m":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        // Only these three numbers are kept. Other ut_m entries are skipped
                        // without reading their text.
                        if (num == 0x110 || num == 0x111 || num == 0xf3)
                            texts.put(num, parser.nextText());
                        break;
                    case "modifier_message":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        // The 1-based num selects one of the four lists, and any value outside 1
                        // to 4 throws ArrayIndexOutOfBoundsException. An empty entry is added
                        // first, so names from the following mod_mess tags start at index 1.
                        modMessages[num - 1].add("");
                        break;
                    case "mod_mess":
                        // Relies on num still holding the value from the enclosing
                        // modifier_message. For example, num 2 with two names gives modMessages[1]
                        // = ["", first, second].
                        modMessages[num - 1].add(parser.getAttributeValue(null, "name"));
                        break;
                    case "cooking_inst":
                        cookingInstructions.add(parser.getAttributeValue(null, "name"));
                        break;
                    case "cooking_group":
                        name = parser.getAttributeValue(null, "name");
                        curCookingGroup = new SeatSelection(name);
                        cookingGroups.add(curCookingGroup);
                        break;
                    case "cook_message":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        // Adds the message number to the cooking group opened most recently.
                        curCookingGroup.getCookMessages().add(num);
                        break;
                    case "condiment_group":
                        name = parser.getAttributeValue(null, "name");
                        curCondimentGroup = new Category(name);
                        condimentGroups.add(curCondimentGroup);
                        break;
                    case "link_plu":
                        name = parser.getAttributeValue(null, "name");
                        curLinkPluGroup = new Course(name);
                        linkPluGroups.add(curLinkPluGroup);
                        break;
                    case "link_plu_code":
                        code = parser.nextText();
                        curPlu = findPlu(code);
                        if (curPlu != null && curPlu.isActive()) {
                            List<String> codes = curLinkPluGroup.getItems();
                            codes.add(code);
                        }
                        break;
                    case "allergen":
                        name = parser.getAttributeValue(null, "name");
                        String info = parser.getAttributeValue(null, "info");
                        allergens.add(new StringPair(name, info));
                        break;
                    case "auto_bill_num":
                    case "decimal_qty_entry":
                    case "zero_suppress_dec_qty":
                    case "imm_condiment_setmenu":
                    case "compulsions_at_start":
                    case "person_compulsory_if_table":
                    case "table_map":
                    case "show_table_map_at_logon":
                    case "display_table_subtotal":
                    case "display_table_category":
                    case "category_sort":
                    case "multi_plu_ind_cond":
                    case "allergen_ask_every_time":
                    case "german_sequence":
                    case "no_need_cancel_reason":
                    case "person_compulsory":
                    case "auto_bp_at_store":
                    case "auto_bp_at_store_if_kp":
                    case "manual_price":
                    case "multi_bill_per_table":
                    case "compulsory_before_close":
                    case "only_one_destination":
                    case "course_offer_pickup":
                        // These options store the raw en string unchanged, usually "1" or "0", or
                        // null if the attribute is missing.
                        options.put(tag, parser.getAttributeValue(null, "en"));
                        break;
                    case "track_system":
                        options.put(tag, parser.getAttributeValue(null, "type"));
                        break;
                    case "default_location":
                        options.put(tag, parser.getAttributeValue(null, "num"));
                        break;

                    case "sort_plu":
                        sortPlu.add(parser.getAttributeValue(null, "name"));
                        break;
                    case "media":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        // MediaType numbers are 1-based in the file; 0 is kept as 0, so numbers 0 and
                        // 1 both map to index 0.
                        if (num > 0)
                            num--;
                        media = new MediaType(parser.getAttributeValue(null, "name"), num);
                        medias.add(media);
                        break;
                    case "media_type":
                        if (parser.getAttributeValue(null, "type").equals("1")) {
                            // A type 1 media with a non-zero number is dropped. Tags that
                            // follow still modify the removed object, since media is not reset.
                            if (media.getNumber() != 0)
                                medias.remove(media);
                        }
                        break;
                    case "destination":
                        // A destination is added whether or not it is enabled. The enabled flag
                        // travels inside the object.
                        boolean enabled = parser.getAttributeValue(null, "en").equals("1");
                        name = parser.getAttributeValue(null, "name");
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        Destination destination = new Destination(num, enabled, name);
                        destinations.add(destination);
                        break;
                    case "cur_sym":
                        // This tag and the media tags after it change the MediaType created by the
                        // most recent media tag, so they must come after one.
                        media.setPrefix(parser.getAttributeValue(null, "name"));
                        break;
                    case "punct_sym":
                        media.setSeparator(parser.getAttributeValue(null, "name"));
                        break;
                    case "decimal_place":
                        media.setDecimals(Integer.parseInt(parser.getAttributeValue(null, "type")));
                        break;
                    case "foreign":
                        enabled = parser.getAttributeValue(null, "en").equals("1");
                        num = Integer.parseInt(parser.getAttributeValue(null, "rate"));
                        boolean inverse = parser.getAttributeValue(null, "inverse").equals("1");
                        // The rate is an integer taken straight from the file, and inverse is true
                        // only for "1".
                        media.setRatio(enabled, num, inverse);
                        break;
                    case "surcharge":
                        num = Integer.parseInt(parser.getAttributeValue(null, "percent"));
                        media.setSurcharge(num);
                        break;
                    case "round_method":
                        media.setRounding(Integer.parseInt(parser.getAttributeValue(null, "type")));
                        break;
                    case "percent":
                        name = parser.getAttributeValue(null, "name");
                        num = Integer.parseInt(parser.getAttributeValue(null, "rate"));
                        // The percent_item and percent_negative tags that follow change this
                        // discount.
                        curPercent = new Discount(name, num);
                        percents.add(curPercent);
                        break;
                    case "percent_item":
                        curPercent.setPercentItem(parser.getAttributeValue(null, "en").equals("1"));
                        break;
                    case "percent_negative":
                        curPercent.setNegative(parser.getAttributeValue(null, "en").equals("1"));
                        break;
                    case "area":
                        // The size is "width height", so "6 4" gives width 6 and height 4. Area
                        // types other than the four listed are ignored, and type is reused later
                        // by button.
                        type = parser.getAttributeValue(null, "type");
                        String size = parser.getAttributeValue(null, "size");
                        String[] numbers = size.split(" ");
                        int width = Integer.parseInt(numbers[0]);
                        int height = Integer.parseInt(numbers[1]);
                        switch (type) {
                        case "plub":
                            plubSize = new Size(width, height);
                            break;
                        case "plup":
                            plupSize = new Size(width, height);
                            break;
                        case "plupg":
                            plupgSize = new Size(width, height);
                            break;
                        case "funcb":
                            funcbSize = new Size(width, height);
                            break;
                        }
                        break;
                    case "plub":
                        page = Integer.parseInt(parser.getAttributeValue(null, "page"));
                        // Creates the ButtonPage for this page number only if none exists. Several
                        // plub elements with the same page therefore add to one page.
                        if (pageLayout.getButtonPages().get(page) == null) {
                            pageLayout.getButtonPages().put(page, new ButtonPage());
                        }
                        // pageType marks which kind of page the buttons that follow belong to. It
                        // is reset when the page element closes.
                        pageType = tag;
                        break;
                    case "plup":
                        page = Integer.parseInt(parser.getAttributeValue(null, "page"));
                        // Same pattern as plub, but registering a CategoryGroup under the page
                        // number.
                        if (pageLayout.getCategoryGroups().get(page) == null) {
                            pageLayout.getCategoryGroups().put(page, new CategoryGroup());
                        }
                        pageType = tag;
                        break;
                    case "plupg":
                    case "funcb":
                        // These page kinds have no per-page object. Their buttons become tabs or
                        // colour entries when the button closes.
                        pageType = tag;
                        break;
                    case "button":
                        if (pageType != null) {
                            type = parser.getAttributeValue(null, "type");
                            subject = parser.getAttributeValue(null, "subject");
                            // The button's grid number, colour and subject are stored for the
                            // END_TAG branch, which acts once the caption, image and addinfo
                            // children have been read.
                            num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                            color = toColor(Integer.parseInt(parser.getAttributeValue(null, "color")));
                            Size area = null;
                            switch (pageType) {
                            case "plub":
                                area = plubSize;
                                break;
                            case "plup":
                                area = plupSize;
                                break;
                            case "plupg":
                                area = plupgSize;
                                break;
                            case "funcb":
                                area = funcbSize;
                                break;
                            }
                            // buttons are numbered row by row, eight per row
                            validButton = area != null && num % 8 < area.width && num / 8 < area.height;
                        } else
                            validButton = false;
                        break;
                    case "addinfo":
                        // Kept until a funcb button consumes it. No other page kind resets it.
                        data = parser.getAttributeValue(null, "data");
                        break;
                    case "caption":
                        if (pageType != null) {
                            textColor = toColor(Integer.parseInt(parser.getAttributeValue(null, "color")));
                            // The caption is trimmed, and the plup and plupg cases skip buttons
                            // whose trimmed caption is empty.
                            caption = parser.nextText().trim();
                        }
                        break;
                    case "image":
                        if (pageType != null) {
                            align = parser.getAttributeValue(null, "align");
                            image = Integer.parseInt(parser.nextText());
                        }
                        break;
                    case "location":
                        name = parser.getAttributeValue(null, "name");
                        // The location is built here and stored only at its end tag. The table
                        // tags in between add their numbers to it.
                        location = new SeatGroup(name);
                        break;
                    case "table":
                        num = Integer.parseInt(parser.getAttributeValue(null, "num"));
                        location.getTables().add(num);
                        break;
                    case "security":
                        name = parser.getAttributeValue(null, "name");
                        // Created at the start tag and added to securities at the end tag. The
                        // ssec_ tags in between pass their raw en strings to it.
                        security = new ItemFlags(name);
                        break;
                    case "ssec_media_close":
                        security.setMediaClose(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_prev_correct":
                        security.setPrevCorrect(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_table_change":
                        security.setTableChange(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_halo_over":
                        security.setHaloOver(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_complimentary":
                        security.setComplimentary(parser.getAttributeValue(null, "en"));
                        break;
                    case "category_name":
                        categoryNames.add(parser.getAttributeValue(null, "name"));
                        break;
                    case "ssec_table_trans":
                        security.setTableTrans(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_person_change":
                        security.setPersonChange(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_subtotal_bill":
                        security.setSubtotalBill(parser.getAttributeValue(null, "en"));
                        break;
                    case "ssec_split_bill":
                        security.setSplitBill(parser.getAttributeValue(null, "en"));
                        break;

                    }
                    break;
                case XmlPullParser.END_TAG:
                    switch (tag) {
                    case "security":
                        // Adds the security object built since the matching start tag.
                        securities.add(security);
                        break;
                    case "location":
                        locations.add(location);
                        break;
                    case "button":
                        // Acts only for buttons that passed the grid check when they opened, using
                        // the children gathered since then.
                        if (pageType != null && validButton) {
                            switch (pageType) {
                            case "plub":
                                // For PLU pages the subject is a PLU code, and unknown codes are
                                // dropped. curPlu is reassigned as a side effect.
                                curPlu = findPlu(subject);
                                if (curPlu != null) {
                                    pageLayout.getButtonPages().get(page).addButton(caption, curPlu,
                                            color, textColor, image, align);
                                }
                                break;
                            case "plup":
                                if (caption.length() > 0) {
                                    // The subject is the number of a plub page, which must already
                                    // exist. The category group for the current plup page was
                                    // created when that page opened.
                                    num = Integer.parseInt(subject);
                                    ButtonPage buttonPage = pageLayout.getButtonPages().get(num);
                                    if (buttonPage != null) {
                                        CategoryGroup category = pageLayout.getCategoryGroups().get(page);
                                        category.addPage(caption, buttonPage);
                                    }
                                }
                                break;
                            case "plupg":
                                if (caption.length() > 0) {
                                    // The subject is the number of a plup category group. Groups
                                    // not parsed yet are skipped.
                                    num = Integer.parseInt(subject);
                                    CategoryGroup category = pageLayout.getCategoryGroups().get(num);
                                    if (category != null)
                                        pageLayout.getTabs().addCategory(caption, category);
                                }
                                break;
                            case "funcb":
                                if (data != null) {
                                    if ("groupplu".equals(type)) {
                                        // The addinfo data is a space-separated list that needs at
                                        // least seven fields. Fields 2 and 6 are palette indexes
                                        // run through toColor, so "0 0 7 0 0 0 0" gives a
                                        // background of 0xff333300 and a text colour of opaque
                                        // black.
                                        String[] values = data.split(" ");
                                        color = toColor(Integer.parseInt(values[2]));
                                        textColor = toColor(Integer.parseInt(values[6]));
                                        num = Integer.parseInt(subject);
                                        groupPlus.put(num, new ButtonPage.ButtonColors(color, textColor));
                                    } else if ("sortplu".equals(type)) {
                                        String[] values = data.split(" ");
                                        color = toColor(Integer.parseInt(values[2]));
                                        textColor = toColor(Integer.parseInt(values[6]));
                                        num = Integer.parseInt(subject);
                                        sortPlus.put(num, new ButtonPage.ButtonColors(color, textColor));
                                    }
                                    // Cleared so the next funcb button without its own addinfo is
                                    // skipped rather than reusing this data.
                                    data = null;
                                }
                                break;
                            }
                        }
                        break;
                    case "plub":
                    case "plup":
                    case "plupg":
                    case "funcb":
                        // Closing a page element ends its scope, so later buttons are invalid
                        // until another page opens.
                        pageType = null;
                        break;
                    }
                    break;
                }
                eventType = parser.next();
            }
            // Reached only after the parser hits END_DOCUMENT.
            success = true;
        } catch (XmlPullParserException | IOException ignore) {
        }
        // Only parser and I/O errors are caught above. A NumberFormatException or
        // NullPointerException from a malformed value propagates to the caller without reaching
        // this sort or the clear.
        if (success)
            sortPlus();
        else
            clear();
        return success;
    }

    public void sortPlus() {
        // Reads the plu_sort preference, which defaults to "name". Any other value sorts by code,
        // and Collections.sort is stable, so equal keys keep their file order.
        if ("name".equals(App.getPreferences().getString("plu_sort", "name")))
            Collections.sort(plus, ProgramConfig::compareNames);
        else
            Collections.sort(plus, ProgramConfig::compareCodes);
    }

    /**
     * Empties every parsed collection, the button colours and the system name, and replaces the
     * page layout.
     */
    public void clear() {
        plus.clear();
        clerks.clear();
        groups.clear();
        majorGroups.clear();
        setMenus.clear();
        medias.clear();
        percents.clear();
        cookingInstructions.clear();
        sortPlu.clear();
        cookingGroups.clear();
        condimentGroups.clear();
        linkPluGroups.clear();
        securities.clear();
        options.clear();
        printers.clear();
        categoryNames.clear();
        destinations.clear();
        locations.clear();
        allergens.clear();
        texts.clear();
        groupPlus.clear();
        sortPlus.clear();
        systemName = null;
        for (List<String> list : modMessages)
            list.clear();
        // The layout is replaced rather than cleared, and the four modifier message lists are
        // emptied but kept.
        pageLayout = new PageLayout();
    }

    public List<StringPair> getAllergens() {
        return allergens;
    }

    public List<String> getCategoryNames() {
        return categoryNames;
    }

    public List<OrderLine> getClerks() {
        return clerks;
    }

    public List<ItemFlags> getSecurities() {
        return securities;
    }

    public List<Category> getCondimentGroups() {
        return condimentGroups;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public List<Counter> getGroups() {
        return groups;
    }

    public Map<Integer, ButtonPage.ButtonColors> getGroupPlus() {
        return groupPlus;
    }

    public List<SeatSelection> getCookingGroups() {
        return cookingGroups;
    }

    @SuppressWarnings("unused")
    public List<String> getCookingInstructions() {
        return cookingInstructions;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public List<Course> getLinkPluGroups() {
        return linkPluGroups;
    }

    public List<SeatGroup> getLocations() {
        return locations;
    }

    public List<MajorGroup> getMajorGroups() {
        return majorGroups;
    }

    public List<MediaType> getMedias() {
        return medias;
    }

    /**
     * Four lists indexed by modifier number minus one. Each modifier_message tag appends an empty
     * entry before the names that follow it.
     */
    public List<String>[] getModMessages() {
        return modMessages;
    }

    public List<Discount> getPercents() {
        return percents;
    }

    public Plu findPlu(String code) {
        // A linear scan in the list's current order. With duplicate codes the first PLU found
        // wins, and null is returned when nothing matches.
        for (Plu plu : getPlus())
            if (plu.getId().equals(code))
                return plu;
        return null;
    }

    /**
     * Ordered by name or code after a successful parse, depending on the plu_sort preference.
     */
    public List<Plu> getPlus() {
        return plus;
    }

    public List<String> getPrinters() {
        return printers;
    }

    public List<OptionGroup> getSetMenus() {
        return setMenus;
    }

    public List<String> getSortPlu() {
        return sortPlu;
    }

    /**
     * Width and height are the numbers of columns and rows of buttons for one area type. They
     * bound the grid check in parseXml, which is the only place this class is used.
     */
    private class Size {
        int width;
        int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }
    }
}
