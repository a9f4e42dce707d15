/*
 * Sends one ordering request to a configured server as XML over HTTP POST in the background, then
 * reports the reply through dialogs and an optional callback; static helpers parse the server's
 * XML replies into bills, order item trees, table styles, message text and print data.
 * onPreExecute may show a progress dialog, doInBackground builds the request from the given bill
 * and the shared OrderTrack and posts it, and onPostExecute closes the progress dialog and chooses
 * between an error dialog, a message dialog or a direct callback. The static currentDialog is
 * shared by every task, so only one dialog is tracked at a time, and dismissDialog closes it from
 * anywhere.
 */
package app.order;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import app.model.Destination;
import app.model.ProgramConfig;
import app.model.Plu;
import app.model.TableStyle;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.printer.PrinterSelector;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import util.Logger;
import util.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import codec.Base64Codec;

public class ServerRequestTask extends AsyncTask<Bill, Void, ServerRequestTask.RequestResult> {
    /**
     * Used as the content type of every POST, although the body is the text "content=" followed by
     * the XML.
     */
    private static final MediaType xmlMediaType = MediaType.parse("text/xml; charset=utf-8");
    /**
     * Static, so it is shared by every task. It holds the progress, error or message dialog shown
     * last, and each new dialog overwrites it, so onPostExecute of any task closes whatever dialog
     * is stored here, even one opened by another task.
     */
    private static Dialog currentDialog;
    private final Context context;
    private final RequestType requestType;
    /**
     * Optional; when null, results are still shown in dialogs but passed on to no one.
     */
    private ResultCallback listener;
    /**
     * When false, store, close and subtotalbill requests carry printer="off" instead of the
     * selected printer name.
     */
    private boolean printEnabled = true;
    /**
     * Read in onPreExecute, so changing it after execute has no effect on the progress dialog.
     */
    private boolean showProgress = true;

    // region Constructors
    public ServerRequestTask(Context ctx, RequestType type) {
        // Printing stays enabled and the progress dialog is shown unless changed later.
        context = ctx;
        requestType = type;
    }

    public ServerRequestTask(Context ctx, RequestType type, boolean print) {
        context = ctx;
        requestType = type;
        // Only this constructor can turn printing off.
        printEnabled = print;
    }
    // endregion

    // region Static Methods
    private static void readTrackAttributes(XmlPullParser parser, Bill bill) {
        // Copies the attributes of the current track start tag into bill. A missing attribute
        // leaves that field unchanged, while a numeric attribute that is not a valid number throws
        // NumberFormatException, which is not among the exceptions the parse methods catch, so it
        // reaches their caller.
        String id = parser.getAttributeValue(null, "id");
        if (id != null) {
            bill.setTrackId(Long.parseLong(id));
        }
        String tab = parser.getAttributeValue(null, "table");
        if (tab != null) {
            int tableIndex = Integer.parseInt(tab);
            bill.setTable(tableIndex);
        }
        String bil = parser.getAttributeValue(null, "bill");
        if (bil != null) {
            int billNumber = Integer.parseInt(bil);
            bill.setBillNumber(billNumber);
        }
        String cle = parser.getAttributeValue(null, "clerk");
        if (cle != null) {
            int clerk = Integer.parseInt(cle);
            bill.setClerk(clerk);
        }
        String per = parser.getAttributeValue(null, "person");
        if (per != null) {
            int pax = Integer.parseInt(per);
            bill.setPersons(pax);
        }
        String loc = parser.getAttributeValue(null, "location");
        if (loc != null) {
            int loct = Integer.parseInt(loc);
            bill.setLocation(loct);
        }
        String sub = parser.getAttributeValue(null, "subtotal");
        if (sub != null) {
            int subtotal = Integer.parseInt(sub);
            bill.setSubtotal(subtotal);
        }
        String dat = parser.getAttributeValue(null, "time");
        if (dat != null) {
            // The server sends seconds; multiplying by 1000 gives the milliseconds Date expects,
            // e.g. 1700000000 becomes 1700000000000.
            long dateTimestamp = Long.parseLong(dat) * 1000L;
            // on AX systems the zone and DST offsets are added
            if (ProgramConfig.instance().getSystemName().startsWith("AX")) {
                // Calendar.getInstance uses the device's default zone at the present moment, so
                // the offsets added are the current ones rather than those at the bill's time;
                // with a one hour zone offset and no DST, 3600000 ms are added.
                Calendar calendar = Calendar.getInstance();
                int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
                int dstOffset = calendar.get(Calendar.DST_OFFSET);
                dateTimestamp += zoneOffset + dstOffset;
            }
            Date time = new Date(dateTimestamp);
            bill.setDate(time);
        }
        String busy = parser.getAttributeValue(null, "busy");
        // Boolean.parseBoolean is true only for "true", ignoring case; any other value leaves the
        // bill as it was, since the flag is only ever set here, never cleared.
        if (busy != null && Boolean.parseBoolean(busy)) {
            bill.markBusy();
        }
        String subOne = parser.getAttributeValue(null, "onlyOneSubtotalBill");
        if (subOne != null && Boolean.parseBoolean(subOne)) {
            bill.setSubtotalBilled(true);
        }
        // Set even when the attribute is absent, so a track without a name gives the bill a null
        // name.
        bill.setName(parser.getAttributeValue(null, "name"));
    }

    public static String escapeXml(String s) {
        // The ampersand must be replaced first; otherwise the & in the entities added afterwards
        // would be escaped again. For example, "<" would end up as "&amp;lt;".
        s = s.replaceAll("&", "&amp;");
        // With the ampersand done, "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". These
        // characters have no special meaning as regular expressions and the replacements contain
        // no $ or backslash, so replaceAll acts as a plain text replace.
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("'", "&apos;");
        s = s.replaceAll("\"", "&quot;");
        return s;
    }

    private static boolean isIpAddress(String server) {
        return server != null && !server.isEmpty() && Pattern.matches("((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])([.](?!$)|$)){4}", server);
    }

    private static int compareByTableThenTime(Bill x, Bill y) {
        // Ascending by table number; bills on the same table are ordered by their date, oldest
        // first.
        if (x.getTable() != y.getTable()) {
            return x.getTable() - y.getTable();
        } else {
            Date dx = x.getDate();
            Date dy = y.getDate();
            return dx.compareTo(dy);
        }
    }

    private static int compareByBill(Bill x, Bill y) {
        // Ascending by bill number; a negative result puts x first.
        return x.getBillNumber() - y.getBillNumber();
    }

    private static boolean isDismissKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning true consumes the key, so Back and Search never reach the result dialog and
        // only its OK button closes it; every other key returns false and is handled normally.
        return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
    }

    private static boolean isErrorDismissKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Same key handling for the message dialog, whose OK button passes the result on.
        return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
    }

    public static Bill parseTrack(String xml) {
        // Returns the first track of the reply, or null when there is none or parsing fails.
        return parseFirstTrack(xml);
    }

    public static List<Bill> parseTracks(String xml) {
        // A null reply yields an empty list, and so does a parse error, so callers never receive
        // null here.
        List<Bill> tracks = new ArrayList<>();
        if (xml == null) {
            return tracks;
        }
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();

            Bill tr = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("track")) {
                        // Each track start tag begins a new Bill, and its attributes are read at
                        // once, before any text or children.
                        tr = new Bill();
                        readTrackAttributes(parser, tr);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // A track whose table and bill number are both 0, such as one carrying only an
                    // id, is not added.
                    if (parser.getName().equals("track") && tr != null
                            && (tr.getTable() != 0 || tr.getBillNumber() != 0)) {
                        tracks.add(tr);
                    }
                }
                eventType = parser.next();
            }
            // The option track_system equal to "1" sorts by table and then time; any other value,
            // or no option at all, sorts by bill number.
            Comparator<Bill> comparator = "1".equals(ProgramConfig.instance().getOptions().get("track_system"))
                    ? (lhs, rhs) -> compareByTableThenTime(lhs, rhs)
                    : (lhs, rhs) -> compareByBill(lhs, rhs);
            Collections.sort(tracks, comparator);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // Tracks already collected before the error are discarded, so the result is all or
            // nothing.
            tracks.clear();
        }

        return tracks;
    }

    public static String extractMessage(String xml) {
        // Returns the text of the last message element, or null when there is none.
        String msg = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("message")) {
                        // nextText works only on an element holding plain text; a message with
                        // child elements throws XmlPullParserException, which ends the scan and
                        // returns any message found before it.
                        msg = parser.nextText();
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Builds the order items of a reply as a tree: plu items are nested under earlier plu items by
     * the rules applied at their end tags, instructions and handwriting hang under plu items, and
     * seats and destinations are kept at the top level in document order. A track element fills
     * bill when bill is not null. Unlike parseTracks, a parse error makes this return null, so
     * callers must check for it.
     */
    public static List<OrderItem> parseOrderItems(String xml, Bill bill) {
        XmlPullParser parser = Xml.newPullParser();
        ProgramConfig program = ProgramConfig.instance();
        List<OrderItem> orders = new ArrayList<>();
        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();

            // Each of the first five holds the element of its kind that is currently open, set at
            // its start tag and cleared at its end tag; lastPlu is the most recent plu accepted
            // into the result and serves as the anchor for nesting the items that follow.
            PluItem item = null;
            InstructionItem instruction = null;
            HandwriteItem handwrite = null;
            Seat seat = null;
            DestinationItem destItem = null;
            PluItem lastPlu = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    OrderItem newItem = null;

                    switch (tagName) {
                        case "plu":
                            item = new PluItem();
                            newItem = item;
                            String tim = parser.getAttributeValue(null, "time");
                            if (tim != null) {
                                // Seconds turned into milliseconds; unlike track times, no zone or
                                // DST offset is added here.
                                Date time = new Date(Long.parseLong(tim) * 1000L);
                                item.setDate(time);
                            }
                            String quan = parser.getAttributeValue(null, "quantity");
                            if (quan != null) {
                                int quantity = Integer.parseInt(quan);
                                item.setQuantity(quantity);
                            }
                            String pri = parser.getAttributeValue(null, "price");
                            if (pri != null) {
                                int price = Integer.parseInt(pri);
                                item.setPrice(price);
                            }
                            String cat = parser.getAttributeValue(null, "category");
                            if (cat != null) {
                                int cati = Integer.parseInt(cat);
                                item.setCategory(cati);
                            }
                            String con = parser.getAttributeValue(null, "condiment");
                            if (con != null) {
                                boolean conb = Boolean.parseBoolean(con);
                                item.setCondiment(conb);
                            }
                            String condGrp = parser.getAttributeValue(null, "condimentGroup");
                            if (condGrp != null) {
                                int gcond = Integer.parseInt(condGrp);
                                item.setCondimentIndex(gcond);
                            }
                            String cour = parser.getAttributeValue(null, "course");
                            if (cour != null) {
                                int course = Integer.parseInt(cour);
                                item.setCourse(course);
                            }
                            String modi = parser.getAttributeValue(null, "modifier");
                            if (modi != null) {
                                int modifier = Integer.parseInt(modi);
                                item.setModifier(modifier);
                            }
                            String sea = parser.getAttributeValue(null, "seat");
                            if (sea != null) {
                                int seatNumber = Integer.parseInt(sea);
                                item.setSeatNumber(seatNumber);
                            }
                            String sub = parser.getAttributeValue(null, "subsidiary");
                            if (sub != null) {
                                int subsidiary = Integer.parseInt(sub);
                                item.setSubsidiary(subsidiary);
                            }
                            String free = parser.getAttributeValue(null, "complimentary");
                            if (free != null && Boolean.parseBoolean(free)) {
                                item.markComplimentary();
                            }
                            String kpr = parser.getAttributeValue(null, "kprecall");
                            if (kpr != null) {
                                // "valid" marks the item voided and "sent" marks it pending; any
                                // other value clears both flags.
                                item.setVoided(kpr.equals("valid"));
                                item.setPending(kpr.equals("sent"));
                            }
                            String linkPlu = parser.getAttributeValue(null, "linkPlu");
                            if (linkPlu != null) {
                                // Only the presence of the attribute counts; its value, even an
                                // empty one, is ignored.
                                item.setLinkPlu(1);
                            }
                            break;
                        case "instruction":
                            instruction = new InstructionItem();
                            newItem = instruction;
                            String subsins = parser.getAttributeValue(null, "subsidiary");
                            if (subsins != null) {
                                int instructionSubsidiary = Integer.parseInt(subsins);
                                instruction.setSubsidiary(instructionSubsidiary);
                            }
                            break;
                        case "handwrite":
                            handwrite = new HandwriteItem();
                            newItem = handwrite;
                            String subshand = parser.getAttributeValue(null, "subsidiary");
                            if (subshand != null) {
                                int handwriteSubsidiary = Integer.parseInt(subshand);
                                handwrite.setSubsidiary(handwriteSubsidiary);
                            }
                            break;
                        case "seat":
                            seat = new Seat();
                            newItem = seat;
                            break;
                        case "destination":
                            destItem = new DestinationItem();
                            newItem = destItem;
                            break;
                        case "track":
                            // A track element inside an items reply updates the given bill; with a
                            // null bill it is ignored.
                            if (bill != null) {
                                readTrackAttributes(parser, bill);
                            }
                            break;
                    }

                    if (newItem != null) {
                        // The id is read for plu, instruction, handwrite, seat and destination
                        // elements alike, but not for track.
                        String id = parser.getAttributeValue(null, "id");
                        if (id != null) {
                            long orderId = Long.parseLong(id);
                            newItem.setId(orderId);
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is routed to whichever element is open, checked in this order. A plu
                    // whose text matches no PLU is dropped by clearing item, so its end tag adds
                    // nothing and lastPlu keeps the previous item.
                    if (item != null) {
                        Plu menu = program.findPlu(parser.getText());
                        if (menu != null) {
                            item.setMenuItem(menu);
                        } else {
                            item = null;
                        }
                    } else if (instruction != null) {
                        instruction.setInstructionText(parser.getText());
                    } else if (handwrite != null) {
                        handwrite.decodeBitmap(parser.getText());
                    } else if (seat != null) {
                        // The seat text must be a whole number; other text throws
                        // NumberFormatException, which propagates to the caller.
                        int seatNumber = Integer.parseInt(parser.getText());
                        seat.setSeatNumber(seatNumber);
                    } else if (destItem != null) {
                        int num = Integer.parseInt(parser.getText());
                        List<Destination> dests = program.getDestinations();
                        // Destination numbers count from 1, so 3 selects list index 2; 0 or a
                        // number past the list's end drops the destination, since destItem becomes
                        // null and its end tag then adds nothing.
                        int index = num - 1;
                        if (index >= 0 && index < dests.size()) {
                            Destination dest = dests.get(index);
                            destItem.setDestination(dest);
                        } else {
                            destItem = null;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "plu":
                            if (item != null) {
                                // condiments go under the last non-condiment item,
                                // courses and linked PLUs under the topmost item;
                                // with no item before them they stand alone
                                if (lastPlu == null || !item.isCondiment() && item.getCondimentIndex() <= 0) {
                                    // The parent chain is climbed to its top, so a course item
                                    // always lands under the outermost item and never under a
                                    // condiment.
                                    if (lastPlu != null && item.getCourse() > 0) {
                                        PluItem parent = lastPlu;
                                        while (parent.getParent() != null) {
                                            parent = (PluItem) parent.getParent();
                                        }
                                        parent.addChild(item);
                                    } else if (lastPlu != null && item.getLinkPlu() > 0) {
                                        PluItem parent = lastPlu;
                                        while (parent.getParent() != null) {
                                            parent = (PluItem) parent.getParent();
                                        }
                                        // The marker value 1 set while reading the attribute is
                                        // replaced here by the root menu item's link PLU group,
                                        // so the link records which item it belongs to.
                                        item.setLinkPlu(parent.getMenuItem().getLinkPluGroup());
                                        parent.addChild(item);
                                    } else {
                                        // A plain item without course or link starts a new entry
                                        // at the top level.
                                        orders.add(item);
                                    }
                                } else {
                                    // When lastPlu is itself a condiment its parent is used
                                    // instead, which relies on that condiment having been nested
                                    // under a parent item.
                                    PluItem parent = (lastPlu.isCondiment() || lastPlu.getCondimentIndex() > 0) ? (PluItem) lastPlu.getParent() : lastPlu;
                                    parent.addChild(item);
                                }
                                // lastPlu also moves to nested items, which is what lets the rule
                                // above find the parent of the previous condiment.
                                lastPlu = item;
                                item = null;
                            }
                            break;
                        case "instruction":
                            // An instruction goes under lastPlu when either subsidiary is 0 or
                            // both are equal; otherwise, e.g. lastPlu subsidiary 2 and instruction
                            // 3, it goes under lastPlu's parent. With no plu before it, or no
                            // parent, it is dropped.
                            if (lastPlu != null && instruction != null) {
                                int subsidlast = lastPlu.getSubsidiary();
                                int subsidins = instruction.getSubsidiary();
                                if (subsidlast == 0 || subsidins == 0 || subsidlast == subsidins) {
                                    lastPlu.addChild(instruction);
                                } else {
                                    PluItem parent = (PluItem) lastPlu.getParent();
                                    if (parent != null) {
                                        parent.addChild(instruction);
                                    }
                                }
                            }
                            // Cleared in every case, so later text is no longer routed to this
                            // instruction.
                            instruction = null;
                            break;
                        case "handwrite":
                            // Handwriting follows the same subsidiary rule as instructions.
                            if (lastPlu != null && handwrite != null) {
                                int subsidlast = lastPlu.getSubsidiary();
                                int subshand = handwrite.getSubsidiary();
                                if (subsidlast == 0 || subshand == 0 || subsidlast == subshand) {
                                    lastPlu.addChild(handwrite);
                                } else {
                                    PluItem parent = (PluItem) lastPlu.getParent();
                                    if (parent != null) {
                                        parent.addChild(handwrite);
                                    }
                                }
                            }
                            handwrite = null;
                            break;
                        case "seat":
                            if (seat != null) {
                                // Seats are always added at the top level, between the plu entries
                                // in document order.
                                orders.add(seat);
                                seat = null;
                            }
                            break;
                        case "destination":
                            if (destItem != null) {
                                orders.add(destItem);
                                destItem = null;
                            }
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // Items parsed before the error are discarded along with the list.
            orders = null;
        }

        return orders;
    }

    /**
     * Returns the last print element's Base64 text decoded to bytes and mapped one character per
     * byte through ISO-8859-1, so every byte value from 0 to 255 survives unchanged, e.g. byte
     * 0xE9 becomes character U+00E9. Null when there is no print element.
     */
    public static String extractPrintData(String xml) {
        String ret = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("print")) {
                        String text = parser.nextText();
                        byte[] data = Base64Codec.decode(text);
                        ret = new String(data, Charset.forName("ISO_8859_1"));
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Stops at the first track start tag, so later tracks and the rest of the reply are never
     * parsed.
     */
    public static Bill parseFirstTrack(String xml) {
        Bill bill = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("track")) {
                        bill = new Bill();
                        readTrackAttributes(parser, bill);
                        // Leaves the loop at once; the parser is not read any further.
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return bill;
    }

    public static List<TableStyle> parseTables(String xml) {
        // A null reply yields an empty list. On a parse error the tables read before it are kept,
        // unlike parseTracks, which clears its list.
        List<TableStyle> tables = new ArrayList<>();
        if (xml == null) {
            return tables;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            int eventType = parser.getEventType();

            TableStyle tableStyle = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("table")) {
                        // Attributes are read at the start tag and the table is added at its end
                        // tag.
                        tableStyle = readTable(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("table") && tableStyle != null) {
                        tables.add(tableStyle);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return tables;
    }
    // endregion

    public static void dismissDialog() {
        // Static, so any caller can close the dialog of whichever task opened it; resetting the
        // field keeps onPostExecute from dismissing it a second time.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    private static TableStyle readTable(XmlPullParser parser) {
        // Missing attributes leave the TableStyle defaults; numeric ones are parsed with
        // Integer.parseInt and throw on non-numeric text.
        TableStyle tableStyle = new TableStyle();
        String location = parser.getAttributeValue(null, "location");
        if (location != null) {
            tableStyle.setLocation(Integer.parseInt(location));
        }
        String num = parser.getAttributeValue(null, "num");
        if (num != null) {
            tableStyle.setNumber(Integer.parseInt(num));
        }
        String seat = parser.getAttributeValue(null, "seat");
        if (seat != null) {
            tableStyle.setSeat(Integer.parseInt(seat));
        }
        String group = parser.getAttributeValue(null, "group");
        if (group != null) {
            tableStyle.setGroup(Integer.parseInt(group));
        }
        String status = parser.getAttributeValue(null, "status");
        if (status != null) {
            // Status, name, reserve name and both colours are stored as the raw attribute text.
            tableStyle.setStatus(status);
        }
        String name = parser.getAttributeValue(null, "name");
        if (name != null) {
            tableStyle.setLabel(name);
        }
        String reserveName = parser.getAttributeValue(null, "reserve_name");
        if (reserveName != null) {
            tableStyle.setReserveName(reserveName);
        }
        String subtotal = parser.getAttributeValue(null, "subtotal");
        if (subtotal != null) {
            tableStyle.setSubtotal(Integer.parseInt(subtotal));
        }
        String serveCategory = parser.getAttributeValue(null, "served_category");
        if (serveCategory != null) {
            tableStyle.setServedCategory(Integer.parseInt(serveCategory));
        }
        String color = parser.getAttributeValue(null, "color");
        if (color != null) {
            tableStyle.setColor(color);
        }
        String textColor = parser.getAttributeValue(null, "text_color");
        if (textColor != null) {
            tableStyle.setTextColor(textColor);
        }
        return tableStyle;
    }

    /**
     * The items and the clerk come from the shared OrderTrack singleton, not from bill; bill
     * supplies only the track fields. The root request element carries the method name, the clerk
     * and the device address as its id.
     */
    private String buildRequestXml(Bill bill) {
        String uuid = App.getDeviceAddress();
        OrderTrack order = OrderTrack.getInstance();
        List<OrderItem> orderItems = order.getItems();

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // Locale.US keeps the %d digits ASCII whatever the device language.
        sb.append(String.format(Locale.US, "<request method=\"%s\" clerk=\"%d\" id=\"%s\"", requestType.getWireName(), order.getClerk(), uuid));
        // Priority is stored on the enum constant, so a value set once applies to every later
        // request of that type until it is reset to 0.
        if (requestType.getPriority() > 0) {
            sb.append(" bill=\"");
            sb.append(requestType.getPriority());
            sb.append("\"");
        }
        switch (requestType) {
            case CLOSE:
            case SUBTOTALBILL:
            case STORE:
                // With printing off the value "off" is sent; with printing on and an empty
                // selected name the printer attribute is left out entirely.
                String printer = printEnabled ? PrinterSelector.getSelectedName() : "off";
                if (printer.length() > 0) {
                    sb.append(String.format(" printer=\"%s\"", printer));
                }
                break;
            case PICKUP:
                // Picking up a bill marked busy asks the server to force the pickup.
                if (bill.isBusy()) {
                    sb.append(" force=\"true\"");
                }
                break;
            default:
                break;
        }
        sb.append(">\n");
        switch (requestType) {
            case DISCARD:
                // Every item's deleted state is reset before the whole track with its items is
                // written, exactly as for the cases below.
                for (OrderItem item : orderItems) {
                    item.resetDeleted();
                }
                // the track with its items is sent as well
            case TABLETRANS:
            case BILLTRANS:
            case SPLIT:
            case SUBTOTALBILL:
            case CLOSE:
            case STORE:
                sb.append("<track id=\"");
                sb.append(bill.getTrackId());
                sb.append("\" ");
                sb.append("bill=\"");
                sb.append(bill.getBillNumber());
                sb.append("\" ");
                sb.append("table=\"");
                sb.append(bill.getTable());
                sb.append("\" ");
                sb.append("person=\"");
                sb.append(bill.getPersons());
                sb.append("\" ");
                sb.append("location=\"");
                sb.append(bill.getLocation());
                sb.append("\" ");
                sb.append("name=\"");
                // The name is the only free-text field and is escaped; the other attributes are
                // numbers.
                sb.append(escapeXml(bill.getName()));
                sb.append("\" ");
                if (requestType == RequestType.CLOSE) {
                    // Written only for CLOSE, only when the option only_one_destination is "1",
                    // and only when the bill's destination code is positive.
                    if ("1".equals(ProgramConfig.instance().getOptions().get("only_one_destination"))) {
                        int dest = bill.getDestinationCode();
                        if (dest > 0) {
                            sb.append("destination=\"");
                            sb.append(dest);
                            sb.append("\" ");
                        }
                    }
                }
                sb.append(">\n");
                for (OrderItem item : orderItems) {
                    // Each item writes its own XML; any nesting in it is up to the item classes.
                    sb.append(item.toXml());
                }
                sb.append("</track>\n");
                break;

            case PICKUP:
            case TABLECHANGE:
            case BILLCHANGE:
                // Only the track's id, table and bill are needed here, so the element is
                // self-closing with no items.
                sb.append(String.format(Locale.US, "<track id=\"%d\" table=\"%d\" bill=\"%d\"/>\n", bill.getTrackId(), bill.getTable(), bill.getBillNumber()));
                break;

            case LIST:
                // The list request identifies the track by table and bill only, with no id.
                sb.append(String.format(Locale.US, "<track table=\"%d\" bill=\"%d\"/>\n", bill.getTable(), bill.getBillNumber()));
                break;

            case TABLEMAP:
                sb.append(String.format(Locale.US, "<track location=\"%d\"/>\n", bill.getLocation()));
                break;

            case KPRECALL:
                sb.append("<track id=\"");
                sb.append(bill.getTrackId());
                sb.append("\" ");
                sb.append("category=\"");
                // The value from getMinSeq is sent in the category attribute.
                sb.append(order.getMinSeq());
                sb.append("\"/>\n");
                break;

            case SUBTOTAL:
                sb.append("<track id=\"");
                sb.append(bill.getTrackId());
                sb.append("\" ");
                sb.append("destination=\"");
                // Unlike CLOSE, the destination code is written even when it is 0.
                sb.append(bill.getDestinationCode());
                sb.append("\"/>\n");
                break;

            // REGIST is the only type that reaches this branch, so its request has no track
            // element.
            default:
                break;
        }
        sb.append("</request>");
        return sb.toString();
    }

    // region Methods
    public void setShowProgress(boolean showProgress) {
        // Must be called before execute, since onPreExecute reads the flag.
        this.showProgress = showProgress;
    }

    public void setListener(ResultCallback listener) {
        // The listener is called on the main thread, from onPostExecute or from a dialog's OK
        // button.
        this.listener = listener;
    }

    @Override
    protected RequestResult doInBackground(Bill... params) {
        // Runs off the main thread, with params[0] as the bill. A null result means either no
        // valid server address or a failed connection; onPostExecute treats both as "server not
        // found".
        RequestResult result = null;
        // The default "" fails isIpAddress, so with no server configured no connection is
        // attempted.
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server", "");
        if (!isIpAddress(server)) {
            return null;
        }

        // Builds the request here, off the main thread, reading the shared OrderTrack items.
        String xml = buildRequestXml(params[0]);
        // The XML is appended as it is, without URL encoding.
        String content = "content=" + xml;

        Logger.log(this, content);

        // A new client is built for every request: 5 seconds to connect and 10 seconds each for
        // reading and writing.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url("http://" + server + "/phoenix")
                .post(RequestBody.create(xmlMediaType, content))
                .build();

        // try-with-resources closes the response. Any status code, including error codes, produces
        // a result; only an IOException such as a timeout or refused connection leaves the result
        // null.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The whole body is read into one string; RequestResult turns a missing body into "".
            String strBody = body == null ? null : body.string();
            result = new RequestResult(response.code(), response.message(), strBody);
            Logger.log(this, result.getText());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * After an error dialog the listener always receives null, whatever the status code was.
     */
    private void onDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
        currentDialog = null;
        if (listener != null) {
            listener.onResult(null);
        }
    }

    /**
     * After a message dialog the listener receives the original successful result.
     */
    private void onResultOk(RequestResult result, DialogInterface dialog, int which) {
        dialog.dismiss();
        currentDialog = null;
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void showResultDialog(RequestResult result) {
        // Shown only when there is no result at all.
        String message = context.getResources().getString(R.string.server_notfound);

        if (result != null) {
            ProgramConfig program = ProgramConfig.instance();
            // The code is followed by two spaces, so code 500 with message "X" reads "500  X".
            message = result.getCode() + "  ";
            switch (result.getCode()) {
                case 805:
                case 807:
                    String reason = result.getMessage();
                    // For 805 and 807 the status message is split on commas. The first field is
                    // shown, and a second field is looked up as a PLU whose name and id are added.
                    StringTokenizer tokenizer = new StringTokenizer(reason, ",");
                    // With the status message "X,1234" the text reads "805  X", a blank line, the
                    // name of PLU 1234 if found, and "[1234]". An empty status message has no
                    // first token, and nextToken then throws NoSuchElementException.
                    message = message + tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        String plu = tokenizer.nextToken();
                        Plu menu = program.findPlu(plu);
                        message = message + "\n\n   " + (menu == null ? "" : menu.getName()) + "\n   [" + plu + "]";
                    }
                    break;
                case 803:
                    // For table and bill changes, 803 shows no dialog; the listener receives the
                    // error result itself and decides what to do.
                    if (requestType == RequestType.TABLECHANGE
                            || requestType == RequestType.BILLCHANGE) {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                        return;
                    } else {
                        message += result.getMessage();
                    }
                    break;
                default:
                    message += result.getMessage();
                    break;
            }
        }
        // Cannot be cancelled by touching outside; OK leads to onDialogOk, which passes null to
        // the listener.
        currentDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, this::onDialogOk)
                .setOnKeyListener(ServerRequestTask::isDismissKey)
                .create();
        currentDialog.show();
    }

    private void showMessageDialog(String message, RequestResult result) {
        // Same dialog style, but OK passes the successful result on to the listener.
        currentDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onResultOk(result, dialog, which))
                .setOnKeyListener(ServerRequestTask::isErrorDismissKey)
                .create();
        currentDialog.show();
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Stored in the shared field so onPostExecute or dismissDialog can close it.
            currentDialog = ViewUtils.createProgressDialog(context);
            currentDialog.show();
        }
    }

    @Override
    protected void onPostExecute(RequestResult result) {
        // Closes whatever dialog is stored, which may belong to another task.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        // A null or non-200 result shows the error dialog. A 200 reply holding a message element
        // shows that message first and calls the listener only after OK; otherwise the listener is
        // called at once.
        if (result == null || result.isError()) {
            showResultDialog(result);
        } else {
            String message = extractMessage(result.getText());
            if (message != null) {
                showMessageDialog(message, result);
            } else {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }
    }
    // endregion

    // region Types
    public interface ResultCallback {
        /**
         * Receives null after an error dialog, or the request's result otherwise.
         */
        void onResult(RequestResult result);
    }

    /**
     * Each constant's wire name is written to the method attribute of the request. The priority is
     * mutable state on the constant itself and is therefore shared by every task in the process.
     */
    public enum RequestType {
        REGIST("regist"),
        LIST("list"),
        PICKUP("pickup"),
        STORE("store"),
        DISCARD("discard"),
        SUBTOTALBILL("subtotalbill"),
        SPLIT("split"),
        CLOSE("close"),
        TABLECHANGE("tablechange"),
        BILLCHANGE("billchange"),
        SUBTOTAL("subtotal"),
        KPRECALL("kprecall"),
        TABLETRANS("tabletrans"),
        BILLTRANS("billtrans"),
        TABLEMAP("tablemap");

        private final String wireName;
        /**
         * 0 by default, which leaves the bill attribute out of the request.
         */
        private int priority;

        RequestType(String name) {
            wireName = name;
        }

        /**
         * Called in this file only when the request element is written.
         */
        private String getWireName() {
            return wireName;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Immutable holder of one HTTP reply.
     */
    static public class RequestResult {
        private final String message;
        private final String text;
        private final int code;

        /**
         * The HTTP status, its status message and the response body as text, a null body
         * replaced by "".
         */
        RequestResult(int code, String message, String text) {
            this.code = code;
            this.message = message;
            this.text = text == null ? "" : text;
        }

        public String getText() {
            return text;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public boolean isError() {
            // Only 200 counts as success; any other code, even 201 or 204, is treated as an error.
            return code != 200;
        }
    }
    // endregion
}
