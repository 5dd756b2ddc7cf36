/*
 * Shows one box's details and its event list, reached either through a box id in the intent or by
 * looking up a code from the camera scanner or manual entry. lookup and loadBox each resolve a
 * Box, set boxId, fill the detail area through bindBox, then call loadEvents. loadEvents reads
 * boxId, so the assignment must come before that call. The screen reuses the barrel history layout
 * and replaces its hint and empty texts with box-specific strings at startup.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;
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

public class BoxHistoryActivity extends AppCompatActivity {

    public static final String EXTRA_BOX_ID = "box_id";

    private AssetRepository repo;
    /**
     * Stays 0 until a box is resolved. It is updated before every loadEvents call, because events
     * are queried by this field.
     */
    private long boxId;
    private SimpleRowAdapter adapter;
    private TextView historyHint;
    private View detailBlock;
    private TextView detailTitle;
    private TextView detailQr;
    private TextView detailInfo;
    private TextView eventsTitle;
    private TextView emptyView;

    /**
     * Cancelled results and blank codes are ignored. Other codes are trimmed and passed to lookup.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String code = result.getData().getStringExtra("scanned_code");
                        if (code != null && !code.trim().isEmpty()) {
                            lookup(code.trim());
                        }
                    });

    /**
     * Without an id the screen waits for a scanned or typed code. The overload below adds an id so
     * that box loads at startup.
     */
    public static Intent intent(Context context) {
        return new Intent(context, BoxHistoryActivity.class);
    }

    public static Intent intent(Context context, long boxId) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_BOX_ID, boxId);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_history);

        repo = new AssetRepository(this);
        boxId = getIntent().getLongExtra(EXTRA_BOX_ID, 0);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.historyRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_history), null, false, null);

        historyHint = findViewById(R.id.historyHint);
        historyHint.setText(R.string.box_history_hint);
        detailBlock = findViewById(R.id.detailBlock);
        detailTitle = findViewById(R.id.detailTitle);
        detailQr = findViewById(R.id.detailQr);
        detailInfo = findViewById(R.id.detailInfo);
        eventsTitle = findViewById(R.id.eventsTitle);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.box_history_empty);

        // Rows are display-only, since the click handler does nothing.
        adapter = new SimpleRowAdapter(row -> { });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // Typed codes go through the same lookup as scanned ones.
        ManualCodeHelper.bind(this, this::lookup);

        // Only a positive id triggers an initial load. A 0 or absent id leaves the hint showing.
        if (boxId > 0) {
            loadBox(boxId);
        }
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    /**
     * An unknown code shows a dialog and leaves the current view and boxId unchanged. A found box
     * replaces whatever was displayed.
     */
    private void lookup(String code) {
        repo.getBoxByQr(code, box -> {
            if (box == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.box_not_found_message, code))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            boxId = box.id;
            bindBox(box);
            loadEvents();
        });
    }

    /**
     * Unlike lookup, a missing box closes the screen, because the id was supplied by the caller
     * rather than typed.
     */
    private void loadBox(long id) {
        repo.getBox(id, box -> {
            if (box == null) {
                Toast.makeText(this, R.string.box_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            boxId = box.id;
            bindBox(box);
            loadEvents();
        });
    }

    /**
     * Swaps the hint for the detail block. The info text gets one line per non-blank field, and
     * archived boxes get two extra lines marking the history as read-only.
     */
    private void bindBox(Box box) {
        historyHint.setVisibility(View.GONE);
        detailBlock.setVisibility(View.VISIBLE);
        eventsTitle.setVisibility(View.VISIBLE);
        detailTitle.setText(AssetRepository.displayName(box.name, box.qrCode));
        detailQr.setText(getString(R.string.detail_qr_line, box.qrCode));
        StringBuilder info = new StringBuilder();
        appendLine(info, R.string.field_carton_type, box.cartonType);
        appendLine(info, R.string.field_location, box.location);
        appendLine(info, R.string.field_wine, box.wine);
        appendLine(info, R.string.field_batch, box.batch);
        if (box.archived) {
            // A separator is added only when earlier lines exist, so an archived box with no other
            // fields starts directly with the archived line.
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(getString(R.string.stat_archived));
            info.append('\n').append(getString(R.string.history_read_only));
        }
        detailInfo.setText(info.toString().trim());
    }

    /**
     * Each event becomes a row of "type · message" over its createdAt time, formatted with pattern
     * dd/MM/yyyy HH:mm in the default locale. Rows keep the order the repository returns, and the
     * empty view shows only when there are no rows.
     */
    private void loadEvents() {
        repo.getBoxEvents(boxId, events -> {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (BoxEvent event : events) {
                rows.add(new SimpleRowAdapter.Row(
                        event.type + " · " + event.message,
                        fmt.format(new Date(event.createdAt))));
            }
            adapter.submitRows(rows);
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Skips null or blank values, puts a newline before every entry after the first, and writes
     * "Label: value" with the value trimmed.
     */
    private void appendLine(StringBuilder out, int labelRes, @Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(getString(labelRes)).append(": ").append(value.trim());
    }
}
