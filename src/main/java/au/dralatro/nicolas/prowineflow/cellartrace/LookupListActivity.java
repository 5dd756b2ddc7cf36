/*
 * Edits the values of one LookupCategory through EditableListActivity's list framework. The
 * category travels as an enum name in the launch intent and is restored in onCreate before
 * setUpList runs. This screen supplies the rows, the add dialog and the removal, and LookupStore
 * keeps the values.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;

import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.EditableListActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.ui.SimpleRowAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for one lookup list: shows its values, adds one through the toolbar's add button
 * and removes one after a tap and a confirmation. The module screens' spinners read the same list.
 */
public class LookupListActivity extends EditableListActivity {

    /**
     * Extra key shared by intent() and onCreate.
     */
    private static final String EXTRA_CATEGORY = "lookup_category";

    private LookupCategory category;

    /**
     * The enum is stored by name and read back with valueOf, so renaming a constant breaks intents
     * built with the old name.
     */
    public static Intent intent(Context context, LookupCategory category) {
        Intent i = new Intent(context, LookupListActivity.class);
        i.putExtra(EXTRA_CATEGORY, category.name());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws when the extra is missing or unknown, so the screen must be opened
        // through intent(). category has to be set before setUpList, because rows() reads it.
        category = LookupCategory.valueOf(getIntent().getStringExtra(EXTRA_CATEGORY));
        setUpList(getString(category.titleRes), getString(R.string.lookup_manage_hint));
    }

    @NonNull
    @Override
    protected List<SimpleRowAdapter.Row> rows() {
        List<SimpleRowAdapter.Row> rows = new ArrayList<>();
        for (String value : LookupStore.getValues(this, category)) {
            rows.add(new SimpleRowAdapter.Row(value, "", value));
        }
        return rows;
    }

    @Override
    protected void showAddDialog() {
        EditText input = nameField(R.string.field_name);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.lookup_add)
                .setView(dialogForm(input))
                .setPositiveButton(R.string.add, (d, w) -> {
                    // Blank values and values already in the list are ignored.
                    LookupStore.addValue(this, category, input.getText().toString());
                    // Rebuilds the rows from the store, so the new value shows, or the list stays
                    // the same when the value was ignored.
                    reload();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void remove(@NonNull String value) {
        LookupStore.removeValue(this, category, value);
    }
}
