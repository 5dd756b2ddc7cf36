package au.dralatro.nicolas.prowineflow.cellartrace.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reasons offered when boxes leave stock (BOX) and when pallets are sent (PALLET), one list
 * per kind, kept on the device in the order they were added.
 */
public final class DestockReasonStore {

    public enum Kind { BOX, PALLET }

    private static final String PREFS = "cellartrace_destock_reasons";
    private static final String KEY_PREFIX = "reasons_";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_REQUIRES_CLIENT = "requiresClient";

    private DestockReasonStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A fresh list each call, never null. */
    @NonNull
    public static List<DestockReason> getReasons(Context context, @NonNull Kind kind) {
        List<DestockReason> reasons = new ArrayList<>();
        String json = prefs(context).getString(KEY_PREFIX + kind.name(), null);
        if (json == null) {
            return reasons;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                reasons.add(new DestockReason(o.optString(FIELD_NAME, ""),
                        o.optBoolean(FIELD_REQUIRES_CLIENT, false)));
            }
        } catch (JSONException ignored) {
            // An unreadable entry reads as an empty list.
        }
        return reasons;
    }

    /** Appends the reason. A blank name or a name already listed (ignoring case) is ignored. */
    public static void addReason(Context context, @NonNull Kind kind, @NonNull DestockReason reason) {
        if (reason.name.isEmpty()) {
            return;
        }
        List<DestockReason> reasons = getReasons(context, kind);
        for (DestockReason existing : reasons) {
            if (existing.name.equalsIgnoreCase(reason.name)) {
                return;
            }
        }
        reasons.add(reason);
        save(context, kind, reasons);
    }

    public static void removeReason(Context context, @NonNull Kind kind, @NonNull String name) {
        List<DestockReason> reasons = getReasons(context, kind);
        if (reasons.removeIf(r -> r.name.equals(name))) {
            save(context, kind, reasons);
        }
    }

    private static void save(Context context, Kind kind, List<DestockReason> reasons) {
        JSONArray array = new JSONArray();
        try {
            for (DestockReason reason : reasons) {
                array.put(new JSONObject()
                        .put(FIELD_NAME, reason.name)
                        .put(FIELD_REQUIRES_CLIENT, reason.requiresClient));
            }
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which these fields never are.
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_PREFIX + kind.name(), array.toString()).apply();
    }
}
