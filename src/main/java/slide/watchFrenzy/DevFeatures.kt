package slide.watchFrenzy

// Dev-only feature flags - ALL MUST BE FALSE FOR RELEASE
object DevFeatures {
    /**
     * Being const, these are inlined where read, so branches guarded by them are resolved at
     * compile time.
     */
    const val forceVIP = false
    const val skipOnboarding = false
    const val useTestServer = false
    const val forceFree = false
    const val fakePurchase = false
    const val injectLegacyData = false
    const val testNotifications = false
    const val viewProtected = false
    const val verboseLogging = false

    /**
     * A getter, so the URL is built on each read; useTestServer is not consulted here. The system
     * property watchfrenzy.serverURL points it elsewhere (the backend replacement in stubs/).
     */
    val serverURL: String
        get() = System.getProperty("watchfrenzy.serverURL") ?: "https://watchserver.example"
}
