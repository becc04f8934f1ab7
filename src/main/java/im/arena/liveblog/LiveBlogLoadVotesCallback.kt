/*
 * Stores the loaded votes on the live score adapter, then submits the score list with a runnable
 * that starts live score streaming for the held autoScore and eventId.
 */
package im.arena.liveblog

import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes

internal class LiveBlogLoadVotesCallback(
    val blog: LiveBlog,
    private val scorerList: List<Scores>?,
    val autoScore: Boolean?,
    val eventId: String?
) : Function1<Votes, Unit> {

    override fun invoke(votes: Votes) {
        blog.liveBlogAdapterLiveScore.votes = votes
        blog.liveBlogAdapterLiveScore.submitList(scorerList, LiveBlogLoadVotesRunnable(this))
    }
}
