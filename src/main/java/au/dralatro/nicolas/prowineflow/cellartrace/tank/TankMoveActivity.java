/*
 * Collects a location for the tanks gathered by the batch scan base class and moves them all there
 * in one repository call. The base class supplies the layout, the selected ids and the repository.
 * This subclass sets the title, hint and location block, fills the location spinner once the base
 * onCreate has made the views available, and handles submission.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

/** Moves tanks to a named location. */
public class TankMoveActivity extends TankBatchScanActivity {

    private Spinner spinnerLocation;

    public static Intent intent(Context c) {
        return new Intent(c, TankMoveActivity.class);
    }

    /**
     * The single-tank and multi-tank entry points pass ids under separate extra keys, "tank_id"
     * and "tank_ids".
     */
    public static Intent intent(Context c, long tankId) {
        Intent i = intent(c);
        i.putExtra("tank_id", tankId);
        return i;
    }

    public static Intent intent(Context c, long[] tankIds) {
        Intent i = intent(c);
        i.putExtra("tank_ids", tankIds);
        return i;
    }

    @Override
    protected int titleRes() {
        return R.string.action_move;
    }

    @Override
    protected int hintRes() {
        return R.string.tank_move_hint;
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
        String location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        // An empty selection stops here with a toast, so no move is requested without a location.
        if (location.isEmpty()) {
            Toast.makeText(this, R.string.barrel_location_required, Toast.LENGTH_SHORT).show();
            return;
        }
        repo.moveTanks(selectedIds(), location, result -> {
            // A failed result shows its message as a long toast and keeps the screen open for
            // another attempt.
            if (!result.ok) {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the message carries the number of tanks moved
            int n = Integer.parseInt(result.message);
            Toast.makeText(this,
                    getString(R.string.tank_moved_ok, n),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
