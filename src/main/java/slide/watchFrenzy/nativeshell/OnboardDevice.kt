package slide.watchFrenzy.nativeshell

/** A watch model the user can pick: the backend's short id, its display name and its rank among
 *  the most popular, or null when it is not ranked. */
data class OnboardDevice(val id: String, val name: String, val popular: Int?)
