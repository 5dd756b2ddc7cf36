package au.dralatro.nicolas.prowineflow.cellartrace.box;

import au.dralatro.nicolas.prowineflow.cellartrace.TestSupport;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;

/** What the box and pallet job tests share: their records. */
public abstract class BoxPalletRecords extends TestSupport {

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
