/*
 * Creates or edits one box record through a form. onCreate decides between new and existing from
 * the id extra, and for an existing box it loads the box and closes the screen if the box is
 * missing, archived or out of stock. loadLookupsThenFill fetches active wines, then active
 * pallets, before populateAndFill fills the spinners and text fields. The wine and pallet spinners
 * hold display labels, so selectedPallet and save find the chosen entity by rebuilding the same
 * label for each loaded item. save validates the form, checks that no other box holds the QR code,
 * writes through the repository, and then either finishes or first shares a PNG of a freshly
 * generated code.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.QrBitmapHelper;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BoxEditActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by onCreate. A missing id defaults to 0, which means a new box, and
     * the prefilled code is applied only in that create mode.
     */
    public static final String EXTRA_ID = "box_id";
    public static final String EXTRA_QR = "box_qr";

    private AssetRepository repo;
    /**
     * A value of 0 selects create mode. It is tested for the title, the QR generation checkbox,
     * the delete button and sharing after save.
     */
    private long boxId;
    /**
     * Starts as an empty Box for create mode and is replaced by the loaded entity when editing.
     * save copies the form values into it and hands it to the repository.
     */
    private Box box = new Box();

    /**
     * Active wines and pallets from the last load. The label-to-entity lookups in selectedPallet
     * and save search only these lists.
     */
    private final List<Wine> wines = new ArrayList<>();
    private final List<Pallet> pallets = new ArrayList<>();

    private TextInputEditText inputQr;
    private MaterialCheckBox checkCreateQr;
    private TextInputEditText inputName;
    private Spinner spinnerCartonType;
    private Spinner spinnerWine;
    private Spinner spinnerLocation;
    private Spinner spinnerPallet;
    private View labelLocationViaPallet;
    private TextInputEditText inputBatch;
    private TextInputEditText inputNotes;

    /**
     * Reads the scanner's "scanned_code" extra. A non-empty code replaces the QR field and unticks
     * the generate checkbox, so save treats it as an existing code and skips the
     * generate-and-share path.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String code = result.getData().getStringExtra("scanned_code");
                        if (code != null && !code.isEmpty()) {
                            inputQr.setText(code);
                            checkCreateQr.setChecked(false);
                        }
                    });

    /**
     * Pass 0 as boxId to create a new box. prefillQr is attached only when it is non-null.
     */
    public static Intent createIntent(Context context, long boxId, @Nullable String prefillQr) {
        Intent intent = new Intent(context, BoxEditActivity.class);
        intent.putExtra(EXTRA_ID, boxId);
        if (prefillQr != null) {
            intent.putExtra(EXTRA_QR, prefillQr);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);

        repo = new AssetRepository(this);
        boxId = getIntent().getLongExtra(EXTRA_ID, 0);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.formRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                boxId == 0 ? getString(R.string.new_box) : getString(R.string.edit_box),
                null, false, null);

        // The box form is inflated into the shell's container before bindViews runs, because the
        // field ids are found inside the inflated form.
        LayoutInflater.from(this).inflate(R.layout.form_box,
                findViewById(R.id.formContainer), true);
        bindViews();

        findViewById(R.id.btnScanQr).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        // Ticking the box fills the field with a new code, but only for new boxes. Unticking it
        // leaves whatever text the field holds.
        checkCreateQr.setOnCheckedChangeListener((btn, checked) -> {
            if (checked && boxId == 0) {
                inputQr.setText(generateQrCode());
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String prefillQr = getIntent().getStringExtra(EXTRA_QR);
        if (boxId != 0) {
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            checkCreateQr.setVisibility(View.GONE);
            // Edits are refused for boxes that no longer exist, are archived or are not in stock,
            // and each of these cases closes the screen. Only a usable box replaces the blank one
            // before the form is filled.
            repo.getBox(boxId, b -> {
                if (b == null) {
                    finish();
                    return;
                }
                if (b.archived) {
                    Toast.makeText(this, R.string.box_archived_no_edit, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (!b.inStock) {
                    Toast.makeText(this, R.string.box_not_in_stock, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                box = b;
                loadLookupsThenFill();
            });
        } else {
            // Copying the prefilled code into the blank box lets populateAndFill show it in the QR
            // field.
            if (prefillQr != null && !prefillQr.isEmpty()) {
                box.qrCode = prefillQr;
            }
            loadLookupsThenFill();
        }
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        checkCreateQr = findViewById(R.id.checkCreateQr);
        inputName = findViewById(R.id.inputName);
        spinnerCartonType = findViewById(R.id.spinnerCartonType);
        spinnerWine = findViewById(R.id.spinnerWine);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        spinnerPallet = findViewById(R.id.spinnerPallet);
        labelLocationViaPallet = findViewById(R.id.labelLocationViaPallet);
        inputBatch = findViewById(R.id.inputBatch);
        inputNotes = findViewById(R.id.inputNotes);
    }

    /**
     * Pallets are fetched inside the wine callback, so populateAndFill runs only after both lists
     * have been refreshed.
     */
    private void loadLookupsThenFill() {
        repo.getActiveWines(allWines -> {
            wines.clear();
            wines.addAll(allWines);
            repo.getActivePallets(allPallets -> {
                pallets.clear();
                pallets.addAll(allPallets);
                populateAndFill();
            });
        });
    }

    private void populateAndFill() {
        LookupSpinnerBinder.populate(this, spinnerCartonType,
                LookupCategory.BOX_CARTON_TYPES, box.cartonType);
        LookupSpinnerBinder.populate(this, spinnerLocation,
                LookupCategory.LOCATIONS, box.location);

        // Builds one label per active wine and selects the label whose id matches box.wineId. If
        // none matches but box.wine holds stored text, that text is selected and inserted first
        // unless it is already a label, so a saved value still shows when its wine is missing from
        // the active list.
        List<String> wineLabels = new ArrayList<>();
        String selectedWine = "";
        for (Wine w : wines) {
            String label = wineLabel(w);
            wineLabels.add(label);
            if (w.id == box.wineId) {
                selectedWine = label;
            }
        }
        if (selectedWine.isEmpty() && box.wine != null && !box.wine.isEmpty()) {
            selectedWine = box.wine;
            if (!wineLabels.contains(selectedWine)) {
                wineLabels.add(0, selectedWine);
            }
        }
        LookupSpinnerBinder.populateCustom(this, spinnerWine, wineLabels, selectedWine);

        // Pallets follow the same rule as wines: match by palletId, otherwise fall back to the
        // stored box.pallet text placed first in the list.
        List<String> palletLabels = new ArrayList<>();
        String selectedPallet = "";
        for (Pallet p : pallets) {
            String label = AssetRepository.displayName(p.name, p.qrCode);
            palletLabels.add(label);
            if (p.id == box.palletId) {
                selectedPallet = label;
            }
        }
        if (selectedPallet.isEmpty() && box.pallet != null && !box.pallet.isEmpty()) {
            selectedPallet = box.pallet;
            if (!palletLabels.contains(selectedPallet)) {
                palletLabels.add(0, selectedPallet);
            }
        }
        LookupSpinnerBinder.populateCustom(this, spinnerPallet, palletLabels, selectedPallet);

        // Each pallet selection change decides again whether the location comes from the pallet.
        spinnerPallet.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateLocationForPallet();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                updateLocationForPallet();
            }
        });

        inputQr.setText(box.qrCode);
        inputName.setText(box.name);
        inputBatch.setText(box.batch);
        inputNotes.setText(box.notes);

        // The checkbox is hidden in onCreate for existing boxes and shown here only in create
        // mode.
        if (boxId == 0) {
            checkCreateQr.setVisibility(View.VISIBLE);
        }

        // Called directly as well, so the location spinner is in the right state even before any
        // selection event arrives.
        updateLocationForPallet();
    }

    /**
     * With a pallet selected, the location spinner is disabled, the via-pallet label is shown, and
     * a non-empty pallet location is selected in the spinner. With no pallet, the spinner is
     * re-enabled and keeps its current selection.
     */
    private void updateLocationForPallet() {
        Pallet pallet = selectedPallet();
        boolean viaPallet = pallet != null;
        spinnerLocation.setEnabled(!viaPallet);
        labelLocationViaPallet.setVisibility(viaPallet ? View.VISIBLE : View.GONE);
        if (viaPallet && pallet.location != null && !pallet.location.isEmpty()) {
            LookupSpinnerBinder.populate(this, spinnerLocation,
                    LookupCategory.LOCATIONS, pallet.location);
            spinnerLocation.setEnabled(false);
        }
    }

    @Nullable
    private Pallet selectedPallet() {
        String label = LookupSpinnerBinder.selectedValue(spinnerPallet);
        if (label.isEmpty()) {
            return null;
        }
        for (Pallet p : pallets) {
            if (AssetRepository.displayName(p.name, p.qrCode).equals(label)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The label is the display name plus " · year" when year is non-empty. save matches wines by
     * rebuilding this same string, so any change here affects both filling and saving.
     */
    private static String wineLabel(Wine w) {
        String base = AssetRepository.displayName(w.name, w.qrCode);
        if (w.year != null && !w.year.isEmpty()) {
            return base + " · " + w.year;
        }
        return base;
    }

    /**
     * Takes the first 8 characters of a random UUID, which are hex digits, uppercases them and
     * adds the prefix, giving a value such as "BOX-3F9A0C1B".
     */
    private static String generateQrCode() {
        String suffix = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        return "BOX-" + suffix;
    }

    private void save() {
        // If generation was requested but the field was cleared, a code is generated again, so a
        // new box with the box ticked never fails the empty-QR check.
        if (checkCreateQr.isChecked() && boxId == 0 && textOf(inputQr).isEmpty()) {
            inputQr.setText(generateQrCode());
        }
        String qr = textOf(inputQr);
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        box.qrCode = qr;
        box.name = textOf(inputName);
        box.cartonType = LookupSpinnerBinder.selectedValue(spinnerCartonType);
        box.batch = textOf(inputBatch);
        box.notes = textOf(inputNotes);

        // A chosen pallet stores its display name and overrides the location with the pallet's own
        // location, or "" if it has none. Without a pallet, the pallet link is cleared and the
        // location spinner's value is used.
        Pallet pallet = selectedPallet();
        if (pallet != null) {
            box.palletId = pallet.id;
            box.pallet = AssetRepository.displayName(pallet.name, pallet.qrCode);
            box.location = pallet.location != null ? pallet.location : "";
        } else {
            box.palletId = 0;
            box.pallet = "";
            box.location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        }

        // The wine fields are reset first and then linked by id when the label matches an active
        // wine. Otherwise a non-empty label is kept as free text with wineId 0, for example a
        // stored wine name no longer in the active list.
        String wineLabel = LookupSpinnerBinder.selectedValue(spinnerWine);
        box.wineId = 0;
        box.wine = "";
        for (Wine w : wines) {
            if (wineLabel(w).equals(wineLabel)) {
                box.wineId = w.id;
                box.wine = wineLabel;
                break;
            }
        }
        if (box.wineId == 0 && !wineLabel.isEmpty()) {
            box.wine = wineLabel;
        }

        // A box needs either a linked or free-text wine, and a carton type. A failure on either
        // stops the save before any repository call.
        if (box.wineId == 0 && (box.wine == null || box.wine.isEmpty())) {
            Toast.makeText(this, R.string.box_wine_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (box.cartonType == null || box.cartonType.isEmpty()) {
            Toast.makeText(this, R.string.box_carton_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured before the asynchronous calls, so sharing depends on the checkbox state at the
        // moment Save was pressed.
        boolean createQrAfterSave = checkCreateQr.isChecked() && boxId == 0;

        // The code must not belong to a different box. A match with the same id is the box being
        // edited and is allowed.
        repo.getBoxByQr(qr, existing -> {
            if (existing != null && existing.id != box.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            repo.saveBox(box, newId -> {
                // A negative id from saveBox is reported with the archived-box message, and the
                // screen stays open.
                if (newId < 0) {
                    Toast.makeText(this, R.string.box_archived_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                if (createQrAfterSave) {
                    shareQrImage(qr);
                } else {
                    finish();
                }
            });
        });
    }

    /**
     * Renders the code with size argument 512, writes it as qr/<code>.png under the cache
     * directory, and offers it through a chooser with a FileProvider URI and read permission
     * granted. A null bitmap or any exception skips sharing, and every path ends by finishing the
     * activity.
     */
    private void shareQrImage(String qrCode) {
        Bitmap bitmap = QrBitmapHelper.encode(qrCode, 512);
        if (bitmap == null) {
            finish();
            return;
        }
        try {
            File dir = new File(getCacheDir(), "qr");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The file is named after the code, so sharing the same code again overwrites the
            // earlier image.
            File file = new File(dir, qrCode + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, qrCode);
            share.putExtra(Intent.EXTRA_TEXT, qrCode);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.box_share_qr_title)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.box_qr_share_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * A box with id 0 was never stored, so the screen simply closes. Otherwise it closes once the
     * repository has deleted the box.
     */
    private void delete() {
        if (box.id == 0) {
            finish();
            return;
        }
        repo.deleteBox(box, this::finish);
    }

    /**
     * Returns "" for a null text and trims the rest, so empty and whitespace-only input both read
     * as empty.
     */
    private static String textOf(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
