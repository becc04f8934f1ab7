/*
 * Holds one set of repositories, all created together by configure(). A later configure() call
 * replaces them with a fresh set.
 */
package im.arena.realtimedata

import android.app.Application
import im.arena.realtimedata.repository.CachedRepository
import im.arena.realtimedata.repository.LiveScoreRepository
import im.arena.realtimedata.repository.PlayByPlayRepository
import im.arena.realtimedata.repository.ReactionsRepository
import im.arena.realtimedata.repository.VoteRepository

/**
 * The repositories of an event's real time data, made once by configure().
 */
class RealTimeData private constructor(val application: Application) {
    val cachedRepository = CachedRepository()
    val voteRepository = VoteRepository()
    val reactionsRepository = ReactionsRepository()
    val playByPlay = PlayByPlayRepository()
    val liveScoreRepository = LiveScoreRepository()

    companion object {
        // lateinit, so calling instance() before configure() throws
        // UninitializedPropertyAccessException.
        private lateinit var instance: RealTimeData

        fun configure(application: Application) {
            instance = RealTimeData(application)
        }

        fun instance() = instance
    }
}
