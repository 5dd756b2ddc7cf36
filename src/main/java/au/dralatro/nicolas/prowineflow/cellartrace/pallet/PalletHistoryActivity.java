/*
 * Shows one pallet's details and its event list. The pallet is reached either from a pallet id
 * passed in the intent or by looking up a QR code from the camera scanner or from manual entry.
 * Both paths end the same way: they store the id in palletId, fill the detail views through
 * bindPallet, then call loadEvents, which reads palletId. palletId must therefore be assigned
 * before loadEvents runs. Repository results arrive through callbacks.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;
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
 * Historique QR d'une palette : fiche et événements.
 */
public class PalletHistoryActivity extends AppCompatActivity {

    /**
     * Extra read in onCreate with a default of 0; only a positive value loads a pallet at start.
     */
    public static final String EXTRA_PALLET_ID = "pallet_id";

    /**
     * Without an id the screen opens on its hint and waits for a code to be looked up.
     */
    public static Intent intent(Context context) {
        return new Intent(context, PalletHistoryActivity.class);
    }

    public static Intent intent(Context context, long palletId) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_PALLET_ID, palletId);
        return intent;
    }

    private AssetRepository repo;
    private TextView emptyView;
    private TextView historyHint;
    private TextView eventsTitle;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private SimpleRowAdapter adapter;
    /**
     * Id of the pallet currently shown, 0 until one is bound; loadEvents queries events with this
     * value.
     */
    private long palletId;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * activity result API requires.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled scan, or a result without data, is ignored without any message.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                // Blank or whitespace-only codes are dropped and others are trimmed, so " P-12 "
                // is looked up as "P-12".
                String qr = result.getData().getStringExtra("scanned_code");
                if (qr != null && !qr.trim().isEmpty()) {
                    lookup(qr.trim());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Every view id looked up below must exist in this layout.
        setContentView(R.layout.activity_barrel_history);

        repo = new AssetRepository(this);
        palletId = getIntent().getLongExtra(EXTRA_PALLET_ID, 0L);

        View root = findViewById(R.id.historyRoot);
        // Edge-to-edge drawing puts content under the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        historyHint.setText(R.string.pallet_history_hint);

        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.pallet_history_empty);

        // Event rows are display-only, so the click handler does nothing.
        adapter = new SimpleRowAdapter(row -> {
            // rôle purement informatif pour les événements
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // Manual entry feeds the same lookup as the camera path.
        ManualCodeHelper.bind(this, this::lookup);

        // A missing extra gives 0, so no load happens and the screen stays in lookup mode.
        if (palletId > 0) {
            loadPallet(palletId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    /**
     * An unknown code shows a dialog quoting the code and leaves the current display and palletId
     * unchanged, so the user can try again.
     */
    private void lookup(String qr) {
        repo.getPalletByQr(qr, pallet -> {
            if (pallet == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.pallet_not_found_message, qr))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            palletId = pallet.id;
            bindPallet(pallet);
            loadEvents();
        });
    }

    /**
     * Unlike lookup, a missing pallet closes the screen after a toast, since it was opened for
     * that id alone.
     */
    private void loadPallet(long id) {
        repo.getPallet(id, pallet -> {
            if (pallet == null) {
                Toast.makeText(this, R.string.pallet_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            palletId = pallet.id;
            bindPallet(pallet);
            loadEvents();
        });
    }

    private void bindPallet(Pallet pallet) {
        // Replaces the hint with the detail block and the events heading.
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);
        detailTitle.setText(AssetRepository.displayName(pallet.name, pallet.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, pallet.qrCode));
        // Builds the info text one labelled line per non-blank field, separated by newlines. A
        // pallet with only a location gives a single line, e.g. "Location: A3".
        StringBuilder sb = new StringBuilder();
        appendLine(sb, R.string.field_pallet_type, pallet.type);
        appendLine(sb, R.string.field_location, pallet.location);
        appendLine(sb, R.string.field_client, pallet.client);
        appendLine(sb, R.string.field_notes, pallet.notes);
        // Status lines come after the fields. A newline goes before one only when text already
        // precedes it, so the text never starts with a blank line.
        if (!pallet.inStock) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(getString(R.string.pallet_status_out_of_stock));
        }
        if (pallet.archived) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(getString(R.string.stat_archived)).append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(sb.toString().trim());
    }

    /**
     * Maps each event to a row titled "type · message", with its creation time as the subtitle. An
     * empty list shows the empty view.
     */
    private void loadEvents() {
        repo.getPalletEvents(palletId, events -> {
            // A new formatter is built in each callback rather than shared, because
            // SimpleDateFormat is not thread-safe. It uses the device locale and the pattern
            // day/month/year hour:minute.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (PalletEvent event : events) {
                String title = event.type + " · " + event.message;
                // createdAt is passed to Date, which takes it as milliseconds since the epoch.
                rows.add(new SimpleRowAdapter.Row(title, fmt.format(new Date(event.createdAt))));
            }
            adapter.submitRows(rows);
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Skips null or blank values and trims the rest. A newline goes in only between lines, never
     * before the first.
     */
    private void appendLine(StringBuilder sb, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) sb.append('\n');
        sb.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
