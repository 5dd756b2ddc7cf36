package au.dralatro.nicolas.prowineflow.cellartrace.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;

import java.util.EnumSet;
import java.util.Set;

/** App settings kept on the device: which modules the dashboard shows. */
public final class AppPreferences {
    private static final String PREFS = "cellartrace_prefs";
    private static final String KEY_MODULE_VISIBLE = "module_visible_";

    private AppPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every module is visible until the user hides it, so a fresh install shows the full grid. */
    public static boolean isModuleVisible(Context context, @NonNull WineModule.Id id) {
        return prefs(context).getBoolean(KEY_MODULE_VISIBLE + id.name(), true);
    }

    public static void setModuleVisible(Context context, @NonNull WineModule.Id id, boolean visible) {
        prefs(context).edit().putBoolean(KEY_MODULE_VISIBLE + id.name(), visible).apply();
    }

    /**
     * Counted over the module catalogue with the same default as isModuleVisible, so modules never
     * switched count as visible and ViewsActivity's "keep one" rule holds on a fresh install.
     */
    @NonNull
    public static Set<WineModule.Id> getVisibleModuleIds(Context context) {
        Set<WineModule.Id> visible = EnumSet.noneOf(WineModule.Id.class);
        for (WineModule module : CellarTraceRepository.modules()) {
            if (isModuleVisible(context, module.id)) {
                visible.add(module.id);
            }
        }
        return visible;
    }
}
