/*
 * Suspends on freeStrip and hands back its face row, or null, unchanged.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context

internal suspend fun freeStripLoader(context: Context): FaceRowData? = freeStrip(context)
