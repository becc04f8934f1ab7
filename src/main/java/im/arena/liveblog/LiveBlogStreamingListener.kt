/*
 * Listens to a Firestore posts query for one event. Each snapshot's documents become Posts and
 * pass through the blog's filter. Each snapshot then starts its own one-shot query for the current
 * user's reactions on this event, and that query's success and failure listeners put the posts on
 * screen. A listen error is logged and posted as ERROR_STREAMING state instead, and the views are
 * not touched.
 */
package im.arena.liveblog

import android.util.Log
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import im.arena.analytics.Analytics
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.repository.PlayByPlayRepository

class LiveBlogStreamingListener(
    private val blog: LiveBlog,
    private val eventId: String,
    private val totalPerPage: Long,
    private val orderBy: String?
) : EventListener<QuerySnapshot?> {

    override fun onEvent(querySnapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
        if (exception != null) {
            Log.e(PlayByPlayRepository::class.java.name, "Listen failed $exception.")
            // The exception's cause is posted when present; otherwise a Throwable with a fixed
            // message is posted.
            val throwable = exception.cause ?: Throwable("There was a problem retrieving data!")

            //Sending error view data to be handled on the screen
            blog.loadingState.postValue(
                LiveBlogViewData(
                    state = LiveBlogState.ERROR_STREAMING,
                    error = throwable
                )
            )

            // Returning here keeps an errored event out of the snapshot handling below.
            return
        }

        // A null snapshot is ignored. The list keeps whatever it last showed.
        if (querySnapshot != null) {
            // Each document maps to one Posts. An empty snapshot gives an empty list, which still
            // runs the reactions query and ends in an empty adapter list.
            var posts = querySnapshot.toObjects(Posts::class.java)

            Log.d(PlayByPlayRepository::class.java.name, "Current data: $posts")

            // Filtering comes before the query, so the success and failure listeners both receive
            // the same filtered list.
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
