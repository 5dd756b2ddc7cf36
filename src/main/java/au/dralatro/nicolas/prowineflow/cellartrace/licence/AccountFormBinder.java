/*
 * Moves account details between an AccountProfile and the form views of an Activity, and checks
 * the minimum fields before the profile is used. setup must run after the layout is inflated,
 * because every step looks views up by id and quietly skips any that are absent. bind writes a
 * profile into the fields, and read builds a new profile back from them with the text trimmed. The
 * country and dial-code dropdowns are filled from CountryCatalog, and picking a country fills the
 * dial field only while it is still empty. validate and showValidationError work on a profile
 * built this way and report only the first problem found.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.licence;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import au.dralatro.nicolas.prowineflow.cellartrace.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Binds the account fields, autocomplete country list and form validation. */
public final class AccountFormBinder {
    /**
     * Parsed once; it colours only the trailing asterisk that markRequired adds to a hint.
     */
    private static final int REQUIRED_ASTERISK_COLOR = Color.parseColor("#C62828");

    private AccountFormBinder() {
    }

    /**
     * Each required field gets an asterisk hint through its TextInputLayout id, so the hint is
     * added even when the matching edit view is missing.
     */
    public static void setup(Activity activity) {
        markRequired(activity, R.id.layoutEmail, R.string.account_email);
        markRequired(activity, R.id.layoutCountry, R.string.account_country);

        AutoCompleteTextView country = activity.findViewById(R.id.inputCountry);
        AutoCompleteTextView phoneDial = activity.findViewById(R.id.inputPhoneDial);
        if (country != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_dropdown_item_1line, CountryCatalog.countryNames());
            country.setAdapter(adapter);
            // A threshold of 1 filters the suggestions after one typed character, and the click
            // and focus listeners open the whole list without any typing.
            country.setThreshold(1);
            country.setOnClickListener(v -> country.showDropDown());
            country.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    country.showDropDown();
                }
            });
            // getItemAtPosition gives the entry as shown, possibly filtered, which is then looked
            // up by name. setText with filtering off fills the dial field without opening its own
            // dropdown.
            country.setOnItemClickListener((parent, view, position, id) -> {
                String selected = String.valueOf(parent.getItemAtPosition(position));
                CountryCatalog.Country item = CountryCatalog.findByName(selected);
                if (item != null && phoneDial != null && TextUtils.isEmpty(phoneDial.getText())) {
                    phoneDial.setText(item.dialLabel(), false);
                }
            });
        }
        // The dial field holds a label from dialLabels rather than a bare code, and read converts
        // it back with dialCodeFromLabel.
        if (phoneDial != null) {
            ArrayAdapter<String> dialAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_dropdown_item_1line, CountryCatalog.dialLabels());
            phoneDial.setAdapter(dialAdapter);
            phoneDial.setThreshold(1);
            phoneDial.setOnClickListener(v -> phoneDial.showDropDown());
            phoneDial.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    phoneDial.showDropDown();
                }
            });
        }
    }

    /**
     * Only fields whose views exist are overwritten. Country and dial use setText with filtering
     * off, so loading a profile does not pop up either dropdown.
     */
    public static void bind(Activity activity, AccountProfile profile) {
        set(activity, R.id.inputFirstName, profile.firstName);
        set(activity, R.id.inputLastName, profile.lastName);
        set(activity, R.id.inputEmail, profile.email);
        set(activity, R.id.inputPhone, profile.phone);
        set(activity, R.id.inputFunction, profile.jobFunction);
        set(activity, R.id.inputStreet, profile.street);
        set(activity, R.id.inputRegion, profile.region);
        set(activity, R.id.inputPostCode, profile.postCode);
        AutoCompleteTextView country = activity.findViewById(R.id.inputCountry);
        if (country != null) {
            country.setText(profile.country == null ? "" : profile.country, false);
        }
        AutoCompleteTextView dial = activity.findViewById(R.id.inputPhoneDial);
        if (dial != null) {
            // The stored code is shown as its label, which is the reverse of the conversion done
            // in read.
            dial.setText(CountryCatalog.dialLabelForCode(profile.phoneDialCode), false);
        }
        TextInputEditText licence = activity.findViewById(R.id.inputLicence);
        if (licence != null) {
            licence.setText(profile.licence);
        }
    }

    /**
     * A fresh profile is built rather than an existing one edited, so a field whose view is
     * missing comes back as "".
     */
    public static AccountProfile read(Activity activity) {
        AccountProfile p = new AccountProfile();
        p.firstName = text(activity, R.id.inputFirstName);
        p.lastName = text(activity, R.id.inputLastName);
        p.email = text(activity, R.id.inputEmail);
        p.phone = text(activity, R.id.inputPhone);
        p.jobFunction = text(activity, R.id.inputFunction);
        p.street = text(activity, R.id.inputStreet);
        p.region = text(activity, R.id.inputRegion);
        p.postCode = text(activity, R.id.inputPostCode);
        AutoCompleteTextView country = activity.findViewById(R.id.inputCountry);
        p.country = country == null ? "" : textOf(country);
        AutoCompleteTextView dial = activity.findViewById(R.id.inputPhoneDial);
        // The visible label is mapped back to a code before it is stored.
        p.phoneDialCode = dial == null ? "" : CountryCatalog.dialCodeFromLabel(textOf(dial));
        TextInputEditText licence = activity.findViewById(R.id.inputLicence);
        if (licence != null) {
            p.licence = textOf(licence);
        }
        return p;
    }

    /**
     * Required: a valid email and a country. Returns 0 when valid, otherwise
     * the message resource describing the first problem.
     */
    public static int validate(AccountProfile profile) {
        // Email is checked before country, so a profile that fails both reports only the email
        // message.
        if (profile.email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(profile.email).matches()) {
            return R.string.account_email_required_error;
        }
        // A non-empty country still fails unless findByName recognises it, so typed text that is
        // not in the list is rejected.
        if (profile.country.isEmpty() || CountryCatalog.findByName(profile.country) == null) {
            return R.string.account_country_required_error;
        }
        // 0 can serve as the valid result because resource ids are never 0.
        return 0;
    }

    /** Validates and, on failure, toasts the first error. Returns true when invalid. */
    public static boolean showValidationError(Activity activity, AccountProfile profile) {
        // Returns true on failure, so a caller should go on only when it returns false.
        int message = validate(profile);
        if (message != 0) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private static void markRequired(Activity activity, int layoutId, int labelRes) {
        TextInputLayout layout = activity.findViewById(layoutId);
        if (layout == null) {
            return;
        }
        String label = activity.getString(labelRes);
        // For a label "Email" this gives "Email *". The span runs from length-1 to length, so only
        // the asterisk takes the colour.
        SpannableString hint = new SpannableString(label + " *");
        hint.setSpan(new ForegroundColorSpan(REQUIRED_ASTERISK_COLOR),
                hint.length() - 1, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        layout.setHint(hint);
    }

    private static void set(Activity activity, int id, String value) {
        TextInputEditText view = activity.findViewById(id);
        if (view != null) {
            view.setText(value);
        }
    }

    /**
     * A missing view reads as "", which matches the profile defaults.
     */
    private static String text(Activity activity, int id) {
        TextInputEditText view = activity.findViewById(id);
        return view == null ? "" : textOf(view);
    }

    /**
     * getText may return null for these views, so both overloads map null to "" and trim the
     * result. Two overloads are needed because the fields use two view types.
     */
    private static String textOf(TextInputEditText view) {
        return view.getText() == null ? "" : view.getText().toString().trim();
    }

    private static String textOf(AutoCompleteTextView view) {
        return view.getText() == null ? "" : view.getText().toString().trim();
    }
}
