/*
 * Lists the active wines with live text filtering and opens the edit screen for a tapped row. Each
 * onResume reloads the wines from the repository, turns each one into a title and subtitle row,
 * and hands the rows to the adapter. The adapter holds the query and decides which rows are
 * visible, so both reload and the search watcher finish by calling updateEmptyState to bring the
 * count label and empty view in line with what is shown.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.wine;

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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class WineListActivity extends AppCompatActivity {

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    /**
     * Replaced wholesale on each reload; each row also carries its Wine as the tag used by the
     * click handler.
     */
    private final List<Wine> wines = new ArrayList<>();
    private TextView resultCount;
    private TextView emptyView;

    public static Intent intent(Context context) {
        return new Intent(context, WineListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        repo = new AssetRepository(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_wines), getString(R.string.hub_wines_subtitle),
                true, () -> startActivity(WineEditActivity.createIntent(this, 0L, null)));

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // The shared list layout has an export button that this screen hides.
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // Only rows whose tag is a Wine open the editor, and the wine's own id is passed so the
        // existing record is edited.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Wine) {
                startActivity(WineEditActivity.createIntent(this, ((Wine) row.tag).id, null));
            }
        });
        RecyclerView rv = findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        EditText search = findViewById(R.id.searchInput);
        ImageButton clear = findViewById(R.id.btnClearSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // A null Editable is treated as an empty query, which also hides the clear button.
                String query = s != null ? s.toString() : "";
                clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(query);
                updateEmptyState();
            }
        });
        // Setting empty text fires afterTextChanged, so the query reset, the hidden clear button
        // and the refreshed count all come from the watcher rather than from this handler.
        clear.setOnClickListener(v -> search.setText(""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume makes edits and new wines saved in the editor show up when the
        // user comes back.
        reload();
    }

    private void reload() {
        repo.getActiveWines(list -> {
            wines.clear();
            wines.addAll(list);
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Wine wine : wines) {
                // The title comes from the repository's displayName helper, which is given both
                // the name and the QR code.
                String title = AssetRepository.displayName(wine.name, wine.qrCode);
                String sub = buildSubtitle(wine);
                rows.add(new SimpleRowAdapter.Row(title, sub, wine));
            }
            adapter.submitRows(rows);
            // Must run after submitRows because the count is read from the adapter, not from
            // wines.
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        // Uses the adapter's count rather than wines' size, so the label and empty view follow
        // the current query.
        int n = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, n));
        emptyView.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the non-empty QR code, year, colour and grape varieties in that order with " · ",
     * adding the separator only when something is already written; for example code "A1", no year
     * and colour "Red" give "A1 · Red", and a wine with none of these gives "".
     */
    private static String buildSubtitle(Wine wine) {
        StringBuilder sb = new StringBuilder();
        if (wine.qrCode != null && !wine.qrCode.isEmpty()) sb.append(wine.qrCode);
        if (wine.year != null && !wine.year.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(wine.year);
        }
        if (wine.colour != null && !wine.colour.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(wine.colour);
        }
        if (wine.grapeVarieties != null && !wine.grapeVarieties.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(wine.grapeVarieties);
        }
        return sb.toString();
    }
}
