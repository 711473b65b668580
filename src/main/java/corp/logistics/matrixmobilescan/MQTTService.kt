/*
 * Runs an unbound Android service that builds an MQTT client when created and disconnects it when
 * destroyed. Each arriving MQTT message is logged, then rebroadcast within the app as an "xdock"
 * intent with its text under "pushData", for receivers registered through LocalBroadcastManager.
 * The connection-lost, delivery and connect-complete callbacks do nothing.
 */
package corp.logistics.matrixmobilescan

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.brarofen.EndpointUrls
import app.scanner.MqttHelper
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

public class MQTTService : Service(), MqttCallbackExtended {
    private lateinit var mMqttHelper : MqttHelper
    private val mqttLogTag = "MQTTService"

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mMqttHelper = MqttHelper(
            applicationContext, BraroFenApplication.getInstance().getEndpoint(),
            EndpointUrls.messagingBrokerUrl, BraroFenApplication.getInstance().getEndpoint()
        )
        mMqttHelper.setCallback(this);

    }

    override fun onDestroy() {
        super.onDestroy()
        mMqttHelper.getClient().disconnect()
    }

    override fun connectionLost(cause: Throwable?) {

    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        // The !! throws on a null message before anything is broadcast.
        Log.d(mqttLogTag, message!!.toString())
        var intent = Intent("xdock");//filter same name in your fragment
        intent.putExtra("pushData", message.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {

    }

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {

    }
}
