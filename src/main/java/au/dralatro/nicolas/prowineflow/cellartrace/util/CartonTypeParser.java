package au.dralatro.nicolas.prowineflow.cellartrace.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a free-text carton type such as "6x750" (6 bottles of 750 ml) into bottles and litres per
 * box. A comma counts as a decimal point, as in AssetRepository.parseCapacityL.
 */
public final class CartonTypeParser {

    /** Bottles and litres of one box; both 0 when the carton type can't be read. */
    public static final class Info {
        public final int bottlesPerBox;
        public final double litresPerBox;

        Info(int bottlesPerBox, double litresPerBox) {
            this.bottlesPerBox = bottlesPerBox;
            this.litresPerBox = litresPerBox;
        }
    }

    // count, "x" (or "×"), bottle size and an optional unit: "6x750", "12 x 37,5 cl", "6×1.5L".
    private static final Pattern FORM = Pattern.compile(
            "(\\d+)\\s*[x×]\\s*(\\d+(?:[.,]\\d+)?)\\s*(ml|cl|l)?");

    private CartonTypeParser() {}

    /** Never returns null: null, blank or unreadable input gives 0 bottles and 0 L. */
    public static Info parse(String cartonType) {
        if (cartonType == null) {
            return new Info(0, 0);
        }
        Matcher m = FORM.matcher(cartonType.trim().toLowerCase(Locale.ROOT));
        if (!m.find()) {
            return new Info(0, 0);
        }
        int bottles = Integer.parseInt(m.group(1));
        double size = Double.parseDouble(m.group(2).replace(',', '.'));
        String unit = m.group(3);
        double litres;
        if ("ml".equals(unit)) {
            litres = size / 1000;
        } else if ("cl".equals(unit)) {
            litres = size / 100;
        } else if ("l".equals(unit)) {
            litres = size;
        } else {
            // No unit: a bottle size of 10 or more is in ml ("750"), a smaller one in litres ("1.5").
            litres = size >= 10 ? size / 1000 : size;
        }
        return new Info(bottles, bottles * litres);
    }
}
