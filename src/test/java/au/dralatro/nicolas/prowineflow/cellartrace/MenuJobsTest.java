/*
 * Opens each screen of the dashboard's overflow menu the way a user does and drives its form or
 * links. open() registers the account in trial before building the dashboard, because a first
 * launch goes to registration instead. It keeps the dashboard in a field so that a later pause and
 * resume can show the effect of a setting. Tests that reach the licence server start it on port
 * 8765 before opening a screen. Background requests are awaited with settle() on LicenceClient's
 * IO executor, and then the stored account and the toasts are checked.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Date;

import stubs.StubServer;

/** The screens of the dashboard's overflow menu, opened from the menu as a user does. */
public class MenuJobsTest extends TestSupport {

    /**
     * Set by open(); viewsHideTilesButKeepTheLastOne resumes this same instance so it reloads its
     * tiles.
     */
    private ActivityController<MainActivity> dashboard;

    /**
     * Registering before the dashboard is built keeps MainActivity on the dashboard, so the menu
     * entry chosen by its title starts the screen of the requested type.
     */
    private <T extends Activity> T open(int titleRes, Class<T> type) {
        registerInTrial();
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        menu(dashboard.get(), titleRes);
        return next(dashboard.get(), type);
    }

    @Test
    public void accountSavesTheFormAndResyncsAChangedEmail() throws Exception {
        // Version "1.0" matches the installed app version, so no update notice gets in the way.
        server = StubServer.start(8765, "1.0");
        MyAccountActivity account = open(R.string.my_account_menu, MyAccountActivity.class);
        assertEquals("Ann", text(account, R.id.inputFirstName));
        assertEquals("ann@example.com", text(account, R.id.inputEmail));
        ((AutoCompleteTextView) account.findViewById(R.id.inputCountry)).setText("Australia", false);

        set(account, R.id.inputEmail, "ann@");
        click(account, R.id.btnSave);
        // An e-mail without a domain is refused, and the stored account keeps its previous e-mail.
        assertToast(R.string.account_email_required_error);
        assertEquals("ann@example.com", AccountStore.load(context).email);

        set(account, R.id.inputEmail, "ann@example.com");
        click(account, R.id.btnSave);
        assertToast(R.string.saved);
        assertEquals("Australia", AccountStore.load(context).country);

        set(account, R.id.inputEmail, "bob@example.com");
        click(account, R.id.btnSave);
        settle(LicenceClient.class, "IO");
        assertEquals("bob@example.com", AccountStore.load(context).email);
        // The licence stays pending even though the server refused the request.
        assertTrue(AccountStore.isLicencePending(context));
        // Only the opening of the server's reply is passed in, so startsWith matches as long as
        // the reply sits at the end of the formatted message.
        assertTrue(toast().startsWith(str(R.string.account_licence_server_error, "Licence requests are not")));
    }

    @Test
    public void accountShowsTheLicenceStateAndRequestsOne() throws Exception {
        server = StubServer.start(8765, "1.0");
        MyAccountActivity account = open(R.string.my_account_menu, MyAccountActivity.class);
        // A freshly registered account shows the full 14 trial days.
        assertEquals(str(R.string.account_licence_trial, 14), text(account, R.id.licenceStatus));
        ((AutoCompleteTextView) account.findViewById(R.id.inputCountry)).setText("France", false);

        click(account, R.id.btnRequestLicence);
        settle(LicenceClient.class, "IO");
        assertTrue(AccountStore.isLicencePending(context));
        assertTrue(toast().startsWith(str(R.string.account_licence_server_error, "Licence requests are not")));

        // A pasted code is saved with the form; one that does not verify is named as such.
        set(account, R.id.inputLicence, "not-a-licence");
        click(account, R.id.btnSave);
        // The code is stored as typed even though it does not verify; the status line is what
        // reports it as invalid.
        assertEquals("not-a-licence", AccountStore.load(context).licence);
        assertEquals(str(R.string.account_licence_invalid), text(account, R.id.licenceStatus));

        click(account, R.id.linkCgv);
        // The terms link opens CgvActivity, whose WebView loads the URL held in cgv_url.
        CgvActivity terms = next(account, CgvActivity.class);
        assertEquals(str(R.string.cgv_url),
                shadowOf((WebView) terms.findViewById(R.id.cgvWebView)).getLastLoadedUrl());
    }

    @Test
    public void viewsHideTilesButKeepTheLastOne() {
        ViewsActivity views = open(R.string.settings_views, ViewsActivity.class);
        RecyclerView rows = views.findViewById(R.id.viewsRecycler);
        int count = rows.getAdapter().getItemCount();
        // Every tile starts visible and the switches are turned off in order; the last one
        // refuses, so with 6 tiles the first five end unchecked and the sixth stays checked.
        for (int i = 0; i < count; i++) {
            CompoundButton sw = item(rows, i).findViewById(R.id.moduleSwitch);
            sw.performClick();
            assertEquals(i == count - 1, sw.isChecked());
        }
        assertToast(R.string.views_keep_one);
        views.finish();
        // Pausing and resuming the kept dashboard makes it read the visibility settings again.
        dashboard.pause().resume();
        RecyclerView tiles = dashboard.get().findViewById(R.id.modulesRecycler);
        assertEquals(1, tiles.getAdapter().getItemCount());
    }

    @Test
    public void languageChoiceAppliesAndStays() {
        LanguageActivity language = open(R.string.settings_language, LanguageActivity.class);
        RadioGroup group = language.findViewById(R.id.languageGroup);
        // With no choice stored, the checked button is the system language.
        assertEquals(str(R.string.language_system),
                ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        // The second radio button applies "en" straight away, without any confirm step.
        group.getChildAt(1).performClick();
        // Held by the system for the whole app (AppCompat keeps it itself before Android 13).
        LocaleManager locales = context.getSystemService(LocaleManager.class);
        assertEquals("en", locales.getApplicationLocales().toLanguageTags());

        // A new screen reads the stored choice back and checks the same button.
        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RadioGroup choices = again.findViewById(R.id.languageGroup);
        assertEquals(choices.getChildAt(1).getId(), choices.getCheckedRadioButtonId());
        choices.getChildAt(0).performClick();
        // Choosing the first button, the system language, clears the app locale list.
        assertTrue(locales.getApplicationLocales().isEmpty());
    }

    @Test
    public void supportAddressesOpenAMailComposer() {
        SupportActivity support = open(R.string.support_menu, SupportActivity.class);
        // Each address opens a mail composer addressed to exactly the text shown.
        for (int id : new int[] {R.id.emailContact, R.id.emailNicolas}) {
            click(support, id);
            assertEquals("mailto:" + text(support, id), chosen(support, Intent.ACTION_SENDTO).getDataString());
        }
        // With activity checking on, Robolectric finds no app that handles mailto, so the screen's
        // fallback toast shows.
        shadowOf(support.getApplication()).checkActivities(true);
        click(support, R.id.emailContact);
        assertToast(R.string.feedback_no_email_app);
    }

    @Test
    public void feedbackNeedsAllFieldsThenOpensAMailComposer() {
        // open() leaves the e-mail field filled from the account, so it is cleared here to reach
        // the first check.
        FeedbackActivity feedback = open(R.string.feedback_menu, FeedbackActivity.class);
        set(feedback, R.id.inputEmail, "");
        // Each click fixes one field and meets the next one missing: the e-mail first, then the
        // subject, then the message.
        click(feedback, R.id.btnSend);
        assertToast(R.string.feedback_email_required);
        set(feedback, R.id.inputEmail, "ann@example.com");
        click(feedback, R.id.btnSend);
        assertToast(R.string.feedback_subject_required);
        set(feedback, R.id.inputSubject, "Racks");
        click(feedback, R.id.btnSend);
        assertToast(R.string.feedback_message_required);
        set(feedback, R.id.inputMessage, "More slots please");
        click(feedback, R.id.btnSend);
        Intent mail = chosen(feedback, Intent.ACTION_SENDTO);
        assertEquals("mailto:" + str(R.string.support_email_contact), mail.getDataString());
        assertEquals("Racks", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries both the message and the sender's e-mail, since the mail goes to the
        // support address rather than from the user.
        assertTrue(body.contains("More slots please") && body.contains("ann@example.com"));
    }

    @Test
    public void donationsOpenTheirLinksAndShowTheQr() {
        DonationsActivity donations = open(R.string.donations_menu, DonationsActivity.class);
        click(donations, R.id.btnPaypal);
        // The PayPal button starts a view of the URL held in donations_paypal_url.
        assertEquals(str(R.string.donations_paypal_url),
                shadowOf(donations).getNextStartedActivity().getDataString());
        click(donations, R.id.btnLinkedIn);
        Intent link = shadowOf(donations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(str(R.string.donations_linkedin_url), link.getDataString());
        ImageView qr = donations.findViewById(R.id.qrDonate);
        // The QR image must come from the qr_donate drawable and be on screen.
        assertEquals(R.drawable.qr_donate, shadowOf(qr.getDrawable()).getCreatedFromResId());
        assertTrue(qr.isShown());
    }

    @Test
    public void aboutShowsVersionDeviceAndTime() {
        AboutActivity about = open(R.string.about_menu, AboutActivity.class);
        // The version shown is the app's own, "1.0".
        assertEquals("1.0", text(about, R.id.versionTextView));
        assertEquals(AccountStore.deviceId(context), text(about, R.id.deviceIdTextView));
        // Only the date part is compared; the time of day that follows may differ.
        assertTrue(text(about, R.id.dateTimeTextView).startsWith(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
    }
}
