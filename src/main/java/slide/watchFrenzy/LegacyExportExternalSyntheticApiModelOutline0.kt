/*
 * Exposes the NotificationChannel and ExifInterface constructors as plain functions that pass
 * their arguments straight through.
 */
package slide.watchFrenzy

import android.app.NotificationChannel
import android.media.ExifInterface
import java.io.InputStream

internal object LegacyExportExternalSyntheticApiModelOutline0 {
    /**
     * Arguments map in order to the channel id, its user-visible name and its importance level.
     */
    fun newNotificationChannel(string: String, charSequence: CharSequence, i: Int) = NotificationChannel(string, charSequence, i)
    fun newExifInterface(inputStream: InputStream) = ExifInterface(inputStream)
    fun reserved() = Unit
    fun reserved1() = Unit
}
