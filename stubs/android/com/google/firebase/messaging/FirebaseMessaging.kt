// Stand-in for Firebase Cloud Messaging: no push service is here. It hands out one token per process
// and keeps the topics the app subscribes to (topics), so a run or test can read them back.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Always succeeds; FCM's token request can fail offline.
     */
    val token: Task<String> get() = Tasks.forResult(TOKEN)
    /** The topics subscribed to now. */
    val topics: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun subscribeToTopic(topic: String): Task<Void> { topics.add(topic); return Tasks.forResult(null) }
    fun unsubscribeFromTopic(topic: String): Task<Void> { topics.remove(topic); return Tasks.forResult(null) }

    companion object {
        private val TOKEN = "standin-" + UUID.randomUUID()
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
