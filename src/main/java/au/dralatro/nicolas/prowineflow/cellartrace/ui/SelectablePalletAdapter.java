package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A pallet list with a checkbox per row. Selection is kept as pallet ids, so it survives reloads of
 * the same pallets.
 */
public class SelectablePalletAdapter extends RecyclerView.Adapter<SelectablePalletAdapter.Holder> {

    public interface Listener {
        void onPalletClick(@NonNull Pallet pallet);
        void onSelectionChanged(int selectedCount);
    }

    private final List<Pallet> items = new ArrayList<>();
    private final Set<Long> selectedIds = new HashSet<>();
    private final Listener listener;

    public SelectablePalletAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void submit(@NonNull List<Pallet> pallets) {
        items.clear();
        items.addAll(pallets);
        // Drops selections for pallets no longer listed.
        selectedIds.retainAll(idsOf(pallets));
        notifyDataSetChanged();
        // Fired on every submit, even when the count is unchanged.
        listener.onSelectionChanged(selectedIds.size());
    }

    @NonNull
    public List<Long> getSelectedIds() {
        return new ArrayList<>(selectedIds);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public boolean areAllSelected() {
        // False for an empty list. The size test relies on selectedIds holding only listed ids.
        return !items.isEmpty() && selectedIds.size() == items.size();
    }

    public void setAllSelected(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (Pallet item : items) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    private static Set<Long> idsOf(List<Pallet> pallets) {
        Set<Long> ids = new HashSet<>();
        for (Pallet pallet : pallets) {
            ids.add(pallet.id);
        }
        return ids;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the barrel row layout, the one selectable row layout the app has.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectable_barrel, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Pallet pallet = items.get(position);
        // Falls back to the QR code when the name is blank.
        String title = pallet.name == null || pallet.name.trim().isEmpty() ? pallet.qrCode : pallet.name.trim();
        holder.title.setText(title);
        holder.subtitle.setText(subtitleOf(pallet));
        // Detached before setChecked, so a recycled row does not change another pallet's selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedIds.contains(pallet.id));
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(pallet.id);
            } else {
                selectedIds.remove(pallet.id);
            }
            listener.onSelectionChanged(selectedIds.size());
        });
        // A content tap reports the pallet. Selection changes only through the checkbox.
        holder.content.setOnClickListener(v -> listener.onPalletClick(pallet));
    }

    @NonNull
    private static String subtitleOf(@NonNull Pallet pallet) {
        // Joins the non-blank parts with " · ", e.g. "P12", type "Euro" and a blank location give "P12 · Euro".
        StringBuilder sb = new StringBuilder();
        appendPart(sb, pallet.qrCode);
        appendPart(sb, pallet.type);
        appendPart(sb, pallet.location);
        appendPart(sb, pallet.client);
        return sb.toString();
    }

    private static void appendPart(@NonNull StringBuilder sb, @Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" · ");
        }
        sb.append(value.trim());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final View content;
        final TextView title;
        final TextView subtitle;

        Holder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.rowCheck);
            content = itemView.findViewById(R.id.rowContent);
            title = itemView.findViewById(R.id.rowTitle);
            subtitle = itemView.findViewById(R.id.rowSubtitle);
        }
    }
}
