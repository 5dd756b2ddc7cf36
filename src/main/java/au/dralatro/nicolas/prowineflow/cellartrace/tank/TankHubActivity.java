/*
 * Acts as the menu screen for the tank module, setting the module title and subtitle and then
 * adding one navigation entry for each tank action, each entry starting its own screen. Remove and
 * Pump over have no screen of their own and open a placeholder through addSoon. Each time the
 * screen resumes, the repository is asked for tank counts, and the callback writes them into the
 * four stat slots.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ActionPlaceholderActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

public class TankHubActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used on every resume to fetch the counts.
     */
    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hubRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ModuleHubHelper.setup(this, R.string.module_tanks,
                getString(R.string.hub_tanks_subtitle));
        // The entries are cleared before the add calls that follow, which all use the same cellar
        // icon.
        ModuleHubHelper.clearNav(this);

        // Passes id 0L and a null second argument to TankEditActivity.createIntent, the same call
        // the list screen's toolbar action uses.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_new,
                getString(R.string.action_new_tank_hint),
                () -> startActivity(TankEditActivity.createIntent(this, 0L, null)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_edit,
                getString(R.string.action_edit_tank_hint),
                () -> startActivity(TankListActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_scan,
                getString(R.string.action_scan_hint),
                () -> startActivity(TankScanActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_find,
                getString(R.string.action_find_tank_hint),
                () -> startActivity(TankFindActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_move,
                getString(R.string.action_move_tank_hint),
                () -> startActivity(TankMoveActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_add,
                getString(R.string.action_add_tank_substance_hint),
                () -> startActivity(TankAddActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_clean,
                getString(R.string.action_clean_tank_hint),
                () -> startActivity(TankCleanActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_transfer,
                getString(R.string.action_transfer_tank_hint),
                () -> startActivity(TankTransferActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_check,
                getString(R.string.action_check_tank_hint),
                () -> startActivity(TankCheckActivity.intent(this)));

        // Opens the history screen without a tank id, so it starts in its scan-or-enter state.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_history,
                getString(R.string.action_history_tank_hint),
                () -> startActivity(TankHistoryActivity.intent(this)));

        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, R.string.action_archive,
                getString(R.string.action_archive_tank_hint),
                () -> startActivity(TankArchiveActivity.intent(this)));

        addSoon(R.string.action_remove);
        addSoon(R.string.action_pump_over);
    }

    /**
     * Counts are fetched in onResume rather than onCreate, so they are fetched again whenever the
     * user comes back from a screen that changed tanks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        repo.getTankHubStats(stats -> {
            ModuleHubHelper.bindStat(this, R.id.stat1, String.valueOf(stats.total),
                    getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2, String.valueOf(stats.filled),
                    getString(R.string.stat_filled));
            ModuleHubHelper.bindStat(this, R.id.stat3, String.valueOf(stats.locations),
                    getString(R.string.stat_locations));
            ModuleHubHelper.bindStat(this, R.id.stat4, String.valueOf(stats.archived),
                    getString(R.string.stat_archived));
        });
    }

    // Adds a nav entry for an action that only opens a placeholder screen.
    private void addSoon(int titleRes) {
        // The same title resource labels the entry and is passed to the placeholder intent, so the
        // entry and the placeholder get the same title resource.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_cellar, titleRes,
                getString(R.string.action_open_hint),
                () -> startActivity(ActionPlaceholderActivity.intent(this, titleRes)));
    }
}
