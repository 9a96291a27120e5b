package slide.watchFrenzy.nativeshell

/** A watch/device discovered via sync. */
data class SyncedWatch(val id: String, val title: String, val shape: String) {
    /**
     * A new Face is built on every read, with 0 and null for fields sync does not supply.
     */
    val face: Face get() = Face(id, title, shape, 0, null)
}
