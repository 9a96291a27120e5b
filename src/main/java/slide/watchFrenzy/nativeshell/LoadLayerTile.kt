package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import java.io.File

/** Layer tile bitmap for [solo] in [dir], from [StudioTileCache]. */
internal suspend fun loadLayerTile(dir: File, solo: String): Bitmap? =
    StudioTileCache.get(dir, solo)
