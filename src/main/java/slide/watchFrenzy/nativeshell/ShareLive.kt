/*
 * Bundles an image file and a folder with export and save callbacks.
 */
package slide.watchFrenzy.nativeshell

import java.io.File

class ShareLive(
    val image: File,
    val folder: File,
    val onExport: () -> Unit,
    val onSave: () -> Unit,
)
