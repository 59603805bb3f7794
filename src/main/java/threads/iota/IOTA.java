/*
 * Wraps an IotaAPI client to store small payloads as zero-value transactions on the tangle and to
 * read them back. Payloads are either ASCII text or raw bytes, with each byte written as two
 * trytes. insert sends a bundle of one transaction, and getEntity turns any transaction from a
 * one-entry bundle into an Entity. Reading goes from address to hashes to transactions to
 * entities, and at each step a caller's Filter decides what to keep and is told about rejects and
 * failures. Inserts on one instance are serialized on a lock, and every instance shares one seed
 * created when the class loads.
 */
package threads.iota;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.iota.jota.IotaAPI;
import org.iota.jota.pow.IotaLocalPoW;
import org.iota.jota.dto.response.FindTransactionResponse;
import org.iota.jota.dto.response.GetNodeInfoResponse;
import org.iota.jota.model.Transaction;
import org.iota.jota.model.Transfer;
import org.iota.jota.utils.Checksum;
import org.iota.jota.utils.Constants;
import org.iota.jota.utils.InputValidator;
import org.iota.jota.utils.SeedRandomGenerator;
import org.iota.jota.utils.TrytesConverter;

import static androidx.core.util.Preconditions.checkArgument;
import static androidx.core.util.Preconditions.checkNotNull;

public class IOTA {

    @NonNull
    private static final String TAG = IOTA.class.getSimpleName();
    /**
     * Depth for tip selection, passed to both prepareTransfers and sendTrytes.
     */
    private static final int DEPTH = 1;
    private static final int ZERO_VALUE = 0;
    /**
     * Feature names that remotePoW and loadBalancer match exactly against the node info feature
     * list.
     */
    private static final String POW_SUPPORT = "RemotePOW";
    private static final String LOAD_BALANCER = "loadBalancer";
    /**
     * Minimum weight magnitude for the proof of work done inside sendTrytes.
     */
    private static final int MIN_WEIGHT_MAGNITUDE = 14;
    @NonNull
    private static final String SEED = SeedRandomGenerator.generateNewSeed();
    @NonNull
    private final String protocol;
    @NonNull
    private final String host;
    private final int port;
    private final int timeout;
    @Nullable
    private IotaAPI iotaAPI;
    @NonNull
    private Object lock = new Object();

    private IOTA(@NonNull Builder builder) {
        checkNotNull(builder);
        this.protocol = builder.protocol;
        this.host = builder.host;
        this.port = builder.port;
        this.timeout = builder.timeout;

        // Runs last because the client is built from the fields assigned above.
        postConstruct();
    }

    @SuppressWarnings("SameParameterValue")
    private static boolean isTrytes(@NonNull String trytes, int length) {
        return (trytes.matches("^[A-Z9]{" + (length == 0 ? "0," : length) + "}$"));
    }

    /**
     * Returns true only when the node lists the RemotePOW feature; a null feature array counts as
     * no support.
     */
    public static boolean remotePoW(@NonNull GetNodeInfoResponse nodeInfoResponse) {
        checkNotNull(nodeInfoResponse);

        String[] features = nodeInfoResponse.getFeatures();
        if (features != null) {
            for (String feature : features) {
                if (POW_SUPPORT.equals(feature)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as remotePoW, here for the loadBalancer feature.
     */
    public static boolean loadBalancer(@NonNull GetNodeInfoResponse nodeInfoResponse) {
        checkNotNull(nodeInfoResponse);

        String[] features = nodeInfoResponse.getFeatures();
        if (features != null) {
            for (String feature : features) {
                if (LOAD_BALANCER.equals(feature)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Strips trailing '9' padding and keeps an even number of trytes
    private static String adaptTrytes(@NonNull String stringAsTrytes) {
        // The pad restores an even length for toBytes: byte 5 encodes as digits 5 and 0, written
        // 'E9', stripping leaves 'E', and the pad gives 'E9' back, while 'AB9999' becomes 'AB'
        // with no pad.
        stringAsTrytes = StringUtils.stripEnd(stringAsTrytes, "9");
        int length = stringAsTrytes.length();
        if (length % 2 != 0) {
            stringAsTrytes = stringAsTrytes.concat("9");
        }
        return stringAsTrytes;
    }

    public static String generateAddress() {
        // The random seed string serves as the address body, and the library checksum is appended
        // to it.
        String address = SeedRandomGenerator.generateNewSeed();
        return addChecksum(address);
    }

    public static String addChecksum(@NonNull String address) {
        return Checksum.addChecksum(address);
    }

    // Each byte becomes two trytes, the low base-27 digit first
    public static String toTrytes(byte[] bytes) {
        // Byte 65 gives 65 % 27 = 11 and (65 - 11) / 27 = 2, so the alphabet characters at 11 and
        // then 2 are appended; & 0xff turns byte -1 into 255, giving digits 12 and 9, so the high
        // digit never exceeds 9.
        StringBuilder trytes = new StringBuilder();
        for (byte asciiValue : bytes) {
            int value = asciiValue & 0xff;
            int firstValue = value % 27;
            int secondValue = (value - firstValue) / 27;
            String trytesValue = Constants.TRYTE_ALPHABET.charAt(firstValue)
                    + String.valueOf(Constants.TRYTE_ALPHABET.charAt(secondValue));
            trytes.append(trytesValue);
        }
        return trytes.toString();
    }

    public static byte[] toBytes(String inputTrytes) {
        // Returns null on odd length because trytes are decoded in pairs, with the low digit first
        // as in toTrytes: digits 11 and 2 give 11 + 2 * 27 = 65.
        if (inputTrytes.length() % 2 != 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < inputTrytes.length(); i += 2) {
            int firstValue = Constants.TRYTE_ALPHABET.indexOf(inputTrytes.charAt(i));
            int secondValue = Constants.TRYTE_ALPHABET.indexOf(inputTrytes.charAt(i + 1));
            int decimalValue = firstValue + secondValue * 27;
            bos.write(decimalValue);
        }
        return bos.toByteArray();
    }

    public static boolean isValidAddress(@NonNull String address) {
        return InputValidator.isAddress(address);
    }

    public static String randomTag() {
        // Each of the TAG_LENGTH characters is drawn uniformly from the tryte alphabet with
        // SecureRandom, so insert gives every transfer an unpredictable tag.
        char[] chars = Constants.TRYTE_ALPHABET.toCharArray();
        StringBuilder builder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < Constants.TAG_LENGTH; i++) {
            char c = chars[random.nextInt(chars.length)];
            builder.append(c);
        }
        return builder.toString();
    }

    public static String createTag(byte[] basic) {
        checkNotNull(basic);
        // Twenty bytes yield 40 trytes; only the first TAG_LENGTH trytes are kept, so later bytes
        // don't affect the tag.
        checkArgument(basic.length >= 20);
        String trytes = toTrytes(basic);
        return StringUtils.substring(trytes, 0, Constants.TAG_LENGTH);
    }


    @NonNull
    public String getProtocol() {
        return protocol;
    }


    @NonNull
    public String getHost() {
        return host;
    }


    public int getPort() {
        return port;
    }

    private void postConstruct() {

        // Copies the connection settings into a new client; all other builder settings keep their
        // defaults.
        IotaAPI.Builder builder = new IotaAPI.Builder();
        builder = builder.protocol(protocol);
        builder = builder.host(host);
        builder = builder.port(port);
        builder = builder.timeout(timeout);

        iotaAPI = builder.build();
    }

    @Nullable
    public IotaLocalPoW getLocalPoW() {
        // A null PoW passes the cast and is returned as null.
        return (IotaLocalPoW) iotaAPI.getLocalPoW();
    }

    public void setLocalPoW(@Nullable IotaLocalPoW localPoW) {
        iotaAPI.setLocalPoW(localPoW);
    }

    public void loadHashTransactions(@NonNull Filter filter, @NonNull String... hashes) {
        checkNotNull(filter);
        checkNotNull(hashes);
        // Skips the address search and acceptHash and goes straight to fetching the given hashes.
        loadHashes(filter, hashes);
    }

    public void loadAddressTransactions(@NonNull Filter filter, @NonNull String... addresses) {
        checkNotNull(filter);
        checkNotNull(addresses);
        loadTransactions(filter, addresses);
    }

    /**
     * creates a Transaction with the given text as payload
     *
     * @param address valid IOTA address (ONLY TRYTES)
     * @param data    ascii text
     * @return a valid Entity with Content set
     */
    @NonNull
    public Entity insertTransaction(@NonNull String address, @NonNull String data) {
        checkNotNull(address);
        checkNotNull(data);
        // With trytesToAscii true, the returned Entity holds the text again rather than trytes.
        return insert(address, TrytesConverter.asciiToTrytes(data), true);
    }

    @NonNull
    public GetNodeInfoResponse getNodeInfo() {
        return iotaAPI.getNodeInfo();
    }

    public void loadTransactions(@NonNull Filter filter, @NonNull String... addresses) {
        checkNotNull(addresses);
        checkNotNull(filter);

        // Only addresses are searched, and the other criteria are null; a null response leaves the
        // list empty, so loadHashes then receives an empty array.
        FindTransactionResponse ftr = iotaAPI.findTransactions(addresses, null, null, null);
        List<String> findHashes = new ArrayList<>();
        if (ftr != null) {
            for (String hash : ftr.getHashes()) {
                if (filter.acceptHash(hash)) {
                    findHashes.add(hash);
                }
            }
        }
        loadHashes(filter, Iterables.toArray(findHashes, String.class));
    }

    @Nullable
    private Entity getEntity(@NonNull Transaction transaction, boolean trytesToAscii) {
        // Only a bundle of one transaction (last index 0) carries a whole payload here; longer
        // bundles give null, which loadHashes reports as an invalid hash.
        long lastIndex = transaction.getLastIndex();
        if (lastIndex == 0L) {
            String payLoad = transaction.getSignatureFragments();
            // The signature fragment is padded with '9' to its fixed size, so that padding is
            // removed before any decoding.
            String content = adaptTrytes(payLoad);
            if (trytesToAscii) {
                content = TrytesConverter.trytesToAscii(content);
            }
            return new Entity(
                    transaction.getHash(), transaction.getAddress(), transaction.getBundle(),
                    transaction.getTag(), content,
                    transaction.getTimestamp());
        }
        return null;
    }

    /**
     * creates a Transaction with the given bytes as payload
     *
     * @param address valid IOTA address (ONLY TRYTES)
     * @param bytes   payload
     * @return a valid Entity with Content set
     */
    @NonNull
    public Entity setContent(@NonNull String address, @NonNull byte[] bytes) {
        checkNotNull(address);
        checkNotNull(bytes);

        // Each byte becomes two trytes, so 100 bytes become 200 trytes, which must still fit in
        // one transaction or insert fails its size check.
        String data = IOTA.toTrytes(bytes);

        // trytesToAscii false keeps the content in trytes, which getContent later turns back into
        // bytes.
        return insert(address, data, false);
    }

    /**
     * inserts the transaction into the tangle
     *
     * @param address                  target address
     * @param transactionPayLoadTrytes trytes
     * @param trytesToAscii            convert the stored content back to ascii
     * @return entity
     */
    @NonNull
    private Entity insert(@NonNull String address, @NonNull String transactionPayLoadTrytes, boolean trytesToAscii) {
        checkNotNull(address);
        checkNotNull(transactionPayLoadTrytes);

        synchronized (lock) {
            List<Transfer> transfers = new ArrayList<>();

            // A zero value needs no inputs, so the shared seed works without any balance; each
            // transfer gets its own random tag.
            transfers.add(new Transfer(address, ZERO_VALUE, transactionPayLoadTrytes,
                    randomTag()));


            List<String> trytes = iotaAPI.prepareTransfers(SEED, DEPTH, transfers,
                    null, null, null, false);

            // A payload too long for one transaction's message field is split into several trytes
            // strings, which this check rejects with IllegalArgumentException.
            checkArgument(trytes.size() == 1);

            // sendTrytes selects tips at DEPTH, does proof of work at MIN_WEIGHT_MAGNITUDE, then
            // stores and broadcasts; exactly one transaction must come back.
            List<Transaction> transactions = iotaAPI.sendTrytes(
                    Iterables.toArray(trytes, String.class),
                    DEPTH, MIN_WEIGHT_MAGNITUDE, null
            );

            checkArgument(transactions.size() == 1);

            Transaction transaction = transactions.get(0);

            // The bundle has a single transaction, so its last index is 0; the null check below
            // turns any other outcome into a hard failure.
            Entity entity = getEntity(transaction, trytesToAscii);

            checkNotNull(entity);
            return entity;
        }
    }

    @Nullable
    public byte[] getContent(@NonNull String hash) {
        checkNotNull(hash);
        List<Transaction> transactions = iotaAPI.findTransactionsObjectsByHashes(hash);
        // A hash that matches nothing, or a result list of any other size, leads to null.
        if (transactions != null && transactions.size() == 1) {
            Transaction transaction = transactions.get(0);
            // Converted with false, so the content stays in trytes for toBytes.
            Entity bundle = getEntity(transaction, false);
            if (bundle != null) {
                return loadBundle(bundle);
            }
        }
        return null;
    }

    @Nullable
    private static byte[] loadBundle(@NonNull Entity bundle) {
        checkNotNull(bundle);
        String bundleContent = bundle.getContent();
        // Empty content, such as a fragment that was all '9' before stripping, gives null rather
        // than an empty array.
        if (!bundleContent.isEmpty()) {
            return IOTA.toBytes(bundleContent);
        }
        return null;

    }

    private void loadHashes(@NonNull Filter filter, @NonNull String... hashes) {

        // All hashes are fetched in one call; each transaction then goes to exactly one of
        // invalidHash or acceptEntity.
        List<Transaction> transactions = iotaAPI.findTransactionsObjectsByHashes(hashes);

        for (Transaction transaction : transactions) {
            Entity entity = getEntity(transaction, true);
            if (entity != null) {
                if (filter.acceptEntity(entity)) {
                    loadEntity(entity, filter);
                }
            } else {
                filter.invalidHash(transaction.getHash());
            }
        }
    }

    private void loadEntity(@NonNull Entity entity, @NonNull Filter filter) {
        // Any Throwable, including one from the filter's own callbacks, goes to filter.error, so
        // loadHashes keeps going with the remaining transactions.
        try {
            String bundleContentTrytes = entity.getContent();
            if (!bundleContentTrytes.isEmpty()) {
                filter.loadEntity(entity);
            } else {
                filter.invalidEntity(entity);
            }
        } catch (Throwable e) {
            filter.error(entity, e);
        }
    }

    /**
     * Callbacks for loadTransactions and loadHashes: acceptHash runs only during an address
     * search, and each fetched transaction then gets either invalidHash or acceptEntity; a true
     * result from acceptEntity leads to loadEntity or invalidEntity, and to error if either of
     * those throws.
     */
    public interface Filter {
        boolean acceptHash(@NonNull String hash);

        void invalidHash(@NonNull String hash);

        boolean acceptEntity(@NonNull Entity entity);

        void loadEntity(@NonNull Entity entity);

        void invalidEntity(@NonNull Entity entity);

        void error(@NonNull Entity entity, @NonNull Throwable throwable);
    }

    public static class Builder {
        private String protocol;
        private String host;
        private int port;
        /**
         * Default timeout; build rejects a negative one and throws NullPointerException when
         * protocol or host was never set.
         */
        private int timeout = 150;

        public IOTA build() {
            checkNotNull(protocol);
            checkNotNull(host);
            checkNotNull(port);
            checkArgument(timeout >= 0);
            return new IOTA(this);
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }
    }
}
