/*
 * After a vote for team A succeeds, copies the server totals into the live score adapter's votes,
 * marks the user's vote as player A and redraws the row at position. The team-vote event is
 * tracked either way, with team A's id.
 */
package im.arena.liveblog

import im.arena.analytics.Analytics
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.TotalVote

internal class LiveBlogTeamAVoteCallback(
    private val blog: LiveBlog,
    private val position: Int,
    private val scores: Scores?
) : Function1<TotalVote, Unit> {

    override fun invoke(totalVote: TotalVote) {
        val votes = blog.liveBlogAdapterLiveScore.votes

        // With no votes loaded, nothing is updated or redrawn, but tracking still runs.
        if (votes != null) {
            votes.userVote = PlayerVote.PLAYER_A.status
            // A null stats turns every figure write into a no-op through the safe calls.
            votes.stats?.total = totalVote.total
            // Both teams' figures and the total take the server values. Missing figures become 0
            // and 0.0.
            votes.stats?.player1?.count = totalVote.player1?.count ?: 0
            votes.stats?.player1?.percentage = totalVote.player1?.percentage ?: 0.0F
            votes.stats?.player2?.count = totalVote.player2?.count ?: 0
            votes.stats?.player2?.percentage = totalVote.player2?.percentage ?: 0.0F

            blog.liveBlogAdapterLiveScore.notifyItemChanged(position)
        }

        Analytics.instance().track(
            LiveBlog.TEAM_VOTED, hashMapOf(
                LiveBlog.TEAM_ID to (scores?.teamA?.id ?: "")
            )
        )
    }
}
