/*
 * Shows the box module's hub screen: a header, navigation entries that each open another box
 * screen, and four statistic tiles. onCreate builds the layout once, pads the root by the
 * system-bar insets, and then clears and refills the navigation through ModuleHubHelper. onResume
 * asks the repository for box statistics and binds them into the tiles from the callback, so the
 * numbers are fetched again each time the screen comes back to the foreground. The repository is
 * created in onCreate, which Android always runs before onResume uses it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

public class BoxHubActivity extends AppCompatActivity {

    /**
     * Created in onCreate and read in onResume to load the statistics.
     */
    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);
        repo = new AssetRepository(this);
        // Edge-to-edge drawing lets content run under the system bars, so the root is padded by
        // their insets to keep the controls clear of them; returning compat passes the insets on
        // to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hubRoot), (view, compat) -> {
            Insets insets = compat.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return compat;
        });
        ModuleHubHelper.setup(this, R.string.module_boxes, getString(R.string.hub_boxes_subtitle));
        // Runs before the addNav calls, so the entries below are added in the order written.
        ModuleHubHelper.clearNav(this);
        // Passes 0L and null, the same arguments the list screen's toolbar action uses to start a
        // new box.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_new, getString(R.string.action_new_box_hint), () ->
                startActivity(BoxEditActivity.createIntent(this, 0L, null)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_batch_boxes, getString(R.string.action_batch_boxes_hint), () ->
                startActivity(BoxBatchActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_edit, getString(R.string.action_edit_box_hint), () ->
                startActivity(BoxListActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_move, getString(R.string.action_move_box_hint), () ->
                startActivity(BoxMoveActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_remove_from_stock, getString(R.string.action_remove_from_stock_hint), () ->
                startActivity(BoxDestockActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_scan, getString(R.string.action_scan_hint), () ->
                startActivity(BoxScanActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_history, getString(R.string.action_history_box_hint), () ->
                startActivity(BoxHistoryActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_box, R.string.action_archive, getString(R.string.action_archive_box_hint), () ->
                startActivity(BoxArchiveActivity.intent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded in onResume rather than onCreate, so the counts reflect boxes created, moved or
        // archived in the screens opened from this hub.
        repo.getBoxHubStats(stats -> {
            ModuleHubHelper.bindStat(this, R.id.stat1, String.valueOf(stats.total), getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2, String.valueOf(stats.filled), getString(R.string.stat_filled));
            ModuleHubHelper.bindStat(this, R.id.stat3, String.valueOf(stats.locations), getString(R.string.stat_locations));
            ModuleHubHelper.bindStat(this, R.id.stat4, String.valueOf(stats.archived), getString(R.string.stat_archived));
        });
    }
}
