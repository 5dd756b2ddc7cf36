/*
 * Fills Spinner widgets with choice lists and reads the chosen value back as a plain string.
 * populate and populateCustom build a list that starts with a none placeholder, add the choices,
 * append the current value when it is missing, then select it; selectedValue maps that placeholder
 * back to an empty string, so the two work as a pair. populateRequired offers only the stored
 * lookup values with no placeholder. bindLabel sets a caption when its view exists.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import java.util.ArrayList;
import java.util.List;

public final class LookupSpinnerBinder {

    private LookupSpinnerBinder() {
    }

    /**
     * Does nothing when the root has no view with that id, so layouts without the caption can
     * share the same call.
     */
    public static void bindLabel(@NonNull View root, int labelViewId, @StringRes int labelRes) {
        TextView label = root.findViewById(labelViewId);
        if (label != null) {
            label.setText(labelRes);
        }
    }

    public static void populate(
            @NonNull Context context,
            @NonNull Spinner spinner,
            @NonNull LookupCategory category,
            @Nullable String currentValue
    ) {
        List<String> values = new ArrayList<>();
        values.add(context.getString(R.string.lookup_none));
        values.addAll(LookupStore.getValues(context, category));
        // A saved value that is no longer among the lookup values is appended so it stays visible
        // and selectable; the match ignores case and surrounding spaces, e.g. choices Oak and
        // Steel with current " clay " give None, Oak, Steel, clay.
        if (currentValue != null && !currentValue.trim().isEmpty() && !containsIgnoreCase(values, currentValue)) {
            values.add(currentValue.trim());
        }
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, values));
        // selectValue scans the list just built, so in the example above index 3 is selected,
        // while a current value of "oak" selects the existing Oak at index 1.
        selectValue(spinner, values, currentValue);
    }

    /**
     * With no placeholder the first lookup value becomes the selection; an empty lookup list
     * leaves the spinner without items, and selectedValue then returns "".
     */
    public static void populateRequired(@NonNull Context context, @NonNull Spinner spinner, @NonNull LookupCategory category) {
        List<String> values = new ArrayList<>(LookupStore.getValues(context, category));
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, values));
        if (!values.isEmpty()) {
            spinner.setSelection(0);
        }
    }

    public static void populateCustom(
            @NonNull Context context,
            @NonNull Spinner spinner,
            @Nullable List<String> values,
            @Nullable String currentValue
    ) {
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.lookup_none));
        if (values != null) {
            items.addAll(values);
        }
        if (currentValue != null && !currentValue.trim().isEmpty() && !containsIgnoreCase(items, currentValue)) {
            items.add(currentValue.trim());
        }
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items));
        selectValue(spinner, items, currentValue);
    }

    @NonNull
    public static String selectedValue(@NonNull Spinner spinner) {
        Object selected = spinner.getSelectedItem();
        if (selected == null) {
            return "";
        }
        String value = selected.toString().trim();
        // Comparing with the same lookup_none string placed at index 0 turns the placeholder into
        // "", the same result as no selection.
        if (value.isEmpty() || value.equals(spinner.getContext().getString(R.string.lookup_none))) {
            return "";
        }
        return value;
    }

    private static void selectValue(@NonNull Spinner spinner, @NonNull List<String> values, @Nullable String currentValue) {
        if (currentValue == null || currentValue.trim().isEmpty()) {
            spinner.setSelection(0);
            return;
        }
        String needle = currentValue.trim();
        for (int index = 0; index < values.size(); index++) {
            if (values.get(index).equalsIgnoreCase(needle)) {
                spinner.setSelection(index);
                return;
            }
        }
        // A value that matches no entry falls back to index 0.
        spinner.setSelection(0);
    }

    private static boolean containsIgnoreCase(@NonNull List<String> values, @NonNull String candidate) {
        for (String value : values) {
            if (value.equalsIgnoreCase(candidate.trim())) {
                return true;
            }
        }
        return false;
    }
}
