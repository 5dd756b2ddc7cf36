/*
 * SelectableTankAdapter adapts tanks to the shared checkbox list. The base adapter asks it for
 * each tank's id, title and subtitle while binding rows, and it passes row taps and every
 * selection-count change on to the screen's Listener.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;

/** A tank list with a checkbox per row; selection is kept as tank ids. */
public class SelectableTankAdapter extends SelectableRowAdapter<Tank> {

    /**
     * The selection count arrives after each submit, select-all and checkbox toggle, even when it
     * is unchanged.
     */
    public interface Listener {
        void onTankClick(@NonNull Tank tank);
        void onSelectionChanged(int selectedCount);
    }

    private final Listener listener;

    public SelectableTankAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    protected long idOf(@NonNull Tank tank) {
        return tank.id;
    }

    @NonNull
    @Override
    protected String titleOf(@NonNull Tank tank) {
        return AssetRepository.displayName(tank.name, tank.qrCode);
    }

    @NonNull
    @Override
    protected String subtitleOf(@NonNull Tank tank) {
        // The order is QR code, location, wine, batch. Blank parts are skipped, so an empty tank
        // shows only its QR code and location.
        return joinParts(tank.qrCode, tank.location, tank.wine, tank.batch);
    }

    @Override
    protected void onItemClick(@NonNull Tank tank) {
        listener.onTankClick(tank);
    }

    @Override
    protected void onSelectionChanged(int selectedCount) {
        listener.onSelectionChanged(selectedCount);
    }
}
