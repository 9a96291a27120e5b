/*
 * Immutable XML-like element tree with attribute lookup, copy-on-write attribute edits and
 * serialisation to indented XML text. Keys prefixed "Ambient." go to a child named Ambient, which
 * with creates on demand and drops once it has no attributes.
 */
package slide.watchFrenzy.nativeshell

data class XNode(val name: String, val attrs: List<Pair<String, String>>, val children: List<XNode> = emptyList(), val text: String = "") {

	/**
	 * Get an attribute's value.
	 * Prefix with "Ambient." to get from the Ambient node.
	 */
	operator fun get(key: String): String? {
		if (key.startsWith("Ambient.")) {
			return children.firstOrNull { it.name == "Ambient" }?.get(key.removePrefix("Ambient."))
		} else {
			return attrs.firstOrNull { it.first == key }?.second
		}
	}

	/**
	 * Copy this node with an attribute set.
	 * Prefix with "Ambient." to set in the Ambient node.
	 */
	fun with(key: String, value: String?): XNode {
		if (key.startsWith("Ambient.")) {
			val keypart = key.removePrefix("Ambient.")
			val currentAmbient = children.firstOrNull { it.name == "Ambient" }
			// Recursive call with the bare key, starting from an empty Ambient node when none
			// exists.
			val newAmbient = (currentAmbient ?: XNode("Ambient", emptyList())).with(keypart, value)
			val newChildren = children.filter { it.name != "Ambient" }
			// Ambient is removed and re-appended, so it moves to the end of children.
			return copy(
				children = if (newAmbient.attrs.isNotEmpty()) newChildren + newAmbient else newChildren
			)
		} else {
			val index = attrs.indexOfFirst { it.first == key }
			val newAttrs = attrs.toMutableList()
			// Null removes the key, an existing key keeps its position, and new keys go last.
			if (value == null) {
				if (index >= 0) newAttrs.removeAt(index)
			} else if (index >= 0) {
				newAttrs[index] = (key to value)
			} else {
				newAttrs.add((key to value))
			}
			return copy(
				attrs = newAttrs
			)
		}
	}

	fun xml(indent: String = ""): String {
		val attrXml = attrs.joinToString("") { (k, v) -> " $k=\"${escapeXml(v)}\"" }

		val trimmedText = text.trim()
		// Whitespace-only text counts as empty, so such a node prints self-closing, e.g. <a
		// x="1"/>.
		if (children.isEmpty() && trimmedText.isEmpty()) {
			return "$indent<$name$attrXml/>"
		} else {
			val sb = StringBuilder()
			sb.append("$indent<$name$attrXml>")
			if (trimmedText.isNotEmpty()) sb.append(escapeXml(trimmedText))
			if (children.isNotEmpty()) {
				sb.append("\n")
				sb.append(children.joinToString("\n") { it.xml(indent + "    ") })
				sb.append("\n$indent")
			}
			sb.append("</$name>")
			return sb.toString()
		}
	}

	private fun escapeXml(s: String): String {
		// & must be replaced first, or the & in later entities would be escaped again.
		return s.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;")
			.replace("\n", "&#10;")
	}
}
