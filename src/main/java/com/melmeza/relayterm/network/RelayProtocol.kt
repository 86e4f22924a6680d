/*
 * Reads fields out of received JSON control messages and builds the outgoing ones. Every builder
 * goes through message(), which puts the type key before the caller's fields, so each outgoing
 * object names its type. The parse helpers take any JsonObject and turn a missing key, a nested
 * value or an unreadable primitive into a default. Callers can therefore branch on parseType and
 * read fields without null checks.
 */
package com.melmeza.relayterm.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Relay 控制流协议：每行一个 JSON 对象（换行分隔）
 *
 * Readers never throw on a missing or mistyped field: they fall back to "", 0 or an empty array.
 */
object RelayProtocol {
    /** Lenient parser used for every received line. */
    val json = Json {
        // ignoreUnknownKeys keeps decoding into classes from failing on extra fields. isLenient
        // accepts looser input, such as unquoted keys and strings.
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parseType(obj: JsonObject): String = parseString(obj, "type")

    /**
     * A JSON null also gives "". A number or boolean comes back as its text, e.g. 5 → "5".
     */
    fun parseString(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Quoted numbers such as "42" also read, because intOrNull parses the primitive's content.
     * Anything it cannot parse gives default.
     */
    fun parseInt(obj: JsonObject, key: String, default: Int = 0): Int =
        (obj[key] as? JsonPrimitive)?.intOrNull ?: default

    fun parseLong(obj: JsonObject, key: String): Long =
        (obj[key] as? JsonPrimitive)?.longOrNull ?: 0L

    fun parseFloat(obj: JsonObject, key: String): Float =
        (obj[key] as? JsonPrimitive)?.floatOrNull ?: 0f

    /**
     * A key holding an object or a plain value also yields the empty array.
     */
    fun parseJsonArray(obj: JsonObject, key: String): JsonArray =
        obj[key] as? JsonArray ?: JsonArray(emptyList())

    // ── 构建发送消息 ──

    /** The same fields as ConnectionTester's WebSocket pair message. */
    fun buildPair(code: String, nickname: String): JsonObject = message("pair") {
        put("code", code)
        put("nickname", nickname)
        put("proto_ver", "2.0.0")
        put("app_ver", "2.1.0-android")
    }

    fun buildListPty(): JsonObject = message("list_pty") {}

    /** ts is echoed back in latency_pong, together with the agent's cpu and mem. */
    fun buildLatencyPing(): JsonObject = message("latency_ping") {
        // The sender's clock in milliseconds. Comparing it with the clock when the echo returns
        // gives the round trip.
        put("ts", System.currentTimeMillis())
    }

    fun buildCreatePty(ptyId: Int, rows: Int, cols: Int, cwd: String, clientId: String): JsonObject =
        message("create_pty") {
            put("pty_id", ptyId)
            put("rows", rows)
            put("cols", cols)
            put("cwd", cwd)
            put("client_id", clientId)
        }

    fun buildClosePty(ptyId: Int): JsonObject = message("close_pty") { put("pty_id", ptyId) }

    fun buildInput(ptyId: Int, base64: String): JsonObject = message("input") {
        put("pty_id", ptyId)
        put("data", base64)
    }

    fun buildResize(ptyId: Int, rows: Int, cols: Int): JsonObject = message("resize") {
        put("pty_id", ptyId)
        put("rows", rows)
        put("cols", cols)
    }

    /** script runs in the PTY's shell, one command per line. */
    fun buildExec(ptyId: Int, script: String): JsonObject = message("exec") {
        put("pty_id", ptyId)
        put("script", script)
    }

    fun buildFsOp(op: String, path: String): JsonObject = message("fs") {
        put("op", op)
        put("path", path)
    }

    /**
     * type is put before fields() runs, so a builder that also puts "type" would replace it in the
     * result.
     */
    private fun message(type: String, fields: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
        put("type", type)
        fields()
    }
}
