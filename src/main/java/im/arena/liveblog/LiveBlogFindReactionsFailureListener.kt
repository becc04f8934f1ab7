/*
 * On task failure, hands the posts it was built with to the success callback, so the list still
 * goes on.
 */
package im.arena.liveblog

import com.google.android.gms.tasks.OnFailureListener
import im.arena.realtimedata.model.Posts

class LiveBlogFindReactionsFailureListener(
    private val success: (List<Posts>) -> Unit,
    private val postsList: List<Posts>
) : OnFailureListener {

    override fun onFailure(throwable: Exception) {
        success.invoke(postsList)
    }
}
