package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

/**
 * Binds the screen's own toolbar (include_toolbar, included as R.id.toolbar): title, optional
 * subtitle, a back button that closes the screen and an optional add button.
 */
public final class ToolbarHelper {

    private ToolbarHelper() {}

    public static void bind(@NonNull Activity activity, @NonNull View toolbar, @NonNull String title,
            @Nullable String subtitle, boolean showAdd, @Nullable Runnable onAdd) {
        TextView titleView = toolbar.findViewById(R.id.toolbarTitle);
        TextView subtitleView = toolbar.findViewById(R.id.toolbarSubtitle);
        titleView.setText(title);
        // An empty subtitle takes no room under the title.
        if (subtitle == null || subtitle.isEmpty()) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
        toolbar.findViewById(R.id.btnBack).setOnClickListener(v -> activity.finish());
        View add = toolbar.findViewById(R.id.btnAdd);
        if (showAdd && onAdd != null) {
            add.setVisibility(View.VISIBLE);
            add.setOnClickListener(v -> onAdd.run());
        } else {
            add.setVisibility(View.GONE);
        }
    }
}
