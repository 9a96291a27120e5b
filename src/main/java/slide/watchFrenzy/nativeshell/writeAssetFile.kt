/*
 * Writes text to a named file in the directory's images subfolder, creating the subfolder first.
 */
package slide.watchFrenzy.nativeshell

import java.io.File

internal fun writeAssetFile(dir: File, name: String, text: String) {
    File(dir, "images").mkdirs()
    File(dir, "images/$name").writeText(text)
}
