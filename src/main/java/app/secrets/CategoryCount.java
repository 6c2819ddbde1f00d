package app.secrets;

/**
 * A category name and the number of items in it.
 */
public class CategoryCount {
    public final String name;
    public final int count;

    public CategoryCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    /** The category text shown by the viewers: the item's categories, or "" when it has none. */
    public static String joinCategories(String categories) {
        return categories == null ? "" : categories;
    }
}
