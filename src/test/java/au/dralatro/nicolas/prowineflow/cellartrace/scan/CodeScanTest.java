/*
 * Robolectric tests of CodeScanActivity, the screen other screens start for a result to read one
 * code. With the camera permission granted, setting the activity up launches the embedded
 * CaptureActivity for a result and passes it the caller's prompt. The scanned text then comes back
 * trimmed under EXTRA_CODE with RESULT_OK. A denied permission or a cancelled scan finishes with
 * RESULT_CANCELED and no data. Each test grants or denies the permission before building the
 * activity, because setup already runs the check.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The code scan every module's scan and batch screens start for a result. */
public class CodeScanTest extends TestSupport {

    /**
     * setup() drives the activity to resumed, so by return it has already either started the
     * scanner or asked for the camera permission.
     */
    private CodeScanActivity scan() {
        Intent start = new Intent(context, CodeScanActivity.class)
                .putExtra(CodeScanActivity.EXTRA_PROMPT, "Scan the barrel");
        return Robolectric.buildActivity(CodeScanActivity.class, start).setup().get();
    }

    /** The scanner screen the scan opened, after checking the app declares it. */
    private Intent scanner(CodeScanActivity scan) {
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so each started
        // scan can be read once; resolveActivity fails the test unless the manifest declares
        // CaptureActivity.
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertNotNull(context.getPackageManager().resolveActivity(scanner, 0));
        return scanner;
    }

    @Test
    public void withTheCameraTheScannedCodeGoesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CodeScanActivity scan = scan();
        Intent scanner = scanner(scan);
        assertEquals("Scan the barrel", scanner.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // The scanner answers with spaces round the code, so the later check on "B-0007" proves
        // the activity trims it before passing it on.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, " B-0007 "));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("B-0007", shadowOf(scan).getResultIntent().getStringExtra(CodeScanActivity.EXTRA_CODE));
    }

    @Test
    public void aScanRecreatedOnRotationOpensNoSecondScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CodeScanActivity> scan = Robolectric.buildActivity(CodeScanActivity.class).setup();
        Intent scanner = scanner(scan.get());
        // recreate() destroys the instance and builds a new one from saved state; the new one must
        // start no other scanner, yet the first scanner's result still reaches it.
        scan.recreate();
        assertNull(shadowOf(scan.get()).getNextStartedActivityForResult());
        shadowOf(scan.get()).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "B-0007"));
        assertEquals("B-0007", shadowOf(scan.get()).getResultIntent().getStringExtra(CodeScanActivity.EXTRA_CODE));
    }

    @Test
    public void withoutTheCameraOrOnCancelNothingGoesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CodeScanActivity denied = scan();
        // Robolectric records the request without answering it, so the test replays a denial
        // through onRequestPermissionsResult with the recorded request code.
        PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Only the permission request was opened, no scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(denied).getNextStartedActivity().getAction());
        assertNull(shadowOf(denied).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CodeScanActivity cancelled = scan();
        // scanner() here also checks that the scanner was opened before it is cancelled with no
        // data.
        shadowOf(cancelled).receiveResult(scanner(cancelled), Activity.RESULT_CANCELED, null);
        // Denial and cancel must end alike: finishing, RESULT_CANCELED and no result intent for
        // the caller to read.
        for (CodeScanActivity scan : new CodeScanActivity[] {denied, cancelled}) {
            assertTrue(scan.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
            assertNull(shadowOf(scan).getResultIntent());
        }
    }
}
