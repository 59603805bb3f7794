/*
 * Room database holding only the Hash table, at schema version 1, reached through hashDao.
 */
package threads.iota;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Hash.class}, version = 1, exportSchema = false)
public abstract class HashDatabase extends RoomDatabase {

    public abstract HashDao hashDao();
}
