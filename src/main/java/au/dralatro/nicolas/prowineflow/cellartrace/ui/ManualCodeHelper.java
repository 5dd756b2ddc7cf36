/*
 * Wires a text field and an enter button so a typed code is handed to a callback. The button click
 * and the keyboard action run the same submit step, which trims the text, shows a short message
 * when it is empty, and otherwise clears the field before passing the code on. bind(Activity)
 * starts the lookup from the activity's content view.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.android.material.textfield.TextInputEditText;

import java.util.function.Consumer;

public final class ManualCodeHelper {

    private ManualCodeHelper() {}

    public static void bind(@NonNull Activity activity, @NonNull Consumer<String> onCode) {
        bind(activity.findViewById(android.R.id.content), onCode);
    }

    public static void bind(@Nullable View root, @NonNull Consumer<String> onCode) {
        if (root == null) {
            return;
        }
        TextInputEditText input = root.findViewById(R.id.inputManualCode);
        View button = root.findViewById(R.id.btnEnterCode);
        // Screens lacking either view get no listeners and no error.
        if (input == null || button == null) {
            return;
        }
        Runnable submit = () -> {
            String code = textOf(input);
            if (code.isEmpty()) {
                Toast.makeText(root.getContext(), R.string.enter_code_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // The field is cleared before the callback runs, so any text the callback puts there
            // is kept.
            input.setText("");
            onCode.accept(code);
        };
        button.setOnClickListener(v -> submit.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-down Enter event counts, so a hardware Enter that also sends key-up
            // submits once; returning true marks the action handled.
            boolean enterPressed = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || enterPressed) {
                submit.run();
                return true;
            }
            return false;
        });
    }

    @NonNull
    private static String textOf(@NonNull TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
