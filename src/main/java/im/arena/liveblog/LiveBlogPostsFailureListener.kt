/*
 * When the reactions query fails, still shows the posts. It hides the progress bar and retry
 * button, reveals the list and submits the posts to the basic card adapter.
 */
package im.arena.liveblog

import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.realtimedata.model.Posts

class LiveBlogPostsFailureListener(
    private val postsList: List<Posts>,
    private val blog: LiveBlog
) : OnFailureListener {

    override fun onFailure(throwable: Exception) {
        blog.findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
        blog.findViewById<AppCompatButton>(R.id.live_button_retry).gone()
        blog.findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()

        // No vote data is merged here, so cards keep whatever vote state the posts already carry.
        blog.liveBlogAdapterBasicCard.submitList(postsList)
    }

}
