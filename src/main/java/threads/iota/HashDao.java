/*
 * hasHash gives 0 or 1, because hash is the key; insertHash ignores a repeated hash and keeps the
 * first row and its time.
 */
package threads.iota;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface HashDao {

    @Query("SELECT COUNT(*) FROM Hash WHERE hash = :hash")
    int hasHash(@NonNull String hash);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertHash(@NonNull Hash hash);
}
