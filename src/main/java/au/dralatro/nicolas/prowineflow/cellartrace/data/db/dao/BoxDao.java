/*
 * Room access to the boxes table, mirroring the barrel DAO: is_removed = 0 means active and 1
 * archived, and getById and getAll return both. getByPalletId lists one pallet's active boxes,
 * which suits PalletContentsSummary.fromBoxes.
 */
package au.dralatro.nicolas.prowineflow.cellartrace.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import au.dralatro.nicolas.prowineflow.cellartrace.data.db.entity.Box;

import java.util.List;

@Dao
public interface BoxDao {

    @Insert
    long insert(Box box);

    @Update
    void update(Box box);

    @Delete
    void delete(Box box);

    @Query("SELECT * FROM boxes WHERE id = :id")
    Box getById(long id);

    /**
     * Archived boxes never match; duplicate active codes give one arbitrary row.
     */
    @Query("SELECT * FROM boxes WHERE qr_code = :qr AND is_removed = 0 LIMIT 1")
    Box getByQr(String qr);

    /** Boxes currently placed on the given pallet (non-archived). */
    @Query("SELECT * FROM boxes WHERE is_removed = 0 AND pallet_id = :palletId ORDER BY box_name")
    List<Box> getByPalletId(long palletId);

    @Query("SELECT * FROM boxes WHERE is_removed = 0 ORDER BY box_name")
    List<Box> getActive();

    /**
     * Most recently updated archived boxes come first.
     */
    @Query("SELECT * FROM boxes WHERE is_removed = 1 ORDER BY updated_at DESC")
    List<Box> getArchived();

    @Query("SELECT * FROM boxes ORDER BY box_name")
    List<Box> getAll();

    @Query("SELECT COUNT(*) FROM boxes WHERE is_removed = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM boxes WHERE is_removed = 1")
    int countArchived();

    /**
     * A box counts as filled when its wine_name is non-empty; a whitespace-only name still counts.
     */
    @Query("SELECT COUNT(*) FROM boxes WHERE is_removed = 0 AND wine_name IS NOT NULL AND wine_name != ''")
    int countFilled();

    /** Distinct non-blank physical locations among active boxes. */
    @Query("SELECT COUNT(DISTINCT location_text) FROM boxes WHERE is_removed = 0 AND location_text IS NOT NULL AND location_text != ''")
    int countLocations();
}
