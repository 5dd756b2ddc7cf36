/*
 * Destock screen built on the batch scan base. Its form lets the user pick a reason, a client when
 * that reason demands one, and a note, and then asks the repository to take the selected boxes out
 * of stock. onFormReady fills the reason spinner from DestockReasonStore's box reasons and the
 * client spinner from the box clients lookup. The selected reason decides whether the client block
 * is shown. onSubmit checks the reason and the client before calling destockBoxes, and closes the
 * screen on success.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove from stock: scan/load → reason → optional client → submit.
 */
public class BoxDestockActivity extends BoxBatchScanActivity {

    /**
     * Kept in the same order as the spinner labels, so a spinner position indexes straight into
     * this list.
     */
    private final List<DestockReason> reasons = new ArrayList<>();

    private Spinner spinnerReason;
    private Spinner spinnerClient;
    private TextInputEditText inputNote;
    private View clientBlock;

    public static Intent intent(Context context) {
        return new Intent(context, BoxDestockActivity.class);
    }

    /**
     * Sets the "box_id" extra that the base class reads as a fallback, which preselects that one
     * box.
     */
    public static Intent intent(Context context, long boxId) {
        Intent intent = intent(context);
        intent.putExtra("box_id", boxId);
        return intent;
    }

    @Override
    protected int titleRes() {
        return R.string.action_remove_from_stock;
    }

    @Override
    protected int hintRes() {
        return R.string.box_destock_hint;
    }

    @Override
    protected int formLayoutRes() {
        return R.layout.form_box_destock;
    }

    @Override
    protected void onFormReady() {
        spinnerReason = findViewById(R.id.spinnerDestockReason);
        clientBlock = findViewById(R.id.clientBlock);
        spinnerClient = findViewById(R.id.spinnerClient);
        inputNote = findViewById(R.id.inputDestockNote);

        // Cleared first so the list mirrors the store exactly and positions stay aligned with the
        // labels built below.
        reasons.clear();
        reasons.addAll(DestockReasonStore.getReasons(this, DestockReasonStore.Kind.BOX));
        List<String> labels = new ArrayList<>();
        for (DestockReason reason : reasons) {
            labels.add(reason.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels);
        spinnerReason.setAdapter(adapter);

        LookupSpinnerBinder.populate(this, spinnerClient,
                LookupCategory.BOX_CLIENTS, null);

        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateClientVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                clientBlock.setVisibility(View.GONE);
            }
        });
        // Called directly so the client block matches the first reason before any selection
        // callback arrives.
        updateClientVisibility();
    }

    private void updateClientVisibility() {
        DestockReason selected = selectedReason();
        boolean needClient = selected != null && selected.requiresClient;
        clientBlock.setVisibility(needClient ? View.VISIBLE : View.GONE);
    }

    private DestockReason selectedReason() {
        int position = spinnerReason.getSelectedItemPosition();
        // Returns null for an empty spinner, whose position is -1, or for a position outside the
        // list.
        if (position < 0 || position >= reasons.size()) return null;
        return reasons.get(position);
    }

    @Override
    protected void onSubmit() {
        DestockReason reason = selectedReason();
        if (reason == null || reason.name.isEmpty()) {
            Toast.makeText(this, R.string.box_destock_reason_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String client = LookupSpinnerBinder.selectedValue(spinnerClient);
        // The client is checked only when the reason requires one; otherwise the client spinner's
        // value is passed on unchecked.
        if (reason.requiresClient && client.isEmpty()) {
            Toast.makeText(this, R.string.box_destock_client_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String note = inputNote.getText() == null ? "" : inputNote.getText().toString().trim();
        repo.destockBoxes(selectedIds(), reason.name, client, note, r -> {
            if (!r.ok) {
                // An empty failure message falls back to the generic failure text.
                Toast.makeText(this,
                        r.message.isEmpty() ? getString(R.string.box_destock_failed) : r.message,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // On success the result message is parsed as the count of destocked boxes, which is
            // shown in the confirmation toast before the activity finishes.
            int destocked = Integer.parseInt(r.message);
            Toast.makeText(this, getString(R.string.box_destocked_ok, destocked), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
