package slide.watchFrenzy.nativeshell

import android.content.Context
import kotlinx.coroutines.CancellationException

/**
 * The paywall marquee's faces, as the file names of their images (`<id>.webp`): the most popular
 * faces, kept in preferences so the next paywall shows them at once.
 */
internal object PaywallFaces {
    private const val PREFS = "paywall_faces"
    private const val KEY = "files"

    /**
     * A missing key gives an empty list; blank pieces are dropped.
     */
    fun cached(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.split(',')?.filter { it.isNotBlank() }.orEmpty()

    /** Fetches the current list and caches it; null when the fetch fails or finds none. */
    suspend fun refresh(context: Context): List<String>? {
        val files = try {
            ShellApi.faceList("api/watches/new?device=wear&limit=40&clean=1&sort=popular")
                .filter { ShellApi.renderable(it) }.map { "${it.id}.webp" }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        // An empty result leaves the cached list as it was.
        if (files.isEmpty()) return null
        // Stored comma-joined, the form cached() splits; apply() writes in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, files.joinToString(",")).apply()
        return files
    }
}
