// The replacement of the shop's order server, a stand-in: open tracks, their items and the replies to the app's requests.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the open tracks in memory and answers the requests that app.order.ServerRequestTask sends. Prices,
 * names, categories and table locations come from AX.prg.
 */
final class Orders {

    /** HTTP status and XML body of a reply. */
    record Reply(int status, String body) {
    }

    private record Plu(String name, int price, int category, boolean kitchen) {
    }

    private static final class Item {
        long id;
        String tag;
        long time;
        Map<String, String> attrs = new LinkedHashMap<>();
        String text = "";
        String kprecall;
        int split;
    }

    private static final class Track {
        long id;
        int table, bill, clerk, person, location;
        String name = "";
        long time;
        List<Item> items = new ArrayList<>();
        String holder;      // device that has the track picked up (busy), null when free
        boolean billed;     // subtotal bill printed and nothing changed since
    }

    private static final Set<String> ITEMS = Set.of("plu", "instruction", "handwrite", "seat", "destination");

    private static final Map<String, String> COLORS = Map.of("vacant", "#A5D6A7", "seated", "#FFF59D",
            "ordered", "#EF9A9A", "subtotal", "#90CAF9", "paid", "#BDBDBD", "multi", "#FFCC80");

    private final Map<String, Plu> plus = new HashMap<>();
    private final List<List<Integer>> locations = new ArrayList<>();
    private final List<String> clerks = new ArrayList<>();
    private final Map<Integer, String> medias = new HashMap<>();
    private final List<Track> tracks = new ArrayList<>();
    private final Set<Integer> paid = new HashSet<>();
    private long lastId;
    private int lastBill;

    Orders(File prg) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(prg).getDocumentElement();
        for (Element e : elements(root, "plu")) {
            int price = 0;
            for (Element p : elements(e, "price")) {
                if ("1".equals(p.getAttribute("num"))) {
                    price = Integer.parseInt(p.getTextContent().trim());
                }
            }
            boolean kitchen = number(child(e, "kp")) > 0 || number(child(e, "kp2")) > 0;
            plus.put(e.getAttribute("code"), new Plu(e.getAttribute("name"), price, number(child(e, "category")), kitchen));
        }
        for (Element e : elements(root, "location")) {
            List<Integer> tables = new ArrayList<>();
            for (Element t : elements(e, "table")) {
                tables.add(Integer.parseInt(t.getAttribute("num")));
            }
            locations.add(tables);
        }
        for (Element e : elements(root, "clerk")) {
            clerks.add(e.getAttribute("name"));
        }
        for (Element e : elements(root, "media")) {
            medias.put(Math.max(0, Integer.parseInt(e.getAttribute("num")) - 1), e.getAttribute("name"));
        }
    }

    /** Answers one request document (the body after "content="). */
    synchronized Reply handle(String xml) throws Exception {
        Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String method = req.getAttribute("method");
        String device = req.getAttribute("id");
        int clerk = Math.max(1, attr(req, "clerk"));
        boolean print = !"off".equals(req.getAttribute("printer"));
        Element tr = child(req, "track");
        Track t = tr == null ? null : byId(tr.getAttribute("id"));
        int table = attr(tr, "table");
        int bill = attr(tr, "bill");
        boolean byTable = method.startsWith("table");
        int value = byTable ? table : bill;
        StringBuilder out = new StringBuilder();
        switch (method) {
            case "regist":
                out.append("<message>Device ").append(device).append(" registered</message>\n");
                break;
            case "list":
                for (Track x : tracks) {
                    if ((table == 0 || x.table == table) && (bill == 0 || x.bill == bill)) {
                        out.append(track(x));
                    }
                }
                break;
            case "pickup":
                t = t != null ? t : find(table, bill);
                if (t == null) {
                    t = create(table, bill, clerk, 0);
                } else if (t.holder != null && !t.holder.equals(device) && !"true".equals(req.getAttribute("force"))) {
                    return new Reply(409, "");
                }
                t.holder = device;
                t.clerk = clerk;
                out.append(order(t));
                break;
            case "store":
            case "subtotalbill":
                t = t != null ? t : orNew(find(table, bill), table, bill, clerk);
                List<String> changes = apply(t, tr, clerk);
                t.holder = null;
                t.billed = method.equals("subtotalbill") || t.billed && changes.isEmpty();
                if (print && method.equals("subtotalbill")) {
                    out.append(print(bill(t, "BILL")));
                } else if (print && !changes.isEmpty()) {
                    out.append(print(head(t, "ORDER") + String.join("", changes)));
                }
                dropIfEmpty(t);
                break;
            case "discard":
                if (t != null) {
                    t.holder = null;
                    dropIfEmpty(t);
                }
                break;
            case "close":
                t = t != null ? t : orNew(find(table, bill), table, bill, clerk);
                apply(t, tr, clerk);
                tracks.remove(t);
                if (t.table > 0) {
                    paid.add(t.table);
                }
                if (print) {
                    out.append(print(receipt(t, tr)));
                }
                break;
            case "split":
                if (t == null) {
                    return new Reply(404, "");
                }
                apply(t, tr, clerk);
                Track n = split(t, clerk);
                t.holder = null;
                t.billed = false;
                dropIfEmpty(t);
                if (dropIfEmpty(n)) {
                    out.append(track(n)).append(print(bill(n, "BILL")));
                }
                break;
            case "tablechange":
            case "billchange":
                if (t == null) {
                    return new Reply(404, "");
                }
                if (other(t, byTable, value) != null) {
                    return new Reply(803, "");
                }
                move(t, byTable, value);
                out.append(track(t));
                break;
            case "tabletrans":
            case "billtrans":
                if (t == null) {
                    return new Reply(404, "");
                }
                apply(t, tr, clerk);
                Track to = other(t, byTable, value);
                if (to == null) {
                    move(t, byTable, value);
                    to = t;
                } else {
                    to.items.addAll(t.items);
                    to.person += t.person;
                    to.billed = false;
                    tracks.remove(t);
                }
                to.holder = device;
                out.append(order(to));
                break;
            case "subtotal":
                if (t == null) {
                    return new Reply(404, "");
                }
                out.append(track(t));
                break;
            case "kprecall":
                if (t == null) {
                    return new Reply(404, "");
                }
                for (Item it : t.items) {
                    if ("valid".equals(it.kprecall) && category(it) == attr(tr, "category")) {
                        it.kprecall = "sent";
                    }
                }
                out.append(order(t));
                break;
            case "tablemap":
                int location = attr(tr, "location");
                for (int i = 0; i < locations.size(); i++) {
                    if (location == 0 || location == i + 1) {
                        for (int num : locations.get(i)) {
                            out.append(table(num, i + 1));
                        }
                    }
                }
                break;
            default:
                return new Reply(400, "");
        }
        return new Reply(200, wrap(out));
    }

    // region Tracks

    private Track byId(String id) {
        for (Track x : tracks) {
            if (String.valueOf(x.id).equals(id)) {
                return x;
            }
        }
        return null;
    }

    /** The track of bill number bill (at that table, if given), else the first one at the table. */
    private Track find(int table, int bill) {
        for (Track x : tracks) {
            if (bill > 0 ? x.bill == bill && (table == 0 || x.table == table) : table > 0 && x.table == table) {
                return x;
            }
        }
        return null;
    }

    /** Another track that holds the table (or the bill number) value. */
    private Track other(Track t, boolean byTable, int value) {
        for (Track x : tracks) {
            if (x != t && (byTable ? x.table : x.bill) == value) {
                return x;
            }
        }
        return null;
    }

    private Track orNew(Track t, int table, int bill, int clerk) {
        return t != null ? t : create(table, bill, clerk, 0);
    }

    private Track create(int table, int bill, int clerk, int location) {
        Track t = new Track();
        t.id = ++lastId;
        t.table = table;
        t.bill = bill > 0 ? bill : nextBill();
        t.clerk = clerk;
        t.location = location > 0 ? location : locationOf(table);
        t.time = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
        paid.remove(table);
        tracks.add(t);
        return t;
    }

    private int nextBill() {
        do {
            lastBill++;
        } while (find(0, lastBill) != null);
        return lastBill;
    }

    private int locationOf(int table) {
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).contains(table)) {
                return i + 1;
            }
        }
        return 0;
    }

    private void move(Track t, boolean byTable, int value) {
        if (byTable) {
            t.table = value;
            t.location = locationOf(value) > 0 ? locationOf(value) : t.location;
            paid.remove(value);
        } else {
            t.bill = value;
        }
    }

    /** Removes a track without items; true if it is kept. */
    private boolean dropIfEmpty(Track t) {
        if (t.items.isEmpty()) {
            tracks.remove(t);
            return false;
        }
        return true;
    }

    /**
     * Takes the track's attributes and its items as the request lists them: id 0 is a new item, delete="true"
     * removes one, items left out are gone. Returns the kitchen lines of what was added or cancelled.
     */
    private List<String> apply(Track t, Element tr, int clerk) {
        Map<Long, Item> old = new HashMap<>();
        for (Item it : t.items) {
            old.put(it.id, it);
        }
        List<Item> items = new ArrayList<>();
        List<Item> kitchen = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        for (Element e : elements(tr, null)) {
            if (!ITEMS.contains(e.getTagName())) {
                continue;
            }
            Item it = old.remove(Long.parseLong(e.getAttribute("id")));
            if ("true".equals(e.getAttribute("delete"))) {
                if (it != null && it.tag.equals("plu")) {
                    changes.add("CANCEL " + line(it, false));
                }
                continue;
            }
            boolean added = it == null;
            if (added) {
                it = new Item();
                it.id = ++lastId;
                it.tag = e.getTagName();
                it.time = System.currentTimeMillis() / 1000;
            }
            String category = it.attrs.get("category");
            it.attrs.clear();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                boolean noCategory = a.getNodeName().equals("category") && a.getNodeValue().equals("0");
                if (!Set.of("id", "delete", "split").contains(a.getNodeName()) && !noCategory) {
                    it.attrs.put(a.getNodeName(), a.getNodeValue());
                }
            }
            if (category != null) {
                it.attrs.putIfAbsent("category", category); // sent only while unsaved
            }
            it.text = e.getTextContent().isEmpty() ? it.text : e.getTextContent();
            if (it.tag.equals("plu") && plus.containsKey(it.text)) {
                it.attrs.putIfAbsent("price", String.valueOf(plus.get(it.text).price())); // the unit price charged
            }
            it.split = attr(e, "split");
            if (added && it.tag.equals("plu") && plus.containsKey(it.text) && plus.get(it.text).kitchen()) {
                kitchen.add(it);
            }
            if (added && !it.tag.equals("seat") && !it.tag.equals("destination")) {
                changes.add(it.tag.equals("plu") ? line(it, false) : "       " + it.text + "\n");
            }
            items.add(it);
        }
        // the first category of the new kitchen items goes at once, later ones wait for a kprecall
        int first = kitchen.stream().mapToInt(this::category).min().orElse(0);
        for (Item it : kitchen) {
            it.kprecall = category(it) > first ? "valid" : null;
        }
        t.items = items;
        t.clerk = clerk;
        t.person = attr(tr, "person");
        t.location = attr(tr, "location") > 0 ? attr(tr, "location") : t.location;
        t.name = tr.getAttribute("name");
        return changes;
    }

    /** Moves the items marked split="N" (N thousandths, or a whole seat) and their sub-items to a new bill. */
    private Track split(Track t, int clerk) {
        Track n = create(t.table, 0, clerk, t.location);
        List<Item> stay = new ArrayList<>();
        int moved = 0;
        int quantity = 1;
        for (Item it : t.items) {
            if (rank(it) == 0) {
                quantity = it.tag.equals("plu") ? attr(it, "quantity") : 1;
                moved = it.tag.equals("seat") ? Math.min(it.split, 1) : it.tag.equals("plu") ? Math.min(it.split, quantity) : 0;
            }
            if (moved == 0) {
                stay.add(it);
            } else if (moved == quantity) {
                n.items.add(it);
            } else {
                Item part = new Item();
                part.id = ++lastId;
                part.tag = it.tag;
                part.time = it.time;
                part.text = it.text;
                part.kprecall = it.kprecall;
                part.attrs.putAll(it.attrs);
                if (it.tag.equals("plu")) {
                    int q = attr(it, "quantity");
                    part.attrs.put("quantity", String.valueOf((int) ((long) q * moved / quantity)));
                    it.attrs.put("quantity", String.valueOf(q - (int) ((long) q * moved / quantity)));
                }
                stay.add(it);
                n.items.add(part);
            }
        }
        t.items = stay;
        return n;
    }

    // endregion

    // region Replies

    private static String wrap(CharSequence body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n" + body + "</response>\n";
    }

    private String track(Track t) {
        return String.format("<track id=\"%d\" table=\"%d\" bill=\"%d\" clerk=\"%d\" person=\"%d\" location=\"%d\""
                        + " subtotal=\"%d\" time=\"%d\" name=\"%s\"%s%s/>\n", t.id, t.table, t.bill, t.clerk, t.person,
                t.location, subtotal(t), t.time, escape(t.name), t.holder != null ? " busy=\"true\"" : "",
                t.billed ? " onlyOneSubtotalBill=\"true\"" : "");
    }

    /** The track and its items, flat and in order: each main item followed by its condiments and instructions. */
    private String order(Track t) {
        StringBuilder sb = new StringBuilder(track(t));
        int seat = 0;
        for (Item it : t.items) {
            sb.append('<').append(it.tag).append(" id=\"").append(it.id).append('"');
            if (it.tag.equals("plu")) {
                sb.append(" time=\"").append(it.time).append('"');
            }
            it.attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
            if (it.tag.equals("seat")) {
                seat = it.text.trim().matches("\\d+") ? Integer.parseInt(it.text.trim()) : 0;
            } else if (it.tag.equals("plu") && seat > 0) {
                sb.append(" seat=\"").append(seat).append('"');
            }
            if (it.tag.equals("plu") && it.kprecall != null) {
                sb.append(" kprecall=\"").append(it.kprecall).append('"');
            }
            sb.append('>').append(escape(it.text)).append("</").append(it.tag).append(">\n");
        }
        return sb.toString();
    }

    private String table(int num, int location) {
        List<Track> at = new ArrayList<>();
        for (Track x : tracks) {
            if (x.table == num) {
                at.add(x);
            }
        }
        int subtotal = 0;
        int persons = 0;
        int served = 0;
        for (Track x : at) {
            subtotal += subtotal(x);
            persons += x.person;
            for (Item it : x.items) {
                served = "sent".equals(it.kprecall) ? Math.max(served, category(it)) : served;
            }
        }
        String status = at.size() > 1 ? "multi" : at.isEmpty() ? paid.contains(num) ? "paid" : "vacant"
                : at.get(0).billed ? "subtotal" : at.get(0).items.isEmpty() ? "seated" : "ordered";
        return String.format("<table num=\"%d\" seat=\"%d\" group=\"0\" location=\"%d\" status=\"%s\" name=\"%s\""
                        + " reserve_name=\"\" subtotal=\"%d\" served_category=\"%d\" color=\"%s\" text_color=\"#000000\"/>\n",
                num, persons, location, status, escape(at.size() == 1 ? at.get(0).name : ""), subtotal, served,
                COLORS.get(status));
    }

    private static String print(String text) {
        return "<print>" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1)) + "</print>\n";
    }

    private String head(Track t, String title) {
        String clerk = t.clerk <= clerks.size() ? clerks.get(t.clerk - 1) : String.valueOf(t.clerk);
        return title + "\nTable " + t.table + "  Bill " + t.bill + (t.name.isEmpty() ? "" : "  " + t.name) + "\n"
                + clerk + "  " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + "\n"
                + "-".repeat(32) + "\n";
    }

    private String bill(Track t, String title) {
        StringBuilder sb = new StringBuilder(head(t, title));
        for (Item it : t.items) {
            if (it.tag.equals("plu")) {
                sb.append(line(it, true));
            } else if (it.tag.equals("instruction")) {
                sb.append("       ").append(it.text).append('\n');
            } else if (it.tag.equals("seat")) {
                sb.append("Seat ").append(it.text).append('\n');
            }
        }
        return sb.append(String.format("%-22s%10s\n", "TOTAL", money(subtotal(t)))).toString();
    }

    /** The bill with the surcharges (percent) and the payments (media) of the close request, and the change. */
    private String receipt(Track t, Element tr) {
        StringBuilder sb = new StringBuilder(bill(t, "RECEIPT"));
        int due = subtotal(t);
        int tendered = 0;
        for (Element e : elements(tr, "percent")) {
            int value = Integer.parseInt(e.getTextContent().trim());
            due += value;
            sb.append(String.format("%-22s%10s\n", "Surcharge", money(value)));
        }
        for (Element e : elements(tr, "media")) {
            int value = Integer.parseInt(e.getTextContent().trim());
            tendered += value;
            sb.append(String.format("%-22s%10s\n", medias.getOrDefault(attr(e, "index"), "Media"), money(value)));
        }
        return sb.append(String.format("%-22s%10s\n", "CHANGE", money(Math.max(0, tendered - due)))).toString();
    }

    /** "qty name amount"; condiments and other sub-items are indented. */
    private String line(Item it, boolean amount) {
        Plu plu = plus.get(it.text);
        String name = (rank(it) > 0 ? "  " : "") + (plu == null ? it.text : plu.name());
        String qty = BigDecimal.valueOf(attr(it, "quantity"), 3).stripTrailingZeros().toPlainString();
        return String.format("%4s %-17s%10s", qty, name, amount ? money(amount(it)) : "").stripTrailing() + "\n";
    }

    // endregion

    // region Values

    private int subtotal(Track t) {
        int sum = 0;
        for (Item it : t.items) {
            sum += it.tag.equals("plu") ? amount(it) : 0;
        }
        return sum;
    }

    private int amount(Item it) {
        Plu plu = plus.get(it.text);
        int price = it.attrs.containsKey("price") ? attr(it, "price") : plu == null ? 0 : plu.price();
        return "true".equals(it.attrs.get("complimentary")) ? 0 : (int) Math.round(price * (double) attr(it, "quantity") / 1000);
    }

    private int category(Item it) {
        Plu plu = plus.get(it.text);
        return it.attrs.containsKey("category") ? attr(it, "category") : plu == null ? 0 : plu.category();
    }

    /** 0 main item, seat, destination; 1 course or linked item; 2 condiment; 3 instruction or handwriting. */
    private static int rank(Item it) {
        if (!it.tag.equals("plu")) {
            return it.tag.equals("instruction") || it.tag.equals("handwrite") ? 3 : 0;
        }
        return it.attrs.containsKey("condiment") || it.attrs.containsKey("condimentGroup") ? 2
                : it.attrs.containsKey("course") || it.attrs.containsKey("linkPlu") ? 1 : 0;
    }

    private static String money(int amount) {
        return BigDecimal.valueOf(amount, 2).toPlainString();
    }

    private static int attr(Item it, String name) {
        return it.attrs.containsKey(name) ? Integer.parseInt(it.attrs.get(name)) : 0;
    }

    private static int attr(Element e, String name) {
        return e == null || e.getAttribute(name).isEmpty() ? 0 : Integer.parseInt(e.getAttribute(name));
    }

    private static int number(Element e) {
        return e == null ? 0 : Integer.parseInt(e.getTextContent().trim());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Descendants of that tag name, or the child elements when tag is null. */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = tag == null ? parent.getChildNodes() : parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element e) {
                list.add(e);
            }
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        List<Element> list = elements(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    // endregion
}
