/*
 * Generic screen for actions without their own UI: callers build the launch intent through
 * intent(), which carries a string resource id, and onCreate reads that id back to title the
 * toolbar. The body text comes from the shared rack-action layout.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/**
 * Stands in for an action that has no screen yet: it shows the action's name as the title and
 * says the action is not available yet.
 */
public class ActionPlaceholderActivity extends AppCompatActivity {

    /**
     * Extra key pairing intent() with onCreate; both must use the same key.
     */
    private static final String EXTRA_TITLE_RES = "title_res";

    /**
     * Passes the resource id rather than the resolved text, so the title follows the language
     * active when the screen opens.
     */
    public static Intent intent(Context context, @StringRes int titleRes) {
        Intent i = new Intent(context, ActionPlaceholderActivity.class);
        i.putExtra(EXTRA_TITLE_RES, titleRes);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_rack_action);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.actionRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // The default of 0 applies only when the extra is missing. getString needs a real resource
        // id, so launch this screen only through intent().
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE_RES, 0);
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes), null, false, null);
    }
}
