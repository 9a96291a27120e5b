package slide.watchFrenzy.nativeshell

/** Implemented by an Application that keeps a live connection per user, so a removed user is dropped from it. */
interface JunonEntry {
    /**
     * Takes the id of the removed user, whose live connection is then dropped.
     */
    fun disconnectUser(userId: String)
}
