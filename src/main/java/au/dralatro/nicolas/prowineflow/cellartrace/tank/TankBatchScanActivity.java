/*
 * Collects a batch of tanks for one bulk action and shows them as a removable list. Tanks come
 * from three sources: intent extras at start-up, camera scans returned through scanLauncher, and
 * codes typed in through ManualCodeHelper. All of them land in the shared `tanks` map, and every
 * change to that map is followed by refreshList so the rows, count and empty view stay in step.
 * Subclasses supply the title, the hint and the submit action, and can add a form. onCreate
 * inflates that form and calls onFormReady before the list is built, and the submit button reaches
 * onSubmit only when at least one tank is held.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.app.Activity;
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class TankBatchScanActivity extends AppCompatActivity {

    /**
     * Intent extra holding a long[] of tank ids to preload. When it is absent or empty,
     * preloadFromIntent falls back to the single id under TankDetailActivity.EXTRA_TANK_ID.
     */
    public static final String EXTRA_TANK_IDS = "tank_ids";

    protected AssetRepository repo;
    /**
     * Keyed by tank id, so a tank can appear only once. Insertion order is kept, so rows and
     * selectedIds follow the order in which tanks were added.
     */
    protected final Map<Long, Tank> tanks = new LinkedHashMap<>();

    private SimpleRowAdapter adapter;
    private TextView scanCount;
    private TextView emptyView;

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. Cancelled scans and results without data are ignored,
     * and a non-empty "scanned_code" goes through the same addByQr checks as a typed code.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String code = result.getData().getStringExtra("scanned_code");
                if (code != null && !code.isEmpty()) {
                    addByQr(code);
                }
            });

    protected abstract int titleRes();
    protected abstract int hintRes();
    protected abstract void onSubmit();

    /**
     * By default the recorded-at timestamp is shown only when the subclass supplies a form layout.
     */
    protected boolean showRecordedAt() {
        return formLayoutRes() != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // All view ids looked up below must exist in this layout, which is shared by every
        // subclass.
        setContentView(R.layout.activity_barrel_batch);
        repo = new AssetRepository(this);

        // Edge-to-edge drawing puts content behind the system bars, so the root is padded by their
        // insets to keep controls reachable.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.batchRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes()), null, false, null);
        ((TextView) findViewById(R.id.batchHint)).setText(hintRes());
        scanCount = findViewById(R.id.scanCount);
        emptyView = findViewById(R.id.emptyView);

        boolean showLocation = showLocationBlock();
        findViewById(R.id.locationBlock).setVisibility(showLocation ? View.VISIBLE : View.GONE);

        ViewGroup formContainer = findViewById(R.id.formContainer);
        int formRes = formLayoutRes();
        // A form layout of 0 means no form. onFormReady runs only after inflation, so subclasses
        // can find the form's views inside it.
        if (formRes != 0) {
            LayoutInflater.from(this).inflate(formRes, formContainer, true);
            formContainer.setVisibility(View.VISIBLE);
            onFormReady();
        }

        TextView recordedAt = findViewById(R.id.recordedAt);
        if (showRecordedAt()) {
            recordedAt.setVisibility(View.VISIBLE);
            // The time is taken once, when the screen is created, and shown as day/month/year with
            // a 24-hour clock.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            recordedAt.setText(getString(R.string.recorded_at, fmt.format(new Date())));
        }

        // Tapping a row removes its tank. Rows whose tag is not a Tank are ignored.
        adapter = new SimpleRowAdapter(row -> {
            if (!(row.tag instanceof Tank)) return;
            Tank tank = (Tank) row.tag;
            tanks.remove(tank.id);
            refreshList();
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::addByQr);

        // This empty check lets each onSubmit assume that selectedIds is non-empty.
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            if (tanks.isEmpty()) {
                Toast.makeText(this, R.string.tank_batch_none, Toast.LENGTH_SHORT).show();
                return;
            }
            onSubmit();
        });

        // This refreshList draws the initial, possibly empty, state. preloadFromIntent calls
        // refreshList again when its repository lookup returns.
        preloadFromIntent();
        refreshList();
    }

    protected boolean showLocationBlock() {
        return false;
    }

    protected int formLayoutRes() {
        return 0;
    }

    protected void onFormReady() {
    }

    /**
     * Non-positive ids are dropped and archived tanks are skipped without a message. For example,
     * ids {3, 0, 7} are looked up as [3, 7].
     */
    private void preloadFromIntent() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_TANK_IDS);
        if (ids == null || ids.length == 0) {
            long single = getIntent().getLongExtra(TankDetailActivity.EXTRA_TANK_ID, 0);
            if (single > 0) ids = new long[]{single};
        }
        if (ids == null || ids.length == 0) return;
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            if (id > 0) list.add(id);
        }
        repo.getTanksByIds(list, result -> {
            for (Tank tank : result) {
                if (!tank.archived) tanks.put(tank.id, tank);
            }
            refreshList();
        });
    }

    private void launchCamera() {
        Intent scan = new Intent(this, CodeScanActivity.class);
        scan.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(scan);
    }

    /**
     * Unknown, archived and already-listed codes are each rejected with a toast. Only a new,
     * unarchived tank is added and announced.
     */
    private void addByQr(String code) {
        repo.getTankByQr(code, tank -> {
            if (tank == null) {
                Toast.makeText(this, getString(R.string.tank_not_found_message, code), Toast.LENGTH_SHORT).show();
                return;
            }
            if (tank.archived) {
                Toast.makeText(this, R.string.tank_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (tanks.containsKey(tank.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            tanks.put(tank.id, tank);
            refreshList();
            Toast.makeText(this, getString(R.string.scan_found, AssetRepository.displayName(tank.name, tank.qrCode)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns a new list, so callers cannot change the map's keys through it.
     */
    protected List<Long> selectedIds() {
        return new ArrayList<>(tanks.keySet());
    }

    /**
     * Each subtitle joins the QR code, the location and the wine with " · ", skipping a blank
     * location or wine, and ends with the remove label. For example, QR "T12" with no location and
     * wine "Shiraz" gives "T12 · Shiraz · " followed by the remove label.
     */
    private void refreshList() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Tank tank : tanks.values()) {
            rows.add(new SimpleRowAdapter.Row(
                    AssetRepository.displayName(tank.name, tank.qrCode),
                    tank.qrCode + (tank.location != null && !tank.location.isEmpty() ? " · " + tank.location : "")
                            + (tank.wine != null && !tank.wine.isEmpty() ? " · " + tank.wine : "")
                            + " · " + getString(R.string.remove_from_list),
                    tank));
        }
        adapter.submitRows(rows);
        scanCount.setText(getString(R.string.scan_count, tanks.size()));
        emptyView.setVisibility(tanks.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
