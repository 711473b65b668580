package corp.logistics.matrixmobilescan

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMMessagingService : FirebaseMessagingService() {
    private val fcmLogTag = "FCMMessage"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(fcmLogTag, "From: " + remoteMessage.from)
        val intent = Intent("xdock")
        // getValue throws if the payload has no "message" key. The text goes out on the same
        // "xdock" action as MQTT messages.
        intent.putExtra(
            "pushData",
            remoteMessage.getData().getValue("message") as String?
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
