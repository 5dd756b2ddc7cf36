package au.dralatro.nicolas.prowineflow.cellartrace.box;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.MainActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the box and pallet job tests share: reaching a hub from the dashboard and working its screens. */
public abstract class BoxPalletScreens extends TestSupport {

    protected final AssetRepository repo = new AssetRepository(context);

    /** Registered in trial, the dashboard's module tile at the given grid position opens its hub. */
    protected <T extends Activity> T hub(int tile, Class<T> type) {
        registerInTrial();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        at(main.findViewById(R.id.modulesRecycler), tile).performClick();
        return next(main, type);
    }

    /** A hub's four stat values: total, filled, locations, archived. */
    protected static String stats(Activity hub) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.stat1, R.id.stat2, R.id.stat3, R.id.stat4}) {
            out.append(((TextView) hub.findViewById(id).findViewById(R.id.statValue)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    /** The row view at a position, after laying the list out tall enough to hold it. */
    protected static View at(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static View at(Activity a, int position) {
        return at((RecyclerView) a.findViewById(R.id.recycler), position);
    }

    /** Clicks the n-th nav row of a hub or detail screen and builds the screen it starts. */
    protected static <T extends Activity> T row(Activity from, int n, Class<T> type) {
        ((ViewGroup) from.findViewById(R.id.hubNavContainer)).getChildAt(n).performClick();
        return next(from, type);
    }

    protected static int navCount(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.hubNavContainer)).getChildCount();
    }

    /** Types a code into include_manual_code and enters it. */
    protected static void typeCode(Activity a, String code) {
        setText(a, R.id.inputManualCode, code);
        click(a, R.id.btnEnterCode);
    }

    /** Scans a code with the camera screen, which hands it back as its result. */
    protected static void scanWithCamera(Activity a, String code) {
        click(a, R.id.btnScanCamera);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CodeScanActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanned_code", code));
        drain();
    }

    protected static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void pick(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void check(Activity a, int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
        drain();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        drain();
    }

    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String str(int id, Object... args) {
        return context.getString(id, args);
    }

    protected Box box(String qr, long palletId, String carton, String wine) {
        Box b = new Box();
        b.qrCode = qr;
        b.name = qr;
        b.cartonType = carton;
        b.wine = wine;
        b.palletId = palletId;
        repo.saveBox(b, c -> { });
        drain();
        return b;
    }

    protected Pallet pallet(String qr, String location) {
        Pallet p = new Pallet();
        p.qrCode = qr;
        p.location = location;
        repo.savePallet(p, c -> { });
        drain();
        return p;
    }

    protected Box stored(Box b) {
        return await(c -> repo.getBox(b.id, c));
    }

    protected Pallet stored(Pallet p) {
        return await(c -> repo.getPallet(p.id, c));
    }
}
