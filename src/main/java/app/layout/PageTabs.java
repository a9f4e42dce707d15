package app.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the button layout, each opening a category group.
 */
public class PageTabs implements Serializable {

    private final List<Tab> options = new ArrayList<>();

    public void addCategory(String caption, CategoryGroup group) {
        options.add(new Tab(caption, group));
    }

    public List<Tab> getOptions() {
        return options;
    }

    public static class Tab implements Serializable {

        private final String label;

        private final CategoryGroup category;

        Tab(String label, CategoryGroup category) {
            this.label = label;
            this.category = category;
        }

        public String getLabel() {
            return label;
        }

        public CategoryGroup getCategory() {
            return category;
        }

    }

}
