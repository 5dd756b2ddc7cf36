/*
 * Checks the repository rules that the screens depend on by calling AssetRepository directly:
 * event logging on save and archive, QR lookup across asset kinds, the rack slot limit, barrel and
 * tank transfers, pallet totals and carton-type parsing. Fixtures come from TestSupport helpers
 * that save records. Each asynchronous repository call is handled in one of two ways: it is
 * awaited through its callback, or it is fired with a no-op callback and followed by drain()
 * before anything is read back. Each test builds its own records and reads them back by id or QR.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.AssetKind;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.OpResult;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository.ScannedAsset;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.RackEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.WineEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.util.CartonTypeParser;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** The rules the module screens rest on, through AssetRepository as they call it. */
public class DataLayerTest extends TestSupport {

    /**
     * Parses the carton text and checks both the bottle count and the litres per box. The type
     * string is also the failure message, so a failing case names itself. Litres allow 1e-9 for
     * floating-point products such as 24 × 0.33.
     */
    private static void assertCarton(String type, int bottles, double litres) {
        CartonTypeParser.Info info = CartonTypeParser.parse(type);
        assertEquals(type, bottles, info.bottlesPerBox);
        assertEquals(type, litres, info.litresPerBox, 1e-9);
    }

    /**
     * Narrows the generic await to OpResult, so lambdas passed here need no type witness, unlike
     * the TestSupport.<T>await calls elsewhere.
     */
    private static OpResult op(Consumer<Consumer<OpResult>> call) {
        return await(call);
    }

    @Test
    public void savingAndArchivingLogsEvents() {
        Barrel b = barrel("B-1", "Shiraz", 100, "225 L");
        // The call is awaited, so the archive has finished before the events are read. The two
        // expected events are the save done by the barrel helper and this archive.
        OpResult r = op(c -> repo.setBarrelsArchived(Collections.singletonList(b.id), true, c));
        assertTrue(r.ok);
        List<BarrelEvent> barrelEvents = await(c -> repo.getBarrelEvents(b.id, c));
        assertEquals(2, barrelEvents.size());

        Tank t = tank("T-1", "1000", 0, null);
        // A no-op callback gives nothing to await, so drain() comes before the events are read
        // back.
        repo.setTanksArchived(Collections.singletonList(t.id), true, c -> { });
        drain();
        List<TankEvent> tankEvents = await(c -> repo.getTankEvents(t.id, c));
        assertEquals(2, tankEvents.size());

        Wine w = new Wine();
        w.qrCode = "W-1";
        w.name = "Shiraz";
        // w.id is read after saveWine and drain(), so the save is expected to fill in the
        // generated id on this same object.
        repo.saveWine(w, c -> { });
        drain();
        repo.setWinesArchived(Collections.singletonList(w.id), true, c -> { });
        drain();
        List<WineEvent> wineEvents = await(c -> repo.getWineEvents(w.id, c));
        assertEquals(2, wineEvents.size());

        Rack k = rack("R-1");
        repo.setRacksArchived(Collections.singletonList(k.id), true, c -> { });
        drain();
        List<RackEvent> rackEvents = await(c -> repo.getRackEvents(k.id, c));
        assertEquals(2, rackEvents.size());

        Pallet p = pallet("P-1", "Dock");
        repo.setPalletsArchived(Collections.singletonList(p.id), true, c -> { });
        drain();
        List<PalletEvent> palletEvents = await(c -> repo.getPalletEvents(p.id, c));
        assertEquals(2, palletEvents.size());
    }

    @Test
    public void qrLookupFindsTheActiveRecordOfEachKind() {
        Barrel b = barrel("QB", "", 0, "225 L");
        Tank t = tank("QT", "500", 0, null);
        Rack k = rack("QR");
        Pallet p = pallet("QP", "");
        Box x = box("QX", p.id, "6x750", "");
        // Spaces around the scanned code still resolve to the barrel, so findByQr trims its input.
        assertEquals(AssetKind.BARREL, TestSupport.<ScannedAsset>await(c -> repo.findByQr(" QB ", c)).kind);
        assertEquals(t.id, TestSupport.<ScannedAsset>await(c -> repo.findByQr("QT", c)).id);
        assertEquals(AssetKind.RACK, TestSupport.<ScannedAsset>await(c -> repo.findByQr("QR", c)).kind);
        assertEquals(AssetKind.PALLET, TestSupport.<ScannedAsset>await(c -> repo.findByQr("QP", c)).kind);
        assertEquals(x.id, TestSupport.<ScannedAsset>await(c -> repo.findByQr("QX", c)).id);
        // A code that matches nothing yields a result of kind UNKNOWN rather than null.
        assertEquals(AssetKind.UNKNOWN, TestSupport.<ScannedAsset>await(c -> repo.findByQr("nothing", c)).kind);

        repo.setBarrelsArchived(Collections.singletonList(b.id), true, c -> { });

        drain();
        // Once archived, the barrel no longer resolves by QR, while the untouched rack still does.
        assertNull(TestSupport.<Barrel>await(c -> repo.getBarrelByQr("QB", c)));
        assertEquals(k.id, TestSupport.<Rack>await(c -> repo.getRackByQr("QR", c)).id);
    }

    @Test
    public void rackTakesTwoBarrelsAndRefusesAThird() {
        Rack k = rack("R-2");
        Barrel a = barrel("A", "", 0, "225 L");
        Barrel b = barrel("B", "", 0, "225 L");
        Barrel c3 = barrel("C", "", 0, "225 L");
        assertTrue(op(c -> repo.addBarrelToRack(k.id, a.id, c)).ok);
        assertTrue(op(c -> repo.addBarrelToRack(k.id, b.id, c)).ok);
        // A rack holds two barrels. The third add is refused with this message, both slots keep
        // their barrels in the order added, and each barrel's rackId points back at the rack.
        OpResult full = op(c -> repo.addBarrelToRack(k.id, c3.id, c));
        assertFalse(full.ok);
        assertEquals("Rack is full (max 2 barrels)", full.message);
        Rack stored = stored(k);
        assertEquals(a.id, stored.barrelIdSlot1);
        assertEquals(b.id, stored.barrelIdSlot2);
        assertEquals(k.id, stored(a).rackId);
    }

    @Test
    public void transferMovesTheQuantityBetweenBarrelAndTank() {
        Barrel b = barrel("TB", "Merlot", 200, "225 L");
        Tank t = tank("TT", "1000 L", 0, null);
        // Traced: the barrel holds 200 L and 50 L go to the tank, leaving the barrel at 150 and
        // the tank at 50. The tank takes the barrel's wine name, and 20 L sent back brings the
        // barrel to 170.
        assertTrue(op(c -> repo.transferFromBarrel(b.id, AssetKind.TANK, t.id, 50, c)).ok);
        assertEquals(150, stored(b).quantityL, 1e-9);
        Tank stored = stored(t);
        assertEquals(50, stored.quantityL, 1e-9);
        assertEquals("Merlot", stored.wine);
        assertTrue(op(c -> repo.transferFromTank(t.id, AssetKind.BARREL, b.id, 20, c)).ok);
        assertEquals(170, stored(b).quantityL, 1e-9);
        // A 500 L loss exceeds the 170 L left in the barrel and is refused. LOSS has no target, so
        // its id is 0.
        assertFalse(op(c -> repo.transferFromBarrel(b.id, AssetKind.LOSS, 0, 500, c)).ok);
    }

    @Test
    public void palletSummaryTotalsBottlesAndLitres() {
        Pallet p = pallet("PS", "Dock 1");
        box("S1", p.id, "6x750", "Shiraz");
        box("S2", p.id, "6x750", "Shiraz");
        box("S3", p.id, "12 x 37,5 cl", "Rosé");
        // Each 6x750 box gives 6 bottles and 4.5 L, and the 12 x 37,5 cl box gives 12 bottles and
        // 4.5 L. That makes 3 boxes, 24 bottles and 13.5 L, while Shiraz and Rosé make two wine
        // groups.
        PalletContentsSummary s = await(c -> repo.getPalletContentsSummary(p.id, c));
        assertEquals(3, s.totalBoxes);
        assertEquals(24, s.totalBottles);
        assertEquals(13.5, s.totalLitres, 1e-9);
        assertEquals(2, s.byWine.size());
        // Null parses to zero bottles, a bare 1.5 with no unit reads as litres, and text with no
        // count such as magnum gives zero litres.
        assertEquals(0, CartonTypeParser.parse(null).bottlesPerBox);
        assertEquals(1.5, CartonTypeParser.parse("1x1.5").litresPerBox, 1e-9);
        assertEquals(0.0, CartonTypeParser.parse("magnum").litresPerBox, 0);
    }

    @Test
    public void cartonTypesReadBottlesAndLitres() {
        // Each case covers a different form: the × sign with L; a lower-case x with ml (24 × 0.33
        // = 7.92); an upper-case X with a bare 750 read as millilitres (6 × 0.75 = 4.5); and a
        // leading word with a comma decimal (12 × 0.75 = 9).
        assertCarton("6×1.5L", 6, 9.0);
        assertCarton("24 x 330ml", 24, 7.92);
        assertCarton("6X750", 6, 4.5);
        assertCarton("Case 12x0,75l", 12, 9.0);
    }

    @Test
    public void clearingAPalletLocationClearsItsBoxes() {
        Pallet p = pallet("PL", "Dock 2");
        Box b = box("L1", p.id, "6x750", "");
        // Saving the pallet with an empty location must also blank the location of each box on it,
        // checked here on its single box.
        p.location = "";
        repo.savePallet(p, c -> { });
        drain();
        List<Box> onPallet = await(c -> repo.getBoxesOnPallet(p.id, c));
        assertEquals(b.id, onPallet.get(0).id);
        assertEquals("", onPallet.get(0).location);
    }
}
