/*
 * Batch-scan screen that records a move of the selected pallets to a chosen location. It supplies
 * the base class's title, hint and location-block hooks, fills the location spinner in onCreate,
 * and handles submit. Submit checks that a location is chosen, then calls repo.movePallets with
 * selectedIds(). On success it reports the count and closes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.LookupSpinnerBinder;

/**
 * Enregistre un mouvement des palettes scannées vers un nouvel emplacement.
 */
public class PalletMoveActivity extends PalletBatchScanActivity {

    public static Intent intent(Context context) {
        return new Intent(context, PalletMoveActivity.class);
    }

    public static Intent intent(Context context, long palletId) {
        Intent intent = intent(context);
        // The literal key "pallet_id" is the same string as PalletHistoryActivity.EXTRA_PALLET_ID.
        intent.putExtra("pallet_id", palletId);
        return intent;
    }

    private Spinner spinnerLocation;

    @Override
    protected int titleRes() {
        return R.string.action_move;
    }

    @Override
    protected int hintRes() {
        return R.string.pallet_move_hint;
    }

    @Override
    protected boolean showLocationBlock() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no content view itself, so findViewById below works only after
        // super.onCreate has run.
        super.onCreate(savedInstanceState);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        LookupSpinnerBinder.populate(this, spinnerLocation, LookupCategory.LOCATIONS, null);
    }

    @Override
    protected void onSubmit() {
        String location = LookupSpinnerBinder.selectedValue(spinnerLocation);
        // An empty selection stops here with a toast and makes no repository call.
        if (location.isEmpty()) {
            Toast.makeText(this, R.string.pallet_location_required, Toast.LENGTH_SHORT).show();
            return;
        }
        repo.movePallets(selectedIds(), location, result -> {
            if (!result.ok) {
                // A failure with an empty message falls back to the location-required text.
                String msg = result.message.isEmpty()
                        ? getString(R.string.pallet_location_required)
                        : result.message;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the message must hold the moved count as a decimal string. For example,
            // "3" is parsed to 3 and formatted into the toast before the screen closes.
            int count = Integer.parseInt(result.message);
            Toast.makeText(this, getString(R.string.pallet_moved_ok, count), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
