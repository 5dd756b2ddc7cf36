/*
 * Runs the start flows from the launcher activity on: a first launch goes to registration, a
 * registered account in trial reaches the dashboard, and an expired trial is blocked. Starting the
 * dashboard fires both a licence request and an update check, so waitNet() settles both IO
 * executors before anything that depends on them is checked. The add and removeFirst helpers work
 * the lookup and destock-reason lists through their dialogs, and items() reads a spinner back so
 * that values changed in one screen can be checked where another screen offers them. Tests that
 * need the network start the server on port 8765 with the version it reports.
 */
package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.barrel.BarrelEditActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.barrel.BarrelHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.box.BoxDestockActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.box.BoxHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.box.DestockReasonListActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.data.AppPreferences;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;
import au.dralatro.nicolas.prowineflow.cellartrace.rack.RackHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.update.AppUpdateChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.StubServer;

/** The start jobs, from the launcher activity on. */
public class StartJobsTest extends TestSupport {

    /** Waits for the licence and update requests, then runs what they post to the main thread. */
    private static void waitNet() {
        // Settling each executor also runs the callbacks it posts to the main thread, such as
        // toasts, started screens and the update dialog.
        settle(LicenceClient.class, "IO");
        settle(AppUpdateChecker.class, "IO");
    }

    /** Adds a value through the list's add button and its dialog. */
    private static void add(Activity list, String value, boolean tick) {
        list.findViewById(R.id.btnAdd).performClick();
        // The list's dialog puts its form inside the AlertDialog's custom panel; the form's first
        // child is the text field.
        ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        ViewGroup form = (ViewGroup) custom.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(value);
        // Only forms with a second child have the checkbox, so the tick is ignored for lists
        // without one, such as owners.
        if (form.getChildCount() > 1) {
            ((CheckBox) form.getChildAt(1)).setChecked(tick);
        }
        confirm();
    }

    private static void removeFirst(Activity list) {
        // Tapping a row asks to confirm its removal, and confirm() accepts it.
        item(list, 0).performClick();
        confirm();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // String.valueOf turns each adapter item into its shown text, whatever its type.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void firstLaunchOpensRegistrationAndRefusesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegistrationActivity registration = next(main, RegistrationActivity.class);
        // Back is refused: the screen stays open and explains that registration is needed.
        registration.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(registration.isFinishing());
        assertToast(R.string.registration_required);
    }

    @Test
    public void registrationChecksTheFormThenOpensTheDashboardInTrial() throws Exception {
        server = StubServer.start(8765, "1.0");
        RegistrationActivity reg = next(Robolectric.buildActivity(MainActivity.class).setup().get(),
                RegistrationActivity.class);
        set(reg, R.id.inputEmail, "ann@");
        set(reg, R.id.inputCountry, "France");
        // The checks run in a fixed order: e-mail, then a country from the list, then the terms
        // box; each click meets the first one that fails.
        click(reg, R.id.btnSubmit);
        assertToast(R.string.account_email_required_error);
        set(reg, R.id.inputEmail, "ann@example.com");
        set(reg, R.id.inputCountry, "Atlantis");
        click(reg, R.id.btnSubmit);
        assertToast(R.string.account_country_required_error);
        set(reg, R.id.inputCountry, "France");
        click(reg, R.id.btnSubmit);
        assertToast(R.string.registration_cgv_required);
        // None of the refused submits registered the account.
        assertFalse(AccountStore.isRegistered(context));

        TextView label = reg.findViewById(R.id.cgvLabel);
        ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
        next(reg, CgvActivity.class);

        check(reg, R.id.checkCgv);
        click(reg, R.id.btnSubmit);
        // Submitting starts the licence request; the dashboard opens only after the network calls
        // settle.
        waitNet();
        MainActivity main = next(reg, MainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(AccountStore.isRegistered(context));
        assertEquals("France", AccountStore.load(context).country);
        assertTrue(AccountStore.isLicencePending(context));
        // The server issued no code, so the account stays pending and the app runs in trial.
        assertEquals(LicenceAccess.State.TRIAL, LicenceAccess.evaluate(context).state);
    }

    @Test
    public void dashboardShowsCountsAndVisibleModulesAndOpensAHub() {
        barrel("B100", "Shiraz", 100, null);
        barrel("B0", "", 0, null);
        // With the tank module hidden the grid holds 5 tiles, and position 1 then opens the rack
        // hub.
        AppPreferences.setModuleVisible(context, WineModule.Id.TANKS, false);
        MainActivity main = dashboard();

        RecyclerView kpis = main.findViewById(R.id.kpiRecycler);
        // The two barrels added above give the first KPI its value "2 / 1".
        assertEquals("2 / 1", text(item(kpis, 0), R.id.kpiValue));
        RecyclerView grid = main.findViewById(R.id.modulesRecycler);
        assertEquals(5, grid.getAdapter().getItemCount());
        hub(main, 1, RackHubActivity.class);
        BarrelHubActivity hub = hub(main, 0, BarrelHubActivity.class);
        // The barrel hub's first statistic counts both barrels.
        assertEquals("2", text(hub.findViewById(R.id.stat1), R.id.statValue));
    }

    @Test
    public void trialOverIsBlockedAndRetryStaysBlocked() throws Exception {
        server = StubServer.start(8765, "1.0");
        registerInTrial();
        // Installed 15 days ago, one day past the 14-day trial, with no licence code stored.
        installedDaysAgo(15);
        LicenceBlockedActivity blocked = next(Robolectric.buildActivity(MainActivity.class).setup().get(),
                LicenceBlockedActivity.class);
        assertEquals(str(R.string.licence_blocked_missing), text(blocked, R.id.licenceBlockedMessage));

        click(blocked, R.id.btnRetryLicence);
        waitNet();
        // The server answered that no code is issued, so the screen stays and starts nothing else.
        assertTrue(toast().contains("no licence code is issued"));
        assertFalse(blocked.isFinishing());
        assertNull(shadowOf(blocked).getNextStartedActivity());

        click(blocked, R.id.btnOpenAccount);
        next(blocked, MyAccountActivity.class);
    }

    @Test
    public void everyMenuEntryOpensItsScreen() throws Exception {
        MainActivity main = dashboard();
        Set<String> opened = new HashSet<>();
        List<MenuItem> entries = menuEntries(main);
        for (MenuItem item : entries) {
            // Each entry must start a screen; building that screen checks that it opens with the
            // extras the menu passes.
            choose(item);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(String.valueOf(item.getTitle()), intent);
            String name = intent.getComponent().getClassName();
            opened.add(name.substring(name.lastIndexOf('.') + 1));
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            drain();
        }
        // 48 entries in total, more than the 16 screens below, because several entries open the
        // same activity with different extras.
        assertEquals(2 + 2 + 10 + 7 + 1 + 8 + 4 + 4 + 6 + 3 + 1, entries.size());
        assertEquals(new HashSet<>(Arrays.asList("MyAccountActivity", "MyDataActivity", "LanguageActivity",
                "ViewsActivity", "LookupListActivity", "DestockReasonListActivity", "BarrelHubActivity",
                "TankHubActivity", "RackHubActivity", "WineHubActivity", "BoxHubActivity", "PalletHubActivity",
                "SupportActivity", "FeedbackActivity", "DonationsActivity", "AboutActivity")), opened);
    }

    @Test
    public void listValuesAndReasonsReachTheSpinners() {
        MainActivity main = dashboard();
        menu(main, R.string.setting_owners);
        LookupListActivity owners = next(main, LookupListActivity.class);
        add(owners, "Ann", false);
        add(owners, "Bob", false);
        // Removing the first of two owners leaves one, as the count line shows.
        removeFirst(owners);
        assertEquals(str(R.string.lookup_result_count, 1), text(owners, R.id.resultCount));

        menu(main, R.string.setting_destock_reasons);
        DestockReasonListActivity reasons = next(main, DestockReasonListActivity.class);
        add(reasons, "Breakage", false);
        add(reasons, "Sale", true);
        // Only the ticked reason is left after the removal.
        removeFirst(reasons);

        BarrelEditActivity edit = row(hub(main, 0, BarrelHubActivity.class), 0, BarrelEditActivity.class);
        // The owner spinner starts with the "none" choice, followed by the remaining owner.
        assertEquals(Arrays.asList(str(R.string.lookup_none), "Bob"),
                items(edit.findViewById(R.id.spinnerOwner)));

        BoxDestockActivity destock = row(hub(main, 4, BoxHubActivity.class), 4, BoxDestockActivity.class);
        assertEquals(Arrays.asList("Sale"), items(destock.findViewById(R.id.spinnerDestockReason)));
        // The only reason left, the ticked one, is the spinner's default selection, and the client
        // block is visible with it.
        assertEquals(View.VISIBLE, destock.findViewById(R.id.clientBlock).getVisibility());
    }

    @Test
    public void updateNoticeComesUntilHidden() throws Exception {
        // The server reports 9.9 against the installed 1.0, so a notice is due.
        server = StubServer.start(8765, "9.9");
        dashboard();
        waitNet();
        AlertDialog notice = dialog();
        assertTrue(notice.isShowing());
        assertEquals(str(R.string.update_available_body, "9.9", "1.0"),
                text(notice.getWindow().getDecorView(), R.id.updateMessage));
        ((CheckBox) notice.findViewById(R.id.updateHideCheckbox)).setChecked(true);
        // Later only closes the dialog, but the dismiss listener in AppUpdateDialog still stores
        // the hidden version because the box is ticked.
        press(AlertDialog.BUTTON_NEGATIVE);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitNet();
        // A new launch shows no dialog: the latest dialog is still the one dismissed above.
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
