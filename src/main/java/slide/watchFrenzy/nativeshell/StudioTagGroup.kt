/*
 * Named tag group with an icon; StudioTagSupport matches each tag's first string against
 * unsupported ids.
 */
package slide.watchFrenzy.nativeshell

import kotlin.Pair

data class StudioTagGroup(val name: String, val icon: String, val tags: List<Pair<String, String>>)
