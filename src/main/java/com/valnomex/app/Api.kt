/*
 * Wraps each backend endpoint as a suspend function that builds a path and hands it to the private
 * call helper, which returns the parsed JSON body. call runs on the IO dispatcher and attaches the
 * stored device token when Prefs has one. It sends the request through the shared OkHttp client,
 * whose interceptor fills in a User-Agent, and turns any non-2xx status into ApiException. logout
 * and track wrap call in runCatching, so their failures come back as a Result instead of being
 * thrown. Identifiers and search text pass through enc before being appended.
 */
package com.valnomex.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.valnomex.app.Prefs.INSTANCE as Prefs

/** Cliente HTTP del backend (BASE fijo, o la propiedad valnomex.baseUrl si está definida). */
object Api {
    /**
     * Read once when the object is first used. Trailing slashes are trimmed so that paths starting
     * with "/" join cleanly: a base of "h/" plus "/api/vod/home" gives "h/api/vod/home".
     */
    val BASE: String = (System.getProperty("valnomex.baseUrl") ?: "https://service.example:8443").trimEnd('/')

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        // añade un User-Agent propio si la petición no trae uno
        .addInterceptor { chain ->
            val req = chain.request()
            // A User-Agent already set on the request is kept, and the default is added only when
            // none is present.
            val withAgent = if (req.header("User-Agent") != null) req
                else req.newBuilder()
                    .header("User-Agent", "ValnoMex/1.0 (Android; +https://service.example)")
                    .build()
            chain.proceed(withAgent)
        }
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val rb = Request.Builder().url(BASE + path)
                .header("accept", "application/json")
                .apply { Prefs.token?.let { header("x-device-token", it) } }
            // A POST with no body still sends "{}", because OkHttp rejects a POST without a
            // request body. A GET with no body keeps the builder's default method.
            if (body != null) rb.method(method, body.toString().toRequestBody(JSON))
            else if (method != "GET") rb.method(method, "{}".toRequestBody(JSON))
            http.newCall(rb.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                // An empty or non-JSON response becomes {"error": first 200 characters}, so
                // callers always receive an object. An empty body yields an error value of "".
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("error", text.take(200)) }
                // The status is checked after parsing so that ApiException carries the server's
                // parsed error body.
                if (r.code !in 200..299) throw ApiException(r.code, json)
                json
            }
        }

    // ── auth ──
    suspend fun requestCode(name: String, platform: String) =
        call("/api/device/code", "POST",
            JSONObject().put("deviceId", Prefs.deviceId).put("name", name).put("platform", platform))

    suspend fun poll(t: String) = call("/api/device/poll?t=${enc(t)}")

    suspend fun login(email: String, password: String, name: String, platform: String) =
        call("/api/device/login", "POST",
            JSONObject().put("email", email).put("password", password)
                .put("deviceId", Prefs.deviceId).put("name", name).put("platform", platform))

    suspend fun me() = call("/api/device/me")

    /**
     * Returns a Result, so a failed logout request does not throw to the caller.
     */
    suspend fun logout() = runCatching { call("/api/device/logout", "POST") }

    suspend fun track(kind: String, id: String, title: String) = runCatching {
        call("/api/device/event", "POST", JSONObject().put("kind", kind).put("id", id).put("title", title))
    }

    // ── TV ──
    suspend fun liveChannels() = call("/api/live/channels")
    suspend fun channelPlay(id: String) = call("/api/live/play/${enc(id)}")

    // ── películas y series ──
    suspend fun vodHome() = call("/api/vod/home")
    suspend fun vodCategories(type: String) = call("/api/vod/categories?type=$type")
    /**
     * The page size is fixed at 48, and the category parameter is appended only when it is
     * non-null.
     */
    suspend fun vodList(type: String, category: String?, page: Int, sort: String = "recent") =
        call("/api/vod/list?type=$type&page=$page&limit=48&sort=$sort" +
            (category?.let { "&category=${enc(it)}" } ?: ""))
    suspend fun vodItem(id: String) = call("/api/vod/item/${enc(id)}")
    /**
     * The episode query parameter is added only when an episode is given.
     */
    suspend fun vodPlay(id: String, episode: String?) =
        call("/api/vod/play/${enc(id)}" + (episode?.let { "?episode=${enc(it)}" } ?: ""))
    suspend fun vodSearch(q: String) = call("/api/vod/search?q=${enc(q)}")

    // ── deportes ──
    suspend fun channels() = call("/api/sports/channels")
    /**
     * With no date, the agenda path is sent without a query string.
     */
    suspend fun agenda(date: String? = null) = call("/api/sports/agenda" + (date?.let { "?date=$it" } ?: ""))
    suspend fun event(date: String, id: String) = call("/api/sports/event?date=$date&id=${enc(id)}")
    suspend fun resolve(reference: String) = call("/api/sports/resolve?r=${enc(reference)}")

    /**
     * This is form encoding, so a space becomes "+", not "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
