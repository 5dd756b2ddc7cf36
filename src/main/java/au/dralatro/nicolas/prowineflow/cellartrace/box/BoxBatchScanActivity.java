/*
 * Shared screen for choosing a set of boxes before a batch action. Boxes come from the launch
 * extras, from a camera scan returned by CodeScanActivity, or from a typed code via
 * ManualCodeHelper, and each accepted box is stored in the boxes map under its id. Subclasses
 * supply the title, hint and submit action, and may supply a form layout that onCreate inflates
 * and then reports through onFormReady. Every change to the map goes through refreshList, which
 * rebuilds the rows, the count and the empty state. The submit button calls onSubmit only when at
 * least one box is selected, and subclasses read the selection with selectedIds.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base batch activity: scan QR codes to build a list of boxes, optional form block + submit action.
 */
abstract class BoxBatchScanActivity extends AppCompatActivity {

    /**
     * Key for a long array of box ids to preselect; preloadFromIntent falls back to a single
     * "box_id" long when this array is absent or empty.
     */
    public static final String EXTRA_BOX_IDS = "box_ids";

    protected AssetRepository repo;
    /**
     * Selected boxes keyed by id. The LinkedHashMap keeps scan order for the list and for
     * selectedIds, and the id key is what rejects a second scan of the same box.
     */
    protected final Map<Long, Box> boxes = new LinkedHashMap<>();
    private SimpleRowAdapter adapter;
    private TextView scanCount;
    private TextView emptyView;

    /**
     * Registered in a field initializer because the activity result API requires registration
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled scan or a result with no data is ignored without a message;
                        // an empty code is also dropped, so no lookup is made.
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                        String code = result.getData().getStringExtra("scanned_code");
                        if (code != null && !code.isEmpty()) addByQr(code);
                    });

    protected abstract int titleRes();

    protected abstract int hintRes();

    protected abstract void onSubmit();

    /**
     * Zero means no form: onCreate then leaves formContainer hidden and never calls onFormReady.
     */
    protected int formLayoutRes() {
        return 0;
    }

    protected boolean showLocationBlock() {
        return false;
    }

    /** Called after {@link #formLayoutRes()} is inflated. */
    protected void onFormReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_batch);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.batchRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes()), null, false, null);
        ((TextView) findViewById(R.id.batchHint)).setText(hintRes());
        scanCount = findViewById(R.id.scanCount);
        emptyView = findViewById(R.id.emptyView);

        // The location block is shown only when a subclass overrides showLocationBlock to return
        // true; the base default hides it.
        findViewById(R.id.locationBlock).setVisibility(showLocationBlock() ? View.VISIBLE : View.GONE);
        ViewGroup form = findViewById(R.id.formContainer);
        int formRes = formLayoutRes();
        if (formRes != 0) {
            // Attaching to formContainer puts the form's views in the hierarchy before onFormReady
            // runs, so subclasses can find them with findViewById.
            LayoutInflater.from(this).inflate(formRes, form, true);
            form.setVisibility(View.VISIBLE);
            onFormReady();
        }

        // Tapping a row removes that box from the selection; rows whose tag is not a Box are
        // ignored.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Box) {
                boxes.remove(((Box) row.tag).id);
                refreshList();
            }
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::addByQr);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // This guard means onSubmit is reached only with at least one box selected.
            if (boxes.isEmpty()) {
                Toast.makeText(this, R.string.box_batch_none, Toast.LENGTH_SHORT).show();
                return;
            }
            onSubmit();
        });
        // refreshList runs at once to show the empty state, and the preload callback refreshes
        // again once the boxes have loaded.
        preloadFromIntent();
        refreshList();
    }

    private void preloadFromIntent() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_BOX_IDS);
        // For example, an intent with no array and box_id 42 yields ids {42}; a box_id of 0 or a
        // missing extra leaves ids null, and the method returns.
        if (ids == null || ids.length == 0) {
            long single = getIntent().getLongExtra("box_id", 0);
            if (single > 0) ids = new long[]{single};
        }
        if (ids == null || ids.length == 0) return;
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            // Non-positive ids are dropped before the lookup.
            if (id > 0) list.add(id);
        }
        repo.getBoxesByIds(list, loaded -> {
            for (Box box : loaded) {
                // Archived or out-of-stock boxes from the extras are left out without any message,
                // unlike addByQr, which explains each rejection.
                if (!box.archived && box.inStock) boxes.put(box.id, box);
            }
            refreshList();
        });
    }

    private void launchCamera() {
        Intent cam = new Intent(this, CodeScanActivity.class);
        cam.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(cam);
    }

    private void addByQr(String code) {
        repo.getBoxByQr(code, box -> {
            // The checks run in order: not found, archived, out of stock, already selected. The
            // first check that fails shows its toast, and the box is not added.
            if (box == null) {
                Toast.makeText(this, getString(R.string.box_not_found_message, code), Toast.LENGTH_SHORT).show();
                return;
            }
            if (box.archived) {
                Toast.makeText(this, R.string.box_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (!box.inStock) {
                Toast.makeText(this, R.string.box_not_in_stock, Toast.LENGTH_LONG).show();
                return;
            }
            if (boxes.containsKey(box.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            boxes.put(box.id, box);
            refreshList();
            Toast.makeText(this,
                    getString(R.string.scan_found, AssetRepository.displayName(box.name, box.qrCode)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns a new list of the keys in selection order, so callers cannot change the map through
     * it.
     */
    protected List<Long> selectedIds() {
        return new ArrayList<>(boxes.keySet());
    }

    private void refreshList() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Box box : boxes.values()) {
            String title = AssetRepository.displayName(box.name, box.qrCode);
            // The subtitle joins the QR code and each non-empty part with a middle dot. The pallet
            // part appears only when palletId is positive and a pallet name is present, so a box
            // with a location and a wine but no pallet gives code · location · wine · the remove
            // hint.
            String subtitle = box.qrCode
                    + (box.location != null && !box.location.isEmpty() ? " · " + box.location : "")
                    + (box.palletId > 0 && box.pallet != null && !box.pallet.isEmpty()
                    ? " · " + getString(R.string.box_on_pallet, box.pallet) : "")
                    + (box.wine != null && !box.wine.isEmpty() ? " · " + box.wine : "")
                    + " · " + getString(R.string.remove_from_list);
            rows.add(new SimpleRowAdapter.Row(title, subtitle, box));
        }
        adapter.submitRows(rows);
        scanCount.setText(getString(R.string.scan_count, boxes.size()));
        emptyView.setVisibility(boxes.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
