package app.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category page: named sections, each showing one button page.
 */
public class CategoryGroup implements Serializable {

    private final List<Section> sections = new ArrayList<>();

    public void addPage(String caption, ButtonPage page) {
        sections.add(new Section(caption, page));
    }

    public List<Section> getSections() {
        return sections;
    }

    public static class Section implements Serializable {

        private final String name;

        private final ButtonPage page;

        Section(String name, ButtonPage page) {
            this.name = name;
            this.page = page;
        }

        public String getName() {
            return name;
        }

        public ButtonPage getPage() {
            return page;
        }

    }

}
