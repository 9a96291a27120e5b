/*
 * Pairs a personal feed with its id; null feed gives null.
 */
package slide.watchFrenzy.nativeshell

internal suspend fun fetchPersonalSection(id: String): Pair<String, Pair<String, List<Face>>>? =
    ShellApi.feedOrNull(id)?.let { id to it }
