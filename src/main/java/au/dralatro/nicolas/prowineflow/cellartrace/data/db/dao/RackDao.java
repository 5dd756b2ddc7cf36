package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Rack;

import java.util.List;

@Dao
public interface RackDao {

    @Insert
    long insert(Rack rack);

    @Update
    void update(Rack rack);

    @Delete
    void delete(Rack rack);

    /** Returns null when no row has this id. */
    @Query("SELECT * FROM racks WHERE id = :id")
    Rack getById(long id);

    /** Archived racks are never matched; null when no active one has this QR. */
    @Query("SELECT * FROM racks WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Rack getByQr(String qr);

    @Query("SELECT * FROM racks WHERE is_removed = 0 ORDER BY rack_index")
    List<Rack> getActive();

    @Query("SELECT * FROM racks WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Rack> getArchived();

    @Query("SELECT * FROM racks ORDER BY rack_index")
    List<Rack> getAll();

    @Query("SELECT COUNT(*) FROM racks WHERE is_removed = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM racks WHERE is_removed = 1")
    int countArchived();

    /**
     * The rack holding this barrel in one of its slots, archived racks included (their barrels stay
     * in place). An empty slot holds 0, so 0 never matches.
     */
    @Query("SELECT * FROM racks WHERE :barrelId != 0 AND (barrel_id_slot_1 = :barrelId OR barrel_id_slot_2 = :barrelId) LIMIT 1")
    Rack findByBarrelId(long barrelId);

    @Query("SELECT * FROM racks WHERE is_removed = 0 AND id != :excludeId ORDER BY rack_index")
    List<Rack> getActiveExcept(long excludeId);

    /** Active racks with at least one barrel in a slot. */
    @Query("SELECT COUNT(*) FROM racks WHERE is_removed = 0 AND (barrel_id_slot_1 != 0 OR barrel_id_slot_2 != 0)")
    int countOccupied();

    /** Active racks stacked on another rack. */
    @Query("SELECT COUNT(*) FROM racks WHERE is_removed = 0 AND stacked_on_rack_id != 0")
    int countStacked();
}
