/*
 * Publishes one component of a studio doc to the component library. It then clears the exporting
 * marker and confirms with a toast.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import java.io.File

private suspend fun publishComponent(doc: StudioDoc, file: File, i: Int, exportingComponent: MutableState<Int?>, toast: MutableState<String>, title: String, listing: StudioPublishApi.Listing) {
    StudioComponentsApi.publish(doc, file, i, title, listing.description, listing.tags)
    setExportingComponent(exportingComponent, null)
    setToast(toast, "Published to the component library")
}
