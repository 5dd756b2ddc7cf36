/*
 * Screen for moving liquid out of one barrel, into another barrel, into a tank, or written off as
 * a loss. Codes come back from the camera scanner through scanLauncher, or from the manual entry
 * helper, and are routed by scanTarget to either the source lookup or the destination lookup in
 * onCodeScanned. Each lookup fills shared fields (source, destKind, destId, destFreeL, destLabel)
 * and then calls refreshLimits, which recomputes the limits line from those fields. submit checks
 * that a source, a destination and a positive volume exist before calling the repository's
 * transfer.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public class BarrelTransferActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, BarrelTransferActivity.class);
    }

    /**
     * Adds the "barrel_id" extra that onCreate reads with a default of 0; only ids above 0 are
     * loaded as the starting source.
     */
    public static Intent intent(Context context, long sourceBarrelId) {
        Intent intent = intent(context);
        intent.putExtra("barrel_id", sourceBarrelId);
        return intent;
    }

    /**
     * Which side the next code fills; it is set just before the camera opens and read when the
     * result comes back.
     */
    private enum ScanTarget { SOURCE, DEST }

    private AssetRepository repo;
    private TextView sourceInfo;
    private TextView destInfo;
    private TextView transferLimits;
    private TextInputEditText inputVolume;

    private ScanTarget scanTarget = ScanTarget.SOURCE;

    /**
     * Current source barrel; null until a source lookup succeeds, and submit and refreshLimits
     * both check for that.
     */
    private Barrel source;
    /**
     * destKind null means no destination chosen; LOSS uses destId 0 because there is no vessel.
     */
    private AssetRepository.AssetKind destKind;
    private long destId;
    private String destLabel = "";
    /**
     * -1 means no known free space, as for loss or no destination; refreshLimits only caps the
     * volume when this is 0 or more.
     */
    private double destFreeL = -1;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            String code = result.getData().getStringExtra("scanned_code");
                            // A missing or empty code is ignored silently; otherwise the code is
                            // trimmed before lookup.
                            if (code != null && !code.isEmpty()) {
                                onCodeScanned(code.trim());
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_transfer);

        repo = new AssetRepository(this);

        View root = findViewById(R.id.transferRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (View v, WindowInsetsCompat insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.action_transfer), null, false, null);

        sourceInfo = findViewById(R.id.sourceInfo);
        destInfo = findViewById(R.id.destInfo);
        transferLimits = findViewById(R.id.transferLimits);
        inputVolume = findViewById(R.id.inputVolume);

        sourceInfo.setText(R.string.transfer_source_empty);
        destInfo.setText(R.string.transfer_dest_empty);
        transferLimits.setText("");

        (findViewById(R.id.btnScanSource)).setOnClickListener(v -> {
            scanTarget = ScanTarget.SOURCE;
            launchCamera(R.string.scan_source_barrel);
        });
        (findViewById(R.id.btnScanDest)).setOnClickListener(v -> {
            scanTarget = ScanTarget.DEST;
            launchCamera(R.string.scan_destination);
        });
        (findViewById(R.id.btnDestLoss)).setOnClickListener(v -> confirmLossDestination());
        (findViewById(R.id.btnSubmit)).setOnClickListener(v -> submit());

        ManualCodeHelper.bind(this, code -> {
            // With no source yet, a typed code becomes the source; once a source is set, every
            // typed code is treated as a destination.
            scanTarget = source == null ? ScanTarget.SOURCE : ScanTarget.DEST;
            onCodeScanned(code);
        });

        // Any id of 0 or less, including a missing extra, leaves the screen empty so the user
        // scans a source instead.
        long sourceBarrelId = getIntent().getLongExtra("barrel_id", 0);
        if (sourceBarrelId > 0) {
            repo.getBarrel(sourceBarrelId, barrel -> {
                // An archived or missing barrel is refused with a message, and the source stays
                // unset.
                if (barrel == null || barrel.archived) {
                    Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                setSource(barrel);
            });
        }
    }

    private void launchCamera(int promptRes) {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(promptRes));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String code) {
        // Source codes are resolved only as barrels; the destination path below also accepts tanks
        // and rejects every other asset kind.
        if (scanTarget == ScanTarget.SOURCE) {
            repo.getBarrelByQr(code, barrel -> {
                if (barrel == null) {
                    Toast.makeText(this, getString(R.string.barrel_not_found_message, code), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (barrel.archived) {
                    Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
                setSource(barrel);
            });
            return;
        }

        repo.findByQr(code, asset -> {
            if (asset.kind == AssetRepository.AssetKind.BARREL) {
                // Scanning the source barrel again as destination is refused, so a barrel cannot
                // transfer into itself.
                if (source != null && asset.id == source.id) {
                    Toast.makeText(this, R.string.transfer_same_vessel, Toast.LENGTH_LONG).show();
                    return;
                }
                // The barrel is re-fetched by id so its archived flag, capacity and current
                // quantity come from the stored record rather than from the QR match.
                repo.getBarrel(asset.id, barrel -> {
                    if (barrel == null || barrel.archived) {
                        Toast.makeText(this, R.string.barrel_archived_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    double capacityL = AssetRepository.parseCapacityL(barrel.volumeL);
                    // Without a positive capacity the free space can't be derived, so the barrel
                    // is refused as destination and the previous destination stays.
                    if (capacityL <= 0) {
                        Toast.makeText(this, R.string.transfer_dest_capacity_missing, Toast.LENGTH_LONG).show();
                        return;
                    }
                    destKind = AssetRepository.AssetKind.BARREL;
                    destId = barrel.id;
                    double freeL = AssetRepository.freeCapacityL(capacityL, barrel.quantityL);
                    destFreeL = freeL;
                    destLabel = AssetRepository.displayName(barrel.name, barrel.qrCode);
                    destInfo.setText(getString(R.string.transfer_dest_barrel_info,
                            destLabel,
                            AssetRepository.formatL(barrel.quantityL),
                            AssetRepository.formatL(capacityL),
                            AssetRepository.formatL(freeL)));
                    refreshLimits();
                });
            } else if (asset.kind == AssetRepository.AssetKind.TANK) {
                // Tanks are fetched again by the same code, and setDestTank repeats the capacity
                // check for them.
                repo.getTankByQr(code, tank -> {
                    if (tank == null || tank.archived) {
                        Toast.makeText(this, R.string.transfer_tank_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }
                    setDestTank(tank);
                });
            } else {
                Toast.makeText(this, R.string.transfer_dest_invalid, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSource(Barrel barrel) {
        source = barrel;
        double capacityL = AssetRepository.parseCapacityL(barrel.volumeL);
        // An unknown or zero capacity is shown as a dash; a source, unlike a destination, is
        // accepted without a capacity.
        String capLabel = capacityL > 0
                ? AssetRepository.formatL(capacityL)
                : "—";
        sourceInfo.setText(getString(R.string.transfer_source_info,
                AssetRepository.displayName(barrel.name, barrel.qrCode),
                AssetRepository.formatL(barrel.quantityL),
                capLabel));
        // When the new source is the barrel already chosen as destination, the destination is
        // cleared, which keeps source and destination distinct in whichever order they are
        // scanned.
        if (destKind == AssetRepository.AssetKind.BARREL && destId == barrel.id) {
            clearDest();
        }
        refreshLimits();
    }

    private void setDestTank(Tank tank) {
        double capacityL = AssetRepository.parseCapacityL(tank.sizeL);
        // Same rule as for barrel destinations: no positive size, no destination, and the earlier
        // selection is kept.
        if (capacityL <= 0) {
            Toast.makeText(this, R.string.transfer_dest_capacity_missing, Toast.LENGTH_LONG).show();
            return;
        }
        destKind = AssetRepository.AssetKind.TANK;
        destId = tank.id;
        destFreeL = AssetRepository.freeCapacityL(capacityL, tank.quantityL);
        destLabel = AssetRepository.displayName(tank.name, tank.qrCode);
        destInfo.setText(getString(R.string.transfer_dest_tank_info,
                destLabel,
                AssetRepository.formatL(tank.quantityL),
                AssetRepository.formatL(capacityL),
                AssetRepository.formatL(destFreeL)));
        refreshLimits();
    }

    private void confirmLossDestination() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.transfer_loss)
                .setMessage(R.string.transfer_loss_confirm)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Loss has no vessel, so destId is 0 and destFreeL is -1, which leaves only
                    // the source quantity as the limit.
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
     * Resets every destination field to its empty value; destKind null is what makes submit ask
     * for a destination.
     */
    private void clearDest() {
        destKind = null;
        destId = 0;
        destFreeL = -1;
        destLabel = "";
        destInfo.setText(R.string.transfer_dest_empty);
    }

    /**
     * Only builds the limits text; nothing here blocks a larger volume, and the repository's
     * result decides whether the transfer goes ahead.
     */
    private void refreshLimits() {
        if (source == null) {
            transferLimits.setText("");
            return;
        }
        double maxL = source.quantityL;
        if (destKind != null && destKind != AssetRepository.AssetKind.LOSS && destFreeL >= 0) {
            // The maximum is the smaller of the source contents and the destination free space,
            // for example 225 L in the source with 100 L free gives 100 L.
            maxL = Math.min(maxL, destFreeL);
            transferLimits.setText(getString(R.string.transfer_limits,
                    AssetRepository.formatL(source.quantityL),
                    AssetRepository.formatL(destFreeL),
                    AssetRepository.formatL(maxL)));
        } else if (destKind == AssetRepository.AssetKind.LOSS) {
            transferLimits.setText(getString(R.string.transfer_limits_loss,
                    AssetRepository.formatL(source.quantityL)));
        } else {
            transferLimits.setText(getString(R.string.transfer_source_available,
                    AssetRepository.formatL(source.quantityL)));
        }
    }

    /**
     * Checks run in a fixed order (source, destination, volume text, number, positive value), and
     * each failure shows one message and stops.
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
        String volumeRaw = inputVolume.getText() == null ? "" : inputVolume.getText().toString().trim();
        if (volumeRaw.isEmpty()) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }
        double volumeL;
        try {
            // A comma decimal separator is accepted: "12,5" becomes "12.5" and parses to 12.5 L.
            volumeL = Double.parseDouble(volumeRaw.replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (volumeL <= 0) {
            Toast.makeText(this, R.string.transfer_volume_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The lambda reads source, destKind and destId when it runs, so after a loss confirmation
        // it uses the values current at that moment; on success the screen closes.
        Runnable doTransfer = () -> repo.transferFromBarrel(source.id, destKind, destId, volumeL, result -> {
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.transfer_done, Toast.LENGTH_SHORT).show();
            finish();
        });
        // Loss transfers need a second confirmation showing the volume; barrel and tank transfers
        // start at once.
        if (destKind == AssetRepository.AssetKind.LOSS) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.transfer_loss)
                    .setMessage(getString(R.string.transfer_loss_submit_confirm, AssetRepository.formatL(volumeL)))
                    .setPositiveButton(R.string.submit, (d, w) -> doTransfer.run())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            doTransfer.run();
        }
    }
}
