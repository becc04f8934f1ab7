/*
 * The vote choices, keyed by their stored status; safeValueOf returns null for an unknown status.
 */
package im.arena.realtimedata.model

enum class PlayerVote(val status: String) {
    PLAYER_A("player1"),
    PLAYER_B("player2");

    companion object {
        fun safeValueOf(status: String?) = values().firstOrNull { it.status == status }
    }
}
