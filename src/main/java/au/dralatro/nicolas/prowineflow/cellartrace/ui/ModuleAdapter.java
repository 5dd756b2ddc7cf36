/*
 * Shows the app's modules as clickable rows, each with an icon, a title and a subtitle taken from
 * the module's resource ids. The adapter holds the caller's list and one OnModuleClickListener;
 * onBindViewHolder fills a row and attaches a click handler that reports the module bound to that
 * row at that moment.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;

import java.util.List;

public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ModuleViewHolder> {

    /**
     * Callback for a tapped row, receiving the module shown in it.
     */
    public interface OnModuleClickListener {
        void onModuleClick(@NonNull WineModule module);
    }

    private final List<WineModule> items;
    private final OnModuleClickListener listener;

    public ModuleAdapter(List<WineModule> items, OnModuleClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ModuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_module, parent, false);
        return new ModuleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ModuleViewHolder holder, int position) {
        WineModule item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.titleRes);
        holder.subtitle.setText(item.subtitleRes);
        // The handler is replaced on every bind, so a recycled row reports its current module
        // rather than the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onModuleClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ModuleViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        ModuleViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are found once per holder and reused on every bind.
            icon = itemView.findViewById(R.id.moduleIcon);
            title = itemView.findViewById(R.id.moduleTitle);
            subtitle = itemView.findViewById(R.id.moduleSubtitle);
        }
    }
}
