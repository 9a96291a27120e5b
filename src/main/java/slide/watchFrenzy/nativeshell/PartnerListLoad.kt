package slide.watchFrenzy.nativeshell

// The partner ids from ShellApi.
private suspend fun loadPartnerIds(): Set<String> = ShellApi.partnerIds()
