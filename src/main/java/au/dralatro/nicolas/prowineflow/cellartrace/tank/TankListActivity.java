/*
 * Lists the active tanks with a live text filter and opens the tank editor when a row is tapped or
 * the toolbar action is used. Each resume reloads the tanks from the repository, rebuilds the rows
 * with each Tank as its row tag, and passes them to the adapter. Search text goes to the adapter's
 * query, and after both a reload and a query change the count label and empty view are recomputed
 * from the adapter's item count.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class TankListActivity extends AppCompatActivity {

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    /**
     * Cleared and refilled on every reload; rows hold the same Tank objects as tags, which the
     * click handler reads back.
     */
    private final List<Tank> tanks = new ArrayList<>();
    private TextView resultCount;
    private TextView emptyView;

    public static Intent intent(Context context) {
        return new Intent(context, TankListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // The true flag and callback give the toolbar an action that opens the editor with id 0L
        // for a new tank.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_tanks),
                getString(R.string.hub_tanks_subtitle),
                true,
                () -> startActivity(TankEditActivity.createIntent(this, 0L, null)));

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // The export button is hidden on this screen.
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // The tag is type-checked before the cast, so a row without a Tank tag ignores the tap.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Tank) {
                startActivity(TankEditActivity.createIntent(this, ((Tank) row.tag).id, null));
            }
        });

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText search = findViewById(R.id.searchInput);
        ImageButton clearSearch = findViewById(R.id.btnClearSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // A null Editable counts as empty; the clear button shows only while the query has
            // text.
            @Override
            public void afterTextChanged(Editable s) {
                String query = s == null ? "" : s.toString();
                clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(query);
                // The count is refreshed after setQuery so the label and empty view follow the
                // query just applied.
                updateEmptyState();
            }
        });
        // Setting empty text fires afterTextChanged, which resets the query, hides this button and
        // refreshes the count.
        clearSearch.setOnClickListener(v -> search.setText(""));
    }

    /**
     * Reloading on each resume shows changes made in TankEditActivity when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        repo.getActiveTanks(list -> {
            tanks.clear();
            tanks.addAll(list);
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Tank tank : tanks) {
                String title = AssetRepository.displayName(tank.name, tank.qrCode);
                String subtitle = buildSubtitle(tank);
                rows.add(new SimpleRowAdapter.Row(title, subtitle, tank));
            }
            adapter.submitRows(rows);
            updateEmptyState();
        });
    }

    /**
     * Uses the adapter's item count rather than the size of tanks, so after a query the label
     * reports the adapter's current count, not the full list size.
     */
    private void updateEmptyState() {
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the non-empty fields with " · " and adds " L" after the size, so qr "T01", location
     * "Shed A" and size "5000" give "T01 · Shed A · 5000 L". Missing fields drop out with their
     * separator, and a tank with none of the three gives an empty string.
     */
    private static String buildSubtitle(Tank tank) {
        StringBuilder sb = new StringBuilder();
        if (tank.qrCode != null && !tank.qrCode.isEmpty()) {
            sb.append(tank.qrCode);
        }
        if (tank.location != null && !tank.location.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(tank.location);
        }
        if (tank.sizeL != null && !tank.sizeL.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(tank.sizeL).append(" L");
        }
        return sb.toString();
    }
}
