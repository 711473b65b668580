package corp.logistics.matrixmobilescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.brarofen.EndpointUrls;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Push updates: an MQTT message on the device's topic and an FCM data message both become the local "xdock" broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("pushData"));
            }
        }, new IntentFilter("xdock"));
    }

    @Test
    public void mqttMessageOnTheDeviceTopicArrivesAsXdockBroadcast() throws Exception {
        // The broker URL and the endpoint are both set before the service is created. The topic
        // published to below is the full endpoint string, prefix included.
        EndpointUrls.messagingBrokerUrl = "tcp://127.0.0.1:1883";
        BraroFenApplication.getInstance().setEndpointOverride("MQTT|push-test-device");
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class).create();
        MqttClient publisher = new MqttClient("tcp://127.0.0.1:1883", "push-test-publisher", new MemoryPersistence());
        publisher.connect();
        // the service subscribes once its connection is up: publish until the broadcast arrives
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            publisher.publish("MQTT|push-test-device", new MqttMessage("trip 5001 changed".getBytes()));
            Thread.sleep(200);
            // Idling the main looper lets LocalBroadcastManager hand anything queued to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
        publisher.disconnect();
        service.destroy();
        // If nothing arrived in the 50 rounds, get(0) throws an index error instead of failing the
        // assertion.
        assertEquals("trip 5001 changed", received.get(0));
    }

    @Test
    public void fcmDataMessageArrivesAsXdockBroadcast() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("device@fcm.example").addData("message", "trip 5002 changed").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("trip 5002 changed"), received);
    }

    @Test
    public void fcmMessageWithoutTextSendsNoBroadcast() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // A message with no data carries no text, so received must stay empty.
        service.onMessageReceived(new RemoteMessage.Builder("device@fcm.example").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), received);
    }
}
