package slide.watchFrenzy.nativeshell

/** Purchased packs and faces. */
private data class Purchases(val packs: List<FaceRowData>, val faces: List<Face>)
