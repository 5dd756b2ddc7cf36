/*
 * Records a transfer out of one source tank into another tank, a barrel or a loss entry. The user
 * picks a source tank and a destination by camera scan or typed code. Each pick is checked through
 * asynchronous repository lookups before it is stored in fields, and a ScanTarget value says which
 * slot the next scan fills. After every change, refreshLimits rebuilds a summary of the source
 * volume, the destination's free space and the largest transfer both allow. Submit validates the
 * typed volume, asks for confirmation when the destination is loss, then passes source,
 * destination and volume to the repository in one call and finishes on success.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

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

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public class TankTransferActivity extends AppCompatActivity {

    /**
     * Chooses which slot the next scanned code fills. The camera buttons set it before launching,
     * and manual entry sets it depending on whether a source exists.
     */
    private enum ScanTarget { SOURCE, DEST }

    private AssetRepository repo;
    private TextView sourceInfo;
    private TextView destInfo;
    private TextView transferLimits;
    private TextInputEditText inputVolume;

    private ScanTarget scanTarget = ScanTarget.SOURCE;
    /**
     * Null until a valid, unarchived tank is chosen; submit refuses to run without it.
     */
    private Tank source;
    /**
     * Null means no destination yet. LOSS means the volume is written off, with destId set to 0.
     */
    private AssetRepository.AssetKind destKind;
    private long destId;
    /**
     * Free space of the destination in litres, or -1 when no vessel destination is set, which
     * makes refreshLimits skip the maximum.
     */
    private double destFreeL = -1;
    private String destLabel = "";

    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String code = result.getData().getStringExtra("scanned_code");
                // The code is trimmed before lookup; cancelled scans and absent codes are ignored.
                if (code != null && !code.isEmpty()) onCodeScanned(code.trim());
            });

    public static Intent intent(Context c) {
        return new Intent(c, TankTransferActivity.class);
    }

    /**
     * Opening with a tank id preselects that tank as the source once it has loaded.
     */
    public static Intent intent(Context c, long tankId) {
        Intent i = intent(c);
        i.putExtra("tank_id", tankId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_transfer);
        repo = new AssetRepository(this);

        View root = findViewById(R.id.transferRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_transfer), null, false, null);

        sourceInfo = findViewById(R.id.sourceInfo);
        destInfo = findViewById(R.id.destInfo);
        transferLimits = findViewById(R.id.transferLimits);
        inputVolume = findViewById(R.id.inputVolume);
        sourceInfo.setText(R.string.transfer_source_tank_empty);
        destInfo.setText(R.string.transfer_dest_empty);
        transferLimits.setText("");

        findViewById(R.id.btnScanSource).setOnClickListener(v -> {
            scanTarget = ScanTarget.SOURCE;
            launchCamera(R.string.scan_source_tank);
        });
        findViewById(R.id.btnScanDest).setOnClickListener(v -> {
            scanTarget = ScanTarget.DEST;
            launchCamera(R.string.scan_destination);
        });
        findViewById(R.id.btnDestLoss).setOnClickListener(v -> confirmLossDestination());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());

        // Manual entry fills the source first, then the destination
        ManualCodeHelper.bind(this, code -> {
            // The first typed code sets the source. Once a source exists, every later code goes to
            // the destination, so replacing the source afterwards needs the camera button.
            scanTarget = source == null ? ScanTarget.SOURCE : ScanTarget.DEST;
            onCodeScanned(code);
        });

        // Zero is the default when no id was passed, so only positive ids trigger the preload. A
        // missing or archived tank leaves the source empty.
        long tankId = getIntent().getLongExtra("tank_id", 0L);
        if (tankId > 0) {
            repo.getTank(tankId, tank -> {
                if (tank == null || tank.archived) {
                    Toast.makeText(this, R.string.tank_archived_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                setSource(tank);
            });
        }
    }

    private void launchCamera(int promptRes) {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String code) {
        // Source scans accept only tanks, looked up by QR. A miss or an archived tank shows a
        // toast and leaves the current source unchanged.
        if (scanTarget == ScanTarget.SOURCE) {
            repo.getTankByQr(code, tank -> {
                if (tank == null) {
                    Toast.makeText(this, getString(R.string.tank_not_found_message, code),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tank.archived) {
                    Toast.makeText(this, R.string.tank_archived_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                setSource(tank);
            });
            return;
        }
        // Destination scans look up any asset kind and branch on it. Only barrels and tanks are
        // valid, and any other kind is rejected with a toast.
        repo.findByQr(code, asset -> {
            if (asset.kind == AssetRepository.AssetKind.BARREL) {
                repo.getBarrel(asset.id, barrel -> {
                    if (barrel == null || barrel.archived) {
                        Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A barrel without a positive parsed capacity cannot be a destination, because
                    // no free space could be computed for it.
                    double cap = AssetRepository.parseCapacityL(barrel.volumeL);
                    if (cap <= 0) {
                        Toast.makeText(this, R.string.transfer_dest_capacity_missing, Toast.LENGTH_LONG).show();
                        return;
                    }
                    destKind = AssetRepository.AssetKind.BARREL;
                    destId = barrel.id;
                    destFreeL = AssetRepository.freeCapacityL(cap, barrel.quantityL);
                    destLabel = AssetRepository.displayName(barrel.name, barrel.qrCode);
                    destInfo.setText(getString(R.string.transfer_dest_barrel_info,
                            destLabel,
                            AssetRepository.formatL(barrel.quantityL),
                            AssetRepository.formatL(cap),
                            AssetRepository.formatL(destFreeL)));
                    refreshLimits();
                });
            } else if (asset.kind == AssetRepository.AssetKind.TANK) {
                // Compares against the source held at scan time. setSource covers the opposite
                // order by clearing a destination that matches a newly chosen source.
                if (source != null && asset.id == source.id) {
                    Toast.makeText(this, R.string.transfer_same_vessel, Toast.LENGTH_LONG).show();
                    return;
                }
                repo.getTank(asset.id, tank -> {
                    if (tank == null || tank.archived) {
                        Toast.makeText(this, R.string.tank_archived_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    setDestTank(tank);
                });
            } else {
                Toast.makeText(this, R.string.transfer_dest_invalid, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSource(Tank tank) {
        source = tank;
        double cap = AssetRepository.parseCapacityL(tank.sizeL);
        // The source capacity is only displayed, so a missing one is shown as a dash rather than
        // rejecting the tank.
        String capText = cap > 0 ? AssetRepository.formatL(cap) : "—";
        sourceInfo.setText(getString(R.string.transfer_source_info,
                AssetRepository.displayName(tank.name, tank.qrCode),
                AssetRepository.formatL(tank.quantityL),
                capText));
        // Choosing a source that is already the destination tank clears the destination, which
        // keeps source and destination distinct.
        if (destKind == AssetRepository.AssetKind.TANK && destId == tank.id) {
            clearDest();
        }
        refreshLimits();
    }

    private void setDestTank(Tank tank) {
        double cap = AssetRepository.parseCapacityL(tank.sizeL);
        // Tank destinations need a positive capacity for the same reason as barrels. On failure
        // the previous destination is kept.
        if (cap <= 0) {
            Toast.makeText(this, R.string.transfer_dest_capacity_missing, Toast.LENGTH_LONG).show();
            return;
        }
        destKind = AssetRepository.AssetKind.TANK;
        destId = tank.id;
        destFreeL = AssetRepository.freeCapacityL(cap, tank.quantityL);
        destLabel = AssetRepository.displayName(tank.name, tank.qrCode);
        destInfo.setText(getString(R.string.transfer_dest_tank_info,
                destLabel,
                AssetRepository.formatL(tank.quantityL),
                AssetRepository.formatL(cap),
                AssetRepository.formatL(destFreeL)));
        refreshLimits();
    }

    /**
     * Loss is set only after the user confirms the dialog; cancelling keeps any earlier
     * destination.
     */
    private void confirmLossDestination() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.transfer_loss)
                .setMessage(R.string.transfer_loss_confirm)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Loss has no vessel, so destId is 0 and destFreeL is -1, which sends
                    // refreshLimits down its loss branch.
                    destKind = AssetRepository.AssetKind.LOSS;
                    destId = 0;
                    destFreeL = -1;
                    destLabel = getString(R.string.transfer_loss);
                    destInfo.setText(R.string.transfer_dest_loss_info);
                    refreshLimits();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Resets every destination field to its unset state and restores the placeholder text, without
     * refreshing the limits. Its caller, setSource, refreshes them right after.
     */
    private void clearDest() {
        destKind = null;
        destId = 0;
        destFreeL = -1;
        destLabel = "";
        destInfo.setText(R.string.transfer_dest_empty);
    }

    /**
     * Shows nothing without a source, only the source volume when no vessel destination is set,
     * and otherwise the source volume, the free space and their minimum. For example, 500 L in the
     * source and 300 L free in the destination give a maximum of 300 L.
     */
    private void refreshLimits() {
        if (source == null) {
            transferLimits.setText("");
            return;
        }
        // A destFreeL below zero is treated like having no vessel destination, so only the source
        // volume is shown.
        if (destKind == null || destKind == AssetRepository.AssetKind.LOSS || destFreeL < 0) {
            if (destKind == AssetRepository.AssetKind.LOSS) {
                transferLimits.setText(getString(R.string.transfer_limits_loss,
                        AssetRepository.formatL(source.quantityL)));
            } else {
                transferLimits.setText(getString(R.string.transfer_source_available,
                        AssetRepository.formatL(source.quantityL)));
            }
            return;
        }
        double max = Math.min(source.quantityL, destFreeL);
        transferLimits.setText(getString(R.string.transfer_limits,
                AssetRepository.formatL(source.quantityL),
                AssetRepository.formatL(destFreeL),
                AssetRepository.formatL(max)));
    }

    /**
     * Checks run in order: source, then destination, then the typed volume, and the first failure
     * shows a toast and returns. The displayed limits are not checked here; the volume only has to
     * parse and be positive.
     */
    private void submit() {
        if (source == null) {
            Toast.makeText(this, R.string.transfer_need_source, Toast.LENGTH_SHORT).show();
            return;
        }
        if (destKind == null) {
            Toast.makeText(this, R.string.transfer_need_dest, Toast.LENGTH_SHORT).show();
            return;
        }
        String volText = inputVolume.getText() == null ? "" :
                inputVolume.getText().toString().trim();
        if (volText.isEmpty()) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }
        double volumeL;
        try {
            // A comma is accepted as the decimal separator, so "12,5" becomes 12.5.
            volumeL = Double.parseDouble(volText.replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Zero and negative volumes are rejected with the same message as a blank or unparsable
        // field.
        if (volumeL <= 0) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // The source and destination fields are read when the runnable runs, while volumeL is the
        // value parsed above.
        Runnable doTransfer = () -> repo.transferFromTank(source.id, destKind, destId, volumeL,
                result -> {
                    // On failure the repository's message is shown and the screen stays open, so
                    // the user can adjust the input and resubmit.
                    if (!result.ok) {
                        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, R.string.transfer_done, Toast.LENGTH_SHORT).show();
                    finish();
                });

        // A transfer to loss needs an explicit confirmation
        if (destKind == AssetRepository.AssetKind.LOSS) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.transfer_loss)
                    .setMessage(getString(R.string.transfer_loss_submit_confirm,
                            AssetRepository.formatL(volumeL)))
                    .setPositiveButton(R.string.submit, (d, w) -> doTransfer.run())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            doTransfer.run();
        }
    }
}
