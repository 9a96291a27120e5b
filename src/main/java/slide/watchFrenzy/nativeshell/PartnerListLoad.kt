package slide.watchFrenzy.nativeshell

// The partner ids from ShellApi.
internal suspend fun profilePartnerListItems(): Set<String> = ShellApi.partnerIds()
