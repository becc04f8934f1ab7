/*
 * Writes a user's team vote to Firestore and recounts an event's votes from all of its vote
 * documents. sendVote upserts the user's document and, once the write succeeds, runs loadVotes and
 * passes on only the stats. loadVotes queries every vote of the event and derives the user's
 * choice, the total and each team's share. Both methods take the event id and the unique event id,
 * and use the unique one when it is present.
 */
package im.arena.realtimedata.repository

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import im.arena.realtimedata.model.PlayerStats
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.TotalVote
import im.arena.realtimedata.model.Votes

/**
 * Team votes, kept in the votes collection: one document a user and event, keyed by the event's
 * unique id (else its id), so that a later vote replaces the earlier one.
 */
class VoteRepository {

    fun sendVote(
        player: PlayerVote,
        eventId: String?,
        uniqueEventId: String?,
        matchId: String?,
        userId: String,
        success: (TotalVote) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        val voteEventId = voteEventId(eventId, uniqueEventId)
        val vote = hashMapOf("eventId" to voteEventId, "matchId" to matchId, "userId" to userId, "vote" to player.status)

        FirebaseFirestore.getInstance()
            .collection("votes")
            .document("${voteEventId}_$userId")
            .set(vote, SetOptions.merge())
            .addOnSuccessListener {
                // loadVotes always builds stats, so the non-null assertion holds whenever the
                // reload succeeds. A failed reload goes to the same failure callback as a failed
                // write.
                loadVotes(eventId, uniqueEventId, userId, success = { votes -> success(votes.stats!!) }, failure = failure)
            }
            .addOnFailureListener { failure(it) }
    }

    /**
     * The user's vote and the event's stats: each team's count and its share of the total in
     * percent.
     */
    fun loadVotes(
        eventId: String?,
        uniqueEventId: String?,
        userId: String,
        success: (Votes) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        FirebaseFirestore.getInstance()
            .collection("votes")
            .whereEqualTo("eventId", voteEventId(eventId, uniqueEventId))
            .get()
            .addOnSuccessListener {
                val votes = it.documents
                // sendVote writes one document per user, so the first match is that user's vote.
                // No match leaves userVote null.
                val userVote = votes.firstOrNull { vote -> vote.data?.get("userId") == userId }

                success(
                    Votes(
                        userVote = userVote?.data?.get("vote") as String?,
                        stats = TotalVote(
                            total = votes.size,
                            player1 = stats(votes, PlayerVote.PLAYER_A),
                            player2 = stats(votes, PlayerVote.PLAYER_B)
                        )
                    )
                )
            }
            .addOnFailureListener { failure(it) }
    }

    private fun voteEventId(eventId: String?, uniqueEventId: String?) = uniqueEventId ?: eventId ?: ""

    private fun stats(votes: List<DocumentSnapshot>, player: PlayerVote): PlayerStats {
        val count = votes.count { it.data?.get("vote") == player.status }

        // One vote out of three gives 33.33 percent. With no votes the share is 0 instead of
        // dividing by zero.
        return PlayerStats(count = count, percentage = if (votes.isEmpty()) 0F else count * 100F / votes.size)
    }
}
