package au.dralatro.nicolas.prowineflow.cellartrace.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.dralatro.nicolas.prowineflow.cellartrace.ActionPlaceholderActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.MainActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.AssetKind;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.OpResult;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The tank jobs from the dashboard tile through the hub, then the transfer limits they rest on. */
public class TankJobsTest extends TestSupport {

    private final AssetRepository repo = new AssetRepository(context);

    /** A tank named "Vat " + its QR; a filled one stands in Cellar A. */
    private Tank tank(String qr, String size, double litres, String wine) {
        Tank t = new Tank();
        t.qrCode = qr;
        t.name = "Vat " + qr;
        t.sizeL = size;
        t.quantityL = litres;
        t.wine = wine;
        t.location = litres > 0 ? "Cellar A" : "";
        repo.saveTank(t, c -> { });
        drain();
        return t;
    }

    private Barrel barrel(String qr, double litres) {
        Barrel b = new Barrel();
        b.qrCode = qr;
        b.volumeL = "225 L";
        b.quantityL = litres;
        repo.saveBarrel(b, c -> { });
        drain();
        return b;
    }

    private Tank stored(long id) {
        return await(c -> repo.getTank(id, c));
    }

    /** The dashboard's Tanks tile, as a registered user in the trial reaches it. */
    private TankHubActivity hub() {
        registerInTrial();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        row(main.findViewById(R.id.modulesRecycler), R.id.moduleTitle, context.getString(R.string.module_tanks))
                .performClick();
        return next(main, TankHubActivity.class);
    }

    /** The child of a list or nav container whose text view {@code textId} reads {@code text}. */
    private static View row(ViewGroup list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text);
        return null;
    }

    private <T extends Activity> T open(Activity from, int navTitle, Class<T> type) {
        row(from.findViewById(R.id.hubNavContainer), R.id.navTitle, from.getString(navTitle)).performClick();
        return next(from, type);
    }

    private static void type(Activity a, int inputId, String text) {
        ((TextView) a.findViewById(inputId)).setText(text);
    }

    /** Types a code into include_manual_code and sends it. */
    private static void code(Activity a, String code) {
        type(a, R.id.inputManualCode, code);
        click(a, R.id.btnEnterCode);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        drain();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
    }

    private static void tick(Activity a, String title) {
        row(a.findViewById(R.id.recycler), R.id.rowTitle, title).findViewById(R.id.rowCheck).performClick();
    }

    /** The tank's events as "TYPE message" lines. */
    private String log(long id) {
        StringBuilder out = new StringBuilder();
        for (TankEvent e : TestSupport.<List<TankEvent>>await(c -> repo.getTankEvents(id, c))) {
            out.append(e.type).append(' ').append(e.message).append('\n');
        }
        return out.toString();
    }

    @Test
    public void hubCountsAndAddNeedsAFreshQr() {
        tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 0, "");
        Tank old = tank("T-9", "500", 0, "");
        repo.setTanksArchived(Collections.singletonList(old.id), true, c -> { });
        TankHubActivity hub = hub();
        String counts = "";
        for (int stat : new int[]{R.id.stat1, R.id.stat2, R.id.stat3, R.id.stat4}) {
            counts += ((TextView) hub.findViewById(stat).findViewById(R.id.statValue)).getText();
        }
        assertEquals("2111", counts);

        TankEditActivity edit = open(hub, R.string.action_new, TankEditActivity.class);
        click(edit, R.id.btnSave);
        assertEquals(context.getString(R.string.qr_required), toast());
        type(edit, R.id.inputQr, "T-1");
        click(edit, R.id.btnSave);
        assertEquals(context.getString(R.string.qr_already_used), toast());
        type(edit, R.id.inputQr, "T-3");
        type(edit, R.id.inputQuantity, "250");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        assertEquals(250, TestSupport.<Tank>await(c -> repo.getTankByQr("T-3", c)).quantityL, 0);

        for (int title : new int[]{R.string.action_remove, R.string.action_pump_over}) {
            ActionPlaceholderActivity soon = open(hub, title, ActionPlaceholderActivity.class);
            assertEquals(context.getString(title), text(soon, R.id.toolbarTitle));
        }
    }

    @Test
    public void editAndDeleteFromTheList() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankListActivity list = open(hub(), R.string.action_edit, TankListActivity.class);
        assertEquals("1 result(s)", text(list, R.id.resultCount));
        row(list.findViewById(R.id.recycler), R.id.rowTitle, "Vat T-1").performClick();
        TankEditActivity edit = next(list, TankEditActivity.class);
        type(edit, R.id.inputName, "Vat One");
        click(edit, R.id.btnSave);
        assertEquals("Vat One", stored(t.id).name);
        assertTrue(log(t.id).contains("UPDATED Tank details updated"));

        row(list.findViewById(R.id.recycler), R.id.rowTitle, "Vat T-1").performClick();
        edit = next(list, TankEditActivity.class);
        click(edit, R.id.btnDelete);
        assertNull(stored(t.id));
    }

    @Test
    public void scanOrTypeQrOpensTheDetailAndItsActions() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankScanActivity scan = open(hub(), R.string.action_scan, TankScanActivity.class);
        code(scan, "NOPE");
        assertEquals("No tank has the QR code NOPE",
                message());
        click(scan, R.id.btnScanCamera);
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(CodeScanActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanned_code", "T-1"));
        TankDetailActivity detail = next(scan, TankDetailActivity.class);
        assertEquals("Vat T-1", text(detail, R.id.detailTitle));
        assertTrue(text(detail, R.id.detailInfo).contains("Shiraz"));

        Object[][] actions = {{R.string.action_edit, TankEditActivity.class},
                {R.string.action_move, TankMoveActivity.class}, {R.string.action_add, TankAddActivity.class},
                {R.string.action_clean, TankCleanActivity.class}, {R.string.action_check, TankCheckActivity.class},
                {R.string.action_transfer, TankTransferActivity.class},
                {R.string.action_history, TankHistoryActivity.class},
                {R.string.action_remove, ActionPlaceholderActivity.class},
                {R.string.action_pump_over, ActionPlaceholderActivity.class}};
        for (Object[] a : actions) {
            Activity screen = open(detail, (Integer) a[0], (Class<? extends Activity>) a[1]);
            if (screen instanceof TankBatchScanActivity) {
                assertEquals("1 scanned", text(screen, R.id.scanCount));
            }
        }
        open(detail, R.string.action_archive, TankArchiveActivity.class);
        assertEquals("Archive the tank Vat T-1?",
                message());
        confirm();
        assertTrue(stored(t.id).archived);
    }

    @Test
    public void findSelectsTanksForABatchClean() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 50, "Merlot");
        TankFindActivity find = open(hub(), R.string.action_find, TankFindActivity.class);
        assertEquals("2 tank(s)", text(find, R.id.resultCount));
        click(find, R.id.btnBatchMove);
        assertEquals(context.getString(R.string.batch_none_selected), toast());
        type(find, R.id.inputQuery, "shiraz");
        drain();
        assertEquals("1 tank(s)", text(find, R.id.resultCount));
        tick(find, "Vat T-1");
        click(find, R.id.btnBatchClean);
        TankCleanActivity clean = next(find, TankCleanActivity.class);
        assertEquals("1 scanned", text(clean, R.id.scanCount));
        click(clean, R.id.btnSubmit);
        confirm();
        assertEquals("1 tank(s) cleaned", toast());
        assertEquals(0, stored(t.id).quantityL, 0);
        assertEquals("", stored(t.id).wine);
    }

    @Test
    public void moveTakesTheScannedList() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar B");
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankMoveActivity move = open(hub(), R.string.action_move, TankMoveActivity.class);
        click(move, R.id.btnSubmit);
        assertEquals(context.getString(R.string.tank_batch_none), toast());
        code(move, "NOPE");
        assertEquals("No tank has the QR code NOPE", toast());
        code(move, "T-1");
        assertEquals("1 scanned", text(move, R.id.scanCount));
        row(move.findViewById(R.id.recycler), R.id.rowTitle, "Vat T-1").performClick();
        assertEquals("0 scanned", text(move, R.id.scanCount));
        code(move, "T-1");
        code(move, "T-1");
        assertEquals(context.getString(R.string.scan_already_added), toast());
        click(move, R.id.btnSubmit);
        assertEquals(context.getString(R.string.barrel_location_required), toast());
        ((Spinner) move.findViewById(R.id.spinnerLocation)).setSelection(1);
        click(move, R.id.btnSubmit);
        assertEquals("1 tank(s) moved", toast());
        assertEquals("Cellar B", stored(t.id).location);
    }

    @Test
    public void addAndCheckRecordTheirEvents() {
        LookupStore.addValue(context, LookupCategory.ADDITIVES, "SO2");
        LookupStore.addValue(context, LookupCategory.CHECKS, "Temperature");
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        TankHubActivity hub = hub();
        TankAddActivity add = open(hub, R.string.action_add, TankAddActivity.class);
        code(add, "T-1");
        type(add, R.id.inputQuantity, "30");
        type(add, R.id.inputUnit, "g");
        click(add, R.id.btnSubmit);
        assertEquals("Addition recorded on 1 tank(s)", toast());
        TankCheckActivity check = open(hub, R.string.action_check, TankCheckActivity.class);
        code(check, "T-1");
        type(check, R.id.inputCheckValue, "12");
        click(check, R.id.btnSubmit);
        assertEquals("Check recorded on 1 tank(s)", toast());
        String log = log(t.id);
        assertTrue(log, log.contains("ADD Additive SO2: 30 g") && log.contains("CHECK Temperature: 12"));
    }

    @Test
    public void transferIntoATankABarrelAndALoss() {
        Tank src = tank("T-1", "1000", 100, "Shiraz");
        Tank dst = tank("T-2", "150", 120, "Shiraz");
        Barrel b = barrel("B-1", 0);
        TankHubActivity hub = hub();
        TankTransferActivity tr = open(hub, R.string.action_transfer, TankTransferActivity.class);
        code(tr, "T-1");
        code(tr, "T-2");
        assertEquals("Source 100 L, free at destination 30 L: up to 30 L", text(tr, R.id.transferLimits));
        type(tr, R.id.inputVolume, "50");
        click(tr, R.id.btnSubmit);
        assertEquals("Not enough free space in destination (30 L free)", toast());
        type(tr, R.id.inputVolume, "30");
        click(tr, R.id.btnSubmit);
        assertEquals(context.getString(R.string.transfer_done), toast());
        assertEquals(150, stored(dst.id).quantityL, 1e-9);

        tr = open(hub, R.string.action_transfer, TankTransferActivity.class);
        code(tr, "T-1");
        code(tr, "B-1");
        type(tr, R.id.inputVolume, "20");
        click(tr, R.id.btnSubmit);
        assertEquals(20, TestSupport.<Barrel>await(c -> repo.getBarrel(b.id, c)).quantityL, 1e-9);

        tr = open(hub, R.string.action_transfer, TankTransferActivity.class);
        code(tr, "T-1");
        click(tr, R.id.btnDestLoss);
        confirm();
        type(tr, R.id.inputVolume, "50");
        click(tr, R.id.btnSubmit);
        confirm();
        assertEquals(0, stored(src.id).quantityL, 0);
    }

    @Test
    public void historyListsTheEventsOfATypedCode() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        repo.moveTanks(Collections.singletonList(t.id), "Cellar B", c -> { });
        drain();
        TankHistoryActivity history = open(hub(), R.string.action_history, TankHistoryActivity.class);
        code(history, "T-1");
        assertEquals("Vat T-1", text(history, R.id.detailTitle));
        row(history.findViewById(R.id.recycler), R.id.rowTitle, "MOVE · Moved from Cellar A to Cellar B");
    }

    @Test
    public void archiveThenUnarchiveTheSelection() {
        Tank t = tank("T-1", "1000", 100, "Shiraz");
        tank("T-2", "500", 0, "");
        TankArchiveActivity archive = open(hub(), R.string.action_archive, TankArchiveActivity.class);
        assertEquals("2 tank(s)", text(archive, R.id.resultCount));
        tick(archive, "Vat T-1");
        click(archive, R.id.btnArchive);
        confirm();
        assertEquals("1 tank(s) archived", toast());
        assertTrue(stored(t.id).archived);
        click(archive, R.id.checkArchivedOnly);
        // The archived tank stays listed, and ticked, in the archived-only view.
        assertEquals("1 tank(s)", text(archive, R.id.resultCount));
        click(archive, R.id.btnUnarchive);
        confirm();
        assertEquals("1 tank(s) restored", toast());
        assertFalse(stored(t.id).archived);
    }

    @Test
    public void tankTransferLimits() {
        Tank src = tank("L-1", "1000", 100, "Shiraz");
        Barrel b = barrel("LB", 200);
        assertEquals("Not enough free space in destination (25 L free)",
                transfer(src, AssetKind.BARREL, b.id, 30).message);
        assertEquals("Not enough liquid in source (100 L available)", transfer(src, AssetKind.LOSS, 0, 101).message);
        assertEquals(200, TestSupport.<Barrel>await(c -> repo.getBarrel(b.id, c)).quantityL, 0);
        assertEquals(100, stored(src.id).quantityL, 0);
        assertTrue(transfer(src, AssetKind.LOSS, 0, 100).ok);
        assertEquals("", stored(src.id).wine);
    }

    private OpResult transfer(Tank src, AssetKind kind, long dest, double litres) {
        return await(c -> repo.transferFromTank(src.id, kind, dest, litres, c));
    }
}
