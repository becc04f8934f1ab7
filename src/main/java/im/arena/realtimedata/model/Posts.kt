/*
 * Post models that Firestore fills in. Defaults on every parameter give them the no-argument
 * constructors that toObject requires.
 */
package im.arena.realtimedata.model

/**
 * A play-by-play post. thumbsUpVoted, thumbsDownVoted and indexVote are the current user's
 * reactions, set on the device rather than read from the post.
 */
data class Posts(
    val key: String? = null,
    val publisherId: String? = null,
    val text: String? = null,
    val card: Any? = null,
    val poll: Poll? = null,
    val reactions: Reactions? = null,
    var thumbsUpVoted: Boolean = false,
    var thumbsDownVoted: Boolean = false,
    var indexVote: Int? = null
)

/**
 * The options are keyed by their index: "0", "1", …
 */
data class Poll(val options: Map<String, Option>? = null)

data class Option(val title: String? = null)

/**
 * The snake_case names match the stored reaction keys, which is why the naming check is
 * suppressed. A null count shows as 0 on the card.
 */
@Suppress("PropertyName")
data class Reactions(var thumbs_up: Int? = null, var thumbs_down: Int? = null, var clap: Int? = null)
