package im.arena.liveblog

/**
 * What LiveBlog posts on loadingState for the host: the state and the error behind it.
 */
data class LiveBlogViewData(val state: LiveBlogState, val error: Throwable?)
