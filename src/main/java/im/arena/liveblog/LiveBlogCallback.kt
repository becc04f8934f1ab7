/*
 * Receives the clicks from the live blog's rows, with positions counted within each row's own
 * adapter.
 */
package im.arena.liveblog

import android.view.View

/**
 * Clicks on the live blog's items. LiveBlog handles them itself and hands each one on to the
 * host's callback given to start().
 */
interface LiveBlogCallback {
    /**
     * For rows without children: the reaction counts, the more button and the team vote buttons.
     */
    fun onItemClick(view: View?, position: Int)

    /**
     * positionChild is the index of the clicked child within the item, such as a poll option.
     */
    fun onItemClick(view: View?, positionParent: Int, positionChild: Int)
}
