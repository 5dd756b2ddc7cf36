/*
 * Base for screens that gather a list of non-archived racks from intent ids, camera scans or typed
 * codes, then hand them to a subclass action. onCreate reuses the barrel batch layout, hides the
 * parts this flow does not use, and asks the subclass for the title, the hint and whether to show
 * the location block. Every source funnels into the racks map, and each change calls refreshList
 * to redraw the rows, count and empty view. Tapping a row removes it. Submit is blocked while the
 * map is empty; otherwise onSubmit runs and can read selectedIds.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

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
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for rack batch scans.
 */
abstract class RackBatchScanActivity extends AppCompatActivity {

    /**
     * Carries a long array of rack ids to preload; when it is absent or empty, the plain "rack_id"
     * long is tried instead.
     */
    public static final String EXTRA_RACK_IDS = "rack_ids";

    /**
     * Keyed by rack id so each rack is held at most once, and linked so the list and selectedIds
     * follow the order in which racks were added.
     */
    protected final Map<Long, Rack> racks = new LinkedHashMap<>();
    protected AssetRepository repo;

    private SimpleRowAdapter adapter;
    private TextView scanCount;
    private TextView emptyView;

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. A cancelled scan, missing data or an empty
     * "scanned_code" is ignored.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String code = result.getData().getStringExtra("scanned_code");
                            if (code != null && !code.isEmpty()) {
                                addByQr(code);
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_batch);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.batchRoot),
                (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes()), null, false, null);
        ((TextView) findViewById(R.id.batchHint)).setText(hintRes());

        scanCount = findViewById(R.id.scanCount);
        emptyView = findViewById(R.id.emptyView);

        findViewById(R.id.locationBlock).setVisibility(showLocationBlock() ? View.VISIBLE : View.GONE);
        findViewById(R.id.formContainer).setVisibility(View.GONE);
        findViewById(R.id.recordedAt).setVisibility(View.GONE);

        // Each row's tag is its Rack, so a tap removes that rack by id and redraws the list.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Rack) {
                Rack r = (Rack) row.tag;
                racks.remove(r.id);
                refreshList();
            }
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::addByQr);
        // This guard means onSubmit is never called with an empty selection.
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            if (racks.isEmpty()) {
                Toast.makeText(this, R.string.rack_batch_none, Toast.LENGTH_SHORT).show();
                return;
            }
            onSubmit();
        });

        preloadFromIntent();
        refreshList();
    }

    protected abstract int titleRes();

    protected abstract int hintRes();

    /**
     * Subclasses override this to show the location block; the default hides it.
     */
    protected boolean showLocationBlock() {
        return false;
    }

    protected abstract void onSubmit();

    /**
     * Non-positive ids are dropped, so ids {5, 0, 7} send [5, 7] to the repository. Archived racks
     * among the results are skipped without a message, unlike in addByQr.
     */
    private void preloadFromIntent() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_RACK_IDS);
        if (ids == null || ids.length == 0) {
            long single = getIntent().getLongExtra("rack_id", 0);
            if (single > 0) ids = new long[]{single};
        }
        if (ids == null || ids.length == 0) return;
        List<Long> idList = new ArrayList<>();
        for (long id : ids) if (id > 0) idList.add(id);
        repo.getRacksByIds(idList, list -> {
            for (Rack r : list) {
                if (!r.archived) racks.put(r.id, r);
            }
            refreshList();
        });
    }

    private void launchCamera() {
        Intent i = new Intent(this, CodeScanActivity.class);
        i.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(i);
    }

    private void addByQr(String qr) {
        // Checks run in order: unknown code, archived rack, then already in the list. Each
        // rejection shows its own toast and leaves the map unchanged.
        repo.getRackByQr(qr, rack -> {
            if (rack == null) {
                Toast.makeText(this, getString(R.string.rack_not_found_message, qr), Toast.LENGTH_SHORT).show();
                return;
            }
            if (rack.archived) {
                Toast.makeText(this, R.string.rack_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (racks.containsKey(rack.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            racks.put(rack.id, rack);
            refreshList();
            Toast.makeText(this,
                    getString(R.string.scan_found, AssetRepository.displayName(rack.name, rack.qrCode)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns a copy in insertion order, so callers can change it without touching the map.
     */
    protected List<Long> selectedIds() {
        return new ArrayList<>(racks.keySet());
    }

    private void refreshList() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Rack r : racks.values()) {
            String title = AssetRepository.displayName(r.name, r.qrCode);
            // For qrCode "R-01" and location "Cellar 2", the subtitle is "R-01 · Cellar 2 · "
            // followed by the remove hint; a null or empty location drops its segment.
            String sub = r.qrCode + (r.location != null && !r.location.isEmpty() ? " · " + r.location : "");
            sub += " · " + getString(R.string.remove_from_list);
            rows.add(new SimpleRowAdapter.Row(title, sub, r));
        }
        adapter.submitRows(rows);
        scanCount.setText(getString(R.string.scan_count, racks.size()));
        emptyView.setVisibility(racks.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
