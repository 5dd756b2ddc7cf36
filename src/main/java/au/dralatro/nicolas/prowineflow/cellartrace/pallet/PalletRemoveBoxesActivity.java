/*
 * Lets the user pick one in-stock pallet, by camera scan, typed code or a "pallet_id" extra, and
 * then select boxes on it to detach in one repository call. Both the camera result and manual
 * entry are routed by scanTarget, which starts at PALLET and switches to BOX once applyPallet
 * accepts a pallet. Selection lives in the adapter; scans, taps and adapter callbacks all end in
 * updateSubmit, which gates the submit button. A successful removal shows the count and closes the
 * screen.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableBoxAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/** Remove boxes from a pallet; optional "pallet_id" extra skips pallet scan. */
public class PalletRemoveBoxesActivity extends AppCompatActivity implements SelectableBoxAdapter.Listener {
    /**
     * Without the extra, onCreate finds no id and the user must scan or type a pallet code first.
     */
    public static Intent intent(Context context) {
        return new Intent(context, PalletRemoveBoxesActivity.class);
    }

    /**
     * The id is read back with a default of 0, so only positive ids trigger the preload.
     */
    public static Intent intent(Context context, long palletId) {
        Intent intent = intent(context);
        intent.putExtra("pallet_id", palletId);
        return intent;
    }

    private AssetRepository repo;
    private final List<Box> onPallet = new ArrayList<>();
    private SelectableBoxAdapter adapter;
    private Pallet pallet;
    private View btnSubmit;
    private TextView actionHint;
    private TextView actionStatus;
    private TextView emptyView;
    private enum ScanTarget {PALLET, BOX}
    private ScanTarget scanTarget = ScanTarget.PALLET;
    /** Set while a submit's call runs, so list changes meanwhile don't enable submit again. */
    private boolean submitting;

    /**
     * Registered as a field so the launcher exists before the activity starts. Cancelled results,
     * missing data and blank codes are dropped; the trimmed code goes to the pallet or box handler
     * according to scanTarget at the moment the result arrives.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String qr = result.getData().getStringExtra("scanned_code");
                if (qr == null || qr.trim().isEmpty()) return;
                if (scanTarget == ScanTarget.PALLET) onPalletScanned(qr.trim());
                else onBoxScanned(qr.trim());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_rack_barrel_ops);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rackBarrelRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_remove_boxes), null, false, null);

        actionHint = findViewById(R.id.actionHint);
        actionStatus = findViewById(R.id.actionStatus);
        emptyView = findViewById(R.id.emptyView);
        btnSubmit = findViewById(R.id.btnSubmit);
        actionHint.setText(R.string.pallet_remove_boxes_flow_hint);
        actionStatus.setText(R.string.pallet_scan_pallet_first);
        emptyView.setText(R.string.pallet_no_boxes);

        adapter = new SelectableBoxAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // The target is chosen from whether a pallet is set, so the camera prompt matches what the
        // scan will be used for.
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> {
            if (pallet == null) {
                scanTarget = ScanTarget.PALLET;
                launchCamera(R.string.scan_pallet_prompt);
            } else {
                scanTarget = ScanTarget.BOX;
                launchCamera(R.string.scan_box_to_remove);
            }
        });
        btnSubmit.setOnClickListener(v -> submit());
        btnSubmit.setEnabled(false);

        // Manual entry reads scanTarget on each submission, so typed codes follow the same
        // pallet-then-box sequence as camera scans.
        scanTarget = ScanTarget.PALLET;
        ManualCodeHelper.bind(this, qr -> {
            if (scanTarget == ScanTarget.PALLET) onPalletScanned(qr);
            else onBoxScanned(qr);
        });

        // A preselected pallet that is missing, archived or out of stock gets the same toast and
        // leaves the screen waiting for a pallet scan.
        long preselectId = getIntent().getLongExtra("pallet_id", 0L);
        if (preselectId > 0) {
            repo.getPallet(preselectId, p -> {
                if (p == null || p.archived || !p.inStock) {
                    Toast.makeText(this, R.string.pallet_archived_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                applyPallet(p);
            });
        }
    }

    private void launchCamera(int promptRes) {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(intent);
    }

    private void onPalletScanned(String qr) {
        repo.getPalletByQr(qr, p -> {
            if (p == null) {
                Toast.makeText(this, getString(R.string.pallet_not_found_message, qr), Toast.LENGTH_LONG).show();
                return;
            }
            // Archived or out-of-stock pallets are rejected, so pallet stays null and scanTarget
            // stays PALLET.
            if (p.archived || !p.inStock) {
                Toast.makeText(this, R.string.pallet_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            applyPallet(p);
        });
    }

    /**
     * Order matters: pallet must be set before loadBoxesOnPallet reads pallet.id, and switching to
     * BOX makes later scans select boxes.
     */
    private void applyPallet(Pallet p) {
        pallet = p;
        scanTarget = ScanTarget.BOX;
        loadBoxesOnPallet();
    }

    private void loadBoxesOnPallet() {
        // Only non-archived, in-stock boxes are listed and counted. For example, four boxes with
        // one archived and one out of stock give a list of two and a status count of 2.
        repo.getBoxesOnPallet(pallet.id, boxes -> {
            onPallet.clear();
            if (boxes != null) {
                for (Box b : boxes) if (!b.archived && b.inStock) onPallet.add(b);
            }
            adapter.submit(onPallet);
            emptyView.setVisibility(onPallet.isEmpty() ? View.VISIBLE : View.GONE);
            actionStatus.setText(getString(R.string.pallet_remove_status,
                    AssetRepository.displayName(pallet.name, pallet.qrCode),
                    onPallet.size()));
            updateSubmit();
            // An empty pallet still stays selected; the toast just explains why nothing can be
            // picked.
            if (onPallet.isEmpty()) {
                Toast.makeText(this, R.string.pallet_no_boxes, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onBoxScanned(String qr) {
        // A box code typed before any pallet is accepted is ignored silently.
        if (pallet == null) return;
        repo.getBoxByQr(qr, b -> {
            if (b == null) {
                Toast.makeText(this, getString(R.string.box_not_found_message, qr), Toast.LENGTH_SHORT).show();
                return;
            }
            // Boxes on another pallet, or on none, are refused before any selection change.
            if (b.palletId != pallet.id) {
                Toast.makeText(this, R.string.box_not_on_pallet, Toast.LENGTH_LONG).show();
                return;
            }
            // Out-of-stock boxes are left out of the list, so a scan does not select them either.
            if (!b.inStock) {
                Toast.makeText(this, R.string.box_not_in_stock, Toast.LENGTH_LONG).show();
                return;
            }
            // The selection is copied, then toggled: scanning an already selected box deselects
            // it, so scanning the same box twice leaves it unselected.
            java.util.Set<Long> sel = new java.util.HashSet<>(adapter.getSelectedIds());
            if (sel.contains(b.id)) sel.remove(b.id);
            else sel.add(b.id);
            adapter.setSelectedIds(sel);
            updateSubmit();
            Toast.makeText(this, getString(R.string.scan_found,
                    AssetRepository.displayName(b.name, b.qrCode)), Toast.LENGTH_SHORT).show();
        });
    }

    private void updateSubmit() {
        // Requires at least one selected id and no submit in flight.
        btnSubmit.setEnabled(!submitting && adapter.getSelectedIds().size() > 0);
    }

    private void submit() {
        if (pallet == null || adapter.getSelectedIds().isEmpty()) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling first and setting submitting keeps later selection updates from re-enabling
        // the button during the call.
        btnSubmit.setEnabled(false);
        submitting = true;
        repo.removeBoxesFromPallet(pallet.id, adapter.getSelectedIds(), res -> {
            // On failure the flag is cleared and the button re-enabled so the same selection can
            // be retried; the message is shown as given.
            if (!res.ok) {
                submitting = false;
                btnSubmit.setEnabled(true);
                Toast.makeText(this, res.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the result message is expected to hold the removed count as decimal text;
            // parseInt throws if it does not. The flag stays set because the activity finishes.
            int n = Integer.parseInt(res.message);
            Toast.makeText(this, getString(R.string.pallet_boxes_removed_ok, n), Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Tapping a row toggles it exactly as a box scan does, then rechecks the button.
     */
    @Override public void onBoxClick(Box b) {
        java.util.Set<Long> sel = new java.util.HashSet<>(adapter.getSelectedIds());
        if (sel.contains(b.id)) sel.remove(b.id);
        else sel.add(b.id);
        adapter.setSelectedIds(sel);
        updateSubmit();
    }

    @Override public void onSelectionChanged(int count) { updateSubmit(); }
}
