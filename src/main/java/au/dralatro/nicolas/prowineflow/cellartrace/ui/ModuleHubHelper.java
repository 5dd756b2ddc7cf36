/*
 * Builds the shared parts of a hub screen: toolbar and subtitle, stat tiles and a list of
 * navigation rows. setup and bindStat fill views already in the activity's layout, while clearNav
 * and addNav manage rows inside hubNavContainer; a screen that rebuilds its rows calls clearNav
 * first, since addNav only appends.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

/**
 * Shared helpers for hub-style module screens.
 */
public final class ModuleHubHelper {

    private ModuleHubHelper() {}

    public static void setup(@NonNull AppCompatActivity activity, @StringRes int titleRes,
            @NonNull CharSequence subtitle) {
        ToolbarHelper.bind(activity, activity.findViewById(R.id.toolbar), activity.getString(titleRes), null, false, null);
        TextView subtitleView = activity.findViewById(R.id.hubSubtitle);
        // Unlike clearNav, this lookup and those in bindStat and addNav have no null check, so the
        // layout has to contain these views.
        subtitleView.setText(subtitle);
    }

    public static void bindStat(@NonNull AppCompatActivity activity, @IdRes int includeId,
            @NonNull String value, @NonNull String label) {
        // includeId names one included stat layout; searching inside it lets several tiles share
        // the statValue and statLabel ids.
        View stat = activity.findViewById(includeId);
        TextView statValue = stat.findViewById(R.id.statValue);
        TextView statLabel = stat.findViewById(R.id.statLabel);
        statValue.setText(value);
        statLabel.setText(label);
    }

    public static void clearNav(@NonNull AppCompatActivity activity) {
        ViewGroup container = activity.findViewById(R.id.hubNavContainer);
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void addNav(@NonNull AppCompatActivity activity, @DrawableRes int iconRes,
            @StringRes int titleRes, @NonNull String subtitle, @NonNull Runnable action) {
        ViewGroup container = activity.findViewById(R.id.hubNavContainer);
        // Inflating with the container as parent but without attaching gives the row the
        // container's layout parameters; addView below then attaches it exactly once.
        View row = LayoutInflater.from(activity).inflate(R.layout.item_vineyard_nav, container, false);
        ((ImageView) row.findViewById(R.id.navIcon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.navTitle)).setText(titleRes);
        ((TextView) row.findViewById(R.id.navSubtitle)).setText(subtitle);
        row.setOnClickListener(v -> action.run());
        container.addView(row);
    }
}
