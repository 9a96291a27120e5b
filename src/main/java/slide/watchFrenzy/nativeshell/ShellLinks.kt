/*
 * Turns incoming intents and site links into in-app navigation on a NativeShellActivity. handle
 * looks at an intent's permission extras, deep-link extras and send or view actions, in that
 * order, and passes the first one that matches to open or importWatch. open reads the link's path
 * segments and either requests a native screen or tab, switches the paywall, asks for permissions,
 * or falls back to the in-app browser. importWatch copies a `.watch` archive into the cache on the
 * IO dispatcher, unzips it and requests a LocalWatch screen, or shows a toast if any step fails.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps a site URL / pushed path to a native route.
 * Known surfaces push a native [ShellScreen]; everything else opens the in-app browser.
 */
object ShellLinks {
    private const val TAG = "ShellLinks"

    /** Routes an incoming intent: permission requests, notification deep links, and `.watch` files
     *  Android handed the app via ACTION_SEND / ACTION_VIEW. */
    fun handle(activity: NativeShellActivity, intent: Intent?) {
        if (intent == null) return
        // Permission request extras.
        val wantLocation = intent.getBooleanExtra("request_location_permission", false)
        val wantCalendar = intent.getBooleanExtra("request_calendar_permission", false)
        if (wantLocation || wantCalendar) {
            // The extras are cleared so that if this same Intent object is handled again, the
            // dialog does not appear a second time.
            intent.removeExtra("request_location_permission")
            intent.removeExtra("request_calendar_permission")
            // Show the system dialog for the requested permissions once the window is ready.
            activity.window.decorView.post { activity.permissions.request(wantLocation, wantCalendar) }
            return
        }
        val deepLink = intent.getStringExtra("deep_link").orEmpty()
        if (deepLink.isNotBlank()) {
            Log.d(TAG, deepLink)
            // Ids are comma-separated and entries that are not numbers are dropped, so "12, x,34"
            // gives [12, 34].
            val ids = intent.getStringExtra("notification_ids")
                ?.split(",")
                ?.mapNotNull { it.trim().toLongOrNull() }
                .orEmpty()
            intent.removeExtra("deep_link")
            intent.removeExtra("notification_ids")
            open(activity, deepLink)
            // Notifications are marked read only after navigation has started, only for a
            // signed-in user, and only when at least one id parsed.
            if (ids.isNotEmpty() && ShellApi.isSignedIn()) {
                activity.lifecycleScope.launch { NotificationsApi.markRead(ids) }
            }
            return
        }
        val isSend = intent.action == Intent.ACTION_SEND
        if (isSend) {
            // A shared stream is imported only when its display name or last path segment ends in
            // `.watch`, in any case; other shared content is ignored.
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
            if ((fileName(activity, uri) ?: "").endsWith(".watch", ignoreCase = true)) importWatch(activity, uri)
            return
        }
        if (intent.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Clearing the data makes a second pass over the same intent stop at the null check above.
        intent.data = null
        // Local file and content URIs are imported whatever their name. Web links are imported
        // only when the path ends in `.watch`, opened in-app only when the host is the site's
        // host, and otherwise ignored.
        when (uri.scheme) {
            "file", "content" -> importWatch(activity, uri)
            "http", "https" ->
                // A .watch link downloads + imports; a site URL routes in-app.
                if ((uri.path ?: "").endsWith(".watch", ignoreCase = true)) importWatch(activity, uri)
                else if (uri.host == "facesite.example") open(activity, uri.toString())
        }
    }

    fun open(activity: NativeShellActivity, link: String) {
        // Relative links are prefixed with the site's base URL, so "user/abc" becomes a site URL
        // with segments [user, abc] and opens the User("abc") screen.
        val uri = Uri.parse(if (link.startsWith("http")) link else "https://facesite.example/" + link.trimStart(*charArrayOf()))
        val segs = uri.pathSegments.toMutableList()
        // A leading segment found in LOCALES is dropped so that locale-prefixed and plain paths
        // match the same routes.
        if (segs.firstOrNull() in LOCALES) segs.removeAt(0)
        Log.d(TAG, "Opening: $segs")
        activity.setMenuOpen(false)

        val s0 = segs.getOrNull(0)
        val s1 = segs.getOrNull(1)
        val s2 = segs.getOrNull(2)

        // The branches are checked in order, so specific forms come before general ones. For
        // example, search/_ (colour search from the query) precedes search/<query>, and
        // feed/fresh-faces precedes feed/<slug>.
        when {
            s0 == null -> tab(activity, 0)
            (s0 == "watch" || s0 == "watchface") && s1 != null -> activity.lifecycleScope.launch {
                val face = ShellApi.faceById(s1)
                if (face != null && ShellApi.renderable(face)) push(activity, ShellScreen.Preview(face)) else browser(activity, uri)
            }
            s0 == "user" && s1 != null && s2 == "edit" -> signedIn(activity, ShellScreen.EditProfile)
            s0 == "user" && s1 != null && s2 == null -> push(activity, ShellScreen.User(s1))
            s0 == "search" && s1 == "_" -> push(activity, ShellScreen.Search(uri.getQueryParameter("colors")))
            s0 == "search" -> push(activity, ShellScreen.Search(query = s1))
            s0 == "category" && s1 != null -> push(activity, ShellScreen.Category(s1, title(s1)))
            s0 == "battles" && s1 == null -> push(activity, ShellScreen.Battles)
            s0 == "battles" && s1 == "leaderboard" -> push(activity, ShellScreen.BattlesLeaderboard)
            s0 == "battles" && s1 == "round" && s2 != null -> push(activity, ShellScreen.BattleRound(s2))
            // Routes that go through signedIn show the sign-in screen instead of the target when
            // no one is signed in.
            s0 == "notifications" -> signedIn(activity, ShellScreen.Notifications)
            s0 == "settings" && s1 == null -> push(activity, ShellScreen.Settings)
            s0 == "settings" && s1 == "notifications" -> push(activity, ShellScreen.NotificationPrefs)
            s0 == "account" -> signedIn(activity, ShellScreen.Account)
            s0 == "help" && s1 == null -> push(activity, ShellScreen.Help)
            // s1 cannot be null here because help with no second segment matched the previous
            // branch.
            s0 == "help" && s2 == null -> push(activity, ShellScreen.HelpArticle(s1!!))
            s0 == "rewards" -> push(activity, ShellScreen.Rewards)
            s0 == "following" -> signedIn(activity, ShellScreen.Following)
            s0 == "purchases" -> push(activity, ShellScreen.Purchases)
            s0 == "premium" || s0 == "upgrade" -> activity.setPaywall(PaywallRequest(null))
            s0 == "drops" -> tab(activity, 2)
            s0 == "explore" -> tab(activity, 1)
            s0 == "chart" -> tab(activity, 3)
            s0 == "studio" && s1 == null -> tab(activity, 4)
            // The Studio tab is shown at once, and the editor is pushed later only if a draft
            // matches.
            s0 == "studio" && s2 == "edit" -> {
                tab(activity, 4)
                activity.lifecycleScope.launch {
                    // A failure reading local drafts gives an empty list rather than cancelling
                    // the navigation.
                    val local = withContext(Dispatchers.IO) {
                        runCatching { StudioApi.localDrafts(activity) }.getOrDefault(emptyList())
                    }
                    // Remote drafts are fetched only when signed in. Cancellation is rethrown and
                    // other errors give an empty list. Remote drafts come first in the search, so
                    // a remote draft wins when both lists match s1 by id or publishedId. If
                    // nothing matches, no editor is pushed.
                    val remote = if (ShellApi.isSignedIn()) {
                        try {
                            StudioApi.drafts()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            emptyList()
                        }
                    } else emptyList()
                    (remote + local).firstOrNull { it.id == s1 || it.publishedId == s1 }
                        ?.let { push(activity, ShellScreen.StudioEditor(it)) }
                }
            }
            s0 == "collection" && s1 != null -> push(activity, ShellScreen.Grid(title(s1), GridSource.Collection(s1)))
            s0 == "feed" && s1 == "fresh-faces" -> push(activity, ShellScreen.Grid("Fresh Faces", GridSource.Fresh))
            s0 == "feed" && s1 != null -> push(activity, ShellScreen.Grid(title(s1), GridSource.Feed(s1)))
            s0 == "remixable" -> push(activity, ShellScreen.Grid("Remixable Watches", GridSource.Remixable))
            s0 == "signin" -> push(activity, ShellScreen.SignIn())
            s0 == "signup" -> push(activity, ShellScreen.SignIn(signUp = true))
            s0 == "device" && s1 == "select" -> push(activity, ShellScreen.DeviceSelect)
            // Put up the system location-permission dialog natively.
            s0 == "grant-location" -> activity.window.decorView.post { activity.permissions.request(true, false) }
            else -> browser(activity, uri) // Other paths fall back to the in-app browser.
        }
    }

    /**
     * Navigation is sent as a request to the activity rather than performed here.
     */
    private fun push(activity: NativeShellActivity, screen: ShellScreen) = activity.setScreenRequested(screen)
    private fun tab(activity: NativeShellActivity, index: Int) = activity.setTabRequested(index)

    /**
     * Pushes the screen when signed in; otherwise pushes the sign-in screen instead, and the
     * original target is not remembered.
     */
    private fun signedIn(activity: NativeShellActivity, screen: ShellScreen) {
        if (ShellApi.isSignedIn()) push(activity, screen) else push(activity, ShellScreen.SignIn())
    }

    /**
     * Keeps the path and query but forces https and the site's host, so an http link or a link
     * with a locale prefix still opens on the site.
     */
    private fun browser(activity: NativeShellActivity, uri: Uri) {
        InAppBrowser.open(activity, uri.buildUpon().scheme("https").authority("facesite.example").build().toString())
    }

    /**
     * Capitalises the first character of each piece of the slug and joins the pieces with single
     * spaces, for use as a screen title.
     */
    private fun title(slug: String): String = slug.split(*charArrayOf()).joinToString(" ") { w ->
        w.replaceFirstChar { it.uppercase() }
    }

    /** Download (http) or read (file/content) a `.watch`, unzip it into the cache, and push a
     *  LocalWatch screen with its name; shows a toast if that fails. */
    private fun importWatch(activity: NativeShellActivity, uri: Uri) {
        activity.lifecycleScope.launch {
            val result = try {
                Result.success(withContext(Dispatchers.IO) {
                    // One timestamp names both the copied archive and its extraction folder, so
                    // the two paths handed to LocalWatch belong together.
                    val stamp = System.currentTimeMillis()
                    val zip = File(activity.cacheDir, "nativeshell/local-$stamp.watch")
                    zip.parentFile?.mkdirs()
                    // Web URIs are downloaded over HttpURLConnection and disconnected even if the
                    // copy fails. Other URIs go through the content resolver, and a null stream
                    // throws, which ends up in the failure path.
                    when (uri.scheme) {
                        "http", "https" -> (URL(uri.toString()).openConnection() as HttpURLConnection).run {
                            try {
                                inputStream.use { input -> zip.outputStream().use { input.copyTo(it) } }
                            } finally {
                                disconnect()
                            }
                        }
                        else -> activity.contentResolver.openInputStream(uri)!!.use { input ->
                            zip.outputStream().use { input.copyTo(it) }
                        }
                    }
                    val dir = File(activity.cacheDir, "nativeshell/local-$stamp")
                    dir.mkdirs()
                    // Entries are written in stream order, and parent folders are created for
                    // files whose directory entry has not been seen.
                    ZipInputStream(zip.inputStream()).use { zipIn ->
                        while (true) {
                            val entry = zipIn.nextEntry ?: break
                            val f = File(dir, entry.name)
                            // An entry whose resolved path lies outside the extraction folder, for
                            // example one named with "../", is skipped rather than written.
                            if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue // Zip-slip
                            if (entry.isDirectory) f.mkdirs() else {
                                f.parentFile?.mkdirs()
                                f.outputStream().use { zipIn.copyTo(it) }
                            }
                        }
                    }
                    val doc = StudioDoc.load(dir)
                    // The name falls back from the document's name, to the file name without its
                    // last extension ("Sunset.v2.watch" gives "Sunset.v2"), to a fixed default.
                    // Blank values are skipped at each step.
                    val name = doc.root["name"]?.takeIf { it.isNotBlank() }
                        ?: fileName(activity, uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
                        ?: "Imported Watch"
                    ShellScreen.LocalWatch(zip.path, dir.path, doc.root["shape"]?.takeIf { it.isNotBlank() }.orEmpty(), name)
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // This runs back on lifecycleScope's main dispatcher, so the toast and the screen
            // request happen on the UI thread.
            result.onSuccess { activity.setScreenRequested(it) }
                .onFailure {
                    Log.e(TAG, "Couldn't open .watch $uri", it)
                    Toast.makeText(activity, "Couldn't open that watch file", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * For content URIs, the display name is read from the resolver. Any query error is swallowed,
     * and the method then falls back to the URI's last path segment, which may be null.
     */
    internal fun fileName(activity: NativeShellActivity, uri: Uri): String? {
        if (uri.scheme == "content") {
            runCatching {
                activity.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // This return leaves fileName directly, skipping the fallback, when the first
                    // row has a display-name column.
                    if (c.moveToFirst() && i >= 0) return c.getString(i)
                }
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Holds the first-segment values that open strips before matching routes.
     */
    private val LOCALES = setOf("", "", "", "", "", "", "")
}
