/*
 * Score models. They are Serializable because EventInfo carries them inside Live's parcel.
 */
package im.arena.realtimedata.model

import java.io.Serializable

data class Scores(val matchId: String? = null, val teamA: Team? = null, val teamB: Team? = null) : Serializable

data class Team(
    val id: String? = null,
    val image: String? = null,
    val abbreviation: String? = null,
    val score: Int? = null
) : Serializable
