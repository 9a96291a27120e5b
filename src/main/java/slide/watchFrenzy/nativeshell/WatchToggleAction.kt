/*
 * Builds a no-argument click lambda that calls toggleWatch with selected, face.id and onChange.
 */
package slide.watchFrenzy.nativeshell

private fun watchToggleAction(face: Face, selected: List<String>, onChange: (List<String>) -> Unit) =
  { toggleWatch(selected, face.id, onChange) }
