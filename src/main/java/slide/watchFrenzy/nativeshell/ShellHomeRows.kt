package slide.watchFrenzy.nativeshell

// Shared holder for the home screen's shelf rows.
object ShellHomeRows {
    /**
     * Replaced as a whole list rather than mutated, so readers see either the old rows or the new
     * ones.
     */
    @Volatile var rows: List<FaceRowData> = emptyList()
}
