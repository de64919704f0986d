/*
 * Receives Firebase push messages and forwards each one either to the libnotify
 * NotificationFactory or to a plain system notification built from the "message" data field.
 * onMessageReceived exits early unless the app's notification setting is on, then checks the
 * sender and data before choosing a route. showNotification builds a notification that opens
 * HomeActivity with the PROFILE launch instruction and posts it on the main thread. onNewToken
 * stores a refreshed token and sends it, then asks PushNotificationManager to refresh.
 */
package instruments.firebase

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import chapters.home.activity.HomeActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import extensions.log

import instruments.enums.PerformNext

import ru.pelraro.libnotify.api.NotificationFactory
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App

import utils.AsyncUtils
import utils.DeviceDataProvider
import utils.PushNotificationManager

/**
 * Сервис обрабатывающий сообщения из firebase
 */
@Suppress("JoinDeclarationAndAssignment")
class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        // When this setting flag is off, messages are dropped, including the ones meant for
        // libnotify.
        if (!App.instance.settingsProvider.isNotificationPermissionProvided) return
        message?.let msg@ {
            val from: String?
            from = it.from
            if (from == null) {
                log("MessagingService.onMessageReceived(..): message.from is null")
                return@msg
            }
            val data = it.data
            if (data == null) {
                log("MessagingService.onMessageReceived(..): message.data is null")
                return@msg
            }
            // The sender and data decide whether libnotify owns the message. Delivery errors are
            // logged and swallowed so that a failure does not escape the service.
            if (NotificationFactory.isLibnotifyGcmMessage(this, from, data)) {
                try {
                    NotificationFactory.deliverGcmMessageIntent(this, from, data)
                } catch (e: Throwable) {
                    log("MessagingService.onMessageReceived(..): libNotify error ${e.message}")
                }
            } else {
                // This bare return leaves onMessageReceived itself, not only the lambda. A data
                // map without a "message" key shows nothing.
                val msg = data["message"] ?: return
                showNotification(msg)
            }
        } ?: run { log("MessagingService.onMessageReceived(...): message is null") }
    }

    override fun onNewToken(firebaseToken: String?) {
        super.onNewToken(firebaseToken)
        // The token is nullable and is passed on as received. The order is store and send first,
        // then refresh.
        DeviceDataProvider.INSTANCE.setFirebaseToken(firebaseToken).send()
        PushNotificationManager.INSTANCE.refreshToken()
    }

    /**
     * логика отображения PUSH уведомления
     */
    @SuppressLint("WrongConstant")
    private fun showNotification(msg: String) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier intent with the same code,
        // so the newest extras take effect. CLEAR_TASK with NEW_TASK starts HomeActivity as the
        // root of a fresh task.
        val pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, HomeActivity::class.java)
                        .putExtra("LAUNCH_INSTRUCTIONS", PerformNext.PROFILE.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_CANCEL_CURRENT)

        val notification = NotificationCompat.Builder(this, "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL")
                .setContentText(msg)
                .setContentTitle(getString(com.zendesk.sdk.R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .build()

        val manager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id -1 makes each new push replace the one already shown instead of stacking.
        AsyncUtils.executeInMainThread(Runnable { manager.notify(-1, notification) })
    }
}
