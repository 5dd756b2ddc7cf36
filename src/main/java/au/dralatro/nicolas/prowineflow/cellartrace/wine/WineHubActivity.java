/*
 * Shows the wine module's hub screen: a header, five navigation entries that each open another
 * wine screen, and four counters. onCreate builds the layout and navigation once, while onResume
 * asks the repository for fresh counts every time the screen comes back to the foreground. The
 * repository is created in onCreate, which the activity lifecycle always runs before onResume, so
 * the stats query never sees a null repository.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;

public class WineHubActivity extends AppCompatActivity {

    private AssetRepository repo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_module_hub);
        repo = new AssetRepository(this);

        // EdgeToEdge lets content draw behind the status and navigation bars, so the root is
        // padded by the system-bar insets to keep the hub's views clear of them; the insets are
        // returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.hubRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ModuleHubHelper.setup(this, R.string.module_wines, getString(R.string.hub_wines_subtitle));
        ModuleHubHelper.clearNav(this);
        // Passes id 0L with no code, where the list screen passes a stored wine's id, so this
        // entry opens the edit screen without an existing wine.
        ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_new,
                getString(R.string.action_new_wine_hint),
                () -> startActivity(WineEditActivity.createIntent(this, 0L, null)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_edit,
                getString(R.string.action_edit_wine_hint),
                () -> startActivity(WineListActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_scan,
                getString(R.string.action_scan_hint),
                () -> startActivity(WineScanActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_history,
                getString(R.string.action_history_wine_hint),
                () -> startActivity(WineHistoryActivity.intent(this)));
        ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_archive,
                getString(R.string.action_archive_wine_hint),
                () -> startActivity(WineArchiveActivity.intent(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried on every resume rather than once in onCreate, so counts changed in the edit,
        // scan or archive screens opened from this hub are shown on return; the callback
        // overwrites all four stat views.
        repo.getWineHubStats(stats -> {
            ModuleHubHelper.bindStat(this, R.id.stat1, String.valueOf(stats.total), getString(R.string.stat_total));
            ModuleHubHelper.bindStat(this, R.id.stat2, String.valueOf(stats.filled), getString(R.string.stat_sparkling));
            ModuleHubHelper.bindStat(this, R.id.stat3, String.valueOf(stats.locations), getString(R.string.stat_colours));
            ModuleHubHelper.bindStat(this, R.id.stat4, String.valueOf(stats.archived), getString(R.string.stat_archived));
        });
    }
}
