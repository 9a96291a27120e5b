/*
 * Defines the closed set of editor sheets; each variant carries only the values its sheet needs,
 * such as a label, a key and the current value, or an add option.
 */
package slide.watchFrenzy.nativeshell

/**
 * Because the interface is sealed, an exhaustive when over a sheet must handle every variant
 * declared here.
 */
internal sealed interface EditorSheet {
    /**
     * open is optional and stays null unless it is passed.
     */
    data class ListEdit(val label: String, val key: String, val spec: String, val current: String, val open: Int? = null) : EditorSheet
    data object Frames : EditorSheet
    data object IconPick : EditorSheet
    data class SegChange(val kind: String) : EditorSheet
    data class Choice(val label: String, val key: String, val current: String) : EditorSheet
    data class Align(val current: String) : EditorSheet
    data class Fonts(val key: String, val current: String) : EditorSheet
    data class Segments(val kind: String) : EditorSheet
    data class Formula(val label: String, val key: String, val current: String) : EditorSheet
    data class Pick(val kind: String, val option: StudioAddOption) : EditorSheet
    data class SeriesType(val option: StudioAddOption) : EditorSheet
    data object Components : EditorSheet
    data class Assets(val kind: String, val option: StudioAddOption) : EditorSheet
    data class ChartSource(val option: StudioAddOption, val chartType: String) : EditorSheet
    data class Faces(val option: StudioAddOption) : EditorSheet
}
