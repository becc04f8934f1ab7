/*
 * Always exposes exactly one row, with a more button whose clicks go to the receiver.
 */
package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The one "more" row below the posts.
 */
class LiveBlogAdapterMore(private val receiver: LiveBlogCallback) :
    RecyclerView.Adapter<LiveBlogAdapterMore.ViewHolder>() {

    class ViewHolder(view: View, private val liveBlogCallback: LiveBlogCallback) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            // Wired once when the holder is created; onBindViewHolder has nothing to set.
            view.findViewById<View>(R.id.live_blog_view_holder_more_button_more).setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // bindingAdapterPosition counts within this adapter, so it is always 0, even when the
            // row sits below the posts in a combined list.
            liveBlogCallback.onItemClick(view, bindingAdapterPosition)
        }
    }

    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.live_blog_view_holder_more, parent, false),
        receiver
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = Unit
}
