/*
 * Keeps the cellar records for barrels, racks, tanks, boxes, pallets and wines in step with each
 * other, and runs all database work on one shared background thread. Each public operation queues
 * a task on the single-thread executor. The task reads and writes rows through the database's
 * DAOs, adds a history event for each change it makes, and hands its result to a callback posted
 * to the main looper. The executor is static and single-threaded, so tasks from every repository
 * instance run one at a time in the order they were submitted. Barrels and boxes keep cached
 * copies of linked data: a barrel holds its rack's name and location, and a box holds its pallet's
 * name and location. The rack, pallet and archive operations rewrite those copies when the link or
 * the parent's location changes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.RackEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.WineEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Background-thread data access for barrels, racks, tanks, boxes, pallets and wines.
 *
 * <p>Every public method runs database work on {@link #IO} and delivers its result on the main
 * thread via {@code MAIN}, so callers always receive results on the main thread and can touch views
 * directly.
 */
public final class AssetRepository {

    /**
     * Kinds of asset. findByQr reports BARREL, RACK, TANK, BOX, WINE, PALLET or UNKNOWN. The two
     * transfer methods accept only LOSS, BARREL or TANK as a destination; any other value ends in
     * an "Invalid destination" result with nothing written.
     */
    public enum AssetKind {
        BARREL, TANK, RACK, WINE, BOX, PALLET, LOSS, UNKNOWN
    }

    /**
     * Result of a QR lookup made by findByQr. The id is the row id in the table that matched. For
     * UNKNOWN the id is 0, qrCode and title both hold the normalized scanned text, and subtitle is
     * empty.
     */
    public static final class ScannedAsset {
        public final AssetKind kind;
        public final long id;
        public final String qrCode;
        public final String title;
        public final String subtitle;

        public ScannedAsset(AssetKind kind, long id, String qrCode, String title, String subtitle) {
            this.kind = kind;
            this.id = id;
            this.qrCode = qrCode;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Outcome of a write operation. On failure, message holds a reason that can be shown to the
     * user. On success, the bulk methods put the number of rows changed there as a decimal string,
     * while single-item methods such as moveRack or removeBarrelFromRack put a short status text
     * there instead.
     */
    public static final class OpResult {
        public final boolean ok;
        public final String message;

        public OpResult(boolean ok, String message) {
            this.ok = ok;
            // A null message is stored as an empty string, so callers can display it or test
            // isEmpty without a null check.
            this.message = message == null ? "" : message;
        }
    }

    /** Aggregate counts shown on the Barrels / Tanks / Boxes / Pallets hub screens. */
    public static final class HubStats {
        /**
         * The hub methods fill total from each DAO's countActive and archived from countArchived.
         * Archived rows are therefore reported in their own field, not inside total. Wines reuse
         * filled and locations for other counters.
         */
        public final int total;
        public final int filled;
        public final int locations;
        public final int archived;

        public HubStats(int total, int filled, int locations, int archived) {
            this.total = total;
            this.filled = filled;
            this.locations = locations;
            this.archived = archived;
        }
    }

    /**
     * Rack counterpart of HubStats. getRackHubStats fills it from the rack DAO's active, occupied,
     * stacked and archived counters, in that constructor order.
     */
    public static final class RackHubStats {
        public final int total;
        public final int occupied;
        public final int stacked;
        public final int archived;

        public RackHubStats(int total, int occupied, int stacked, int archived) {
            this.total = total;
            this.occupied = occupied;
            this.stacked = stacked;
            this.archived = archived;
        }
    }

    /**
     * Dashboard totals, gathered in a single background task by getOverviewStats. rackActiveStock
     * is taken from the barrel DAO's on-rack counter, not from a rack counter, so it counts
     * barrels rather than racks.
     */
    public static final class OverviewStats {
        public final int barrelsActive;
        public final int barrelsFilled;
        public final int tanksActive;
        public final int tanksFilled;
        public final int boxes;
        public final int pallets;
        public final int racksActive;
        public final int racksUsed;
        public final int rackActiveStock;
        public final int wines;

        /**
         * The arguments are all ints in field order. getOverviewStats passes ten of them by
         * position, so swapping two of them would still compile but would show counts under the
         * wrong tiles.
         */
        public OverviewStats(int barrelsActive, int barrelsFilled, int tanksActive, int tanksFilled,
                int boxes, int pallets, int racksActive, int racksUsed, int rackActiveStock, int wines) {
            this.barrelsActive = barrelsActive;
            this.barrelsFilled = barrelsFilled;
            this.tanksActive = tanksActive;
            this.tanksFilled = tanksFilled;
            this.boxes = boxes;
            this.pallets = pallets;
            this.racksActive = racksActive;
            this.racksUsed = racksUsed;
            this.rackActiveStock = rackActiveStock;
            this.wines = wines;
        }
    }

    /**
     * One static worker thread shared by every instance. Tasks run strictly one after another in
     * submission order, so the read-modify-write sequences in this class never interleave with
     * other tasks queued here. A slow query delays every request queued after it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Handler bound to the main looper. post uses it to deliver results, and the delete methods
     * use it to run their completion Runnable on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The database handle is the only per-instance state; the executor and the handler are static.
     */
    private final CellarTraceDatabase db;

    /**
     * The context is passed straight to CellarTraceDatabase.getInstance and is not kept by the
     * repository.
     */
    public AssetRepository(Context context) {
        this.db = CellarTraceDatabase.getInstance(context);
    }

    /**
     * Captures the value computed on the worker thread and runs the callback later on the main
     * thread. The callback is never invoked on the worker, and the worker does not wait for it
     * before taking the next task.
     */
    private static <T> void post(Consumer<T> callback, T value) {
        MAIN.post(() -> callback.accept(value));
    }

    /**
     * The four barrel counters are separate queries run back to back in one task. The snapshot is
     * consistent only in that no other task on IO runs between them.
     */
    public void getBarrelHubStats(Consumer<HubStats> callback) {
        IO.execute(() -> post(callback, new HubStats(
                db.barrelDao().countActive(),
                db.barrelDao().countFilled(),
                db.barrelDao().countLocations(),
                db.barrelDao().countArchived())));
    }

    /**
     * Same four counters as the barrel hub, read from the tank DAO.
     */
    public void getTankHubStats(Consumer<HubStats> callback) {
        IO.execute(() -> post(callback, new HubStats(
                db.tankDao().countActive(),
                db.tankDao().countFilled(),
                db.tankDao().countLocations(),
                db.tankDao().countArchived())));
    }

    /**
     * Same four counters, read from the box DAO.
     */
    public void getBoxHubStats(Consumer<HubStats> callback) {
        IO.execute(() -> post(callback, new HubStats(
                db.boxDao().countActive(),
                db.boxDao().countFilled(),
                db.boxDao().countLocations(),
                db.boxDao().countArchived())));
    }

    /**
     * Same four counters, read from the pallet DAO.
     */
    public void getPalletHubStats(Consumer<HubStats> callback) {
        IO.execute(() -> post(callback, new HubStats(
                db.palletDao().countActive(),
                db.palletDao().countFilled(),
                db.palletDao().countLocations(),
                db.palletDao().countArchived())));
    }

    /** Wines hub tiles use sparkling/coloured counters instead of filled/locations. */
    public void getWineHubStats(Consumer<HubStats> callback) {
        // countSparkling is stored in HubStats.filled and countColours in HubStats.locations, so
        // the wine screen must read those two fields with the wine meaning.
        IO.execute(() -> post(callback, new HubStats(
                db.wineDao().countActive(),
                db.wineDao().countSparkling(),
                db.wineDao().countColours(),
                db.wineDao().countArchived())));
    }

    public void getRackHubStats(Consumer<RackHubStats> callback) {
        // The rack counters go positionally into total, occupied, stacked and archived.
        IO.execute(() -> post(callback, new RackHubStats(
                db.rackDao().countActive(),
                db.rackDao().countOccupied(),
                db.rackDao().countStacked(),
                db.rackDao().countArchived())));
    }

    public void getOverviewStats(Consumer<OverviewStats> callback) {
        // Ten counts in constructor order: barrels active and filled, tanks active and filled,
        // active boxes, active pallets, racks active and occupied, barrels counted as on a rack,
        // and active wines.
        IO.execute(() -> post(callback, new OverviewStats(
                db.barrelDao().countActive(),
                db.barrelDao().countFilled(),
                db.tankDao().countActive(),
                db.tankDao().countFilled(),
                db.boxDao().countActive(),
                db.palletDao().countActive(),
                db.rackDao().countActive(),
                db.rackDao().countOccupied(),
                db.barrelDao().countOnRack(),
                db.wineDao().countActive())));
    }

    /**
     * The plain list and lookup queries below each make one DAO call on IO and post its result. A
     * single-row lookup delivers null when no row matches, which is what the null checks elsewhere
     * in this class expect.
     */
    public void getActiveBarrels(Consumer<List<Barrel>> callback) {
        IO.execute(() -> post(callback, db.barrelDao().getActive()));
    }

    public void getArchivedBarrels(Consumer<List<Barrel>> callback) {
        IO.execute(() -> post(callback, db.barrelDao().getArchived()));
    }

    public void getAllBarrels(Consumer<List<Barrel>> callback) {
        IO.execute(() -> post(callback, db.barrelDao().getAll()));
    }

    public void getBarrelEvents(long barrelId, Consumer<List<BarrelEvent>> callback) {
        IO.execute(() -> post(callback, db.barrelEventDao().forBarrel(barrelId)));
    }

    public void getBarrel(long id, Consumer<Barrel> callback) {
        IO.execute(() -> post(callback, db.barrelDao().getById(id)));
    }

    /**
     * normalize trims the QR text before the query. Scanned codes with stray whitespace therefore
     * still match stored codes, which saveBarrel trims as well.
     */
    public void getBarrelByQr(String qrCode, Consumer<Barrel> callback) {
        IO.execute(() -> post(callback, db.barrelDao().getByQr(normalize(qrCode))));
    }

    /**
     * Filters in memory rather than in SQL: it loads every active barrel and keeps those where any
     * text field contains the query as a case-insensitive substring. Archived barrels are never
     * searched.
     */
    public void searchBarrels(String query, Consumer<List<Barrel>> callback) {
        IO.execute(() -> {
            List<Barrel> all = db.barrelDao().getActive();
            // A null or blank query returns the whole active list unchanged. Otherwise the needle
            // is trimmed and lowercased, so the query " Oak " becomes "oak" and matches a barrel
            // whose wood is "French Oak".
            String needle = query == null ? "" : query.trim().toLowerCase();
            if (needle.isEmpty()) {
                post(callback, all);
                return;
            }
            List<Barrel> out = new ArrayList<>();
            for (Barrel barrel : all) {
                if (barrelMatches(barrel, needle)) {
                    out.add(barrel);
                }
            }
            post(callback, out);
        });
    }

    /**
     * Case-insensitive substring test across twelve text fields. volumeL is free text, so the
     * query "225" matches a barrel whose capacity reads "225 L", and a rack name matches through
     * the cached rack field.
     */
    private static boolean barrelMatches(Barrel barrel, String q) {
        return contains(barrel.qrCode, q)
                || contains(barrel.name, q)
                || contains(barrel.owner, q)
                || contains(barrel.cooper, q)
                || contains(barrel.wood, q)
                || contains(barrel.type, q)
                || contains(barrel.volumeL, q)
                || contains(barrel.location, q)
                || contains(barrel.rack, q)
                || contains(barrel.wine, q)
                || contains(barrel.batch, q)
                || contains(barrel.notes, q);
    }

    /**
     * A null field never matches. q must already be lowercased by the caller, because only value
     * is folded here. Both sides use the default locale's lowercasing.
     */
    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase().contains(q);
    }

    /**
     * Inserts when the id is 0 and updates otherwise. The callback receives the row id, or -1 when
     * the stored barrel is archived; in that case nothing is written or logged.
     */
    public void saveBarrel(Barrel barrel, Consumer<Long> callback) {
        IO.execute(() -> {
            // The QR code is trimmed before either write, so getBarrelByQr, which trims its input
            // the same way, finds the row.
            barrel.qrCode = normalize(barrel.qrCode);
            barrel.updatedAt = System.currentTimeMillis();
            long id;
            // Id 0 marks an entity that has not been saved. The generated id is written back into
            // the passed object so the caller's instance matches the new row, and the CREATED
            // event is keyed by it.
            if (barrel.id == 0L) {
                id = db.barrelDao().insert(barrel);
                barrel.id = id;
                logBarrel(id, "CREATED", "Barrel created");
            } else {
                // The archive state is read from the stored row, not from the incoming object. An
                // archived barrel is therefore refused even when the passed object has archived
                // cleared. When no stored row exists, the update still runs.
                Barrel previous = db.barrelDao().getById(barrel.id);
                if (previous != null && previous.archived) {
                    post(callback, -1L);
                    return;
                }
                db.barrelDao().update(barrel);
                id = barrel.id;
                logBarrel(id, "UPDATED", "Barrel details updated");
            }
            post(callback, id);
        });
    }

    /**
     * Sets a new location on each listed barrel that exists and is not archived, and logs the old
     * and new values. Null ids, missing barrels and archived barrels are skipped silently. A
     * success result carries the number of barrels moved.
     */
    public void moveBarrels(List<Long> barrelIds, String location, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            // The location is trimmed and must not be empty. This is checked before any row is
            // read, so a blank location writes nothing.
            String loc = location == null ? "" : location.trim();
            if (loc.isEmpty()) {
                post(callback, new OpResult(false, "Location required"));
                return;
            }
            // One timestamp is shared by every barrel in the batch, so they all end with the same
            // updatedAt.
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : barrelIds) {
                if (id == null) {
                    continue;
                }
                Barrel barrel = db.barrelDao().getById(id);
                if (barrel == null || barrel.archived) {
                    continue;
                }
                // An empty or null previous location is logged as a dash, e.g. "Moved from — to
                // Cellar 2". The rack link is not touched by this move.
                String previous = (barrel.location == null || barrel.location.isEmpty()) ? "—" : barrel.location;
                barrel.location = loc;
                barrel.updatedAt = now;
                db.barrelDao().update(barrel);
                logBarrel(barrel.id, "MOVE", "Moved from " + previous + " to " + loc);
                updated++;
            }
            // With a non-empty list, zero updates means every id was null, missing or archived;
            // this is reported as a failure.
            if (updated == 0) {
                post(callback, new OpResult(false, "No barrels updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Empties each active barrel: wine and batch become empty strings and quantityL becomes 0. The
     * CLEAN event records what was removed, with a dash for values that were already blank.
     */
    public void cleanBarrels(List<Long> barrelIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : barrelIds) {
                if (id == null) {
                    continue;
                }
                Barrel barrel = db.barrelDao().getById(id);
                if (barrel == null || barrel.archived) {
                    continue;
                }
                String wine = (barrel.wine == null || barrel.wine.isEmpty()) ? "—" : barrel.wine;
                String batch = (barrel.batch == null || barrel.batch.isEmpty()) ? "—" : barrel.batch;
                barrel.wine = "";
                barrel.batch = "";
                // Zeroing the quantity makes the barrel count as empty in the transfer methods, so
                // the next wine poured in sets its wine and batch labels.
                barrel.quantityL = 0;
                barrel.updatedAt = now;
                db.barrelDao().update(barrel);
                logBarrel(barrel.id, "CLEAN", "Emptied wine (" + wine + ") / batch (" + batch + ")");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No barrels updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Records an addition in each barrel's history without changing any stored quantity or label.
     * Only updatedAt is written on the barrel row.
     */
    public void addSubstanceToBarrels(List<Long> barrelIds, String kindLabel, String substance,
            String quantity, String unit, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            String sub = substance == null ? "" : substance.trim();
            String qty = quantity == null ? "" : quantity.trim();
            if (sub.isEmpty()) {
                post(callback, new OpResult(false, "Substance required"));
                return;
            }
            if (qty.isEmpty()) {
                post(callback, new OpResult(false, "Quantity required"));
                return;
            }
            String u = unit == null ? "" : unit.trim();
            // One message is built and shared by all barrels. kindLabel "Add", substance "SO2",
            // quantity "30" and unit "mg/L" give "Add SO2: 30 mg/L · " followed by the timestamp.
            // An empty unit adds no trailing space.
            String qtyWithUnit = u.isEmpty() ? qty : qty + " " + u;
            String stamp = formatTimestamp(System.currentTimeMillis());
            // A null kindLabel falls back to "Add". An empty string is kept as it is, and the
            // message then starts with a space.
            String kind = kindLabel == null ? "Add" : kindLabel;
            String message = kind + " " + sub + ": " + qtyWithUnit + " · " + stamp;
            int updated = 0;
            for (Long id : barrelIds) {
                if (id == null) {
                    continue;
                }
                Barrel barrel = db.barrelDao().getById(id);
                if (barrel == null || barrel.archived) {
                    continue;
                }
                // The event is written before the barrel row is updated. Each barrel takes its own
                // updatedAt from the clock, unlike the move and clean methods, which share one
                // value.
                logBarrel(barrel.id, "ADD", message);
                barrel.updatedAt = System.currentTimeMillis();
                db.barrelDao().update(barrel);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No barrels updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Logs a measurement in the history of each active barrel. Check name "pH" with value "3.4"
     * becomes "pH: 3.4 · " plus the timestamp. No barrel field except updatedAt changes.
     */
    public void checkBarrels(List<Long> barrelIds, String checkName, String value, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            String name = checkName == null ? "" : checkName.trim();
            String val = value == null ? "" : value.trim();
            if (name.isEmpty()) {
                post(callback, new OpResult(false, "Check type required"));
                return;
            }
            if (val.isEmpty()) {
                post(callback, new OpResult(false, "Value required"));
                return;
            }
            String message = name + ": " + val + " · " + formatTimestamp(System.currentTimeMillis());
            int updated = 0;
            for (Long id : barrelIds) {
                if (id == null) {
                    continue;
                }
                Barrel barrel = db.barrelDao().getById(id);
                if (barrel == null || barrel.archived) {
                    continue;
                }
                logBarrel(barrel.id, "CHECK", message);
                barrel.updatedAt = System.currentTimeMillis();
                db.barrelDao().update(barrel);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No barrels updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Partial transfer out of the source barrel into another barrel, a tank, or recorded as a loss.
     * When the destination was empty the source's wine + batch are copied over.
     */
    public void transferFromBarrel(long sourceBarrelId, AssetKind destKind, long destId, double volumeL,
            Consumer<OpResult> callback) {
        IO.execute(() -> {
            // The checks run in this order: positive volume, source exists, source not archived,
            // enough liquid. The first failure posts its reason, and nothing has been written at
            // that point.
            if (volumeL <= 0) {
                post(callback, new OpResult(false, "Transfer volume must be greater than 0"));
                return;
            }
            Barrel source = db.barrelDao().getById(sourceBarrelId);
            if (source == null) {
                post(callback, new OpResult(false, "Source barrel not found"));
                return;
            }
            if (source.archived) {
                post(callback, new OpResult(false, "Source barrel is archived"));
                return;
            }
            // The 1e-9 tolerance lets a request that exceeds the stored amount by at most 1e-9
            // pass, so rounding noise does not block emptying a barrel. With 100 L stored, a
            // request for 100.0000000001 passes and leaves 0; a request for 100.01 fails.
            if (source.quantityL + 1e-9 < volumeL) {
                post(callback, new OpResult(false,
                        "Not enough liquid in source (" + formatL(source.quantityL) + " L available)"));
                return;
            }

            long now = System.currentTimeMillis();
            String stamp = formatTimestamp(now);

            // A loss only lowers the source; there is no destination row or destination event. For
            // example, 225 L minus a 5.5 L loss leaves 219.5. If the rounded remainder is at most
            // 1e-9, the barrel is treated as empty and its wine and batch are cleared.
            if (destKind == AssetKind.LOSS) {
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                db.barrelDao().update(source);
                logBarrel(source.id, "TRANSFER", "Loss of " + formatL(volumeL) + " L · " + stamp);
                post(callback, new OpResult(true, "Transfer (loss) recorded"));
                return;
            }

            // Wine and batch are copied before the source is decremented. Emptying the source
            // clears those fields, and an empty destination still needs the original values.
            String wine = source.wine == null ? "" : source.wine;
            String batch = source.batch == null ? "" : source.batch;

            if (destKind == AssetKind.BARREL) {
                // Only the barrel-to-barrel branch compares ids. In the tank branch the
                // destination id belongs to a different table, so it may equal the source barrel's
                // id.
                if (destId == sourceBarrelId) {
                    post(callback, new OpResult(false, "Source and destination must be different"));
                    return;
                }
                Barrel dest = db.barrelDao().getById(destId);
                if (dest == null) {
                    post(callback, new OpResult(false, "Destination barrel not found"));
                    return;
                }
                if (dest.archived) {
                    post(callback, new OpResult(false, "Destination barrel is archived"));
                    return;
                }
                // The capacity is parsed from the free-text volumeL field. A blank or non-numeric
                // value gives 0 and stops the transfer, so a destination of unknown size never
                // receives liquid.
                double destCap = parseCapacityL(dest.volumeL);
                if (destCap <= 0) {
                    post(callback, new OpResult(false, "Destination barrel capacity is not set"));
                    return;
                }
                // Example: a capacity of "225 L" with 200 L stored leaves 25 L free. A 30 L
                // request fails with "25 L free", and a 25 L request passes. The message clamps to
                // 0 when the stored quantity already exceeds the capacity.
                double spaceLeft = destCap - dest.quantityL;
                if (spaceLeft + 1e-9 < volumeL) {
                    post(callback, new OpResult(false,
                            "Not enough free space in destination (" + formatL(Math.max(0, spaceLeft)) + " L free)"));
                    return;
                }

                // Emptiness is tested before the addition. Only an empty destination inherits the
                // source's wine and batch, and only into fields that are blank, so an empty barrel
                // that was already labelled keeps its own labels.
                boolean destWasEmpty = dest.quantityL <= 1e-9;
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                // The source is written before the destination, and both carry the same timestamp,
                // now.
                db.barrelDao().update(source);

                // The sum is rounded to three decimals. A destination holding 0.1 L that receives
                // 0.2 L stores 0.3, not 0.30000000000000004.
                dest.quantityL = roundL(dest.quantityL + volumeL);
                if (destWasEmpty) {
                    if (dest.wine == null || dest.wine.isEmpty()) {
                        dest.wine = wine;
                    }
                    if (dest.batch == null || dest.batch.isEmpty()) {
                        dest.batch = batch;
                    }
                }
                dest.updatedAt = now;
                db.barrelDao().update(dest);

                // Each side gets its own event: "Out" on the source naming the destination, and
                // "In" on the destination naming the source, both with the same stamp.
                String destName = displayName(dest.name, dest.qrCode);
                logBarrel(source.id, "TRANSFER", "Out " + formatL(volumeL) + " L → barrel " + destName + " · " + stamp);
                logBarrel(dest.id, "TRANSFER", "In " + formatL(volumeL) + " L ← barrel "
                        + displayName(source.name, source.qrCode) + " · " + stamp);
                post(callback, new OpResult(true, "Transferred to barrel"));
                return;
            }

            // Same sequence as the barrel branch, except that the capacity comes from the tank's
            // sizeL text, the destination is written through the tank DAO, and its event goes to
            // the tank history.
            if (destKind == AssetKind.TANK) {
                Tank dest = db.tankDao().getById(destId);
                if (dest == null) {
                    post(callback, new OpResult(false, "Destination tank not found"));
                    return;
                }
                if (dest.archived) {
                    post(callback, new OpResult(false, "Destination tank is archived"));
                    return;
                }
                double destCap = parseCapacityL(dest.sizeL);
                if (destCap <= 0) {
                    post(callback, new OpResult(false, "Destination tank capacity is not set"));
                    return;
                }
                double spaceLeft = destCap - dest.quantityL;
                if (spaceLeft + 1e-9 < volumeL) {
                    post(callback, new OpResult(false,
                            "Not enough free space in destination (" + formatL(Math.max(0, spaceLeft)) + " L free)"));
                    return;
                }

                boolean destWasEmpty = dest.quantityL <= 1e-9;
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                db.barrelDao().update(source);

                dest.quantityL = roundL(dest.quantityL + volumeL);
                if (destWasEmpty) {
                    if (dest.wine == null || dest.wine.isEmpty()) {
                        dest.wine = wine;
                    }
                    if (dest.batch == null || dest.batch.isEmpty()) {
                        dest.batch = batch;
                    }
                }
                dest.updatedAt = now;
                db.tankDao().update(dest);

                String destName = displayName(dest.name, dest.qrCode);
                logBarrel(source.id, "TRANSFER", "Out " + formatL(volumeL) + " L → tank " + destName + " · " + stamp);
                logTank(dest.id, "TRANSFER", "In " + formatL(volumeL) + " L ← barrel "
                        + displayName(source.name, source.qrCode) + " · " + stamp);
                post(callback, new OpResult(true, "Transferred to tank"));
                return;
            }

            // Reached for UNKNOWN and any kind other than LOSS, BARREL or TANK. Nothing has been
            // written to any row when this result is posted.
            post(callback, new OpResult(false, "Invalid destination"));
        });
    }

    /** Parses the first number in a free-text capacity such as "225 L"; a comma counts as a decimal point. */
    public static double parseCapacityL(String raw) {
        if (raw == null) {
            return 0;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return 0;
        }
        // Collects the first run of digits, dots and commas and skips any leading text. Collection
        // stops at the first other character after the run has started. "225 L" gives 225 and "Cap
        // 2,5 hl" gives 2.5, while "approx. 300" collects only "." and so returns 0.
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.' || c == ',') {
                if (c == ',') {
                    number.append('.');
                } else {
                    number.append(c);
                }
                continue;
            }
            if (number.length() > 0) {
                break;
            }
        }
        // Text with no digit, dot or comma at all, such as "large", returns 0 here without
        // attempting a parse.
        if (number.length() == 0) {
            return 0;
        }
        // A malformed run fails to parse and returns 0, just like having no number. For example,
        // "1.000,5" becomes "1.000.5". Callers treat 0 as an unknown capacity.
        try {
            return Double.parseDouble(number.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * A non-positive capacity means the size is unknown, and the result is 0 free. Otherwise an
     * overfill is clamped to 0: capacity 225 with 230 stored gives 0, and with 200 stored gives
     * 25.
     */
    public static double freeCapacityL(double capacityL, double currentL) {
        if (capacityL <= 0) {
            return 0;
        }
        return Math.max(0, capacityL - currentL);
    }

    /**
     * Values within 1e-9 of a whole number print with no decimals. Other values print with exactly
     * two decimals and a dot, whatever the device locale: 225.0 gives "225", 12.5 gives "12.50",
     * and 0.125 gives "0.13".
     */
    public static String formatL(double value) {
        if (Math.abs(value - Math.rint(value)) < 1e-9) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Rounds to three decimal places using Math.round on the value scaled by 1000; for example,
     * 12.34567 becomes 12.346. Every stored transfer quantity passes through here.
     */
    private static double roundL(double value) {
        return Math.round(value * 1000d) / 1000d;
    }

    /**
     * Barrels already in the requested state are skipped and not counted. Re-archiving an archived
     * barrel therefore reports "No barrels updated".
     */
    public void setBarrelsArchived(List<Long> barrelIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : barrelIds) {
                if (id == null) {
                    continue;
                }
                Barrel barrel = db.barrelDao().getById(id);
                if (barrel == null || barrel.archived == archived) {
                    continue;
                }
                // Archiving first takes the barrel off its rack. detachBarrelFromRack clears the
                // rack fields on this same object, and the update below saves them. Restoring does
                // not put the barrel back on a rack.
                if (archived) {
                    detachBarrelFromRack(barrel);
                }
                barrel.archived = archived;
                barrel.updatedAt = now;
                db.barrelDao().update(barrel);
                logBarrel(barrel.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Barrel archived" : "Barrel restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No barrels updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Looks the ids up one query at a time, keeping input order and duplicates and dropping nulls
     * and ids with no row. A null list gives an empty list, not null.
     */
    public void getBarrelsByIds(List<Long> barrelIds, Consumer<List<Barrel>> callback) {
        IO.execute(() -> {
            List<Barrel> barrels = new ArrayList<>();
            if (barrelIds != null) {
                for (Long id : barrelIds) {
                    if (id == null) {
                        continue;
                    }
                    Barrel barrel = db.barrelDao().getById(id);
                    if (barrel != null) {
                        barrels.add(barrel);
                    }
                }
            }
            post(callback, barrels);
        });
    }

    /**
     * Deletes a barrel, first taking it off any rack it sits on.
     */
    public void deleteBarrel(Barrel barrel, Runnable done) {
        IO.execute(() -> {
            // The owning rack is found by barrel id and updated before the barrel row is deleted.
            // The rack gets a REMOVE_BARREL event; no event is written for the deleted barrel.
            Rack rack = db.rackDao().findByBarrelId(barrel.id);
            if (rack != null) {
                rack.removeBarrel(barrel.id);
                rack.updatedAt = System.currentTimeMillis();
                db.rackDao().update(rack);
                logRack(rack.id, "REMOVE_BARREL", "Barrel removed (deleted): "
                        + displayName(barrel.name, barrel.qrCode));
            }
            db.barrelDao().delete(barrel);
            // done is posted as it is to the main thread once the delete has run; it receives no
            // result.
            MAIN.post(done);
        });
    }

    public void getAllRacks(Consumer<List<Rack>> callback) {
        IO.execute(() -> post(callback, db.rackDao().getAll()));
    }

    public void getActiveRacks(Consumer<List<Rack>> callback) {
        IO.execute(() -> post(callback, db.rackDao().getActive()));
    }

    public void getRack(long id, Consumer<Rack> callback) {
        IO.execute(() -> post(callback, db.rackDao().getById(id)));
    }

    public void getRackByQr(String qrCode, Consumer<Rack> callback) {
        IO.execute(() -> post(callback, db.rackDao().getByQr(normalize(qrCode))));
    }

    /** Active racks excluding one. */
    public void getActiveRacksExcept(long excludeId, Consumer<List<Rack>> callback) {
        IO.execute(() -> post(callback, db.rackDao().getActiveExcept(excludeId)));
    }

    public void getRackEvents(long rackId, Consumer<List<RackEvent>> callback) {
        IO.execute(() -> post(callback, db.rackEventDao().forRack(rackId)));
    }

    /**
     * Unlike the other save methods, the caller chooses the history event. On insert, a null type
     * or message falls back to CREATED or "Rack created". On update, an event is logged only when
     * historyType is non-null. An archived rack is not refused here.
     */
    public void saveRack(Rack rack, String historyType, String historyMessage, Consumer<Long> callback) {
        IO.execute(() -> {
            rack.qrCode = normalize(rack.qrCode);
            rack.updatedAt = System.currentTimeMillis();
            long id;
            if (rack.id == 0L) {
                id = db.rackDao().insert(rack);
                rack.id = id;
                logRack(id, historyType == null ? "CREATED" : historyType,
                        historyMessage == null ? "Rack created" : historyMessage);
            } else {
                db.rackDao().update(rack);
                id = rack.id;
                if (historyType != null) {
                    logRack(id, historyType, historyMessage);
                }
            }
            post(callback, id);
        });
    }

    /**
     * Clears the rack link on the barrels in both slots before deleting the rack, so those barrels
     * no longer point at a missing row. Each of them gets a RACK_REMOVE event.
     */
    public void deleteRack(Rack rack, Runnable done) {
        IO.execute(() -> {
            clearBarrelLinks(rack);
            db.rackDao().delete(rack);
            MAIN.post(done);
        });
    }

    /**
     * Changes a rack's location and stacking in one go. Barrels on the rack travel with it.
     */
    public void moveRack(long rackId, String location, long stackedOnRackId, int stackLevel,
            Consumer<OpResult> callback) {
        IO.execute(() -> {
            Rack rack = db.rackDao().getById(rackId);
            if (rack == null) {
                post(callback, new OpResult(false, "Rack not found"));
                return;
            }
            // Self-stacking is rejected before the parent is looked up. A parent id of 0 means the
            // rack stands on the floor.
            if (stackedOnRackId == rackId) {
                post(callback, new OpResult(false, "A rack cannot be stacked on itself"));
                return;
            }
            if (stackedOnRackId != 0L) {
                Rack parent = db.rackDao().getById(stackedOnRackId);
                // An archived parent is reported the same way as a missing one, as "Target rack
                // not found".
                if (parent == null || parent.archived) {
                    post(callback, new OpResult(false, "Target rack not found"));
                    return;
                }
            }

            // The previous location is captured before it is overwritten. It is used in the
            // barrels' RACK_MOVE events, with a dash when empty.
            String previous = (rack.location == null || rack.location.isEmpty()) ? "—" : rack.location;
            // Unlike moveRacks, a null or blank location is accepted here and stored as an empty
            // string.
            rack.location = location == null ? "" : location.trim();
            rack.stackedOnRackId = stackedOnRackId;
            // Level rules: a rack on the floor is forced to level 0; a stacked rack with level 0
            // or below becomes 1. Stacked on 7 with level 0 stores 1, level 3 stores 3, and
            // stacked on 0 with level 3 stores 0.
            rack.stackLevel = Math.max(0, stackLevel);
            if (stackedOnRackId == 0L) {
                rack.stackLevel = 0;
            } else if (rack.stackLevel == 0) {
                rack.stackLevel = 1;
            }
            rack.updatedAt = System.currentTimeMillis();
            db.rackDao().update(rack);

            String placement = stackedOnRackId == 0L ? "floor" : "rack #" + stackedOnRackId;
            logRack(rack.id, "MOVED", "Moved to " + (rack.location.isEmpty() ? "(no location)" : rack.location)
                    + " · stacked on " + placement + " · level " + rack.stackLevel);
            // Pushes the rack's new location to each barrel in its slots. The next value shown in
            // their log messages is a dash when the location is empty.
            syncBarrelsAfterRackMove(rack, previous, rack.location.isEmpty() ? "—" : rack.location);
            post(callback, new OpResult(true, "Moved"));
        });
    }

    /**
     * Same id lookup as getBarrelsByIds: input order is kept, nulls and missing rows are dropped,
     * and a null list gives an empty list.
     */
    public void getRacksByIds(List<Long> rackIds, Consumer<List<Rack>> callback) {
        IO.execute(() -> {
            List<Rack> racks = new ArrayList<>();
            if (rackIds != null) {
                for (Long id : rackIds) {
                    if (id == null) {
                        continue;
                    }
                    Rack rack = db.rackDao().getById(id);
                    if (rack != null) {
                        racks.add(rack);
                    }
                }
            }
            post(callback, racks);
        });
    }

    /**
     * Same in-memory filter as searchBarrels, applied to active racks and matching on QR code,
     * name, location and notes.
     */
    public void searchRacks(String query, Consumer<List<Rack>> callback) {
        IO.execute(() -> {
            List<Rack> all = db.rackDao().getActive();
            String needle = query == null ? "" : query.trim().toLowerCase();
            if (needle.isEmpty()) {
                post(callback, all);
                return;
            }
            List<Rack> out = new ArrayList<>();
            for (Rack rack : all) {
                if (rackMatches(rack, needle)) {
                    out.add(rack);
                }
            }
            post(callback, out);
        });
    }

    private static boolean rackMatches(Rack rack, String q) {
        return contains(rack.qrCode, q) || contains(rack.name, q)
                || contains(rack.location, q) || contains(rack.notes, q);
    }

    /**
     * Bulk move for racks, keeping barrel positions in sync (mirrors moveBarrels).
     */
    public void moveRacks(List<Long> rackIds, String location, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (rackIds == null || rackIds.isEmpty()) {
                post(callback, new OpResult(false, "No racks selected"));
                return;
            }
            String loc = location == null ? "" : location.trim();
            if (loc.isEmpty()) {
                post(callback, new OpResult(false, "Location required"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : rackIds) {
                if (id == null) {
                    continue;
                }
                Rack rack = db.rackDao().getById(id);
                // Archived racks are skipped. Unlike moveRack, the stacking fields are left alone,
                // so a stacked rack keeps its parent id and level after a bulk move.
                if (rack == null || rack.archived) {
                    continue;
                }
                String previous = (rack.location == null || rack.location.isEmpty()) ? "—" : rack.location;
                rack.location = loc;
                rack.updatedAt = now;
                db.rackDao().update(rack);
                logRack(rack.id, "MOVE", "Moved from " + previous + " to " + loc);
                // Each rack's barrels are updated in the same loop iteration, with the rack's old
                // and new location logged on each barrel.
                syncBarrelsAfterRackMove(rack, previous, loc);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No racks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Performs the same checks and writes as addBarrelToRackSync, as a task of its own. The
     * success message names the slot that was used.
     */
    public void addBarrelToRack(long rackId, long barrelId, Consumer<OpResult> callback) {
        IO.execute(() -> {
            Rack rack = db.rackDao().getById(rackId);
            Barrel barrel = db.barrelDao().getById(barrelId);
            if (rack == null) {
                post(callback, new OpResult(false, "Rack not found"));
                return;
            }
            if (barrel == null) {
                post(callback, new OpResult(false, "Barrel not found"));
                return;
            }
            if (rack.archived) {
                post(callback, new OpResult(false, "Rack is archived"));
                return;
            }
            if (barrel.archived) {
                post(callback, new OpResult(false, "Barrel is archived"));
                return;
            }
            // Placing a barrel twice on the same rack is refused before the capacity check. A full
            // rack that already holds the barrel therefore reports "already on this rack".
            if (rack.containsBarrel(barrelId)) {
                post(callback, new OpResult(false, "Barrel already on this rack"));
                return;
            }
            // hasFreeSlot and firstFreeSlot come from Rack. The two-slot limit in the message
            // matches the two slots read by resolveBarrelLabels and clearBarrelLinks.
            if (!rack.hasFreeSlot()) {
                post(callback, new OpResult(false, "Rack is full (max 2 barrels)"));
                return;
            }

            // A barrel sitting on another rack is taken off it first, with events written on both
            // the old rack and the barrel, before it is placed here.
            Rack oldRack = db.rackDao().findByBarrelId(barrelId);
            if (oldRack != null && oldRack.id != rackId) {
                oldRack.removeBarrel(barrelId);
                oldRack.updatedAt = System.currentTimeMillis();
                db.rackDao().update(oldRack);
                logRack(oldRack.id, "REMOVE_BARREL", "Barrel moved away: "
                        + displayName(barrel.name, barrel.qrCode));
                logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack "
                        + displayName(oldRack.name, oldRack.qrCode) + " (moved to another rack)");
            }

            int slot = rack.firstFreeSlot();
            rack.setBarrelInSlot(slot, barrelId);
            rack.updatedAt = System.currentTimeMillis();
            db.rackDao().update(rack);

            // The barrel caches the rack's id, display name and location. Its location is replaced
            // by the rack's even when the rack's location is empty.
            barrel.rackId = rack.id;
            barrel.rack = displayName(rack.name, rack.qrCode);
            barrel.location = rack.location;
            barrel.updatedAt = System.currentTimeMillis();
            db.barrelDao().update(barrel);

            logRack(rack.id, "ADD_BARREL", "Added barrel to slot " + slot + ": "
                    + displayName(barrel.name, barrel.qrCode));
            logBarrel(barrel.id, "RACK_ADD", "Put on rack "
                    + displayName(rack.name, rack.qrCode) + " (slot " + slot + ")");
            post(callback, new OpResult(true, "Barrel added to slot " + slot));
        });
    }

    /**
     * Bulk add of barrels to one rack; the last failure message is reported when none is added.
     */
    public void addBarrelsToRack(long rackId, List<Long> barrelIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            int added = 0;
            String lastError = "";
            for (Long barrelId : barrelIds) {
                if (barrelId == null) {
                    continue;
                }
                // Each barrel is placed by a fresh call that rereads the rack, so slots filled
                // earlier in the loop are counted. With two free slots and three ids, the third
                // fails with the rack-full message; that becomes lastError, but the result is
                // still a success with "2".
                OpResult result = addBarrelToRackSync(rackId, barrelId);
                if (result.ok) {
                    added++;
                } else {
                    lastError = result.message;
                }
            }
            if (added == 0) {
                post(callback, new OpResult(false, lastError.isEmpty() ? "No barrels added" : lastError));
            } else {
                post(callback, new OpResult(true, String.valueOf(added)));
            }
        });
    }

    /**
     * Synchronous body used by the bulk add, and it must run on IO. It reads both rows fresh,
     * checks them, detaches the barrel from any other rack, fills the first free slot and updates
     * both rows. It returns "ok" rather than a slot message.
     */
    private OpResult addBarrelToRackSync(long rackId, long barrelId) {
        Rack rack = db.rackDao().getById(rackId);
        Barrel barrel = db.barrelDao().getById(barrelId);
        if (rack == null) {
            return new OpResult(false, "Rack not found");
        }
        if (barrel == null) {
            return new OpResult(false, "Barrel not found");
        }
        if (rack.archived) {
            return new OpResult(false, "Rack is archived");
        }
        if (barrel.archived) {
            return new OpResult(false, "Barrel is archived");
        }
        if (rack.containsBarrel(barrelId)) {
            return new OpResult(false, "Barrel already on this rack");
        }
        if (!rack.hasFreeSlot()) {
            return new OpResult(false, "Rack is full (max 2 barrels)");
        }

        Rack oldRack = db.rackDao().findByBarrelId(barrelId);
        if (oldRack != null && oldRack.id != rackId) {
            oldRack.removeBarrel(barrelId);
            oldRack.updatedAt = System.currentTimeMillis();
            db.rackDao().update(oldRack);
            logRack(oldRack.id, "REMOVE_BARREL", "Barrel moved away: "
                    + displayName(barrel.name, barrel.qrCode));
            logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack "
                    + displayName(oldRack.name, oldRack.qrCode) + " (moved to another rack)");
        }

        int slot = rack.firstFreeSlot();
        rack.setBarrelInSlot(slot, barrelId);
        rack.updatedAt = System.currentTimeMillis();
        db.rackDao().update(rack);

        barrel.rackId = rack.id;
        barrel.rack = displayName(rack.name, rack.qrCode);
        barrel.location = rack.location;
        barrel.updatedAt = System.currentTimeMillis();
        db.barrelDao().update(barrel);

        logRack(rack.id, "ADD_BARREL", "Added barrel to slot " + slot + ": "
                + displayName(barrel.name, barrel.qrCode));
        logBarrel(barrel.id, "RACK_ADD", "Put on rack "
                + displayName(rack.name, rack.qrCode) + " (slot " + slot + ")");
        return new OpResult(true, "ok");
    }

    /**
     * Wraps the synchronous removal and replaces its "ok" with a display message. Failures are
     * passed through unchanged.
     */
    public void removeBarrelFromRack(long rackId, long barrelId, Consumer<OpResult> callback) {
        IO.execute(() -> {
            OpResult result = removeBarrelFromRackSync(rackId, barrelId);
            post(callback, result.ok ? new OpResult(true, "Barrel removed") : result);
        });
    }

    /**
     * Bulk removal of barrels from one rack.
     */
    public void removeBarrelsFromRack(long rackId, List<Long> barrelIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (barrelIds == null || barrelIds.isEmpty()) {
                post(callback, new OpResult(false, "No barrels selected"));
                return;
            }
            int removed = 0;
            String lastError = "";
            for (Long barrelId : barrelIds) {
                if (barrelId == null) {
                    continue;
                }
                // Ids that are not on the rack fail one by one. As in the bulk add, one removal
                // makes the result a success, and the last failure is reported only when nothing
                // was removed.
                OpResult result = removeBarrelFromRackSync(rackId, barrelId);
                if (result.ok) {
                    removed++;
                } else {
                    lastError = result.message;
                }
            }
            if (removed == 0) {
                post(callback, new OpResult(false, lastError.isEmpty() ? "No barrels removed" : lastError));
            } else {
                post(callback, new OpResult(true, String.valueOf(removed)));
            }
        });
    }

    /**
     * Membership is judged from the rack row alone, so a barrel id left in a slot after its barrel
     * row is gone can still be cleared. In that case only a rack event naming the raw id is
     * written.
     */
    private OpResult removeBarrelFromRackSync(long rackId, long barrelId) {
        Rack rack = db.rackDao().getById(rackId);
        Barrel barrel = db.barrelDao().getById(barrelId);
        if (rack == null) {
            return new OpResult(false, "Rack not found");
        }
        if (!rack.containsBarrel(barrelId)) {
            return new OpResult(false, "Barrel is not on this rack");
        }

        rack.removeBarrel(barrelId);
        rack.updatedAt = System.currentTimeMillis();
        db.rackDao().update(rack);

        if (barrel != null) {
            // The barrel's rack link and cached rack name are cleared, but its location is kept,
            // so it stays recorded where the rack was.
            barrel.rackId = 0L;
            barrel.rack = "";
            barrel.updatedAt = System.currentTimeMillis();
            db.barrelDao().update(barrel);
            logRack(rack.id, "REMOVE_BARREL", "Removed barrel: "
                    + displayName(barrel.name, barrel.qrCode));
            logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack "
                    + displayName(rack.name, rack.qrCode));
        } else {
            logRack(rack.id, "REMOVE_BARREL", "Removed barrel id " + barrelId);
        }
        return new OpResult(true, "ok");
    }

    /**
     * Walks slots 1 to Rack.MAX_BARRELS, rereads each barrel and rewrites its rack id, rack name
     * and location from the rack. Empty slots (id 0) and ids with no row are skipped. previous and
     * next are used only in the RACK_MOVE message.
     */
    private void syncBarrelsAfterRackMove(Rack rack, String previous, String next) {
        String rackName = displayName(rack.name, rack.qrCode);
        long now = System.currentTimeMillis();
        for (int slot = 1; slot <= Rack.MAX_BARRELS; slot++) {
            long barrelId = rack.getBarrelInSlot(slot);
            if (barrelId == 0L) {
                continue;
            }
            Barrel barrel = db.barrelDao().getById(barrelId);
            if (barrel == null) {
                continue;
            }
            barrel.rackId = rack.id;
            barrel.rack = rackName;
            barrel.location = rack.location == null ? "" : rack.location;
            barrel.updatedAt = now;
            db.barrelDao().update(barrel);
            logBarrel(barrel.id, "RACK_MOVE", "Rack " + rackName + " moved from "
                    + previous + " to " + next + " (barrel still on rack, slot " + slot + ")");
        }
    }

    public void getArchivedRacks(Consumer<List<Rack>> callback) {
        IO.execute(() -> post(callback, db.rackDao().getArchived()));
    }

    /**
     * Bulk archive or restore. Racks already in the target state are skipped and not counted.
     * Barrels in the slots of an archived rack are left as they are, unlike setBarrelsArchived,
     * which detaches barrels from their rack.
     */
    public void setRacksArchived(List<Long> rackIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (rackIds == null || rackIds.isEmpty()) {
                post(callback, new OpResult(false, "No racks selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : rackIds) {
                if (id == null) {
                    continue;
                }
                Rack rack = db.rackDao().getById(id);
                if (rack == null || rack.archived == archived) {
                    continue;
                }
                rack.archived = archived;
                rack.updatedAt = now;
                db.rackDao().update(rack);
                logRack(rack.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Rack archived" : "Rack restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No racks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Single-rack variant. It writes and logs even when the rack is already in the requested
     * state, and uses the event types ARCHIVED and UNARCHIVED rather than the bulk ARCHIVE and
     * UNARCHIVE.
     */
    public void setRackArchived(long rackId, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            Rack rack = db.rackDao().getById(rackId);
            if (rack == null) {
                post(callback, new OpResult(false, "Rack not found"));
                return;
            }
            rack.archived = archived;
            rack.updatedAt = System.currentTimeMillis();
            db.rackDao().update(rack);
            logRack(rack.id, archived ? "ARCHIVED" : "UNARCHIVED",
                    archived ? "Rack archived" : "Rack restored");
            post(callback, new OpResult(true, archived ? "Archived" : "Restored"));
        });
    }

    /**
     * Tank equivalents of the barrel lookup / selection / archive operations.
     */

    public void getTankByQr(String qrCode, Consumer<Tank> callback) {
        IO.execute(() -> post(callback, db.tankDao().getByQr(normalize(qrCode))));
    }

    public void getTank(long id, Consumer<Tank> callback) {
        IO.execute(() -> post(callback, db.tankDao().getById(id)));
    }

    public void getActiveTanks(Consumer<List<Tank>> callback) {
        IO.execute(() -> post(callback, db.tankDao().getActive()));
    }

    public void getArchivedTanks(Consumer<List<Tank>> callback) {
        IO.execute(() -> post(callback, db.tankDao().getArchived()));
    }

    public void getAllTanks(Consumer<List<Tank>> callback) {
        IO.execute(() -> post(callback, db.tankDao().getAll()));
    }

    public void getTankEvents(long tankId, Consumer<List<TankEvent>> callback) {
        IO.execute(() -> post(callback, db.tankEventDao().forTank(tankId)));
    }

    /**
     * Same id lookup as the other ByIds methods: order kept, nulls and missing rows dropped, empty
     * list for null input.
     */
    public void getTanksByIds(List<Long> tankIds, Consumer<List<Tank>> callback) {
        IO.execute(() -> {
            List<Tank> tanks = new ArrayList<>();
            if (tankIds != null) {
                for (Long id : tankIds) {
                    if (id == null) {
                        continue;
                    }
                    Tank tank = db.tankDao().getById(id);
                    if (tank != null) {
                        tanks.add(tank);
                    }
                }
            }
            post(callback, tanks);
        });
    }

    /**
     * In-memory search over active tanks, with the same blank-query and lowercasing rules as
     * searchBarrels.
     */
    public void searchTanks(String query, Consumer<List<Tank>> callback) {
        IO.execute(() -> {
            List<Tank> all = db.tankDao().getActive();
            String needle = query == null ? "" : query.trim().toLowerCase();
            if (needle.isEmpty()) {
                post(callback, all);
                return;
            }
            List<Tank> out = new ArrayList<>();
            for (Tank tank : all) {
                if (tankMatches(tank, needle)) {
                    out.add(tank);
                }
            }
            post(callback, out);
        });
    }

    /**
     * Eight text fields. sizeL is the free text that parseCapacityL reads when a tank is a
     * transfer destination.
     */
    private static boolean tankMatches(Tank tank, String q) {
        return contains(tank.qrCode, q)
                || contains(tank.name, q)
                || contains(tank.type, q)
                || contains(tank.sizeL, q)
                || contains(tank.location, q)
                || contains(tank.wine, q)
                || contains(tank.batch, q)
                || contains(tank.notes, q);
    }

    /**
     * Same insert-or-update rule as saveBarrel, including the trimmed QR code and -1 when the
     * stored tank is archived.
     */
    public void saveTank(Tank tank, Consumer<Long> callback) {
        IO.execute(() -> {
            tank.qrCode = normalize(tank.qrCode);
            tank.updatedAt = System.currentTimeMillis();
            long id;
            if (tank.id == 0L) {
                id = db.tankDao().insert(tank);
                tank.id = id;
                logTank(id, "CREATED", "Tank created");
            } else {
                Tank previous = db.tankDao().getById(tank.id);
                if (previous != null && previous.archived) {
                    post(callback, -1L);
                    return;
                }
                db.tankDao().update(tank);
                id = tank.id;
                logTank(id, "UPDATED", "Tank details updated");
            }
            post(callback, id);
        });
    }

    /**
     * Deletes only the tank row and writes no event; liquid, wine and batch are not moved
     * anywhere.
     */
    public void deleteTank(Tank tank, Runnable done) {
        IO.execute(() -> {
            db.tankDao().delete(tank);
            MAIN.post(done);
        });
    }

    /** Bulk move for tanks — mirrors moveBarrels. */
    public void moveTanks(List<Long> tankIds, String location, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (tankIds == null || tankIds.isEmpty()) {
                post(callback, new OpResult(false, "No tanks selected"));
                return;
            }
            String loc = location == null ? "" : location.trim();
            if (loc.isEmpty()) {
                post(callback, new OpResult(false, "Location required"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : tankIds) {
                if (id == null) {
                    continue;
                }
                Tank tank = db.tankDao().getById(id);
                if (tank == null || tank.archived) {
                    continue;
                }
                // An empty previous location is logged as a dash; all tanks in one call share the
                // same updatedAt.
                String previous = (tank.location == null || tank.location.isEmpty()) ? "—" : tank.location;
                tank.location = loc;
                tank.updatedAt = now;
                db.tankDao().update(tank);
                logTank(tank.id, "MOVE", "Moved from " + previous + " to " + loc);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No tanks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /** Bulk clean for tanks — mirrors cleanBarrels. */
    public void cleanTanks(List<Long> tankIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (tankIds == null || tankIds.isEmpty()) {
                post(callback, new OpResult(false, "No tanks selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : tankIds) {
                if (id == null) {
                    continue;
                }
                Tank tank = db.tankDao().getById(id);
                if (tank == null || tank.archived) {
                    continue;
                }
                String wine = (tank.wine == null || tank.wine.isEmpty()) ? "—" : tank.wine;
                String batch = (tank.batch == null || tank.batch.isEmpty()) ? "—" : tank.batch;
                tank.wine = "";
                tank.batch = "";
                // The quantity is zeroed along with wine and batch, so a cleaned tank counts as
                // empty and the next transfer into it sets its wine and batch.
                tank.quantityL = 0;
                tank.updatedAt = now;
                db.tankDao().update(tank);
                logTank(tank.id, "CLEAN", "Emptied wine (" + wine + ") / batch (" + batch + ")");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No tanks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /** Bulk add substance to tanks — mirrors addSubstanceToBarrels. */
    public void addSubstanceToTanks(List<Long> tankIds, String kindLabel, String substance,
            String quantity, String unit, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (tankIds == null || tankIds.isEmpty()) {
                post(callback, new OpResult(false, "No tanks selected"));
                return;
            }
            String sub = substance == null ? "" : substance.trim();
            String qty = quantity == null ? "" : quantity.trim();
            if (sub.isEmpty()) {
                post(callback, new OpResult(false, "Substance required"));
                return;
            }
            if (qty.isEmpty()) {
                post(callback, new OpResult(false, "Quantity required"));
                return;
            }
            String u = unit == null ? "" : unit.trim();
            String qtyWithUnit = u.isEmpty() ? qty : qty + " " + u;
            String stamp = formatTimestamp(System.currentTimeMillis());
            String kind = kindLabel == null ? "Add" : kindLabel;
            String message = kind + " " + sub + ": " + qtyWithUnit + " · " + stamp;
            int updated = 0;
            for (Long id : tankIds) {
                if (id == null) {
                    continue;
                }
                Tank tank = db.tankDao().getById(id);
                if (tank == null || tank.archived) {
                    continue;
                }
                // Only the history and updatedAt change. The tank's quantity is not adjusted for
                // the substance added.
                logTank(tank.id, "ADD", message);
                tank.updatedAt = System.currentTimeMillis();
                db.tankDao().update(tank);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No tanks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /** Bulk check for tanks — mirrors checkBarrels. */
    public void checkTanks(List<Long> tankIds, String checkName, String value, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (tankIds == null || tankIds.isEmpty()) {
                post(callback, new OpResult(false, "No tanks selected"));
                return;
            }
            String name = checkName == null ? "" : checkName.trim();
            String val = value == null ? "" : value.trim();
            if (name.isEmpty()) {
                post(callback, new OpResult(false, "Check type required"));
                return;
            }
            if (val.isEmpty()) {
                post(callback, new OpResult(false, "Value required"));
                return;
            }
            // Built once and shared by all tanks, e.g. "Temp: 14 °C · " plus the timestamp.
            String message = name + ": " + val + " · " + formatTimestamp(System.currentTimeMillis());
            int updated = 0;
            for (Long id : tankIds) {
                if (id == null) {
                    continue;
                }
                Tank tank = db.tankDao().getById(id);
                if (tank == null || tank.archived) {
                    continue;
                }
                logTank(tank.id, "CHECK", message);
                tank.updatedAt = System.currentTimeMillis();
                db.tankDao().update(tank);
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No tanks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /** Bulk archive / restore for tanks — mirrors setBarrelsArchived. */
    public void setTanksArchived(List<Long> tankIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (tankIds == null || tankIds.isEmpty()) {
                post(callback, new OpResult(false, "No tanks selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : tankIds) {
                if (id == null) {
                    continue;
                }
                Tank tank = db.tankDao().getById(id);
                if (tank == null || tank.archived == archived) {
                    continue;
                }
                // Tanks have no rack link, so archiving or restoring only flips the flag and logs
                // it.
                tank.archived = archived;
                tank.updatedAt = now;
                db.tankDao().update(tank);
                logTank(tank.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Tank archived" : "Tank restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No tanks updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Box lookups follow the same pattern as barrels and tanks; QR lookups trim the code first.
     */
    public void getBoxByQr(String qrCode, Consumer<Box> callback) {
        IO.execute(() -> post(callback, db.boxDao().getByQr(normalize(qrCode))));
    }

    public void getBox(long id, Consumer<Box> callback) {
        IO.execute(() -> post(callback, db.boxDao().getById(id)));
    }

    public void getActiveBoxes(Consumer<List<Box>> callback) {
        IO.execute(() -> post(callback, db.boxDao().getActive()));
    }

    public void getArchivedBoxes(Consumer<List<Box>> callback) {
        IO.execute(() -> post(callback, db.boxDao().getArchived()));
    }

    public void getAllBoxes(Consumer<List<Box>> callback) {
        IO.execute(() -> post(callback, db.boxDao().getAll()));
    }

    public void getBoxEvents(long boxId, Consumer<List<BoxEvent>> callback) {
        IO.execute(() -> post(callback, db.boxEventDao().forBox(boxId)));
    }

    public void saveBox(Box box, Consumer<Long> callback) {
        IO.execute(() -> {
            box.qrCode = normalize(box.qrCode);
            // The pallet link is refreshed before the write, so the stored pallet name, and the
            // location when the pallet has one, come from the pallet row rather than from the
            // caller.
            applyPalletLink(box);
            box.updatedAt = System.currentTimeMillis();
            long id;
            if (box.id == 0L) {
                // New boxes always start in stock, whatever the caller set. Updates keep the
                // inStock value that was passed in.
                if (!box.inStock) {
                    box.inStock = true;
                }
                id = db.boxDao().insert(box);
                box.id = id;
                logBox(id, "CREATED", "Box created");
            } else {
                // An archived box is refused with -1. applyPalletLink has already changed the
                // passed object by then, but nothing is written.
                Box previous = db.boxDao().getById(box.id);
                if (previous != null && previous.archived) {
                    post(callback, -1L);
                    return;
                }
                db.boxDao().update(box);
                id = box.id;
                logBox(id, "UPDATED", "Box details updated");
            }
            post(callback, id);
        });
    }

    /** Refreshes the cached pallet name and location on a box, or clears a missing or archived pallet link. */
    private void applyPalletLink(Box box) {
        // Any non-positive id is stored as 0 with an empty pallet name, so the link is in one
        // canonical empty state.
        if (box.palletId <= 0L) {
            box.palletId = 0L;
            box.pallet = "";
            return;
        }
        Pallet pallet = db.palletDao().getById(box.palletId);
        if (pallet == null || pallet.archived) {
            box.palletId = 0L;
            box.pallet = "";
            return;
        }
        box.pallet = displayName(pallet.name, pallet.qrCode);
        // A pallet with no location leaves the box's own location unchanged.
        if (pallet.location != null && !pallet.location.isEmpty()) {
            box.location = pallet.location;
        }
    }

    /**
     * Deletes only the box row and writes no event; the pallet it sat on is not updated.
     */
    public void deleteBox(Box box, Runnable done) {
        IO.execute(() -> {
            db.boxDao().delete(box);
            MAIN.post(done);
        });
    }

    /**
     * Archiving a box leaves its pallet link and inStock flag as they are; only the flag and
     * updatedAt change.
     */
    public void setBoxesArchived(List<Long> boxIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (boxIds == null || boxIds.isEmpty()) {
                post(callback, new OpResult(false, "No boxes selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : boxIds) {
                if (id == null) {
                    continue;
                }
                Box box = db.boxDao().getById(id);
                if (box == null || box.archived == archived) {
                    continue;
                }
                box.archived = archived;
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Box archived" : "Box restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No boxes updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Same id lookup as the other ByIds methods.
     */
    public void getBoxesByIds(List<Long> boxIds, Consumer<List<Box>> callback) {
        IO.execute(() -> {
            List<Box> boxes = new ArrayList<>();
            if (boxIds != null) {
                for (Long id : boxIds) {
                    if (id == null) {
                        continue;
                    }
                    Box box = db.boxDao().getById(id);
                    if (box != null) {
                        boxes.add(box);
                    }
                }
            }
            post(callback, boxes);
        });
    }

    /**
     * Moves in-stock boxes; a box on a pallet moves together with its whole pallet.
     */
    public void moveBoxes(List<Long> boxIds, String location, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (boxIds == null || boxIds.isEmpty()) {
                post(callback, new OpResult(false, "No boxes selected"));
                return;
            }
            String loc = location == null ? "" : location.trim();
            if (loc.isEmpty()) {
                post(callback, new OpResult(false, "Location required"));
                return;
            }
            // Splits the selection. Boxes on a pallet are replaced by their pallet id, kept in a
            // LinkedHashSet so each pallet moves once and in first-seen order. Loose boxes are
            // moved one at a time.
            LinkedHashSet<Long> palletIds = new LinkedHashSet<>();
            List<Long> looseBoxIds = new ArrayList<>();
            for (Long id : boxIds) {
                if (id == null) {
                    continue;
                }
                Box box = db.boxDao().getById(id);
                // Archived boxes and boxes out of stock are left out of both groups.
                if (box == null || box.archived || !box.inStock) {
                    continue;
                }
                if (box.palletId > 0L) {
                    palletIds.add(box.palletId);
                } else {
                    looseBoxIds.add(box.id);
                }
            }
            long now = System.currentTimeMillis();
            int moved = 0;
            for (Long palletId : palletIds) {
                // movePalletInternal moves the whole pallet and every in-stock box on it,
                // including boxes that were not selected. A pallet that is archived or out of
                // stock returns 0, and its boxes stay put.
                int palletMoved = movePalletInternal(palletId, loc, now);
                if (palletMoved <= 0) {
                    continue;
                }
                // The count includes only selected ids whose box is on the moved pallet. Selecting
                // 2 of the 10 boxes on one pallet moves all 10 but reports 2.
                for (Long id : boxIds) {
                    if (id == null) {
                        continue;
                    }
                    Box box = db.boxDao().getById(id);
                    if (box != null && box.palletId == palletId) {
                        moved++;
                    }
                }
            }
            for (Long boxId : looseBoxIds) {
                // Loose boxes are reread and checked again before they are moved, then logged with
                // a dash for an empty previous location.
                Box box = db.boxDao().getById(boxId);
                if (box == null || box.archived || !box.inStock) {
                    continue;
                }
                String previous = emptyDash(box.location);
                box.location = loc;
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, "MOVE", "Moved from " + previous + " to " + loc);
                moved++;
            }
            if (moved == 0) {
                post(callback, new OpResult(false, "No boxes updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(moved)));
            }
        });
    }

    public void destockBoxes(List<Long> boxIds, String reason, String clientNote, String extraNote,
            Consumer<OpResult> callback) {
        // Marks each in-stock box that is not archived as out of stock. Its DESTOCK message is
        // built from the reason plus optional client and note parts, e.g. "Removed from stock ·
        // Sale · Client: Shop 4".
        IO.execute(() -> {
            if (boxIds == null || boxIds.isEmpty()) {
                post(callback, new OpResult(false, "No boxes selected"));
                return;
            }
            // The reason is required. The client and note parts are trimmed, and each is left out
            // when empty.
            String safeReason = reason == null ? "" : reason.trim();
            if (safeReason.isEmpty()) {
                post(callback, new OpResult(false, "Reason required"));
                return;
            }
            String client = clientNote == null ? "" : clientNote.trim();
            String note = extraNote == null ? "" : extraNote.trim();
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : boxIds) {
                if (id == null) {
                    continue;
                }
                Box box = db.boxDao().getById(id);
                if (box == null || box.archived || !box.inStock) {
                    continue;
                }
                StringBuilder message = new StringBuilder("Removed from stock · " + safeReason);
                if (!client.isEmpty()) {
                    message.append(" · Client: ").append(client);
                }
                if (!note.isEmpty()) {
                    message.append(" · Note: ").append(note);
                }
                // A destocked box also leaves its pallet. The pallet's name goes into the message
                // and the link is cleared; the pallet itself gets no event and no update.
                if (box.palletId > 0L) {
                    message.append(" · Was on pallet ").append(emptyDash(box.pallet));
                    box.palletId = 0L;
                    box.pallet = "";
                }
                box.inStock = false;
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, "DESTOCK", message.toString());
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No boxes updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    public void getBoxesOnPallet(long palletId, Consumer<List<Box>> callback) {
        IO.execute(() -> post(callback, db.boxDao().getByPalletId(palletId)));
    }

    /**
     * Loads the pallet's boxes and builds the summary on the worker thread.
     * PalletContentsSummary.fromBoxes does the aggregating, and only the finished summary is
     * posted.
     */
    public void getPalletContentsSummary(long palletId, Consumer<PalletContentsSummary> callback) {
        IO.execute(() -> {
            List<Box> boxes = db.boxDao().getByPalletId(palletId);
            post(callback, PalletContentsSummary.fromBoxes(boxes));
        });
    }

    /**
     * The target pallet must exist, not be archived and be in stock. Each selected box that is in
     * stock and not archived is linked to it, taking the pallet's display name and, when set, its
     * location.
     */
    public void addBoxesToPallet(long palletId, List<Long> boxIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (boxIds == null || boxIds.isEmpty()) {
                post(callback, new OpResult(false, "No boxes selected"));
                return;
            }
            Pallet pallet = db.palletDao().getById(palletId);
            if (pallet == null || pallet.archived || !pallet.inStock) {
                post(callback, new OpResult(false, "Pallet unavailable"));
                return;
            }
            String palletName = displayName(pallet.name, pallet.qrCode);
            String location = pallet.location == null ? "" : pallet.location;
            long now = System.currentTimeMillis();
            int moved = 0;
            for (Long id : boxIds) {
                if (id == null) {
                    continue;
                }
                Box box = db.boxDao().getById(id);
                if (box == null || box.archived || !box.inStock) {
                    continue;
                }
                // Boxes already on this pallet are skipped and not counted.
                if (box.palletId == palletId) {
                    continue;
                }
                // A box coming from another pallet gets a REMOVE_BOX event on the old pallet. The
                // old pallet row itself is not updated.
                if (box.palletId > 0L) {
                    Pallet previous = db.palletDao().getById(box.palletId);
                    if (previous != null) {
                        logPallet(previous.id, "REMOVE_BOX", "Box removed: "
                                + displayName(box.name, box.qrCode));
                    }
                }
                box.palletId = palletId;
                box.pallet = palletName;
                if (!location.isEmpty()) {
                    box.location = location;
                }
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, "PALLET_ADD", "Put on pallet " + palletName);
                logPallet(palletId, "ADD_BOX", "Added box: " + displayName(box.name, box.qrCode));
                moved++;
            }
            if (moved == 0) {
                post(callback, new OpResult(false, "No boxes added"));
            } else {
                // The pallet's updatedAt is bumped only when at least one box was linked.
                pallet.updatedAt = now;
                db.palletDao().update(pallet);
                post(callback, new OpResult(true, String.valueOf(moved)));
            }
        });
    }

    /**
     * Unlinks only boxes whose palletId matches. Archive and stock state do not matter here, and
     * an archived pallet is accepted. The unlinked boxes keep the location they had on the pallet.
     */
    public void removeBoxesFromPallet(long palletId, List<Long> boxIds, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (boxIds == null || boxIds.isEmpty()) {
                post(callback, new OpResult(false, "No boxes selected"));
                return;
            }
            Pallet pallet = db.palletDao().getById(palletId);
            if (pallet == null) {
                post(callback, new OpResult(false, "Pallet not found"));
                return;
            }
            String palletName = displayName(pallet.name, pallet.qrCode);
            long now = System.currentTimeMillis();
            int removed = 0;
            for (Long id : boxIds) {
                if (id == null) {
                    continue;
                }
                Box box = db.boxDao().getById(id);
                if (box == null || box.palletId != palletId) {
                    continue;
                }
                box.palletId = 0L;
                box.pallet = "";
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, "PALLET_REMOVE", "Removed from pallet " + palletName);
                logPallet(palletId, "REMOVE_BOX", "Removed box: " + displayName(box.name, box.qrCode));
                removed++;
            }
            if (removed == 0) {
                post(callback, new OpResult(false, "No boxes removed"));
            } else {
                pallet.updatedAt = now;
                db.palletDao().update(pallet);
                post(callback, new OpResult(true, String.valueOf(removed)));
            }
        });
    }

    /**
     * Destock pallets and every box still on them.
     */
    public void destockPallets(List<Long> palletIds, String reason, String clientNote, String extraNote,
            Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (palletIds == null || palletIds.isEmpty()) {
                post(callback, new OpResult(false, "No pallets selected"));
                return;
            }
            String safeReason = reason == null ? "" : reason.trim();
            if (safeReason.isEmpty()) {
                post(callback, new OpResult(false, "Reason required"));
                return;
            }
            String client = clientNote == null ? "" : clientNote.trim();
            String note = extraNote == null ? "" : extraNote.trim();
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : palletIds) {
                if (id == null) {
                    continue;
                }
                Pallet pallet = db.palletDao().getById(id);
                if (pallet == null || pallet.archived || !pallet.inStock) {
                    continue;
                }
                // The pallet message follows the box message with a different lead text. It is
                // built before the boxes are processed and logged after them.
                StringBuilder palletMessage = new StringBuilder("Sent / unstocked · " + safeReason);
                if (!client.isEmpty()) {
                    palletMessage.append(" · Client: ").append(client);
                }
                if (!note.isEmpty()) {
                    palletMessage.append(" · Note: ").append(note);
                }

                // Destock every in-stock box still on the pallet.
                for (Box box : db.boxDao().getByPalletId(pallet.id)) {
                    // Boxes that are archived or already out of stock keep their pallet link. Only
                    // live boxes are unlinked and destocked, and each logs the pallet's display
                    // name.
                    if (box.archived || !box.inStock) {
                        continue;
                    }
                    StringBuilder boxMessage = new StringBuilder("Removed from stock with pallet · " + safeReason);
                    if (!client.isEmpty()) {
                        boxMessage.append(" · Client: ").append(client);
                    }
                    if (!note.isEmpty()) {
                        boxMessage.append(" · Note: ").append(note);
                    }
                    boxMessage.append(" · Pallet ").append(displayName(pallet.name, pallet.qrCode));
                    box.palletId = 0L;
                    box.pallet = "";
                    box.inStock = false;
                    box.updatedAt = now;
                    db.boxDao().update(box);
                    logBox(box.id, "DESTOCK", boxMessage.toString());
                }

                // The pallet is marked out of stock after its boxes. From then on
                // movePalletInternal, addBoxesToPallet and savePallet refuse it.
                pallet.inStock = false;
                pallet.updatedAt = now;
                db.palletDao().update(pallet);
                logPallet(pallet.id, "DESTOCK", palletMessage.toString());
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No pallets updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /** A box on a pallet with a location takes the pallet's location, otherwise its own. */
    public static String effectiveBoxLocation(Box box, Pallet pallet) {
        if (box == null) {
            return "";
        }
        // The box and pallet ids are not compared; only box.palletId > 0 is checked. Callers must
        // pass the box's own pallet. A null box location gives an empty string.
        if (box.palletId > 0L && pallet != null && pallet.location != null && !pallet.location.isEmpty()) {
            return pallet.location;
        }
        return box.location == null ? "" : box.location;
    }

    /**
     * Same id lookup as the other ByIds methods.
     */
    public void getPalletsByIds(List<Long> palletIds, Consumer<List<Pallet>> callback) {
        IO.execute(() -> {
            List<Pallet> pallets = new ArrayList<>();
            if (palletIds != null) {
                for (Long id : palletIds) {
                    if (id == null) {
                        continue;
                    }
                    Pallet pallet = db.palletDao().getById(id);
                    if (pallet != null) {
                        pallets.add(pallet);
                    }
                }
            }
            post(callback, pallets);
        });
    }

    /**
     * Bulk move for pallets; the boxes on them follow.
     */
    public void movePallets(List<Long> palletIds, String location, Consumer<OpResult> callback) {
        // Counts pallets moved, not boxes. Each id goes through movePalletInternal, which skips
        // missing, archived and out-of-stock pallets.
        IO.execute(() -> {
            if (palletIds == null || palletIds.isEmpty()) {
                post(callback, new OpResult(false, "No pallets selected"));
                return;
            }
            String loc = location == null ? "" : location.trim();
            if (loc.isEmpty()) {
                post(callback, new OpResult(false, "Location required"));
                return;
            }
            long now = System.currentTimeMillis();
            int moved = 0;
            for (Long id : palletIds) {
                if (id == null) {
                    continue;
                }
                moved += movePalletInternal(id, loc, now);
            }
            if (moved == 0) {
                post(callback, new OpResult(false, "No pallets updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(moved)));
            }
        });
    }

    /**
     * Returns 1 when the pallet moved and 0 when it was skipped, so callers can add up the
     * results. The new value is stored; the log shows the old one, with a dash when empty.
     */
    private int movePalletInternal(long palletId, String newLocation, long now) {
        Pallet pallet = db.palletDao().getById(palletId);
        if (pallet == null || pallet.archived || !pallet.inStock) {
            return 0;
        }
        String previous = emptyDash(pallet.location);
        pallet.location = newLocation;
        pallet.updatedAt = now;
        db.palletDao().update(pallet);
        logPallet(pallet.id, "MOVE", "Moved from " + previous + " to " + newLocation);
        syncBoxesAfterPalletMove(pallet, previous, newLocation, now);
        return 1;
    }

    /**
     * Rewrites the cached location and pallet name on each of the pallet's boxes that is in stock
     * and not archived, with one MOVE event per box. previous and newLocation are used only in the
     * message.
     */
    private void syncBoxesAfterPalletMove(Pallet pallet, String previous, String newLocation, long now) {
        List<Box> boxes = db.boxDao().getByPalletId(pallet.id);
        String palletName = displayName(pallet.name, pallet.qrCode);
        for (Box box : boxes) {
            if (box.archived || !box.inStock) {
                continue;
            }
            // newLocation may be the log's dash placeholder; the box stores the pallet's own value.
            box.location = pallet.location == null ? "" : pallet.location;
            box.pallet = palletName;
            box.updatedAt = now;
            db.boxDao().update(box);
            logBox(box.id, "MOVE", "Moved with pallet " + palletName + " from " + previous + " to " + newLocation);
        }
    }

    /**
     * Shows a dash for null or empty text in log messages.
     */
    private static String emptyDash(String value) {
        return value == null || value.isEmpty() ? "—" : value;
    }

    public void getPalletByQr(String qrCode, Consumer<Pallet> callback) {
        IO.execute(() -> post(callback, db.palletDao().getByQr(normalize(qrCode))));
    }

    public void getPallet(long id, Consumer<Pallet> callback) {
        IO.execute(() -> post(callback, db.palletDao().getById(id)));
    }

    public void getActivePallets(Consumer<List<Pallet>> callback) {
        IO.execute(() -> post(callback, db.palletDao().getActive()));
    }

    public void getArchivedPallets(Consumer<List<Pallet>> callback) {
        IO.execute(() -> post(callback, db.palletDao().getArchived()));
    }

    public void getAllPallets(Consumer<List<Pallet>> callback) {
        IO.execute(() -> post(callback, db.palletDao().getAll()));
    }

    public void getPalletEvents(long palletId, Consumer<List<PalletEvent>> callback) {
        IO.execute(() -> post(callback, db.palletEventDao().forPallet(palletId)));
    }

    /**
     * New pallets start in stock. An update is refused with -1 when the stored pallet is archived
     * or already out of stock, so a destocked pallet cannot be edited.
     */
    public void savePallet(Pallet pallet, Consumer<Long> callback) {
        IO.execute(() -> {
            pallet.qrCode = normalize(pallet.qrCode);
            pallet.updatedAt = System.currentTimeMillis();
            long id;
            if (pallet.id == 0L) {
                if (!pallet.inStock) {
                    pallet.inStock = true;
                }
                id = db.palletDao().insert(pallet);
                pallet.id = id;
                logPallet(id, "CREATED", "Pallet created");
            } else {
                Pallet previous = db.palletDao().getById(pallet.id);
                if (previous != null && previous.archived) {
                    post(callback, -1L);
                    return;
                }
                if (previous != null && !previous.inStock) {
                    post(callback, -1L);
                    return;
                }
                // The old location is read from the stored row before the update, to decide which
                // way the boxes are refreshed.
                String oldLocation = previous == null || previous.location == null ? "" : previous.location;
                db.palletDao().update(pallet);
                id = pallet.id;
                logPallet(id, "UPDATED", "Pallet details updated");
                String newLocation = pallet.location == null ? "" : pallet.location;
                if (!oldLocation.equals(newLocation)) {
                    // On a location change the boxes are moved with a MOVE event each. The dashed
                    // old and new values are used only for the message text.
                    syncBoxesAfterPalletMove(pallet, emptyDash(oldLocation), emptyDash(newLocation),
                            pallet.updatedAt);
                } else {
                    // Still refresh the cached pallet name/location on its boxes.
                    List<Box> boxes = db.boxDao().getByPalletId(pallet.id);
                    String palletName = displayName(pallet.name, pallet.qrCode);
                    // This path updates every box the DAO returns for the pallet, including
                    // archived and destocked ones, and writes no box events. An empty pallet
                    // location leaves box locations as they are.
                    for (Box box : boxes) {
                        box.pallet = palletName;
                        if (pallet.location != null && !pallet.location.isEmpty()) {
                            box.location = pallet.location;
                        }
                        box.updatedAt = pallet.updatedAt;
                        db.boxDao().update(box);
                    }
                }
            }
            post(callback, id);
        });
    }

    public void deletePallet(Pallet pallet, Runnable done) {
        IO.execute(() -> {
            // Clear links on contained boxes (keeps their own location).
            List<Box> boxes = db.boxDao().getByPalletId(pallet.id);
            long now = System.currentTimeMillis();
            for (Box box : boxes) {
                box.palletId = 0L;
                box.pallet = "";
                box.updatedAt = now;
                db.boxDao().update(box);
                logBox(box.id, "UPDATED", "Removed from deleted pallet");
            }
            // The boxes are unlinked first, so the boxes returned for this pallet no longer carry
            // its id when the row is deleted. Each of them gets an UPDATED event.
            db.palletDao().delete(pallet);
            MAIN.post(done);
        });
    }

    /**
     * Archiving a pallet leaves its boxes linked and unchanged. movePalletInternal then refuses
     * the pallet, and saveBox drops a link to it through applyPalletLink.
     */
    public void setPalletsArchived(List<Long> palletIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (palletIds == null || palletIds.isEmpty()) {
                post(callback, new OpResult(false, "No pallets selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : palletIds) {
                if (id == null) {
                    continue;
                }
                Pallet pallet = db.palletDao().getById(id);
                if (pallet == null || pallet.archived == archived) {
                    continue;
                }
                pallet.archived = archived;
                pallet.updatedAt = now;
                db.palletDao().update(pallet);
                logPallet(pallet.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Pallet archived" : "Pallet restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No pallets updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Partial tank-to-barrel / tank-to-tank pour, or a loss. Mirrors {@link #transferFromBarrel} but
     * for a tank source. When the destination was empty the source's wine + batch are copied over.
     */
    public void transferFromTank(long sourceTankId, AssetKind destKind, long destId, double volumeL,
            Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (volumeL <= 0) {
                post(callback, new OpResult(false, "Transfer volume must be greater than 0"));
                return;
            }
            Tank source = db.tankDao().getById(sourceTankId);
            if (source == null) {
                post(callback, new OpResult(false, "Source tank not found"));
                return;
            }
            if (source.archived) {
                post(callback, new OpResult(false, "Source tank is archived"));
                return;
            }
            // Same tolerance and check order as transferFromBarrel: positive volume, source
            // exists, not archived, enough liquid.
            if (source.quantityL + 1e-9 < volumeL) {
                post(callback, new OpResult(false,
                        "Not enough liquid in source (" + formatL(source.quantityL) + " L available)"));
                return;
            }

            long now = System.currentTimeMillis();
            String stamp = formatTimestamp(now);

            // A loss lowers only the source tank; a remainder of 1e-9 or less empties it and
            // clears its wine and batch.
            if (destKind == AssetKind.LOSS) {
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                db.tankDao().update(source);
                logTank(source.id, "TRANSFER", "Loss of " + formatL(volumeL) + " L · " + stamp);
                post(callback, new OpResult(true, "Transfer (loss) recorded"));
                return;
            }

            String wine = source.wine == null ? "" : source.wine;
            String batch = source.batch == null ? "" : source.batch;

            if (destKind == AssetKind.TANK) {
                // Tank-to-tank needs distinct ids. The barrel branch below compares ids from
                // different tables, so it makes no such check.
                if (destId == sourceTankId) {
                    post(callback, new OpResult(false, "Source and destination must be different"));
                    return;
                }
                Tank dest = db.tankDao().getById(destId);
                if (dest == null) {
                    post(callback, new OpResult(false, "Destination tank not found"));
                    return;
                }
                if (dest.archived) {
                    post(callback, new OpResult(false, "Destination tank is archived"));
                    return;
                }
                // The tank's capacity comes from its free-text sizeL field. A value of 0 or one
                // that cannot be parsed stops the transfer before anything is written.
                double destCap = parseCapacityL(dest.sizeL);
                if (destCap <= 0) {
                    post(callback, new OpResult(false, "Destination tank capacity is not set"));
                    return;
                }
                double spaceLeft = destCap - dest.quantityL;
                if (spaceLeft + 1e-9 < volumeL) {
                    post(callback, new OpResult(false,
                            "Not enough free space in destination (" + formatL(Math.max(0, spaceLeft)) + " L free)"));
                    return;
                }

                // Emptiness is tested before the addition, so only an empty destination tank
                // inherits wine and batch, and only into blank fields.
                boolean destWasEmpty = dest.quantityL <= 1e-9;
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                db.tankDao().update(source);

                dest.quantityL = roundL(dest.quantityL + volumeL);
                if (destWasEmpty) {
                    if (dest.wine == null || dest.wine.isEmpty()) {
                        dest.wine = wine;
                    }
                    if (dest.batch == null || dest.batch.isEmpty()) {
                        dest.batch = batch;
                    }
                }
                dest.updatedAt = now;
                db.tankDao().update(dest);

                String destName = displayName(dest.name, dest.qrCode);
                logTank(source.id, "TRANSFER", "Out " + formatL(volumeL) + " L → tank " + destName + " · " + stamp);
                logTank(dest.id, "TRANSFER", "In " + formatL(volumeL) + " L ← tank "
                        + displayName(source.name, source.qrCode) + " · " + stamp);
                post(callback, new OpResult(true, "Transferred to tank"));
                return;
            }

            if (destKind == AssetKind.BARREL) {
                Barrel dest = db.barrelDao().getById(destId);
                if (dest == null) {
                    post(callback, new OpResult(false, "Destination barrel not found"));
                    return;
                }
                if (dest.archived) {
                    post(callback, new OpResult(false, "Destination barrel is archived"));
                    return;
                }
                double destCap = parseCapacityL(dest.volumeL);
                if (destCap <= 0) {
                    post(callback, new OpResult(false, "Destination barrel capacity is not set"));
                    return;
                }
                double spaceLeft = destCap - dest.quantityL;
                if (spaceLeft + 1e-9 < volumeL) {
                    post(callback, new OpResult(false,
                            "Not enough free space in destination (" + formatL(Math.max(0, spaceLeft)) + " L free)"));
                    return;
                }

                boolean destWasEmpty = dest.quantityL <= 1e-9;
                // The source tank is lowered and emptied by the same rules before the barrel is
                // filled.
                source.quantityL = roundL(source.quantityL - volumeL);
                if (source.quantityL <= 1e-9) {
                    source.quantityL = 0;
                    source.wine = "";
                    source.batch = "";
                }
                source.updatedAt = now;
                // The source is written through the tank DAO and the destination through the
                // barrel DAO, with one event in each history.
                db.tankDao().update(source);

                dest.quantityL = roundL(dest.quantityL + volumeL);
                if (destWasEmpty) {
                    if (dest.wine == null || dest.wine.isEmpty()) {
                        dest.wine = wine;
                    }
                    if (dest.batch == null || dest.batch.isEmpty()) {
                        dest.batch = batch;
                    }
                }
                dest.updatedAt = now;
                db.barrelDao().update(dest);

                String destName = displayName(dest.name, dest.qrCode);
                logTank(source.id, "TRANSFER", "Out " + formatL(volumeL) + " L → barrel " + destName + " · " + stamp);
                logBarrel(dest.id, "TRANSFER", "In " + formatL(volumeL) + " L ← tank "
                        + displayName(source.name, source.qrCode) + " · " + stamp);
                post(callback, new OpResult(true, "Transferred to barrel"));
                return;
            }

            // Any kind other than LOSS, TANK or BARREL ends here with nothing written.
            post(callback, new OpResult(false, "Invalid destination"));
        });
    }

    public void getWineByQr(String qrCode, Consumer<Wine> callback) {
        IO.execute(() -> post(callback, db.wineDao().getByQr(normalize(qrCode))));
    }

    public void getWine(long id, Consumer<Wine> callback) {
        IO.execute(() -> post(callback, db.wineDao().getById(id)));
    }

    public void getActiveWines(Consumer<List<Wine>> callback) {
        IO.execute(() -> post(callback, db.wineDao().getActive()));
    }

    public void getArchivedWines(Consumer<List<Wine>> callback) {
        IO.execute(() -> post(callback, db.wineDao().getArchived()));
    }

    public void getAllWines(Consumer<List<Wine>> callback) {
        IO.execute(() -> post(callback, db.wineDao().getAll()));
    }

    public void getWineEvents(long wineId, Consumer<List<WineEvent>> callback) {
        IO.execute(() -> post(callback, db.wineEventDao().forWine(wineId)));
    }

    /**
     * Same insert-or-update rule as the other saves. Linked boxes are not refreshed, so box.wine
     * keeps the label written when the box was created.
     */
    public void saveWine(Wine wine, Consumer<Long> callback) {
        IO.execute(() -> {
            wine.qrCode = normalize(wine.qrCode);
            wine.updatedAt = System.currentTimeMillis();
            long id;
            if (wine.id == 0L) {
                id = db.wineDao().insert(wine);
                wine.id = id;
                logWine(id, "CREATED", "Wine created");
            } else {
                Wine previous = db.wineDao().getById(wine.id);
                if (previous != null && previous.archived) {
                    post(callback, -1L);
                    return;
                }
                db.wineDao().update(wine);
                id = wine.id;
                logWine(id, "UPDATED", "Wine details updated");
            }
            post(callback, id);
        });
    }

    /**
     * Deletes only the wine row. Boxes created from it keep their wineId and cached label.
     */
    public void deleteWine(Wine wine, Runnable done) {
        IO.execute(() -> {
            db.wineDao().delete(wine);
            MAIN.post(done);
        });
    }

    /**
     * Wines already in the target state are skipped. Boxes linked to an archived wine are left
     * unchanged.
     */
    public void setWinesArchived(List<Long> wineIds, boolean archived, Consumer<OpResult> callback) {
        IO.execute(() -> {
            if (wineIds == null || wineIds.isEmpty()) {
                post(callback, new OpResult(false, "No wines selected"));
                return;
            }
            long now = System.currentTimeMillis();
            int updated = 0;
            for (Long id : wineIds) {
                if (id == null) {
                    continue;
                }
                Wine wine = db.wineDao().getById(id);
                if (wine == null || wine.archived == archived) {
                    continue;
                }
                wine.archived = archived;
                wine.updatedAt = now;
                db.wineDao().update(wine);
                logWine(wine.id, archived ? "ARCHIVE" : "UNARCHIVE",
                        archived ? "Wine archived" : "Wine restored");
                updated++;
            }
            if (updated == 0) {
                post(callback, new OpResult(false, "No wines updated"));
            } else {
                post(callback, new OpResult(true, String.valueOf(updated)));
            }
        });
    }

    /**
     * Creates {@code count} boxes linked to a wine. On success the OpResult message is the number of
     * boxes created, a '|' and the created QR codes, one per line.
     */
    public void createBoxesBatch(int count, long wineId, String cartonType, String location,
            String batchCode, boolean generateQr, Consumer<OpResult> callback) {
        IO.execute(() -> {
            // The count must be between 1 and 200. A missing, non-positive or unknown wine id
            // fails with "Wine required", and a blank carton type fails too. Location and batch
            // may be empty.
            if (count <= 0) {
                post(callback, new OpResult(false, "Count must be at least 1"));
                return;
            }
            if (count > 200) {
                post(callback, new OpResult(false, "Maximum 200 boxes per batch"));
                return;
            }
            Wine wine = wineId > 0L ? db.wineDao().getById(wineId) : null;
            if (wine == null) {
                post(callback, new OpResult(false, "Wine required"));
                return;
            }
            String safeCartonType = cartonType == null ? "" : cartonType.trim();
            if (safeCartonType.isEmpty()) {
                post(callback, new OpResult(false, "Carton type required"));
                return;
            }
            String safeLocation = location == null ? "" : location.trim();
            String safeBatch = batchCode == null ? "" : batchCode.trim();
            String wineLabel = displayName(wine.name, wine.qrCode);
            // When the year is set, the label becomes the display name plus " · " and the year.
            // That label is used both for box names, e.g. "Shiraz · Y #3", and for the cached wine
            // text.
            if (wine.year != null && !wine.year.isEmpty()) {
                wineLabel = wineLabel + " · " + wine.year;
            }
            long now = System.currentTimeMillis();
            StringBuilder qrOut = new StringBuilder();
            int created = 0;
            for (int i = 1; i <= count; i++) {
                Box box = new Box();
                if (generateQr) {
                    // Generated codes share one base-36, upper-case form of the batch timestamp,
                    // followed by a three-digit index; index 7 gives the suffix "-007". Without
                    // generation, a temporary code uses the raw millisecond value and the plain
                    // index.
                    box.qrCode = "BOX-" + Long.toString(now, 36).toUpperCase(Locale.ROOT)
                            + "-" + String.format(Locale.ROOT, "%03d", i);
                } else {
                    box.qrCode = "BOX-TMP-" + now + "-" + i;
                }
                // When the code clashes with an existing box, "X" and a growing counter are
                // appended, up to 20 tries. "BOX-…-001" becomes "BOX-…-001X1", then
                // "BOX-…-001X1X2".
                int guard = 0;
                while (db.boxDao().getByQr(box.qrCode) != null && guard < 20) {
                    guard++;
                    box.qrCode = box.qrCode + "X" + guard;
                }
                box.name = wineLabel + " #" + i;
                box.cartonType = safeCartonType;
                box.location = safeLocation;
                box.wineId = wine.id;
                box.wine = wineLabel;
                box.batch = safeBatch;
                box.updatedAt = now;
                // Each box is inserted before it is logged, because the CREATED event needs the
                // generated id.
                box.id = db.boxDao().insert(box);
                logBox(box.id, "CREATED", "Box created in batch (" + i + "/" + count + ")");
                if (qrOut.length() > 0) {
                    qrOut.append('\n');
                }
                qrOut.append(box.qrCode);
                created++;
            }
            // Message format: three boxes give "3|" followed by three codes separated by newlines.
            // created equals count whenever this line is reached.
            post(callback, new OpResult(true, created + "|" + qrOut));
        });
    }

    /**
     * Tries the tables in a fixed order: barrel, rack, tank, box, wine, pallet. The first match
     * wins, so a code present in two tables resolves to the earlier kind.
     */
    public void findByQr(String qrCode, Consumer<ScannedAsset> callback) {
        IO.execute(() -> {
            String qr = normalize(qrCode);
            Barrel barrel = db.barrelDao().getByQr(qr);
            if (barrel != null) {
                post(callback, new ScannedAsset(AssetKind.BARREL, barrel.id, barrel.qrCode,
                        displayName(barrel.name, barrel.qrCode), subtitleBarrel(barrel)));
                return;
            }
            Rack rack = db.rackDao().getByQr(qr);
            if (rack != null) {
                post(callback, new ScannedAsset(AssetKind.RACK, rack.id, rack.qrCode,
                        displayName(rack.name, rack.qrCode), subtitleRack(rack)));
                return;
            }
            Tank tank = db.tankDao().getByQr(qr);
            if (tank != null) {
                post(callback, new ScannedAsset(AssetKind.TANK, tank.id, tank.qrCode,
                        displayName(tank.name, tank.qrCode), subtitleTank(tank)));
                return;
            }
            Box box = db.boxDao().getByQr(qr);
            if (box != null) {
                post(callback, new ScannedAsset(AssetKind.BOX, box.id, box.qrCode,
                        displayName(box.name, box.qrCode), subtitleBox(box)));
                return;
            }
            Wine wine = db.wineDao().getByQr(qr);
            if (wine != null) {
                post(callback, new ScannedAsset(AssetKind.WINE, wine.id, wine.qrCode,
                        displayName(wine.name, wine.qrCode), subtitleWine(wine)));
                return;
            }
            Pallet pallet = db.palletDao().getByQr(qr);
            if (pallet != null) {
                post(callback, new ScannedAsset(AssetKind.PALLET, pallet.id, pallet.qrCode,
                        displayName(pallet.name, pallet.qrCode), subtitlePallet(pallet)));
                return;
            }
            // No match gives UNKNOWN with id 0, and the normalized code as both qrCode and title.
            post(callback, new ScannedAsset(AssetKind.UNKNOWN, 0, qr, qr, ""));
        });
    }

    /**
     * Resolves the barrels sitting in a rack's two slots into labels for the detail screen.
     */
    public void resolveBarrelLabels(Rack rack, Consumer<List<String>> callback) {
        IO.execute(() -> {
            List<String> labels = new ArrayList<>();
            // Always two labels, slot 1 then slot 2, read from the rack object that was passed in
            // rather than from a fresh row.
            labels.add(slotLabel(rack.barrelIdSlot1, 1));
            labels.add(slotLabel(rack.barrelIdSlot2, 2));
            post(callback, labels);
        });
    }

    /**
     * Three outcomes: "Slot 1: empty" for id 0, "Slot 2: #42" when the barrel row is missing, and
     * otherwise the barrel's display name.
     */
    private String slotLabel(long barrelId, int slot) {
        if (barrelId == 0L) {
            return "Slot " + slot + ": empty";
        }
        Barrel barrel = db.barrelDao().getById(barrelId);
        if (barrel == null) {
            return "Slot " + slot + ": #" + barrelId;
        }
        return "Slot " + slot + ": " + displayName(barrel.name, barrel.qrCode);
    }

    /**
     * Clears the rack id and cached rack name on both slot barrels, keeping their location, and
     * logs on each. The rack row itself is not changed here, since deleteRack deletes it next.
     */
    private void clearBarrelLinks(Rack rack) {
        if (rack.barrelIdSlot1 != 0L) {
            Barrel barrel = db.barrelDao().getById(rack.barrelIdSlot1);
            if (barrel != null) {
                barrel.rackId = 0L;
                barrel.rack = "";
                barrel.updatedAt = System.currentTimeMillis();
                db.barrelDao().update(barrel);
                logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack "
                        + displayName(rack.name, rack.qrCode) + " (rack deleted)");
            }
        }
        if (rack.barrelIdSlot2 != 0L) {
            Barrel barrel = db.barrelDao().getById(rack.barrelIdSlot2);
            if (barrel != null) {
                barrel.rackId = 0L;
                barrel.rack = "";
                barrel.updatedAt = System.currentTimeMillis();
                db.barrelDao().update(barrel);
                logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack "
                        + displayName(rack.name, rack.qrCode) + " (rack deleted)");
            }
        }
    }

    /**
     * Each log helper inserts one event row at once, inside the caller's task. The event
     * constructors receive only the id, type and message.
     */
    private void logRack(long rackId, String type, String message) {
        db.rackEventDao().insert(new RackEvent(rackId, type, message));
    }

    private void logBarrel(long barrelId, String type, String message) {
        db.barrelEventDao().insert(new BarrelEvent(barrelId, type, message));
    }

    private void logTank(long tankId, String type, String message) {
        db.tankEventDao().insert(new TankEvent(tankId, type, message));
    }

    private void logBox(long boxId, String type, String message) {
        db.boxEventDao().insert(new BoxEvent(boxId, type, message));
    }

    private void logPallet(long palletId, String type, String message) {
        db.palletEventDao().insert(new PalletEvent(palletId, type, message));
    }

    private void logWine(long wineId, String type, String message) {
        db.wineEventDao().insert(new WineEvent(wineId, type, message));
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the day-first pattern with the device's
     * default locale and time zone. The text is stored inside event messages, so later changes to
     * locale or zone do not alter old entries.
     */
    private static String formatTimestamp(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Removes an archived barrel from whatever rack it sits on (if any), logging both sides.
     */
    private void detachBarrelFromRack(Barrel barrel) {
        Rack rack = db.rackDao().findByBarrelId(barrel.id);
        // When no rack is found, only the cached fields are cleared. In both cases the caller
        // saves the barrel, because this method does not update the barrel row.
        if (rack == null) {
            barrel.rackId = 0L;
            barrel.rack = "";
            return;
        }
        rack.removeBarrel(barrel.id);
        rack.updatedAt = System.currentTimeMillis();
        db.rackDao().update(rack);
        logRack(rack.id, "REMOVE_BARREL", "Barrel archived / removed: " + displayName(barrel.name, barrel.qrCode));
        logBarrel(barrel.id, "RACK_REMOVE", "Removed from rack " + displayName(rack.name, rack.qrCode));
        barrel.rackId = 0L;
        barrel.rack = "";
    }

    /**
     * Null becomes empty and surrounding whitespace is trimmed. Case is kept, so codes that differ
     * only in case are distinct.
     */
    public static String normalize(String qrCode) {
        return qrCode == null ? "" : qrCode.trim();
    }

    /**
     * Prefers the trimmed name and falls back to the QR code, which is returned untrimmed and may
     * itself be null or empty.
     */
    public static String displayName(String name, String qrCode) {
        if (name != null && !name.trim().isEmpty()) {
            return name.trim();
        }
        return qrCode;
    }

    /**
     * Joins location, the capacity with " L" appended, and an Archived flag, using " · " and
     * skipping blank parts, e.g. "Cellar 2 · 225 L". A barrel with none of these gives an empty
     * string.
     */
    private static String subtitleBarrel(Barrel barrel) {
        StringBuilder out = new StringBuilder();
        if (barrel.location != null && !barrel.location.isEmpty()) {
            out.append(barrel.location);
        }
        if (barrel.volumeL != null && !barrel.volumeL.isEmpty()) {
            if (out.length() > 0) {
                out.append(" · ");
            }
            out.append(barrel.volumeL).append(" L");
        }
        if (barrel.archived) {
            if (out.length() > 0) {
                out.append(" · ");
            }
            out.append("Archived");
        }
        return out.toString();
    }

    /**
     * Starts with the word Tank, then the location when set, e.g. "Tank · Shed A".
     */
    private static String subtitleTank(Tank tank) {
        StringBuilder out = new StringBuilder("Tank");
        if (tank.location != null && !tank.location.isEmpty()) {
            out.append(" · ").append(tank.location);
        }
        return out.toString();
    }

    /**
     * Starts with the word Box, then the box's own stored location when set.
     */
    private static String subtitleBox(Box box) {
        StringBuilder out = new StringBuilder("Box");
        if (box.location != null && !box.location.isEmpty()) {
            out.append(" · ").append(box.location);
        }
        return out.toString();
    }

    /**
     * Kind word, pallet type and location, each added only when non-empty, e.g. "Pallet · Euro ·
     * Bay 3".
     */
    private static String subtitlePallet(Pallet pallet) {
        StringBuilder out = new StringBuilder("Pallet");
        if (pallet.type != null && !pallet.type.isEmpty()) {
            out.append(" · ").append(pallet.type);
        }
        if (pallet.location != null && !pallet.location.isEmpty()) {
            out.append(" · ").append(pallet.location);
        }
        return out.toString();
    }

    /**
     * Kind word, then year and colour when set.
     */
    private static String subtitleWine(Wine wine) {
        StringBuilder out = new StringBuilder("Wine");
        if (wine.year != null && !wine.year.isEmpty()) {
            out.append(" · ").append(wine.year);
        }
        if (wine.colour != null && !wine.colour.isEmpty()) {
            out.append(" · ").append(wine.colour);
        }
        return out.toString();
    }

    /**
     * e.g. "2/2 barrels · B-01" or "1/2 barrels · C1".
     */
    public static String subtitleRack(Rack rack) {
        StringBuilder out = new StringBuilder();
        out.append(rack.occupiedSlots()).append("/2 barrels");
        if (rack.location != null && !rack.location.isEmpty()) {
            out.append(" · ").append(rack.location);
        }
        if (rack.stackedOnRackId != 0L) {
            out.append(" · level ").append(rack.stackLevel);
        }
        if (rack.archived) {
            out.append(" · Archived");
        }
        return out.toString();
    }
}
