/*
 * Keeps a single Room database of transaction hashes that have already been handled, and uses it
 * to fetch only new notification texts for an address. getNotifications builds a fresh IOTA client
 * on each call and passes a Filter that skips hashes already in the database and records every
 * hash it rejects, accepts or fails on. The content of each newly accepted entity is collected in
 * arrival order and returned, so a hash yields its text at most once across calls.
 */
package threads.iota;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;

import java.util.ArrayList;
import java.util.List;

import static androidx.core.util.Preconditions.checkNotNull;

public class NotificationService {

    @NonNull
    private static final String TAG = NotificationService.class.getSimpleName();

    @NonNull
    private final HashDatabase hashDatabase;
    private static NotificationService SINGLETON = null;

    private NotificationService(@NonNull Context context) {
        checkNotNull(context);

        // On a schema change, fallbackToDestructiveMigration drops the stored hashes instead of
        // failing, and old notifications can then be returned again; the builder doesn't allow
        // main-thread queries, so Room requires callers to work off the main thread.
        hashDatabase = Room
                .databaseBuilder(context,
                        HashDatabase.class, HashDatabase.class.getSimpleName())
                .fallbackToDestructiveMigration().build();
    }

    @NonNull
    public static synchronized NotificationService getInstance(@NonNull Context context) {
        checkNotNull(context);
        // Synchronized so that two threads can't build two databases; the context passed on any
        // later call is ignored.
        if (SINGLETON == null) {
            SINGLETON = new NotificationService(context);
        }

        return SINGLETON;
    }

    @NonNull
    public HashDatabase getHashDatabase() {
        return hashDatabase;
    }


    @NonNull
    public List<String> getNotifications(@NonNull String address,
                                         @NonNull String protocol, @NonNull String host, int port, int timeout) {

        IOTA iota = new IOTA.Builder().protocol(protocol).timeout(timeout).host(host).port(port).build();

        List<String> notifications = new ArrayList<>();
        iota.loadAddressTransactions(
                new IOTA.Filter() {
                    @Override
                    public boolean acceptHash(@NonNull String hash) {
                        // Hashes seen earlier are dropped before their transactions are fetched.
                        return !hasHash(hash);
                    }

                    @Override
                    public void invalidHash(@NonNull String hash) {
                        Hash transactionHash = createHash(hash);
                        insertHash(transactionHash);
                    }

                    @Override
                    public boolean acceptEntity(@NonNull Entity entity) {
                        boolean result = true;
                        String hash = entity.getHash();
                        if (hasHash(hash)) {
                            result = false;
                        } else {
                            // The hash is stored before loadEntity runs, so even an entity that
                            // fails to load is never offered again.
                            Hash transactionHash = createHash(hash);
                            insertHash(transactionHash);
                        }
                        return result;
                    }

                    @Override
                    public void loadEntity(@NonNull Entity entity) {
                        // The content is already ASCII text, because loadHashes converts it.
                        notifications.add(entity.getContent());
                    }

                    @Override
                    public void invalidEntity(@NonNull Entity entity) {
                        String hash = entity.getHash();
                        Hash transactionHash = createHash(hash);
                        insertHash(transactionHash);
                    }

                    @Override
                    public void error(@NonNull Entity entity, @NonNull Throwable e) {
                        String hash = entity.getHash();
                        Hash transactionHash = createHash(hash);
                        insertHash(transactionHash);
                        // The hash is recorded and the error is only logged, so one failing entity
                        // doesn't stop the search.
                        Log.e(TAG, "" + e.getLocalizedMessage(), e);
                    }
                }, address);

        return notifications;
    }


    private boolean hasHash(@NonNull String hash) {
        // The DAO returns a count, and any positive value means the hash is already stored.
        return getHashDatabase().hashDao().hasHash(hash) > 0;

    }

    private Hash createHash(@NonNull String hash) {
        checkNotNull(hash);
        // The timestamp records when the hash was first handled, in milliseconds.
        return new Hash(hash, System.currentTimeMillis());
    }

    private void insertHash(@NonNull Hash hash) {
        checkNotNull(hash);
        getHashDatabase().hashDao().insertHash(hash);
    }
}
