/*
 * Base screen for pallet batch actions: it builds a list of pallets keyed by id from intent ids,
 * camera scans and typed codes, then hands the list to a subclass's onSubmit. Subclasses supply
 * the title and hint, and optionally a form layout that is inflated into the form container before
 * onFormReady runs. Each way of adding a pallet admits only pallets that are not archived and are
 * in stock. Every change to the map is followed by refreshList, which rebuilds the rows, the count
 * and the empty view.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared scan list + submit for pallet batch flows. */
abstract class PalletBatchScanActivity extends AppCompatActivity {

    /**
     * An array of pallet ids used to pre-fill the list; the single "pallet_id" extra is read only
     * when this is absent or empty.
     */
    public static final String EXTRA_PALLET_IDS = "pallet_ids";

    protected AssetRepository repo;
    private TextView scanCount;
    private TextView emptyView;
    private SimpleRowAdapter adapter;
    /**
     * Keyed by id so a pallet scanned twice is stored once; LinkedHashMap keeps scan order for
     * both the rows and selectedIds.
     */
    protected final Map<Long, Pallet> pallets = new LinkedHashMap<>();

    /**
     * Registered at construction, as AndroidX requires registration before the activity is
     * started. A successful result with a non-empty "scanned_code" extra goes through the same
     * checks as a typed code, and cancelled scans are ignored.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) addByQr(code);
                }
            });

    protected abstract int titleRes();

    protected abstract int hintRes();

    protected abstract void onSubmit();

    /**
     * By default the location block is hidden.
     */
    protected boolean showLocationBlock() {
        return false;
    }

    /**
     * Zero means there is no extra form; the form container is then left as the layout sets it.
     */
    protected int formLayoutRes() {
        return 0;
    }

    /**
     * Called only when a form was inflated, and only after inflation, so findViewById can reach
     * the form's views.
     */
    protected void onFormReady() {
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_batch);

        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.batchRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes()), null, false, null);

        TextView hint = findViewById(R.id.batchHint);
        hint.setText(hintRes());

        scanCount = findViewById(R.id.scanCount);
        emptyView = findViewById(R.id.emptyView);

        findViewById(R.id.locationBlock).setVisibility(showLocationBlock() ? View.VISIBLE : View.GONE);

        ViewGroup formContainer = findViewById(R.id.formContainer);
        int formRes = formLayoutRes();
        if (formRes != 0) {
            LayoutInflater.from(this).inflate(formRes, formContainer, true);
            formContainer.setVisibility(View.VISIBLE);
            onFormReady();
        }

        // Tapping a row removes its pallet, found through the Pallet that refreshList stores as
        // the row tag.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Pallet) {
                Pallet p = (Pallet) row.tag;
                pallets.remove(p.id);
                refreshList();
            }
        });

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        View btnScan = findViewById(R.id.btnScanCamera);
        btnScan.setOnClickListener(v -> launchCamera());

        ManualCodeHelper.bind(this, this::addByQr);

        // Submit is blocked while the map is empty, so onSubmit implementations can rely on at
        // least one id.
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            if (pallets.isEmpty()) {
                Toast.makeText(this, R.string.pallet_batch_none, Toast.LENGTH_SHORT).show();
                return;
            }
            onSubmit();
        });

        // The preload is asynchronous, so this refreshList shows the empty state until the
        // repository returns.
        preloadFromIntent();
        refreshList();
    }

    private void preloadFromIntent() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_PALLET_IDS);
        if (ids == null || ids.length == 0) {
            long single = getIntent().getLongExtra("pallet_id", 0L);
            if (single > 0L) ids = new long[]{single};
        }
        if (ids == null || ids.length == 0) return;
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            // Non-positive ids are dropped, so {5, 0, 7} requests 5 and 7; if all are dropped, the
            // repository is still called with an empty list.
            if (id > 0L) list.add(id);
        }
        repo.getPalletsByIds(list, loaded -> {
            for (Pallet p : loaded) {
                // Archived or out-of-stock ids are skipped without a message, unlike addByQr,
                // which shows the reason.
                if (!p.archived && p.inStock) pallets.put(p.id, p);
            }
            refreshList();
        });
    }

    private void launchCamera() {
        Intent camera = new Intent(this, CodeScanActivity.class);
        camera.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(camera);
    }

    private void addByQr(String qr) {
        repo.getPalletByQr(qr, pallet -> {
            // Checks run in this order: not found, archived, not in stock, already listed. The
            // first one that fails shows its toast and stops the add.
            if (pallet == null) {
                Toast.makeText(this, getString(R.string.pallet_not_found_message, qr), Toast.LENGTH_SHORT).show();
                return;
            }
            if (pallet.archived) {
                Toast.makeText(this, R.string.pallet_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (!pallet.inStock) {
                Toast.makeText(this, R.string.pallet_not_in_stock, Toast.LENGTH_LONG).show();
                return;
            }
            if (pallets.containsKey(pallet.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            pallets.put(pallet.id, pallet);
            refreshList();
            Toast.makeText(this,
                    getString(R.string.scan_found, AssetRepository.displayName(pallet.name, pallet.qrCode)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns a new list in insertion order, detached from the map's key set.
     */
    protected List<Long> selectedIds() {
        return new ArrayList<>(pallets.keySet());
    }

    private void refreshList() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Pallet p : pallets.values()) {
            // Builds a subtitle such as "QR123 · Bay 4 · " followed by the remove label; the
            // location part is omitted when it is null or empty.
            String sub = p.qrCode + (p.location == null || p.location.isEmpty() ? "" : " · " + p.location)
                    + " · " + getString(R.string.remove_from_list);
            rows.add(new SimpleRowAdapter.Row(
                    AssetRepository.displayName(p.name, p.qrCode), sub, p));
        }
        adapter.submitRows(rows);
        scanCount.setText(getString(R.string.scan_count, pallets.size()));
        emptyView.setVisibility(pallets.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
