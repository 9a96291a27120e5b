package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Semaphore

/**
 * A small pool of [ExoPlayer]s. Players are created on demand and handed out;
 * recycled players go back to the pool stopped rather than being released.
 */
object VideoPool {
    private const val MAX_PLAYERS = 10

    @Volatile private var cache: SimpleCache? = null
    private val slots = Semaphore(MAX_PLAYERS)
    private val idle = ArrayDeque<ExoPlayer>()

    private fun sourceFactory(context: Context): DefaultMediaSourceFactory {
        // Double-checked creation so only one cache is built for the directory; the volatile field
        // makes the first check see a finished instance.
        val cache = cache ?: synchronized(this) {
            // LRU eviction caps the on-disk cache at 200 MiB (200 × 1024 × 1024 bytes).
            cache ?: SimpleCache(
                File(context.cacheDir, "face-videos"),
                LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024),
                StandaloneDatabaseProvider(context),
            ).also { cache = it }
        }
        val cached = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
        return DefaultMediaSourceFactory(DefaultDataSource.Factory(context, cached))
    }

    /** Suspends while [MAX_PLAYERS] players are handed out. */
    suspend fun acquire(context: Context): ExoPlayer {
        // The permit is taken before reuse or creation, so at most ten players are out at once;
        // every acquire must be paired with one recycle.
        slots.acquire()
        // Reused players keep the muted, repeat-all settings applied when they were built.
        idle.removeFirstOrNull()?.let { return it }
        return ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(sourceFactory(context.applicationContext))
            .build()
            .apply {
                volume = 0f // muted
                repeatMode = Player.REPEAT_MODE_ALL
            }
    }

    /** Stops [player] and makes it available to the next caller. */
    fun recycle(player: ExoPlayer) {
        // Stopping and clearing before the permit is released hands the next caller an empty
        // player.
        player.stop()
        player.clearMediaItems()
        idle.addLast(player)
        slots.release()
    }
}
