/*
 * Displays a list of dashboard KPI entries in a RecyclerView, one inflated item_kpi row per entry.
 * onCreateViewHolder inflates a row and its holder looks up the three text views once;
 * onBindViewHolder then fills value, label and hint from the entry at that position. The adapter
 * keeps the list it is given rather than a copy, so changes to that list show only after the
 * caller notifies the adapter.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DashboardKpi;

import java.util.List;

public class KpiAdapter extends RecyclerView.Adapter<KpiAdapter.KpiViewHolder> {

    private final List<DashboardKpi> items;

    public KpiAdapter(List<DashboardKpi> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public KpiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kpi, parent, false);
        return new KpiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KpiViewHolder holder, int position) {
        DashboardKpi item = items.get(position);
        holder.value.setText(item.value);
        holder.label.setText(item.labelRes);
        holder.hint.setText(item.hintRes);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class KpiViewHolder extends RecyclerView.ViewHolder {

        final TextView value;
        final TextView label;
        final TextView hint;

        KpiViewHolder(@NonNull View itemView) {
            super(itemView);
            // Lookups run once per holder, so every later bind reuses these references instead of
            // searching the row again.
            value = itemView.findViewById(R.id.kpiValue);
            label = itemView.findViewById(R.id.kpiLabel);
            hint = itemView.findViewById(R.id.kpiHint);
        }
    }
}
