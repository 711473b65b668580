package app.scanner

import android.content.Context
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Connects to the message broker at serverUri as clientId and subscribes to topic, the device's own
 * push endpoint; reconnects by itself. Messages reach the callback given to setCallback.
 */
class MqttHelper(context: Context, clientId: String, serverUri: String, private val topic: String) {
    private val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())

    init {
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            isCleanSession = false
        }
        client.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                client.subscribe(topic, 1)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.e("MqttHelper", "Connection to $serverUri failed", exception)
            }
        })
    }

    fun setCallback(callback: MqttCallbackExtended) {
        client.setCallback(callback)
    }

    fun getClient(): MqttAsyncClient = client
}
