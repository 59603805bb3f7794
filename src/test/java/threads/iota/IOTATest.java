/*
 * Exercises the IOTA client end to end against an in-process IotaNode on the loopback address.
 * storeTextAndBytes starts one RemotePOW node and stores a text transaction and then a byte
 * transaction at one shared address, and most tests only read these. Tests that need other node
 * features start their own node and stop it in a finally block. Recorder turns every Filter
 * callback into a string, so tests compare exact sequences.
 */
package threads.iota;

import org.iota.jota.pow.pearldiver.PearlDiverLocalPoW;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class IOTATest {

    private static final String TEXT = "Hello IOTA";
    /**
     * 128, 200 and 255 become negative bytes, so the round trip also covers the sign bit.
     */
    private static final byte[] BYTES = {1, 2, (byte) 128, (byte) 200, (byte) 255, 127};
    /**
     * A well-formed 81-character hash that the node never stores.
     */
    private static final String UNKNOWN_HASH = "ABC".repeat(27);

    private static IotaNode node;
    private static IOTA iota;
    private static String address;
    private static Entity text;
    private static Entity bytes;

    /**
     * Package-private so NotificationServiceTest can reuse it. The port is read from the node
     * because the node was started on port 0.
     */
    static IOTA connect(IotaNode node) {
        return new IOTA.Builder().protocol("http").host("127.0.0.1").port(node.getPort())
                .timeout(150).build();
    }

    @BeforeClass
    public static void storeTextAndBytes() throws Exception {
        // Port 0 lets the system pick a free port, and the RemotePOW feature makes the node
        // perform attachToTangle itself.
        node = new IotaNode(0, "RemotePOW");
        iota = connect(node);
        address = IOTA.generateAddress();
        // The text is stored before the bytes, and the node lists an address's hashes in the order
        // they were stored; the order test relies on this.
        text = iota.insertTransaction(address, TEXT);
        bytes = iota.setContent(address, BYTES);
    }

    @AfterClass
    public static void stopNode() {
        node.stop();
    }

    @Test
    public void nodeInfoTellsTheListedFeatures() throws Exception {
        assertTrue(IOTA.remotePoW(iota.getNodeInfo()));
        assertFalse(IOTA.loadBalancer(iota.getNodeInfo()));

        // A node that lists only loadBalancer must flip both answers, which shows that both come
        // from the features list.
        IotaNode balancer = new IotaNode(0, "loadBalancer");
        try {
            IOTA other = connect(balancer);
            assertFalse(IOTA.remotePoW(other.getNodeInfo()));
            assertTrue(IOTA.loadBalancer(other.getNodeInfo()));
        } finally {
            balancer.stop();
        }
    }

    @Test
    public void insertTransactionStoresTheTextAtMinWeightMagnitude14() {
        assertEquals(TEXT, text.getContent());
        // 14 zero trits at the end of the hash: at least four trailing '9' trytes
        assertTrue(text.getHash().endsWith("9999"));
        Recorder recorder = new Recorder();
        iota.loadHashTransactions(recorder, text.getHash());
        assertEquals(List.of(TEXT), recorder.contents);
    }

    @Test
    public void tooLongTextThrowsAndStoresNothing() {
        String empty = IOTA.generateAddress();
        // A fresh address is used, so anything the failed call stored would show up as a callback
        // below.
        assertThrows(IllegalArgumentException.class,
                () -> iota.insertTransaction(empty, "x".repeat(1200)));
        Recorder recorder = new Recorder();
        iota.loadAddressTransactions(recorder, empty);
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void contentRoundTripsAndUnknownHashGivesNull() {
        assertArrayEquals(BYTES, iota.getContent(bytes.getHash()));
        assertNull(iota.getContent(UNKNOWN_HASH));
    }

    @Test
    public void loadAddressTransactionsReachesTheCallbacksInOrder() {
        Recorder recorder = new Recorder();
        iota.loadAddressTransactions(recorder, address);
        // Every acceptHash comes before any acceptEntity, so all hashes are filtered first. After
        // that, each entity gets acceptEntity followed by load.
        assertEquals(List.of(
                "acceptHash " + text.getHash(), "acceptHash " + bytes.getHash(),
                "acceptEntity " + text.getHash(), "load " + text.getHash(),
                "acceptEntity " + bytes.getHash(), "load " + bytes.getHash()), recorder.calls);
        assertEquals(TEXT, recorder.contents.get(0));

        Recorder direct = new Recorder();
        iota.loadTransactions(direct, address);
        assertEquals(recorder.calls, direct.calls);
    }

    @Test
    public void filterPaths() {
        // acceptHash rejects the text: it is never loaded
        Recorder rejecting = new Recorder() {
            @Override
            public boolean acceptHash(String hash) {
                // Calling super records the call before the decision is made.
                super.acceptHash(hash);
                return !hash.equals(text.getHash());
            }
        };
        iota.loadAddressTransactions(rejecting, address);
        // The rejected text gets no acceptEntity and no load, and invalidHash is not called for it
        // either.
        assertEquals(List.of("acceptHash " + text.getHash(), "acceptHash " + bytes.getHash(),
                "acceptEntity " + bytes.getHash(), "load " + bytes.getHash()), rejecting.calls);

        // a hash the node doesn't hold reads as an empty entity; a throwing loadEntity reaches
        // error and the loop goes on
        Recorder throwing = new Recorder() {
            @Override
            public void loadEntity(Entity entity) {
                super.loadEntity(entity);
                if (entity.getHash().equals(text.getHash())) {
                    throw new IllegalStateException("broken");
                }
            }
        };
        // When hashes are passed directly, acceptHash is skipped; the expected list has no
        // acceptHash entry.
        iota.loadHashTransactions(throwing, UNKNOWN_HASH, text.getHash(), bytes.getHash());
        // The unknown hash comes back as an entity whose hash is 81 '9' characters, and it goes to
        // invalidEntity instead of load. The exception thrown in load reaches error, and the bytes
        // entity is still handled after it.
        assertEquals(List.of(
                "acceptEntity " + "9".repeat(81), "invalid " + "9".repeat(81),
                "acceptEntity " + text.getHash(), "load " + text.getHash(), "error broken",
                "acceptEntity " + bytes.getHash(), "load " + bytes.getHash()), throwing.calls);
    }

    @Test
    public void localPoWAttachesOnTheClient() throws Exception {
        // this node refuses attachToTangle, so only the client's proof of work can attach
        IotaNode noPoW = new IotaNode(0);
        try {
            IOTA local = connect(noPoW);
            PearlDiverLocalPoW pow = new PearlDiverLocalPoW();
            local.setLocalPoW(pow);
            assertSame(pow, local.getLocalPoW());
            assertEquals(TEXT, local.insertTransaction(IOTA.generateAddress(), TEXT).getContent());
        } finally {
            noPoW.stop();
        }
    }

    @Test
    public void addresses() {
        String generated = IOTA.generateAddress();
        // 81 address trytes plus 9 checksum trytes. Because addChecksum on the first 81 reproduces
        // the whole value, the generated address already carries its checksum.
        assertEquals(90, generated.length());
        assertTrue(IOTA.isValidAddress(generated));
        assertEquals(generated, IOTA.addChecksum(generated.substring(0, 81)));
        assertFalse(IOTA.isValidAddress("NOT9AN9ADDRESS"));
    }

    @Test
    public void tryteCodecsAndTags() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String trytes = IOTA.toTrytes(all);
        // Two trytes per byte, so 256 bytes give 512 trytes, each from 9 or A to Z.
        assertTrue(trytes.matches("[9A-Z]{512}"));
        assertArrayEquals(all, IOTA.toBytes(trytes));
        // Three trytes are not a whole number of bytes, so decoding gives null.
        assertNull(IOTA.toBytes("ABC"));

        assertTrue(IOTA.randomTag().matches("[9A-Z]{27}"));
        // createTag of 20 bytes equals the first 27 of their 40 trytes; 19 bytes are too few, and
        // the call throws.
        assertEquals(trytes.substring(0, 27), IOTA.createTag(Arrays.copyOf(all, 20)));
        assertThrows(IllegalArgumentException.class, () -> IOTA.createTag(new byte[19]));
    }

    /**
     * Accepts everything and records each callback as its name and hash, plus the content of each
     * loaded entity. Subclasses override one method and call super to keep the record complete.
     */
    private static class Recorder implements IOTA.Filter {
        final List<String> calls = new ArrayList<>();
        final List<String> contents = new ArrayList<>();

        @Override
        public boolean acceptHash(String hash) {
            calls.add("acceptHash " + hash);
            return true;
        }

        @Override
        public void invalidHash(String hash) {
            calls.add("invalidHash " + hash);
        }

        @Override
        public boolean acceptEntity(Entity entity) {
            calls.add("acceptEntity " + entity.getHash());
            return true;
        }

        @Override
        public void loadEntity(Entity entity) {
            calls.add("load " + entity.getHash());
            contents.add(entity.getContent());
        }

        @Override
        public void invalidEntity(Entity entity) {
            calls.add("invalid " + entity.getHash());
        }

        @Override
        public void error(Entity entity, Throwable throwable) {
            // Only the message is recorded, so the expected entry is "error broken".
            calls.add("error " + throwable.getMessage());
        }
    }
}
