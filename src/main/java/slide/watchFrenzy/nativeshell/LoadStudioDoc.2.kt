package slide.watchFrenzy.nativeshell

import java.io.File

// Loads the doc directory into a StudioDoc.
private suspend fun loadStudioDoc(doc: File): StudioDoc = StudioDoc.load(doc)
