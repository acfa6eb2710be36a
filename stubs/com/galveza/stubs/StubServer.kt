/*
 * Stand-in for the app's chat backend, written from data/XtreamApi's calls: an in-memory server on
 * com.sun.net.httpserver answering XtreamApi's endpoints with the JSON fields it reads. It also
 * stands in for Discord/Patreon sign-in: auth/start hands out <baseUrl>/oauth/<provider>, which
 * redirects to chatnest://auth?ticket=…; auth/exchange trades the ticket for a token.
 */
package com.galveza.stubs

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.nio.*
import java.security.SecureRandom
import java.time.*
import java.util.concurrent.*
import javax.imageio.ImageIO

class StubServer {
    val users = linkedMapOf<String, User>()
    val tokens = mutableMapOf<String, String>()
    /** "+<country digits><phone digits>" → pending 6-digit code */
    val phoneCodes = mutableMapOf<String, String>()
    val tickets = mutableMapOf<String, String>()
    val messages = mutableListOf<Message>()
    val stories = mutableListOf<Story>()
    val stickers = mutableListOf<Sticker>()
    val friendRequests = mutableListOf<FriendRequest>()
    val groups = linkedMapOf<Int, Group>()
    val reports = mutableListOf<Report>()
    val uploads = linkedMapOf<String, Upload>()
    /** (user id, "group:<id>") pairs whose group chat the user deleted */
    val clearedGroups = mutableSetOf<Pair<String, String>>()
    /** Called on the server thread with each reply's body just before it is sent; tests hold a reply back with it. */
    var beforeReply: (ByteArray) -> Unit = {}

    private var seq = 0L
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val rnd = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}"

    init {
        addSticker("Hola", png(0x7C12E8))
        addSticker("Risa", png(0xF5C518), wav())
        addSticker("Corazón", png(0xE11D48))
    }

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { serve(it) }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); http = null
    }

    @Synchronized
    fun addUser(name: String, phone: String? = null, provider: String = "phone"): User {
        var n = name.trim().ifBlank { "usuario" }
        if (taken(n)) n = generateSequence(2) { it + 1 }.map { "$n$it" }.first { !taken(it) }
        return User("${++seq}", n, phone).also { it.provider = provider; users[it.id] = it }
    }

    @Synchronized
    fun tokenFor(userId: String): String = hex(16).also { tokens[it] = userId }

    @Synchronized
    fun befriend(a: String, b: String) {
        friendRequests.removeAll { (it.from == a && it.to == b) || (it.from == b && it.to == a) }
        users[a]?.friends?.add(b); users[b]?.friends?.add(a)
    }

    @Synchronized
    fun addMessage(
        from: String, to: String, text: String = "", imageUrl: String? = null, viewOnce: Boolean = false,
        sticker: Sticker? = null, at: Long = System.currentTimeMillis(), system: Boolean = false,
    ): Message = Message(++seq, from, to, text, imageUrl, viewOnce, sticker, at, system).also { messages += it }

    @Synchronized
    fun addGroup(name: String, ownerId: String, memberIds: List<String>): Group {
        val g = Group((groups.keys.maxOrNull() ?: 0) + 1, name, (listOf(ownerId) + memberIds).distinct().toMutableList())
        g.admins += ownerId; groups[g.id] = g
        addMessage(ownerId, "group:${g.id}", "${users[ownerId]?.username ?: "Alguien"} creó el grupo", system = true)
        return g
    }

    @Synchronized
    fun addStory(userId: String, mediaType: String = "text", caption: String = "", mediaUrl: String? = null,
                 bgStyle: String = "", at: Long = System.currentTimeMillis()): Story =
        Story(++seq, userId, mediaType, mediaUrl, caption, bgStyle, at).also { stories += it }

    /** Stores the image (and sound) as uploads; ownerId null makes it a default sticker. */
    @Synchronized
    fun addSticker(name: String, image: ByteArray, sound: ByteArray? = null, ownerId: String? = null): Sticker =
        Sticker(++seq, name, putUpload(image, "image/png"), sound?.let { putUpload(it, "audio/wav") }, ownerId).also { stickers += it }

    /** Stores bytes and returns their path on the stub, "/uploads/<n>.<ext>". */
    @Synchronized
    fun putUpload(bytes: ByteArray, type: String): String {
        val name = "${++seq}." + when { "png" in type -> "png"; "wav" in type -> "wav"; "jpeg" in type || "jpg" in type -> "jpg"; else -> "bin" }
        uploads[name] = Upload(bytes, type)
        return "/uploads/$name"
    }

    /** A path on the stub as a full URL; full URLs pass through. */
    fun abs(path: String) = if (path.startsWith("/")) baseUrl + path else path

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Reply(val body: ByteArray, val type: String = JSON, val status: Int = 200, val location: String? = null)
    private class Call(val me: User?, val body: JsonObject) {
        fun str(k: String): String? = body.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        fun s(k: String) = str(k).orEmpty()
        fun bool(k: String): Boolean? = body.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean
    }

    private fun fail(msg: String, code: Int = 400): Nothing = throw Fail(code, msg)
    private fun ok(vararg p: Pair<String, Any?>) = Reply(j("ok" to true, *p).toString().toByteArray())

    private fun j(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> add(k, el(v)) } }
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
        else -> JsonPrimitive(v.toString())
    }

    private fun serve(ex: HttpExchange) {
        val r = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            Reply(j("ok" to false, "error" to (e.message ?: "Error interno.")).toString().toByteArray(), status = (e as? Fail)?.code ?: 500)
        }
        beforeReply(r.body)
        ex.responseHeaders.add("Content-Type", r.type)
        r.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val raw = ex.requestBody.readBytes()
        val ct = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (ct.startsWith("multipart/")) JsonObject()
        else runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.let { tokens[it] }?.let { users[it] }
        val c = Call(me, body)
        when {
            path == "/api/mobile/auth/start" -> return authStart(q)
            path.startsWith("/oauth/") -> return oauthPage(path.substringAfter("/oauth/"), q)
            path == "/api/mobile/auth/exchange" -> return exchange(c)
            path == "/api/mobile/phone/request-code" -> return requestCode(c)
            path == "/api/mobile/phone/verify" -> return verify(c)
            path.startsWith("/uploads/") -> return uploads[path.substringAfter("/uploads/")]
                ?.let { Reply(it.bytes, it.contentType) } ?: fail("Archivo no encontrado.", 404)
        }
        val u = me ?: fail("No autorizado.", 401)
        return when ("${ex.requestMethod} $path") {
            "GET /api/mobile/me" -> ok("user" to userJson(u))
            "PATCH /api/mobile/me" -> patchMe(u, c)
            "POST /api/social/presence" -> { u.lastSeen = now(); ok() }
            "GET /api/social" -> when (q["accion"]) {
                "conversaciones" -> conversations(u)
                "amigos" -> ok("amigos" to u.friends.mapNotNull { users[it] }.map { peerJson(it, u) })
                "mensajes" -> fetchMessages(u, q)
                else -> fail("Acción no válida.")
            }
            "POST /api/social" -> when (c.s("accion")) {
                "enviar" -> send(u, c)
                "abrir_vista_unica" -> openViewOnce(u, c)
                "eliminar_mensaje" -> deleteMessage(u, c)
                "eliminar_conversacion" -> deleteConversation(u, c.s("con_id"))
                else -> fail("Acción no válida.")
            }
            "GET /api/usuarios/buscar" -> search(u, q)
            "GET /api/amigos" -> ok(
                "incoming" to friendRequests.filter { it.to == u.id }.mapNotNull { users[it.from] }.map(::requestJson),
                "outgoing" to friendRequests.filter { it.from == u.id }.mapNotNull { users[it.to] }.map(::requestJson),
            )
            "POST /api/amigos" -> friendAction(u, c)
            "POST /api/reports" -> {
                if (c.s("reason").isBlank()) fail("Indica el motivo del reporte.")
                reports += Report(u.id, c.s("target_type"), c.s("target_id"), c.s("target_username"), c.s("reason")); ok()
            }
            "POST /api/upload", "POST /api/social/upload" -> upload(ct, raw)
            "GET /api/social/stories" -> storiesFor(u)
            "POST /api/social/stories" -> createStory(u, c)
            "PATCH /api/social/stories" -> {
                val st = stories.firstOrNull { it.id == c.s("story_id").toLongOrNull() } ?: fail("Estado no encontrado.", 404)
                if (st.userId != u.id) { st.viewers += u.id; c.s("reaction").takeIf { it.isNotBlank() }?.let { st.reactions[u.id] = it } }
                ok()
            }
            "DELETE /api/social/stories" -> {
                val st = stories.firstOrNull { it.id == q["id"]?.toLongOrNull() } ?: fail("Estado no encontrado.", 404)
                if (st.userId != u.id) fail("Solo puedes eliminar tus estados.", 403)
                stories.remove(st); ok()
            }
            "GET /api/social/stickers" -> ok(
                "my_stickers" to stickers.filter { it.ownerId == u.id }.map(::stickerJson),
                "default_stickers" to stickers.filter { it.ownerId == null }.map(::stickerJson),
                "community_stickers" to stickers.filter { it.ownerId != null && it.ownerId != u.id }.map(::stickerJson),
            )
            "POST /api/mobile/contacts/start-chat" -> {
                val t = byPhone(phoneKey(c))
                if (t == u) fail("Ese es tu propio número.")
                if (t == null || !t.phoneDiscoverable) fail("Número no registrado.", 404)
                ok("peer" to peerJson(t, u))
            }
            "POST /api/social/groups" -> {
                val name = c.s("name").ifBlank { fail("Ponle un nombre al grupo.") }
                val ids = (body.get("member_ids") as? JsonArray)?.map { it.asString }.orEmpty().filter { it in users && it != u.id }
                if (ids.isEmpty()) fail("Elige al menos un miembro.")
                val g = addGroup(name, u.id, ids)
                ok("group" to j("id" to g.id, "name" to g.name, "avatar" to g.avatar))
            }
            else -> if (path.startsWith("/api/social/groups/")) groupRoute(u, ex.requestMethod, path, c)
            else fail("Ruta no encontrada.", 404)
        }
    }

    private fun authStart(q: Map<String, String>): Reply {
        val p = q["provider"].orEmpty().lowercase()
        if (p !in PROVIDERS) fail("Proveedor no soportado.")
        return ok("authUrl" to "$baseUrl/oauth/$p?redirect_uri=${enc(q["redirect_uri"] ?: "chatnest://auth")}")
    }

    /** The sign-in service's page: signs in its account ?login= (default "<provider>_user"), redirects with a ticket. */
    private fun oauthPage(provider: String, q: Map<String, String>): Reply {
        if (provider !in PROVIDERS) fail("Proveedor no soportado.", 404)
        val login = q["login"].orEmpty().ifBlank { "${provider}_user" }
        // Unlike the real Discord or Patreon sign-in, which has the user log in and grant access,
        // this page signs in at once with no prompt. It creates the account the first time a
        // provider and login pair is seen.
        val u = users.values.firstOrNull { it.provider == provider && it.providerLogin == login }
            ?: addUser(login, provider = provider).also { it.providerLogin = login }
        val ticket = hex(12).also { tickets[it] = u.id }
        return Reply(ByteArray(0), "text/plain", 302, "${q["redirect_uri"] ?: "chatnest://auth"}?ticket=$ticket")
    }

    private fun exchange(c: Call): Reply {
        val uid = tickets.remove(c.s("ticket")) ?: fail("Ticket inválido o expirado.")
        return ok("token" to tokenFor(uid), "user" to userJson(users.getValue(uid)))
    }

    private fun phoneKey(c: Call): String {
        val cc = c.s("countryCode").filter(Char::isDigit)
        val ph = c.s("phone").filter(Char::isDigit)
        if (cc.isEmpty() || ph.length < 6) fail("Número de teléfono inválido.")
        return "+$cc$ph"
    }

    private fun byPhone(key: String) = users.values.firstOrNull { it.phone?.filter(Char::isDigit) == key.drop(1) }

    private fun requestCode(c: Call): Reply {
        val key = phoneKey(c)
        val owner = byPhone(key)
        if (c.me != null && owner != null && owner != c.me) fail("Ese número ya está vinculado a otra cuenta.")
        val code = "%06d".format(rnd.nextInt(1_000_000)).also { phoneCodes[key] = it }
        return ok("isNewUser" to (c.me == null && owner == null), "devCode" to code)
    }

    /** With a bearer token it links the phone to that user; without, it signs in or creates the account. */
    private fun verify(c: Call): Reply {
        val key = phoneKey(c)
        val code = phoneCodes[key] ?: fail("Solicita un código primero.")
        if (c.s("code") != code) fail("Código incorrecto.")
        val owner = byPhone(key)
        c.me?.let { me ->
            if (owner != null && owner != me) fail("Ese número ya está vinculado a otra cuenta.")
            me.phone = key; me.phoneVerified = true; phoneCodes.remove(key)
            return ok("user" to userJson(me))
        }
        val u = owner ?: run {
            val name = c.s("username").ifBlank { fail("Elige un nombre de usuario.") }
            if (taken(name)) fail("Ese nombre de usuario ya está en uso.")
            addUser(name, key)
        }
        phoneCodes.remove(key)
        return ok("token" to tokenFor(u.id), "user" to userJson(u))
    }

    private fun patchMe(u: User, c: Call): Reply {
        c.str("site_username")?.takeIf { it.isNotBlank() && it != u.username }?.let {
            if (taken(it)) fail("Ese nombre de usuario ya está en uso.")
            u.username = it
        }
        c.str("display_name")?.let { u.displayName = it.ifBlank { u.username } }
        c.str("bio")?.let { u.bio = it }
        c.str("avatar")?.let { u.avatar = it }
        c.bool("show_online_status")?.let { u.showOnline = it }
        c.bool("allow_friend_requests")?.let { u.allowFriendRequests = it }
        c.bool("phone_discoverable")?.let { u.phoneDiscoverable = it }
        c.str("profile_visibility")?.takeIf { it.isNotBlank() }?.let { u.visibility = it }
        return ok("user" to userJson(u))
    }

    private fun group(key: String) = key.takeIf { it.startsWith("group:") }?.removePrefix("group:")?.toIntOrNull()?.let { groups[it] }
    private fun visible(m: Message, me: String) = !m.deletedForAll && me !in m.hiddenFor

    /** The conversation key of m as seen by me (peer id or "group:<id>"), or null when not mine. */
    private fun convKey(m: Message, me: String): String? = when {
        m.to.startsWith("group:") -> m.to.takeIf { group(it)?.members?.contains(me) == true }
        m.from == me -> m.to
        m.to == me -> m.from
        else -> null
    }

    private fun checkConv(u: User, key: String) {
        if (key.startsWith("group:")) { if (group(key)?.members?.contains(u.id) != true) fail("No eres miembro de este grupo.", 403) }
        else if (key == u.id || key !in users) fail("Usuario no encontrado.", 404)
    }

    /** Consecutive days, up to today or yesterday, on which both sides wrote; at risk while today is missing. */
    private fun streak(me: String, key: String): Pair<Int, Boolean> {
        if (key.startsWith("group:")) return 0 to false
        val zone = ZoneId.systemDefault()
        val days = messages.filter { !it.deletedForAll && !it.system && ((it.from == me && it.to == key) || (it.from == key && it.to == me)) }
            .groupBy({ Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }, { it.from })
            .filterValues { it.toSet().size == 2 }.keys
        val today = LocalDate.now(zone)
        var d = if (today in days) today else if (today.minusDays(1) in days) today.minusDays(1) else return 0 to false
        var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n to (today !in days)
    }

    private fun conversations(u: User): Reply {
        val byKey = messages.filter { visible(it, u.id) }.groupBy { convKey(it, u.id) }
        val keys = byKey.keys.filterNotNull().toMutableSet()
        groups.values.filter { u.id in it.members && (u.id to "group:${it.id}") !in clearedGroups }.forEach { keys += "group:${it.id}" }
        val items = keys.mapNotNull { k ->
            val peer = group(k)?.let(::groupPeerJson) ?: users[k]?.let { peerJson(it, u) } ?: return@mapNotNull null
            val msgs = byKey[k].orEmpty()
            msgs.forEach { if (it.from != u.id) it.deliveredTo += u.id }
            val last = msgs.maxByOrNull { it.id }
            val (days, risk) = streak(u.id, k)
            val unread = msgs.count { it.from != u.id && !it.system && u.id !in it.readBy }
            Triple(last?.id ?: 0L, unread, j("usuario" to peer, "ultimo" to last?.let { msgJson(it, u.id) },
                "no_leidos" to unread, "racha_dias" to days, "racha_en_riesgo" to risk))
        }.sortedByDescending { it.first }
        return ok("conversaciones" to items.map { it.third }, "total_no_leidos" to items.sumOf { it.second })
    }

    private fun fetchMessages(u: User, q: Map<String, String>): Reply {
        val key = q["con"].orEmpty()
        checkConv(u, key)
        val conv = messages.filter { visible(it, u.id) && convKey(it, u.id) == key }
        conv.forEach { if (it.from != u.id) { it.deliveredTo += u.id; if (q["marcar_leido"] == "1") it.readBy += u.id } }
        val after = q["after_id"]?.toLongOrNull() ?: 0L
        val (days, risk) = streak(u.id, key)
        return ok("mensajes" to conv.filter { it.id > after }.sortedBy { it.id }.map { msgJson(it, u.id) },
            "racha_dias" to days, "racha_en_riesgo" to risk)
    }

    private fun send(u: User, c: Call): Reply {
        val to = c.s("destinatario_id")
        checkConv(u, to)
        val sticker = c.str("sticker_id")?.let { id -> stickers.firstOrNull { it.id.toString() == id } ?: fail("Sticker no encontrado.") }
        val img = c.s("image_url").ifBlank { null }
        val text = c.s("contenido")
        if (text.isBlank() && img == null && sticker == null) fail("El mensaje está vacío.")
        val m = addMessage(u.id, to, text, img, img != null && c.bool("view_once") == true, sticker)
        clearedGroups.remove(u.id to to)
        return ok("mensaje" to msgJson(m, u.id))
    }

    private fun findMessage(u: User, c: Call) = messages.firstOrNull {
        it.id.toString() == c.s("mensaje_id") && visible(it, u.id) && convKey(it, u.id) == c.s("con_id")
    } ?: fail("Mensaje no encontrado.", 404)

    private fun openViewOnce(u: User, c: Call): Reply {
        val m = findMessage(u, c)
        if (!m.viewOnce || m.imageUrl == null) fail("No es una foto de una vista.")
        if (m.from == u.id) fail("Solo quien la recibe puede abrir esta foto.", 403)
        if (u.id in m.openedBy) fail("Esta foto ya expiró.")
        m.openedBy += u.id; m.readBy += u.id
        return ok("image_url" to m.imageUrl)
    }

    private fun deleteMessage(u: User, c: Call): Reply {
        val m = findMessage(u, c)
        when (c.s("alcance").lowercase()) {
            in FOR_ALL -> { if (m.from != u.id) fail("Solo puedes eliminar para todos tus mensajes.", 403); m.deletedForAll = true }
            in FOR_ME -> m.hiddenFor += u.id
            else -> fail("Alcance no válido.")
        }
        return ok()
    }

    private fun deleteConversation(u: User, key: String): Reply {
        messages.filter { convKey(it, u.id) == key }.forEach { it.hiddenFor += u.id }
        if (key.startsWith("group:")) clearedGroups += u.id to key
        return ok()
    }

    private fun groupRoute(u: User, method: String, path: String, c: Call): Reply {
        val key = "group:" + path.substringAfterLast('/')
        val g = group(key)?.takeIf { u.id in it.members } ?: fail("No eres miembro de este grupo.", 403)
        if (method == "GET") return ok("group" to groupPeerJson(g), "members" to g.members.mapNotNull { users[it] }.map {
            j("user_id" to it.id, "username" to it.username, "avatar" to it.avatar,
                "role" to if (it.id in g.admins) "admin" else "member", "is_online" to online(it))
        })
        if (method != "PATCH" || c.s("action") != "leave") fail("Acción no válida.")
        g.members.remove(u.id); g.admins.remove(u.id)
        if (g.members.isEmpty()) groups.remove(g.id) else {
            if (g.admins.isEmpty()) g.admins += g.members.first()
            addMessage(u.id, key, "${u.username} salió del grupo", system = true)
        }
        return ok()
    }

    private fun search(u: User, q: Map<String, String>): Reply {
        val s = q["q"].orEmpty().trim().replace("@", "")
        if (s.isEmpty()) return ok("usuarios" to emptyList<Any>())
        val found = users.values.filter {
            it != u && (it.username.contains(s, true) || it.displayName.contains(s, true)) &&
                (it.visibility == "publico" || u.id in it.friends)
        }.take(q["limit"]?.toIntOrNull() ?: 20)
        return ok("usuarios" to found.map {
            j("id" to it.id, "site_username" to it.username, "avatar" to it.avatar, "is_creator" to it.isCreator, "is_online" to online(it))
        })
    }

    private fun friendAction(u: User, c: Call): Reply {
        val t = users[c.s("target_id")] ?: fail("Usuario no encontrado.", 404)
        if (t == u) fail("No puedes agregarte a ti mismo.")
        val out = FriendRequest(u.id, t.id)
        val inc = FriendRequest(t.id, u.id)
        val msg = when (c.s("accion").lowercase()) {
            "enviar", "solicitar", "agregar" -> when {
                t.id in u.friends -> fail("Ya son amigos.")
                inc in friendRequests -> { befriend(u.id, t.id); "Ahora son amigos" }
                !t.allowFriendRequests -> fail("Este usuario no acepta solicitudes.")
                out in friendRequests -> fail("Ya enviaste una solicitud.")
                else -> { friendRequests += out; "Solicitud enviada" }
            }
            "aceptar" -> if (inc in friendRequests) { befriend(u.id, t.id); "Solicitud aceptada" } else fail("No hay solicitud pendiente.")
            "rechazar", "cancelar" ->
                if (friendRequests.remove(inc) or friendRequests.remove(out)) "Solicitud rechazada" else fail("No hay solicitud pendiente.")
            "eliminar" -> { u.friends.remove(t.id); t.friends.remove(u.id); "Amigo eliminado" }
            else -> fail("Acción no válida.")
        }
        return ok("mensaje" to msg)
    }

    private fun storiesFor(u: User): Reply {
        val live = stories.filter { now() - it.at < DAY_MS }
        val list = (listOf(u.id) + u.friends).distinct().mapNotNull { id ->
            val su = users[id] ?: return@mapNotNull null
            val mine = live.filter { it.userId == id }.sortedBy { it.id }.ifEmpty { return@mapNotNull null }
            val isMe = id == u.id
            val unseen = !isMe && mine.any { u.id !in it.viewers }
            Triple(isMe, unseen, mine.last().at) to j(
                "user" to j("id" to su.id, "username" to su.username, "avatar" to su.avatar, "is_creator" to su.isCreator, "is_me" to isMe),
                "has_unseen" to unseen, "latest_created_at" to iso(mine.last().at),
                "stories" to mine.map {
                    j("id" to it.id, "media_type" to it.mediaType, "media_url" to it.mediaUrl, "caption" to it.caption,
                        "bg_style" to it.bgStyle, "duration_sec" to 6, "created_at" to iso(it.at),
                        "viewed_by_me" to (isMe || u.id in it.viewers), "views_count" to it.viewers.size)
                },
            )
        }.sortedWith(compareBy({ !it.first.first }, { !it.first.second }, { -it.first.third }))
        return ok("groups" to list.map { it.second })
    }

    private fun createStory(u: User, c: Call): Reply {
        val type = c.s("media_type").ifBlank { "text" }
        val url = c.s("media_url").ifBlank { null }
        if (type == "text" && c.s("caption").isBlank()) fail("Escribe algo para tu estado.")
        if (type != "text" && url == null) fail("Falta la imagen del estado.")
        val st = addStory(u.id, type, c.s("caption"), url, c.s("bg_style"))
        return ok("story" to j("id" to st.id))
    }

    private fun upload(ct: String, raw: ByteArray): Reply {
        var bytes = raw
        var type = ct.substringBefore(';').trim()
        val boundary = ct.substringAfter("boundary=", "").trim('"')
        if (ct.startsWith("multipart/") && boundary.isNotEmpty()) {
            val part = String(raw, Charsets.ISO_8859_1).split("--$boundary").firstOrNull { "name=\"file\"" in it }
                ?: fail("Falta el archivo.")
            type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)?.trim().orEmpty()
            bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        if (bytes.isEmpty()) fail("Archivo vacío.")
        if (!type.startsWith("image/")) fail("Solo se aceptan imágenes.")
        return ok("url" to abs(putUpload(bytes, type)))
    }

    private fun online(u: User) = u.showOnline && now() - u.lastSeen < 60_000

    private fun userJson(u: User) = j(
        "id" to u.id, "username" to u.username, "display_name" to u.displayName, "bio" to u.bio, "avatar" to u.avatar,
        "rol" to u.rol, "is_creator" to u.isCreator, "phone_number" to u.phone, "phone_verified" to u.phoneVerified,
        "phone_discoverable" to u.phoneDiscoverable, "show_online_status" to u.showOnline,
        "allow_friend_requests" to u.allowFriendRequests, "profile_visibility" to u.visibility,
        "stats" to j("xbytes" to u.xbytes, "susEstado" to u.subscription),
    )

    private fun peerJson(p: User, me: User): JsonObject {
        val (days, risk) = streak(me.id, p.id)
        return j("id" to p.id, "username" to p.username, "avatar" to p.avatar, "rol" to p.rol, "is_creator" to p.isCreator,
            "is_online" to online(p), "phone_number" to p.phone?.takeIf { p.phoneDiscoverable },
            "racha_dias" to days, "racha_en_riesgo" to risk)
    }

    private fun groupPeerJson(g: Group) = j("id" to "group:${g.id}", "username" to g.name, "avatar" to g.avatar,
        "is_group" to true, "group_id" to g.id, "member_count" to g.members.size)

    private fun requestJson(u: User) = j("id" to u.id, "username" to u.username, "avatar" to u.avatar, "is_creator" to u.isCreator)

    private fun stickerJson(s: Sticker) = j("id" to s.id, "name" to s.name, "image_url" to abs(s.imagePath), "sound_url" to s.soundPath?.let(::abs))

    /** View-once photos never carry their URL here; only abrir_vista_unica hands it out, once. */
    private fun msgJson(m: Message, me: String): JsonObject {
        val s = users[m.from]
        return j("id" to m.id, "remitente_id" to m.from, "destinatario_id" to m.to, "contenido" to m.text,
            "image_url" to m.imageUrl?.takeIf { !m.viewOnce }, "sticker_url" to m.sticker?.let { abs(it.imagePath) },
            "sticker_name" to m.sticker?.name, "sticker_sound_url" to m.sticker?.soundPath?.let(::abs),
            "view_once" to m.viewOnce, "view_once_opened" to if (m.from == me) m.openedBy.isNotEmpty() else me in m.openedBy,
            "fecha" to iso(m.at), "leido" to (m.readBy - m.from).isNotEmpty(), "entregado" to (m.deliveredTo - m.from).isNotEmpty(),
            "is_system" to m.system, "sender_username" to s?.username, "sender_avatar" to s?.avatar)
    }

    private fun taken(name: String) = users.values.any { it.username.equals(name, true) }
    private fun now() = System.currentTimeMillis()
    private fun iso(t: Long) = Instant.ofEpochMilli(t).toString()
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 48) img.setRGB(x, y, rgb)
        ImageIO.write(img, "png", out)
    }.toByteArray()

    /** A fifth of a second of 8 kHz 8-bit silence as a WAV file, the default sticker sound. */
    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 1600); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(1600); repeat(1600) { put(0x80.toByte()) }
    }.array()

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private val PROVIDERS = setOf("discord", "patreon")
        /** alcance values of eliminar_mensaje */
        val FOR_ME = setOf("para_mi", "mi", "yo", "me")
        val FOR_ALL = setOf("para_todos", "todos", "all")
    }
}

/** Starts the stand-in on the port given (or a free one), prints its base URL and blocks. `--demo` seeds a user and prints its token. */
fun main(args: Array<String>) {
    val s = StubServer().start(args.firstOrNull { a -> a.isNotEmpty() && a.all(Char::isDigit) }?.toInt() ?: 0)
    println(s.baseUrl)
    if ("--demo" in args) println("token=" + s.tokenFor(s.addUser("demo", "+34600000000").id))
    Thread.currentThread().join()
}
