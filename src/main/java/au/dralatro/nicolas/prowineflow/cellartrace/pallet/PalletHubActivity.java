/*
 * Pallet module hub: sets the header, builds nine navigation entries that each open a pallet
 * screen, and shows four statistic tiles. The entries are built once in onCreate. The statistics
 * are fetched again in every onResume, so counts changed in a child screen are current on return.
 * repo is created in onCreate and used in onResume, which always runs after it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

public class PalletHubActivity extends AppCompatActivity {

    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);

        repo = new AssetRepository(this);

        View root = findViewById(R.id.hubRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ModuleHubHelper.setup(this, R.string.module_pallets, getString(R.string.hub_pallets_subtitle));
        // Called before any addNav, so these nine entries are added to a cleared navigation.
        ModuleHubHelper.clearNav(this);
        int icon = R.drawable.ic_module_pallet;
        // Id 0L with null is the same call the pallet list toolbar uses for its add action.
        ModuleHubHelper.addNav(this, icon, R.string.action_new,
                getString(R.string.action_new_pallet_hint),
                () -> startActivity(PalletEditActivity.createIntent(this, 0L, null)));
        // Edit opens the list; tapping a row there opens the edit screen for that pallet.
        ModuleHubHelper.addNav(this, icon, R.string.action_edit,
                getString(R.string.action_edit_pallet_hint),
                () -> startActivity(PalletListActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_move,
                getString(R.string.action_move_pallet_hint),
                () -> startActivity(PalletMoveActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_add_boxes,
                getString(R.string.action_add_boxes_hint),
                () -> startActivity(PalletAddBoxesActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_remove_boxes,
                getString(R.string.action_remove_boxes_hint),
                () -> startActivity(PalletRemoveBoxesActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_send_unstock_pallet,
                getString(R.string.action_send_unstock_pallet_hint),
                () -> startActivity(PalletDestockActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_scan,
                getString(R.string.action_scan_hint),
                () -> startActivity(PalletScanActivity.intent(this)));
        // History opens without an id, so it starts in QR lookup mode.
        ModuleHubHelper.addNav(this, icon, R.string.action_history,
                getString(R.string.action_history_pallet_hint),
                () -> startActivity(PalletHistoryActivity.intent(this)));
        ModuleHubHelper.addNav(this, icon, R.string.action_archive,
                getString(R.string.action_archive_pallet_hint),
                () -> startActivity(PalletArchiveActivity.intent(this)));
    }

    /**
     * Statistics are reloaded on every resume rather than once, so a pallet created, moved or
     * archived in a child screen is counted on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        repo.getPalletHubStats(stats -> {
            // Each count is converted to text with String.valueOf and shown in its tile: total,
            // filled, locations, archived.
            ModuleHubHelper.bindStat(this, R.id.stat1, String.valueOf(stats.total), getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2, String.valueOf(stats.filled), getString(R.string.stat_filled));
            ModuleHubHelper.bindStat(this, R.id.stat3, String.valueOf(stats.locations), getString(R.string.stat_locations));
            ModuleHubHelper.bindStat(this, R.id.stat4, String.valueOf(stats.archived), getString(R.string.stat_archived));
        });
    }

}
