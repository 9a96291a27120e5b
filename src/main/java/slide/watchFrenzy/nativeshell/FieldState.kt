package slide.watchFrenzy.nativeshell

/** Status of a saved field: none, being checked, valid or invalid. */
enum class FieldState { None, Checking, Ok, Bad }
