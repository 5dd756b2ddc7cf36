/*
 * Runs a two-step scan flow that assigns barrels to a rack's free slots. A camera scan (via
 * CodeScanActivity) or a manually typed code goes to onRackScanned or onBarrelScanned, chosen by
 * the shared scanTarget field. An accepted rack is stored, its current slots are shown, and
 * scanTarget switches to barrels. Each accepted barrel is queued in pendingBarrels, and
 * refreshPending redraws the list and the submit button state. submit sends the queued ids to
 * AssetRepository.addBarrelsToRack and closes the screen on success.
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
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RackAddBarrelActivity extends AppCompatActivity {

    /**
     * Decides which handler receives the next scanned or typed code; it starts as RACK and becomes
     * BARREL only after a rack passes validation.
     */
    private enum ScanTarget {
        RACK,
        BARREL
    }

    private AssetRepository repo;
    private Rack rack;
    /**
     * Keyed by barrel id, so a repeat scan is caught with containsKey; the LinkedHashMap keeps
     * scan order for both the list and the ids submitted.
     */
    private final Map<Long, Barrel> pendingBarrels = new LinkedHashMap<>();
    private ScanTarget scanTarget = ScanTarget.RACK;

    private TextView actionStatus;
    private View rackSection;
    private TextView rackInfo;
    private View barrelSection;
    private TextView onRackInfo;
    private TextView scanBarrelPrompt;
    private TextView pendingTitle;
    private TextView emptyView;
    private View btnSubmit;

    private SimpleRowAdapter adapter;
    /** Set while a submit's call runs, so list changes meanwhile don't enable submit again. */
    private boolean submitting;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled scan or a result without data is ignored and leaves all
                        // state unchanged.
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String code = result.getData().getStringExtra("scanned_code");
                        if (code == null || code.trim().isEmpty()) {
                            return;
                        }
                        // The code is routed by the scanTarget value the camera button set just
                        // before launching.
                        if (scanTarget == ScanTarget.RACK) {
                            onRackScanned(code.trim());
                        } else {
                            onBarrelScanned(code.trim());
                        }
                    });

    /**
     * Needs no extras, because the screen always begins by asking for a rack.
     */
    public static Intent intent(Context context) {
        return new Intent(context, RackAddBarrelActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_rack_add_barrel);
        repo = new AssetRepository(this);

        // With edge-to-edge enabled, the system bar insets become root padding so content does not
        // sit under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rackBarrelRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_add_barrel), null, false, null);

        actionStatus = findViewById(R.id.actionStatus);
        rackSection = findViewById(R.id.rackSection);
        rackInfo = findViewById(R.id.rackInfo);
        barrelSection = findViewById(R.id.barrelSection);
        onRackInfo = findViewById(R.id.onRackInfo);
        scanBarrelPrompt = findViewById(R.id.scanBarrelPrompt);
        pendingTitle = findViewById(R.id.pendingTitle);
        emptyView = findViewById(R.id.emptyView);
        btnSubmit = findViewById(R.id.btnSubmit);

        // A tap on a pending row removes that barrel from the queue; refreshPending stores the
        // Barrel in row.tag, and rows with any other tag are ignored.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Barrel) {
                Barrel barrel = (Barrel) row.tag;
                pendingBarrels.remove(barrel.id);
                refreshPending();
            }
        });

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // One button serves both steps: with no rack it scans a rack, with a rack it scans a
        // barrel only while a free slot remains, and otherwise it just reports the rack as full.
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> {
            if (rack == null) {
                scanTarget = ScanTarget.RACK;
                launchCamera(R.string.scan_rack_prompt);
            } else if (canAddMore()) {
                scanTarget = ScanTarget.BARREL;
                launchCamera(R.string.scan_barrel_for_rack);
            } else {
                Toast.makeText(this, R.string.rack_full, Toast.LENGTH_SHORT).show();
            }
        });
        btnSubmit.setOnClickListener(v -> submit());

        scanTarget = ScanTarget.RACK;
        // Manual entry follows the same routing as the camera result, so both input paths reach
        // the same validation.
        ManualCodeHelper.bind(this, code -> {
            if (scanTarget == ScanTarget.RACK) {
                onRackScanned(code);
            } else {
                onBarrelScanned(code);
            }
        });

        showInitialState();
    }

    private void showInitialState() {
        actionStatus.setVisibility(View.VISIBLE);
        actionStatus.setText(R.string.rack_scan_rack_first);
        rackSection.setVisibility(View.GONE);
        barrelSection.setVisibility(View.GONE);
        scanBarrelPrompt.setVisibility(View.GONE);
        pendingTitle.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // Submit stays disabled until refreshPending sees at least one queued barrel.
        btnSubmit.setEnabled(false);
    }

    private void launchCamera(int promptRes) {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(intent);
    }

    private void onRackScanned(String code) {
        // An unknown, archived or full rack is rejected with a toast and changes nothing. An
        // accepted rack replaces any earlier one and clears the queue, because queued barrels were
        // counted against the old rack's free slots.
        repo.getRackByQr(code, rack -> {
            if (rack == null) {
                Toast.makeText(
                        this,
                        getString(R.string.rack_not_found_message, code),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (rack.archived) {
                Toast.makeText(this, R.string.rack_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            if (!rack.hasFreeSlot()) {
                Toast.makeText(this, R.string.rack_full, Toast.LENGTH_LONG).show();
                return;
            }
            this.rack = rack;
            pendingBarrels.clear();
            scanTarget = ScanTarget.BARREL;
            bindRackSections();
            refreshPending();
        });
    }

    private void bindRackSections() {
        actionStatus.setVisibility(View.GONE);
        rackSection.setVisibility(View.VISIBLE);
        barrelSection.setVisibility(View.VISIBLE);
        scanBarrelPrompt.setVisibility(View.VISIBLE);
        pendingTitle.setVisibility(View.VISIBLE);

        // Builds lines for the name, the QR code, the trimmed location when it is not blank, and
        // occupancy, e.g. "1/2" when one slot holds a barrel.
        StringBuilder info = new StringBuilder();
        info.append(AssetRepository.displayName(rack.name, rack.qrCode));
        info.append('\n').append(getString(R.string.detail_qr_line, rack.qrCode));
        if (rack.location != null && !rack.location.trim().isEmpty()) {
            info.append('\n').append(getString(R.string.field_location)).append(": ").append(rack.location.trim());
        }
        info.append('\n').append(getString(R.string.rack_slots_label))
                .append(": ").append(rack.occupiedSlots()).append("/2");
        rackInfo.setText(info.toString());

        // A slot id of 0 means the slot is empty, so only non-zero ids are fetched.
        List<Long> barrelIds = new ArrayList<>();
        if (rack.barrelIdSlot1 != 0) {
            barrelIds.add(rack.barrelIdSlot1);
        }
        if (rack.barrelIdSlot2 != 0) {
            barrelIds.add(rack.barrelIdSlot2);
        }
        // If both slots are empty, both lines are written directly and the repository call is
        // skipped.
        if (barrelIds.isEmpty()) {
            onRackInfo.setText(
                    getString(R.string.rack_slot_empty, 1) + "\n"
                            + getString(R.string.rack_slot_empty, 2)
            );
            return;
        }
        repo.getBarrelsByIds(barrelIds, barrels -> {
            StringBuilder sb = new StringBuilder();
            // Walks slots in order and looks up each slot's id in the fetched list, putting a
            // newline before every line except the first. For example, slot 1 holding barrel 7 and
            // slot 2 holding 0 give a named line for slot 1 (or the raw id if 7 was not returned)
            // and an empty line for slot 2.
            for (int slot = 1; slot <= Rack.MAX_BARRELS; slot++) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                long barrelId = rack.getBarrelInSlot(slot);
                if (barrelId == 0) {
                    sb.append(getString(R.string.rack_slot_empty, slot));
                    continue;
                }
                Barrel barrel = null;
                for (Barrel one : barrels) {
                    if (one.id == barrelId) {
                        barrel = one;
                        break;
                    }
                }
                if (barrel != null) {
                    sb.append(getString(
                            R.string.rack_slot_named,
                            slot,
                            AssetRepository.displayName(barrel.name, barrel.qrCode)
                    ));
                } else {
                    sb.append(getString(R.string.rack_slot_id, slot, barrelId));
                }
            }
            onRackInfo.setText(sb.toString());
        });
    }

    private void onBarrelScanned(String code) {
        // Checked again here because manual entry can call this directly; the same full-rack toast
        // covers the case where no rack is selected.
        if (rack == null || !canAddMore()) {
            Toast.makeText(this, R.string.rack_full, Toast.LENGTH_SHORT).show();
            return;
        }
        repo.getBarrelByQr(code, barrel -> {
            if (barrel == null) {
                Toast.makeText(
                        this,
                        getString(R.string.barrel_not_found_message, code),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            if (barrel.archived) {
                Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            // Rejects a barrel that is already queued or already sits in one of this rack's slots,
            // so the same id is never submitted twice.
            if (pendingBarrels.containsKey(barrel.id) || rack.containsBarrel(barrel.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            pendingBarrels.put(barrel.id, barrel);
            refreshPending();
            // Asks for another scan only while a free slot is left after this addition.
            if (canAddMore()) {
                Toast.makeText(this, R.string.rack_add_scan_another, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // A rack has two slots; pending barrels must fit into the free ones.
    private boolean canAddMore() {
        if (rack == null) {
            return false;
        }
        // Free slots are MAX_BARRELS minus occupied slots. If MAX_BARRELS is 2 and one slot is
        // occupied, no barrel can be queued after the first, because 1 < 1 is false.
        return pendingBarrels.size() < (Rack.MAX_BARRELS - rack.occupiedSlots());
    }

    private void refreshPending() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Barrel barrel : pendingBarrels.values()) {
            rows.add(new SimpleRowAdapter.Row(
                    AssetRepository.displayName(barrel.name, barrel.qrCode),
                    barrel.qrCode + " \u00b7 " + getString(R.string.remove_from_list),
                    barrel
            ));
        }
        // Rebuilds every row from the queue each time; the subtitle joins the QR code with a hint
        // that tapping removes the row.
        adapter.submitRows(rows);
        boolean rackSelected = rack != null;
        pendingTitle.setVisibility(rackSelected ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(rackSelected && rows.isEmpty() ? View.VISIBLE : View.GONE);
        // Once a rack is set, the prompt stays visible and only its text changes between asking
        // for a barrel and saying the free slots are taken.
        if (rack != null) {
            if (canAddMore()) {
                scanBarrelPrompt.setVisibility(View.VISIBLE);
                scanBarrelPrompt.setText(R.string.rack_add_scan_barrel_prompt);
            } else {
                scanBarrelPrompt.setVisibility(View.VISIBLE);
                scanBarrelPrompt.setText(R.string.rack_add_slots_full_pending);
            }
        }
        // Submit needs at least one pending barrel and no submit running.
        btnSubmit.setEnabled(!submitting && !pendingBarrels.isEmpty());
    }

    private void submit() {
        if (rack == null || pendingBarrels.isEmpty()) {
            Toast.makeText(this, R.string.rack_need_barrel, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled and the flag set before the asynchronous call, so a second tap
        // cannot send the same batch again.
        btnSubmit.setEnabled(false);
        submitting = true;
        // The ids are copied in scan order from the map's keys.
        List<Long> ids = new ArrayList<>(pendingBarrels.keySet());
        repo.addBarrelsToRack(rack.id, ids, result -> {
            if (result.ok) {
                // On success, the result's message holds the number of barrels added as a decimal
                // string, and it is shown before the screen closes.
                int count = Integer.parseInt(result.message);
                Toast.makeText(this, getString(R.string.rack_barrels_added_ok, count), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // On failure, the flag is cleared and the button enabled again, so the user can
                // retry with the queue unchanged.
                submitting = false;
                btnSubmit.setEnabled(true);
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
