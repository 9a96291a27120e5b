/*
 * Ignores the receiver and forwards both nullable ids to PhoneDataPublisher.fetchSportJson.
 */
package slide.watchFrenzy

import org.json.JSONObject

suspend fun PhoneDataPublisher?.fetchSportJsonFor(
    fixtureId: String?,
    favId: String?
): JSONObject? =
    PhoneDataPublisher.fetchSportJson(fixtureId, favId)
