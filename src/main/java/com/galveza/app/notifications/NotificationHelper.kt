/*
 * Builds and posts chat notifications on one of two channels: a loud one with sound, vibration and
 * lights, and a silent one. showMessageNotification checks permission, makes sure both channels
 * exist, then posts a notification that reopens MainActivity with the peer ID as an extra. The
 * notification ID is derived from the peer, so a conversation's newest notification replaces its
 * previous one. hasPermission is also called by the sync worker before it fetches anything.
 */
package com.galveza.app.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galveza.app.MainActivity
import com.galveza.app.R

object NotificationHelper {
    const val CHANNEL_ID = "galveza_messages_v2"
    const val CHANNEL_SILENT_ID = "galveza_messages_silent_v1"
    const val EXTRA_PEER_ID = "open_peer_id"

    /**
     * Each channel is created only if absent, and an existing channel is left as is, so editing
     * these settings does not alter a channel already present on the device.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Canal d'alerte avec vibrations et sonnerie de message système
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                "Mensajes y Chats",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones en tiempo real de mensajes, grupos y rachas de GalveZa"
                enableLights(true)
                lightColor = Color.parseColor("#7C12E8")
                enableVibration(true)
                // Durations in milliseconds: no initial delay, then vibrate, pause, vibrate.
                vibrationPattern = longArrayOf(0, 220, 120, 220)
                setSound(soundUri, audioAttributes)
                setShowBadge(true)
            }
            manager.createNotificationChannel(channel)
        }

        // Canal discret sans son ni vibrations
        if (manager.getNotificationChannel(CHANNEL_SILENT_ID) == null) {
            val channelSilent = NotificationChannel(
                CHANNEL_SILENT_ID,
                "Mensajes sin sonido",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notificaciones silenciosas de GalveZa"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(true)
            }
            manager.createNotificationChannel(channelSilent)
        }
    }

    fun hasPermission(context: Context): Boolean {
        // From Android 13 the runtime POST_NOTIFICATIONS grant is checked; on earlier versions
        // only the user's app-level notification switch is.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    @SuppressLint("MissingPermission")
    fun showMessageNotification(
        context: Context,
        peerId: String,
        title: String,
        body: String,
        isGroup: Boolean = false,
        sound: Boolean = true,
        vibrate: Boolean = true
    ) {
        if (!hasPermission(context)) return
        ensureChannel(context)

        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of
        // stacking a new one, and a blank peer ID adds no extra.
        val intent = Intent(context, MainActivity::class.java).apply {
            // Force l'ouverture propre de la conversation correspondante
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (peerId.isNotBlank()) {
                putExtra(EXTRA_PEER_ID, peerId)
            }
        }

        // Using the peer's hash as request code keeps a separate PendingIntent per conversation.
        // With one shared code, FLAG_UPDATE_CURRENT would overwrite the peer extra of every
        // earlier notification.
        val contentIntent = PendingIntent.getActivity(
            context,
            peerId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The sound flag picks the channel, while vibrate only affects the defaults below. On
        // Android 8 and later the channel's own settings take precedence over those defaults.
        val activeChannelId = if (sound) CHANNEL_ID else CHANNEL_SILENT_ID
        
        // Options de réglage dynamiques
        var defaults = 0
        if (sound) defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (vibrate) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        defaults = defaults or NotificationCompat.DEFAULT_LIGHTS

        val builder = NotificationCompat.Builder(context, activeChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (isGroup) "👥 $title" else title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (sound) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setColor(Color.parseColor("#7C12E8"))
            .setDefaults(defaults)
            .setContentIntent(contentIntent)

        if (!sound) {
            builder.setSilent(true)
        }

        // Générer un ID stable basé sur le peerId pour empiler/remplacer correctement par conversation
        val safeNotificationId = (peerId.hashCode() and Int.MAX_VALUE).coerceAtLeast(100)

        // The ID above clears the sign bit to stay non-negative and raises values under 100 to
        // 100; for example, a hash of 42 becomes 100 and -5 becomes 2147483643. Permission can be
        // revoked between the earlier check and this call, and the resulting SecurityException is
        // dropped with nothing shown.
        try {
            NotificationManagerCompat.from(context).notify(safeNotificationId, builder.build())
        } catch (_: SecurityException) {
            // Silencieux en cas de permission manquante au niveau du runtime
        }
    }
}
