/*
 * Renders a poll post as its text plus one inflated button per option, and reports a tapped option
 * with the post's position and the option's index.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Posts

/**
 * One button an option, from the options map keyed "0", "1", … Once the poll is voted the options
 * are disabled, and the user's option shows as selected.
 */
class LiveBlogViewHolderPollCard(view: View, private val liveBlogCallback: LiveBlogCallback?) :
    RecyclerView.ViewHolder(view) {
    private val text: TextView = view.findViewById(R.id.poll_card_text_view_text)
    private val options: LinearLayout = view.findViewById(R.id.poll_card_linear_layout_options)

    fun bind(post: Posts) {
        text.text = post.text
        // Holders are reused across posts, so the old option buttons are cleared before the new
        // ones are added.
        options.removeAllViews()

        val pollOptions = post.poll?.options.orEmpty()
        // Options are read by the keys "0" up to size minus 1. With {"0": Yes, "1": No} and
        // indexVote 1, both buttons are disabled and No is selected. If the map's keys skip a
        // number, the button at that index has no title.
        for (index in 0 until pollOptions.size) {
            val option = LayoutInflater.from(itemView.context)
                .inflate(R.layout.live_blog_view_holder_poll_card_option, options, false) as TextView
            option.text = pollOptions["$index"]?.title
            option.isEnabled = post.indexVote == null
            option.isSelected = post.indexVote == index
            // index is captured per button, so each button reports its own option as
            // positionChild.
            option.setOnClickListener { liveBlogCallback?.onItemClick(it, bindingAdapterPosition, index) }
            options.addView(option)
        }
    }
}
