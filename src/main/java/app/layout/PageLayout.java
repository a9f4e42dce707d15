package app.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The button layout of the program data: button pages and category groups keyed by their page
 * number, and the tabs that open the category groups.
 */
public class PageLayout implements Serializable {

    private final Map<Integer, ButtonPage> buttonPages = new TreeMap<>();

    private final Map<Integer, CategoryGroup> categoryGroups = new TreeMap<>();

    private final PageTabs tabs = new PageTabs();

    public Map<Integer, ButtonPage> getButtonPages() {
        return buttonPages;
    }

    public Map<Integer, CategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }

    public PageTabs getTabs() {
        return tabs;
    }

    /**
     * The category groups in page number order.
     */
    public List<CategoryGroup> getCategories() {
        return new ArrayList<>(categoryGroups.values());
    }

    /**
     * The button pages in page number order.
     */
    public List<ButtonPage> getPages() {
        return new ArrayList<>(buttonPages.values());
    }

}
