// The backend's replacement (not the app's code): a small working server, the JDK's HttpServer on a
// loopback port, standing in for DevFeatures.serverURL. Its state lives in memory, loaded from the seed
// stubs/data/seed.json (on the test classpath): StubData.kt holds it and its JSON views, StubRoutes.kt
// and StubStudio.kt the endpoints. start() runs it once per JVM and points DevFeatures.serverURL here
// (system property watchfrenzy.serverURL, and watchfrenzy.weatherURL for the weather host), and sends
// other outside hosts here (HostNet); reset() puts the seed back. A request is signed in when it
// carries "Authorization: Bearer <token>" or the cookie "session=<token>"; calls that need a user
// answer 401 without one. Other GETs serve uploaded files, or a plain solid placeholder for an image.
package watchfrenzy.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.json.JSONObject

object StubServer {
    private const val URL_KEY = "watchfrenzy.serverURL"
    // Kept in the JVM's own properties, so a second Robolectric sandbox finds the running server.
    private const val RESET_KEY = "watchfrenzy.stubserver.reset"
    private const val BASE_KEY = "watchfrenzy.stubserver.base"

    /** Starts the server once per JVM, points DevFeatures.serverURL at it and returns its URL. */
    fun start(): String = synchronized(System.getProperties()) {
        // Running already: its address, pointed at again (a test may have pointed it elsewhere).
        System.getProperty(BASE_KEY)?.let { System.setProperty(URL_KEY, it); return it }
        System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { serve(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // Started from a daemon thread, so its dispatcher thread is a daemon too and ends with the JVM.
        thread(isDaemon = true) { server.start() }.join()
        Data.base = "http://127.0.0.1:${server.address.port}"
        synchronized(Data) { Data.load() }
        System.setProperty(URL_KEY, Data.base)
        // The app's own settings for the weather host; other outside hosts reach here through HostNet.
        System.setProperty("watchfrenzy.weatherURL", Data.base)
        HostNet.install(Data.base)
        System.getProperties()[RESET_KEY] = Runnable { synchronized(Data) { Data.load() } }
        System.setProperty(BASE_KEY, Data.base)
        Data.base
    }

    /** Puts every piece of state back to the seed (tests share the JVM). */
    fun reset() {
        start()
        (System.getProperties()[RESET_KEY] as Runnable).run()
    }

    private fun serve(ex: HttpExchange) {
        val r = try {
            val req = Req(ex)
            synchronized(Data) { route(req) }
        } catch (e: Http) {
            json(JSONObject().put("error", e.message), e.code)
        } catch (e: Exception) {
            json(JSONObject().put("error", e.toString()), 500)
        }
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private val routes: List<Route> by lazy { Routes.all + Studio.all + Shell.all + AccountRoutes.all + DropRoutes.all + DraftsRoutes.all + StudioPublishRoutes.all }

    private fun route(req: Req): Resp {
        val hits = routes.mapNotNull { rt -> rt.regex.matchEntire(req.path)?.let { rt to it } }
        val (rt, m) = hits.firstOrNull { it.first.method == req.method }
            ?: if (hits.isNotEmpty()) fail(405, "Method not allowed") else return file(req)
        req.params = m.groupValues.drop(1)
        return rt.fn(req)
    }

    /** An uploaded file, else a solid placeholder for an image path, else 404. */
    private fun file(req: Req): Resp {
        if (req.method != "GET") fail(404, "Not found")
        Data.files[req.path]?.let { return Resp(200, it.first, it.second) }
        return image(req.path)
    }

    /** A solid placeholder for an image path, coloured after what it shows; 404 for anything else. */
    internal fun image(path: String): Resp {
        val ext = path.substringAfterLast('.', "").lowercase()
        if (ext !in setOf("png", "jpg", "jpeg", "webp", "gif")) fail(404, "Not found")
        val (color, round) = Data.artFor(path.substringAfterLast('/').substringBeforeLast('.'))
        return Resp(200, "image/png", placeholder(color, round))
    }

    private val art = HashMap<String, ByteArray>()

    /** A 96 px PNG: one solid disc (round faces, people) or square in the given colour. */
    fun placeholder(hex: String, round: Boolean): ByteArray = art.getOrPut("$hex$round") {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = Color(hex.toInt(16))
        if (round) g.fillOval(0, 0, 96, 96) else g.fillRect(0, 0, 96, 96)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

internal class Http(val code: Int, msg: String) : Exception(msg)

internal fun fail(code: Int, msg: String): Nothing = throw Http(code, msg)

internal class Resp(val code: Int, val type: String, val bytes: ByteArray, val headers: List<Pair<String, String>> = emptyList())

internal fun json(o: Any, code: Int = 200, headers: List<Pair<String, String>> = emptyList()) =
    Resp(code, "application/json; charset=utf-8", o.toString().toByteArray(), headers)

internal fun ok() = json(JSONObject().put("ok", true))

/** One endpoint: method and path, where {x} matches one path segment and {*} the rest of the path. */
internal class Route(val method: String, pattern: String, val fn: (Req) -> Resp) {
    val regex = Regex(pattern.replace("{*}", "(.+)").replace(Regex("\\{\\w+}"), "([^/]+)"))
}

internal class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val headers = ex.requestHeaders
    val q: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: ByteArray = ex.requestBody.readBytes()
    val json: JSONObject by lazy { runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
    var params: List<String> = emptyList()
    val cookies: Map<String, String> = headers["Cookie"].orEmpty().flatMap { it.split(';') }
        .filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    val token: String? = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
        ?: cookies["session"]?.ifEmpty { null }
    val user: JSONObject? get() = token?.let { Data.sessions[it] }?.let { Data.user(it) }

    fun me(): JSONObject = user ?: fail(401, "Please sign in")
    fun int(k: String, def: Int) = q[k]?.toIntOrNull() ?: def
    fun param(i: Int) = URLDecoder.decode(params[i], "UTF-8")

    /** The parts of a multipart/form-data body, as name to bytes, in order. */
    fun parts(): List<Pair<String, ByteArray>> {
        val boundary = ("--" + (headers.getFirst("Content-Type") ?: "").substringAfter("boundary=", "")).toByteArray()
        val out = ArrayList<Pair<String, ByteArray>>()
        var at = indexOf(body, boundary, 0)
        while (at >= 0) {
            val start = at + boundary.size + 2
            val next = indexOf(body, boundary, start)
            if (next < 0) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val head = String(body, start, headEnd - start)
            out += Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1] to body.copyOfRange(headEnd + 4, next - 2)
            at = next
        }
        return out
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        for (i in from..a.size - b.size) if ((b.indices).all { a[i + it] == b[it] }) return i
        return -1
    }
}
