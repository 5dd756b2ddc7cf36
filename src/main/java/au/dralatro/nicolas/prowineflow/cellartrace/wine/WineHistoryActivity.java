/*
 * Shows a read-only movement history for one wine. The wine is found either from an id extra at
 * start through loadWine, or from a scanned or typed code through lookup. Both paths store wineId,
 * fill the detail block through bindWine and then call loadEvents, which fetches that wine's
 * events into the list adapter. An unknown id closes the screen, while an unknown code only shows
 * a dialog and leaves the current display in place.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.WineEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wine movement history (read-only). One scan to resolve the wine.
 */
public class WineHistoryActivity extends AppCompatActivity {

    public static final String EXTRA_WINE_ID = "wine_id";

    private AssetRepository repo;
    /**
     * Set by lookup and loadWine before they call loadEvents, which reads it to choose whose
     * events to fetch.
     */
    private long wineId;

    private TextView historyHint;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView eventsTitle;
    private TextView emptyView;
    private SimpleRowAdapter adapter;

    /**
     * The scanned value is trimmed before lookup, and a blank value is ignored.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String value = result.getData().getStringExtra("scanned_code");
                    if (value != null && !value.trim().isEmpty()) {
                        lookup(value.trim());
                    }
                }
            });

    public static Intent intent(Context c) {
        return new Intent(c, WineHistoryActivity.class);
    }

    /**
     * Opens the screen on a known wine. The one-argument form starts instead with the hint and
     * waits for a code.
     */
    public static Intent intent(Context c, long wineId) {
        Intent i = intent(c);
        i.putExtra(EXTRA_WINE_ID, wineId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Uses the barrel history layout. Its hint and empty-list texts are replaced with the wine
        // strings below.
        setContentView(R.layout.activity_barrel_history);
        repo = new AssetRepository(this);

        wineId = getIntent().getLongExtra(EXTRA_WINE_ID, 0L);

        View root = findViewById(R.id.historyRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        historyHint.setText(R.string.wine_history_hint);
        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.wine_history_empty);

        // Event rows take no action when tapped.
        adapter = new SimpleRowAdapter(row -> { });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // A code entered by hand goes through the same lookup as a camera scan.
        ManualCodeHelper.bind(this, this::lookup);

        // Only a positive id is loaded at start. Otherwise the hint stays visible until a code is
        // resolved.
        if (wineId > 0) {
            loadWine(wineId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    /**
     * When the code is unknown, a dialog shows it and returns. The wine already on screen, if any,
     * stays in place together with its wineId.
     */
    private void lookup(String qrCode) {
        repo.getWineByQr(qrCode, wine -> {
            if (wine == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.wine_not_found_message, qrCode))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            wineId = wine.id;
            bindWine(wine);
            loadEvents();
        });
    }

    /**
     * Unlike lookup, a missing id closes the screen, because nothing else is there to show.
     */
    private void loadWine(long id) {
        repo.getWine(id, wine -> {
            if (wine == null) {
                Toast.makeText(this, R.string.wine_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            wineId = wine.id;
            bindWine(wine);
            loadEvents();
        });
    }

    /**
     * Hides the hint and shows the detail and events blocks. Each info line is added only when its
     * value is non-blank. The sparkling line appears only when the flag is true, and archived
     * wines get two extra lines.
     */
    private void bindWine(Wine wine) {
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);

        detailTitle.setText(AssetRepository.displayName(wine.name, wine.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, wine.qrCode));

        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_year, wine.year);
        appendLine(info, R.string.field_grape_varieties, wine.grapeVarieties);
        appendLine(info, R.string.field_colour, wine.colour);
        if (wine.sparkling) {
            if (info.length() > 0) info.append('\n');
            info.append(getString(R.string.field_sparkling)).append(": ")
                    .append(getString(R.string.yes));
        }
        appendLine(info, R.string.field_grower, wine.grower);
        appendLine(info, R.string.field_vineyard, wine.vineyard);
        appendLine(info, R.string.field_region, wine.region);
        appendLine(info, R.string.field_country, wine.country);
        if (wine.archived) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        // The final trim removes any outer whitespace from the joined text.
        detailInfo.setText(info.toString().trim());
    }

    /**
     * Each event becomes a row titled "type · message". Its subtitle is createdAt, read as epoch
     * milliseconds and formatted as day/month/year with 24-hour time in the default locale. The
     * empty view is shown only when no rows come back.
     */
    private void loadEvents() {
        repo.getWineEvents(wineId, events -> {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (WineEvent e : events) {
                rows.add(new SimpleRowAdapter.Row(
                        e.type + " · " + e.message,
                        fmt.format(new Date(e.createdAt))));
            }
            adapter.submitRows(rows);
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Skips null or blank values, and adds a newline only after an earlier line. For example, an
     * empty builder and a year of " 2019 " give "<label>: 2019".
     */
    private void appendLine(StringBuilder sb, int res, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(getString(res)).append(": ").append(value.trim());
    }
}
