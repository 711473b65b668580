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
        // A payload with no "message" key sends nothing. The text goes out on the same
        // "xdock" action as MQTT messages.
        intent.putExtra(
            "pushData",
            remoteMessage.getData()["message"] ?: return
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
