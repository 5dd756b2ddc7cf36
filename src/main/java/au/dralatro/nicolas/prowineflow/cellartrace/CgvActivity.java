/*
 * Opens the terms and conditions in an embedded WebView under a toolbar, loading the address held
 * in the cgv_url string. The screen needs no extras, so intent() is a plain launch intent. It does
 * not depend on any account state.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.ui.ToolbarHelper;

/** The terms and conditions page (cgv_url), reachable before registration is complete. */
public class CgvActivity extends AppCompatActivity {

    /**
     * Needs no extras, so any context may start it.
     */
    public static Intent intent(Context context) {
        return new Intent(context, CgvActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cgv);
        // Without this inset padding the WebView would draw under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.cgvRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ToolbarHelper.bind(this, findViewById(R.id.toolbar),
                getString(R.string.cgv_title), null, false, null);

        WebView web = findViewById(R.id.cgvWebView);
        // Links inside the terms stay in this view instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        // The page is loaded on every onCreate, so a recreated activity fetches it again rather
        // than restoring the previous scroll state.
        web.loadUrl(getString(R.string.cgv_url));
    }
}
