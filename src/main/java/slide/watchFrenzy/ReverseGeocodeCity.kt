package slide.watchFrenzy

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log

import java.util.Locale

/**
 * Reverse-geocode to a place name:
 * prefer [Address.getLocality], then [Address.getSubAdminArea], then [Address.getAdminArea].
 * Returns an empty string when nothing is found or the lookup fails.
 */
suspend fun PhoneDataPublisher?.reverseGeocodeCity(context: Context, lat: Double, lon: Double): String {
    // Any lookup exception, including I/O failure, is logged and yields an empty string.
    return try {
        // Without a geocoder backend, return empty rather than attempting a lookup.
        if (!Geocoder.isPresent()) return ""
        // Ask for English place names regardless of the device locale.
        val geocoder = Geocoder(context, Locale.ENGLISH)
        // Only one result is requested; a null list means no match.
        val addrs = geocoder.getFromLocation(lat, lon, 1) ?: return ""
        // Blank fields are skipped so the next fallback field is tried.
        addrs.firstOrNull()?.let { addr ->
            addr.locality?.takeIf { it.isNotBlank() }
                ?: addr.subAdminArea?.takeIf { it.isNotBlank() }
                ?: addr.adminArea?.takeIf { it.isNotBlank() }
        }.orEmpty()
    } catch (e: Exception) {
        Log.d("dd", "PhoneDataPublisher: reverseGeocode failed ${e.message}")
        ""
    }
}
