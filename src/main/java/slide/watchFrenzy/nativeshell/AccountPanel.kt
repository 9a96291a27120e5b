package slide.watchFrenzy.nativeshell

/** Account type labels for the profile header. */
internal object AccountPanel {
    /** The first badge as a title ("top-designer" -> "Top Designer"); "User" when there is none. */
    fun typeLabel(badges: List<String>?): String =
        badges?.firstOrNull { it.isNotBlank() }
            ?.split('-', '_', ' ')?.filter { it.isNotEmpty() }
            ?.joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            ?: "User"
}
