/*
 * Moves the barrels selected on the shared batch-scan screen to one location picked from a spinner
 * of lookup locations. The base class builds the screen with the title and hint given by titleRes
 * and hintRes, shows the location block because showLocationBlock returns true, and supplies
 * selectedIds. This class only fills the spinner in onCreate and performs the move in onSubmit.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

/**
 * Move a set of barrels to the location chosen in the spinner.
 */
public class BarrelMoveActivity extends BarrelBatchScanActivity {

    public static Intent intent(@NonNull Context context) {
        return new Intent(context, BarrelMoveActivity.class);
    }

    /**
     * The "barrel_id" and "barrel_ids" extras are not read in this class, so any preselection
     * depends on code that reads them under exactly these keys.
     */
    public static Intent intent(@NonNull Context context, long barrelId) {
        Intent i = intent(context);
        i.putExtra("barrel_id", barrelId);
        return i;
    }

    public static Intent intent(@NonNull Context context, long[] barrelIds) {
        Intent i = intent(context);
        i.putExtra("barrel_ids", barrelIds);
        return i;
    }

    private Spinner spinnerLocation;

    @Override
    protected int titleRes() {
        return R.string.action_move;
    }

    @Override
    protected int hintRes() {
        return R.string.barrel_move_hint;
    }

    @Override
    protected boolean showLocationBlock() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, null);
    }

    @Override
    protected void onSubmit() {
        // An empty selection stops here, before any repository call.
        String location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        if (location.isEmpty()) {
            Toast.makeText(this, R.string.barrel_location_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // On success the result's message holds the number of moved barrels as text; it is parsed,
        // shown, and the screen closes. For example, message "3" shows the moved text with 3. On
        // failure an empty message falls back to the location-required text.
        repo.moveBarrels(selectedIds(), location, result -> {
            if (!result.ok) {
                String msg = result.message.isEmpty()
                        ? getString(R.string.barrel_location_required) : result.message;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            int n = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.barrel_moved_ok, n),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
