/*
 * Shows the active barrels in a searchable list, where tapping a row or the toolbar action opens
 * the barrel editor. reload fetches active barrels from the repository on every resume, keeps them
 * in the barrels list, turns each into a row with a display title and a subtitle, and hands the
 * rows to the adapter. Search text goes to the adapter as a query. updateEmptyState reads the
 * adapter's item count after both a reload and each query change, so the result count and the
 * empty view follow what the adapter currently shows.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.barrel;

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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage barrels – browse, search, create and edit.
 */
public class BarrelListActivity extends AppCompatActivity {

    private AssetRepository repo;
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;
    /**
     * Holds the last loaded barrels; reload clears it before adding, so repeated resumes do not
     * duplicate entries. The adapter is given rows built from it, not the list itself.
     */
    private final List<Barrel> barrels = new ArrayList<>();

    public static Intent intent(Context context) {
        return new Intent(context, BarrelListActivity.class);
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

        // The trailing lambda is the toolbar's create action; it opens the editor with id 0L,
        // while row taps pass a stored barrel id.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.module_barrels),
                getString(R.string.hub_barrels_subtitle),
                true,
                () -> startActivity(BarrelEditActivity.createIntent(this, 0L, null)));

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // No export for barrels
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // Each row carries its Barrel as the tag. The instanceof check skips a row whose tag is
        // null or of another type, and the barrel's id is what the editor receives.
        adapter = new SimpleRowAdapter(row -> {
            if (row.tag instanceof Barrel) {
                startActivity(BarrelEditActivity.createIntent(this,
                        ((Barrel) row.tag).id, null));
            }
        });
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        EditText search = findViewById(R.id.searchInput);
        ImageButton clearSearch = findViewById(R.id.btnClearSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as empty text, so the clear button hides and the
                // query becomes the empty string.
                String q = s == null ? "" : s.toString();
                clearSearch.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                // updateEmptyState then reads getItemCount after the query is set, so the count
                // reflects the rows the adapter holds under the new query.
                adapter.setQuery(q);
                updateEmptyState();
            }
        });
        // setText fires afterTextChanged, which hides this button again and resets the query to
        // empty.
        clearSearch.setOnClickListener(v -> search.setText(""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        repo.getActiveBarrels(list -> {
            barrels.clear();
            barrels.addAll(list);
            List<SimpleRowAdapter.Row> rows = new ArrayList<>();
            for (Barrel b : barrels) {
                // The title comes from displayName with the barrel's name and QR code as inputs;
                // the QR code may also appear in the subtitle.
                String title = AssetRepository.displayName(b.name, b.qrCode);
                String subtitle = buildSubtitle(b);
                rows.add(new SimpleRowAdapter.Row(title, subtitle, b));
            }
            adapter.submitRows(rows);
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        // For example, with 12 items the count text is formatted with 12 and the empty view hides;
        // with 0 items the empty view shows.
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @NonNull
    private static String buildSubtitle(@NonNull Barrel b) {
        StringBuilder sb = new StringBuilder();
        if (b.qrCode != null && !b.qrCode.isEmpty()) sb.append(b.qrCode);
        if (b.location != null && !b.location.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(b.location);
        }
        return sb.toString();
    }
}
