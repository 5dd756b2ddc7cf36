package au.dralatro.nicolas.prowineflow.cellartrace;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Locale;

/**
 * Picks the app's language: the device's own, or one the app ships strings for. AppCompat applies
 * it to every screen and keeps it for the next launch (the system does on Android 13+, the
 * autoStoreLocales service entry in the manifest does before).
 */
public class LanguageActivity extends AppCompatActivity {

    /** One tag per values folder with the app's strings; values/ is English. */
    private static final String[] LANGUAGES = {"en"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_language);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.languageRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.settings_language), null, false, null);

        RadioGroup group = findViewById(R.id.languageGroup);
        // An empty list means no app language is set, so the device's language applies.
        LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
        String currentLanguage = current.isEmpty() ? "" : current.get(0).getLanguage();

        addChoice(group, getString(R.string.language_system), "", currentLanguage.isEmpty());
        for (String tag : LANGUAGES) {
            Locale locale = Locale.forLanguageTag(tag);
            // Each language is named in itself, so it can be found whatever the current language.
            String name = locale.getDisplayName(locale);
            name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            addChoice(group, name, tag, tag.equals(currentLanguage));
        }
        // Attached after the initial check, so showing the current choice applies nothing.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            View chosen = g.findViewById(checkedId);
            if (chosen == null) return;
            String tag = (String) chosen.getTag();
            AppCompatDelegate.setApplicationLocales(tag.isEmpty()
                    ? LocaleListCompat.getEmptyLocaleList()
                    : LocaleListCompat.forLanguageTags(tag));
        });
    }

    private void addChoice(RadioGroup group, String label, String tag, boolean checked) {
        MaterialRadioButton button = new MaterialRadioButton(this);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTag(tag);
        group.addView(button);
        if (checked) {
            group.check(button.getId());
        }
    }
}
