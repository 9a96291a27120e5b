/*
 * Fetches a face's details, then installs the face only when context is the shell activity.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context

import java.util.concurrent.CancellationException

suspend fun installFace(context: Context, face: Face) {
    // Cancellation is rethrown; any other failure leaves detail null and the install goes ahead
    // without it.
    val detail = try { ShellApi.detail(face.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    (context as? NativeShellActivity)?.let { ShellInstaller.install(it, face, detail) }
}
