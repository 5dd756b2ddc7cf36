/*
 * Resolves one scanned or typed code to a pallet and opens that pallet's detail screen, closing
 * itself so it is not left behind. The camera result and manual entry both feed onCodeScanned,
 * which asks the repository for the pallet by code. An unknown code shows a dialog naming the code
 * and leaves the screen open for another try.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ManualCodeHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PalletScanActivity extends AppCompatActivity {
    public static Intent intent(Context context) {
        return new Intent(context, PalletScanActivity.class);
    }

    private AssetRepository repo;

    /**
     * Cancelled scans, missing data and blank codes are ignored; other codes are trimmed before
     * lookup.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                String qr = result.getData().getStringExtra("scanned_code");
                if (qr == null || qr.trim().isEmpty()) return;
                onCodeScanned(qr.trim());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_barrel_scan);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scanRoot), (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_scan), null, false, null);
        // The shared layout includes a counter and list, which are hidden because this screen
        // resolves only a single code.
        findViewById(R.id.scanCount).setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.GONE);
        findViewById(R.id.recycler).setVisibility(View.GONE);

        findViewById(R.id.btnScanCamera).setOnClickListener(v -> launchCamera());
        // Typed codes go straight to the same handler as camera results.
        ManualCodeHelper.bind(this, this::onCodeScanned);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, CodeScanActivity.class);
        intent.putExtra("scan_prompt", getString(R.string.scan_camera_prompt));
        scanLauncher.launch(intent);
    }

    private void onCodeScanned(String qr) {
        repo.getPalletByQr(qr, pallet -> {
            // The lookup answers later, so a dialog or navigation is skipped if the activity is
            // already closing.
            if (isFinishing()) return;
            if (pallet == null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.not_found)
                        .setMessage(getString(R.string.pallet_not_found_message, qr))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // The detail screen is opened by id, and finishing here means going back from it skips
            // this scanner.
            startActivity(PalletDetailActivity.intent(this, pallet.id));
            finish();
        });
    }
}
