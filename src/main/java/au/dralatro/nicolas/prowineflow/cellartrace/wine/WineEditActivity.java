/*
 * A form for creating a new wine record or editing a stored one. onCreate reads the id extra,
 * where 0 means a new wine, and the optional code extra. It puts the wine form into the shell
 * layout and wires the buttons. It then either loads the stored wine asynchronously or prefills a
 * blank one, and in both cases populateAndFill copies the wine's fields into the views. The grape
 * picker edits the shared selectedGrapes set, and save joins that set back into a comma-separated
 * string, rejects a code already held by another wine, stores the record and closes the screen.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WineEditActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. An id of 0, which is also the default when the extra is
     * absent, opens the form for a new wine, and the code extra is only used in that case.
     */
    public static final String EXTRA_ID = "wine_id";
    public static final String EXTRA_QR = "wine_qr";

    private AssetRepository repo;
    private long wineId;
    /**
     * Starts as a blank Wine, so a new wine has an object to fill and an id of 0. For an edit it
     * is replaced by the loaded record, and save and delete then use its id.
     */
    private Wine wine = new Wine();

    private TextInputEditText inputQr;
    private TextInputEditText inputName;
    private TextInputEditText inputYear;
    private MaterialButton btnGrapes;
    private Spinner spinnerColour;
    private MaterialSwitch switchSparkling;
    private Spinner spinnerGrower;
    private Spinner spinnerVineyard;
    private Spinner spinnerParcel;
    private Spinner spinnerBlock;
    private Spinner spinnerRegion;
    private Spinner spinnerCountry;
    private TextInputEditText inputNotes;

    /**
     * A LinkedHashSet drops duplicates and keeps the order in which grapes were parsed or ticked,
     * so the joined string that save writes keeps that order.
     */
    private final Set<String> selectedGrapes = new LinkedHashSet<>();

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity starts. A cancelled scan, or a missing or empty "scanned_code", leaves the code
     * field as it was.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("scanned_code");
                    if (code != null && !code.isEmpty()) {
                        inputQr.setText(code);
                    }
                }
            });

    /**
     * The code extra is added only when qr is non-null. onCreate ignores it whenever the id is
     * non-zero.
     */
    public static Intent createIntent(Context ctx, long id, String qr) {
        Intent i = new Intent(ctx, WineEditActivity.class);
        i.putExtra(EXTRA_ID, id);
        if (qr != null) {
            i.putExtra(EXTRA_QR, qr);
        }
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);
        repo = new AssetRepository(this);

        wineId = getIntent().getLongExtra(EXTRA_ID, 0L);

        View root = findViewById(R.id.formRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(wineId == 0 ? R.string.new_wine : R.string.edit_wine),
                null, false, null);

        // The wine form has to be inflated into the container before bindViews, because every
        // field it looks up lives in form_wine.
        getLayoutInflater().inflate(R.layout.form_wine, findViewById(R.id.formContainer), true);
        bindViews();

        findViewById(R.id.btnScanQr).setOnClickListener(v ->
                scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        btnGrapes.setOnClickListener(v -> showGrapePicker());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String qrArg = getIntent().getStringExtra(EXTRA_QR);

        // Edit path: the delete button is made visible only here. The fields stay empty until the
        // asynchronous load calls populateAndFill.
        if (wineId != 0) {
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            repo.getWine(wineId, w -> {
                // A missing record or an archived one closes the form without filling it, so
                // archived wines can't be edited from here.
                if (w == null) {
                    finish();
                    return;
                }
                if (w.archived) {
                    Toast.makeText(this, R.string.wine_archived_no_edit, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                wine = w;
                populateAndFill();
            });
        } else {
            // Prefill the new wine so populateAndFill keeps the passed code
            if (qrArg != null && !qrArg.isEmpty()) {
                wine.qrCode = qrArg;
            }
            populateAndFill();
        }
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        inputName = findViewById(R.id.inputName);
        inputYear = findViewById(R.id.inputYear);
        btnGrapes = findViewById(R.id.btnGrapes);
        spinnerColour = findViewById(R.id.spinnerColour);
        switchSparkling = findViewById(R.id.switchSparkling);
        spinnerGrower = findViewById(R.id.spinnerGrower);
        spinnerVineyard = findViewById(R.id.spinnerVineyard);
        spinnerParcel = findViewById(R.id.spinnerParcel);
        spinnerBlock = findViewById(R.id.spinnerBlock);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        spinnerCountry = findViewById(R.id.spinnerCountry);
        inputNotes = findViewById(R.id.inputNotes);
    }

    /**
     * Each spinner is filled from its lookup category with the stored value preselected. The
     * stored grape string is then parsed back into the set: " Shiraz, ,Grenache " becomes {Shiraz,
     * Grenache}, with blanks dropped and repeats merged.
     */
    private void populateAndFill() {
        LookupSpinnerBinder.populate(this, spinnerColour, LookupCategory.WINE_COLOURS, wine.colour);
        LookupSpinnerBinder.populate(this, spinnerGrower, LookupCategory.GROWERS, wine.grower);
        LookupSpinnerBinder.populate(this, spinnerVineyard, LookupCategory.VINEYARDS, wine.vineyard);
        LookupSpinnerBinder.populate(this, spinnerParcel, LookupCategory.PARCELS, wine.parcel);
        LookupSpinnerBinder.populate(this, spinnerBlock, LookupCategory.BLOCKS, wine.block);
        LookupSpinnerBinder.populate(this, spinnerRegion, LookupCategory.REGIONS, wine.region);
        LookupSpinnerBinder.populate(this, spinnerCountry, LookupCategory.COUNTRIES, wine.country);

        inputQr.setText(wine.qrCode);
        inputName.setText(wine.name);
        inputYear.setText(wine.year);
        switchSparkling.setChecked(wine.sparkling);
        inputNotes.setText(wine.notes);

        // The set is cleared first, so calling this again after a load doesn't mix in grapes from
        // the blank wine.
        selectedGrapes.clear();
        if (wine.grapeVarieties != null && !wine.grapeVarieties.trim().isEmpty()) {
            for (String part : wine.grapeVarieties.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) {
                    selectedGrapes.add(t);
                }
            }
        }
        refreshGrapeButton();
    }

    /**
     * The grape list is read from LookupStore each time the picker opens. A grape that is already
     * selected but no longer in that list is not shown, yet it stays in the set.
     */
    private void showGrapePicker() {
        List<String> grapes = LookupStore.getValues(this, LookupCategory.GRAPE_VARIETIES);
        if (grapes.isEmpty()) {
            Toast.makeText(this, R.string.wine_no_grapes_configured, Toast.LENGTH_LONG).show();
            return;
        }
        String[] items = grapes.toArray(new String[0]);
        boolean[] checked = new boolean[grapes.size()];
        for (int i = 0; i < grapes.size(); i++) {
            checked[i] = selectedGrapes.contains(grapes.get(i));
        }
        // Ticks apply at once, so Cancel, back or a tap outside must put the earlier choice back.
        Set<String> before = new LinkedHashSet<>(selectedGrapes);
        Runnable revert = () -> { selectedGrapes.clear(); selectedGrapes.addAll(before); };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.select_grapes)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> {
                    String g = grapes.get(which);
                    if (isChecked) {
                        selectedGrapes.add(g);
                    } else {
                        selectedGrapes.remove(g);
                    }
                })
                .setPositiveButton(android.R.string.ok, (d, w) -> refreshGrapeButton())
                .setNegativeButton(R.string.cancel, (d, w) -> revert.run())
                .setOnCancelListener(d -> revert.run())
                .show();
    }

    /**
     * The label shows the placeholder text when nothing is chosen, or else the grapes joined as
     * "Shiraz, Grenache".
     */
    private void refreshGrapeButton() {
        if (selectedGrapes.isEmpty()) {
            btnGrapes.setText(R.string.select_grapes);
        } else {
            btnGrapes.setText(android.text.TextUtils.join(", ", selectedGrapes));
        }
    }

    /**
     * The trimmed code is required. All fields are copied into wine before the uniqueness check,
     * so a rejected save leaves the in-memory object changed but nothing stored.
     */
    private void save() {
        String qr = text(inputQr);
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        wine.qrCode = qr;
        wine.name = text(inputName);
        wine.year = text(inputYear);
        wine.grapeVarieties = android.text.TextUtils.join(", ", selectedGrapes);
        wine.colour = LookupSpinnerBinder.selectedValue(spinnerColour);
        wine.sparkling = switchSparkling.isChecked();
        wine.grower = LookupSpinnerBinder.selectedValue(spinnerGrower);
        wine.vineyard = LookupSpinnerBinder.selectedValue(spinnerVineyard);
        wine.parcel = LookupSpinnerBinder.selectedValue(spinnerParcel);
        wine.block = LookupSpinnerBinder.selectedValue(spinnerBlock);
        wine.region = LookupSpinnerBinder.selectedValue(spinnerRegion);
        wine.country = LookupSpinnerBinder.selectedValue(spinnerCountry);
        wine.notes = text(inputNotes);

        repo.getWineByQr(qr, existing -> {
            // A new wine has id 0, so any stored wine with the same code blocks the save. An
            // edited wine matching its own code passes.
            if (existing != null && existing.id != wine.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            repo.saveWine(wine, id -> {
                // A negative id from saveWine is shown as the archived-wine refusal and keeps the
                // form open.
                if (id < 0) {
                    Toast.makeText(this, R.string.wine_archived_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    private void delete() {
        // An id of 0 means the wine was never stored, so there is nothing to delete and the form
        // just closes.
        if (wine.id == 0) {
            finish();
            return;
        }
        repo.deleteWine(wine, this::finish);
    }

    /**
     * Returns "" for a null Editable and trims surrounding whitespace, so callers can test
     * isEmpty() directly.
     */
    private static String text(TextInputEditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }
}
