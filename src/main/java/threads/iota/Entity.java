/*
 * Holds one transaction as read from the node and cannot change once built. The constructor throws
 * on any null string, and only the hash and the decoded content can be read from outside.
 */
package threads.iota;

import androidx.annotation.NonNull;

import static androidx.core.util.Preconditions.checkNotNull;

/**
 * One single-transaction bundle as read from the node, with its payload as content.
 */
public class Entity {

    @NonNull
    private final String hash;
    @NonNull
    private final String address;
    @NonNull
    private final String bundle;
    @NonNull
    private final String tag;
    @NonNull
    private final String content;
    private final long timestamp;

    public Entity(@NonNull String hash, @NonNull String address, @NonNull String bundle,
                  @NonNull String tag, @NonNull String content, long timestamp) {
        // checkNotNull returns its argument and throws NullPointerException on null, so no
        // half-built Entity can exist.
        this.hash = checkNotNull(hash);
        this.address = checkNotNull(address);
        this.bundle = checkNotNull(bundle);
        this.tag = checkNotNull(tag);
        this.content = checkNotNull(content);
        this.timestamp = timestamp;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    @NonNull
    public String getContent() {
        return content;
    }
}
