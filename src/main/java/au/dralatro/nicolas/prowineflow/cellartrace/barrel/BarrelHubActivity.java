/*
 * Builds the barrel module's landing screen: a header, a fixed set of navigation tiles that each
 * launch one barrel screen, and four counters filled from the repository. onCreate wires the
 * layout, the insets and the tiles once. onResume asks the repository for hub statistics and binds
 * them to the stat views, so the counters are fetched again each time the user returns from one of
 * the launched screens. The repository is created in onCreate and used in onResume, which relies
 * on the Android lifecycle calling them in that order.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

public class BarrelHubActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read on every resume; onResume would hit a null here if it ran first,
     * which the activity lifecycle does not allow.
     */
    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);
        repo = new AssetRepository(this);
        // Edge-to-edge drawing lets content extend under the status and navigation bars, so the
        // root is padded by the system bar insets. Returning the insets unchanged leaves them
        // available to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hubRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ModuleHubHelper.setup(this, R.string.module_barrels,
                getString(R.string.hub_barrels_subtitle));

        ModuleHubHelper.clearNav(this);
        // Passes 0L rather than a barrel id, as the list screen's add action also does, while row
        // taps in the list pass the barrel's own id.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_new,
                getString(R.string.action_new_hint),
                () -> startActivity(BarrelEditActivity.createIntent(this, 0L, null)));
        // Editing goes through the list screen, where picking a row opens the editor for that
        // barrel.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_edit,
                getString(R.string.action_edit_hint),
                () -> startActivity(BarrelListActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_scan,
                getString(R.string.action_scan_hint),
                () -> startActivity(BarrelScanActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_find,
                getString(R.string.action_find_hint),
                () -> startActivity(BarrelFindActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_move,
                getString(R.string.action_move_barrel_hint),
                () -> startActivity(BarrelMoveActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_add,
                getString(R.string.action_add_barrel_substance_hint),
                () -> startActivity(BarrelAddActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_clean,
                getString(R.string.action_clean_barrel_hint),
                () -> startActivity(BarrelCleanActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_transfer,
                getString(R.string.action_transfer_barrel_hint),
                () -> startActivity(BarrelTransferActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_check,
                getString(R.string.action_check_barrel_hint),
                () -> startActivity(BarrelCheckActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_history,
                getString(R.string.action_history_barrel_hint),
                () -> startActivity(BarrelHistoryActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_batch, R.string.action_archive,
                getString(R.string.action_archive_barrel_hint),
                () -> startActivity(BarrelArchiveActivity.intent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the counts are requested again after
        // changes made in the screens these tiles open. The callback fills the four stat views
        // with total, filled, locations and archived, each turned into text with String.valueOf.
        repo.getBarrelHubStats(stats -> {
            ModuleHubHelper.bindStat(this, R.id.stat1,
                    String.valueOf(stats.total), getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2,
                    String.valueOf(stats.filled), getString(R.string.stat_filled));
            ModuleHubHelper.bindStat(this, R.id.stat3,
                    String.valueOf(stats.locations), getString(R.string.stat_locations));
            ModuleHubHelper.bindStat(this, R.id.stat4,
                    String.valueOf(stats.archived), getString(R.string.stat_archived));
        });
    }
}
