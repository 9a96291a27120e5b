package slide.watchFrenzy.nativeshell

// In-memory votes and predictions for battles.
private object BattleLocal {
    /**
     * Keyed by battle id, then match slot, to the chosen side; lost on process exit.
     */
    val votes = mutableMapOf<String, MutableMap<Int, String>>()
    val predictions = mutableMapOf<String, String>()
}
