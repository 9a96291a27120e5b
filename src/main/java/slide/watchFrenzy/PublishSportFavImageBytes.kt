/*
 * Ignores the nullable receiver and passes the URL to PhoneDataPublisher.fetchAndShrinkLogo.
 */
package slide.watchFrenzy

suspend fun PhoneDataPublisher?.fetchFavImageBytes(favImageUrl: String): ByteArray? =
    PhoneDataPublisher.fetchAndShrinkLogo(favImageUrl)
