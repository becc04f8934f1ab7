/*
 * Shows each Scores as a live score card and binds it together with the event and the votes held
 * on the adapter. Cards are matched by matchId and rebound when any field of their Scores changes.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes

/**
 * The live score header: one card a Scores, with the event's votes.
 */
class LiveBlogAdapterLiveScore(private val receiver: LiveBlogCallback) :
    ListAdapter<Scores, LiveBlogViewHolderSimpleLiveScore>(ScoresDiff) {

    /**
     * Read only when a card binds. Assigning votes or calling setLive does not rebind cards
     * already shown, because the diff compares Scores alone.
     */
    var votes: Votes? = null
    private var live: Live? = null

    fun setLive(live: Live) {
        this.live = live
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LiveBlogViewHolderSimpleLiveScore(
        LayoutInflater.from(parent.context).inflate(R.layout.live_blog_view_holder_simple_live_score, parent, false),
        receiver
    )

    override fun onBindViewHolder(holder: LiveBlogViewHolderSimpleLiveScore, position: Int) {
        holder.bind(getItem(position), live, votes)
    }

    private object ScoresDiff : DiffUtil.ItemCallback<Scores>() {
        override fun areItemsTheSame(oldItem: Scores, newItem: Scores) = oldItem.matchId == newItem.matchId
        override fun areContentsTheSame(oldItem: Scores, newItem: Scores) = oldItem == newItem
    }
}
