/*
 * Null-tolerant readers for Gson JsonObject fields. Each one checks that the key exists and is not
 * JSON null, then converts the value, and any conversion exception becomes the fallback instead of
 * being thrown.
 */
package com.galveza.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject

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
