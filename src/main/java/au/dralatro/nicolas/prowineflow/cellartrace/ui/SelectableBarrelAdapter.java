/*
 * Shows barrels as checkable rows and tracks which are selected by id. submit copies the incoming
 * list and drops selected ids no longer present; setAllSelected and setSelectedIds rebuild the
 * selection against the current rows; a checkbox tap adds or removes one id. Each of these reports
 * the new count through Listener.onSelectionChanged, while tapping the row body calls
 * onBarrelClick. Selection lives only in this adapter, so callers read it with getSelectedIds or
 * getSelectedCount.
 */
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectableBarrelAdapter extends RecyclerView.Adapter<SelectableBarrelAdapter.Holder> {

    public interface Listener {
        void onBarrelClick(@NonNull Barrel barrel);
        void onSelectionChanged(int selectedCount);
    }

    /**
     * Own copy of the rows, filled only by submit.
     */
    private final List<Barrel> items = new ArrayList<>();
    /**
     * Selected barrel ids; submit and setSelectedIds limit them to ids of barrels in items.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private final Listener listener;

    public SelectableBarrelAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void submit(@NonNull List<Barrel> barrels) {
        items.clear();
        items.addAll(barrels);
        // Pruning keeps, e.g., selection {3, 7} as {7} when the new list holds barrels 7 and 9;
        // the count is then reported even if unchanged.
        selectedIds.retainAll(idsOf(barrels));
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    @NonNull
    public List<Long> getSelectedIds() {
        // A new list, so callers cannot change the selection through it; HashSet iteration gives
        // no defined order.
        return new ArrayList<>(selectedIds);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public boolean areAllSelected() {
        // Compares counts, and an empty list returns false.
        return !items.isEmpty() && selectedIds.size() == items.size();
    }

    public void setAllSelected(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (Barrel item : items) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    /**
     * Ids that match no current barrel are ignored, and null clears the selection.
     */
    public void setSelectedIds(@Nullable Set<Long> ids) {
        selectedIds.clear();
        if (ids == null) {
            notifyDataSetChanged();
            listener.onSelectionChanged(selectedIds.size());
            return;
        }
        for (Barrel item : items) {
            if (ids.contains(item.id)) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    private static Set<Long> idsOf(List<Barrel> barrels) {
        Set<Long> ids = new HashSet<>();
        for (Barrel barrel : barrels) {
            ids.add(barrel.id);
        }
        return ids;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectable_barrel, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Barrel barrel = items.get(position);
        // A missing or blank name falls back to the QR code.
        String title = barrel.name == null || barrel.name.trim().isEmpty() ? barrel.qrCode : barrel.name.trim();
        holder.title.setText(title);
        holder.subtitle.setText(subtitleOf(barrel));
        // Detaching first stops setChecked from firing the handler left by the barrel this
        // recycled row showed before, which would change that barrel's selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedIds.contains(barrel.id));
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(barrel.id);
            } else {
                selectedIds.remove(barrel.id);
            }
            // A checkbox change reports the count without rebinding the list.
            listener.onSelectionChanged(selectedIds.size());
        });
        holder.content.setOnClickListener(v -> listener.onBarrelClick(barrel));
    }

    @NonNull
    private static String subtitleOf(@NonNull Barrel barrel) {
        // Joins the non-blank parts with " · ", e.g. QR code B-12, no location, wine Shiraz and
        // blank batch give "B-12 · Shiraz".
        StringBuilder sb = new StringBuilder();
        appendPart(sb, barrel.qrCode);
        appendPart(sb, barrel.location);
        appendPart(sb, barrel.wine);
        appendPart(sb, barrel.batch);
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
