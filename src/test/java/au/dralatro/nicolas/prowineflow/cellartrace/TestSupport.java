package au.dralatro.nicolas.prowineflow.cellartrace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.AssetRepository;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.CellarTraceDatabase;

import org.junit.After;
import org.junit.runner.RunWith;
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
