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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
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
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceAccess;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.LicenceClient;
import au.dralatro.nicolas.prowineflow.cellartrace.model.WineModule;
import au.dralatro.nicolas.prowineflow.cellartrace.rack.RackHubActivity;
import au.dralatro.nicolas.prowineflow.cellartrace.update.AppUpdateChecker;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** The start jobs of issue 3, from the launcher activity on. */
public class StartJobsTest extends TestSupport {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the licence and update requests, then runs what they post to the main thread. */
    private static void waitNet() throws Exception {
        for (Class<?> c : Arrays.asList(LicenceClient.class, AppUpdateChecker.class)) {
            Field io = c.getDeclaredField("IO");
            io.setAccessible(true);
            ((ExecutorService) io.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        drain();
    }

    private MainActivity dashboard() {
        registerInTrial();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        return main;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void assertToast(int res) {
        assertEquals(context.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        drain();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Every entry of the overflow menu, submenus opened. */
    private static List<MenuItem> menuEntries(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    entries.add(item.getSubMenu().getItem(j));
                }
            } else {
                entries.add(item);
            }
        }
        return entries;
    }

    private static void choose(MenuItem item) {
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item));
    }

    /** Adds a value through the list's add button and its dialog, or removes the first row. */
    private static void add(Activity list, String value, boolean tick) {
        list.findViewById(R.id.btnAdd).performClick();
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ViewGroup form = (ViewGroup) custom.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(value);
        if (form.getChildCount() > 1) {
            ((CheckBox) form.getChildAt(1)).setChecked(tick);
        }
        confirm();
    }

    private static void removeFirst(Activity list) {
        tap(list.findViewById(R.id.recycler), 0);
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void firstLaunchOpensRegistrationAndRefusesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegistrationActivity registration = next(main, RegistrationActivity.class);
        registration.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(registration.isFinishing());
        assertToast(R.string.registration_required);
    }

    @Test
    public void registrationChecksTheFormThenOpensTheDashboardInTrial() throws Exception {
        server = StubServer.start(8765, "1.0");
        RegistrationActivity reg = next(Robolectric.buildActivity(MainActivity.class).setup().get(),
                RegistrationActivity.class);
        EditText email = reg.findViewById(R.id.inputEmail);
        AutoCompleteTextView country = reg.findViewById(R.id.inputCountry);
        View submit = reg.findViewById(R.id.btnSubmit);
        email.setText("ann@");
        country.setText("France");
        submit.performClick();
        assertToast(R.string.account_email_required_error);
        email.setText("ann@example.com");
        country.setText("Atlantis");
        submit.performClick();
        assertToast(R.string.account_country_required_error);
        country.setText("France");
        submit.performClick();
        assertToast(R.string.registration_cgv_required);
        assertFalse(AccountStore.isRegistered(context));

        TextView label = reg.findViewById(R.id.cgvLabel);
        ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
        next(reg, CgvActivity.class);

        ((CheckBox) reg.findViewById(R.id.checkCgv)).setChecked(true);
        submit.performClick();
        waitNet();
        MainActivity main = next(reg, MainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(AccountStore.isRegistered(context));
        assertEquals("France", AccountStore.load(context).country);
        assertTrue(AccountStore.isLicencePending(context));
        assertEquals(LicenceAccess.State.TRIAL, LicenceAccess.evaluate(context).state);
    }

    @Test
    public void dashboardShowsCountsAndVisibleModulesAndOpensAHub() {
        AssetRepository repo = new AssetRepository(context);
        for (double litres : new double[] {100, 0}) {
            Barrel b = new Barrel();
            b.qrCode = "B" + litres;
            b.quantityL = litres;
            b.wine = litres > 0 ? "Shiraz" : "";
            repo.saveBarrel(b, c -> { });
        }
        drain();
        AppPreferences.setModuleVisible(context, WineModule.Id.TANKS, false);
        MainActivity main = dashboard();

        RecyclerView kpis = main.findViewById(R.id.kpiRecycler);
        assertEquals("2 / 1", text(kpis.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.kpiValue)));
        RecyclerView grid = main.findViewById(R.id.modulesRecycler);
        assertEquals(5, grid.getAdapter().getItemCount());
        tap(grid, 1);
        next(main, RackHubActivity.class);
        tap(grid, 0);
        BarrelHubActivity hub = next(main, BarrelHubActivity.class);
        assertEquals("2", text(hub.findViewById(R.id.stat1).findViewById(R.id.statValue)));
    }

    @Test
    public void trialOverIsBlockedAndRetryStaysBlocked() throws Exception {
        server = StubServer.start(8765, "1.0");
        registerInTrial();
        context.getSharedPreferences("cellartrace_account", 0).edit()
                .putLong("install_epoch_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)).apply();
        LicenceBlockedActivity blocked = next(Robolectric.buildActivity(MainActivity.class).setup().get(),
                LicenceBlockedActivity.class);
        assertEquals(context.getString(R.string.licence_blocked_missing),
                text(blocked.findViewById(R.id.licenceBlockedMessage)));

        blocked.findViewById(R.id.btnRetryLicence).performClick();
        waitNet();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no licence code is issued"));
        assertFalse(blocked.isFinishing());
        assertNull(shadowOf(blocked).getNextStartedActivity());

        blocked.findViewById(R.id.btnOpenAccount).performClick();
        next(blocked, MyAccountActivity.class);
    }

    @Test
    public void everyMenuEntryOpensItsScreen() throws Exception {
        MainActivity main = dashboard();
        Set<String> opened = new HashSet<>();
        List<MenuItem> entries = menuEntries(main);
        for (MenuItem item : entries) {
            choose(item);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(String.valueOf(item.getTitle()), intent);
            String name = intent.getComponent().getClassName();
            opened.add(name.substring(name.lastIndexOf('.') + 1));
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            drain();
        }
        assertEquals(2 + 2 + 10 + 7 + 1 + 8 + 4 + 4 + 6 + 3 + 1, entries.size());
        assertEquals(new HashSet<>(Arrays.asList("MyAccountActivity", "MyDataActivity", "LanguageActivity",
                "ViewsActivity", "LookupListActivity", "DestockReasonListActivity", "BarrelHubActivity",
                "TankHubActivity", "RackHubActivity", "WineHubActivity", "BoxHubActivity", "PalletHubActivity",
                "SupportActivity", "FeedbackActivity", "DonationsActivity", "AboutActivity")), opened);
    }

    @Test
    public void listValuesAndReasonsReachTheSpinners() {
        MainActivity main = dashboard();
        List<MenuItem> entries = menuEntries(main);
        choose(entries.get(4 + 1)); // barrel settings: owners
        LookupListActivity owners = next(main, LookupListActivity.class);
        add(owners, "Ann", false);
        add(owners, "Bob", false);
        removeFirst(owners);
        assertEquals(context.getString(R.string.lookup_result_count, 1), text(owners.findViewById(R.id.resultCount)));

        choose(menuEntries(main).get(4 + 10 + 7 + 1 + 8 + 3)); // box settings: destock reasons
        DestockReasonListActivity reasons = next(main, DestockReasonListActivity.class);
        add(reasons, "Breakage", false);
        add(reasons, "Sale", true);
        removeFirst(reasons);

        tap(main.findViewById(R.id.modulesRecycler), 0);
        BarrelHubActivity barrelHub = next(main, BarrelHubActivity.class);
        ((ViewGroup) barrelHub.findViewById(R.id.hubNavContainer)).getChildAt(0).performClick();
        BarrelEditActivity edit = next(barrelHub, BarrelEditActivity.class);
        assertEquals(Arrays.asList(context.getString(R.string.lookup_none), "Bob"),
                items(edit.findViewById(R.id.spinnerOwner)));

        tap(main.findViewById(R.id.modulesRecycler), 4);
        BoxHubActivity boxHub = next(main, BoxHubActivity.class);
        ((ViewGroup) boxHub.findViewById(R.id.hubNavContainer)).getChildAt(4).performClick();
        BoxDestockActivity destock = next(boxHub, BoxDestockActivity.class);
        assertEquals(Arrays.asList("Sale"), items(destock.findViewById(R.id.spinnerDestockReason)));
        assertEquals(View.VISIBLE, destock.findViewById(R.id.clientBlock).getVisibility());
    }

    @Test
    public void updateNoticeComesUntilHidden() throws Exception {
        server = StubServer.start(8765, "9.9");
        dashboard();
        waitNet();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(context.getString(R.string.update_available_body, "9.9", "1.0"),
                text(notice.findViewById(R.id.updateMessage)));
        ((CheckBox) notice.findViewById(R.id.updateHideCheckbox)).setChecked(true);
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        drain();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitNet();
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
