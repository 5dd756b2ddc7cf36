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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A record list with a checkbox per row, for the tank, rack, wine and pallet screens. Selection
 * is kept as record ids, so it survives reloads of the same records.
 */
public abstract class SelectableRowAdapter<E> extends RecyclerView.Adapter<SelectableRowAdapter.Holder> {

    private final List<E> items = new ArrayList<>();
    private final Set<Long> selectedIds = new HashSet<>();

    protected abstract long idOf(@NonNull E item);

    /** The record's name, or its QR code when the name is blank. */
    @NonNull
    protected abstract String titleOf(@NonNull E item);

    @NonNull
    protected abstract String subtitleOf(@NonNull E item);

    protected abstract void onItemClick(@NonNull E item);

    protected abstract void onSelectionChanged(int selectedCount);

    public void submit(@NonNull List<E> records) {
        items.clear();
        items.addAll(records);
        // Drops selections for records no longer listed.
        Set<Long> listed = new HashSet<>();
        for (E item : records) {
            listed.add(idOf(item));
        }
        selectedIds.retainAll(listed);
        notifyDataSetChanged();
        // Fired on every submit, even when the count is unchanged.
        onSelectionChanged(selectedIds.size());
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
            for (E item : items) {
                selectedIds.add(idOf(item));
            }
        }
        notifyDataSetChanged();
        onSelectionChanged(selectedIds.size());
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
        E item = items.get(position);
        long id = idOf(item);
        holder.title.setText(titleOf(item));
        holder.subtitle.setText(subtitleOf(item));
        // Detached before setChecked, so a recycled row does not change another record's selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedIds.contains(id));
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(id);
            } else {
                selectedIds.remove(id);
            }
            onSelectionChanged(selectedIds.size());
        });
        // A content tap reports the record. Selection changes only through the checkbox.
        holder.content.setOnClickListener(v -> onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Joins the non-blank parts with " · ", e.g. "T4", a blank location and "Shiraz" give "T4 · Shiraz". */
    @NonNull
    protected static String joinParts(@Nullable String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String value : parts) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(value.trim());
        }
        return sb.toString();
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
