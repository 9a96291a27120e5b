/*
 * Ignores the nullable receiver and passes the URL to PhoneDataPublisher.fetchAndShrinkLogo.
 */
package slide.watchFrenzy

suspend fun PhoneDataPublisher?.fetchOppImageBytes(oppImageUrl: String): ByteArray? =
    PhoneDataPublisher.fetchAndShrinkLogo(oppImageUrl)
