package slide.watchFrenzy

import org.json.JSONObject

suspend fun PhoneDataPublisher?.fetchWeatherForecast(
    lat: String,
    lon: String,
): JSONObject? =
    PhoneDataPublisher.fetchYrForecastNormalized(lat.toDouble(), lon.toDouble())
