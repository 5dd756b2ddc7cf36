/*
 * Creates a new rack or edits a stored one, using a rack id of 0 to mean new. onCreate first fills
 * the stacked-on spinner from the other active racks. Once that is done it either loads the stored
 * rack and fills the form, or puts a prefilled QR into a blank form. The rack field holds the form
 * state. save() copies the inputs into it, checks through getRackByQr that no other rack uses the
 * QR, then hands it to saveRack and closes. Scanned codes come back through scanLauncher into the
 * QR field.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class RackEditActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by createIntent and read in onCreate.
     */
    public static final String EXTRA_ID = "rack_id";
    public static final String EXTRA_QR = "rack_qr";

    /**
     * A rackId of 0 opens a blank form. prefillQr is added only when it is non-null, and onCreate
     * uses it only for a new rack.
     */
    public static Intent createIntent(Context context, long rackId, String prefillQr) {
        Intent intent = new Intent(context, RackEditActivity.class);
        intent.putExtra(EXTRA_ID, rackId);
        if (prefillQr != null) {
            intent.putExtra(EXTRA_QR, prefillQr);
        }
        return intent;
    }

    private AssetRepository repo;
    private long rackId;
    /**
     * Starts as a fresh Rack so save, delete and refreshSlots can run before anything is loaded.
     * For an existing rack it is replaced by the stored one.
     */
    private Rack rack = new Rack();

    private TextInputEditText inputQr;
    private TextInputEditText inputName;
    private Spinner spinnerLocation;
    private TextInputEditText inputStackLevel;
    private TextInputEditText inputNotes;
    private Spinner spinnerStackedOn;
    private MaterialSwitch switchArchived;
    private TextView slot1Label;
    private TextView slot2Label;

    /**
     * stackCandidateIds starts with a floor entry of 0, so spinner position i maps to
     * stackCandidateIds.get(i). For example, candidates with ids 7 and 9 give ids [0, 7, 9] and
     * labels [floor, first, second].
     */
    private final List<Rack> stackCandidates = new ArrayList<>();
    private final List<Long> stackCandidateIds = new ArrayList<>();

    /**
     * Registered as a field initializer so it exists before the activity starts. Only a non-empty
     * scanned_code replaces the QR text.
     */
    private final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String qr = result.getData().getStringExtra("scanned_code");
                        if (qr != null && !qr.isEmpty()) {
                            inputQr.setText(qr);
                        }
                    }
                });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_shell);

        repo = new AssetRepository(this);
        // Defaults to 0 when the extra is absent, which the rest of the class treats as a new
        // rack.
        rackId = getIntent().getLongExtra(EXTRA_ID, 0L);

        View root = findViewById(R.id.formRoot);
        // EdgeToEdge draws behind the system bars, so the root is padded by their insets to keep
        // the form visible.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(rackId == 0L ? R.string.new_rack : R.string.edit_rack),
                null, false, null);

        LayoutInflater.from(this).inflate(R.layout.form_rack,
                findViewById(R.id.formContainer), true);

        bindViews();

        findViewById(R.id.btnScanQr).setOnClickListener(
            v -> scanLauncher.launch(new Intent(this, CodeScanActivity.class)));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        String prefillQr = getIntent().getStringExtra(EXTRA_QR);
        // The form is filled inside this callback because fillForm picks the stacked-on entry by
        // index in stackCandidateIds. That list and the spinner adapter only exist once the
        // candidates have loaded.
        loadStackCandidates(() -> {
            if (rackId != 0L) {
                findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                // If nothing is stored under this id, the screen closes instead of showing a blank
                // edit form.
                repo.getRack(rackId, loaded -> {
                    if (loaded == null) {
                        finish();
                        return;
                    }
                    rack = loaded;
                    fillForm();
                    refreshSlots();
                });
            } else {
                if (prefillQr != null && !prefillQr.isEmpty()) {
                    inputQr.setText(prefillQr);
                }
                // fillForm does not run for a new rack, so its location list is filled here.
                LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.RACK_LOCATIONS, null);
                refreshSlots();
            }
        });
    }

    private void bindViews() {
        inputQr = findViewById(R.id.inputQr);
        inputName = findViewById(R.id.inputName);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        inputStackLevel = findViewById(R.id.inputStackLevel);
        inputNotes = findViewById(R.id.inputNotes);
        spinnerStackedOn = findViewById(R.id.spinnerStackedOn);
        slot1Label = findViewById(R.id.slot1Label);
        slot2Label = findViewById(R.id.slot2Label);
        switchArchived = findViewById(R.id.switchArchived);
    }

    private void loadStackCandidates(Runnable next) {
        // Passing rackId leaves the current rack out of the list, so it cannot be offered as its
        // own base.
        repo.getActiveRacksExcept(rackId, candidates -> {
            stackCandidates.clear();
            stackCandidateIds.clear();
            List<String> labels = new ArrayList<>();
            labels.add(getString(R.string.rack_on_floor));
            stackCandidateIds.add(0L);
            for (Rack candidate : candidates) {
                stackCandidates.add(candidate);
                stackCandidateIds.add(candidate.id);
                labels.add(AssetRepository.displayName(candidate.name, candidate.qrCode)
                        + " (" + candidate.qrCode + ")");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, labels);
            spinnerStackedOn.setAdapter(adapter);
            next.run();
        });
    }

    private void fillForm() {
        inputQr.setText(rack.qrCode);
        inputName.setText(rack.name);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.RACK_LOCATIONS,
            rack.location);
        inputStackLevel.setText(String.valueOf(rack.stackLevel));
        inputNotes.setText(rack.notes);
        switchArchived.setChecked(rack.archived);
        // indexOf returns -1 when the stored base is not in the active list. Math.max then selects
        // position 0, the floor.
        int index = stackCandidateIds.indexOf(rack.stackedOnRackId);
        spinnerStackedOn.setSelection(Math.max(0, index));
    }

    private void refreshSlots() {
        // An unsaved rack cannot hold barrels yet, so both slots show the empty text, numbered 1
        // and 2, without a repository call.
        if (rack.id == 0L) {
            slot1Label.setText(getString(R.string.rack_slot_empty, 1));
            slot2Label.setText(getString(R.string.rack_slot_empty, 2));
            return;
        }
        // The callback reads positions 0 and 1, so the resolved list needs at least two entries.
        repo.resolveBarrelLabels(rack, labels -> {
            slot1Label.setText(labels.get(0));
            slot2Label.setText(labels.get(1));
        });
    }

    private void save() {
        String qr = textOf(inputQr);
        if (qr.isEmpty()) {
            Toast.makeText(this, R.string.qr_required, Toast.LENGTH_SHORT).show();
            return;
        }
        rack.qrCode = qr;
        rack.name = textOf(inputName);
        rack.location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        rack.notes = textOf(inputNotes);
        rack.archived = switchArchived.isChecked();

        // The position is -1 when nothing is selected. Any position outside the id list falls back
        // to 0, which means on the floor.
        int selectedStack = spinnerStackedOn.getSelectedItemPosition();
        rack.stackedOnRackId = selectedStack >= 0 && selectedStack < stackCandidateIds.size()
                ? stackCandidateIds.get(selectedStack) : 0L;
        // A blank or non-numeric level becomes 0 here, before the floor and stacked rule below
        // adjusts it.
        try {
            String levelStr = textOf(inputStackLevel);
            rack.stackLevel = levelStr.isEmpty() ? 0 : Integer.parseInt(levelStr);
        } catch (NumberFormatException ex) {
            rack.stackLevel = 0;
        }
        // A rack on the floor is level 0; a stacked rack is at least level 1.
        if (rack.stackedOnRackId == 0L) {
            // For example, level 3 with the floor selected is stored as 0, and a blank level on a
            // stacked rack is stored as 1.
            rack.stackLevel = 0;
        } else if (rack.stackLevel <= 0) {
            rack.stackLevel = 1;
        }

        // The uniqueness check only blocks a different rack that has the same QR. Re-saving a rack
        // with its own unchanged QR passes because the ids match.
        repo.getRackByQr(qr, existing -> {
            if (existing != null && existing.id != rack.id) {
                Toast.makeText(this, R.string.qr_already_used, Toast.LENGTH_LONG).show();
                return;
            }
            // The rack is treated as new while its id is still 0, which picks the CREATED event
            // and its summary.
            String eventType = rack.id == 0L ? "CREATED" : "UPDATED";
            String summary = rack.id == 0L ? "Rack created" : "Rack updated";
            // The screen closes only after the repository reports the write, and the new id passed
            // back is not used here.
            repo.saveRack(rack, eventType, summary, id -> {
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    /**
     * A rack that was never saved has nothing to delete, so the screen just closes.
     */
    private void delete() {
        if (rack.id == 0L) {
            finish();
            return;
        }
        repo.deleteRack(rack, this::finish);
    }

    /**
     * A null Editable counts as empty text. Trimming makes a whitespace-only QR fail the required
     * check in save.
     */
    private static String textOf(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
