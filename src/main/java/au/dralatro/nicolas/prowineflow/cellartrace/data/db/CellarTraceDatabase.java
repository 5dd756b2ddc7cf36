/*
 * Declares the app's one Room database over twelve entity tables (tanks, wines, boxes, pallets,
 * barrels, racks and an event table for each) and exposes one DAO accessor per table. Callers
 * reach it only through getInstance, which builds it on first use and then hands every later
 * caller the same object. The file is cellartrace.db at schema version 1, with no schema export
 * and no migrations registered. Without registered migrations, a version bump falls back to the
 * destructive path set in the builder, so stored rows do not survive it.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.BarrelDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.BarrelEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.BoxDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.BoxEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.PalletDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.PalletEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.RackDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.RackEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.TankDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.TankEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.WineDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao.WineEventDao;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BarrelEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.BoxEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Pallet;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.RackEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Tank;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.TankEvent;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Wine;
import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.WineEvent;

/**
 * Single Room database for CellarTrace. Singleton, lazily opened and safe to call from any
 * thread.
 */
@Database(
        entities = {
                Tank.class,
                TankEvent.class,
                Wine.class,
                WineEvent.class,
                Box.class,
                BoxEvent.class,
                Pallet.class,
                PalletEvent.class,
                Barrel.class,
                BarrelEvent.class,
                Rack.class,
                RackEvent.class
        },
        version = 1,
        exportSchema = false
)
public abstract class CellarTraceDatabase extends RoomDatabase {

    // Room generates the bodies of these accessors; each returns the DAO bound to this database
    // for the matching entity's table.
    public abstract TankDao tankDao();
    public abstract TankEventDao tankEventDao();
    public abstract WineDao wineDao();
    public abstract WineEventDao wineEventDao();
    public abstract BoxDao boxDao();
    public abstract BoxEventDao boxEventDao();
    public abstract PalletDao palletDao();
    public abstract PalletEventDao palletEventDao();
    public abstract BarrelDao barrelDao();
    public abstract BarrelEventDao barrelEventDao();
    public abstract RackDao rackDao();
    public abstract RackEventDao rackEventDao();

    // volatile lets a thread that passes the unlocked null check in getInstance see a fully built
    // database rather than a reference published before construction finished.
    private static volatile CellarTraceDatabase INSTANCE;

    // Double-checked locking: the outer check skips the lock once the instance exists, and the
    // inner check stops two threads that both saw null from each building a database.
    public static CellarTraceDatabase getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (CellarTraceDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so the process-wide singleton does not keep
                    // an Activity or other short-lived context alive.
                    INSTANCE = Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    CellarTraceDatabase.class,
                                    "cellartrace.db")
                            // Schema changes drop and recreate the database.
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        // No allowMainThreadQueries call is made on the builder, so Room rejects queries run on
        // the main thread; DAO calls belong on a background thread.
        return INSTANCE;
    }
}
