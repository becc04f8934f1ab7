/*
 * Vote results: the user's choice, the total number of voters, and each team's count and
 * percentage share.
 */
package im.arena.realtimedata.model

/**
 * userVote is the status of the PlayerVote that the user chose, if any.
 */
data class Votes(var userVote: String? = null, val stats: TotalVote? = null)

/**
 * player1 is team A's, player2 team B's.
 */
data class TotalVote(var total: Int? = null, var player1: PlayerStats? = null, var player2: PlayerStats? = null)

data class PlayerStats(var count: Int? = null, var percentage: Float? = null)
