/*
 * Shows one wine's details and the actions that apply to it. onCreate reads the id extra and
 * closes with a not-found toast when it is missing or not positive. onResume fetches the wine on
 * every return, stores its archived flag, fills the title, QR line and a label-value text block,
 * and rebuilds the navigation actions. Archived wines get history and unarchive, active wines get
 * edit, history and archive, and both archive actions open WineArchiveActivity in its single-wine
 * mode.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ModuleHubHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/** Fiche wine : informations, éditer, historique, archiver. */
public class WineDetailActivity extends AppCompatActivity {

    public static final String EXTRA_WINE_ID = "wine_id";

    private long wineId;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private AssetRepository repo;
    /**
     * Cached from the last load; decides which action set rebuildActions builds.
     */
    private boolean archived;

    public static Intent intent(@NonNull Context context, long wineId) {
        Intent i = new Intent(context, WineDetailActivity.class);
        i.putExtra(EXTRA_WINE_ID, wineId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_detail);

        wineId = getIntent().getLongExtra(EXTRA_WINE_ID, 0);
        if (wineId <= 0) {
            Toast.makeText(this, R.string.wine_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.detailRoot), (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.module_wines), null, false, null);

        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means edits or archive changes made in the launched
        // screens show on return; a wine that can no longer be found closes the screen.
        repo.getWine(wineId, wine -> {
            if (wine == null) {
                Toast.makeText(this, R.string.wine_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            archived = wine.archived;
            bindWine(wine);
            rebuildActions();
        });
    }

    private void rebuildActions() {
        // Cleared first so repeated resumes do not stack duplicate entries.
        ModuleHubHelper.clearNav(this);
        if (archived) {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_history,
                    getString(R.string.action_history_wine_hint),
                    () -> startActivity(WineHistoryActivity.intent(this, wineId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_unarchive,
                    getString(R.string.action_archive_wine_hint),
                    () -> startActivity(WineArchiveActivity.intent(this, wineId)));
        } else {
            ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_edit,
                    getString(R.string.action_edit_wine_hint),
                    () -> startActivity(WineEditActivity.createIntent(this, wineId, null)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_history,
                    getString(R.string.action_history_wine_hint),
                    () -> startActivity(WineHistoryActivity.intent(this, wineId)));
            ModuleHubHelper.addNav(this, R.drawable.ic_module_wine, R.string.action_archive,
                    getString(R.string.action_archive_wine_hint),
                    () -> startActivity(WineArchiveActivity.intent(this, wineId)));
        }
    }

    private void bindWine(Wine w) {
        detailTitle.setText(AssetRepository.displayName(w.name, w.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, w.qrCode));

        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_year, w.year);
        appendLine(info, R.string.field_grape_varieties, w.grapeVarieties);
        appendLine(info, R.string.field_colour, w.colour);
        // Sparkling has no text value, so it is written only when true, as a yes line, using the
        // same newline-before-all-but-first rule as appendLine.
        if (w.sparkling) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.field_sparkling)).append(": ")
                    .append(getString(R.string.yes));
        }
        appendLine(info, R.string.field_grower, w.grower);
        appendLine(info, R.string.field_vineyard, w.vineyard);
        appendLine(info, R.string.field_parcel, w.parcel);
        appendLine(info, R.string.field_block, w.block);
        appendLine(info, R.string.field_region, w.region);
        appendLine(info, R.string.field_country, w.country);
        appendLine(info, R.string.field_notes, w.notes);
        // Archived wines end with an archived marker and a read-only note on separate lines.
        if (w.archived) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    /**
     * Skips null or blank values so empty fields leave no label behind; a newline precedes every
     * line except the first, and the value is trimmed. For example a year of "2019" followed by
     * blank grape varieties adds just "<year label>: 2019".
     */
    private void appendLine(StringBuilder out, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
