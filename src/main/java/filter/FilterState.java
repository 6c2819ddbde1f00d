package filter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import app.support.TextUtil;

/**
 * The list filter of SecretList: a title text and the types that are switched off. getQuery turns
 * them into a WHERE text that is spliced into SQL without arguments, so every value is quoted.
 */
public class FilterState {

    private static final String STATE_TITLE = "filterTitle";
    private static final String STATE_HIDDEN_TYPES = "filterHiddenTypes";

    private String titleFilter;
    private final ArrayList<String> hiddenTypes = new ArrayList<>();

    /**
     * Null when nothing is filtered. Otherwise e.g. "title LIKE '%Ted''s%' AND type NOT IN ('pin','note')":
     * the title text matches anywhere in the title (LIKE ignores the case of ASCII letters), and
     * the unchecked types are left out, so types the dialog does not offer stay in the list.
     */
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        if (titleFilter != null && titleFilter.length() > 0) {
            query.append("title LIKE ").append(TextUtil.quoteSql("%" + titleFilter + "%"));
        }
        if (!hiddenTypes.isEmpty()) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("type NOT IN (");
            for (int i = 0; i < hiddenTypes.size(); i++) {
                query.append(i > 0 ? "," : "").append(TextUtil.quoteSql(hiddenTypes.get(i)));
            }
            query.append(')');
        }
        return query.length() > 0 ? query.toString() : null;
    }

    public boolean isFiltered() {
        return getQuery() != null;
    }

    public void setTitleFilter(String title) {
        titleFilter = title;
    }

    /** Takes the check box states, type → checked; the unchecked types are filtered out. */
    public void setTypeFilter(Map<String, Boolean> typeMap) {
        hiddenTypes.clear();
        for (Map.Entry<String, Boolean> entry : typeMap.entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) {
                hiddenTypes.add(entry.getKey());
            }
        }
    }

    public void reset() {
        titleFilter = null;
        hiddenTypes.clear();
    }

    public void saveState(Bundle outState) {
        outState.putString(STATE_TITLE, titleFilter);
        outState.putStringArrayList(STATE_HIDDEN_TYPES, new ArrayList<>(hiddenTypes));
    }

    public void restoreState(Bundle savedState) {
        reset();
        titleFilter = savedState.getString(STATE_TITLE);
        ArrayList<String> types = savedState.getStringArrayList(STATE_HIDDEN_TYPES);
        if (types != null) {
            hiddenTypes.addAll(types);
        }
    }
}
