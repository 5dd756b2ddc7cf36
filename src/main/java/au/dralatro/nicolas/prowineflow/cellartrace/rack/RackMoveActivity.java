/*
 * Batch screen that moves selected racks to one location, built on RackBatchScanActivity. It
 * supplies the title and hint, asks for the location block, fills the spinner with rack locations
 * and handles submit. An empty location blocks the move. A failed result shows its message and
 * keeps the screen open; a successful one shows the moved count and closes it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.rack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

/**
 * Déplacer un ou plusieurs casiers.
 */
public class RackMoveActivity extends RackBatchScanActivity {

    /**
     * Same key string as RackHistoryActivity.EXTRA_RACK_ID, so either class's constant reads the
     * same extra.
     */
    public static final String EXTRA_RACK_ID = "rack_id";

    public static Intent intent(Context context) {
        return new Intent(context, RackMoveActivity.class);
    }

    public static Intent intent(Context context, long rackId) {
        Intent intent = intent(context);
        intent.putExtra(EXTRA_RACK_ID, rackId);
        return intent;
    }

    /**
     * Passes several ids at once under the "rack_ids" key as a long array.
     */
    public static Intent intent(Context context, long[] rackIds) {
        Intent intent = intent(context);
        intent.putExtra("rack_ids", rackIds);
        return intent;
    }

    private Spinner spinnerLocation;

    @Override
    protected int titleRes() {
        return R.string.action_move;
    }

    @Override
    protected int hintRes() {
        return R.string.rack_move_batch_hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, so the base class's setup has already run.
        spinnerLocation = findViewById(R.id.spinnerLocation);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.RACK_LOCATIONS, null);
    }

    @Override
    protected boolean showLocationBlock() {
        return true;
    }

    @Override
    protected void onSubmit() {
        String location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        // An empty selection shows a toast and never reaches the repository.
        if (location.isEmpty()) {
            Toast.makeText(this, R.string.barrel_location_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Moves every id from selectedIds to one location; the screen reports the outcome only
        // when the callback returns.
        repo.moveRacks(selectedIds(), location, result -> {
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the message carries the number of moved racks
            int count = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.rack_moved_ok, count), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
