package au.dralatro.nicolas.prowineflow.cellartrace.model;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * One card of the dashboard's KPI strip. The value is already formatted text ("12 / 8"), so
 * KpiAdapter sets it as a string and not as a resource id.
 */
public final class DashboardKpi {

    @NonNull
    public final String value;
    @StringRes
    public final int labelRes;
    @StringRes
    public final int hintRes;

    public DashboardKpi(@NonNull String value, @StringRes int labelRes, @StringRes int hintRes) {
        this.value = value;
        this.labelRes = labelRes;
        this.hintRes = hintRes;
    }
}
