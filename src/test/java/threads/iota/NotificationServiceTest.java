package threads.iota;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void secondAskGivesOnlyWhatWasStoredInBetween() throws Exception {
        IotaNode node = new IotaNode(0, "RemotePOW");
        try {
            IOTA iota = IOTATest.connect(node);
            String address = IOTA.generateAddress();
            iota.insertTransaction(address, "first");
            assertEquals(List.of("first"), notifications(node, address));

            iota.insertTransaction(address, "second");
            assertEquals(List.of("second"), notifications(node, address));
        } finally {
            node.stop();
        }
    }

    // Room refuses the main thread, so the service is asked from a worker thread
    private static List<String> notifications(IotaNode node, String address) throws Exception {
        NotificationService service =
                NotificationService.getInstance(RuntimeEnvironment.getApplication());
        return Executors.newSingleThreadExecutor().submit(() -> service.getNotifications(
                address, "http", "127.0.0.1", node.getPort(), 150)).get();
    }
}
