package slide.watchFrenzy.nativeshell

/** Check state: whether a check is running and its result (null while unknown). */
internal data class Status(val checking: Boolean, val available: Boolean?, val showOk: Boolean = true)
