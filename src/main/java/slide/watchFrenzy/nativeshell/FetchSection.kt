/*
 * Pairs a section id with its feed, without any null handling.
 */
package slide.watchFrenzy.nativeshell

internal suspend fun fetchSection(id: String): Pair<String, Pair<String, List<Face>>> =
    id to ShellApi.feed(id)
