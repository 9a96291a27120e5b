/*
 * Holds one titled row of faces; the see-all source and wfotw may be null.
 */
package slide.watchFrenzy.nativeshell

data class FaceRowData(
    val title: String,
    val faces: List<Face>,
    val seeAll: GridSource?,
    val wfotw: Wfotw? = null,
)
