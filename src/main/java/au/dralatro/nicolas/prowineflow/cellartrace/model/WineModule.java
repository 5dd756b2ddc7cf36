package au.dralatro.nicolas.prowineflow.cellartrace.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * One module of the app as the dashboard grid, the modules menu and the views screen show it.
 * ModuleNavigator switches on the id to open the module's hub.
 */
public final class WineModule {

    public enum Id { BARRELS, TANKS, RACKS, WINES, BOXES, PALLETS }

    @NonNull
    public final Id id;
    @DrawableRes
    public final int iconRes;
    @StringRes
    public final int titleRes;
    @StringRes
    public final int subtitleRes;

    public WineModule(@NonNull Id id, @DrawableRes int iconRes, @StringRes int titleRes,
            @StringRes int subtitleRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
    }
}
