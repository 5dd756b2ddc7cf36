/*
 * Base screen for acting on a batch of barrels, where subclasses supply the title, hint, optional
 * form layout and submit action. onCreate wires the views, then preloads ids from the intent. Each
 * camera scan or manually typed code goes through addByQr, which queries the repository
 * asynchronously and adds active barrels to the shared barrels map. After each change, refreshList
 * rebuilds every row from that map, and tapping a row removes its barrel. Submit is refused while
 * the map is empty; otherwise onSubmit runs, and subclasses read the batch through selectedIds.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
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

/**
 * Lot batch pour les barrels : scan +/- des tonneaux à traiter, saisie optionnelle d'une
 * donnée commune (inflate du form), puis validation. Recherche par QR, ajout à la liste,
 * horodatage automatique affiché comme donnée secondaire. Les tonneaux passés via
 * {@code barrel_ids} ou {@code barrel_id} sont préchargés et restent retirables.
 */
abstract class BarrelBatchScanActivity extends AppCompatActivity {

    /**
     * Intent key for a long array of ids to preload; a single id may instead arrive under
     * "barrel_id".
     */
    public static final String EXTRA_BARREL_IDS = "barrel_ids";

    protected AssetRepository repo;
    /**
     * Keyed by barrel id, so each barrel appears once; insertion order sets both the row order and
     * the order of selectedIds.
     */
    protected final Map<Long, Barrel> barrels = new LinkedHashMap<>();
    private SimpleRowAdapter adapter;
    private TextView scanCount;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_batch);
        repo = new AssetRepository(this);

        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.batchRoot), (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(titleRes()), null, false, null);
        ((TextView) findViewById(R.id.batchHint)).setText(hintRes());

        scanCount = findViewById(R.id.scanCount);
        emptyView = findViewById(R.id.emptyView);

        findViewById(R.id.locationBlock).setVisibility(showLocationBlock() ? View.VISIBLE : View.GONE);

        ViewGroup formContainer = findViewById(R.id.formContainer);
        // With 0, nothing is inflated and onFormReady is never called; otherwise onFormReady runs
        // right after inflation so subclasses can look up their input views.
        int formLayoutRes = formLayoutRes();
        if (formLayoutRes != 0) {
            LayoutInflater.from(this).inflate(formLayoutRes, formContainer, true);
            formContainer.setVisibility(View.VISIBLE);
            onFormReady();
        }

        TextView recordedAt = findViewById(R.id.recordedAt);
        // By default this follows formLayoutRes, so the timestamp shows only for actions with a
        // common form; it is the time the screen opened, not the submit time.
        if (showRecordedAt()) {
            recordedAt.setVisibility(View.VISIBLE);
            recordedAt.setText(getString(R.string.recorded_at, formatNow()));
        }

        // A row tap removes the barrel tagged on that row; rows with any other tag are ignored.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Barrel) {
                barrels.remove(((Barrel) row.tag).id);
                refreshList();
            }
        });
        RecyclerView rv = findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        ManualCodeHelper.bind(this, this::addByQr);

        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // This guard means onSubmit can assume at least one selected id.
            if (barrels.isEmpty()) {
                Toast.makeText(this, R.string.barrel_batch_none, Toast.LENGTH_SHORT).show();
                return;
            }
            onSubmit();
        });

        // Preloading is asynchronous, so this refresh first shows the empty state, and the
        // repository callback refreshes again once barrels arrive.
        preloadFromIntent();
        refreshList();
    }

    protected abstract int titleRes();

    protected abstract int hintRes();

    /** Ressource de layout à inflater dans {@code formContainer}, ou 0 si l'action n'a pas de saisie commune. */
    protected int formLayoutRes() {
        return 0;
    }

    /** Appelé une fois le layout de {@code formContainer} gonflé — pour retrouver les vues d'entrée. */
    protected void onFormReady() {
    }

    /** Affiche l'horodatage automatique. */
    protected boolean showRecordedAt() {
        return formLayoutRes() != 0;
    }

    /** Affiche le sélecteur d'emplacement. */
    protected boolean showLocationBlock() {
        return false;
    }

    /** Valide la saisie (dialogue de confirmation si nécessaire) puis appelle le *Barrels en base. */
    protected abstract void onSubmit();

    /**
     * Copies the keys in insertion order, so later edits to the map do not alter a list already
     * passed to the repository.
     */
    protected List<Long> selectedIds() {
        return new ArrayList<>(barrels.keySet());
    }

    protected static String formatNow() {
        // A new formatter is built per call, giving day/month/year with 24-hour time in the
        // device's default locale.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
    }

    private void preloadFromIntent() {
        long[] ids = getIntent().getLongArrayExtra(EXTRA_BARREL_IDS);
        // The array extra takes priority; "barrel_id" is read only when the array is absent or
        // empty, and 0 or below means no id.
        if (ids == null || ids.length == 0) {
            long single = getIntent().getLongExtra("barrel_id", 0);
            if (single > 0) ids = new long[]{single};
        }
        if (ids == null || ids.length == 0) return;

        List<Long> toLoad = new ArrayList<>();
        // Non-positive ids are dropped here, and archived barrels returned by the lookup are
        // skipped, so neither enters the batch.
        for (long id : ids) {
            if (id > 0) toLoad.add(id);
        }
        repo.getBarrelsByIds(toLoad, loaded -> {
            for (Barrel b : loaded) {
                if (!b.archived) barrels.put(b.id, b);
            }
            refreshList();
        });
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelled scans, a missing result intent, and an empty code are all ignored.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String code = result.getData().getStringExtra("scanned_code");
                if (code != null && !code.isEmpty()) addByQr(code);
            });

    private void launchCamera() {
        Intent i = new Intent(this, CodeScanActivity.class);
        i.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(i);
    }

    /**
     * Checks run in order: unknown QR, archived, already in batch; each shows a toast and leaves
     * the batch unchanged, and only a new active barrel is added.
     */
    private void addByQr(String qr) {
        repo.getBarrelByQr(qr, b -> {
            if (b == null) {
                Toast.makeText(this, getString(R.string.barrel_not_found_message, qr), Toast.LENGTH_SHORT).show();
                return;
            }
            if (b.archived) {
                Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (barrels.containsKey(b.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            barrels.put(b.id, b);
            refreshList();
            Toast.makeText(this, getString(R.string.scan_found,
                    AssetRepository.displayName(b.name, b.qrCode)), Toast.LENGTH_SHORT).show();
        });
    }

    private void refreshList() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Barrel b : barrels.values()) {
            String name = AssetRepository.displayName(b.name, b.qrCode);
            // Non-empty location and wine are joined with " · " after the QR code, followed by the
            // remove hint; for example, QR A12 with wine Shiraz and no location gives "A12 ·
            // Shiraz · " plus that hint.
            String subtitle = b.qrCode
                    + ((b.location != null && !b.location.isEmpty()) ? " · " + b.location : "")
                    + ((b.wine != null && !b.wine.isEmpty()) ? " · " + b.wine : "")
                    + " · " + getString(R.string.remove_from_list);
            rows.add(new SimpleRowAdapter.Row(name, subtitle, b));
        }
        adapter.submitRows(rows);
        scanCount.setText(getString(R.string.scan_count, barrels.size()));
        emptyView.setVisibility(barrels.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
