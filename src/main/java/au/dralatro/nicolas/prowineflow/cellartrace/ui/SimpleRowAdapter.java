package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of title/subtitle rows with a search filter. Each row can carry a tag (the record it
 * shows) that the click listener reads back.
 */
public class SimpleRowAdapter extends RecyclerView.Adapter<SimpleRowAdapter.Holder> {

    public interface OnRowClickListener {
        void onRowClick(@NonNull Row row);
    }

    public static class Row {
        public final String title;
        public final String subtitle;
        @Nullable
        public final Object tag;

        public Row(String title, String subtitle) {
            this(title, subtitle, null);
        }

        public Row(String title, String subtitle, @Nullable Object tag) {
            this.title = title;
            this.subtitle = subtitle;
            this.tag = tag;
        }
    }

    private final List<Row> allRows = new ArrayList<>();
    private final List<Row> shownRows = new ArrayList<>();
    private final OnRowClickListener listener;
    private String query = "";

    public SimpleRowAdapter(@NonNull OnRowClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rows and applies the current query again, so a reload keeps the search the
     * user typed.
     */
    public void submitRows(@NonNull List<Row> rows) {
        allRows.clear();
        allRows.addAll(rows);
        applyFilter();
    }

    /** Shows the rows whose title or subtitle contains the trimmed query, ignoring case. */
    public void setQuery(@Nullable String query) {
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    private void applyFilter() {
        shownRows.clear();
        for (Row row : allRows) {
            if (query.isEmpty() || contains(row.title) || contains(row.subtitle)) {
                shownRows.add(row);
            }
        }
        notifyDataSetChanged();
    }

    private boolean contains(@Nullable String text) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Row row = shownRows.get(position);
        holder.title.setText(row.title);
        // Rows without a subtitle show the title alone.
        boolean hasSubtitle = row.subtitle != null && !row.subtitle.isEmpty();
        holder.subtitle.setText(hasSubtitle ? row.subtitle : "");
        holder.subtitle.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> listener.onRowClick(row));
    }

    /** The number of rows the current query lets through. */
    @Override
    public int getItemCount() {
        return shownRows.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        Holder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.rowTitle);
            subtitle = itemView.findViewById(R.id.rowSubtitle);
        }
    }
}
