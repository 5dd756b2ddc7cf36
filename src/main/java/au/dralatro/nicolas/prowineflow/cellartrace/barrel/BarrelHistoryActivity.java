/*
 * Shows one barrel's record and its event log, picked either by id from the launching intent or by
 * a code scanned with the camera or typed by hand. Both lookups end the same way: barrelId is set
 * to the found barrel, bindBarrel() fills the detail block, and loadEvents() reads events for
 * barrelId. An unknown code shows a dialog and keeps whatever was displayed before. An unknown id
 * from the intent shows a toast and closes the screen. Until a barrel is found, the hint stays
 * visible and the detail and events headers stay hidden.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;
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
 * Historique : scan QR ou clavier → fiche + événements.
 */
public class BarrelHistoryActivity extends AppCompatActivity {

    /**
     * Intent extra holding the barrel id. When it is absent the value read is 0, and no barrel is
     * loaded at start.
     */
    public static final String EXTRA_BARREL_ID = "barrel_id";

    private AssetRepository repo;
    private long barrelId;

    private TextView historyHint;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView eventsTitle;
    private TextView emptyView;
    private SimpleRowAdapter adapter;

    /**
     * A code that is blank after trimming is ignored. Otherwise the trimmed code is looked up.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.trim().isEmpty()) {
                        lookup(code.trim());
                    }
                }
            });

    public static Intent intent(Context context) {
        return new Intent(context, BarrelHistoryActivity.class);
    }

    /**
     * Opens the screen already showing the barrel with this id, skipping the scan step.
     */
    public static Intent intent(Context context, long barrelId) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_BARREL_ID, barrelId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_history);
        repo = new AssetRepository(this);
        barrelId = getIntent().getLongExtra(EXTRA_BARREL_ID, 0L);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.historyRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);

        // Event rows are display only, so the click handler does nothing.
        adapter = new SimpleRowAdapter(row -> {
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // Codes typed by hand go through the same lookup() as camera scans.
        ManualCodeHelper.bind(this, this::lookup);

        // Only positive ids are loaded, so 0 (no extra) leaves the screen waiting for a scan or
        // typed code.
        if (barrelId > 0) {
            loadBarrel(barrelId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        // Passes a prompt text for the scan screen to show.
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    /**
     * barrelId must be set before loadEvents(), which reads the field rather than taking the id as
     * a parameter.
     */
    private void lookup(String code) {
        repo.getBarrelByQr(code, barrel -> {
            if (barrel == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.barrel_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            barrelId = barrel.id;
            bindBarrel(barrel);
            loadEvents();
        });
    }

    /**
     * A missing barrel here means the caller passed a bad id, so the screen closes instead of
     * staying open with nothing to show.
     */
    private void loadBarrel(long id) {
        repo.getBarrel(id, barrel -> {
            if (barrel == null) {
                Toast.makeText(this, R.string.barrel_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            barrelId = barrel.id;
            bindBarrel(barrel);
            loadEvents();
        });
    }

    /**
     * Only the fields that have text get a line. Quantity is shown only when it is above zero, so
     * 0 litres is left out.
     */
    private void bindBarrel(Barrel barrel) {
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);

        detailTitle.setText(AssetRepository.displayName(barrel.name, barrel.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, barrel.qrCode));

        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_location, barrel.location);
        appendLine(info, R.string.field_rack, barrel.rack);
        appendLine(info, R.string.field_wine, barrel.wine);
        appendLine(info, R.string.field_batch, barrel.batch);
        if (barrel.quantityL > 0) {
            appendLine(info, R.string.field_quantity, String.valueOf(barrel.quantityL));
        }
        // Archived barrels get a status line and a read-only note. A separating newline is added
        // only if some field line came before.
        if (barrel.archived) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived)).append('\n')
                    .append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    private void loadEvents() {
        repo.getBarrelEvents(barrelId, events -> {
            // createdAt is used as epoch milliseconds and shown as day/month/year and 24-hour time
            // in the device locale. Each row reads "type · message" above that timestamp.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (BarrelEvent e : events) {
                rows.add(new SimpleRowAdapter.Row(
                        e.type + " · " + e.message,
                        fmt.format(new Date(e.createdAt))));
            }
            adapter.submitRows(rows);
            // Only the empty view is toggled. The list itself stays visible, showing no rows.
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Skips null or blank values. Newlines go only between lines, so the text never starts with a
     * blank line. Each line is the label resource text, ": ", then the trimmed value.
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
