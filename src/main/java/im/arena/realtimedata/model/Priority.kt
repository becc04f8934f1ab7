/*
 * The Firestore direction for post priority; DESCENDING is the only choice.
 */
package im.arena.realtimedata.model

import com.google.firebase.firestore.Query

enum class Priority(private val direction: Query.Direction) {
    DESCENDING(Query.Direction.DESCENDING);

    companion object {
        fun normalize(priority: Priority) = priority.direction
    }
}
