/*
 * When run, starts live score streaming with the callback's blog, autoScore and eventId.
 */
package im.arena.liveblog

internal class LiveBlogLoadVotesRunnable(private val callback: LiveBlogLoadVotesCallback) : Runnable {
    override fun run() {
        callback.blog.startStreamingLiveScore(callback.autoScore, callback.eventId)
    }
}
