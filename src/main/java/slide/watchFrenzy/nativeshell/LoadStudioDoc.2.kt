package slide.watchFrenzy.nativeshell

import java.io.File

// Loads the doc directory into a StudioDoc.
private suspend fun loadStudioDoc(dir: File): StudioDoc = StudioDoc.load(dir)
