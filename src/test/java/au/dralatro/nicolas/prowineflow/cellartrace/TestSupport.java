package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.CellarTraceDatabase;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountProfile;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;
import au.dralatro.nicolas.prowineflow.cellartrace.scan.CodeScanActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Base of the Robolectric tests, with the steps a user takes on the screens. AssetRepository's
 * static executor and the database singleton outlive a test, so each test waits for the executor
 * and drops the singleton when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final AssetRepository repo = new AssetRepository(context);
    /** The stand-in server a test started, stopped when it ends. */
    protected HttpServer server;

    /** Runs queued repository work and the main-thread callbacks it posts, nested calls included. */
    public static void drain() {
        for (int i = 0; i < 6; i++) {
            waitFor(AssetRepository.class, "IO");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a worker of the app (a static executor field) and the answers it posts. */
    public static void settle(Class<?> owner, String field) {
        waitFor(owner, field);
        drain();
    }

    private static void waitFor(Class<?> owner, String field) {
        try {
            executor(owner, field).submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A worker of the app: the static executor field {@code field} of {@code owner}. */
    public static ExecutorService executor(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return (ExecutorService) f.get(null);
    }

    /** Calls a repository method and returns what its callback got. */
    public static <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        boolean[] called = {false};
        call.accept(value -> {
            result.set(value);
            called[0] = true;
        });
        drain();
        assertTrue("callback not called", called[0]);
        return result.get();
    }

    /** A registered device in its trial, as registration leaves it once the server has answered. */
    protected void registerInTrial() {
        AccountProfile profile = new AccountProfile();
        profile.firstName = "Ann";
        profile.email = "ann@example.com";
        AccountStore.ensureInstallEpoch(context);
        AccountStore.save(context, profile, true);
        AccountStore.setLastSyncedEmail(context, profile.email);
    }

    protected void installedDaysAgo(double days) {
        context.getSharedPreferences("cellartrace_account", 0).edit().putLong("install_epoch_ms",
                System.currentTimeMillis() - (long) (days * TimeUnit.DAYS.toMillis(1))).apply();
    }

    /** The dashboard, as a registered user in the trial opens it. */
    protected MainActivity dashboard() {
        registerInTrial();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        return main;
    }

    /** Taps the dashboard's module tile at {@code pos} and returns the hub it opens. */
    protected <T extends Activity> T hub(int pos, Class<T> type) {
        return hub(dashboard(), pos, type);
    }

    public static <T extends Activity> T hub(MainActivity main, int pos, Class<T> type) {
        item(main.findViewById(R.id.modulesRecycler), pos).performClick();
        return next(main, type);
    }

    /** Starts the screen that {@code from} started last, checking that it is of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /** As {@link #next}, keeping the controller to pause and resume the screen. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        drain();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        drain();
        return screen;
    }

    /** Every entry of the dashboard's overflow menu, opened by its button, submenus opened. */
    public static List<MenuItem> menuEntries(MainActivity main) {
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

    /** Taps an entry of the menu opened last. */
    public static void choose(MenuItem item) {
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item));
    }

    /** Taps the dashboard's menu button, then the entry with this title. */
    public static void menu(MainActivity main, int titleRes) {
        for (MenuItem item : menuEntries(main)) {
            if (main.getString(titleRes).contentEquals(item.getTitle())) {
                choose(item);
                return;
            }
        }
        fail("no menu entry " + main.getString(titleRes));
    }

    /** Taps the nav row {@code i} of a hub or detail screen. */
    public static <T extends Activity> T row(Activity from, int i, Class<T> type) {
        nav(from).getChildAt(i).performClick();
        return next(from, type);
    }

    /** Asserts that each nav row of {@code from} starts the screen listed at its position. */
    public static void assertRows(Activity from, Class<?>... screens) {
        assertEquals(screens.length, navCount(from));
        for (int i = 0; i < screens.length; i++) {
            nav(from).getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Asserts that each nav row of a detail screen opens the screen listed at its position on its record. */
    public static void assertOpens(Activity detail, String extra, long id, Class<?>... screens) {
        for (int i = 0; i < screens.length; i++) {
            assertEquals(id, row(detail, i, screens[i].asSubclass(Activity.class)).getIntent().getLongExtra(extra, 0));
        }
    }

    public static int navCount(Activity a) {
        return nav(a).getChildCount();
    }

    private static ViewGroup nav(Activity a) {
        return a.findViewById(R.id.hubNavContainer);
    }

    /** A hub's four stat values: total, filled, locations (or stacked), archived. */
    public static String stats(Activity hub) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.stat1, R.id.stat2, R.id.stat3, R.id.stat4}) {
            out.append(text(hub.findViewById(id), R.id.statValue)).append(' ');
        }
        return out.toString().trim();
    }

    /** The row view at a position, after laying the list out tall enough to hold it. */
    public static View item(RecyclerView list, int pos) {
        lay(list);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    public static View item(Activity a, int pos) {
        return item(a.findViewById(R.id.recycler), pos);
    }

    /** The row of the screen's list whose title reads {@code title}. */
    public static View listed(Activity a, String title) {
        ViewGroup list = a.findViewById(R.id.recycler);
        lay(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.rowTitle))) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + title);
        return null;
    }

    private static void lay(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Ticks the row at {@code pos} of the screen's list. */
    public static void tick(Activity a, int pos) {
        ((CheckBox) item(a, pos).findViewById(R.id.rowCheck)).setChecked(true);
    }

    /** Ticks the row of the screen's list whose title reads {@code title}. */
    public static void tick(Activity a, String title) {
        ((CheckBox) listed(a, title).findViewById(R.id.rowCheck)).setChecked(true);
    }

    /** Types a code into include_manual_code and enters it. */
    public static void type(Activity a, String code) {
        set(a, R.id.inputManualCode, code);
        click(a, R.id.btnEnterCode);
    }

    /** Taps a scan button and answers for CodeScanActivity with the code. */
    public static void scan(Activity a, int button, String code) {
        a.findViewById(button).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CodeScanActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(CodeScanActivity.EXTRA_CODE, code));
        drain();
    }

    public static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        drain();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        drain();
    }

    public static void check(Activity a, int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
        drain();
    }

    public static void pick(Activity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        drain();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void assertToast(int res, Object... args) {
        assertEquals(str(res, args), toast());
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last. */
    public static String message() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** Taps a button of the dialog shown last. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        drain();
    }

    public static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The intent behind the chooser the screen opened last, checked to do {@code action}. */
    public static Intent chosen(Activity screen, String action) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    // Records the job tests start from, saved through the repository as the screens save them.

    protected Barrel barrel(String qr, String wine, double litres, String volume) {
        Barrel b = new Barrel();
        b.qrCode = qr;
        b.wine = wine;
        b.quantityL = litres;
        b.volumeL = volume;
        b.location = "Cellar A";
        repo.saveBarrel(b, c -> { });
        drain();
        return b;
    }

    /** A tank named "Vat " + its QR; a filled one stands in Cellar A. */
    protected Tank tank(String qr, String size, double litres, String wine) {
        Tank t = new Tank();
        t.qrCode = qr;
        t.name = "Vat " + qr;
        t.sizeL = size;
        t.quantityL = litres;
        t.wine = wine;
        t.location = litres > 0 ? "Cellar A" : "";
        repo.saveTank(t, c -> { });
        drain();
        return t;
    }

    protected Rack rack(String qr, long... barrels) {
        Rack r = new Rack();
        r.qrCode = qr;
        r.location = "Row 1";
        repo.saveRack(r, "CREATED", "Rack created", c -> { });
        drain();
        for (long b : barrels) {
            repo.addBarrelToRack(r.id, b, c -> { });
        }
        drain();
        return r;
    }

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

    protected Box box(String qr, long palletId) {
        return box(qr, palletId, "6x750", "Shiraz");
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

    protected Barrel stored(Barrel b) {
        return await(c -> repo.getBarrel(b.id, c));
    }

    protected Tank stored(Tank t) {
        return await(c -> repo.getTank(t.id, c));
    }

    protected Rack stored(Rack r) {
        return await(c -> repo.getRack(r.id, c));
    }

    protected Wine stored(Wine w) {
        return await(c -> repo.getWine(w.id, c));
    }

    @After
    public void reset() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        drain();
        Field f = CellarTraceDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        CellarTraceDatabase db = (CellarTraceDatabase) f.get(null);
        if (db != null) {
            db.close();
        }
        f.set(null, null);
        context.deleteDatabase("cellartrace.db");
        // FileProvider caches its roots per authority in a static map that outlives a test's cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
