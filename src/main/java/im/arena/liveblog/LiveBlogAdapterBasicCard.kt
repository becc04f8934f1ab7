/*
 * Lists play-by-play posts as poll cards or basic cards and passes the receiver to each holder for
 * its clicks. The layout id doubles as the view type, so onCreateViewHolder inflates whatever type
 * it is given and picks the holder class from it. DiffUtil matches posts by key and rebinds a post
 * when any of its fields differs.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Posts

/**
 * The play-by-play posts: the poll card for a post with a poll, else the basic card.
 */
class LiveBlogAdapterBasicCard(private val receiver: LiveBlogCallback) :
    ListAdapter<Posts, RecyclerView.ViewHolder>(PostsDiff) {

    private var owner: LifecycleOwner? = null

    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
        owner = lifecycleOwner
    }

    /**
     * Any post whose poll is non-null takes the poll layout, even a poll with no options.
     */
    override fun getItemViewType(position: Int) = if (getItem(position).poll != null) {
        R.layout.live_blog_view_holder_poll_card
    } else {
        R.layout.live_blog_view_holder_basic_card
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return if (viewType == R.layout.live_blog_view_holder_poll_card) {
            LiveBlogViewHolderPollCard(view, receiver)
        } else {
            LiveBlogViewHolderBasicCard(view, receiver)
        }
    }

    /**
     * Only the two holder types built in onCreateViewHolder can reach this method, and each gets
     * the whole post.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiveBlogViewHolderPollCard -> holder.bind(getItem(position))
            is LiveBlogViewHolderBasicCard -> holder.bind(getItem(position))
        }
    }

    private object PostsDiff : DiffUtil.ItemCallback<Posts>() {
        override fun areItemsTheSame(oldItem: Posts, newItem: Posts) = oldItem.key == newItem.key
        /**
         * Uses the data class equals, which includes the user's own vote fields, so a copy with
         * thumbsUpVoted or indexVote changed rebinds its card.
         */
        override fun areContentsTheSame(oldItem: Posts, newItem: Posts) = oldItem == newItem
    }
}
