/*
 * Shows a post's text with its thumbs up, thumbs down and clap counts, and forwards a tap on any
 * of the three counts to the callback.
 */
package im.arena.liveblog

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Posts

class LiveBlogViewHolderBasicCard(view: View, private val liveBlogCallback: LiveBlogCallback?) :
    RecyclerView.ViewHolder(view), View.OnClickListener {
    private val text: TextView = view.findViewById(R.id.basic_card_text_view_text)
    private val thumbsUp: TextView = view.findViewById(R.id.basic_card_text_view_thumbs_up)
    private val thumbsDown: TextView = view.findViewById(R.id.basic_card_text_view_thumbs_down)
    private val claps: TextView = view.findViewById(R.id.basic_card_text_view_claps)

    init {
        // One listener serves all three counts, so the host tells them apart by the clicked view's
        // id.
        thumbsUp.setOnClickListener(this)
        thumbsDown.setOnClickListener(this)
        claps.setOnClickListener(this)
    }

    fun bind(post: Posts) {
        val context = itemView.context

        text.text = post.text
        // A post without reactions, or with a count missing, shows 0.
        thumbsUp.text = context.getString(R.string.basic_card_thumbs_up, post.reactions?.thumbs_up ?: 0)
        thumbsDown.text = context.getString(R.string.basic_card_thumbs_down, post.reactions?.thumbs_down ?: 0)
        claps.text = context.getString(R.string.basic_card_claps, post.reactions?.clap ?: 0)
        // Only the two thumbs take a selected state from the user's own reactions; claps have
        // none.
        thumbsUp.isSelected = post.thumbsUpVoted
        thumbsDown.isSelected = post.thumbsDownVoted
    }

    override fun onClick(view: View?) {
        // Nothing happens when no callback was given. The position is counted within this holder's
        // adapter.
        liveBlogCallback?.onItemClick(view, bindingAdapterPosition)
    }
}
