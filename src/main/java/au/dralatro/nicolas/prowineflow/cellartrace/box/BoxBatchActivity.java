/*
 * Creates a batch of boxes for one wine with a carton type, location, optional batch label and
 * count, and can generate QR codes for them and share them as PNG images. onCreate fills the
 * carton and location spinners from lookup categories. It fills the wine spinner asynchronously
 * from the active wines, keeping them in wines. submit maps the chosen label back to a Wine by
 * rebuilding each label with wineLabel, then validates the form and disables the button during the
 * repository call. It then parses the result message and either hands the QR codes to shareQrCodes
 * or finishes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.QrBitmapHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BoxBatchActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, BoxBatchActivity.class);
    }

    private AssetRepository repo;

    private Spinner spinnerWine;
    private Spinner spinnerCartonType;
    private Spinner spinnerLocation;
    private TextInputEditText inputBatch;
    private TextInputEditText inputCount;
    private MaterialCheckBox checkCreateQr;
    private MaterialCheckBox checkShareQr;

    /**
     * Kept in the same order as the spinner labels; submit finds the chosen wine by comparing
     * labels, not positions.
     */
    private final List<Wine> wines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_box_batch);
        repo = new AssetRepository(this);

        View root = findViewById(R.id.batchRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.action_batch_boxes), null, false, null);

        spinnerWine = findViewById(R.id.spinnerWine);
        spinnerCartonType = findViewById(R.id.spinnerCartonType);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        inputBatch = findViewById(R.id.inputBatch);
        inputCount = findViewById(R.id.inputCount);
        checkCreateQr = findViewById(R.id.checkCreateQr);
        checkShareQr = findViewById(R.id.checkShareQr);

        // Unticking create also unticks share, so share can never stay on without create.
        checkCreateQr.setOnCheckedChangeListener((b, on) -> {
            if (!on) checkShareQr.setChecked(false);
            checkShareQr.setEnabled(on);
        });
        // Sets the initial enabled state, since the listener only fires on later changes.
        checkShareQr.setEnabled(checkCreateQr.isChecked());

        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());

        LookupSpinnerBinder.populate(this, spinnerCartonType, LookupCategory.BOX_CARTON_TYPES, null);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, null);

        repo.getActiveWines(list -> {
            wines.clear();
            wines.addAll(list);
            List<String> labels = new ArrayList<>();
            for (Wine w : wines) labels.add(wineLabel(w));
            LookupSpinnerBinder.populateCustom(this, spinnerWine, labels, null);
        });
    }

    /**
     * A non-empty year is appended after a middle dot; a null or empty year leaves just the
     * display name.
     */
    private static String wineLabel(Wine w) {
        String name = AssetRepository.displayName(w.name, w.qrCode);
        if (w.year != null && !w.year.isEmpty()) {
            return name + " · " + w.year;
        }
        return name;
    }

    private void submit() {
        String wineLabel = LookupSpinnerBinder.selectedValue(spinnerWine);
        Wine wine = null;
        for (Wine w : wines) {
            // If two wines produce identical labels, the first one in the list is chosen.
            if (wineLabel(w).equals(wineLabel)) {
                wine = w;
                break;
            }
        }
        // Covers both no selection and a label with no matching wine, since equals against a
        // non-matching or null value is false.
        if (wine == null) {
            Toast.makeText(this, R.string.box_wine_required, Toast.LENGTH_SHORT).show();
            return;
        }

        String cartonType = LookupSpinnerBinder.selectedValue(spinnerCartonType);
        if (cartonType.isEmpty()) {
            Toast.makeText(this, R.string.box_carton_required, Toast.LENGTH_SHORT).show();
            return;
        }

        String countStr = inputCount.getText() == null ? "" : inputCount.getText().toString().trim();
        int count;
        try {
            // Only a parse failure (empty or non-numeric text) is rejected here; zero or negative
            // counts pass through to createBoxesBatch.
            count = Integer.parseInt(countStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.box_batch_count_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        String location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        String batch = inputBatch.getText() == null ? "" : inputBatch.getText().toString().trim();
        boolean createQr = checkCreateQr.isChecked();
        // Sharing requires QR creation even if the share box were somehow ticked.
        boolean shareQr = createQr && checkShareQr.isChecked();

        // Blocks a second submit while the repository works; the callback re-enables the button on
        // both success and failure.
        findViewById(R.id.btnSubmit).setEnabled(false);
        repo.createBoxesBatch(count, wine.id, cartonType, location, batch, createQr, result -> {
            findViewById(R.id.btnSubmit).setEnabled(true);
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // Message format: "<created count>|<QR codes separated by newlines>"
            String[] parts = result.message.split("\\|", 2);
            // The split limit of 2 keeps any later pipes inside the QR part; for example
            // "3|A\nB\nC" gives created 3 and the codes A, B and C.
            int created = Integer.parseInt(parts[0]);
            Toast.makeText(this,
                    getString(R.string.box_batch_created_ok, created),
                    Toast.LENGTH_SHORT).show();
            // With sharing off, or no QR part in the message, the activity finishes here;
            // otherwise shareQrCodes finishes it.
            if (shareQr && parts.length > 1) {
                String[] qrCodes = parts[1].split("\\n");
                shareQrCodes(qrCodes);
            } else {
                finish();
            }
        });
    }

    /**
     * Each code becomes a 512-pixel PNG in the cache's qr folder, named after the code, and is
     * exposed through FileProvider under the package name plus ".fileprovider".
     */
    private void shareQrCodes(String[] qrCodes) {
        try {
            File qrDir = new File(getCacheDir(), "qr");
            qrDir.mkdirs();
            ArrayList<Uri> uris = new ArrayList<>();
            for (String qr : qrCodes) {
                // Skips blank entries, such as one left by a trailing newline.
                if (qr == null || qr.trim().isEmpty()) continue;
                Bitmap bitmap = QrBitmapHelper.encode(qr.trim(), 512);
                // A code that fails to encode is skipped and the rest are still shared.
                if (bitmap == null) continue;
                // A code repeated in the list overwrites the same file and gets its own URI entry.
                File file = new File(qrDir, qr.trim() + ".png");
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", file);
                uris.add(uri);
            }
            // Nothing usable to share; the return stops the finish at the end from running a
            // second time.
            if (uris.isEmpty()) {
                finish();
                return;
            }
            // One image goes as a single stream with ACTION_SEND; several go as a list with
            // ACTION_SEND_MULTIPLE.
            Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/png");
            if (uris.size() == 1) {
                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // Grants the receiving app read access to the content URIs.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.box_share_qr_title)));
        } catch (Exception e) {
            // Any failure while writing files or launching the chooser ends here, and the activity
            // still finishes below.
            Toast.makeText(this, R.string.box_qr_share_failed, Toast.LENGTH_SHORT).show();
        }
        // Finishes after the chooser is launched or after a failure; the chooser runs as its own
        // activity.
        finish();
    }
}
