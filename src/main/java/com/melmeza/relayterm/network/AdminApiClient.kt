/*
 * Talks to a relay server's admin HTTP API. login posts credentials to /admin/login and keeps the
 * returned token in memory with a local expiry. fetchAgents sends that token as a Bearer header to
 * /admin/agents and maps the JSON array it gets back into AgentInfo objects. Both network calls
 * run blocking OkHttp requests on Dispatchers.IO and return a Result instead of throwing. login
 * must succeed first: fetchAgents fails at once while no valid token is cached, and a 401 from the
 * agents endpoint drops the token so isLoggedIn turns false.
 */
package com.melmeza.relayterm.network

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AdminApiClient {
    companion object {
        private const val TAG = "AdminAPI"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val json = Json { ignoreUnknownKeys = true }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Token from the last successful login, read by getValidToken and cleared on expiry, on a 401
     * from fetchAgents, or by logout.
     */
    private var cachedToken: String? = null
    /**
     * Epoch millis after which getValidToken discards cachedToken; the initial 0 is always in the
     * past, so no token counts as valid until login sets both.
     */
    private var tokenExpiry: Long = 0L

    suspend fun login(serverAddress: String, username: String, password: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val baseUrl = buildHttpUrl(serverAddress)
                val body = buildJsonObject {
                    put("username", username)
                    put("password", password)
                }.toString().toRequestBody(JSON_TYPE)

                val request = Request.Builder()
                    .url("$baseUrl/admin/login")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                // The body is read once into a string so it can be both logged on failure and
                // parsed on success; a missing body becomes empty text.
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    Log.e(TAG, "Login failed: ${response.code} $responseBody")
                    // Only 401 maps to the bad-credentials message; any other status code is
                    // embedded in the generic message.
                    val msg = if (response.code == 401) "用户名或密码错误" else "登录失败 (${response.code})"
                    return@withContext Result.failure(Exception(msg))
                }

                // A body without a "token" field, or with a JSON null there, yields an empty
                // token, which is rejected below; a body that is not a JSON object throws and ends
                // in the catch.
                val token = json.parseToJsonElement(responseBody).jsonObject
                    .get("token")?.jsonPrimitive?.contentOrNull ?: ""
                if (token.isEmpty()) {
                    return@withContext Result.failure(Exception("服务器未返回 token"))
                }
                // The expiry set next is 23 × 3,600,000 = 82,800,000 ms from now.
                cachedToken = token
                // 本地缓存的 token 23 小时后视为过期
                tokenExpiry = System.currentTimeMillis() + 23 * 3600_000L
                Log.d(TAG, "Login success, username=$username")
                Result.success(token)
            } catch (e: Exception) {
                Log.e(TAG, "Login error: ${e.message}", e)
                // Network, TLS and JSON errors all arrive here, so callers see every failure as a
                // Result rather than an exception.
                Result.failure(e)
            }
        }

    suspend fun fetchAgents(serverAddress: String): Result<List<AgentInfo>> =
        withContext(Dispatchers.IO) {
            // The token is checked before the try, so a missing or expired token returns failure
            // without any network call.
            val token = getValidToken() ?: return@withContext Result.failure(Exception("未登录"))
            try {
                val baseUrl = buildHttpUrl(serverAddress)
                val request = Request.Builder()
                    .url("$baseUrl/admin/agents")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    if (response.code == 401) {
                        // tokenExpiry is left as it is, but getValidToken still returns null
                        // because cachedToken is now null.
                        cachedToken = null
                        return@withContext Result.failure(Exception("登录已过期，请重新登录"))
                    }
                    return@withContext Result.failure(Exception("获取列表失败 (${response.code})"))
                }

                // Every element must be an object. Missing or null fields default to an empty
                // string, 0f or 0, so a partial record still becomes an AgentInfo. A body that is
                // not an array throws into the catch.
                val agents = json.parseToJsonElement(responseBody).jsonArray.map { elem ->
                    val obj = elem.jsonObject
                    AgentInfo(
                        code = obj["code"]?.jsonPrimitive?.contentOrNull ?: "",
                        machineId = obj["machine_id"]?.jsonPrimitive?.contentOrNull ?: "",
                        os = obj["os"]?.jsonPrimitive?.contentOrNull ?: "",
                        homeDir = obj["home_dir"]?.jsonPrimitive?.contentOrNull ?: "",
                        cpu = obj["cpu"]?.jsonPrimitive?.floatOrNull ?: 0f,
                        mem = obj["mem"]?.jsonPrimitive?.floatOrNull ?: 0f,
                        controllerCount = obj["controller_count"]?.jsonPrimitive?.intOrNull ?: 0,
                        appVersion = obj["app_version"]?.jsonPrimitive?.contentOrNull ?: "",
                        owner = obj["owner"]?.jsonPrimitive?.contentOrNull ?: ""
                    )
                }

                Log.d(TAG, "Fetched ${agents.size} agents")
                Result.success(agents)
            } catch (e: Exception) {
                Log.e(TAG, "fetchAgents error: ${e.message}", e)
                Result.failure(e)
            }
        }

    /**
     * This also clears an expired token as a side effect, through getValidToken.
     */
    fun isLoggedIn(): Boolean = getValidToken() != null

    fun logout() {
        cachedToken = null
        tokenExpiry = 0L
    }

    private fun getValidToken(): String? {
        // Expiry is checked lazily on each read; no timer clears the token.
        if (System.currentTimeMillis() > tokenExpiry) {
            cachedToken = null
        }
        return cachedToken
    }

    private fun buildHttpUrl(address: String): String {
        // Builds the admin HTTP base URL from a host[:port] address.
        // A missing or unparsable port counts as 9090.
        val host: String
        var port: Int
        // For example, "h:9100" gives host h and port 9100. "h:x" or plain "h" gives 9090, which
        // is then rewritten to 8080.
        if (address.contains(":")) {
            val parts = address.split(":")
            host = parts[0]
            port = parts[1].toIntOrNull() ?: 9090
        } else {
            host = address
            port = 9090
        }
        // Port 9090 is mapped to 8080 for the admin API, which is reached over TLS only
        if (port == 9090) port = 8080
        return "https://$host:$port"
    }
}
