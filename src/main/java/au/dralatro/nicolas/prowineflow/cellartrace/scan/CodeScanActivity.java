/*
 * Runs one camera scan and hands its text back to the caller. onCreate checks the camera
 * permission and asks for it through permissionLauncher when needed. Either path ends in
 * startScanner, which opens ZXing's capture screen. onActivityResult parses that screen's result:
 * on a hit it beeps and returns the trimmed text under EXTRA_CODE with RESULT_OK, otherwise it
 * sets RESULT_CANCELED, and it finishes either way. onDestroy releases the tone generator created
 * in onCreate.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Generic single-shot code scanner built on ZXing's {@link IntentIntegrator}.
 * Any scanned content is returned to the caller, trimmed, as {@link #EXTRA_CODE}.
 *
 * The prompt is only a caller hint; this activity itself accepts any scanned
 * content.
 */
public class CodeScanActivity extends AppCompatActivity {

    /**
     * Result extra key; callers read the trimmed scan text under it when the result is RESULT_OK.
     */
    public static final String EXTRA_CODE = "scanned_code";
    /** Optional prompt override (defaults to the generic camera prompt). */
    public static final String EXTRA_PROMPT = "scan_prompt";

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A denial cancels and closes the screen with no result data.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) startScanner();
                else { setResult(RESULT_CANCELED); finish(); }
            });

    private ToneGenerator toneGenerator;
    /**
     * Set on the first startScanner call, so a second call on this instance opens no second
     * capture screen.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the confirmation pip in onActivityResult, because the scanner's own beep is turned
        // off below.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // Recreated (on rotation, say): the scanner or permission request the first instance
        // opened is still showing, and its result comes back to this instance.
        if (savedInstanceState != null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startScanner() {
        if (launched) return;
        launched = true;
        String prompt = getIntent().getStringExtra(EXTRA_PROMPT);
        // A missing prompt extra and an empty one both fall back to the generic string resource.
        if (prompt == null || prompt.isEmpty()) prompt = getString(R.string.scan_camera_prompt);

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(prompt);
        integrator.setBeepEnabled(false);
        // Orientation is left unlocked so the capture screen can rotate with the device.
        integrator.setOrientationLocked(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for a request that isn't ZXing's scan. A cancelled scan
        // gives a non-null result whose contents are null.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                // Tone failures are swallowed, so a sound problem doesn't stop the code from being
                // returned.
                try { toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150); } catch (Exception ignored) { }
                Intent out = new Intent();
                // Trimming means a scan of "  A12 " is returned as "A12".
                out.putExtra(EXTRA_CODE, result.getContents().trim());
                setResult(RESULT_OK, out);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return;
        }
        // Other requests go to the superclass, and the screen still closes, keeping whatever
        // result is set so far (RESULT_CANCELED by default).
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the generator's audio resources, then clears the field so nothing can use a
        // released generator.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }
}
