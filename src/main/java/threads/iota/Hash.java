/*
 * Room row that marks a transaction hash as seen, with the time the caller passed in; the hash is
 * the primary key, so each hash has at most one row.
 */
package threads.iota;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A transaction hash already seen by the NotificationService, with the time it was recorded.
 */
@Entity
public class Hash {

    @PrimaryKey
    @NonNull
    private final String hash;
    private final long time;

    public Hash(@NonNull String hash, long time) {
        this.hash = hash;
        this.time = time;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    public long getTime() {
        return time;
    }
}
