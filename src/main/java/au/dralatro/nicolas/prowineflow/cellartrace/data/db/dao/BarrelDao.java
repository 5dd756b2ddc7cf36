/*
 * Room access to the barrels table: entity insert, update and delete plus lookups and counts.
 * Archiving is the is_removed flag, so active queries filter on 0 and archived ones on 1, while
 * getById and getAll return both.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Barrel;

import java.util.List;

@Dao
public interface BarrelDao {

    /**
     * Returns the new row id.
     */
    @Insert
    long insert(Barrel barrel);

    @Update
    void update(Barrel barrel);

    @Delete
    void delete(Barrel barrel);

    @Query("SELECT * FROM barrels WHERE id = :id")
    Barrel getById(long id);

    /**
     * Only active barrels match, so scanning an archived barrel's code returns null; with
     * duplicate active codes, LIMIT 1 yields one of them.
     */
    @Query("SELECT * FROM barrels WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Barrel getByQr(String qr);

    @Query("SELECT * FROM barrels WHERE is_removed = 0 ORDER BY barrel_name")
    List<Barrel> getActive();

    /**
     * Most recently updated first.
     */
    @Query("SELECT * FROM barrels WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Barrel> getArchived();

    @Query("SELECT * FROM barrels ORDER BY barrel_name")
    List<Barrel> getAll();

    @Query("SELECT COUNT(*) FROM barrels WHERE is_removed = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM barrels WHERE is_removed = 1")
    int countArchived();

    /**
     * A whitespace-only current_contents still counts as filled.
     */
    @Query("SELECT COUNT(*) FROM barrels WHERE is_removed = 0 AND current_contents IS NOT NULL AND current_contents != ''")
    int countFilled();

    /** Distinct non-blank physical locations among active barrels. */
    @Query("SELECT COUNT(DISTINCT location_text) FROM barrels WHERE is_removed = 0 AND location_text IS NOT NULL AND location_text != ''")
    int countLocations();

    /** Active barrels currently placed on a rack. */
    @Query("SELECT COUNT(*) FROM barrels WHERE is_removed = 0 AND rack_id > 0")
    int countOnRack();
}
