/*
 * SelectablePalletAdapter adapts pallets to the shared checkbox list. When a row binds,
 * SelectableRowAdapter asks this class for the pallet's id, title and subtitle. Row taps and
 * selection counts pass straight through to the screen's Listener.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;

/** A pallet list with a checkbox per row; selection is kept as pallet ids. */
public class SelectablePalletAdapter extends SelectableRowAdapter<Pallet> {

    /**
     * onSelectionChanged receives the count after each submit, select-all and checkbox toggle,
     * even when the count is unchanged.
     */
    public interface Listener {
        void onPalletClick(@NonNull Pallet pallet);
        void onSelectionChanged(int selectedCount);
    }

    private final Listener listener;

    public SelectablePalletAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    protected long idOf(@NonNull Pallet pallet) {
        return pallet.id;
    }

    @NonNull
    @Override
    protected String titleOf(@NonNull Pallet pallet) {
        return AssetRepository.displayName(pallet.name, pallet.qrCode);
    }

    @NonNull
    @Override
    protected String subtitleOf(@NonNull Pallet pallet) {
        // The order is QR code, type, location, client. Blank parts are left out, so a pallet with
        // only a QR code and a client shows those two.
        return joinParts(pallet.qrCode, pallet.type, pallet.location, pallet.client);
    }

    @Override
    protected void onItemClick(@NonNull Pallet pallet) {
        listener.onPalletClick(pallet);
    }

    @Override
    protected void onSelectionChanged(int selectedCount) {
        listener.onSelectionChanged(selectedCount);
    }
}
