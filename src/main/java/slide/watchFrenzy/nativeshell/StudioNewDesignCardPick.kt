package slide.watchFrenzy.nativeshell

/**
 * Click action of a new-design card: builds the card's `StudioDraft` and hands it to
 * `onPick`.
 */
internal fun studioNewDesignCardPick(onPick: (StudioDraft) -> Unit, c: StudioNewDesign.Card): () -> Unit = {
  onPick(StudioNewDesign.draft(c.id))
}
