/*
 * Shows one rack's details and its event history. The rack is chosen in one of two ways: an id
 * passed in the launching intent is loaded at startup, or a code scanned with the camera or typed
 * by hand is looked up by QR. Both paths set rackId, fill the detail block and then call
 * loadEvents, which reads rackId, so the field must be set first. If the startup id finds no rack,
 * the screen shows a toast and closes. If a scanned code finds none, a dialog appears and whatever
 * was shown before stays on screen.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.RackEvent;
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
 * Detail et historique d'un casier.
 */
public class RackHistoryActivity extends AppCompatActivity {

    /**
     * Read in onCreate as a long that defaults to 0 when absent, and 0 leaves the screen waiting
     * for a scan.
     */
    public static final String EXTRA_RACK_ID = "rack_id";

    /**
     * Opens the screen with no rack id, so it starts on the scan hint; the overload below
     * preselects a rack.
     */
    public static Intent intent(Context context) {
        return new Intent(context, RackHistoryActivity.class);
    }

    public static Intent intent(Context context, long rackId) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_RACK_ID, rackId);
        return intent;
    }

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    private TextView historyHint;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView eventsTitle;
    private TextView emptyView;
    /**
     * Id of the rack currently shown, 0 until one is found; loadEvents queries events for this
     * value.
     */
    private long rackId;

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity is started. Cancelled results and results without data are dropped.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                String code = result.getData().getStringExtra("scanned_code");
                // A null or whitespace-only code is ignored; otherwise it is trimmed before
                // lookup, so " R12 " is searched as "R12".
                if (code != null && !code.trim().isEmpty()) {
                    lookup(code.trim());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_history);
        repo = new AssetRepository(this);
        rackId = getIntent().getLongExtra(EXTRA_RACK_ID, 0);

        // With edge-to-edge enabled, the root is padded by the system bar insets so content does
        // not sit under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.historyRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        historyHint.setText(R.string.rack_history_scan_hint);
        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.rack_history_empty);

        // The click handler is empty, so history rows only display and do nothing when tapped.
        adapter = new SimpleRowAdapter(row -> {
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // Typed codes go through the same lookup as camera scans.
        ManualCodeHelper.bind(this, this::lookup);

        // Only a positive id triggers a load; 0 or below keeps the hint and the scan controls as
        // the starting state.
        if (rackId > 0) {
            loadRack(rackId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void lookup(String code) {
        // The callback receives null when no rack has this QR code; the dialog names the code, and
        // the screen keeps its previous rack and events.
        repo.getRackByQr(code, rack -> {
            if (rack == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.rack_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // Updated before loadEvents, which reads the field rather than taking the id as an
            // argument.
            rackId = rack.id;
            bindRack(rack);
            loadEvents();
        });
    }

    private void loadRack(long id) {
        repo.getRack(id, rack -> {
            // An unknown startup id gives no rack to show, so the activity finishes instead of
            // showing an empty detail.
            if (rack == null) {
                Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            rackId = rack.id;
            bindRack(rack);
            loadEvents();
        });
    }

    /**
     * Replaces the scan hint with the detail block and builds the info text line by line, skipping
     * empty fields. For location "Cellar A", stack level 2, one occupied slot and not archived,
     * the text has three lines: location, level 2 and slots 1/2, each prefixed by its label.
     */
    private void bindRack(Rack rack) {
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);
        detailTitle.setText(AssetRepository.displayName(rack.name, rack.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, rack.qrCode));

        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_location, rack.location);
        // A level of 0 or below is left out rather than shown.
        if (rack.stackLevel > 0) {
            appendLine(info, R.string.rack_stack_level, String.valueOf(rack.stackLevel));
        }
        // The value is never blank, so this line is always present, written as occupied count over
        // a fixed 2, such as "1/2".
        appendLine(info, R.string.rack_slots_label, rack.occupiedSlots() + "/2");
        // Archived racks get two extra lines: the archived status, then the read-only notice.
        if (rack.archived) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    private void loadEvents() {
        repo.getRackEvents(rackId, events -> {
            // The pattern is day/month/year then hours:minutes, using the device's default locale
            // and time zone. The formatter is created once per load and reused for every row.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (RackEvent event : events) {
                // The title joins event type and message with " · ", and the subtitle is the
                // timestamp, read as epoch milliseconds.
                rows.add(new SimpleRowAdapter.Row(
                        event.type + " · " + event.message,
                        fmt.format(new Date(event.createdAt))));
            }
            adapter.submitRows(rows);
            // The empty message shows only when the rack has no events.
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Appends "label: value" on a new line, skipping null or blank values so no label appears
     * without a value. The newline is only added when text already exists, so the first line has
     * no leading break.
     */
    private void appendLine(StringBuilder sb, int labelRes, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
