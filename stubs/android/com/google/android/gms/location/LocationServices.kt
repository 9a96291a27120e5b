// Stand-in for fused location (play-services-location): no location service is here. The last
// location is the one a test set with setMockLocation, or a run's system property
// watchfrenzy.location ("lat,lon"); otherwise none (null).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient()
}

class FusedLocationProviderClient internal constructor() {
    val lastLocation: Task<Location?> get() = Tasks.forResult(mock ?: fromSetting())

    /**
     * Works without setMockMode, which the real client needs first.
     */
    fun setMockLocation(location: Location?): Task<Void> { mock = location; return Tasks.forResult(null) }

    private fun fromSetting() = System.getProperty("watchfrenzy.location")?.split(",")?.let { (lat, lon) ->
        Location("fused").apply { latitude = lat.toDouble(); longitude = lon.toDouble() }
    }

    private companion object { @Volatile var mock: Location? = null }
}
