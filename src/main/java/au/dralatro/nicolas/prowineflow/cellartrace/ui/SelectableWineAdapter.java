/*
 * SelectableWineAdapter adapts wines to the shared checkbox list. The base adapter asks it for
 * each wine's id, title and subtitle while binding rows, and it passes row taps and every
 * selection-count change on to the screen's Listener.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;

/** A wine list with a checkbox per row; selection is kept as wine ids. */
public class SelectableWineAdapter extends SelectableRowAdapter<Wine> {

    /**
     * The selection count arrives after each submit, select-all and checkbox toggle, even when it
     * is unchanged.
     */
    public interface Listener {
        void onWineClick(@NonNull Wine wine);
        void onSelectionChanged(int selectedCount);
    }

    private final Listener listener;

    public SelectableWineAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    protected long idOf(@NonNull Wine wine) {
        return wine.id;
    }

    @NonNull
    @Override
    protected String titleOf(@NonNull Wine wine) {
        return AssetRepository.displayName(wine.name, wine.qrCode);
    }

    @NonNull
    @Override
    protected String subtitleOf(@NonNull Wine wine) {
        // The year is passed as text like the other parts. The order is QR code, year, colour,
        // grape varieties, with blank parts skipped.
        return joinParts(wine.qrCode, wine.year, wine.colour, wine.grapeVarieties);
    }

    @Override
    protected void onItemClick(@NonNull Wine wine) {
        listener.onWineClick(wine);
    }

    @Override
    protected void onSelectionChanged(int selectedCount) {
        listener.onSelectionChanged(selectedCount);
    }
}
