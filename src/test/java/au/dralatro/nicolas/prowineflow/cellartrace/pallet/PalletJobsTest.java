/*
 * Drives the pallet screens under Robolectric, opening each job from a row of the pallet hub and
 * checking both what the screen shows and what the repository stored. Lookup values and destock
 * reasons are seeded into their stores first because the spinners read them, and spinner position
 * 1 is the first seeded entry. The tests cover create, list, edit and delete, moving a pallet with
 * its boxes, adding and removing boxes, destocking, scanning into the detail screen, history, and
 * batch archive and restore.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import au.dralatro.nicolas.prowineflow.cellartrace.R;
import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.DestockReasonStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.LookupStore;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.model.DestockReason;
import au.dralatro.nicolas.prowineflow.cellartrace.model.LookupCategory;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Each pallet job from the dashboard tile through the pallet hub, with the rules it rests on. */
public class PalletJobsTest extends TestSupport {

    /**
     * Every test reaches its screen through this hub, whose rows are opened by index.
     */
    private PalletHubActivity hub() {
        return hub(5, PalletHubActivity.class);
    }

    @Test
    public void hubCreatesAPalletThenTheListEditsAndDeletesIt() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Dock");
        box("A", pallet("OLD", "").id);
        pallet("EMPTY", "");
        PalletHubActivity hub = hub();
        // Two pallets are stored, one holding a box and one empty, before the hub's statistics are
        // read.
        assertEquals("2 1 0 0", stats(hub));
        PalletEditActivity edit = row(hub, 0, PalletEditActivity.class);
        // Saving while the QR field is still blank is refused with a toast before any record is
        // written.
        click(edit, R.id.btnSave);
        assertToast(R.string.qr_required);
        set(edit, R.id.inputQr, "P-NEW");
        pick(edit, R.id.spinnerLocation, 1);
        click(edit, R.id.btnSave);
        // Position 1 of the location spinner is the seeded Dock value, and the saved pallet is
        // looked up by its new QR.
        assertEquals("Dock", TestSupport.<Pallet>await(c -> repo.getPalletByQr("P-NEW", c)).location);

        PalletListActivity list = row(hub, 1, PalletListActivity.class);
        set(list, R.id.searchInput, "new");
        // The lower-case query new finds only P-NEW among the three pallets.
        assertEquals(str(R.string.lookup_result_count, 1), text(list, R.id.resultCount));
        item(list, 0).performClick();
        edit = next(list, PalletEditActivity.class);
        set(edit, R.id.inputName, "Renamed");
        click(edit, R.id.btnSave);
        assertEquals("Renamed", TestSupport.<Pallet>await(c -> repo.getPalletByQr("P-NEW", c)).name);
        // The row is opened again for a fresh editor, whose delete removes the pallet so its QR no
        // longer resolves.
        item(list, 0).performClick();
        click(next(list, PalletEditActivity.class), R.id.btnDelete);
        assertNull(TestSupport.<Pallet>await(c -> repo.getPalletByQr("P-NEW", c)));
    }

    @Test
    public void moveTakesThePalletsBoxesAlong() {
        LookupStore.addValue(context, LookupCategory.LOCATIONS, "Cellar");
        Pallet p = pallet("P1", "Dock");
        Box b = box("A", p.id);
        PalletMoveActivity move = row(hub(), 2, PalletMoveActivity.class);
        type(move, "P1");
        pick(move, R.id.spinnerLocation, 1);
        click(move, R.id.btnSubmit);
        // Moving the pallet rewrites the location of the box on it as well as the pallet's own.
        assertToast(R.string.pallet_moved_ok, 1);
        assertEquals("Cellar", stored(p).location);
        assertEquals("Cellar", stored(b).location);
    }

    @Test
    public void boxesAreAddedToAPalletAndTakenOff() {
        Pallet p1 = pallet("P1", "Dock");
        Box loose = box("A", 0, "6x750", "");
        Box other = box("B", pallet("P2", "").id, "6x750", "");
        PalletHubActivity hub = hub();
        PalletAddBoxesActivity add = row(hub, 3, PalletAddBoxesActivity.class);
        // The first code scanned picks the target pallet, and later codes are boxes to add.
        type(add, "P1");
        assertTrue(text(add, R.id.rackInfo).startsWith("P1"));
        type(add, "A");
        type(add, "B");
        // A box already on another pallet shows a warning naming that pallet but is still queued:
        // two boxes are added and B ends up on P1.
        assertTrue(ShadowToast.showedToast(str(R.string.box_already_on_pallet, "P2")));
        click(add, R.id.btnSubmit);
        assertToast(R.string.pallet_boxes_added_ok, 2);
        // The loose box takes the target pallet's location when it is added.
        assertEquals("Dock", stored(loose).location);
        assertEquals(p1.id, stored(other).palletId);

        PalletRemoveBoxesActivity remove = row(hub, 4, PalletRemoveBoxesActivity.class);
        type(remove, "P1");
        // Once the pallet is scanned, the status counts its two boxes. Scanning A then selects it
        // for removal, and B stays on the pallet.
        assertEquals(str(R.string.pallet_remove_status, "P1", 2), text(remove, R.id.actionStatus));
        type(remove, "A");
        click(remove, R.id.btnSubmit);
        assertToast(R.string.pallet_boxes_removed_ok, 1);
        assertEquals(0, stored(loose).palletId);
        assertEquals(p1.id, stored(other).palletId);
    }

    @Test
    public void sendingAPalletTakesItsBoxesOutOfStock() {
        // The reason is never picked by hand, yet it appears in the box event, so the seeded
        // reason is used without a pick.
        DestockReasonStore.addReason(context, DestockReasonStore.Kind.PALLET, new DestockReason("Shipped", true));
        LookupStore.addValue(context, LookupCategory.BOX_CLIENTS, "Shop");
        Pallet p = pallet("P1", "Dock");
        Box b = box("A", p.id);
        PalletDestockActivity send = row(hub(), 5, PalletDestockActivity.class);
        type(send, "P1");
        click(send, R.id.btnSubmit);
        // Submitting before a client is chosen is refused with a toast.
        assertToast(R.string.box_destock_client_required);
        pick(send, R.id.spinnerClient, 1);
        click(send, R.id.btnSubmit);
        assertToast(R.string.pallet_destocked_ok, 1);
        // Destocking takes both the pallet and its box out of stock and detaches the box from the
        // pallet.
        assertFalse(stored(p).inStock);
        assertFalse(stored(b).inStock);
        assertEquals(0, stored(b).palletId);
        List<BoxEvent> events = await(c -> repo.getBoxEvents(b.id, c));
        // The first event returned joins the action, reason, client and pallet code with middle
        // dots.
        assertEquals("Removed from stock with pallet · Shipped · Client: Shop · Pallet P1", events.get(0).message);
    }

    @Test
    public void scanOpensTheDetailWithItsContentsAndActions() {
        Pallet p = pallet("P1", "Dock");
        box("A", p.id);
        box("B", p.id, "6x750", "Rosé");
        box("C", p.id, "1x1.5", "Rosé");
        PalletScanActivity scan = row(hub(), 6, PalletScanActivity.class);
        type(scan, "NOPE");
        // An unknown code opens a dialog instead of the detail screen.
        assertTrue(dialog().isShowing());
        type(scan, "P1");
        ActivityController<PalletDetailActivity> ctl = started(scan, PalletDetailActivity.class);
        PalletDetailActivity detail = ctl.get();
        // A and B count as 6x750 at 6 bottles and 4.5 L each, and C is 1x1.5 at 1 bottle and 1.5
        // L. That gives 3 boxes, 13 bottles and 10.50 L, and the expected lines place A under
        // 6x750 and Shiraz.
        assertEquals(str(R.string.pallet_contents_totals, 3, 13, "10.50"), text(detail, R.id.detailContentsSummary));
        // Per carton, 6x750 is 2 boxes, 12 bottles and 9 L, and 1x1.5 is one box at 1.50 L. Whole
        // litres print without decimals and other amounts with two.
        assertEquals(str(R.string.pallet_carton_line, "6x750", 2, 12, "9") + "\n"
                + str(R.string.pallet_carton_line, "1x1.5", 1, 1, "1.50"), text(detail, R.id.detailByCarton));
        // Per wine, Shiraz has box A at 6 bottles and 4.50 L, and Rosé has B and C at 6 + 1 = 7
        // bottles and 4.5 + 1.5 = 6 L.
        assertEquals(str(R.string.pallet_wine_line, "Shiraz", 1, 6, "4.50") + "\n"
                + str(R.string.pallet_wine_line, "Rosé", 2, 7, "6"), text(detail, R.id.detailByWine));
        // Each detail action opens its screen with the pallet id passed in the pallet_id extra.
        assertOpens(detail, "pallet_id", p.id, PalletEditActivity.class, PalletMoveActivity.class,
                PalletAddBoxesActivity.class, PalletRemoveBoxesActivity.class, PalletDestockActivity.class,
                PalletHistoryActivity.class);
        // The archive row asks for confirmation, and confirming archives the pallet.
        row(detail, 6, PalletArchiveActivity.class);
        confirm();
        assertTrue(stored(p).archived);
        // Pausing and resuming the detail, then draining, makes it reload after the archive before
        // navCount is checked.
        ctl.pause().resume();
        drain();
        assertEquals(2, navCount(detail));
    }

    @Test
    public void historyShowsTheEventsOfATypedCode() {
        Pallet p = pallet("H1", "");
        box("A", p.id);
        // Only two pallet events are expected in all after the pallet is created, box A is put on
        // it and box B is added through the repository.
        repo.addBoxesToPallet(p.id, Collections.singletonList(box("B", 0, "", "").id), r -> { });
        PalletHistoryActivity history = row(hub(), 7, PalletHistoryActivity.class);
        scan(history, R.id.btnScanCamera, "H1");
        assertEquals(View.VISIBLE, history.findViewById(R.id.detailBlock).getVisibility());
        List<PalletEvent> events = await(c -> repo.getPalletEvents(p.id, c));
        // The first history row shows the first event's type and message joined by a middle dot.
        assertEquals(events.get(0).type + " · " + events.get(0).message,
                text(item(history, 0), R.id.rowTitle));
        assertEquals(2, events.size());
    }

    @Test
    public void archiveListArchivesAndRestoresTheSelection() {
        Pallet a = pallet("R1", "");
        pallet("R2", "");
        PalletArchiveActivity archive = row(hub(), 8, PalletArchiveActivity.class);
        assertEquals(str(R.string.find_pallet_count, 2), text(archive, R.id.resultCount));
        set(archive, R.id.inputFilter, "r1");
        // Select all after filtering by r1 selects only the matching R1, so exactly one pallet is
        // archived.
        check(archive, R.id.checkSelectAll);
        click(archive, R.id.btnArchive);
        confirm();
        assertToast(R.string.pallet_archived_ok, 1);
        assertTrue(stored(a).archived);
        // Switching to archived only lists R1, which select all and unarchive then restore.
        check(archive, R.id.checkArchivedOnly);
        check(archive, R.id.checkSelectAll);
        click(archive, R.id.btnUnarchive);
        confirm();
        assertFalse(stored(a).archived);
    }
}
