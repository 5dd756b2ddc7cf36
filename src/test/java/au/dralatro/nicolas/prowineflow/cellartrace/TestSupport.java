package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.CellarTraceDatabase;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountProfile;
import au.dralatro.nicolas.prowineflow.cellartrace.licence.AccountStore;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Base of the Robolectric tests. AssetRepository's static executor and the database singleton
 * outlive a test, so each test waits for the executor and drops the singleton when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected final Context context = RuntimeEnvironment.getApplication();

    /** Runs queued repository work and the main-thread callbacks it posts, nested calls included. */
    public static void drain() {
        try {
            Field io = AssetRepository.class.getDeclaredField("IO");
            io.setAccessible(true);
            for (int i = 0; i < 6; i++) {
                ((ExecutorService) io.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** Starts the screen that {@code from} started last, checking that it is of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        drain();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        drain();
        return screen;
    }

    @After
    public void resetDatabase() throws Exception {
        drain();
        Field f = CellarTraceDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        CellarTraceDatabase db = (CellarTraceDatabase) f.get(null);
        if (db != null) {
            db.close();
        }
        f.set(null, null);
        context.deleteDatabase("cellartrace.db");
    }
}
