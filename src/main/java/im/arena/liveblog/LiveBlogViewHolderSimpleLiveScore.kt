/*
 * Shows a live-blog list row as a score card: bind copies team data from Scores, vote stats from
 * Votes and the voting switch from Live into the card, then calls build. Card clicks reach the
 * optional callback with the row position.
 */
package im.arena.liveblog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.arena.livescorecard.SimpleLiveScoreCard
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes

class LiveBlogViewHolderSimpleLiveScore(view: View, private val liveBlogCallback: LiveBlogCallback?) :
    RecyclerView.ViewHolder(view), View.OnClickListener {
    private val simpleLiveScore: SimpleLiveScoreCard = view.findViewById(R.id.live_blog_view_holder_simple_live_score)

    init {
        // Registers this holder as the card's click handler, so every tap on the card ends in
        // onClick.
        simpleLiveScore.click(this)
    }

    fun bind(scores: Scores, live: Live?, votes: Votes?) {
        val playerVote = PlayerVote.safeValueOf(votes?.userVote)
        simpleLiveScore.teamAId(scores.teamA?.id)
        simpleLiveScore.teamAPhoto(scores.teamA?.image)
        simpleLiveScore.teamAAbbreviation(scores.teamA?.abbreviation)
        simpleLiveScore.teamAScore(scores.teamA?.score)
        // Vote stats for player1 feed team A and player2 feed team B.
        simpleLiveScore.teamAPercentage(votes?.stats?.player1?.percentage)
        simpleLiveScore.teamACount(votes?.stats?.player1?.count)
        simpleLiveScore.teamBId(scores.teamB?.id)
        simpleLiveScore.teamBPhoto(scores.teamB?.image)
        simpleLiveScore.teamBAbbreviation(scores.teamB?.abbreviation)
        simpleLiveScore.teamBScore(scores.teamB?.score)
        simpleLiveScore.teamBPercentage(votes?.stats?.player2?.percentage)
        simpleLiveScore.teamBCount(votes?.stats?.player2?.count)
        simpleLiveScore.enableVote(live?.eventInfo?.voting)
        // Both flags compare against a single parsed vote, so at most one team shows as voted.
        simpleLiveScore.teamAVoted(playerVote == PlayerVote.PLAYER_A)
        simpleLiveScore.teamBVoted(playerVote == PlayerVote.PLAYER_B)
        simpleLiveScore.totalVote(votes?.stats?.total)
        // Called after every setter, so the card renders with all values set in this bind.
        simpleLiveScore.build()
    }

    override fun onClick(view: View?) {
        // With a null callback the click is dropped.
        liveBlogCallback?.onItemClick(view, bindingAdapterPosition)
    }
}
