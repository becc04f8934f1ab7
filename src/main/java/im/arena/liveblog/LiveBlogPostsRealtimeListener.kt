package im.arena.liveblog

import android.util.Log
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import im.arena.analytics.Analytics
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.repository.PlayByPlayRepository

/**
 * Live blog posts listener. Each snapshot triggers a one-shot query for the current
 * user's reactions, and only then are the posts handed to the adapter.
 */
class LiveBlogPostsRealtimeListener(
    val blog: LiveBlog,
    private val eventId: String,
) : EventListener<QuerySnapshot?> {

    override fun onEvent(querySnapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
        if (exception != null) {
            Log.e(PlayByPlayRepository::class.java.name, "Listen failed $exception.")
            // Falls back to a generic Throwable when the exception has no cause, so the error
            // state always carries an error.
            val throwable = exception.cause ?: Throwable("There was a problem retrieving data!")

            blog.findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
            blog.findViewById<RecyclerView>(R.id.live_blog_recycler_view).gone()
            blog.findViewById<AppCompatButton>(R.id.live_button_retry).visible()

            //Sending error view data to be handled on the screen
            blog.loadingState.postValue(
                LiveBlogViewData(
                    state = LiveBlogState.ERROR_STREAMING,
                    error = throwable
                )
            )

            // Returns early so a failed snapshot never reaches the posts path below.
            return
        }

        // A null snapshot leaves the current list and views untouched, and no state is posted. An
        // empty one empties the list.
        if (querySnapshot != null) {
            var posts = querySnapshot.toObjects(Posts::class.java)

            Log.d(PlayByPlayRepository::class.java.name, "Current data: $posts")

            // Filtering runs before the reactions query, so vote cards are matched only against
            // the posts that are kept.
            posts = blog.filterPosts(posts)

            RealTimeData.instance().reactionsRepository
            // Reactions of the current user for this event
            FirebaseFirestore.getInstance().collection("reactions")
                .whereEqualTo("userId", Analytics.userId())
                .whereEqualTo("eventId", eventId)
                .get()
                .addOnSuccessListener(LiveBlogPostsSuccessListener(blog, posts))
                .addOnFailureListener(LiveBlogPostsFailureListener(posts, blog))
        }
    }
}
