package slide.watchFrenzy.nativeshell

/** Purchased packs and faces. */
internal data class Purchases(val packs: List<FaceRowData>, val faces: List<Face>)
