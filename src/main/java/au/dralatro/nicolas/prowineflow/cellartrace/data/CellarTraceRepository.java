/*
 * Holds the fixed list of the six modules, each pairing an id with its icon, title and subtitle
 * resources. modules() returns the same unmodifiable list on every call, and AppPreferences
 * iterates it to count visible modules.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fixed catalogue of modules. Its order is the order of the dashboard grid, the modules menu
 * and the views screen.
 */
public final class CellarTraceRepository {

    /**
     * Wrapped as unmodifiable, so callers cannot reorder or change the shared catalogue. The order
     * of entries is the display order everywhere the list is shown.
     */
    private static final List<WineModule> MODULES = Collections.unmodifiableList(Arrays.asList(
            new WineModule(WineModule.Id.BARRELS, R.drawable.ic_module_batch,
                    R.string.module_barrels, R.string.module_barrels_sub),
            new WineModule(WineModule.Id.TANKS, R.drawable.ic_module_cellar,
                    R.string.module_tanks, R.string.module_tanks_sub),
            new WineModule(WineModule.Id.RACKS, R.drawable.ic_module_rack,
                    R.string.module_racks, R.string.module_racks_sub),
            new WineModule(WineModule.Id.WINES, R.drawable.ic_module_wine,
                    R.string.module_wines, R.string.module_wines_sub),
            new WineModule(WineModule.Id.BOXES, R.drawable.ic_module_box,
                    R.string.module_boxes, R.string.module_boxes_sub),
            new WineModule(WineModule.Id.PALLETS, R.drawable.ic_module_pallet,
                    R.string.module_pallets, R.string.module_pallets_sub)
    ));

    private CellarTraceRepository() {
    }

    /**
     * Returns the shared instance without copying; trying to modify it throws
     * UnsupportedOperationException.
     */
    @NonNull
    public static List<WineModule> modules() {
        return MODULES;
    }
}
