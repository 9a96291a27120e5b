package slide.watchFrenzy.nativeshell

import java.net.URL

/** The face's bitmap: the large WebP first, the thumbnail as a fallback. */
internal fun loadFaceBytes(face: Face): ByteArray? =
    runCatching {
        // Any failure, such as a network error or a missing file, yields null and falls through to
        // the thumbnail. If both fail, the result is null.
        URL("https://cdn.facestore.example/watches/" + face.id + "_large.webp").readBytes()
    }.getOrNull()
        ?: runCatching { URL(face.thumbUrl).readBytes() }.getOrNull()
