/*
 * Runs in the background at intervals to turn new chat messages into system notifications. doWork
 * reads the stored token and notification settings from PrefsStore and fetches conversations
 * through XtreamApi. It then compares each conversation's latest message ID with the last ID
 * notified for that user and posts through NotificationHelper only when the new one is higher. The
 * very first run only records IDs, so earlier history never triggers notifications. schedule
 * registers the job once as unique periodic work.
 */
package com.galveza.app.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galveza.app.data.PrefsStore
import com.galveza.app.data.XtreamApi
import java.util.concurrent.TimeUnit

class MessageSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = PrefsStore(applicationContext)
        // Without a token there is nothing to fetch, and returning success instead of retry leaves
        // the check to the next period.
        val token = store.token ?: return Result.success()
        val settings = store.getAppSettings()
        
        if (!settings.notifEnabled) return Result.success()
        if (!NotificationHelper.hasPermission(applicationContext)) return Result.success()

        // On récupère les conversations depuis l'API
        val api = XtreamApi(
            tokenProvider = { token },
            onNetworkBytes = { tx, rx -> store.addNetworkBytes(tx, rx) }
        )
        // Only the conversation list is used; the second element of the returned pair is ignored.
        val (convos, _) = api.getConversations()

        // Initialisation à la première exécution (silencieuse) : on mémorise les derniers IDs sans notifier
        if (!store.isNotifBootstrapped) {
            convos.forEach { convo ->
                val messageId = convo.ultimo?.id ?: 0L
                // A conversation with no last message yields 0 and stores nothing.
                if (messageId > 0L) {
                    store.setLastNotifiedMsgId(convo.usuario.id, messageId)
                }
            }
            store.setNotifBootstrapped(true)
            return Result.success()
        }

        // Comparaison avec les IDs déjà notifiés
        convos.forEach { convo ->
            val incomingMessageId = convo.ultimo?.id ?: 0L
            // On notifie si le message est plus récent ET qu'il existe des messages non lus pour moi
            if (incomingMessageId > 0L && convo.noLeidos > 0) {
                // Example: stored 40, incoming 41 with 2 unread posts one notification and stores
                // 41, and a later run still seeing 41 posts nothing. The ID is saved before
                // posting, so the same message is not notified again even if posting fails.
                val lastIdNotified = store.getLastNotifiedMsgId(convo.usuario.id)
                if (incomingMessageId > lastIdNotified) {
                    // Nouveau message détecté !
                    store.setLastNotifiedMsgId(convo.usuario.id, incomingMessageId)
                    
                    // The first matching branch wins. With preview off the text is always generic;
                    // otherwise text beats view-once, sticker and image. For example, a blank text
                    // with a sticker and no sound URL gives the plain sticker label.
                    val bodyText = when {
                        !settings.notifPreview -> "Tienes un mensaje nuevo"
                        !convo.ultimo?.contenido.isNullOrBlank() -> convo.ultimo!!.contenido
                        convo.ultimo?.viewOnce == true -> "① Foto de 1 sola vista"
                        convo.ultimo?.stickerUrl != null -> if (convo.ultimo?.stickerSoundUrl != null) "🔊 Sticker con sonido" else "✨ Sticker"
                        convo.ultimo?.imageUrl != null -> "📷 Foto"
                        else -> "Nuevo mensaje en GalveZa"
                    }

                    NotificationHelper.showMessageNotification(
                        context = applicationContext,
                        peerId = convo.usuario.id,
                        title = convo.usuario.username,
                        body = bodyText,
                        isGroup = convo.usuario.isGroup,
                        sound = settings.notifSound,
                        vibrate = settings.notifVibrate
                    )
                }
            }
        }

        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "galveza_msg_sync"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<MessageSyncWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already enqueued job in place, so calling schedule on every start
            // does not reset its 15-minute timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
