/*
 * Runs under Robolectric to get an Android application context. It checks that two concurrent
 * first calls to getInstance give the same service. It also checks that getNotifications for an
 * address returns only the contents stored since the previous call, against a local IotaNode on a
 * free port.
 */
package threads.iota;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void secondAskGivesOnlyWhatWasStoredInBetween() throws Exception {
        // Two first calls at the same moment give one service
        CyclicBarrier barrier = new CyclicBarrier(2);
        // Both tasks wait at the barrier, so their getInstance calls start together and race to
        // create the service.
        Callable<NotificationService> first = () -> {
            barrier.await();
            return NotificationService.getInstance(RuntimeEnvironment.getApplication());
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<NotificationService> second = pool.submit(first);
        assertSame(pool.submit(first).get(), second.get());

        IotaNode node = new IotaNode(0, "RemotePOW");
        try {
            IOTA iota = IOTATest.connect(node);
            String address = IOTA.generateAddress();
            iota.insertTransaction(address, "first");
            assertEquals(List.of("first"), notifications(node, address));

            iota.insertTransaction(address, "second");
            // The address now holds both transactions, yet only the new one is returned.
            assertEquals(List.of("second"), notifications(node, address));
        } finally {
            node.stop();
        }
    }

    // Room refuses the main thread, so the service is asked from a worker thread
    private static List<String> notifications(IotaNode node, String address) throws Exception {
        NotificationService service =
                NotificationService.getInstance(RuntimeEnvironment.getApplication());
        // Future.get blocks until the worker finishes and rethrows its failure, so exceptions from
        // getNotifications fail the test.
        return Executors.newSingleThreadExecutor().submit(() -> service.getNotifications(
                address, "http", "127.0.0.1", node.getPort(), 150)).get();
    }
}
