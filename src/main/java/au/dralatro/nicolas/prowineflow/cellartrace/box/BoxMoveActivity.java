/*
 * Moves the selected boxes to a location picked from a spinner, building on the shared batch-scan
 * screen in BoxBatchScanActivity. The overrides supply the title and hint and turn on the location
 * block. onCreate fills the spinner from the LOCATIONS lookup, and onSubmit checks the choice,
 * sends selectedIds and the target to repo.moveBoxes, and reports the outcome.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

public class BoxMoveActivity extends BoxBatchScanActivity {

    private Spinner spinnerLocation;

    public static Intent intent(Context context) {
        return new Intent(context, BoxMoveActivity.class);
    }

    public static Intent intent(Context context, long id) {
        Intent intent = intent(context);
        intent.putExtra("box_id", id);
        return intent;
    }

    public static Intent intent(Context context, long[] ids) {
        Intent intent = intent(context);
        intent.putExtra("box_ids", ids);
        return intent;
    }

    @Override
    protected int titleRes() {
        return R.string.action_move;
    }

    @Override
    protected int hintRes() {
        return R.string.box_move_hint;
    }

    @Override
    protected boolean showLocationBlock() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, whose layout has to be set before findViewById can find
        // the spinner.
        spinnerLocation = findViewById(R.id.spinnerLocation);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, null);
    }

    @Override
    protected void onSubmit() {
        String target = LookupSpinnerBinder.selectedValue(spinnerLocation);
        // An empty selection stops here, so the repository is never called without a target.
        if (target.isEmpty()) {
            Toast.makeText(this, R.string.box_location_required, Toast.LENGTH_SHORT).show();
            return;
        }
        repo.moveBoxes(selectedIds(), target, result -> {
            if (!result.ok) {
                // An empty failure message falls back to the location-required text.
                Toast.makeText(this, result.message.isEmpty() ? getString(R.string.box_location_required) : result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the message holds the number of moved boxes; for example "3" is parsed
            // and shown through box_moved_ok with 3. A message that is not a number would throw
            // NumberFormatException.
            Toast.makeText(this, getString(R.string.box_moved_ok, Integer.parseInt(result.message)), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
