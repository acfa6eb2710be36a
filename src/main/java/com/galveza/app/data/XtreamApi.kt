/*
 * Wraps a chat backend's REST endpoints. Each public suspend method builds a path or JSON body,
 * sends it through one of four private helpers (getJson, postJson, patchJson, deleteJson) that run
 * on Dispatchers.IO, and maps the returned JSON object into model objects, a Boolean or a Result.
 * Every request is built by reqBuilder, which resolves relative paths against BASE_URL and
 * attaches the current bearer token. Every request also runs through the shared httpClient, whose
 * interceptor reports approximate sent and received byte counts to onNetworkBytes. The helpers
 * turn transport and parse errors into null, so callers read null as no connection and a false ok
 * field as a server-side failure, preferring the server's error text over a fixed fallback
 * message.
 */
package com.galveza.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * tokenProvider is invoked on every request rather than captured once, so a token set or cleared
 * after construction takes effect on the next call. onNetworkBytes defaults to a no-op and is
 * invoked on the thread executing the request, which for the helpers here is a Dispatchers.IO
 * thread.
 */
class XtreamApi(
    private val tokenProvider: () -> String?,
    private val onNetworkBytes: (tx: Long, rx: Long) -> Unit = { _, _ -> }
) {
    // Public so callers can issue their own requests through the same timeouts and byte-counting
    // interceptor; uploadImage uses it directly for multipart posts.
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            // contentLength() is -1 when the size is unknown, and takeIf maps that to 0 so it
            // never lowers the total.
            val bodyLen = req.body?.contentLength()?.takeIf { it >= 0 } ?: 0L
            // Sent bytes are approximated as body length plus URL length, with headers not
            // counted. For example, a 40-byte JSON body posted to a 35-character URL reports tx =
            // 75.
            val tx = bodyLen + req.url.toString().length
            val resp = chain.proceed(req)
            // Read before anything consumes the body, so a chunked response reports -1 here and
            // becomes 0; getJson adds the real size afterwards for that case.
            val rx = resp.body?.contentLength()?.takeIf { it >= 0 } ?: 0L
            onNetworkBytes(tx, rx.coerceAtLeast(0L))
            resp
        }
        .build()

    // A path beginning with "http" is used as a full URL. Anything else is appended to BASE_URL,
    // so relative paths must start with "/", e.g. "/api/upload" becomes BASE_URL + "/api/upload".
    internal fun reqBuilder(path: String): Request.Builder {
        val url = if (path.startsWith("http")) path else "$BASE_URL$path"
        val b = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
        // When the provider returns null, no Authorization header is sent, which lets the
        // auth-start and ticket-exchange calls run before a token exists.
        tokenProvider()?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    // Returns null on a blank body or on any exception, including network errors and a body that
    // is valid JSON but not an object. The HTTP status is not checked, so an error response with a
    // JSON body is parsed like a success, and callers depend on its ok field.
    private suspend fun getJson(path: String): JsonObject? = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(reqBuilder(path).get().build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // Chunked responses report no length, so count the received text instead
                res.body?.contentLength()?.let { cl ->
                    if (cl == -1L && text.isNotEmpty()) {
                        // Counts encoded bytes rather than characters, so "ñ" adds 2, not 1. The
                        // interceptor already reported 0 received bytes for this response, so
                        // nothing is counted twice.
                        onNetworkBytes(0L, text.toByteArray().size.toLong())
                    }
                }
                // asJsonObject throws for arrays or primitives; the surrounding catch turns that
                // into null.
                if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
            }
        } catch (_: Exception) { null }
    }

    // Same null-on-blank-or-error contract as getJson, with the object serialized as UTF-8 JSON.
    // Received bytes come only from the interceptor's Content-Length reading.
    private suspend fun postJson(path: String, body: JsonObject): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val req = reqBuilder(path)
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .build()
            httpClient.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
            }
        } catch (_: Exception) { null }
    }

    // Same contract as postJson but with PATCH; callers send partial updates through it.
    private suspend fun patchJson(path: String, body: JsonObject): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val req = reqBuilder(path)
                .patch(body.toString().toRequestBody(JSON_MEDIA))
                .build()
            httpClient.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
            }
        } catch (_: Exception) { null }
    }

    // DELETE without a body, so any parameters must be encoded in the path.
    private suspend fun deleteJson(path: String): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val req = reqBuilder(path).delete().build()
            httpClient.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
            }
        } catch (_: Exception) { null }
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    suspend fun getOAuthStartUrl(provider: String): Result<String> {
        // Both query values are URL-encoded through enc. The redirect URI is a fixed custom-scheme
        // address that the app must handle to receive the ticket later passed to exchangeTicket.
        val json = getJson(
            "/api/mobile/auth/start?provider=${enc(provider)}&redirect_uri=${enc("chatnest://auth")}",
        ) ?: return Result.failure(Exception("No se pudo conectar con chatnest.example"))
        val authUrl = json.str("authUrl")
        // Success needs both ok true and a non-blank authUrl; an ok response without a URL still
        // fails.
        return if (json.bool("ok") && !authUrl.isNullOrBlank()) Result.success(authUrl)
        else Result.failure(Exception(json.str("error").ifBlank { "Error iniciando autorización." }))
    }

    // The user object is optional, so success can carry a token with a null profile; callers must
    // handle that case, for example by calling getMe.
    suspend fun exchangeTicket(ticket: String): Result<Pair<String, UserProfile?>> {
        val body = JsonObject().apply { addProperty("ticket", ticket) }
        val json = postJson("/api/mobile/auth/exchange", body)
            ?: return Result.failure(Exception("Sin respuesta del servidor."))
        val token = json.str("token")
        return if (json.bool("ok") && !token.isNullOrBlank()) {
            val user = json.obj("user")?.let { parseUser(it) }
            Result.success(token to user)
        } else {
            Result.failure(Exception(json.str("error").ifBlank { "Ticket inválido o expirado." }))
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    suspend fun getMe(): UserProfile? {
        // Returns null alike for no connection, ok false or a missing user object, so callers
        // cannot tell those cases apart.
        val json = getJson("/api/mobile/me") ?: return null
        if (!json.bool("ok")) return null
        return json.obj("user")?.let { parseUser(it) }
    }

    // Only non-null arguments are written into the PATCH body, so omitted fields keep their server
    // values; calling with no arguments sends an empty object. Note that avatarUrl goes out under
    // the key "avatar".
    suspend fun updateProfile(
        displayName: String? = null,
        bio: String? = null,
        siteUsername: String? = null,
        avatarUrl: String? = null,
        showOnlineStatus: Boolean? = null,
        allowFriendRequests: Boolean? = null,
        phoneDiscoverable: Boolean? = null,
        profileVisibility: String? = null,
    ): Result<Unit> {
        val body = JsonObject().apply {
            displayName?.let { addProperty("display_name", it) }
            bio?.let { addProperty("bio", it) }
            siteUsername?.let { addProperty("site_username", it) }
            avatarUrl?.let { addProperty("avatar", it) }
            showOnlineStatus?.let { addProperty("show_online_status", it) }
            allowFriendRequests?.let { addProperty("allow_friend_requests", it) }
            phoneDiscoverable?.let { addProperty("phone_discoverable", it) }
            profileVisibility?.let { addProperty("profile_visibility", it) }
        }
        val json = patchJson("/api/mobile/me", body) ?: return Result.failure(Exception("Sin conexión al guardar."))
        return if (json.bool("ok")) Result.success(Unit)
        else Result.failure(Exception(json.str("error").ifBlank { "No se pudieron guardar los cambios." }))
    }

    // On success, the first value is the server's isNewUser flag and the second is devCode,
    // present only when the server returns a non-blank one.
    suspend fun requestPhoneCode(countryCode: String, phone: String): Result<Pair<Boolean, String?>> {
        val body = JsonObject().apply {
            addProperty("countryCode", countryCode)
            addProperty("phone", phone)
        }
        val json = postJson("/api/mobile/phone/request-code", body) ?: return Result.failure(Exception("Sin conexión."))
        return if (json.bool("ok")) {
            Result.success(json.bool("isNewUser") to json.str("devCode").takeIf { !it.isNullOrBlank() })
        } else {
            Result.failure(Exception(json.str("error").ifBlank { "No se pudo enviar el código." }))
        }
    }

    // username is sent only when non-blank. Success may carry a null token, a null user or both,
    // depending on what the server returned.
    suspend fun verifyPhoneCode(
        countryCode: String,
        phone: String,
        code: String,
        username: String = "",
    ): Result<Pair<String?, UserProfile?>> {
        val body = JsonObject().apply {
            addProperty("countryCode", countryCode)
            addProperty("phone", phone)
            addProperty("code", code)
            if (username.isNotBlank()) addProperty("username", username)
        }
        val json = postJson("/api/mobile/phone/verify", body) ?: return Result.failure(Exception("Sin conexión."))
        if (!json.bool("ok")) return Result.failure(Exception(json.str("error").ifBlank { "Código incorrecto." }))
        val token = json.str("token").takeIf { !it.isNullOrBlank() }
        val user = json.obj("user")?.let { parseUser(it) }
        return Result.success(token to user)
    }

    // Fire-and-forget: the response, including a null from a failed call, is ignored.
    suspend fun pingPresence() {
        postJson("/api/social/presence", JsonObject())
    }

    // Returns the conversation list paired with the server's total unread count; on no connection
    // it returns an empty list and 0. Entries lacking a usuario object are skipped.
    suspend fun getConversations(): Pair<List<ConversationItem>, Int> {
        val json = getJson("/api/social?accion=conversaciones") ?: return emptyList<ConversationItem>() to 0
        val items = json.arr("conversaciones").mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val usuario = o.obj("usuario") ?: return@mapNotNull null
            val peer = parsePeer(usuario)
            // Streak values from the conversation entry override those parsed from the peer,
            // falling back to the peer's own. They are written into both the peer copy and the
            // item so the two agree: for example, peer racha_dias 3 with conversation racha_dias 5
            // gives 5 in both.
            val racha = o.int("racha_dias", peer.rachaDias)
            val riesgo = o.bool("racha_en_riesgo", peer.rachaEnRiesgo)
            ConversationItem(
                usuario = peer.copy(rachaDias = racha, rachaEnRiesgo = riesgo),
                ultimo = o.obj("ultimo")?.let { parseMessage(it) },
                noLeidos = o.int("no_leidos", 0),
                rachaDias = racha,
                rachaEnRiesgo = riesgo,
            )
        }
        return items to json.int("total_no_leidos", 0)
    }

    suspend fun getFriends(): List<ChatPeer> {
        val json = getJson("/api/social?accion=amigos") ?: return emptyList()
        // Non-object array entries are dropped; any object becomes a peer, even one with no id.
        return json.arr("amigos").mapNotNull { el ->
            if (!el.isJsonObject) null else parsePeer(el.asJsonObject)
        }
    }

    suspend fun searchUsers(q: String): List<SearchUserItem> {
        // Trims and removes every "@", so "@ana " becomes "ana". An empty result returns
        // immediately without a request.
        val query = q.trim().replace("@", "")
        if (query.isEmpty()) return emptyList()
        val json = getJson("/api/usuarios/buscar?q=${enc(query)}&limit=20") ?: return emptyList()
        return json.arr("usuarios").mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val id = o.str("id").orEmpty()
            // Entries without an id are dropped. The display name falls back from site_username to
            // discord_user to the literal "Usuario".
            if (id.isBlank()) null else SearchUserItem(
                id = id,
                username = o.str("site_username").orEmpty().ifBlank { o.str("discord_user").orEmpty().ifBlank { "Usuario" } },
                avatar = o.str("avatar"),
                isCreator = o.bool("is_creator"),
                isOnline = o.bool("is_online"),
            )
        }
    }

    // Returns incoming requests first and outgoing second. Unlike searchUsers, entries with a
    // missing id are kept with an empty id.
    suspend fun getFriendRequests(): Pair<List<SearchUserItem>, List<SearchUserItem>> {
        val json = getJson("/api/amigos") ?: return emptyList<SearchUserItem>() to emptyList()
        fun parseList(key: String) = json.arr(key).mapNotNull { el ->
            if (!el.isJsonObject) null else el.asJsonObject.let { o ->
                SearchUserItem(
                    id = o.str("id").orEmpty(),
                    username = o.str("username").orEmpty().ifBlank { "Usuario" },
                    avatar = o.str("avatar"),
                    isCreator = o.bool("is_creator"),
                )
            }
        }
        return parseList("incoming") to parseList("outgoing")
    }

    suspend fun friendAction(targetId: String, accion: String): Result<String> {
        val body = JsonObject().apply {
            addProperty("target_id", targetId)
            addProperty("accion", accion)
        }
        val json = postJson("/api/amigos", body) ?: return Result.failure(Exception("Sin conexión."))
        // Counts as success when ok is true or when no error text is present, so a response with
        // neither ok nor error still succeeds, with "Listo" as the message if none is given.
        return if (json.bool("ok") || json.str("error").isNullOrBlank()) {
            Result.success(json.str("mensaje").orEmpty().ifBlank { "Listo" })
        } else {
            Result.failure(Exception(json.str("error")))
        }
    }

    // Returns false for both no connection and ok false.
    suspend fun deleteConversation(peerId: String): Boolean {
        val body = JsonObject().apply {
            addProperty("accion", "eliminar_conversacion")
            addProperty("con_id", peerId)
        }
        val json = postJson("/api/social", body)
        return json != null && json.bool("ok")
    }

    // peerId is sent twice, as target_id and as peer_id, with the target type fixed to chat.
    suspend fun reportConversation(peerId: String, targetUsername: String, reason: String): Result<Unit> {
        val body = JsonObject().apply {
            addProperty("target_type", "chat")
            addProperty("target_id", peerId)
            addProperty("peer_id", peerId)
            addProperty("target_username", targetUsername)
            addProperty("reason", reason)
        }
        val json = postJson("/api/reports", body) ?: return Result.failure(Exception("Sin conexión."))
        return if (json.bool("ok")) Result.success(Unit) else Result.failure(Exception(json.str("error").ifBlank { "No se pudo enviar el reporte." }))
    }

    // Returns the messages, the streak day count (0 if absent) and the at-risk flag. afterId 0
    // omits after_id, so the server decides the full range; afterId 120 appends "&after_id=120".
    // markRead is sent as "1" or "0".
    suspend fun getMessages(peerId: String, afterId: Long = 0L, markRead: Boolean = true): Triple<List<DirectMessage>, Int, Boolean> {
        val q = buildString {
            append("/api/social?accion=mensajes&con=${enc(peerId)}&marcar_leido=${if (markRead) "1" else "0"}")
            if (afterId > 0L) append("&after_id=$afterId")
        }
        val json = getJson(q) ?: return Triple(emptyList(), 0, false)
        val messages = json.arr("mensajes").mapNotNull { el ->
            if (!el.isJsonObject) null else parseMessage(el.asJsonObject)
        }
        return Triple(
            messages,
            json.int("racha_dias", 0),
            json.bool("racha_en_riesgo"),
        )
    }

    // Mode "hd" uploads the file's bytes unchanged. Any other mode decodes them to a Bitmap and
    // re-encodes as JPEG at quality 85. Either way the whole image is held in memory, and read or
    // decode failures return a failure before any network call.
    suspend fun uploadImage(context: Context, uri: Uri, qualityMode: String = "standard"): Result<String> =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val uploadBytes = if (qualityMode == "hd") {
                runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    ?: return@withContext Result.failure(Exception("No se pudo leer la imagen."))
            } else {
                val raw = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    ?: return@withContext Result.failure(Exception("No se pudo leer la imagen."))
                val src = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                    ?: return@withContext Result.failure(Exception("No se pudo abrir la imagen."))
                java.io.ByteArrayOutputStream().use { out ->
                    src.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.toByteArray()
                }
            }
            try {
                // The part is always labelled image/jpeg with filename chat.jpg, whatever the
                // mode.
                val requestBody = uploadBytes.toRequestBody("image/jpeg".toMediaType())
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "chat.jpg", requestBody)
                    .build()
                val req = reqBuilder("/api/upload").post(multipart).build()
                // Multipart bodies bypass postJson, so parsing is done inline. A non-object reply
                // throws and is caught below, becoming a failure carrying the exception's message.
                httpClient.newCall(req).execute().use { res ->
                    val text = res.body?.string().orEmpty()
                    // return@use leaves only the use lambda, whose value becomes the try's result.
                    if (text.isBlank()) return@use Result.failure(Exception("Sin respuesta al subir imagen."))
                    val json = JsonParser.parseString(text).asJsonObject
                    val url = json.str("url")
                    if (json.bool("ok") && !url.isNullOrBlank()) Result.success(url)
                    else Result.failure(Exception(json.str("error").ifBlank { "Error al subir imagen." }))
                }
            } catch (e: Exception) {
                Result.failure(Exception(e.localizedMessage ?: "Error al subir imagen."))
            }
        }

    suspend fun sendMessage(
        peerId: String,
        content: String,
        imageUrl: String = "",
        viewOnce: Boolean = false,
    ): Result<DirectMessage> {
        // image_url and view_once are included only with a non-blank imageUrl, so viewOnce has no
        // effect on a text-only message.
        val body = JsonObject().apply {
            addProperty("accion", "enviar")
            addProperty("destinatario_id", peerId)
            addProperty("contenido", content)
            if (imageUrl.isNotBlank()) {
                addProperty("image_url", imageUrl)
                addProperty("view_once", viewOnce)
            }
        }
        val json = postJson("/api/social", body) ?: return Result.failure(Exception("Error de red al enviar."))
        val msg = json.obj("mensaje")
        // Success requires the server to echo the stored message object, which is parsed so the
        // caller can insert it with its server id.
        return if (json.bool("ok") && msg != null) Result.success(parseMessage(msg))
        else Result.failure(Exception(json.str("error").ifBlank { "No se pudo enviar." }))
    }

    suspend fun sendSticker(peerId: String, stickerId: Long): Result<DirectMessage> {
        // Sends sticker_id instead of contenido; the server's echoed message carries the sticker
        // URL fields that parseMessage reads.
        val body = JsonObject().apply {
            addProperty("accion", "enviar")
            addProperty("destinatario_id", peerId)
            addProperty("sticker_id", stickerId)
        }
        val json = postJson("/api/social", body) ?: return Result.failure(Exception("Error enviando sticker."))
        val msg = json.obj("mensaje")
        return if (json.bool("ok") && msg != null) Result.success(parseMessage(msg))
        else Result.failure(Exception(json.str("error").ifBlank { "No se pudo enviar sticker." }))
    }

    suspend fun openViewOnce(peerId: String, messageId: Long): Result<String> {
        val body = JsonObject().apply {
            addProperty("accion", "abrir_vista_unica")
            addProperty("con_id", peerId)
            addProperty("mensaje_id", messageId)
        }
        val json = postJson("/api/social", body) ?: return Result.failure(Exception("Sin conexión."))
        val imageUrl = json.str("image_url")
        // A successful open yields the image URL; any failure falls back to the expired-photo
        // message when the server gives no error text.
        return if (json.bool("ok") && !imageUrl.isNullOrBlank()) Result.success(imageUrl)
        else Result.failure(Exception(json.str("error").ifBlank { "Esta foto ya expiró." }))
    }

    // scope is passed through as alcance without checking; valid values are defined by the server.
    suspend fun deleteMessage(peerId: String, messageId: Long, scope: String): Boolean {
        val body = JsonObject().apply {
            addProperty("accion", "eliminar_mensaje")
            addProperty("con_id", peerId)
            addProperty("mensaje_id", messageId)
            addProperty("alcance", scope)
        }
        val json = postJson("/api/social", body)
        return json != null && json.bool("ok")
    }

    // Groups are dropped when they lack a user object or end up with no parsed stories. Each story
    // defaults to media type "text", a 6-second duration and id 0 when fields are missing.
    suspend fun getStories(): List<StoryGroup> {
        val json = getJson("/api/social/stories") ?: return emptyList()
        return json.arr("groups").mapNotNull { el ->
            if (!el.isJsonObject) null else el.asJsonObject.let { groupObj ->
                val user = groupObj.obj("user") ?: return@let null
                val stories = groupObj.arr("stories").mapNotNull { s ->
                    if (!s.isJsonObject) null else s.asJsonObject.let { st ->
                        StoryItem(
                            id = st.long("id", 0),
                            mediaType = st.str("media_type").orEmpty().ifBlank { "text" },
                            mediaUrl = st.str("media_url"),
                            caption = st.str("caption"),
                            bgStyle = st.str("bg_style"),
                            durationSec = st.int("duration_sec", 6),
                            createdAt = st.str("created_at"),
                            viewedByMe = st.bool("viewed_by_me"),
                            viewsCount = st.int("views_count", 0),
                        )
                    }
                }
                if (stories.isEmpty()) null else StoryGroup(
                    userId = user.str("id").orEmpty(),
                    username = user.str("username").orEmpty().ifBlank { "Usuario" },
                    avatar = user.str("avatar"),
                    isCreator = user.bool("is_creator"),
                    isMe = user.bool("is_me"),
                    hasUnseen = groupObj.bool("has_unseen"),
                    latestCreatedAt = groupObj.str("latest_created_at"),
                    stories = stories,
                )
            }
        }
    }

    suspend fun createStory(
        mediaType: String,
        mediaUrl: String = "",
        caption: String = "",
        bgStyle: String = "from-[#7c12e8] via-fuchsia-600 to-indigo-900",
    ): Result<Unit> {
        // media_url is sent only when non-blank, while caption and bg_style are always sent,
        // including empty captions.
        val body = JsonObject().apply {
            addProperty("media_type", mediaType)
            if (mediaUrl.isNotBlank()) addProperty("media_url", mediaUrl)
            addProperty("caption", caption)
            addProperty("bg_style", bgStyle)
        }
        val json = postJson("/api/social/stories", body) ?: return Result.failure(Exception("Sin conexión."))
        return if (json.bool("ok")) Result.success(Unit)
        else Result.failure(Exception(json.str("error").ifBlank { "No se pudo publicar el estado." }))
    }

    // Marks a story viewed, or reacts to it when reaction is non-blank. The response is ignored.
    suspend fun viewOrReactStory(storyId: Long, reaction: String = "") {
        val body = JsonObject().apply {
            addProperty("story_id", storyId)
            if (reaction.isNotBlank()) addProperty("reaction", reaction)
        }
        patchJson("/api/social/stories", body)
    }

    suspend fun deleteStory(storyId: Long): Boolean {
        // The id travels in the query string because deleteJson sends no body.
        val json = deleteJson("/api/social/stories?id=$storyId")
        return json != null && json.bool("ok")
    }

    suspend fun getStickers(): StickersBundle {
        // Without a response, a default-constructed bundle is returned, so callers never receive
        // null.
        val json = getJson("/api/social/stickers") ?: return StickersBundle()
        return StickersBundle(
            mine = parseStickerList(json.arr("my_stickers")),
            defaults = parseStickerList(json.arr("default_stickers")),
            community = parseStickerList(json.arr("community_stickers")),
        )
    }

    suspend fun startChatByPhone(countryCode: String, phone: String): Result<ChatPeer> {
        val body = JsonObject().apply {
            addProperty("countryCode", countryCode)
            addProperty("phone", phone)
        }
        val json = postJson("/api/mobile/contacts/start-chat", body) ?: return Result.failure(Exception("Sin conexión."))
        // The peer is read from "peer" or, failing that, "usuario", accepting either response
        // shape.
        val usuario = json.obj("peer") ?: json.obj("usuario")
        return if (json.bool("ok") && usuario != null) Result.success(parsePeer(usuario))
        else Result.failure(Exception(json.str("error").ifBlank { "Número no registrado en ChatNest." }))
    }

    suspend fun createGroup(name: String, memberIds: List<String>): Result<ChatPeer?> {
        val body = JsonObject().apply {
            addProperty("name", name)
            add("member_ids", JsonArray().also { arr -> memberIds.forEach { arr.add(it) } })
        }
        val json = postJson("/api/social/groups", body) ?: return Result.failure(Exception("Error creando grupo."))
        // Success can carry null when the server omits the group object. Otherwise the local id is
        // "group:" plus the numeric id, matching the prefix parsePeer treats as a group.
        // memberCount is one more than the ids sent, e.g. 3 ids give 4.
        return if (json.bool("ok")) {
            val group = json.obj("group")
            Result.success(group?.let {
                ChatPeer(
                    id = "group:${it.int("id", 0)}",
                    username = it.str("name").orEmpty().ifBlank { name },
                    avatar = it.str("avatar"),
                    isGroup = true,
                    groupId = it.int("id", 0),
                    memberCount = memberIds.size + 1,
                )
            })
        } else {
            Result.failure(Exception(json.str("error").ifBlank { "No se pudo crear el grupo." }))
        }
    }

    suspend fun getGroupMembers(groupId: Int): List<GroupMember> {
        // Returns an empty list both on failure and for a group with no members. role defaults to
        // "member".
        val json = getJson("/api/social/groups/$groupId") ?: return emptyList()
        return json.arr("members").mapNotNull { el ->
            if (!el.isJsonObject) null else el.asJsonObject.let { o ->
                GroupMember(
                    userId = o.str("user_id").orEmpty(),
                    username = o.str("username").orEmpty().ifBlank { "Usuario" },
                    avatar = o.str("avatar"),
                    role = o.str("role").orEmpty().ifBlank { "member" },
                    isOnline = o.bool("is_online"),
                )
            }
        }
    }

    suspend fun leaveGroup(groupId: Int): Boolean {
        val body = JsonObject().apply { addProperty("action", "leave") }
        // Leaving is a PATCH with action "leave" on the group's own path; true only when ok comes
        // back.
        val json = patchJson("/api/social/groups/$groupId", body)
        return json != null && json.bool("ok")
    }

    // Accepts both snake_case and camelCase keys for several fields. The username falls back to
    // siteUsername and then "Usuario", and the display name falls back to the username. Privacy
    // flags default to true, visibility to "publico", and xbytes and subscription come from the
    // nested stats object when present.
    private fun parseUser(o: JsonObject): UserProfile {
        val stats = o.obj("stats")
        val username = o.str("username").orEmpty().ifBlank { o.str("siteUsername").orEmpty().ifBlank { "Usuario" } }
        return UserProfile(
            id = o.str("id").orEmpty(),
            username = username,
            displayName = o.str("display_name").orEmpty().ifBlank { o.str("displayName").orEmpty().ifBlank { username } },
            bio = o.str("bio").orEmpty(),
            avatar = o.str("avatar"),
            rol = o.str("rol").orEmpty().ifBlank { "miembro" },
            isCreator = o.bool("isCreator") || o.bool("is_creator"),
            phoneNumber = o.str("phone_number").takeIf { !it.isNullOrBlank() },
            phoneVerified = o.bool("phone_verified"),
            phoneDiscoverable = o.bool("phone_discoverable", true),
            showOnlineStatus = o.bool("show_online_status", true),
            allowFriendRequests = o.bool("allow_friend_requests", true),
            profileVisibility = o.str("profile_visibility").orEmpty().ifBlank { "publico" },
            xbytes = stats?.long("xbytes", 0) ?: 0,
            susEstado = stats?.str("susEstado").orEmpty().ifBlank { "No suscrito" },
        )
    }

    // A peer is a group if is_group is set or its id starts with "group:", the format createGroup
    // builds. groupId stays null when absent, unlike memberCount, which defaults to 0.
    private fun parsePeer(o: JsonObject): ChatPeer {
        return ChatPeer(
            id = o.str("id").orEmpty(),
            username = o.str("username").orEmpty().ifBlank { "Usuario" },
            avatar = o.str("avatar"),
            rol = o.str("rol"),
            isCreator = o.bool("is_creator") || o.bool("isCreator"),
            isOnline = o.bool("is_online"),
            isGroup = o.bool("is_group") || o.str("id")?.startsWith("group:") == true,
            groupId = o.intOrNull("group_id"),
            memberCount = o.int("member_count", 0),
            phoneNumber = o.str("phone_number").takeIf { !it.isNullOrBlank() },
            rachaDias = o.int("racha_dias", 0),
            rachaEnRiesgo = o.bool("racha_en_riesgo"),
        )
    }

    // Blank optional strings become null, so consumers only need a null check to decide whether an
    // image, sticker or sender field exists.
    private fun parseMessage(o: JsonObject): DirectMessage {
        return DirectMessage(
            id = o.long("id", 0),
            remitenteId = o.str("remitente_id").orEmpty(),
            destinatarioId = o.str("destinatario_id").orEmpty(),
            contenido = o.str("contenido").orEmpty(),
            imageUrl = o.str("image_url").takeIf { !it.isNullOrBlank() },
            stickerUrl = o.str("sticker_url").takeIf { !it.isNullOrBlank() },
            stickerName = o.str("sticker_name").takeIf { !it.isNullOrBlank() },
            stickerSoundUrl = o.str("sticker_sound_url").takeIf { !it.isNullOrBlank() },
            viewOnce = o.bool("view_once"),
            viewOnceOpened = o.bool("view_once_opened"),
            fecha = o.str("fecha").orEmpty(),
            leido = o.bool("leido"),
            entregado = o.bool("entregado"),
            isSystem = o.bool("is_system"),
            senderUsername = o.str("sender_username").takeIf { !it.isNullOrBlank() },
            senderAvatar = o.str("sender_avatar").takeIf { !it.isNullOrBlank() },
        )
    }

    private fun parseStickerList(array: JsonArray): List<StickerItem> = array.mapNotNull { item ->
        if (!item.isJsonObject) return@mapNotNull null
        val o = item.asJsonObject
        // Takes image_url, else url. Stickers with neither are dropped, since a sticker without an
        // image cannot be shown.
        val url = o.str("image_url").orEmpty().ifBlank { o.str("url").orEmpty() }
        if (url.isBlank()) return@mapNotNull null
        StickerItem(
            id = o.long("id", 0),
            name = o.str("name").orEmpty().ifBlank { "Sticker" },
            imageUrl = url,
            soundUrl = o.str("sound_url").takeIf { !it.isNullOrBlank() },
        )
    }

    // Form-style encoding: a space becomes "+" and "@" becomes "%40", so "a b@c" yields "a+b%40c".
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    companion object {
        // Has no trailing slash, which is why every relative path passed to reqBuilder starts with
        // "/". The system property galveza.baseUrl points runs and tests at another server.
        val BASE_URL: String = System.getProperty("galveza.baseUrl") ?: "https://chatnest.example"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}

// ── JsonObject readers ───────────────────────────────────────────────────────
// Null-tolerant readers for Gson JsonObject fields. Each one checks that the key exists and is not
// JSON null, then converts the value, and any conversion exception becomes the fallback instead of
// being thrown.

/**
 * A number or boolean comes back as its text, while an object or array fails conversion and gives
 * an empty string.
 */
internal fun JsonObject.str(key: String): String = if (has(key) && !get(key).isJsonNull) try { get(key).asString } catch (_: Exception) { "" } else ""
internal fun JsonObject.bool(key: String, def: Boolean = false): Boolean = if (has(key) && !get(key).isJsonNull) try { get(key).asBoolean } catch (_: Exception) { def } else def
internal fun JsonObject.int(key: String, def: Int = 0): Int = if (has(key) && !get(key).isJsonNull) try { get(key).asInt } catch (_: Exception) { def } else def
internal fun JsonObject.intOrNull(key: String): Int? = if (has(key) && !get(key).isJsonNull) try { get(key).asInt } catch (_: Exception) { null } else null
internal fun JsonObject.long(key: String, def: Long = 0): Long = if (has(key) && !get(key).isJsonNull) try { get(key).asLong } catch (_: Exception) { def } else def
internal fun JsonObject.obj(key: String) = if (has(key) && get(key).isJsonObject) getAsJsonObject(key) else null
internal fun JsonObject.arr(key: String) = if (has(key) && get(key).isJsonArray) getAsJsonArray(key) else JsonArray()
