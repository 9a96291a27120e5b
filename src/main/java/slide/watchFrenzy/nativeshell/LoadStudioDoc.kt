/*
 * Suspending wrapper that loads a StudioDoc from the given directory.
 */
package slide.watchFrenzy.nativeshell

import java.io.File

private suspend fun loadStudioDoc(dir: File): StudioDoc = StudioDoc.load(dir)
