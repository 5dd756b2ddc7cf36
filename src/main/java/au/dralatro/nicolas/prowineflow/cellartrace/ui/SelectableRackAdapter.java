/*
 * SelectableRackAdapter adapts racks to the shared checkbox list. The base adapter asks it for
 * each rack's id, title and subtitle while binding, and it forwards row taps and selection counts
 * to the screen's Listener.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;

/** A rack list with a checkbox per row; selection is kept as rack ids. */
public class SelectableRackAdapter extends SelectableRowAdapter<Rack> {

    /**
     * The selection count arrives after each submit, select-all and checkbox toggle, so the screen
     * can keep a counter or buttons in step.
     */
    public interface Listener {
        void onRackClick(@NonNull Rack rack);
        void onSelectionChanged(int selectedCount);
    }

    private final Listener listener;

    public SelectableRackAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    protected long idOf(@NonNull Rack rack) {
        return rack.id;
    }

    @NonNull
    @Override
    protected String titleOf(@NonNull Rack rack) {
        return AssetRepository.displayName(rack.name, rack.qrCode);
    }

    @NonNull
    @Override
    protected String subtitleOf(@NonNull Rack rack) {
        // Only the QR code and the location are shown. If both are blank, the subtitle is empty.
        return joinParts(rack.qrCode, rack.location);
    }

    @Override
    protected void onItemClick(@NonNull Rack rack) {
        listener.onRackClick(rack);
    }

    @Override
    protected void onSelectionChanged(int selectedCount) {
        listener.onSelectionChanged(selectedCount);
    }
}
