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

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM boxes WHERE id = :id")
    Box getById(long id);

    /**
     * Archived boxes are never matched, and the result is null when no active box has this QR. If
     * several active boxes share a QR, LIMIT 1 returns any one of them.
     */
    @Query("SELECT * FROM boxes WHERE qrString = :qr AND archived = 0 LIMIT 1")
    Box getByQr(String qr);

    /** Boxes currently placed on the given pallet (non-archived). */
    @Query("SELECT * FROM boxes WHERE archived = 0 AND palletId = :palletId ORDER BY name")
    List<Box> getByPalletId(long palletId);

    @Query("SELECT * FROM boxes WHERE archived = 0 ORDER BY name")
    List<Box> getActive();

    /**
     * Most recently modified first.
     */
    @Query("SELECT * FROM boxes WHERE archived = 1 ORDER BY lastModifiedAt DESC")
    List<Box> getArchived();

    @Query("SELECT * FROM boxes ORDER BY name")
    List<Box> getAll();

    @Query("SELECT COUNT(*) FROM boxes WHERE archived = 0")
    int countActive();

    @Query("SELECT COUNT(*) FROM boxes WHERE archived = 1")
    int countArchived();

    /**
     * A wine value that holds only whitespace still counts as filled.
     */
    @Query("SELECT COUNT(*) FROM boxes WHERE archived = 0 AND wine IS NOT NULL AND wine != ''")
    int countFilled();

    /** Distinct non-blank physical locations among active boxes. */
    @Query("SELECT COUNT(DISTINCT location) FROM boxes WHERE archived = 0 AND location IS NOT NULL AND location != ''")
    int countLocations();
}
