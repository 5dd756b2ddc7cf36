/*
 * Holds a fixed, name-sorted table of countries and their dial codes, and converts between the two
 * forms the account form uses: a display label and a bare code. countryNames and dialLabels each
 * build a new list by walking the same table in the same order, so index i in both lists refers to
 * the same country. findByName matches a typed country name. dialLabelForCode and
 * dialCodeFromLabel turn a stored code into a label and back again. All state is the static
 * unmodifiable list, which is built once when the class loads.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Countries the account form accepts, with their international dial codes. The dial field shows
 * a label such as "+61 Australia"; the profile keeps only the code ("+61").
 */
public final class CountryCatalog {

    /**
     * One table row: a country name and its dial code, both fixed at construction. The private
     * fields are still read directly by CountryCatalog, because Java lets an enclosing class reach
     * its nested class's private members. Code outside sees only dialLabel.
     */
    public static final class Country {
        /**
         * English name, as listed by countryNames and matched by findByName. It may contain
         * spaces, as in "Papua New Guinea".
         */
        @NonNull
        private final String name;
        /**
         * A plus sign followed by digits with no space, for example "+1268". dialCodeFromLabel
         * relies on the code having no space, because it cuts a label at its first space.
         */
        @NonNull
        private final String dialCode;

        /**
         * Package-private, so only code in this package can create rows. Neither string is checked
         * for blankness.
         */
        Country(@NonNull String name, @NonNull String dialCode) {
            this.name = name;
            this.dialCode = dialCode;
        }

        /**
         * Code, one space, then the name: Antigua and Barbuda gives "+1268 Antigua and Barbuda".
         */
        @NonNull
        public String dialLabel() {
            return dialCode + " " + name;
        }
    }

    /** Sorted by English name; the form's country list keeps this order. */
    private static final List<Country> COUNTRIES = Collections.unmodifiableList(Arrays.asList(
            new Country("Afghanistan", "+93"),
            new Country("Albania", "+355"),
            new Country("Algeria", "+213"),
            new Country("Andorra", "+376"),
            new Country("Angola", "+244"),
            new Country("Antigua and Barbuda", "+1268"),
            new Country("Argentina", "+54"),
            new Country("Armenia", "+374"),
            new Country("Australia", "+61"),
            new Country("Austria", "+43"),
            new Country("Azerbaijan", "+994"),
            new Country("Bahamas", "+1242"),
            new Country("Bahrain", "+973"),
            new Country("Bangladesh", "+880"),
            new Country("Barbados", "+1246"),
            new Country("Belarus", "+375"),
            new Country("Belgium", "+32"),
            new Country("Belize", "+501"),
            new Country("Benin", "+229"),
            new Country("Bhutan", "+975"),
            new Country("Bolivia", "+591"),
            new Country("Bosnia and Herzegovina", "+387"),
            new Country("Botswana", "+267"),
            new Country("Brazil", "+55"),
            new Country("Brunei", "+673"),
            new Country("Bulgaria", "+359"),
            new Country("Burkina Faso", "+226"),
            new Country("Burundi", "+257"),
            new Country("Cambodia", "+855"),
            new Country("Cameroon", "+237"),
            new Country("Canada", "+1"),
            new Country("Cape Verde", "+238"),
            new Country("Central African Republic", "+236"),
            new Country("Chad", "+235"),
            new Country("Chile", "+56"),
            new Country("China", "+86"),
            new Country("Colombia", "+57"),
            new Country("Comoros", "+269"),
            new Country("Congo", "+242"),
            new Country("Costa Rica", "+506"),
            new Country("Croatia", "+385"),
            new Country("Cuba", "+53"),
            new Country("Cyprus", "+357"),
            new Country("Czech Republic", "+420"),
            new Country("Democratic Republic of the Congo", "+243"),
            new Country("Denmark", "+45"),
            new Country("Djibouti", "+253"),
            new Country("Dominica", "+1767"),
            new Country("Dominican Republic", "+1809"),
            new Country("Ecuador", "+593"),
            new Country("Egypt", "+20"),
            new Country("El Salvador", "+503"),
            new Country("Equatorial Guinea", "+240"),
            new Country("Eritrea", "+291"),
            new Country("Estonia", "+372"),
            new Country("Eswatini", "+268"),
            new Country("Ethiopia", "+251"),
            new Country("Fiji", "+679"),
            new Country("Finland", "+358"),
            new Country("France", "+33"),
            new Country("Gabon", "+241"),
            new Country("Gambia", "+220"),
            new Country("Georgia", "+995"),
            new Country("Germany", "+49"),
            new Country("Ghana", "+233"),
            new Country("Greece", "+30"),
            new Country("Grenada", "+1473"),
            new Country("Guatemala", "+502"),
            new Country("Guinea", "+224"),
            new Country("Guinea-Bissau", "+245"),
            new Country("Guyana", "+592"),
            new Country("Haiti", "+509"),
            new Country("Honduras", "+504"),
            new Country("Hong Kong", "+852"),
            new Country("Hungary", "+36"),
            new Country("Iceland", "+354"),
            new Country("India", "+91"),
            new Country("Indonesia", "+62"),
            new Country("Iran", "+98"),
            new Country("Iraq", "+964"),
            new Country("Ireland", "+353"),
            new Country("Israel", "+972"),
            new Country("Italy", "+39"),
            new Country("Ivory Coast", "+225"),
            new Country("Jamaica", "+1876"),
            new Country("Japan", "+81"),
            new Country("Jordan", "+962"),
            new Country("Kazakhstan", "+7"),
            new Country("Kenya", "+254"),
            new Country("Kiribati", "+686"),
            new Country("Kosovo", "+383"),
            new Country("Kuwait", "+965"),
            new Country("Kyrgyzstan", "+996"),
            new Country("Laos", "+856"),
            new Country("Latvia", "+371"),
            new Country("Lebanon", "+961"),
            new Country("Lesotho", "+266"),
            new Country("Liberia", "+231"),
            new Country("Libya", "+218"),
            new Country("Liechtenstein", "+423"),
            new Country("Lithuania", "+370"),
            new Country("Luxembourg", "+352"),
            new Country("Macau", "+853"),
            new Country("Madagascar", "+261"),
            new Country("Malawi", "+265"),
            new Country("Malaysia", "+60"),
            new Country("Maldives", "+960"),
            new Country("Mali", "+223"),
            new Country("Malta", "+356"),
            new Country("Marshall Islands", "+692"),
            new Country("Mauritania", "+222"),
            new Country("Mauritius", "+230"),
            new Country("Mexico", "+52"),
            new Country("Micronesia", "+691"),
            new Country("Moldova", "+373"),
            new Country("Monaco", "+377"),
            new Country("Mongolia", "+976"),
            new Country("Montenegro", "+382"),
            new Country("Morocco", "+212"),
            new Country("Mozambique", "+258"),
            new Country("Myanmar", "+95"),
            new Country("Namibia", "+264"),
            new Country("Nauru", "+674"),
            new Country("Nepal", "+977"),
            new Country("Netherlands", "+31"),
            new Country("New Zealand", "+64"),
            new Country("Nicaragua", "+505"),
            new Country("Niger", "+227"),
            new Country("Nigeria", "+234"),
            new Country("North Korea", "+850"),
            new Country("North Macedonia", "+389"),
            new Country("Norway", "+47"),
            new Country("Oman", "+968"),
            new Country("Pakistan", "+92"),
            new Country("Palau", "+680"),
            new Country("Palestine", "+970"),
            new Country("Panama", "+507"),
            new Country("Papua New Guinea", "+675"),
            new Country("Paraguay", "+595"),
            new Country("Peru", "+51"),
            new Country("Philippines", "+63"),
            new Country("Poland", "+48"),
            new Country("Portugal", "+351"),
            new Country("Qatar", "+974"),
            new Country("Romania", "+40"),
            new Country("Russia", "+7"),
            new Country("Rwanda", "+250"),
            new Country("Saint Kitts and Nevis", "+1869"),
            new Country("Saint Lucia", "+1758"),
            new Country("Saint Vincent and the Grenadines", "+1784"),
            new Country("Samoa", "+685"),
            new Country("San Marino", "+378"),
            new Country("Sao Tome and Principe", "+239"),
            new Country("Saudi Arabia", "+966"),
            new Country("Senegal", "+221"),
            new Country("Serbia", "+381"),
            new Country("Seychelles", "+248"),
            new Country("Sierra Leone", "+232"),
            new Country("Singapore", "+65"),
            new Country("Slovakia", "+421"),
            new Country("Slovenia", "+386"),
            new Country("Solomon Islands", "+677"),
            new Country("Somalia", "+252"),
            new Country("South Africa", "+27"),
            new Country("South Korea", "+82"),
            new Country("South Sudan", "+211"),
            new Country("Spain", "+34"),
            new Country("Sri Lanka", "+94"),
            new Country("Sudan", "+249"),
            new Country("Suriname", "+597"),
            new Country("Sweden", "+46"),
            new Country("Switzerland", "+41"),
            new Country("Syria", "+963"),
            new Country("Taiwan", "+886"),
            new Country("Tajikistan", "+992"),
            new Country("Tanzania", "+255"),
            new Country("Thailand", "+66"),
            new Country("Timor-Leste", "+670"),
            new Country("Togo", "+228"),
            new Country("Tonga", "+676"),
            new Country("Trinidad and Tobago", "+1868"),
            new Country("Tunisia", "+216"),
            new Country("Turkey", "+90"),
            new Country("Turkmenistan", "+993"),
            new Country("Tuvalu", "+688"),
            new Country("Uganda", "+256"),
            new Country("Ukraine", "+380"),
            new Country("United Arab Emirates", "+971"),
            new Country("United Kingdom", "+44"),
            new Country("United States", "+1"),
            new Country("Uruguay", "+598"),
            new Country("Uzbekistan", "+998"),
            new Country("Vanuatu", "+678"),
            new Country("Vatican City", "+39"),
            new Country("Venezuela", "+58"),
            new Country("Vietnam", "+84"),
            new Country("Yemen", "+967"),
            new Country("Zambia", "+260"),
            new Country("Zimbabwe", "+263")
    ));

    /**
     * Private, so the class is used only through its static methods.
     */
    private CountryCatalog() {
    }

    /**
     * Returns a new mutable list on each call, so a caller can edit it without touching COUNTRIES
     * or the results of later calls.
     */
    @NonNull
    public static List<String> countryNames() {
        List<String> names = new ArrayList<>();
        // Table order is kept, so a position chosen in this list is the same country as that
        // position in dialLabels.
        for (Country c : COUNTRIES) {
            names.add(c.name);
        }
        return names;
    }

    /**
     * Returns a new list with one label per country in table order. A shared code appears once per
     * country, as in "+1 Canada" and "+1 United States".
     */
    @NonNull
    public static List<String> dialLabels() {
        List<String> labels = new ArrayList<>();
        for (Country c : COUNTRIES) {
            labels.add(c.dialLabel());
        }
        return labels;
    }

    /** The listed country with this name, ignoring case and surrounding spaces; null otherwise. */
    @Nullable
    public static Country findByName(@Nullable String name) {
        // A null name matches nothing rather than throwing.
        if (name == null) {
            return null;
        }
        // Trimming lets " australia " find Australia. Inner spaces are kept, so "New  Zealand"
        // with two spaces finds nothing.
        String wanted = name.trim();
        for (Country c : COUNTRIES) {
            // Case is ignored, so "FRANCE" finds France. A name left empty after trimming never
            // matches, since every listed name has text.
            if (c.name.equalsIgnoreCase(wanted)) {
                return c;
            }
        }
        // No listed name matched.
        return null;
    }

    /**
     * The label shown for a stored code. Codes shared by several countries (+1, +7) show the
     * first one; a code no country has is shown as it is.
     */
    @NonNull
    public static String dialLabelForCode(@Nullable String code) {
        // Null and blank codes both become empty text and return an empty label, so an unset code
        // shows nothing.
        String wanted = code == null ? "" : code.trim();
        if (wanted.isEmpty()) {
            return "";
        }
        for (Country c : COUNTRIES) {
            // An exact match after trimming: "+61" finds Australia, but "61" and "+ 61" find
            // nothing and fall through to the last return.
            if (c.dialCode.equals(wanted)) {
                // The first match in table order wins. So "+1" gives "+1 Canada" rather than
                // United States, and "+39" gives "+39 Italy" rather than Vatican City.
                return c.dialLabel();
            }
        }
        // A code no country has, such as "+999", is returned trimmed but otherwise unchanged.
        return wanted;
    }

    /** The code at the start of a label ("+61 Australia" gives "+61"); a typed code stays as typed. */
    @NonNull
    public static String dialCodeFromLabel(@Nullable String label) {
        // Null becomes empty text. Trimming leading spaces makes the first remaining space the one
        // between code and name.
        String text = label == null ? "" : label.trim();
        // Only the first space matters, so multi-word names cut cleanly: "+1 United States" gives
        // "+1".
        int space = text.indexOf(' ');
        // Text without a space is treated as a bare code and returned whole: "+44" gives "+44",
        // and empty input gives empty text. Round trip: dialLabelForCode("+61") gives "+61
        // Australia", which this turns back into "+61".
        return space < 0 ? text : text.substring(0, space);
    }
}
