/*
 * After a poll vote is saved, sets the post's indexVote to Int.MAX_VALUE, redraws its row at
 * positionParent and tracks a poll-voted event with the option title and poll id.
 */
package im.arena.liveblog

import com.google.android.gms.tasks.OnSuccessListener
import im.arena.analytics.Analytics
import im.arena.realtimedata.model.Option
import im.arena.realtimedata.model.Posts

class LiveBlogSavePollSuccessListener(
    private val liveBlog: LiveBlog,
    private val posts: Posts?,
    private val positionParent: Int,
    private val pollOption: Option?,
    private val itemId: String
) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        // A null post skips the redraw, but the event is still tracked.
        posts?.run {
            indexVote = Int.MAX_VALUE
            liveBlog.liveBlogAdapterBasicCard.notifyItemChanged(positionParent)
        }

        // A null option is tracked with an empty title.
        Analytics.instance()
            .track(
                LiveBlog.POLL_VOTED, hashMapOf(
                    LiveBlog.OPTION to (pollOption?.title ?: ""),
                    LiveBlog.POLL_ID to itemId
                )
            )
    }
}
