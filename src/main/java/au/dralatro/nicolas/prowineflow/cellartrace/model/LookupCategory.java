package au.dralatro.nicolas.prowineflow.cellartrace.model;

import androidx.annotation.StringRes;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

/**
 * The user-editable value lists behind the spinners. Some lists are shared by several modules
 * (TYPES and VOLUMES by barrels and tanks, LOCATIONS by all but racks, BOX_CLIENTS by boxes and
 * pallets), so editing one from any module's settings changes it for all of them.
 */
public enum LookupCategory {
    COOPERS(R.string.setting_coopers),
    OWNERS(R.string.setting_owners),
    TYPES(R.string.setting_types),
    VOLUMES(R.string.setting_volumes),
    WOODS(R.string.setting_woods),
    LOCATIONS(R.string.setting_locations),
    // Racks keep their own location list, shown under the same title.
    RACK_LOCATIONS(R.string.setting_locations),
    ADDITIVES(R.string.setting_additives),
    SUGARS(R.string.setting_sugars),
    YEASTS(R.string.setting_yeasts),
    CHECKS(R.string.setting_checks),
    GRAPE_VARIETIES(R.string.setting_grape_varieties),
    GROWERS(R.string.setting_growers),
    VINEYARDS(R.string.setting_vineyards),
    PARCELS(R.string.setting_parcels),
    BLOCKS(R.string.setting_blocks),
    REGIONS(R.string.setting_regions),
    COUNTRIES(R.string.setting_countries),
    WINE_COLOURS(R.string.setting_wine_colours),
    BOX_CARTON_TYPES(R.string.setting_carton_types),
    BOX_CLIENTS(R.string.setting_clients),
    PALLET_TYPES(R.string.setting_pallet_types);

    @StringRes
    public final int titleRes;

    LookupCategory(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }
}
