/*
 * Logs reaction writes that failed as errors, tagged with LiveBlog's class name. Each subclass
 * names its reaction kind in the message.
 */
package im.arena.liveblog

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * A reaction that could not be written leaves the card as it was; the failure is logged.
 */
open class SaveReactionFailureListener(private val reaction: String) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // For a clap this reads "Saving the clap failed", followed by the exception's text.
        Log.e(LiveBlog::class.java.name, "Saving the $reaction failed $exception.")
    }
}

class SavePollFailureListener : SaveReactionFailureListener("poll vote")

class SaveThumbsUpFailureListener : SaveReactionFailureListener("thumbs up")

class SaveThumbsDownFailureListener : SaveReactionFailureListener("thumbs down")

class SaveClapFailureListener : SaveReactionFailureListener("clap")
