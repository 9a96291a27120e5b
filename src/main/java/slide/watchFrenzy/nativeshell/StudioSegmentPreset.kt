/*
 * Holds one segment preset with its source, width, height and nested segment lists.
 */
package slide.watchFrenzy.nativeshell

data class StudioSegmentPreset(val id: String, val kind: String, val name: String, val src: String, val width: Int, val height: Int, val segments: List<List<String>>)
