/*
 * The kinds of failure that LiveBlog reports to its host.
 */
package im.arena.liveblog

enum class LiveBlogState {
    /** The event could not be loaded. */
    ERROR_CACHE,

    /** A real time listener failed. */
    ERROR_STREAMING
}
