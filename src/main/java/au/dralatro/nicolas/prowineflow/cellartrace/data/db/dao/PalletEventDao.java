/*
 * Room access to the pallet_events table: events are only ever appended, and one pallet's history
 * is read back with the newest first.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.PalletEvent;

import java.util.List;

@Dao
public interface PalletEventDao {

    @Insert
    long insert(PalletEvent event);

    /** Newest first. */
    @Query("SELECT * FROM pallet_events WHERE pallet_id = :palletId ORDER BY created_at DESC")
    List<PalletEvent> forPallet(long palletId);
}
