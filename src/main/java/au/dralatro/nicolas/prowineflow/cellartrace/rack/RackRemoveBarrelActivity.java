/*
 * Lets the user pick a rack by camera scan or typed code, then choose which of its barrels to take
 * off before submitting the removal. The scanTarget field routes every incoming code, from the
 * camera result and from manual entry alike. It starts at RACK and switches to BARREL only once a
 * rack is accepted that is not archived and has at least one occupied slot. Barrels are then
 * selected by tapping list rows or by scanning them, both toggling the adapter's selection set.
 * updateSubmit gates the submit button, and a successful repository removal closes the screen.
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SelectableBarrelAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RackRemoveBarrelActivity extends AppCompatActivity implements SelectableBarrelAdapter.Listener {

    /**
     * Decides what an incoming code means: a rack lookup before a rack is chosen, a barrel
     * selection toggle afterwards.
     */
    private enum ScanTarget {
        RACK,
        BARREL
    }

    private AssetRepository repo;
    private TextView actionHint;
    private TextView actionStatus;
    private TextView emptyView;
    private View btnSubmit;
    private SelectableBarrelAdapter adapter;

    private Rack rack;
    /**
     * Barrels found in the chosen rack's slots; loadBarrelsOnRack refills it and hands it to the
     * adapter as the list contents.
     */
    private final List<Barrel> onRack = new ArrayList<>();
    private ScanTarget scanTarget = ScanTarget.RACK;
    /** Set while a submit's call runs, so list changes meanwhile don't enable submit again. */
    private boolean submitting;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * activity result API requires. Cancelled results and blank codes are dropped, and codes are
     * trimmed before scanTarget routes them.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.trim().isEmpty()) {
                        if (scanTarget == ScanTarget.RACK) onRackScanned(code.trim());
                        else onBarrelScanned(code.trim());
                    }
                }
            });

    public static Intent intent(Context context) {
        return new Intent(context, RackRemoveBarrelActivity.class);
    }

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

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_remove_barrel), null, false, null);
        actionHint = findViewById(R.id.actionHint);
        actionStatus = findViewById(R.id.actionStatus);
        emptyView = findViewById(R.id.emptyView);
        btnSubmit = findViewById(R.id.btnSubmit);

        actionHint.setText(R.string.rack_remove_barrel_flow_hint);
        actionStatus.setText(R.string.rack_scan_rack_first);
        emptyView.setText(R.string.rack_no_barrels);

        adapter = new SelectableBarrelAdapter(this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // The button picks its target from whether a rack is already chosen and sets scanTarget to
        // match before the camera opens, so the returned code goes to the right handler.
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> {
            if (rack == null) {
                scanTarget = ScanTarget.RACK;
                launchCamera(R.string.scan_rack_prompt);
            } else {
                scanTarget = ScanTarget.BARREL;
                launchCamera(R.string.scan_barrel_to_remove);
            }
        });
        btnSubmit.setOnClickListener(v -> submit());
        btnSubmit.setEnabled(false);

        scanTarget = ScanTarget.RACK;
        // Manual codes follow the same routing as camera codes, but this lambda passes them on
        // without trimming.
        ManualCodeHelper.bind(this, code -> {
            if (scanTarget == ScanTarget.RACK) onRackScanned(code);
            else onBarrelScanned(code);
        });
    }

    private void launchCamera(int promptRes) {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(intent);
    }

    /**
     * Each failed check shows a toast and returns early, leaving rack and scanTarget unchanged so
     * another rack can be scanned. A rack with zero occupied slots is refused because there would
     * be nothing to remove.
     */
    private void onRackScanned(String qr) {
        repo.getRackByQr(qr, found -> {
            if (found == null) {
                Toast.makeText(this, getString(R.string.rack_not_found_message, qr), Toast.LENGTH_LONG).show();
                return;
            }
            if (found.archived) {
                Toast.makeText(this, R.string.rack_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (found.occupiedSlots() == 0) {
                Toast.makeText(this, R.string.rack_no_barrels, Toast.LENGTH_LONG).show();
                return;
            }
            rack = found;
            // Once the rack is known, further codes identify barrels
            scanTarget = ScanTarget.BARREL;
            loadBarrelsOnRack();
        });
    }

    /**
     * A slot id of 0 marks an empty slot, so only nonzero ids are looked up. For example, a rack
     * with only slot 2 filled yields a one-element list. The status line then shows the rack's
     * display name and how many barrels were loaded.
     */
    private void loadBarrelsOnRack() {
        List<Long> ids = new ArrayList<>();
        if (rack.barrelIdSlot1 != 0L) ids.add(rack.barrelIdSlot1);
        if (rack.barrelIdSlot2 != 0L) ids.add(rack.barrelIdSlot2);
        repo.getBarrelsByIds(ids, barrels -> {
            onRack.clear();
            onRack.addAll(barrels);
            adapter.submit(onRack);
            emptyView.setVisibility(onRack.isEmpty() ? View.VISIBLE : View.GONE);
            actionStatus.setText(getString(R.string.rack_remove_status,
                    AssetRepository.displayName(rack.name, rack.qrCode), onRack.size()));
            updateSubmit();
        });
    }

    /**
     * Does nothing until a rack is chosen. The barrel must sit in one of the rack's slots.
     * Scanning it toggles its selection, so scanning the same barrel twice leaves it unselected.
     */
    private void onBarrelScanned(String qr) {
        if (rack == null) return;
        repo.getBarrelByQr(qr, barrel -> {
            if (barrel == null) {
                Toast.makeText(this, getString(R.string.barrel_not_found_message, qr), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!rack.containsBarrel(barrel.id)) {
                Toast.makeText(this, R.string.rack_barrel_not_on_rack, Toast.LENGTH_LONG).show();
                return;
            }
            // Works on a copy of the selected ids and then hands the whole set back, rather than
            // editing the adapter's set in place.
            Set<Long> sel = new HashSet<>(adapter.getSelectedIds());
            if (sel.contains(barrel.id)) sel.remove(barrel.id);
            else sel.add(barrel.id);
            adapter.setSelectedIds(sel);
            updateSubmit();
            Toast.makeText(this, getString(R.string.rack_barrel_toggled,
                    AssetRepository.displayName(barrel.name, barrel.qrCode)), Toast.LENGTH_SHORT).show();
        });
    }

    private void updateSubmit() {
        // Enabled only when at least one barrel is selected and no removal is in flight.
        btnSubmit.setEnabled(!submitting && adapter.getSelectedCount() > 0);
    }

    /**
     * Guards against a missing rack or empty selection before calling the repository. On failure
     * the flag is cleared, the button is re-enabled and the repository's message is shown. On
     * success the message carries the removed count as decimal text, which is parsed for the
     * toast. The flag stays set because the activity finishes.
     */
    private void submit() {
        if (rack == null || adapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.batch_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        btnSubmit.setEnabled(false);
        submitting = true;
        repo.removeBarrelsFromRack(rack.id, adapter.getSelectedIds(), result -> {
            if (!result.ok) {
                submitting = false;
                btnSubmit.setEnabled(true);
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            int count = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.rack_barrels_removed_ok, count), Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * A row tap toggles selection the same way a barrel scan does, but skips the on-rack check
     * because rows come only from onRack.
     */
    @Override
    public void onBarrelClick(Barrel barrel) {
        Set<Long> sel = new HashSet<>(adapter.getSelectedIds());
        if (sel.contains(barrel.id)) sel.remove(barrel.id);
        else sel.add(barrel.id);
        adapter.setSelectedIds(sel);
        updateSubmit();
    }

    /**
     * Called by the adapter when its selection changes, keeping the button state in step with it.
     */
    @Override
    public void onSelectionChanged(int selectedCount) {
        updateSubmit();
    }
}
