/*
 * Turns a stored sort name into a Firestore query direction in two steps.
 */
package im.arena.realtimedata.model

import com.google.firebase.firestore.Query

/**
 * The play-by-play sort that an event's pbpSort names; an unknown or missing one sorts newest
 * first.
 */
enum class OrderBy(private val direction: Query.Direction) {
    NEWEST(Query.Direction.DESCENDING),
    OLDEST(Query.Direction.ASCENDING);

    companion object {
        /**
         * Matches names ignoring case, so "oldest" gives OLDEST, whose direction is ASCENDING.
         * Null or any unmatched name gives NEWEST.
         */
        fun normalize(orderBy: String?) = values().firstOrNull { it.name.equals(orderBy, ignoreCase = true) } ?: NEWEST

        fun normalize(orderBy: OrderBy) = orderBy.direction
    }
}
