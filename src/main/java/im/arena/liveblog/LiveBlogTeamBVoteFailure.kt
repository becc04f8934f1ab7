package im.arena.liveblog

/**
 * Nothing changes on failure, so the row keeps its previous counts.
 */
internal object LiveBlogTeamBVoteFailure : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        // Vote failures are ignored
    }

}
