// The host's network setting (not the app's code): this machine reaches no outside host, so every
// request the app makes to a host other than this one (the fixed CDN and image hosts it names) goes to
// the backend replacement instead, as /cdn/<host>/<path>: HttpURLConnection through a URL handler set
// once per JVM, Coil's image loads through an OkHttp interceptor. It also lets HttpURLConnection send
// PATCH, as Android's does.
package watchfrenzy.host

import android.content.Context
import coil.Coil
import coil.ImageLoader
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import okhttp3.OkHttpClient

object HostNet {
    private const val SET_KEY = "watchfrenzy.hostnet"

    /** The address to use for [url]: itself on this machine, else the replacement's copy of it. */
    fun target(url: String, base: String): String {
        val u = URL(url)
        if (u.host == "127.0.0.1" || u.host == "localhost") return url
        // The port is dropped and only the host name kept, so every port of one host shares one
        // /cdn/HOST path.
        return "$base/cdn/${u.host}${u.file.ifEmpty { "/" }}"
    }

    /** Sends the JVM's HttpURLConnections for outside hosts to [base] (once per JVM). */
    fun install(base: String): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(SET_KEY) != null) return
        // URLs made before the factory keep the JDK's own handlers, which then open the real address.
        val own = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))
        URL.setURLStreamHandlerFactory { protocol ->
            own[protocol]?.let {
                object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val to = target(u.toString(), base)
                        return URL(own.getValue(to.substringBefore(':')), to).openConnection()
                    }
                }
            }
        }
        // Android's HttpURLConnection sends PATCH (the app edits a collection with it); the JDK's
        // refuses a method outside its own list, so PATCH takes the place of TRACE there, which
        // nothing here sends.
        @Suppress("UNCHECKED_CAST")
        (java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>)
            .let { methods -> methods.indexOf("TRACE").takeIf { it >= 0 }?.let { methods[it] = "PATCH" } }
        System.setProperty(SET_KEY, base)
        Unit
    }

    /** Coil's image loader for [context]'s app, with outside hosts sent to the replacement too. */
    fun images(context: Context, base: String) = Coil.setImageLoader(ImageLoader.Builder(context).okHttpClient {
        OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            chain.proceed(req.newBuilder().url(target(req.url.toString(), base)).build())
        }.build()
    }.build())
}
