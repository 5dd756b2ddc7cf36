package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** The screens of the dashboard's overflow menu, opened from the menu as a user does. */
public class MenuJobsTest extends TestSupport {

    private HttpServer server;
    private ActivityController<MainActivity> dashboard;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the dashboard's menu button, then the item with this title (submenus included). */
    static void pick(MainActivity main, int titleRes) {
        main.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = find(popup.getMenu(), main.getString(titleRes));
        assertNotNull(item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title)
                    : title.contentEquals(item.getTitle()) ? item : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a worker of the app (a static executor field) and the answers it posts. */
    static void settle(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        drain();
    }

    private <T extends Activity> T open(int titleRes, Class<T> type) {
        registerInTrial();
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        pick(dashboard.get(), titleRes);
        return next(dashboard.get(), type);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertToast(int res) {
        assertEquals(context.getString(res), ShadowToast.getTextOfLatestToast());
    }

    /** The mail composer behind the chooser the screen opened last. */
    private static Intent mail(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        return mail;
    }

    @Test
    public void accountSavesTheFormAndResyncsAChangedEmail() throws Exception {
        server = StubServer.start(8765, "1.0");
        MyAccountActivity account = open(R.string.my_account_menu, MyAccountActivity.class);
        assertEquals("Ann", text(account, R.id.inputFirstName));
        assertEquals("ann@example.com", text(account, R.id.inputEmail));
        ((AutoCompleteTextView) account.findViewById(R.id.inputCountry)).setText("Australia", false);

        type(account, R.id.inputEmail, "ann@");
        account.findViewById(R.id.btnSave).performClick();
        assertToast(R.string.account_email_required_error);
        assertEquals("ann@example.com", AccountStore.load(context).email);

        type(account, R.id.inputEmail, "ann@example.com");
        account.findViewById(R.id.btnSave).performClick();
        assertToast(R.string.saved);
        assertEquals("Australia", AccountStore.load(context).country);

        type(account, R.id.inputEmail, "bob@example.com");
        account.findViewById(R.id.btnSave).performClick();
        settle(LicenceClient.class, "IO");
        assertEquals("bob@example.com", AccountStore.load(context).email);
        assertTrue(AccountStore.isLicencePending(context));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                context.getString(R.string.account_licence_server_error, "Licence requests are not")));
    }

    @Test
    public void accountShowsTheLicenceStateAndRequestsOne() throws Exception {
        server = StubServer.start(8765, "1.0");
        MyAccountActivity account = open(R.string.my_account_menu, MyAccountActivity.class);
        assertEquals(context.getString(R.string.account_licence_trial, 14), text(account, R.id.licenceStatus));
        ((AutoCompleteTextView) account.findViewById(R.id.inputCountry)).setText("France", false);

        account.findViewById(R.id.btnRequestLicence).performClick();
        settle(LicenceClient.class, "IO");
        assertTrue(AccountStore.isLicencePending(context));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                context.getString(R.string.account_licence_server_error, "Licence requests are not")));

        // A pasted code is saved with the form; one that does not verify is named as such.
        type(account, R.id.inputLicence, "not-a-licence");
        account.findViewById(R.id.btnSave).performClick();
        assertEquals("not-a-licence", AccountStore.load(context).licence);
        assertEquals(context.getString(R.string.account_licence_invalid), text(account, R.id.licenceStatus));

        account.findViewById(R.id.linkCgv).performClick();
        CgvActivity terms = next(account, CgvActivity.class);
        assertEquals(context.getString(R.string.cgv_url),
                shadowOf((WebView) terms.findViewById(R.id.cgvWebView)).getLastLoadedUrl());
    }

    @Test
    public void viewsHideTilesButKeepTheLastOne() {
        ViewsActivity views = open(R.string.settings_views, ViewsActivity.class);
        RecyclerView rows = views.findViewById(R.id.viewsRecycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        int count = rows.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            CompoundButton sw = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.moduleSwitch);
            sw.performClick();
            assertEquals(i == count - 1, sw.isChecked());
        }
        assertToast(R.string.views_keep_one);
        views.finish();
        dashboard.pause().resume();
        RecyclerView tiles = dashboard.get().findViewById(R.id.modulesRecycler);
        assertEquals(1, tiles.getAdapter().getItemCount());
    }

    @Test
    public void languageChoiceAppliesAndStays() {
        LanguageActivity language = open(R.string.settings_language, LanguageActivity.class);
        RadioGroup group = language.findViewById(R.id.languageGroup);
        assertEquals(context.getString(R.string.language_system),
                ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        ((RadioButton) group.getChildAt(1)).performClick();
        // Held by the system for the whole app (AppCompat keeps it itself before Android 13).
        LocaleManager locales = context.getSystemService(LocaleManager.class);
        assertEquals("en", locales.getApplicationLocales().toLanguageTags());

        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RadioGroup choices = again.findViewById(R.id.languageGroup);
        assertEquals(choices.getChildAt(1).getId(), choices.getCheckedRadioButtonId());
        ((RadioButton) choices.getChildAt(0)).performClick();
        assertTrue(locales.getApplicationLocales().isEmpty());
    }

    @Test
    public void supportAddressesOpenAMailComposer() {
        SupportActivity support = open(R.string.support_menu, SupportActivity.class);
        for (int id : new int[] {R.id.emailContact, R.id.emailNicolas}) {
            support.findViewById(id).performClick();
            assertEquals("mailto:" + text(support, id), mail(support).getDataString());
        }
        shadowOf(support.getApplication()).checkActivities(true);
        support.findViewById(R.id.emailContact).performClick();
        assertToast(R.string.feedback_no_email_app);
    }

    @Test
    public void feedbackNeedsAllFieldsThenOpensAMailComposer() {
        FeedbackActivity feedback = open(R.string.feedback_menu, FeedbackActivity.class);
        type(feedback, R.id.inputEmail, "");
        feedback.findViewById(R.id.btnSend).performClick();
        assertToast(R.string.feedback_email_required);
        type(feedback, R.id.inputEmail, "ann@example.com");
        feedback.findViewById(R.id.btnSend).performClick();
        assertToast(R.string.feedback_subject_required);
        type(feedback, R.id.inputSubject, "Racks");
        feedback.findViewById(R.id.btnSend).performClick();
        assertToast(R.string.feedback_message_required);
        type(feedback, R.id.inputMessage, "More slots please");
        feedback.findViewById(R.id.btnSend).performClick();
        Intent mail = mail(feedback);
        assertEquals("mailto:" + context.getString(R.string.support_email_contact), mail.getDataString());
        assertEquals("Racks", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("More slots please") && body.contains("ann@example.com"));
    }

    @Test
    public void donationsOpenTheirLinksAndShowTheQr() {
        DonationsActivity donations = open(R.string.donations_menu, DonationsActivity.class);
        donations.findViewById(R.id.btnPaypal).performClick();
        assertEquals(context.getString(R.string.donations_paypal_url),
                shadowOf(donations).getNextStartedActivity().getDataString());
        donations.findViewById(R.id.btnLinkedIn).performClick();
        Intent link = shadowOf(donations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(context.getString(R.string.donations_linkedin_url), link.getDataString());
        ImageView qr = donations.findViewById(R.id.qrDonate);
        assertEquals(R.drawable.qr_donate, shadowOf(qr.getDrawable()).getCreatedFromResId());
        assertTrue(qr.isShown());
    }

    @Test
    public void aboutShowsVersionDeviceAndTime() {
        AboutActivity about = open(R.string.about_menu, AboutActivity.class);
        assertEquals("1.0", text(about, R.id.versionTextView));
        assertEquals(AccountStore.deviceId(context), text(about, R.id.deviceIdTextView));
        assertTrue(text(about, R.id.dateTimeTextView).startsWith(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date())));
    }
}
