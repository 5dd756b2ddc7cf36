package au.dralatro.nicolas.prowineflow.cellartrace.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of each lookup list, kept on the device in the order they were added. A list the
 * user never filled is empty.
 */
public final class LookupStore {
    private static final String PREFS = "cellartrace_lookups";
    private static final String KEY_PREFIX = "lookup_";

    private LookupStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A fresh list each call, never null. */
    @NonNull
    public static List<String> getValues(Context context, @NonNull LookupCategory category) {
        List<String> values = new ArrayList<>();
        String json = prefs(context).getString(KEY_PREFIX + category.name(), null);
        if (json == null) {
            return values;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException ignored) {
            // An unreadable entry reads as an empty list.
        }
        return values;
    }

    /**
     * Appends the trimmed value. Blank values and values already listed (ignoring case, as the
     * spinners match them) are ignored.
     */
    public static void addValue(Context context, @NonNull LookupCategory category, @Nullable String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return;
        }
        List<String> values = getValues(context, category);
        for (String existing : values) {
            if (existing.equalsIgnoreCase(v)) {
                return;
            }
        }
        values.add(v);
        save(context, category, values);
    }

    public static void removeValue(Context context, @NonNull LookupCategory category, @NonNull String value) {
        List<String> values = getValues(context, category);
        if (values.remove(value)) {
            save(context, category, values);
        }
    }

    private static void save(Context context, LookupCategory category, List<String> values) {
        prefs(context).edit().putString(KEY_PREFIX + category.name(), new JSONArray(values).toString()).apply();
    }
}
