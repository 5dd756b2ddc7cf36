/*
 * Entry screen of the rack module. onCreate builds nine navigation entries through
 * ModuleHubHelper, each starting another rack screen, and onResume refreshes four counters from
 * the repository. Because the counters reload on every resume, they reflect any changes made in
 * the screens opened from here once the user returns.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

/**
 * Accueil module casiers.
 */
public class RackHubActivity extends AppCompatActivity {

    /**
     * Used only by onResume to fetch the counters.
     */
    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);
        repo = new AssetRepository(this);

        // Pads the root by the system bar insets, which edge-to-edge mode otherwise lets content
        // draw under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hubRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ModuleHubHelper.setup(this, R.string.module_racks, getString(R.string.hub_racks_subtitle));
        // clearNav runs before any addNav call, so the entries below are added in the order
        // written.
        ModuleHubHelper.clearNav(this);
        // Creating a rack opens the editor with id 0L and no extra argument, rather than an
        // existing rack id.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_new,
                getString(R.string.action_new_rack_hint),
                () -> startActivity(RackEditActivity.createIntent(this, 0L, null)));
        // Editing goes through the list in browse mode, where tapping a row opens the editor for
        // that rack.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_edit,
                getString(R.string.action_edit_rack_hint),
                () -> startActivity(RackListActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_scan,
                getString(R.string.action_scan_hint),
                () -> startActivity(RackScanActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_find,
                getString(R.string.action_find_rack_hint),
                () -> startActivity(RackFindActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_move,
                getString(R.string.action_move_rack_hint),
                () -> startActivity(RackMoveActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_add_barrel,
                getString(R.string.action_add_barrel_hint),
                () -> startActivity(RackAddBarrelActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_remove_barrel,
                getString(R.string.action_remove_barrel_hint),
                () -> startActivity(RackRemoveBarrelActivity.intent(this)));
        // History opens without an id, so it starts on its scan hint and waits for a code.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_history,
                getString(R.string.action_history_hint),
                () -> startActivity(RackHistoryActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_rack, R.string.action_archive,
                getString(R.string.action_archive_hint),
                () -> startActivity(RackArchiveActivity.intent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stats arrive through a callback. Each of the four cards gets one field: total,
        // occupied, stacked and archived counts.
        repo.getRackHubStats(stats -> {
            ModuleHubHelper.bindStat(this, R.id.stat1, String.valueOf(stats.total),
                    getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2, String.valueOf(stats.occupied),
                    getString(R.string.stat_occupied));
            ModuleHubHelper.bindStat(this, R.id.stat3, String.valueOf(stats.stacked),
                    getString(R.string.stat_stacked));
            ModuleHubHelper.bindStat(this, R.id.stat4, String.valueOf(stats.archived),
                    getString(R.string.stat_archived));
        });
    }
}
