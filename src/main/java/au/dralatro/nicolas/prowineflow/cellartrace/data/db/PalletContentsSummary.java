package au.dralatro.nicolas.prowineflow.cellartrace.data.db;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.util.CartonTypeParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Computed (not stored) summary of a pallet's contents, derived on demand from the boxes
 * on it.
 *
 * Skips archived and out-of-stock boxes.
 *
 * Bottles and litres are computed per box using CartonTypeParser, preferring the box's
 * Quantity_L when it is set. The by-carton-type and by-wine summaries use the same skip
 * rules and per-box math as the totals.
 */
public final class PalletContentsSummary {

    /**
     * One row per distinct trimmed carton type. Its counts cover only boxes that passed the skip
     * rules.
     */
    public static final class CartonLine {
        public final String cartonType;
        public final int boxCount;
        public final int bottleCount;
        public final double litres;

        public CartonLine(String cartonType, int boxCount, int bottleCount, double litres) {
            this.cartonType = cartonType;
            this.boxCount = boxCount;
            this.bottleCount = bottleCount;
            this.litres = litres;
        }
    }

    /**
     * One row per distinct trimmed wine name, with the same skip rules and per-box math as
     * CartonLine.
     */
    public static final class WineLine {
        public final String wine;
        public final int boxCount;
        public final int bottleCount;
        public final double litres;

        public WineLine(String wine, int boxCount, int bottleCount, double litres) {
            this.wine = wine;
            this.boxCount = boxCount;
            this.bottleCount = bottleCount;
            this.litres = litres;
        }
    }

    /**
     * Every counted box lands in exactly one carton line and one wine line. So the totals equal
     * the sums over byCartonType and also over byWine.
     */
    public final int totalBoxes;
    public final int totalBottles;
    public final double totalLitres;
    /** Grouped by trimmed carton type. Never null, may be empty. */
    public final List<CartonLine> byCartonType;
    /** Grouped by trimmed wine name. Never null, may be empty. */
    public final List<WineLine> byWine;

    /**
     * The lists are stored as passed, without copying.
     */
    public PalletContentsSummary(int totalBoxes, int totalBottles, double totalLitres,
                                 List<CartonLine> byCartonType, List<WineLine> byWine) {
        this.totalBoxes = totalBoxes;
        this.totalBottles = totalBottles;
        this.totalLitres = totalLitres;
        this.byCartonType = byCartonType;
        this.byWine = byWine;
    }

    /**
     * Computes box/bottle/litre totals plus the by-carton-type and by-wine breakdowns for
     * the given boxes. Archived and out-of-stock boxes are skipped.
     */
    public static PalletContentsSummary fromBoxes(List<Box> boxes) {
        // A null list, or one holding only null, archived or out-of-stock boxes, gives zero totals
        // and empty breakdowns.
        int totalBoxes = 0;
        int totalBottles = 0;
        double totalLitres = 0.0;
        // Key order is insertion order (first appearance in the supplied box list).
        Map<String, int[]> byCartonBoxes = new LinkedHashMap<>();
        Map<String, double[]> byCartonLitres = new LinkedHashMap<>();
        Map<String, int[]> byWineBoxes = new LinkedHashMap<>();
        Map<String, double[]> byWineLitres = new LinkedHashMap<>();
        if (boxes != null) {
            for (Box b : boxes) {
                // Example: [in-stock A, archived B, in-stock A] counts 2 boxes, both in A's
                // groups.
                if (b == null || b.archived || !b.inStock) continue;
                totalBoxes++;
                CartonTypeParser.Info info = CartonTypeParser.parse(b.cartonType);
                int bottlesPerBox = info.bottlesPerBox;
                // Prefer the explicit litre quantity; fall back to the parsed carton estimate.
                double litresPerBox = b.quantityL > 0 ? b.quantityL : info.litresPerBox;
                // Bottles always come from the parsed carton type, even when quantityL overrides
                // the litres. A box with quantityL 4.5 adds 4.5 L plus info.bottlesPerBox bottles.
                totalBottles += bottlesPerBox;
                totalLitres += litresPerBox;

                // Null or blank carton types share the em dash key. Trimming merges values that
                // differ only in surrounding whitespace. A carton type that is literally an em
                // dash joins the same group.
                String cartonKey = b.cartonType != null && !b.cartonType.trim().isEmpty()
                        ? b.cartonType.trim() : "\u2014";
                int[] cBoxes = byCartonBoxes.get(cartonKey);
                if (cBoxes == null) {
                    // The entries are {boxes, bottles}. The litre slot is created in the parallel
                    // map at the same moment, so the get() below never returns null.
                    cBoxes = new int[]{0, 0};
                    byCartonBoxes.put(cartonKey, cBoxes);
                    byCartonLitres.put(cartonKey, new double[]{0});
                }
                cBoxes[0]++;
                cBoxes[1] += bottlesPerBox;
                byCartonLitres.get(cartonKey)[0] += litresPerBox;

                // Wine grouping uses the same trim and em dash rules as carton grouping.
                String wineKey = b.wine != null && !b.wine.trim().isEmpty()
                        ? b.wine.trim() : "\u2014";
                int[] wBoxes = byWineBoxes.get(wineKey);
                if (wBoxes == null) {
                    wBoxes = new int[]{0, 0};
                    byWineBoxes.put(wineKey, wBoxes);
                    byWineLitres.put(wineKey, new double[]{0});
                }
                wBoxes[0]++;
                wBoxes[1] += bottlesPerBox;
                byWineLitres.get(wineKey)[0] += litresPerBox;
            }
        }

        // Lines come out in order of first appearance in the input list.
        List<CartonLine> cartonLines = new ArrayList<>();
        for (Map.Entry<String, int[]> e : byCartonBoxes.entrySet()) {
            cartonLines.add(new CartonLine(e.getKey(), e.getValue()[0], e.getValue()[1],
                    byCartonLitres.get(e.getKey())[0]));
        }
        List<WineLine> wineLines = new ArrayList<>();
        for (Map.Entry<String, int[]> e : byWineBoxes.entrySet()) {
            wineLines.add(new WineLine(e.getKey(), e.getValue()[0], e.getValue()[1],
                    byWineLitres.get(e.getKey())[0]));
        }
        return new PalletContentsSummary(totalBoxes, totalBottles, totalLitres,
                cartonLines, wineLines);
    }
}
