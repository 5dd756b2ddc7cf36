/*
 * EditableListActivity is the base for a settings screen that edits one stored list. A subclass
 * supplies the rows, the add dialog and the removal, and calls setUpList from onCreate once it has
 * read its intent. setUpList builds the layout, toolbar, adapter and search box, then loads the
 * rows once. After that, every change goes through reload, which hands rows() to the adapter again
 * and refreshes the count and the empty view. A row tap only opens a confirmation, and only its
 * delete button calls remove and then reload. nameField and dialogForm give subclasses the pieces
 * to build their add dialog.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/**
 * A settings screen over activity_entity_list that edits one stored list: search, a count, an add
 * button in the toolbar and removal after a tap and a confirmation. Each row's tag is the name
 * {@link #remove} receives, so a tap removes exactly that entry.
 */
public abstract class EditableListActivity extends AppCompatActivity {

    /**
     * Created in setUpList, and reload and updateEmptyState both use it, so neither may run before
     * setUpList.
     */
    private SimpleRowAdapter adapter;
    private TextView resultCount;
    private TextView emptyView;

    /**
     * Read on every reload, so it must return the current stored entries. Each row's tag must be a
     * String, because the click handler casts it to one.
     */
    @NonNull
    protected abstract List<SimpleRowAdapter.Row> rows();

    /**
     * Wired to the toolbar's add button. Nothing here reloads afterwards, so a subclass must call
     * reload itself for a new entry to appear.
     */
    protected abstract void showAddDialog();

    /**
     * Called only from the confirmation's delete button, and reload follows it.
     */
    protected abstract void remove(@NonNull String name);

    /** Called from the subclass's onCreate once it has read its intent. */
    protected void setUpList(@NonNull String title, @NonNull String hint) {
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_entity_list);
        // EdgeToEdge lets content draw under the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.listRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // The add button shows and runs showAddDialog because showAdd is true and the method
        // reference is non-null. The hint becomes the toolbar subtitle, which is hidden when
        // empty.
        ToolbarHelper.bind(this, findViewById(R.id.toolbar), title, hint, true, this::showAddDialog);

        resultCount = findViewById(R.id.resultCount);
        emptyView = findViewById(R.id.emptyView);
        // These lists are not exported from here.
        findViewById(R.id.btnExport).setVisibility(View.GONE);

        // The cast relies on rows() tagging each row with its entry name as a String.
        adapter = new SimpleRowAdapter(row -> confirmRemove((String) row.tag));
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
                // The raw text goes to setQuery, which trims it. The clear button tests the
                // untrimmed text, so a query of only spaces still shows the button while every row
                // is listed.
                String q = s == null ? "" : s.toString();
                clearSearch.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                adapter.setQuery(q);
                // The count is read after filtering, so it reports the rows the query lets
                // through, not the stored total.
                updateEmptyState();
            }
        });
        // Setting empty text fires afterTextChanged, which resets the filter and hides this
        // button.
        clearSearch.setOnClickListener(v -> search.setText(""));

        reload();
    }

    protected void reload() {
        // submitRows applies the current query again, so after a delete the list stays filtered by
        // what the user typed.
        adapter.submitRows(rows());
        updateEmptyState();
    }

    private void updateEmptyState() {
        int count = adapter.getItemCount();
        resultCount.setText(getString(R.string.lookup_result_count, count));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    private void confirmRemove(@NonNull String name) {
        // The dialog's title is the entry name itself, so tapping "Oak" asks about "Oak".
        new MaterialAlertDialogBuilder(this)
                .setTitle(name)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    remove(name);
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @NonNull
    protected EditText nameField(@StringRes int hintRes) {
        EditText input = new EditText(this);
        input.setHint(hintRes);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return input;
    }

    /** R has no layout for the add dialog, so its fields are stacked in a padded column here. */
    @NonNull
    protected LinearLayout dialogForm(@NonNull View... fields) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels. At density 2.0 this gives 40 px on the sides, 20 px on top
        // and none at the bottom.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        for (View field : fields) {
            form.addView(field);
        }
        return form;
    }
}
