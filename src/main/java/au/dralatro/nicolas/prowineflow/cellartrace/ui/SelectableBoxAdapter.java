/*
 * Lists boxes as checkable rows and keeps the selected box ids in a set the adapter owns. submit
 * replaces the rows and keeps only selected ids still present; setAllSelected and setSelectedIds
 * rebuild that set from the current rows; a checkbox tap adds or removes one id. Every change
 * reports the new count through Listener.onSelectionChanged, and a tap on the row body goes to
 * onBoxClick. Rows use the item_selectable_barrel layout and its view ids.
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectableBoxAdapter extends RecyclerView.Adapter<SelectableBoxAdapter.Holder> {

    public interface Listener {
        void onBoxClick(@NonNull Box box);
        void onSelectionChanged(int selectedCount);
    }

    /**
     * Own copy of the rows, replaced only by submit.
     */
    private final List<Box> items = new ArrayList<>();
    /**
     * Selected box ids; submit and setSelectedIds limit them to ids of the current rows.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private final Listener listener;

    public SelectableBoxAdapter(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void submit(@NonNull List<Box> boxes) {
        items.clear();
        items.addAll(boxes);
        // E.g. selection {2, 5} with new boxes 5 and 8 becomes {5}; the listener hears the count
        // even when it is unchanged.
        selectedIds.retainAll(idsOf(boxes));
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    @NonNull
    public List<Long> getSelectedIds() {
        // Returned as a new list, so changes to it leave the selection as it is; order follows the
        // HashSet and is not defined.
        return new ArrayList<>(selectedIds);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public boolean areAllSelected() {
        // Needs a non-empty list, then compares the set size with the row count.
        return !items.isEmpty() && selectedIds.size() == items.size();
    }

    public void setAllSelected(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (Box item : items) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    /**
     * null clears everything; otherwise only ids belonging to a current box are kept.
     */
    public void setSelectedIds(@Nullable Set<Long> ids) {
        selectedIds.clear();
        if (ids == null) {
            notifyDataSetChanged();
            listener.onSelectionChanged(selectedIds.size());
            return;
        }
        for (Box item : items) {
            if (ids.contains(item.id)) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selectedIds.size());
    }

    private static Set<Long> idsOf(List<Box> boxes) {
        Set<Long> ids = new HashSet<>();
        for (Box box : boxes) {
            ids.add(box.id);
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
        Box box = items.get(position);
        // Falls back to the QR code when the name is missing or blank.
        String title = box.name == null || box.name.trim().isEmpty() ? box.qrCode : box.name.trim();
        holder.title.setText(title);
        holder.subtitle.setText(subtitleOf(box));
        // Removing the previous handler first means setChecked cannot toggle the id of the box
        // this recycled row last showed.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedIds.contains(box.id));
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(box.id);
            } else {
                selectedIds.remove(box.id);
            }
            // Only the count is reported; the list is not rebound on a checkbox change.
            listener.onSelectionChanged(selectedIds.size());
        });
        holder.content.setOnClickListener(v -> listener.onBoxClick(box));
    }

    @NonNull
    private static String subtitleOf(@NonNull Box box) {
        // Same joining as the barrel list but ending with carton type, e.g. QR code X-4, location
        // Bay 2 and blank wine and carton give "X-4 · Bay 2".
        StringBuilder sb = new StringBuilder();
        appendPart(sb, box.qrCode);
        appendPart(sb, box.location);
        appendPart(sb, box.wine);
        appendPart(sb, box.cartonType);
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
