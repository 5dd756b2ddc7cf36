/*
 * Destock screen built on the batch-scan base: it adds a form with a reason spinner, a client
 * picker and a note, and on submit sends every listed pallet id to the repository's destock call.
 * Reasons come from the reason store's pallet kind, and the client block is shown only when the
 * selected reason requires a client. A successful destock shows the count and closes the screen,
 * while a failure keeps it open with a message.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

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

/** Batch destock for scanned pallets (single or multiple). */
public class PalletDestockActivity extends PalletBatchScanActivity {

    /**
     * Starts with an empty list, to be filled by scanning.
     */
    public static Intent intent(Context context) {
        return new Intent(context, PalletDestockActivity.class);
    }

    /**
     * Pre-fills one pallet through the base class's single-id fallback.
     */
    public static Intent intent(Context context, long palletId) {
        Intent i = intent(context);
        i.putExtra("pallet_id", palletId);
        return i;
    }

    private Spinner spinnerReason;
    private View clientBlock;
    private Spinner spinnerClient;
    private TextInputEditText inputNote;

    /**
     * Parallel to the spinner labels: the spinner position indexes this list, so both are built
     * from the same loop.
     */
    private final List<DestockReason> reasons = new ArrayList<>();

    @Override protected int titleRes() {
        return R.string.action_send_unstock_pallet;
    }

    @Override protected int hintRes() {
        return R.string.pallet_destock_hint;
    }

    @Override protected int formLayoutRes() {
        return R.layout.form_box_destock;
    }

    /**
     * Runs from the base onCreate after the form is inflated, so these ids resolve.
     */
    @Override protected void onFormReady() {
        spinnerReason = findViewById(R.id.spinnerDestockReason);
        clientBlock = findViewById(R.id.clientBlock);
        spinnerClient = findViewById(R.id.spinnerClient);
        inputNote = findViewById(R.id.inputDestockNote);

        reasons.clear();
        reasons.addAll(DestockReasonStore.getReasons(this, DestockReasonStore.Kind.PALLET));
        List<String> labels = new ArrayList<>();
        for (DestockReason r : reasons) labels.add(r.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, labels);
        spinnerReason.setAdapter(adapter);

        LookupSpinnerBinder.populate(this, spinnerClient, LookupCategory.BOX_CLIENTS, null);

        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateClientVisibility();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                clientBlock.setVisibility(View.GONE);
            }
        });
        // Applied once directly so the client block is correct before the spinner reports any
        // selection.
        updateClientVisibility();
    }

    private void updateClientVisibility() {
        DestockReason reason = selectedReason();
        boolean show = reason != null && reason.requiresClient;
        clientBlock.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private DestockReason selectedReason() {
        int pos = spinnerReason.getSelectedItemPosition();
        // Covers no selection (position -1) and any position beyond the loaded reasons.
        if (pos < 0 || pos >= reasons.size()) return null;
        return reasons.get(pos);
    }

    @Override protected void onSubmit() {
        DestockReason reason = selectedReason();
        // A reason with an empty name counts as no reason.
        if (reason == null || reason.name.isEmpty()) {
            Toast.makeText(this, R.string.box_destock_reason_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The client is checked only for reasons that require one; otherwise the selected value is
        // still sent, possibly empty.
        String client = LookupSpinnerBinder.selectedValue(spinnerClient);
        if (reason.requiresClient && client.isEmpty()) {
            Toast.makeText(this, R.string.box_destock_client_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String note = inputNote.getText() == null ? "" : inputNote.getText().toString().trim();
        // On success, the message holds the destocked count as text. A failure with an empty
        // message falls back to the generic failure string.
        repo.destockPallets(selectedIds(), reason.name, client, note, result -> {
            if (!result.ok) {
                Toast.makeText(this,
                        result.message.isEmpty() ? getString(R.string.pallet_destock_failed) : result.message,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    getString(R.string.pallet_destocked_ok, Integer.parseInt(result.message)),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
