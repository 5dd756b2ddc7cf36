/*
 * Drives each box job through dashboard tile 4 and the box hub, reaching screens by nav row
 * position as a user would tap them. Boxes and pallets are seeded through the repository, and what
 * the screens wrote is read back with await. Besides the usual form, list, scan and archive paths,
 * it covers several outward effects. QR images are shared through a FileProvider content URI, and
 * batch creation has count limits. Moving a box moves the pallet it stands on, and destocking asks
 * for a client only for some reasons.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Each box job from the dashboard tile through the box hub, with the rules it rests on. */
public class BoxJobsTest extends TestSupport {

    /**
     * The box hub is the dashboard's fifth tile, at position 4.
     */
    private BoxHubActivity hub() {
        return hub(4, BoxHubActivity.class);
    }

    /** A wine to pick and a carton type in its lookup, as the box forms offer them. */
    private void wineAndCarton() {
        // The box forms are expected to offer this wine at spinner position 1 and to store it as
        // "Shiraz · 2021".
        Wine w = new Wine();
        w.name = "Shiraz";
        w.year = "2021";
        repo.saveWine(w, c -> { });
        drain();
        LookupStore.addValue(context, LookupCategory.BOX_CARTON_TYPES, "6x750");
    }

    @Test
    public void hubCountsAndCreatesABoxSharingItsQr() {
        wineAndCarton();
        // A palletId of 0 makes OLD a loose box, and it is the only box for the hub's "1 1 0 0".
        box("OLD", 0);
        BoxHubActivity hub = hub();
        assertEquals("1 1 0 0", stats(hub));
        BoxEditActivity edit = row(hub, 0, BoxEditActivity.class);
        // Ticking create-QR fills the QR field, which is read here so the shared file name can be
        // predicted.
        check(edit, R.id.checkCreateQr);
        String qr = text(edit, R.id.inputQr);
        // Without a wine the save is refused before any QR image is shared.
        click(edit, R.id.btnSave);
        assertToast(R.string.box_wine_required);
        pick(edit, R.id.spinnerWine, 1);
        pick(edit, R.id.spinnerCartonType, 1);
        click(edit, R.id.btnSave);
        // The save opens a chooser around ACTION_SEND. Its stream must be the FileProvider URI for
        // qr/<code>.png under the package's .fileprovider authority, backed by a non-empty file in
        // the cache dir.
        Intent share = chosen(edit, Intent.ACTION_SEND);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + context.getPackageName() + ".fileprovider/qr/" + qr + ".png", uri.toString());
        assertTrue(new File(context.getCacheDir(), "qr/" + qr + ".png").length() > 0);
        Box saved = await(c -> repo.getBoxByQr(qr, c));
        // The wine is stored as name and year joined by " · ".
        assertEquals("Shiraz · 2021", saved.wine);
        assertEquals("6x750", saved.cartonType);
    }

    @Test
    public void aNewBoxKeepsTheQrItWasOpenedWith() {
        // Id 0 with a code opens a new box already holding the scanned QR.
        BoxEditActivity edit = Robolectric.buildActivity(BoxEditActivity.class,
                BoxEditActivity.createIntent(context, 0L, "BOX-SCANNED")).setup().get();
        drain();
        assertEquals("BOX-SCANNED", text(edit, R.id.inputQr));
    }

    @Test
    public void listFindsABoxToEditAndDelete() {
        box("FIND-ME", 0);
        Box other = box("OTHER", 0);
        BoxListActivity list = row(hub(), 2, BoxListActivity.class);
        set(list, R.id.searchInput, "find");
        assertEquals(str(R.string.lookup_result_count, 1), text(list, R.id.resultCount));
        item(list, 0).performClick();
        BoxEditActivity edit = next(list, BoxEditActivity.class);
        set(edit, R.id.inputName, "Renamed");
        click(edit, R.id.btnSave);
        // The explicit type argument is needed because the lambda alone does not tell Java what
        // await returns.
        assertEquals("Renamed", TestSupport.<Box>await(c -> repo.getBoxByQr("FIND-ME", c)).name);
        item(list, 0).performClick();
        click(next(list, BoxEditActivity.class), R.id.btnDelete);
        // After the delete, the lookup by QR answers null, while the other box stays in stock.
        assertNull(TestSupport.<Box>await(c -> repo.getBoxByQr("FIND-ME", c)));
        assertTrue(stored(other).inStock);
    }

    @Test
    public void batchCreatesBoxesWithinTheCountLimits() {
        wineAndCarton();
        BoxBatchActivity batch = row(hub(), 1, BoxBatchActivity.class);
        pick(batch, R.id.spinnerWine, 1);
        pick(batch, R.id.spinnerCartonType, 1);
        // Each pair is an input and the toast it must raise: a non-number, 0 (below 1) and 201
        // (above 200).
        String[][] refused = {{"x", str(R.string.box_batch_count_invalid)},
                {"0", "Count must be at least 1"}, {"201", "Maximum 200 boxes per batch"}};
        for (String[] r : refused) {
            set(batch, R.id.inputCount, r[0]);
            click(batch, R.id.btnSubmit);
            assertEquals(r[1], toast());
        }
        // None of the refused submits may have created a box.
        assertTrue(TestSupport.<List<Box>>await(c -> repo.getActiveBoxes(c)).isEmpty());
        // With share ticked, the three new boxes come out as one ACTION_SEND_MULTIPLE holding
        // three streams.
        check(batch, R.id.checkShareQr);
        set(batch, R.id.inputCount, "3");
        click(batch, R.id.btnSubmit);
        assertToast(R.string.box_batch_created_ok, 3);
        Intent share = chosen(batch, Intent.ACTION_SEND_MULTIPLE);
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        List<Box> boxes = await(c -> repo.getActiveBoxes(c));
        assertEquals(3, boxes.size());
        // Batch boxes are named after the wine with a running number, and the first one is
        // expected first in the list.
        assertEquals("Shiraz · 2021 #1", boxes.get(0).name);
    }

    @Test
    public void movingABoxOnAPalletMovesThePallet() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar");
        // A and C stand on pallet P1 at Dock, and B is loose.
        Pallet p = pallet("P1", "Dock");
        box("A", p.id);
        Box onPallet = box("C", p.id);
        Box loose = box("B", 0);
        BoxMoveActivity move = row(hub(), 3, BoxMoveActivity.class);
        // Unknown codes and repeats are refused with toasts and leave the scanned list as it was.
        type(move, "NOPE");
        assertToast(R.string.box_not_found_message, "NOPE");
        type(move, "A");
        type(move, "B");
        type(move, "A");
        assertToast(R.string.scan_already_added);
        assertEquals(str(R.string.scan_count, 2), text(move, R.id.scanCount));
        click(move, R.id.btnSubmit);
        assertToast(R.string.box_location_required);
        pick(move, R.id.spinnerLocation, 1);
        // Only A and B were scanned, yet P1 and C, which shares P1 with A, end up in Cellar too.
        click(move, R.id.btnSubmit);
        assertToast(R.string.box_moved_ok, 2);
        assertEquals("Cellar", stored(p).location);
        assertEquals("Cellar", stored(onPallet).location);
        assertEquals("Cellar", stored(loose).location);
    }

    @Test
    public void destockAsksForAClientOnlyWhenTheReasonNeedsOne() {
        // Sold needs a client and Broken does not, and Broken is expected at spinner position 1.
        DestockReasonStore.addReason(context, DestockReasonStore.Kind.BOX, new DestockReason("Sold", true));
        DestockReasonStore.addReason(context, DestockReasonStore.Kind.BOX, new DestockReason("Broken", false));
        LookupStore.addValue(context, LookupCategory.BOX_CLIENTS, "Shop");
        Box sold = box("A", pallet("P1", "Dock").id);
        Box broken = box("B", 0);
        BoxHubActivity hub = hub();
        BoxDestockActivity screen = row(hub, 4, BoxDestockActivity.class);
        type(screen, "A");
        // With no reason picked, the client block shows for A, so the reason in force at first
        // needs a client.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clientBlock).getVisibility());
        click(screen, R.id.btnSubmit);
        // The refused submit leaves the box in stock.
        assertToast(R.string.box_destock_client_required);
        assertTrue(stored(sold).inStock);
        pick(screen, R.id.spinnerClient, 1);
        click(screen, R.id.btnSubmit);
        assertToast(R.string.box_destocked_ok, 1);
        assertFalse(stored(sold).inStock);
        // Destocking also takes the box off its pallet, setting palletId back to 0.
        assertEquals(0, stored(sold).palletId);

        screen = row(hub, 4, BoxDestockActivity.class);
        type(screen, "B");
        // Switching to Broken hides the client block, and the submit then goes through with no
        // client picked.
        pick(screen, R.id.spinnerDestockReason, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.clientBlock).getVisibility());
        click(screen, R.id.btnSubmit);
        assertFalse(stored(broken).inStock);
        List<BoxEvent> events = await(c -> repo.getBoxEvents(broken.id, c));
        // The newest event names the reason picked.
        assertEquals("Removed from stock · Broken", events.get(0).message);
    }

    @Test
    public void scanOpensTheDetailAndItsActions() {
        Box b = box("D1", 0);
        BoxScanActivity scan = row(hub(), 5, BoxScanActivity.class);
        type(scan, "NOPE");
        // An unknown code is answered with a dialog, not a toast.
        assertTrue(dialog().isShowing());
        scan(scan, R.id.btnScanCamera, "D1");
        // The controller is kept so the detail can be paused and resumed after the archive.
        ActivityController<BoxDetailActivity> ctl = started(scan, BoxDetailActivity.class);
        BoxDetailActivity detail = ctl.get();
        assertEquals("D1", text(detail, R.id.detailTitle));
        // The carton type comes from box()'s default of 6x750.
        assertTrue(text(detail, R.id.detailInfo).contains("6x750"));
        assertOpens(detail, "box_id", b.id, BoxEditActivity.class, BoxMoveActivity.class,
                BoxDestockActivity.class, BoxHistoryActivity.class);
        // The fifth row archives after a confirmation.
        row(detail, 4, BoxArchiveActivity.class);
        confirm();
        assertTrue(stored(b).archived);
        // Resuming reloads the detail, and for an archived box only two nav rows remain.
        ctl.pause().resume();
        drain();
        assertEquals(2, navCount(detail));
    }

    @Test
    public void historyShowsTheEventsOfATypedCode() {
        Box b = box("H1", 0);
        // Moving a box with no location logs "—" as the place it came from.
        repo.moveBoxes(Collections.singletonList(b.id), "Cellar", r -> { });
        BoxHistoryActivity history = row(hub(), 6, BoxHistoryActivity.class);
        // The detail block stays hidden until a known code is typed.
        assertEquals(View.GONE, history.findViewById(R.id.detailBlock).getVisibility());
        type(history, "H1");
        assertEquals(View.VISIBLE, history.findViewById(R.id.detailBlock).getVisibility());
        // The newest event is listed first: the move at row 0, the creation at row 1.
        assertEquals("MOVE · Moved from — to Cellar", text(item(history, 0), R.id.rowTitle));
        assertEquals("CREATED · Box created", text(item(history, 1), R.id.rowTitle));
    }

    @Test
    public void archiveListArchivesAndRestoresTheSelection() {
        Box a = box("R1", 0);
        box("R2", 0);
        BoxArchiveActivity archive = row(hub(), 7, BoxArchiveActivity.class);
        // Unfiltered, the count covers both boxes.
        assertEquals(str(R.string.find_box_count, 2), text(archive, R.id.resultCount));
        set(archive, R.id.inputFilter, "r1");
        // Select all ticks only what the filter left, so one box is archived.
        check(archive, R.id.checkSelectAll);
        click(archive, R.id.btnArchive);
        confirm();
        assertToast(R.string.box_archived_ok, 1);
        assertTrue(stored(a).archived);
        // Archived-only lists R1, and select all picks it for the unarchive.
        check(archive, R.id.checkArchivedOnly);
        check(archive, R.id.checkSelectAll);
        click(archive, R.id.btnUnarchive);
        confirm();
        assertToast(R.string.box_unarchived_ok, 1);
        assertFalse(stored(a).archived);
    }
}
