/*
 * Lists every wine module returned by CellarTraceRepository.modules() with its icon, its title and
 * a switch, and saves each switch change through AppPreferences as that module's visibility. Each
 * bind reads the switch state from AppPreferences, and the adapter keeps no checked state of its
 * own. The switch refuses to turn off the last visible module.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.data.AppPreferences;
import au.dralatro.nicolas.prowineflow.cellartrace.data.CellarTraceRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

/** Sichtbarkeit der Weinbereiche steuern (mind. einer bleibt sichtbar). */
public class ViewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_views);

        // Pads the root by the system bar insets, because EdgeToEdge lets the content draw behind
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.viewsRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), getString(R.string.settings_views),
                null, false, null);

        RecyclerView rv = findViewById(R.id.viewsRecycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new VisibilityAdapter(CellarTraceRepository.modules()));
    }

    private class VisibilityAdapter
            extends RecyclerView.Adapter<VisibilityAdapter.Holder> {

        private final List<WineModule> modules;

        VisibilityAdapter(List<WineModule> modules) {
            // Copies the list, so the row count and order stay fixed even if the caller's list
            // changes later.
            this.modules = new ArrayList<>(modules);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_visibility, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            WineModule module = modules.get(position);
            holder.icon.setImageResource(module.iconRes);
            holder.title.setText(module.titleRes);
            // Removes the previous listener first. A recycled holder still carries the lambda of
            // its former module, and setChecked would fire it and write this row's state under
            // that other module's id.
            holder.sw.setOnCheckedChangeListener(null);
            holder.sw.setChecked(AppPreferences.isModuleVisible(ViewsActivity.this, module.id));

            holder.sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The count is read before anything is written. With two visible modules one may
                // be turned off (size 2), but turning off the last one (size 1) is refused.
                // Checking the switch again calls this listener with isChecked true, which saves
                // the module as visible.
                if (!isChecked && AppPreferences.getVisibleModuleIds(ViewsActivity.this).size() <= 1) {
                    buttonView.setChecked(true);
                    Toast.makeText(ViewsActivity.this, R.string.views_keep_one,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                AppPreferences.setModuleVisible(ViewsActivity.this, module.id, isChecked);
            });
        }

        @Override
        public int getItemCount() {
            return modules.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final MaterialSwitch sw;

            Holder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.moduleIcon);
                title = itemView.findViewById(R.id.moduleTitle);
                sw = itemView.findViewById(R.id.moduleSwitch);
            }
        }
    }
}
