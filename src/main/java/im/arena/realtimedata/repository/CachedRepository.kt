/*
 * Reads one event document from Firestore, a single time. It hands the mapped Live to success, or
 * hands the cause to failure.
 */
package im.arena.realtimedata.repository

import com.google.firebase.firestore.FirebaseFirestore
import im.arena.realtimedata.model.Live

class CachedRepository {
    /**
     * Reads the event of publishers/{publisherSlug}/events/{eventId}. A missing document or a read
     * error goes to failure.
     */
    fun load(publisherSlug: String?, eventId: String?, success: (Live) -> Unit, failure: (Throwable) -> Unit) {
        FirebaseFirestore.getInstance()
            .collection("publishers")
            .document(publisherSlug ?: "")
            .collection("events")
            .document(eventId ?: "")
            .get()
            .addOnSuccessListener {
                // toObject gives null for a document that does not exist, and that case is
                // reported to failure as not found.
                val live = it.toObject(Live::class.java)

                if (live == null) failure(Throwable("Event $eventId not found!")) else success(live)
            }
            .addOnFailureListener { failure(it) }
    }
}
