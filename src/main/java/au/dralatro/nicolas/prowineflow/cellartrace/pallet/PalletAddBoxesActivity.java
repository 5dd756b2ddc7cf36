/*
 * Runs a two-step flow. First it settles on one pallet, taken from the launching intent, a camera
 * scan or a typed code. Then it queues boxes entered the same ways and sends them to the
 * repository in one batch. The scanTarget field decides whether an incoming code from the camera
 * callback or the manual-entry callback is looked up as a pallet or a box. It starts as PALLET and
 * changes to BOX once applyPallet accepts a pallet. Queued boxes live in pendingBoxes, and
 * refreshPending rebuilds the list rows and the submit button state after each change. Repository
 * results arrive through callbacks, and a successful submit finishes the activity.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PalletAddBoxesActivity extends AppCompatActivity {

    /**
     * Chooses how the next camera or typed code is looked up. It is PALLET until a pallet is
     * accepted and BOX after that.
     */
    private enum ScanTarget {
        PALLET,
        BOX
    }

    private AssetRepository repo;
    private Pallet pallet;
    /**
     * Insertion order keeps the list in scan order. Keying by box id lets duplicate scans be
     * caught with containsKey, and lets a row tap remove its box by the same key.
     */
    private final Map<Long, Box> pendingBoxes = new LinkedHashMap<>();
    private TextView actionStatus;
    private View palletSection;
    private TextView palletInfo;
    private View boxSection;
    private TextView onPalletInfo;
    private TextView scanBoxPrompt;
    private TextView pendingTitle;
    private TextView emptyView;
    private View btnSubmit;
    private SimpleRowAdapter adapter;
    private ScanTarget scanTarget = ScanTarget.PALLET;
    /** Set while a submit's call runs, so list changes meanwhile don't enable submit again. */
    private boolean submitting;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Cancelled scans, results without data, and null or blank codes
     * are dropped without a message.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String code = result.getData().getStringExtra("scanned_code");
                if (code == null || code.trim().isEmpty()) return;
                // The code is trimmed once more before dispatch, so surrounding whitespace never
                // reaches the repository lookups from this path.
                if (scanTarget == ScanTarget.PALLET) {
                    onPalletScanned(code.trim());
                } else {
                    onBoxScanned(code.trim());
                }
            });

    public static Intent intent(Context context) {
        return new Intent(context, PalletAddBoxesActivity.class);
    }

    /**
     * onCreate only uses an id greater than zero, so zero or a negative id behaves like the
     * one-argument factory and starts at the pallet scan step.
     */
    public static Intent intent(Context context, long palletId) {
        Intent i = intent(context);
        i.putExtra("pallet_id", palletId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The layout's view ids are named for racks and barrels. Below, those views are used for
        // the pallet and box sections.
        setContentView(R.layout.activity_rack_add_barrel);
        repo = new AssetRepository(this);

        // Edge-to-edge drawing lets content run under the system bars, so the root is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rackBarrelRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_add_boxes), null, false, null);
        TextView actionHint = findViewById(R.id.actionHint);
        actionHint.setText(R.string.pallet_add_boxes_flow_hint);

        actionStatus = findViewById(R.id.actionStatus);
        palletSection = findViewById(R.id.rackSection);
        palletInfo = findViewById(R.id.rackInfo);
        boxSection = findViewById(R.id.barrelSection);
        onPalletInfo = findViewById(R.id.onRackInfo);
        scanBoxPrompt = findViewById(R.id.scanBarrelPrompt);
        pendingTitle = findViewById(R.id.pendingTitle);
        emptyView = findViewById(R.id.emptyView);
        btnSubmit = findViewById(R.id.btnSubmit);

        pendingTitle.setText(R.string.pallet_pending_boxes_title);
        emptyView.setText(R.string.pallet_pending_boxes_empty);
        scanBoxPrompt.setText(R.string.pallet_add_scan_box_prompt);
        // Both section titles are looked up with a null check, so the title is simply left unset
        // if the layout lacks that view.
        TextView palletSectionTitle = findViewById(R.id.rackSectionTitle);
        if (palletSectionTitle != null) {
            palletSectionTitle.setText(R.string.pallet_section_title);
        }
        TextView boxSectionTitle = findViewById(R.id.barrelSectionTitle);
        if (boxSectionTitle != null) {
            boxSectionTitle.setText(R.string.pallet_boxes_on_pallet_title);
        }

        // Tapping a row removes its box from the queue by id and rebuilds the list. Rows whose tag
        // is not a Box are ignored.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Box) {
                pendingBoxes.remove(((Box) row.tag).id);
                refreshPending();
            }
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // The same button scans the pallet first and boxes afterwards. The target and the camera
        // prompt are chosen from whether a pallet is set.
        findViewById(R.id.btnScanCamera).setOnClickListener(v -> {
            if (pallet == null) {
                scanTarget = ScanTarget.PALLET;
                launchCamera(R.string.scan_pallet_prompt);
            } else {
                scanTarget = ScanTarget.BOX;
                launchCamera(R.string.scan_box_for_pallet);
            }
        });
        btnSubmit.setOnClickListener(v -> submit());

        scanTarget = ScanTarget.PALLET;
        // Manual codes go straight to the same handlers. This callback does not trim them or check
        // them for blank text itself.
        ManualCodeHelper.bind(this, code -> {
            if (scanTarget == ScanTarget.PALLET) {
                onPalletScanned(code);
            } else {
                onBoxScanned(code);
            }
        });

        long palletId = getIntent().getLongExtra("pallet_id", 0L);
        if (palletId > 0) {
            repo.getPallet(palletId, pallet -> {
                // A preselected pallet that is missing, archived or not in stock gets the same
                // rejection as a scanned one. The screen then falls back to the pallet scan step.
                if (pallet == null || pallet.archived || !pallet.inStock) {
                    Toast.makeText(this, R.string.pallet_archived_unavailable, Toast.LENGTH_LONG).show();
                    showInitialState();
                    return;
                }
                applyPallet(pallet);
            });
        } else {
            showInitialState();
        }
    }

    /**
     * Hides every pallet-dependent view and disables submit, leaving only the instruction to scan
     * a pallet.
     */
    private void showInitialState() {
        actionStatus.setVisibility(View.VISIBLE);
        actionStatus.setText(R.string.pallet_scan_pallet_first);
        palletSection.setVisibility(View.GONE);
        boxSection.setVisibility(View.GONE);
        scanBoxPrompt.setVisibility(View.GONE);
        pendingTitle.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        btnSubmit.setEnabled(false);
    }

    /**
     * The prompt is resolved to text here and passed under the "scan_prompt" extra.
     */
    private void launchCamera(int promptRes) {
        Intent i = new Intent(this, CodeScanActivity.class);
        i.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(i);
    }

    /**
     * A lookup by QR code that shows the scanned code in the not-found message. An archived or
     * out-of-stock pallet is refused before it can replace the current state.
     */
    private void onPalletScanned(String code) {
        repo.getPalletByQr(code, pallet -> {
            if (pallet == null) {
                Toast.makeText(this, getString(R.string.pallet_not_found_message, code), Toast.LENGTH_LONG).show();
                return;
            }
            if (pallet.archived || !pallet.inStock) {
                Toast.makeText(this, R.string.pallet_archived_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            applyPallet(pallet);
        });
    }

    /**
     * The queue is cleared because queued boxes belong to the previous pallet. Setting BOX makes
     * both input paths look up boxes from now on.
     */
    private void applyPallet(Pallet pallet) {
        this.pallet = pallet;
        pendingBoxes.clear();
        scanTarget = ScanTarget.BOX;
        bindPalletSections();
        refreshPending();
    }

    private void bindPalletSections() {
        actionStatus.setVisibility(View.GONE);
        palletSection.setVisibility(View.VISIBLE);
        boxSection.setVisibility(View.VISIBLE);
        scanBoxPrompt.setVisibility(View.VISIBLE);
        pendingTitle.setVisibility(View.VISIBLE);

        StringBuilder palletText = new StringBuilder();
        // Builds the first line from the name, or from the QR code via displayName, then adds a QR
        // line. A location line is added only when the location is non-blank.
        palletText.append(AssetRepository.displayName(pallet.name, pallet.qrCode));
        palletText.append('\n').append(getString(R.string.detail_qr_line, pallet.qrCode));
        if (pallet.location != null && !pallet.location.trim().isEmpty()) {
            palletText.append('\n').append(getString(R.string.field_location)).append(": ").append(pallet.location.trim());
        }
        palletInfo.setText(palletText.toString());

        // The pallet's current boxes load asynchronously, so this text fills in after the sections
        // are already visible.
        repo.getBoxesOnPallet(pallet.id, boxes -> {
            if (boxes == null || boxes.isEmpty()) {
                onPalletInfo.setText(R.string.pallet_no_boxes_yet);
                return;
            }
            // List at most 20 boxes, then a count of the rest
            StringBuilder sb = new StringBuilder();
            // Counts only listed boxes. For example, with 25 listable boxes plus 3 archived ones,
            // the loop stops after 20 and the extra line reads 25 - 20 = 5 more.
            int shown = 0;
            for (Box b : boxes) {
                if (!b.inStock || b.archived) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(AssetRepository.displayName(b.name, b.qrCode));
                shown++;
                if (shown >= 20) {
                    // Only listable boxes count, so the skipped ones don't inflate "+N more".
                    int remaining = (int) boxes.stream().filter(x -> x.inStock && !x.archived).count() - shown;
                    // With exactly 20 listable boxes, remaining is 0, so no extra line is added.
                    if (remaining > 0) {
                        sb.append('\n').append(getString(R.string.pallet_boxes_more, remaining));
                    }
                    break;
                }
            }
            // If every box was skipped as archived or out of stock, the builder is empty and the
            // no-boxes text is shown instead.
            onPalletInfo.setText(sb.length() == 0 ? getString(R.string.pallet_no_boxes_yet) : sb.toString());
        });
    }

    private void onBoxScanned(String code) {
        // Box codes are ignored until a pallet has been accepted.
        if (pallet == null) return;
        repo.getBoxByQr(code, box -> {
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
            // A box already on this pallet, or already queued, counts as a duplicate and is not
            // queued again.
            if (box.palletId == pallet.id || pendingBoxes.containsKey(box.id)) {
                Toast.makeText(this, R.string.scan_already_added, Toast.LENGTH_SHORT).show();
                return;
            }
            // A box on another pallet is still queued. The toast only warns, naming its current
            // pallet.
            if (box.palletId > 0) {
                Toast.makeText(this, getString(R.string.box_already_on_pallet, box.pallet), Toast.LENGTH_LONG).show();
            }
            pendingBoxes.put(box.id, box);
            refreshPending();
            Toast.makeText(this, getString(R.string.scan_found, AssetRepository.displayName(box.name, box.qrCode)),
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void refreshPending() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (Box b : pendingBoxes.values()) {
            // Each row's detail shows the QR code and the remove hint. The current pallet name is
            // added only when the box has a positive palletId and a non-empty pallet name.
            String detail = b.qrCode + " · " + getString(R.string.remove_from_list);
            if (b.palletId > 0 && b.pallet != null && !b.pallet.isEmpty()) {
                detail = b.qrCode + " · " + getString(R.string.box_on_pallet, b.pallet)
                        + " · " + getString(R.string.remove_from_list);
            }
            rows.add(new SimpleRowAdapter.Row(AssetRepository.displayName(b.name, b.qrCode), detail, b));
        }
        adapter.submitRows(rows);
        // Submit is enabled only with a pallet set, at least one box queued and no submit running.
        boolean palletReady = pallet != null;
        pendingTitle.setVisibility(palletReady ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(palletReady && rows.isEmpty() ? View.VISIBLE : View.GONE);
        scanBoxPrompt.setVisibility(palletReady ? View.VISIBLE : View.GONE);
        // Checking submitting here means a row removal during a running submit cannot turn the
        // button back on.
        btnSubmit.setEnabled(palletReady && !pendingBoxes.isEmpty() && !submitting);
    }

    private void submit() {
        // Reached only if the button was somehow enabled without a pallet or without boxes. The
        // guard shows a message instead of calling the repository.
        if (pallet == null || pendingBoxes.isEmpty()) {
            Toast.makeText(this, R.string.box_batch_none, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled and the flag set before the call, so a second tap cannot send the
        // same batch twice while the callback is pending.
        btnSubmit.setEnabled(false);
        submitting = true;
        // Passes a snapshot of the ids in scan order, so later changes to pendingBoxes do not
        // affect the list given to the repository.
        repo.addBoxesToPallet(pallet.id, new java.util.ArrayList<>(pendingBoxes.keySet()), r -> {
            // On failure the queue is kept and the button is re-enabled, so the user can retry or
            // edit the list. The repository's message is shown as is.
            if (!r.ok) {
                submitting = false;
                btnSubmit.setEnabled(true);
                Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success r.message is read as the number of boxes added and is shown before the
            // screen closes.
            Toast.makeText(this, getString(R.string.pallet_boxes_added_ok, Integer.parseInt(r.message)),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
