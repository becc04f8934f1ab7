/*
 * Finishes a posts snapshot once the current user's reactions arrive. The reaction documents go to
 * both vote updaters, then the loading views give way to the list and the posts are submitted to
 * the basic card adapter.
 */
package im.arena.liveblog

import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.realtimedata.model.Posts

class LiveBlogPostsSuccessListener(
    private val liveBlog: LiveBlog,
    private val postsList: List<Posts>
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot) {
        val dataList = querySnapshot.documents

        // Both updates run before submitList, so whatever they change on the posts is in place
        // when the adapter gets them.
        liveBlog.updateVoteBasicCard(postsList, dataList)
        liveBlog.updateVotePollCard(postsList, dataList)

        liveBlog.findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
        liveBlog.findViewById<AppCompatButton>(R.id.live_button_retry).gone()
        liveBlog.findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()

        liveBlog.liveBlogAdapterBasicCard.submitList(postsList)
    }
}
